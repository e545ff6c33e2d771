/**
 * A plain stand-in for the QQ game platform: the phone has none unless a test sets qq.
 */
public class PlatformInfo {
	public static boolean qq = false;

	public static boolean hasQqPlatform() {
		return qq;
	}
}
