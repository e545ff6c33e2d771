/**
 * A stack of items in the player's inventory; the static part holds the inventory and the item tables.
 */
public class ItemStack {

    /**
     * Index into the parallel itemNames, itemDescriptions and itemStats tables; every instance
     * getter reads those tables at this index, so an id outside them throws
     * ArrayIndexOutOfBoundsException.
     */
    public short itemId = 0;
    /**
     * addItem fills stacks up to 10 at most; a stack at zero or below is cleared by the pruning
     * methods.
     */
    public short amount = 0;

    /**
     * A null entry marks an empty slot. Some loops scan a fixed 100 slots, removeItem and
     * pruneEmptySlots scan slots.length, and addItem scans only up to GameEngine.maxValue.
     */
    public static ItemStack[] slots = new ItemStack[100];     // The inventory.

    /**
     * Indexed by item id in parallel with itemDescriptions and itemStats, which share the same
     * ordering; the trailing empty entry lines up with the {-1, -1, -1, -1} stats row.
     */
    private static final String[] itemNames = {
            "青绿石", "猫眼石", "绿宝石",
            "月亮石", "孔雀石", "蓝宝石",
            "翡翠石", "红宝石", "虎眼石",
            "泪珠石", "赤尖石", "琉璃石",
            "大猫眼石", "巨型绿宝石", "血榴石",
            "红曜石", "小块青绿石", "黎明石",
            "厚重蓝宝石", "夜目石", "碧月石",
            "刀锋石", "火花石", "琳琅石",
            "坠星石", "翠榄石", "紫晶玉石",
            "玄水宝玉", "永恒之钻", "天蓝宝石",
            "海浪翡翠", "暗影珍珠", "火榴石",
            "火焚石", "烈焰之钻", "裂纹珍珠",
            "紫萤石", "虚空之球", "天火钻石",
            "影歌紫玉", "淬毒之种", "魔音之种",
            "凝血之种", "邪灵之种", "空灵之种",
            "运命之种", "轻灵之种", "野蛮之种",
            "噬骨之种", "玄水之种", "幽火之种",
            "小血瓶", "中血瓶", "大血瓶",
            "小魔瓶", "中魔瓶", "大魔瓶",
            "小神水", "中神水", "大神水",
            "初级潜能石", "次级潜能石", "中级潜能石",
            "高级潜能石", "完美潜能石", "回城石",
            "引路石", "猛扑之石", "青铜宝箱",
            "白银宝箱", "黄金宝箱", ""
    };

