public class ShopDialog {
	public static void showMessage(int id) {
	}

	public static boolean confirmPurchase(int type, int arg) {
		return false;
	}
}
