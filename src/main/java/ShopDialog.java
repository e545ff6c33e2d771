/**
 * The game's messages, and the purchases through the phone's billing service.
 */
public class ShopDialog {
	/**
	 * Indexed by showMessage's id; ids 4, 11 and 12 map to empty strings.
	 */
	private static final String[] messages = {"你的身边没有任何怪兽。", "请先选择怪兽和宝石。",
			"你的金钱不足。", "这个物品不能出售。", "", "仓库已满。", "身上最多带5个怪兽，请选择一个放入仓库。",
			"你没有这种怪兽。", "仓库已满，无法存放。", "身上的怪兽已满。", "没有可以使用的材料。", "", "",
			"背包已满。", "背包已满，无法再放入物品。", "灵魂石不足。", "宝箱上了锁，没有钥匙无法打开。",
			"双倍经验已经达到上限。", "背包已经扩充到最大。", "驭兽等级已经提升过了。", "这个战斗位置被锁定了。",
			"驭兽等级不够，这个怪兽无法出战。", "你没有可以出售的物品。", "你已经在避难所了。",
			"至少要有一个怪兽出战。"};

	/**
	 * After the message, ids 2, 5, 13, 15 and 21 go on to offer purchase types 6, 5, 18, 3 and 11.
	 */
	public static void showMessage(int id) {
		Painter.showDialog(GameEngine.graphics, messages[id]);
		// where the caller looks again, offer what would help
		if (id == 2) {
			confirmPurchase(6, 0);
		} else if (id == 5) {
			confirmPurchase(5, 0);
		} else if (id == 13) {
			confirmPurchase(18, 0);
		} else if (id == 15) {
			confirmPurchase(3, 0);
		} else if (id == 21) {
			confirmPurchase(11, 0);
		}
	}

	/** Offers a purchase (type 5 is more storage), asks the billing service and grants it when paid. */
	public static boolean confirmPurchase(int type, int arg) {
		// Price is 2 except for type 4 (1) and type 11 (4).
		String what;
		int price = 2;
		if (type == 3) {
			what = "获得10个灵魂石";
		} else if (type == 4) {
			what = "获得1个" + ItemStack.getNameById(arg);
			price = 1;
		} else if (type == 5) {
			what = "仓库增加10个位置";
		} else if (type == 6) {
			what = "获得5000金钱";
		} else if (type == 8) {
			what = "开启这个战斗位置";
		} else if (type == 11) {
			what = "驭兽等级升到10阶，所有怪兽都能出战";
			price = 4;
		} else if (type == 13) {
			what = "战斗获得的经验翻倍";
		} else {
			what = "背包增加10个位置";
		}
		// Declining returns false before billing; a failed charge shows a notice, grants nothing
		// and returns false.
		if (!Painter.confirm(GameEngine.graphics, what + "，需要花费" + price + "元（不含通信费）。是否购买？")) {
			return false;
		}
		if (!Billing.charge(price)) {
			Painter.showDialog(GameEngine.graphics, "购买没有成功。");
			return false;
		}
		// The grant chain mirrors the label chain branch for branch, so a new type needs both; any
		// unlisted type, such as 18, costs 2 and adds 10 to maxValue.
		if (type == 3) {
			GameEngine.stamina += 10;
		} else if (type == 4) {
			ItemStack.addItem(arg, 1);
		} else if (type == 5) {
			GameEngine.slots += 10;
		} else if (type == 6) {
			GameEngine.resourceTable[85] += 5000;
		} else if (type == 8) {
			GameEngine.slotStates[arg] = -1;
		} else if (type == 11) {
			GameEngine.rows = 10;
		} else if (type == 13) {
			GameEngine.soundLevel *= 2;
		} else {
			GameEngine.maxValue += 10;
		}
		Painter.showDialog(GameEngine.graphics, "购买成功！");
		return true;
	}
}
