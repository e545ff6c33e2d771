public class SkillTable {
	public static String getSkillName(byte id) {
		return "";
	}

	public static int getSkillStat1(byte id) {
		return 0;
	}

	public static int getSkillStat3(byte id) {
		return 0;
	}

	public static String getSkillDescription(int id) {
		return "";
	}
}
