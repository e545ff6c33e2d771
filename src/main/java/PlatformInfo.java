public class PlatformInfo {
	public static boolean hasQqPlatform() {
		return false;
	}
}