    /**
     * Same index order as itemNames; getDescriptionById returns the entry for any non-negative id.
     */
    private static final String[] itemDescriptions = {
            "青绿的石头，是合成怪兽的1级宝石材料",
            "猫眼般璀璨，是合成怪兽的2级宝石材料",
            "纯绿的宝石，是合成怪兽的3级宝石材料",
            "银白如月，是合成怪兽的4级宝石材料",
            "似孔雀翎的石头，是合成怪兽的5级宝石材料",
            "幽蓝深邃的宝石，是合成怪兽的6级宝石材料",
            "完美的翡翠石，是合成怪兽的7级宝石材料",
            "血红的完美宝石，是合成怪兽的8级宝石材料",
            "如虎眼的石头，是合成怪兽的1级宝石材料",
            "如泪珠般的宝石，是合成怪兽的2级宝石材料",
            "红色的菱形宝石，是合成怪兽的3级宝石材料",
            "很少见的琉璃石，是合成怪兽的4级宝石材料",
            "巨型猫眼石，是合成怪兽的5级宝石材料",
            "超大的绿宝石，是合成怪兽的6级宝石材料",
            "如榴莲般巨大的宝石，是合成怪兽的7级宝石材料",
            "闪耀着血色，是合成怪兽的8级宝石材料",
            "很小的青绿石，是合成怪兽的1级宝石材料",
            "象征着黎明的石头，是合成怪兽的2级宝石材料",
            "很重的蓝宝石，是合成怪兽的3级宝石材料",
            "夜幕的眼睛，是合成怪兽的4级宝石材料",
            "如月的碧绿石头，是合成怪兽的5级宝石材料",
            "锋利如刀的宝石，是合成怪兽的6级宝石材料",
            "能擦出火花，是合成怪兽的7级宝石材料",
            "无比耀眼的宝石，是合成怪兽的8级宝石材料",
            "陨落的碎石，是合成怪兽的1级宝石材料",
            "如翠绿的橄榄，是合成怪兽的2级宝石材料",
            "紫色的水晶，是合成怪兽的3级宝石材料",
            "内含玄水的宝石，是合成怪兽的4级宝石材料",
            "象征永恒的钻石，是合成怪兽的5级宝石材料",
            "如天般蔚蓝，是合成怪兽的6级宝石材料",
            "能发出海浪之声，是合成怪兽的7级宝石材料",
            "黝黯的稀有珍珠，是合成怪兽的8级宝石材料",
            "火色的小石头，是合成怪兽的1级宝石材料",
            "如火焚过的石头，是合成怪兽的2级宝石材料",
            "经火煅烧过的宝石，是合成怪兽的3级宝石材料",
            "有小小裂纹的珍珠，是合成怪兽的4级宝石材料",
            "有紫色幽光的宝石，是合成怪兽的5级宝石材料",
            "似乎不存在的宝石，是合成怪兽的6级宝石材料",
            "内含天火的宝石，是合成怪兽的7级宝石材料",
            "夜晚能歌唱的宝石，是合成怪兽的8级宝石材料",
            "含有剧毒的种子，是合成怪兽的魂种材料",
            "飘渺着恶魔之音，是合成怪兽的魂种材料",
            "如凝固的血块，是合成怪兽的魂种材料",
            "邪魔的恶灵之种，是合成怪兽的魂种材料",
            "有着空灵之声，是合成怪兽的魂种材料",
            "象征这拥有者的命运，是合成怪兽的魂种材料",
            "几乎没有重量，是合成怪兽的魂种材料",
            "据说是野蛮巨兽之魂，是合成怪兽的魂种材料",
            "宛如凝结的骨精，是合成怪兽的魂种材料",
            "上古玄水凝结而成，是合成怪兽的魂种材料",
            "闪烁如幽蓝之火，是合成怪兽的魂种材料",
            "能恢复100生命", "能恢复500生命", "能恢复1000生命",
            "能恢复100魔法", "能恢复500魔法", "能恢复1000魔法",
            "能恢复1000生命魔法", "能恢复2000生命魔法", "能恢复4000生命魔法",
            "与怪兽合成,能激发出怪兽最多1个技能", "与怪兽合成,能激发出怪兽最多2个技能", "与怪兽合成,能激发出怪兽最多3个技能",
            "与怪兽合成,能激发出怪兽最多4个技能", "与怪兽合成,能激发出怪兽最多5个技能", "使用后能回到避难所",
            "使用后能到迷宫的下一层", "", "里面藏着许多的珍宝，需要青铜钥匙才能打开",
            "里面藏着许多的珍宝，需要白银钥匙才能打开", "里面藏着许多的珍宝，需要黄金钥匙才能打开", ""
    };

