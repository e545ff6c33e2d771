/**
 * 8.8 fixed point helpers.
 */
public class FixedMath {
	public static int magnitude(short value) {
		return value < 0 ? -value : value;
	}

	/** cos(angle) in 8.8 fixed point, angle in degrees. */
	public static int unitX(int angle) {
		return (int) (Math.cos(Math.toRadians(angle)) * 256);
	}

	/** sin(angle) in 8.8 fixed point, angle in degrees. */
	public static int unitY(int angle) {
		return (int) (Math.sin(Math.toRadians(angle)) * 256);
	}
}
