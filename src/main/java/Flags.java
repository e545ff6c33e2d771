/**
 * The game's flags. bits and extraBits are saved with the game; the first
 * entries of bits are the book pages opened per monster type (unlocked), the
 * scripts use the entries from 60 on; extraBits are the monster types fused (discovered).
 */
public class Flags {
	public static boolean[] bits = new boolean[128];
	public static boolean[] extraBits = new boolean[52];
	public static boolean[] unlocked = bits;
	public static boolean[] discovered = extraBits;
}