    /** category, subtype, baseValue, level */
    private static final short[][] itemStats = {
            // 0 - 39: gems
            {0, 0, 100, 1}, {0, 0, 200, 2}, {0, 0, 300, 3}, {0, 0, 400, 4},
            {0, 0, 500, 5}, {0, 0, 600, 6}, {0, 0, 700, 7}, {0, 0, 800, 8},

            {0, 0, 100, 1}, {0, 0, 200, 2}, {0, 0, 300, 3}, {0, 0, 400, 4},
            {0, 0, 500, 5}, {0, 0, 600, 6}, {0, 0, 700, 7}, {0, 0, 800, 8},

            {0, 0, 100, 1}, {0, 0, 200, 2}, {0, 0, 300, 3}, {0, 0, 400, 4},
            {0, 0, 500, 5}, {0, 0, 600, 6}, {0, 0, 700, 7}, {0, 0, 800, 8},

            {0, 0, 100, 1}, {0, 0, 200, 2}, {0, 0, 300, 3}, {0, 0, 400, 4},
            {0, 0, 500, 5}, {0, 0, 600, 6}, {0, 0, 700, 7}, {0, 0, 800, 8},

            {0, 0, 100, 1}, {0, 0, 200, 2}, {0, 0, 300, 3}, {0, 0, 400, 4},
            {0, 0, 500, 5}, {0, 0, 600, 6}, {0, 0, 700, 7}, {0, 0, 800, 8},

            // 40 - 50: seeds
            {1, 0, 2000, 5}, {1, 0, 2400, 6}, {1, 0, 2800, 7}, {1, 0, 3200, 8},
            {1, 0, 2000, 5}, {1, 0, 2400, 6}, {1, 0, 2800, 7}, {1, 0, 2400, 6},
            {1, 0, 2800, 7}, {1, 0, 2000, 5}, {1, 0, 2000, 5},

            // 51 - 59: potions, subtype is the restored amount
            {3, 100, 15, 1}, {3, 500, 75, 3}, {3, 1000, 150, 5},
            {4, 100, 15, 1}, {4, 500, 75, 3}, {4, 1000, 150, 5},
            {5, 1000, 300, 4}, {5, 2000, 500, 6}, {5, 4000, 1000, 8},

            // 60 - 64: potential stones, subtype is the skill count
            {2, 1, 400, 1}, {2, 2, 800, 3}, {2, 3, 1200, 5}, {2, 4, 2000, 6}, {2, 5, 3000, 7},

            // 65 - 70: other items
            {6, 0, 500, 1}, {6, 0, 0, 0}, {2, 0, 0, 0}, {6, 0, 100, 1}, {6, 0, 200, 4}, {6, 0, 300, 7},

            {-1, -1, -1, -1} // 71 - Non item
    };

    /**
     * Each row is a pair whose first value never exceeds its second; both columns rise row by row
     * and the table ends with a {-1, -1} row.
     */
    public static final byte[][] categoryRanges = {
            {0, 7}, {1, 11}, {2, 14}, {8, 22}, {9, 25}, {10, 28},
            {16, 36}, {17, 40}, {18, 42}, {24, 50}, {25, 54}, {26, 57},
            {32, 64}, {33, 68}, {34, 71}, {51, 79}, {52, 81}, {54, 89},
            {60, 97}, {61, 99}, {-1, -1}
    };

    /**
     * Same layout as categoryRanges: ascending pairs with every value within 99, ending with a
     * {-1, -1} row.
     */
    public static final byte[][] levelRanges = {
            {3, 4}, {4, 8}, {5, 11}, {11, 15}, {12, 19}, {13, 22},
            {19, 26}, {20, 30}, {21, 33}, {27, 37}, {28, 41}, {29, 44},
            {35, 48}, {36, 52}, {37, 55}, {40, 58}, {41, 61}, {44, 65},
            {45, 68}, {47, 71}, {49, 75}, {50, 78}, {53, 82}, {56, 85},
            {57, 90}, {58, 93}, {62, 96}, {63, 99}, {-1, -1}
    };

    /**
     * Same layout again, ascending pairs ending with {-1, -1}; the first row is the single-value
     * pair {5, 5}.
     */
    public static final byte[][] skillRanges = {
            {5, 5}, {6, 10}, {7, 15}, {13, 21}, {14, 26}, {15, 30},
            {21, 36}, {22, 41}, {23, 46}, {29, 51}, {30, 57}, {31, 61},
            {38, 66}, {39, 70}, {42, 75}, {43, 80}, {46, 85}, {48, 90},
            {59, 94}, {64, 99}, {-1, -1}
    };

    /**
     * Counts the trailing empty name as well, so it includes the placeholder id paired with the
     * {-1, -1, -1, -1} stats row.
     */
    public static final int itemCount = itemNames.length;

    /** Counts the occupied slots and clears slots whose amount is zero or less */
    public static int countAndPruneSlots() {
        int count = 0;

        for (int i = 0; i < 100; i++) {
            if (slots[i] != null) {
                // A stack whose amount has reached zero or gone negative is cleared here rather
                // than counted, so the method changes the inventory as it counts.
                if (slots[i].amount > 0) {
                    count++;
                }
                else {
                    slots[i] = null;
                }
            }
        }
        return count;
    }

    /**
     * Counts different item ids, not stacks; a slot with amount zero that has not been pruned
     * still counts.
     */
    public static int countDistinctItems() {
        int count = 0;
        // Empty slots become -1 so the second pass skips them.
        int[] ids = new int[slots.length];

        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                ids[i] = slots[i].itemId;
            }
            else {
                ids[i] = -1;
            }
        }

        int temp = -1;

        // Each unseen id is counted once, then all its later copies are blanked. Example: ids [5,
        // 5, -1, 7, 5] give a count of 2.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != -1) {
                count++;
                temp = ids[i];
                ids[i] = -1;

                for (int j = i; j < ids.length; j++) {
                    if (ids[j] == temp) {
                        ids[j] = -1;
                    }
                }
            }
        }


        return count;
    }

    /**
     * Takes a filter group as matchesCategory understands it, not a raw itemStats category;
     * countItemsByCategory compares raw categories instead.
     */
    public static int countItemsOfCategory(int category) {
        int count = 0;

        for (int i = 0; i < 100; i++) {
            if (matchesCategory(category, slots[i])) {
                count++;
            }
        }

        return count;
    }

    /**
     * Adds amounts across every stack of the id. Example: two stacks of id 51 holding 10 and 3
     * give 13.
     */
    public static int sumAmountOfItem(int itemId) {
        int total = 0;

        for (int i = 0; i < 100; i++) {
            if (slots[i] != null && slots[i].itemId == itemId) {
                total += slots[i].amount;
            }
        }

        return total;
    }

    /**
     * Compares the raw first column of itemStats, so 3 matches only the first potion row group,
     * not all potions as filter group 0 would.
     */
    public static int countItemsByCategory(int category) {
        int count = 0;

        for (int i = 0; i < 100; i++) {
            if (slots[i] != null && slots[i].getCategory() == category) {
                count++;
            }
        }

        return count;
    }

    /** Whether the item belongs to the given filter group; each group covers one or more item categories */
    public static boolean matchesCategory(int category, ItemStack item) {
        boolean matches = false;

        if (item == null) {
            return false;
        }

        // Group 0 joins categories 3, 4 and 5, the three potion rows; groups 1 to 4 map to
        // categories 0, 1, 2 and 6. Any other group number matches nothing.
        if (category == 0 && ((item.getCategory() == 3) || (item.getCategory() == 4) || (item.getCategory() == 5)) ) {
            matches = true;
        }
        else if (category == 1 && item.getCategory() == 0) {
            matches = true;
        }
        else if (category == 2 && item.getCategory() == 1) {
            matches = true;
        }
        else if (category == 3 && item.getCategory() == 2) {
            matches = true;
        }
        else if (category == 4 && item.getCategory() == 6) {
            matches = true;
        }

        return matches;
    }

    /**
     * Returns false only when an amount is left over and no empty slot was found; true otherwise.
     */
    public static boolean addItem(int itemId, int amount) {
        int lastEmptySlotFound = -1;
        int slot;
        ItemStack slotItem;

        // Increase stacks
        for (slot = 0; slot < GameEngine.maxValue; slot++) {
            slotItem = slots[slot];

            if (slotItem == null) {
                lastEmptySlotFound = slot;
            }
            else {
                if (slotItem.itemId == itemId) {
                    if (slotItem.amount < 10) {
                        slotItem.amount += amount;

                        if (slotItem.amount > 10) {
                            amount = slotItem.amount - 10;
                            slotItem.amount = 10;
                        } else {
                            amount = 0;
                        }

                        if (amount <= 0) {
                            // Leaving early also stops the empty-slot search, which only matters
                            // when nothing is left to place.
                            break; // no need to keep searching once added all what was needed
                        }
                    }
                }
            }
        }

        // With nothing placed yet and no empty slot, message 13 is shown when capacity is below 50
        // and message 14 otherwise.
        if ((amount > 0) && (lastEmptySlotFound < 0) && (GameEngine.maxValue < 50)) {
            ShopDialog.showMessage(13);

            for (slot = 0; slot < GameEngine.maxValue; slot++) {
                if (slots[slot] == null) {
                    lastEmptySlotFound = slot;
                }
            }
        } else if ((amount > 0) && (lastEmptySlotFound < 0) && GameEngine.maxValue >= 50) {
            ShopDialog.showMessage(14);
        }

        // The remainder goes into a new stack, clamped to 10. Anything above that is placed by a
        // recursive call, which sees this new stack as full. Example: adding 25 with no existing
        // stack gives stacks of 10, 10 and 5.
        if ((amount > 0) && (lastEmptySlotFound >= 0)) {
            slots[lastEmptySlotFound] = new ItemStack();
            slots[lastEmptySlotFound].itemId        = (short)itemId;
            slots[lastEmptySlotFound].amount        = (short)amount;

            if (slots[lastEmptySlotFound].amount > 10) {
                int remainder = slots[lastEmptySlotFound].amount - 10;
                slots[lastEmptySlotFound].amount = 10;

                if (remainder > 0) {
                    addItem(itemId, remainder);
                }
            }
        }

        else if ((amount > 0)) {
            ShopDialog.showMessage(14);

            return false;
        }

        return true;
    }

    /**
     * Uses one unit of this stack; the prune that follows clears it from slots once it reaches
     * zero.
     */
    public void decay() {
        amount -= 1;

        pruneEmptySlots();
    }

    /** Subtracts the amount from the first stack of the item and carries any excess over to the next stacks */
    public static void removeItem(int itemID, int amount) {
        // Zero or negative amounts are ignored, which also ends the recursion below.
        if (amount <= 0) {
            return;
        }

        ItemStack slot;

        for (int i = 0; i < slots.length; i++) {
            slot = slots[i];
            if (slot != null) {
                if (slot.itemId == itemID) {
                    // Only the first matching stack is changed per call; the break below stops the
                    // scan, and an id that is absent changes nothing.
                    slot.amount -= amount;

                    if (slot.amount <= 0) { // Empty
                        // The overshoot becomes the amount for the next call. Example: stacks of 3
                        // and 10 with 5 removed: the first goes to -2 and is cleared, then 2 comes
                        // off the second, leaving 8.
                        amount = -slot.amount; // Keep track of excess removed amount
                        slots[i] = null;
                        removeItem(itemID, amount); // Recursively delete excess removed amount
                    }
                    break;
                }
            }
        }
    }

    /** Clears every slot whose amount has dropped to zero or below */
    private void pruneEmptySlots() {
        // Check for empty slot and remove the inventory item if found
        for (int i = 0; i < slots.length; i++) {
            // Clears every slot whose amount is zero or below, not just this stack.
            ItemStack item = slots[i];

            if (item != null && item.amount <= 0) {
                slots[i] = null;
            }
        }
    }

    public String getName() {
        return itemNames[itemId];
    }

    public String getDescription() {
        return itemDescriptions[itemId];
    }

    public int getCategory() {
        // The first itemStats column is the raw category used by matchesCategory and
        // countItemsByCategory.
        return itemStats[itemId][0];
    }

    public int getSubtype() {
        // For potions this is the restored amount and for potential stones the skill count; it is
        // 0 for gems, seeds and most other items.
        return itemStats[itemId][1];
    }

    public static String getDescriptionById(int id) {
        String description = "";

        // Negative ids give an empty string instead of an array error; ids past the table still
        // throw.
        if (id >= 0) {
            description = itemDescriptions[id];
        }

        return description;
    }

    public static String getNameById(int id) {
        // -2 and other negative ids get fixed text, and other negative ids also show their number;
        // non-negative ids index itemNames directly.
        if (id >= 0) {
            return itemNames[id];
        } else if (id == -2) {
            return "无";
        } else {
            return "未知物品[" + id + "]";
        }
    }

    public static int getBaseValue(int id) {
        int value = -1;

        // Column 2 of itemStats holds the value; negative ids, and the last placeholder row, give
        // -1.
        if (id >= 0) {
            value = itemStats[id][2];
        }

        return value;
    }

}
