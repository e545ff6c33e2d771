/*
 * Holds one monster's stats, skills, status effects and images, plus a static 55-entry roster in
 * which indices 0–4 are the party and indices from 5 are the warehouse, whose size is
 * GameEngine.slots. Stats are derived from baseStats as base * level / 50 in initStats and on
 * level-up in gainExp, and applySkillBonuses then adds a tenth per passive skill. The static
 * screens run blocking loops of beginFrame, input, drawing, flushScreen and endFrame on
 * GameCanvas's buffer graphics until done is set, which the menu key does in each of them. Battle
 * positions in GameEngine.slotStates store roster indices, so moving or nulling a roster entry
 * changes what isInBattle reports. The encounter table feeds wild groups and drop rolls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 怪兽数据类，负责属性、技能、融合、身上与仓库的管理以及战斗数据承载
public class Monster {
    /**
     * Row index into every per-type table (etyme, typeElements, baseStats, initialSkills,
     * skillPools). The image paths /mpic/s<typeId>_0.png and _1.png are built from it as well.
     */
    public short typeId = 0;
    /**
     * Feeds the stat scale level / 50 and the threshold 15 + level*(level-1)*5. gainExp stops
     * raising it once it reaches 50.
     */
    public short level = 1;
    /**
     * This field and the four stats below it are rebuilt from baseStats by initStats and on each
     * level-up, so a direct edit lasts only until the next rebuild.
     */
    public short attack = 10;
    public short defense = 5;
    public short magicAttack = 10;
    public short magicDefense = 10;
    public short speed = 10;
    /**
     * An int, while maxHp is written through short casts in initStats, gainExp and
     * applySkillBonuses. isFainted treats any value of 0 or below as down, and useItem2 clamps
     * recovery at maxHp.
     */
    public int hp = 100;
    /**
     * A short, so the compound += in useItem2 and applySkillBonuses narrows implicitly. Recovery
     * is clamped at maxMp.
     */
    public short mp = 100;
    public int maxHp = 100;
    public short maxMp = 100;
    public byte experience = 0;
    /**
     * Copied from baseStats column 0 by initStats. It is compared with GameEngine.rows before a
     * monster may hold a battle position, counts 10 points each in showBattleScore, and sets the
     * book unlock cost of tier * 100.
     */
    public short stage = 1;
    /**
     * Index into elementNames, copied from typeElements by initStats.
     */
    public byte elementIndex = 0;
    /**
     * Progress toward the next level. It is reset to 0 on every level-up and pinned to expToNext
     * once level 50 is reached.
     */
    public int expGained = 0;
    /**
     * Threshold for the current level, recomputed by initStats and gainExp with the same formula.
     */
    public int expToNext = 0;
    /**
     * Loaded lazily by loadFrontImage or loadImages and set back to null by releaseImages. The
     * screens in this class load it before drawing and release it afterwards.
     */
    public Image frontImage = null;
    public Image backImage = null;
    /**
     * Five skill ids, where -1 means an empty slot. The constructor fills only slot 0 from
     * initialSkills. Ids 1–6 are the passive bonuses read by applySkillBonuses.
     */
    public byte[] skills = new byte[]{-1, -1, -1, -1, -1};
    /**
     * Five status effect slots, where null is empty. updateEffects ticks and clears them, and
     * releaseImages also releases and nulls all of them.
     */
    public StatusEffect[] effects = new StatusEffect[]{null, null, null, null, null};
    /**
     * Roster shared by all screens. Indices 0–4 are the party, and warehouse entries start at 5
     * and are searched up to GameEngine.slots + 4. Null marks a free entry.
     */
    public static Monster[] monsterSlots = new Monster[55];
    /**
     * Element labels indexed by elementIndex. The book screen shows tabs only for the first five.
     */
    public static final String[] elementNames = new String[]{"风", "雷", "地", "水", "火", "无"};
    /**
     * Options shown by moveToBattle when stage exceeds GameEngine.rows. Choice 1 leads to
     * confirmPurchase(11, slot), and any other choice clears the position.
     */
    private static final String[] levelLackOptions = new String[]{"空出战斗位置", "提高驭兽等级"};
    /**
     * Screen title, then the labels for a locked (-2) and a free (-1) battle position.
     */
    private static final String[] battleSetupLabels = new String[]{"战斗设置", "锁定位置", "空闲位置"};
    public byte[] spareBytesA = new byte[10];
    public byte[] spareBytesB = new byte[10];
    /**
     * Fusion prompts for monster, gem and soul, the confirm and cancel buttons, and the screen
     * title (index 5).
     */
    private static final String[] fusionLabels = new String[]{"请选择怪兽", "请选择宝石", "请选择魂种", "确定", "取消", "请选择合成的材料"};
    /**
     * Indexed by mode in applyFusion (0 for a skill reroll, 1 for a new monster). Index 2 is the
     * showDetails title.
     */
    private static final String[] resultTitles = new String[]{"新技能合成成功！", "新的怪兽诞生了！", "查看怪兽的信息。"};
    /**
     * Shared stat captions. Index 2 is HP, 3 is MP, 4–8 are attack through speed, 9 is experience,
     * 10 is the tier suffix and 12 is the learned-skill heading.
     */
    public static final String[] statLabels = new String[]{"属性 ", "等级 ", "生命 ", "魔法 ", "攻击", "防御", "魔攻", "魔防", "速度 ", "经验 ", "阶", "技能", "学会了技能", "遗忘了技能"};
    public static final String[] menuActions = new String[]{"操作", "返回"};
    /**
     * Reset by addItemUse before each use and set to true only by the teleport branch of useItem2,
     * so callers can tell a level change happened.
     */
    public static boolean itemUsedFlag = false;
    /**
     * Display names indexed by typeId. Its length is the upper bound checked by every base-stat
     * getter.
     */
    public static final String[] etyme = new String[]{"\u65e0", "\u98ce\u7cbe", "\u8d1d\u514b\u98ce\u7cbe", "\u7bad\u9e70",
            "\u5de8\u9e70", "\u6811\u7ef3\u5996", "\u53cc\u8db3\u98de\u9f99", "\u89d2\u9e70\u517d", "\u6811\u7cbe",
            "\u72c2\u6218\u9b54", "\u5947\u7f8e\u62c9", "\u98de\u5934\u86ee", "\u5ea7\u72fc", "\u7070\u9e70",
            "\u51ac\u543c\u730e\u72ac", "\u5438\u8840\u8759\u8760", "\u98de\u9a6c", "\u9e4f\u9e1f",
            "\u94c1\u72fc\u9a91", "\u7d2b\u6676\u9f99", "\u591c\u9b47", "\u54e5\u5e03\u6797", "\u6398\u5730\u866b",
            "\u72ac\u9b54", "\u77f3\u5316\u8725\u8734", "\u718a\u5730\u7cbe", "\u77f3\u5316\u725b",
            "\u4e09\u81c2\u5de8\u602a", "\u9ab7\u9ac5\u5c04\u624b", "\u9aa8\u67b6\u9f99", "\u6cf0\u5766",
            "\u6c34\u5996", "\u9b45\u5f71\u517d", "\u6c99\u534e\u9c7c\u4eba", "\u7f1a\u7075", "\u6c34\u86c7",
            "\u67ad\u517d", "\u6d77\u5996", "\u72ec\u89d2\u517d", "\u9752\u6676\u9f99", "\u7f8e\u675c\u838e",
            "\u9b3c\u706b", "\u5730\u72f1\u72ac", "\u706b\u8725\u8734", "\u706b\u7ae5", "\u8d64\u708e\u517d",
            "\u7126\u571f\u884c\u8005", "\u4e5d\u5c3e\u72d0", "\u706b\u5de8\u4eba", "\u9ec4\u94dc\u9f99",
            "\u51e4\u51f0", ""};
    /**
     * Element index per type, parallel to etyme. showBook filters each tab on it, scanning from
     * type 1 to length - 2.
     */
    public static final byte[] typeElements = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 0};
    /**
     * One row per type. Per the getters, columns are 0 tier, 1 attack, 2 defense, 3 hp, 4 mp, 5
     * magic attack, 6 magic defense and 7 speed. For example, row 1 at level 10 gives attack
     * 400*10/50 = 80 and maxHp 720*10/50 = 144.
     */
    public static final short[][] baseStats = new short[][]{{0, 0, 0, 0, 0, 0, 0, 0}, {1, 400, 135, 720, 525, 135, 60, 360},
            {2, 630, 189, 1008, 735, 189, 84, 504}, {3, 861, 258, 1377, 1004, 258, 114, 688},
            {4, 1148, 344, 1836, 1338, 344, 152, 917}, {5, 1492, 447, 2386, 1739, 447, 197, 1192},
            {6, 1889, 566, 3022, 2202, 566, 249, 1509}, {7, 2329, 698, 3727, 2715, 698, 307, 1861},
            {8, 2794, 837, 4472, 3258, 837, 368, 2233}, {9, 3259, 976, 5217, 3801, 976, 429, 2605},
            {10, 3693, 1106, 5912, 4307, 1106, 486, 2952}, {1, 540, 150, 900, 375, 67, 52, 300},
            {2, 756, 210, 1260, 525, 93, 72, 420}, {3, 1033, 287, 1722, 717, 127, 98, 574},
            {4, 1377, 382, 2296, 956, 169, 130, 765}, {5, 1790, 496, 2984, 1242, 219, 169, 994},
            {6, 2267, 628, 3779, 1573, 277, 214, 1259}, {7, 2795, 774, 4660, 1940, 341, 263, 1552},
            {8, 3354, 928, 5592, 2328, 409, 315, 1862}, {9, 3913, 1082, 6524, 2716, 477, 367, 2172},
            {10, 4434, 1226, 7393, 3078, 540, 415, 2461}, {1, 360, 195, 1170, 675, 135, 45, 210},
            {2, 504, 273, 1638, 945, 189, 63, 294}, {3, 688, 373, 2238, 1291, 258, 86, 401},
            {4, 917, 497, 2984, 1721, 344, 114, 534}, {5, 1192, 646, 3879, 2237, 447, 148, 694},
            {6, 1509, 818, 4913, 2833, 566, 187, 879}, {7, 1861, 1008, 6059, 3494, 698, 230, 1084},
            {8, 2233, 1209, 7270, 4192, 837, 276, 1300}, {9, 2605, 1410, 8481, 4890, 976, 322, 1516},
            {10, 2952, 1598, 9611, 5542, 1106, 364, 1718}, {1, 360, 120, 720, 900, 225, 82, 240},
            {2, 504, 168, 1008, 1260, 315, 114, 336}, {3, 688, 229, 1377, 1722, 430, 155, 459},
            {4, 917, 305, 1836, 2296, 573, 206, 612}, {5, 1192, 396, 2386, 2984, 744, 267, 795},
            {6, 1509, 501, 3022, 3779, 942, 338, 1007}, {7, 1861, 617, 3727, 4660, 1161, 416, 1241},
            {8, 2233, 740, 4472, 5592, 1393, 499, 1489}, {9, 2605, 863, 5217, 6524, 1625, 582, 1737},
            {10, 2952, 978, 5912, 7393, 1841, 659, 1968}, {1, 315, 120, 630, 750, 247, 90, 270},
            {2, 441, 168, 882, 1050, 345, 126, 378}, {3, 602, 229, 1205, 1435, 471, 172, 516},
            {4, 802, 305, 1606, 1913, 628, 229, 688}, {5, 1042, 396, 2087, 2486, 816, 297, 894},
            {6, 1319, 501, 2643, 3148, 1033, 376, 1132}, {7, 1626, 617, 3259, 3882, 1274, 463, 1396},
            {8, 1951, 740, 3910, 4658, 1528, 555, 1675}, {9, 2276, 863, 4561, 5434, 1782, 647, 1954},
            {10, 2579, 978, 5169, 6158, 2019, 733, 2214}, {1, 2, 3, 4, 5, 6, 7, 8}};
    /**
     * Starting skill per type, copied into skills[0] by the constructor. A -1 leaves the monster
     * with no skill, and a value of 1–6 gives an immediate passive bonus through initStats.
     */
    private static byte[] initialSkills = new byte[]{-1, -1, 9, 10, 11, 12,13,14, 15, 16,  17,-1,  19,20,21,22,23,24,  25,26, 27,-1, 29, 30, 31, 32,33,34,  35 ,36,  37, -1, 39,40,41,42,  43,44,  45, 46,47,-1,49,50, 51,52,  53, 54, 55,  56, 57,4};
    /**
     * Result type per recipe row. For rows 1 through 50 it holds the row's own index, which is why
     * showBook can read a type's recipe at fusionBase[type].
     */
    private static final byte[] fusionResults = new byte[]{-1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 0};
    /**
     * Base type a recipe row requires; applyFusion compares it with the fused monster's typeId.
     * showBook prints a recipe only when the entry is above 0.
     */
    private static final byte[] fusionBase = new byte[]{-1, -2, 1, 2, 3, 4, 45, 4, 47, 48,		0, 0, 11, 12,	 13, 5, 6, 7, 14, 9,		 0, 0, 21, 15, 22, 23, 16, 17, 18, 19,		 0, 0, 31, 32, 33, 34, 25, 28, 27, 29,		 0, 0, 41, 42, 43, 44, 36, 37, 38, 39,0,   1};
    /**
     * Item id a recipe row requires as the gem; applyFusion compares it with gem.itemId.
     */
    private static final byte[] fusionGem = new byte[]{-1, -2, 0,  1,  2,  3,  4,  5,  6,  7,		0, -2,  8,  9, 10, 11, 12, 13, 14, 15,		 0, -2, 16, 17, 18, 19, 20, 21, 22, 23,		 0, -2, 24, 25, 26, 27, 28, 29, 30, 31,		 0, -2, 32, 33, 34, 35, 36, 37, 38, 39,0,   2};
    /**
     * Soul item id a recipe row requires. A value of -2 means no soul is required, in which case
     * any soul choice, including none, matches.
     */
    private static final byte[] fusionSoul = new byte[]{-1, -2, -2,  -2, -2, -2, 40, 41, 42, 43,		 0, -2, -2,  -2, -2, -2, 44, 45, 46, 40,		 0, -2, -2,  -2, -2, -2, 41, 47, 48, 48,		 0, -2, -2,  -2, -2, -2, 49, 41, 46, 42,		 0, -2, -2,  -2, -2, -2, 50, 43, 48, 47,0,   3};
    /**
     * Ten candidate skill ids per type for the category-2 gem reroll in applyFusion. A -1 entry
     * can be drawn and then leaves a skill slot empty.
     */
    private static final byte[][] skillPools = new byte[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1},		{9,1,2,3,-1,-1,-1,-1,-1,-1},{9,10,1,2,3,-1,-1,-1,-1,-1},{9,10,11,1,2,3,-1,-1,-1,-1},		{9,10,11,12,1,2,3,-1,-1,-1},{1,10,11,12,13,2,3,-1,-1,-1},{1,2,11,12,13,14,3,-1,-1,-1},		{1,2,3,12,13,14,15,-1,-1,-1},		{1,2,3,4,12,13,14,15,-1,-1},	{1,2,3,4,5,13,14,15,16,-1},{1,2,3,4,5,6,15,16,17,18},		{19,1,2,4,-1,-1,-1,-1,-1,-1},{19,20,1,2,4,-1,-1,-1,-1,-1},{19,20,21,1,2,4,-1,-1,-1,-1},		{19,20,21,22,1,2,4,-1,-1,-1},		{1,20,21,22,23,2,4,-1,-1,-1},{1,2,21,22,23,24,4,-1,-1,-1},{1,2,4,22,23,24,25,-1,-1,-1},		{1,2,3,4,22,23,24,25,-1,-1},	{1,2,3,4,5,23,24,25,26,-1},{1,2,3,4,5,6,25,26,27,28},		{29,1,2,3,-1,-1,-1,-1,-1,-1},{29,30,1,2,3,-1,-1,-1,-1,-1},{29,30,31,1,2,3,-1,-1,-1,-1},		{29,30,31,32,1,2,3,-1,-1,-1},		{1,30,31,32,33,2,3,-1,-1,-1},{1,2,31,32,33,34,3,-1,-1,-1},{1,2,3,32,33,34,35,-1,-1,-1},		{1,2,3,4,32,33,34,35,-1,-1},	{1,2,3,4,5,33,34,35,36,-1},{1,2,3,4,5,6,35,36,37,38},		{39,5,4,6,-1,-1,-1,-1,-1,-1},{39,40,5,4,6,-1,-1,-1,-1,-1},{39,40,41,5,4,6,-1,-1,-1,-1},		{39,40,41,42,5,4,6,-1,-1,-1},		{5,40,41,42,43,4,6,-1,-1,-1},{5,4,41,42,43,44,6,-1,-1,-1},{5,4,6,42,43,44,45,-1,-1,-1},		{5,2,6,4,42,43,44,45,-1,-1},	{1,2,6,4,5,43,44,45,46,-1},{1,2,3,4,5,6,45,46,47,48},		{49,5,2,6,-1,-1,-1,-1,-1,-1},{49,50,5,2,6,-1,-1,-1,-1,-1},{49,50,51,5,2,6,-1,-1,-1,-1},		{49,50,51,52,5,2,6,-1,-1,-1},		{5,50,51,52,53,2,6,-1,-1,-1},{5,2,51,52,53,54,6,-1,-1,-1},{5,2,6,52,53,54,55,-1,-1,-1},		{5,2,6,4,52,53,54,55,-1,-1},	{1,2,6,4,5,53,54,55,56,-1},{1,2,3,4,5,6,55,56,57,58}, 		{0,0,0,0,0,0,0,0,0,0}};
    // 遭遇表：[1][2]为等级区间，[3]为出现数量，[4]-[6]为可出现的怪兽，[7]起为掉落表
    private static final byte[][] encounterTable = new byte[][]{{0, 1, 2, 1, 31, 41, 1, 24, 32, 0, 51, 60, 68},
            {1, 2, 3, 1, 41, 1, 42, 32, 0, 17, 54, 60, 68}, {2, 3, 4, 1, 1, 41, 32, 0, 32, 25, 51, 60, 68},
            {3, 4, 5, 1, 32, 42, 31, 25, 17, 24, 54, 60, 68}, {4, 4, 5, 1, 32, 42, 31, 25, 17, 24, 54, 60, 68},
            {5, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {6, 7, 8, 2, 11, 21, 12, 8, 16, 9, 54, 60, 68},
            {7, 8, 9, 2, 11, 12, 2, 8, 9, 1, 51, 60, 68}, {8, 9, 10, 2, 12, 22, 2, 9, 33, 1, 54, 60, 68},
            {9, 10, 11, 2, 22, 11, 21, 33, 8, 16, 51, 60, 68}, {10, 11, 12, 2, 21, 2, 22, 16, 1, 33, 54, 60, 68},
            {11, 12, 13, 2, 22, 32, 43, 17, 25, 34, 51, 60, 68}, {12, 13, 14, 2, 43, 2, 12, 34, 1, 9, 54, 60, 68},
            {13, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {14, 15, 16, 3, 13, 3, 23, 10, 2, 18, 52, 61, 68},
            {15, 16, 17, 3, 3, 23, 34, 2, 18, 27, 55, 61, 68}, {16, 17, 18, 3, 13, 23, 44, 10, 18, 35, 52, 61, 68},
            {17, 18, 19, 3, 3, 13, 24, 2, 10, 19, 55, 61, 68}, {18, 19, 20, 3, 3, 24, 34, 2, 19, 27, 52, 61, 68},
            {19, 20, 21, 3, 13, 24, 44, 10, 19, 35, 55, 61, 68}, {20, 21, 22, 3, 23, 34, 44, 18, 27, 35, 52, 61, 68},
            {21, 22, 23, 3, 24, 34, 44, 19, 27, 35, 55, 61, 68}, {22, 23, 24, 3, 24, 34, 44, 19, 27, 35, 52, 61, 68},
            {23, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {24, 15, 16, 3, 43, 3, 33, 34, 2, 26, 55, 61, 68},
            {25, 16, 17, 3, 3, 33, 14, 2, 26, 11, 52, 61, 68}, {26, 17, 18, 3, 13, 33, 44, 10, 26, 35, 55, 61, 68},
            {27, 18, 19, 3, 3, 13, 4, 2, 10, 3, 52, 61, 68}, {28, 19, 20, 3, 3, 4, 14, 2, 3, 11, 55, 61, 68},
            {29, 20, 21, 3, 43, 4, 44, 34, 3, 35, 52, 61, 68}, {30, 21, 22, 3, 33, 14, 44, 26, 11, 35, 55, 61, 68},
            {31, 22, 23, 3, 4, 14, 44, 3, 11, 35, 52, 61, 68}, {32, 23, 24, 3, 4, 14, 44, 3, 11, 35, 55, 61, 68},
            {33, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {34, 25, 26, 3, 4, 5, 15, 3, 4, 12, 53, 62, 69},
            {35, 26, 27, 3, 14, 15, 25, 11, 12, 20, 56, 62, 69}, {36, 27, 28, 3, 24, 5, 25, 19, 4, 20, 53, 62, 69},
            {37, 28, 29, 3, 5, 15, 25, 4, 12, 20, 56, 62, 69}, {38, 29, 30, 3, 36, 5, 15, 29, 4, 12, 49, 62, 69},
            {39, 30, 31, 3, 46, 5, 25, 37, 4, 20, 50, 62, 69}, {40, 31, 32, 3, 6, 15, 25, 5, 12, 20, 40, 62, 69},
            {41, 32, 33, 3, 36, 46, 6, 29, 37, 5, 49, 50, 69}, {42, 33, 34, 3, 7, 36, 46, 6, 29, 37, 41, 49, 69},
            {43, 34, 35, 3, 7, 46, 36, 6, 37, 29, 41, 50, 69}, {44, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {45, 25, 26, 3, 4, 35, 45, 3, 28, 36, 53, 62, 69}, {46, 26, 27, 3, 14, 45, 25, 11, 36, 20, 56, 62, 69},
            {47, 27, 28, 3, 24, 35, 25, 19, 28, 20, 53, 62, 69}, {48, 28, 29, 3, 35, 45, 25, 28, 36, 20, 56, 62, 69},
            {49, 29, 30, 3, 26, 35, 45, 21, 28, 36, 41, 62, 69}, {50, 30, 31, 3, 16, 35, 25, 13, 28, 20, 44, 62, 69},
            {51, 31, 32, 3, 6, 45, 25, 5, 36, 20, 40, 62, 69}, {52, 32, 33, 3, 26, 16, 6, 21, 13, 5, 41, 44, 69},
            {53, 33, 34, 3, 7, 26, 16, 6, 21, 13, 41, 41, 69}, {54, 34, 35, 3, 7, 16, 26, 6, 13, 21, 41, 44, 69},
            {55, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {56, 36, 37, 3, 17, 27, 8, 14, 22, 7, 45, 47, 69},
            {57, 37, 38, 3, 17, 27, 18, 14, 22, 15, 45, 47, 69}, {58, 38, 39, 3, 17, 8, 18, 14, 7, 15, 45, 42, 69},
            {59, 39, 40, 3, 27, 8, 18, 22, 7, 15, 47, 42, 70}, {60, 40, 41, 3, 28, 17, 18, 23, 14, 15, 48, 45, 70},
            {61, 41, 42, 3, 28, 8, 19, 23, 7, 63, 48, 42, 70}, {62, 42, 43, 3, 17, 18, 19, 14, 15, 63, 45, 46, 70},
            {63, 43, 44, 3, 27, 8, 9, 22, 7, 63, 47, 42, 70}, {64, 44, 45, 3, 27, 28, 9, 22, 23, 63, 47, 48, 70},
            {65, 45, 46, 3, 29, 19, 9, 62, 62, 63, 48, 40, 70}, {66, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {67, 36, 37, 3, 37, 27, 8, 30, 22, 7, 41, 47, 69}, {68, 37, 38, 3, 37, 27, 38, 30, 22, 31, 41, 47, 69},
            {69, 38, 39, 3, 37, 8, 38, 30, 7, 31, 41, 42, 69}, {70, 39, 40, 3, 27, 8, 38, 22, 7, 31, 47, 42, 70},
            {71, 40, 41, 3, 28, 37, 38, 23, 30, 31, 48, 41, 70}, {72, 41, 42, 3, 28, 8, 39, 23, 7, 63, 48, 42, 70},
            {73, 42, 43, 3, 37, 38, 39, 30, 31, 63, 41, 46, 70}, {74, 43, 44, 3, 27, 8, 9, 22, 7, 63, 47, 42, 70},
            {75, 44, 45, 3, 27, 28, 9, 22, 23, 63, 47, 48, 70}, {76, 45, 46, 3, 29, 39, 9, 53, 56, 63, 48, 42, 70},
            {77, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {78, 36, 37, 3, 17, 47, 48, 14, 38, 39, 45, 43, 69},
            {79, 37, 38, 3, 17, 47, 18, 14, 38, 15, 45, 43, 69}, {80, 38, 39, 3, 17, 48, 18, 14, 39, 15, 45, 48, 69},
            {81, 39, 40, 3, 47, 48, 18, 38, 39, 15, 43, 48, 70}, {82, 40, 41, 3, 28, 17, 18, 23, 14, 15, 48, 45, 70},
            {83, 41, 42, 3, 28, 48, 19, 23, 39, 64, 48, 48, 70}, {84, 42, 43, 3, 17, 18, 19, 14, 15, 64, 45, 46, 70},
            {85, 43, 44, 3, 47, 48, 49, 38, 39, 64, 43, 48, 70}, {86, 44, 45, 3, 47, 28, 49, 38, 23, 64, 43, 48, 70},
            {87, 45, 46, 3, 29, 19, 49, 53, 56, 64, 48, 40, 70}, {88, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {89, 47, 48, 3, 9, 19, 29, 7, 15, 23, 43, 40, 70}, {90, 48, 49, 3, 29, 39, 49, 23, 31, 39, 48, 42, 70},
            {91, 49, 50, 3, 39, 49, 9, 31, 39, 7, 42, 47, 70}, {92, 50, 50, 3, 49, 9, 19, 39, 7, 15, 47, 43, 70},
            {93, 50, 50, 3, 9, 19, 29, 7, 15, 23, 43, 40, 70}, {94, 50, 50, 3, 29, 39, 49, 23, 31, 39, 48, 42, 70},
            {95, 50, 50, 3, 39, 49, 9, 31, 39, 7, 42, 47, 70}, {96, 50, 50, 3, 49, 9, 19, 39, 7, 15, 47, 43, 70},
            {97, 50, 50, 3, 49, 9, 19, 39, 7, 15, 47, 43, 70}, {98, 50, 50, 3, 9, 19, 29, 7, 15, 23, 43, 40, 70},
            {99, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

	/**
	 * Creates a monster of type id at level lvl, casting both to short without range checks. id
	 * indexes initialSkills directly, so it must lie inside that table.
	 */
	public Monster(int id, int lvl) {
        this.typeId = (short)id;
        this.level = (short)lvl;
        // Only slot 0 receives the type's starting skill; slots 1–4 keep their -1 initializer.
        this.skills[0] = initialSkills[this.typeId];
        // Must follow the skill assignment, because initStats ends with applySkillBonuses. For
        // example, a starting skill of 4 raises hp and maxHp by a tenth right here.
        this.initStats();
    }

    // 将新怪兽放入身上空位；身上已满时让玩家选择替换，被换下的放入仓库
    public static void addMonster(Monster monster) {
        // Tries party slots 0–4 in order and stops at the first empty one. Only when all five are
        // full does it show message 6 and offer a picker listing the five party names, with the
        // newcomer as the sixth entry.
        Graphics g = GameCanvas.instance.getBufferGraphics();
        for (int i = 0; i < 5; ++i) {
            if (Monster.monsterSlots[i] == null) {
                Monster.monsterSlots[i] = monster;
                return;
            }
        }
        ShopDialog.showMessage(6);
        String[] arr = new String[6];
        for (int j2 = 0; j2 < 5; ++j2) {
            arr[j2] = Monster.monsterSlots[j2].getName();
        }
        arr[5] = monster.getName();
        // Picking index 0–4 swaps the newcomer into that party slot, and the local monster then
        // refers to the displaced one. Picking 5 (the newcomer itself) or a negative result leaves
        // the party unchanged.
        int idx = Painter.selectItem(g, arr);
        Monster exist = null;
        if (idx >= 0 && idx < 5) {
            exist = Monster.monsterSlots[idx];
            Monster.monsterSlots[idx] = monster;
            monster = exist;
            exist = null;
        }
        // Exactly one monster goes through addToWarehouse, either the displaced one or the
        // newcomer, and that call can itself ask the player to discard an entry.
        Monster.addToWarehouse(monster);
    }

    /**
     * Scans all five effect entries, skipping nulls, and returns true on the first whose type
     * equals i. An all-null array gives false.
     */
    public boolean hasEffect(int i) {
        for (int j = 0; j < this.effects.length; ++j) {
            if (this.effects[j] == null) continue;
            if (this.effects[j].type == i) {
                return true;
            }
        }
        return false;
    }

    // 将仓库中的怪兽向前挪动，填补空位
    private static void compactStorage() {
        // Shifts warehouse entries (index 5 onward) down into holes so occupied entries sit
        // together at the front; party slots are never touched. a holds the lowest known hole (999
        // means none found yet) and b the index being examined.
        Monster[] monsters = Monster.monsterSlots;
        int a = 999;
        int b = -1;

        for (int i = 5; i < monsters.length; ++i) {
            // Trace with 5 empty and 6 filled: at i=5, a becomes 5. At i=6, b becomes 6, the
            // monster moves to 5, index 6 is nulled and a advances to 6, which is now the next
            // hole.
            if (monsters[i] == null && a > i) {
                a = i;
            } else {
                b = i;
            }
            if (a >= b || monsters[b] == null) continue;
            monsters[a] = monsters[b];
            monsters[b] = null;
            ++a;
        }
    }

    /**
     * Ticks each present effect once and nulls its entry as soon as it reports expired, so
     * hasEffect no longer sees it afterwards.
     */
    public void updateEffects() {
        for (int i = 0; i < this.effects.length; ++i) {
            if (this.effects[i] == null) continue;
            this.effects[i].update();
            if (!this.effects[i].isExpired()) continue;
            this.effects[i] = null;
        }
    }

    // 仓库管理界面，支持在身上与仓库之间转移或丢弃怪兽
    public static void manageStorage() {
        // Two-column screen. The left column lists the five party slots and the right lists
        // GameEngine.slots warehouse slots, at roster index i + 5. Left or right switches column,
        // up or down moves that column's cursor with wraparound, the key read by isCancelPressed
        // opens the actions for an occupied entry, and the menu key exits.
        String[] labels = new String[]{"空", "身上", "仓库"};
        String[][] actions = new String[][]{{"存放", "丢弃"}, {"取出", "丢弃"}};
        GameCanvas canvas = GameCanvas.instance;
        Graphics g = canvas.getBufferGraphics();
        Monster[] slots = Monster.monsterSlots;
        int lineHeight = GameCanvas.fontHeight;
        int done = 0;
        int columnWidth = GameCanvas.SCREEN_WIDTH / 2 - 10;
        String[] bodyNames = new String[5];
        String[] storeNames = new String[GameEngine.slots];
        // Compacting first puts occupied warehouse rows at the top before names and counts are
        // built.
        Monster.compactStorage();
        // 统计身上和仓库内的怪兽数量
        int[] counts = new int[]{0, 0};
        // Counts are computed once here and then adjusted by one on each successful move or
        // discard, rather than recounted every frame.
        for (int i = 0; i < 5; ++i) {
            if (slots[i] == null) continue;
            ++counts[0];
        }
        for (int i = 0; i < storeNames.length; ++i) {
            if (slots[i + 5] == null) continue;
            ++counts[1];
        }
        // refresh makes the first frame, and any frame after a change, rebuild both name arrays.
        // Other frames reuse the cached strings.
        boolean refresh = true;
        int listTop = lineHeight + 15;
        int leftX = 5;
        int leftHeight = lineHeight * 5;
        int rightX = 15 + columnWidth;
        // Nine visible warehouse rows, matching the scroll rule below, which keeps the cursor
        // between scroll and scroll + 8.
        int rightHeight = lineHeight * 9;
        int[] cursors = new int[]{0, 0};
        int scroll = 0;
        int column = 0;
        while (done == 0) {
            GameUtil.beginFrame();
            if (refresh) {
                refresh = false;
                for (int i = 0; i < bodyNames.length; ++i) {
                    if (slots[i] != null) {
                        bodyNames[i] = slots[i].getName() + " Lv" + slots[i].level;
                        continue;
                    }
                    bodyNames[i] = labels[0];
                }
                // 转移或丢弃后重新生成仓库项名称
                for (int i = 0; i < storeNames.length; ++i) {
                    if (slots[i + 5] != null) {
                        storeNames[i] = slots[i + 5].getName() + " Lv" + slots[i + 5].level;
                        continue;
                    }
                    storeNames[i] = labels[0];
                }
            }
            // Either horizontal key toggles between the two columns, since there are only two.
            if (GameCanvas.isLeftHeld() || GameCanvas.isRightHeld()) {
                column = (column + 1) % 2;
            } else if (GameCanvas.isUpHeld()) {
                --cursors[column];
            } else if (GameCanvas.isDownHeld()) {
                ++cursors[column];
            } else if (GameCanvas.isMenuPressed()) {
                done = 1;
            }
            // Adding the length before the modulo wraps -1 to the last row. For example, with five
            // party rows a cursor of -1 becomes (-1 + 5) % 5 = 4.
            cursors[0] = (cursors[0] + bodyNames.length) % bodyNames.length;
            cursors[1] = (cursors[1] + storeNames.length) % storeNames.length;
            // Keeps the warehouse cursor within the nine visible rows. With cursor 12 and scroll
            // 0, scroll becomes 4, so rows 4–12 show. Moving the cursor above scroll makes the
            // cursor row the top.
            if (cursors[1] - scroll > 8) {
                scroll = cursors[1] - 8;
            } else if (cursors[1] - scroll < 0) {
                scroll = cursors[1];
            }
            if (GameCanvas.isCancelPressed()) {
                // The warehouse column is offset by 5 to turn a list position into a roster index.
                int index = cursors[column];
                if (column == 1) {
                    index += 5;
                }
                if (slots[index] != null) {
                    Painter.setCenteredArea(2, 2);
                    int choice = Painter.selectItem(g, actions[column]);
                    // Storing succeeds only when moveToStorage accepts. That method refuses if the
                    // party would drop below one monster, or if a positioned monster is the only
                    // one in a battle position.
                    if (choice == 0 && column == 0 && Monster.moveToStorage(index)) {
                        --counts[0];
                        ++counts[1];
                        // GameEngine.slots can differ from the array length after moveToStorage
                        // returns, so the warehouse name array is reallocated to the current size
                        // before refresh fills it.
                        if (storeNames.length != GameEngine.slots) {
                            storeNames = new String[GameEngine.slots];
                        }
                        refresh = true;
                        continue; // the new names are made at the top of the loop, before they are drawn
                    } else if (choice == 0 && column == 1 && Monster.moveToBattle(index)) {
                        ++counts[0];
                        --counts[1];
                        refresh = true;
                    } else if (choice == 1) {
                        // A monster referenced from GameEngine.slotStates cannot be discarded.
                        // Otherwise a confirmation precedes nulling the roster entry, and the
                        // current column's count drops by one.
                        if (slots[index].isInBattle()) {
                            Painter.showDialog(g, "出战怪兽不可以丢弃。");
                        } else if (Painter.confirm(g, "真的要丢弃[" + slots[index].getName() + " Lv" + slots[index].level + "]吗？")) {
                            slots[index] = null;
                            --counts[column];
                            refresh = true;
                        }
                    }
                }
            }
            Painter.drawBorder(g, leftX, 5, columnWidth, lineHeight);
            Painter.drawBorder(g, rightX, 5, columnWidth, lineHeight);
            Painter.drawText(g, labels[1] + "(" + counts[0] + "/" + bodyNames.length + ")", leftX, 5);
            Painter.drawText(g, labels[2] + "(" + counts[1] + "/" + storeNames.length + ")", rightX, 5);
            Painter.drawBorder(g, leftX, listTop, columnWidth, leftHeight);
            Painter.drawBorder(g, rightX, listTop, columnWidth, rightHeight);
            // One loop draws both columns. The first five iterations also draw the party rows, and
            // each warehouse row i is placed at screen row i - scroll, skipping rows outside the
            // box.
            for (int i = 0; i < storeNames.length; ++i) {
                if (i < bodyNames.length) {
                    if (cursors[0] == i && column == 0) {
                        Painter.drawTextColored(g, bodyNames[i], leftX, listTop + lineHeight * i, Painter.selectedTextColor, Painter.shadowColor);
                    } else {
                        Painter.drawText(g, bodyNames[i], leftX, listTop + lineHeight * i);
                    }
                }
                int rowY = listTop + lineHeight * (i - scroll);
                if (rowY < listTop || rowY >= listTop + rightHeight) {
                    continue;
                }
                if (cursors[1] == i && column == 1) {
                    Painter.drawTextColored(g, storeNames[i], rightX, rowY, Painter.selectedTextColor, Painter.shadowColor);
                    continue;
                }
                Painter.drawText(g, storeNames[i], rightX, rowY);
            }
            // 仓库列表的滚动条
            int barOffset = cursors[1] * rightHeight / storeNames.length;
            // The scroll thumb offset is proportional to the cursor. For the last entry it is
            // pinned 3 pixels above the box bottom so the 3-pixel thumb stays inside. For example,
            // with a line height of 12, twenty slots and cursor 10, the offset is 10*108/20 = 54.
            if (cursors[1] == storeNames.length - 1) {
                barOffset = rightHeight - 3;
            }
            g.setColor(0);
            g.fillRect(rightX + columnWidth - 3, listTop, 4, rightHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(rightX + columnWidth - 3, listTop + barOffset, 4, 3);
            canvas.flushScreen();
            GameUtil.endFrame();
        }
    }

    /**
     * Counts skill entries that are not negative and whose SkillTable stat1 is not 3.
     * getSkillNames and getSkillIds size their arrays with this count and apply the same filter,
     * so all three conditions must stay identical.
     */
    public int countSkills() {
        int count = 0;
        for (int i = 0; i < this.skills.length; ++i) {
            if (this.skills[i] < 0 || SkillTable.getSkillStat1(this.skills[i]) == 3) continue;
            ++count;
        }
        return count;
    }

    public String[] getSkillNames() {
        String[] names = new String[this.countSkills()];
        int n = 0;
        for (int i = 0; i < this.skills.length; ++i) {
            if (this.skills[i] < 0 || SkillTable.getSkillStat1(this.skills[i]) == 3) continue;
            // Each label is the skill name followed by its stat3 as an MP cost. For example, a
            // skill whose stat3 is 12 reads as its name plus " MP12".
            names[n] = SkillTable.getSkillName(this.skills[i]) + " MP" + SkillTable.getSkillStat3(this.skills[i]);
            ++n;
        }
        return names;
    }

    /**
     * Same filter and order as getSkillNames, so names[k] and ids[k] describe the same skill.
     */
    public int[] getSkillIds() {
        int[] ids = new int[this.countSkills()];
        int n = 0;
        for (int i = 0; i < this.skills.length; ++i) {
            if (this.skills[i] < 0 || SkillTable.getSkillStat1(this.skills[i]) == 3) continue;
            ids[n] = this.skills[i];
            ++n;
        }
        return ids;
    }

    /**
     * Moves roster entry i into the first free party slot and returns true. When all five party
     * slots are occupied, message 9 is shown and false returned with the roster untouched.
     */
    private static boolean moveToBattle(int i) {
        // 从仓库移到身上的第一个空位；若出战怪兽等级超过驭兽等级则提示
        for (int slot = 0; slot < 5; slot++) {
            if (Monster.monsterSlots[slot] == null) {
                Monster.monsterSlots[slot] = Monster.monsterSlots[i];
                Monster.monsterSlots[i] = null;
                // isInBattle is checked after the move, so it is true when a battle position
                // already holds the party index slot. If the monster's stage then exceeds
                // GameEngine.rows, the player either buys an upgrade through confirmPurchase(11,
                // slot) or slotStates[slot] is set to -1.
                if (Monster.monsterSlots[slot].isInBattle() && Monster.monsterSlots[slot].stage > GameEngine.rows) {
                    Painter.showDialog(GameCanvas.instance.getBufferGraphics(), "你的驭兽等级不够无法让这个怪兽出战。");
                    Painter.setCenteredArea(6, 2);
                    if (Painter.selectItem(GameCanvas.instance.getBufferGraphics(), levelLackOptions) == 1) {
                        ShopDialog.confirmPurchase(11, slot);
                    } else {
                        GameEngine.slotStates[slot] = -1;
                    }
                }
                return true;
            }
        }
        // 身上没有空位
        ShopDialog.showMessage(9);
        return false;
    }

    /**
     * Moves party entry i into the first free warehouse index, from 5 up to GameEngine.slots + 4,
     * and returns true. With a party of two where one is positioned, storing the positioned one is
     * refused with message 24, while storing the other is allowed.
     */
    private static boolean moveToStorage(int i) {
        // 身上至少保留一只怪兽，出战中的怪兽至少保留一只
        int total = 0;
        int inBattle = 0;
        for (int slot = 0; slot < 5; slot++) {
            if (Monster.monsterSlots[slot] != null) {
                total++;
                if (Monster.monsterSlots[slot].isInBattle()) {
                    inBattle++;
                }
            }
        }
        // Refuses when the party has fewer than two monsters, or when i holds a battle position
        // and fewer than two party monsters do. This keeps at least one monster in the party and
        // one positioned.
        if (total < 2 || Monster.monsterSlots[i].isInBattle() && inBattle < 2) {
            ShopDialog.showMessage(24);
            return false;
        }
        for (int slot = 5; slot < GameEngine.slots + 5; slot++) {
            if (Monster.monsterSlots[slot] == null) {
                Monster.monsterSlots[slot] = Monster.monsterSlots[i];
                Monster.monsterSlots[i] = null;
                return true;
            }
        }
        // Below 45 slots, message 5 is shown and the search repeats with the loop bound read from
        // GameEngine.slots again, so added capacity is used. Otherwise, or if the retry finds
        // nothing, message 8 is shown and false returned.
        if (GameEngine.slots < 45) {
            // 仓库未达上限时提示扩容，然后再找一次空位
            ShopDialog.showMessage(5);
            for (int slot = 5; slot < GameEngine.slots + 5; slot++) {
                if (Monster.monsterSlots[slot] == null) {
                    Monster.monsterSlots[slot] = Monster.monsterSlots[i];
                    Monster.monsterSlots[i] = null;
                    return true;
                }
            }
        }
        // 仓库已满
        ShopDialog.showMessage(8);
        return false;
    }

    /**
     * Places the monster in the first free warehouse index, with the same message-5 retry as
     * moveToStorage. If that fails, the player chooses among roster entries 0 to slots + 4, with
     * the newcomer listed last at index slots + 5.
     */
    public static void addToWarehouse(Monster monster) {
        Graphics g = GameCanvas.instance.getBufferGraphics();
        for (int slot = 5; slot < GameEngine.slots + 5; slot++) {
            if (Monster.monsterSlots[slot] == null) {
                Monster.monsterSlots[slot] = monster;
                return;
            }
        }
        if (GameEngine.slots < 45) {
            // 仓库未达上限时提示扩容，然后再找一次空位
            ShopDialog.showMessage(5);
            for (int slot = 5; slot < GameEngine.slots + 5; slot++) {
                if (Monster.monsterSlots[slot] == null) {
                    Monster.monsterSlots[slot] = monster;
                    return;
                }
            }
        }
        // 仓库也满了，让玩家选择丢弃一只
        Painter.showDialog(g, "仓库满了，请选择丢弃一个怪兽。");
        String[] names = new String[GameEngine.slots + 6];
        for (int slot = 0; slot < GameEngine.slots + 5; slot++) {
            names[slot] = Monster.monsterSlots[slot].getName() + " Lv" + Monster.monsterSlots[slot].level;
        }
        names[GameEngine.slots + 5] = monster.getName() + " Lv" + monster.level;
        int choice = Painter.selectItem(g, names);
        // Picking an existing entry releases its images and effects and overwrites it with the
        // newcomer. Picking the newcomer's own row, or cancelling with -1, leaves the roster as it
        // was and the newcomer is not stored.
        if (choice != -1 && choice != GameEngine.slots + 5) {
            Monster.monsterSlots[choice].releaseImages();
            Monster.monsterSlots[choice] = monster;
            return;
        }
    }

    /**
     * Compares by identity. It is true only if some non-negative slotStates entry names a roster
     * index that holds this very object, so relocating the monster within the roster changes the
     * answer.
     */
    public boolean isInBattle() {
        // 是否处于某个出战位置上
        for (int i = 0; i < GameEngine.slotStates.length; ++i) {
            if (GameEngine.slotStates[i] < 0 || Monster.monsterSlots[GameEngine.slotStates[i]] != this) continue;
            return true;
        }
        return false;
    }

    // 出战位置设置界面，返回出战配置是否发生了变化
    public static boolean setupBattleSlots() {
        // Screen for the three battle positions, each holding -2 (locked), -1 (free) or a party
        // index. The first three values are copied so the method can return true if any differs on
        // exit.
        byte[] previous = new byte[]{GameEngine.slotStates[0], GameEngine.slotStates[1], GameEngine.slotStates[2]};
        boolean changed = false;
        GameCanvas canvas = GameCanvas.instance;
        Graphics g = canvas.getBufferGraphics();
        int lineHeight = GameCanvas.fontHeight;
        int done = 0;
        int cursor = 0;
        // 清除指向空槽位的出战位置
        for (int i = 0; i < GameEngine.slotStates.length; ++i) {
            // Positions pointing at an emptied roster entry are reset to -1 before the screen
            // opens, so the draw loop never reads a null monster for them.
            if (GameEngine.slotStates[i] < 0 || Monster.monsterSlots[GameEngine.slotStates[i]] != null) continue;
            GameEngine.slotStates[i] = -1;
        }
        while (done == 0) {
            GameUtil.beginFrame();
            if (GameCanvas.isMenuPressed()) {
                done = 1;
            } else if (GameCanvas.isUpHeld() || GameCanvas.isLeftHeld()) {
                --cursor;
            } else if (GameCanvas.isDownHeld() || GameCanvas.isRightHeld()) {
                ++cursor;
            }
            // Wraps the cursor over the three rows: -1 becomes 2 and 3 becomes 0.
            cursor = (cursor + 3) % 3;
            if (GameCanvas.isCancelPressed()) {
                // 可上场的怪兽：身上、未出战且未倒下
                int available = 0;
                // Offers only party monsters that are present, not already positioned, and have hp
                // above 0. The count sizes the picker arrays, which are filled below with the same
                // filter.
                for (int i = 0; i < 5; ++i) {
                    if (Monster.monsterSlots[i] == null || Monster.monsterSlots[i].isInBattle() || Monster.monsterSlots[i].isFainted()) continue;
                    ++available;
                }
                // A locked position can only be offered for purchase when resourceTable[33] is at
                // least 9. The check that follows rereads slotStates, so a purchase that unlocks
                // the position opens the picker in the same frame.
                if (GameEngine.slotStates[cursor] == -2) {
                    // 锁定位置需要足够的驭兽能力才能解锁
                    if (GameEngine.resourceTable[33] < 9) {
                        Painter.showDialog(g, "你现在还不能驾御多个怪兽。");
                    } else {
                        ShopDialog.showMessage(20);
                        ShopDialog.confirmPurchase(8, cursor);
                    }
                }
                if (GameEngine.slotStates[cursor] != -2) {
                    String[] names = new String[available + 1];
                    int[] ids = new int[available + 1];
                    // Picker entry 0 carries id -2, which comes back from selectIndexed as the
                    // request to clear this position. The other entries carry party indices.
                    names[0] = "空出这个位置";
                    ids[0] = -2;
                    int n = 1;
                    for (int i = 0; i < 5; ++i) {
                        if (Monster.monsterSlots[i] == null || Monster.monsterSlots[i].isInBattle() || Monster.monsterSlots[i].isFainted()) continue;
                        names[n] = Monster.monsterSlots[i].getName() + " HP " + Monster.monsterSlots[i].hp + " MP " + Monster.monsterSlots[i].mp;
                        ids[n] = i;
                        ++n;
                    }
                    Painter.setCenteredArea(8, 5);
                    int choice = Painter.selectIndexed(g, names, ids);
                    if (choice >= 0) {
                        // A monster whose stage exceeds GameEngine.rows gets message 21 and is not
                        // assigned, so the position keeps its previous value.
                        if (Monster.monsterSlots[choice].stage > GameEngine.rows) {
                            ShopDialog.showMessage(21);
                        }
                        if (Monster.monsterSlots[choice].stage <= GameEngine.rows) {
                            GameEngine.slotStates[cursor] = (byte)choice;
                        }
                    } else if (choice == -2) {
                        // Clearing needs another position that holds a monster: the loop sets
                        // state to -99 at the first other non-negative entry. With positions {3,
                        // -1, -2} and cursor 0, nothing is found, so message 24 is shown and 3 is
                        // written back. With {3, 1, -2}, position 0 becomes -1.
                        byte state = GameEngine.slotStates[cursor];
                        for (int k = 0; k < GameEngine.slotStates.length; ++k) {
                            if (GameEngine.slotStates[k] < 0 || k == cursor) continue;
                            state = -99;
                            break;
                        }
                        if (state != -99) {
                            // 这是唯一的出战怪兽，不能空出
                            ShopDialog.showMessage(24);
                            GameEngine.slotStates[cursor] = (byte)state;
                        } else {
                            GameEngine.slotStates[cursor] = -1;
                        }
                    }
                }
            }
            // Each frame drops the images of party monsters not in a position, since only
            // positioned monsters are drawn. Drawn monsters reload their images lazily.
            for (int i = 0; i < 5; ++i) {
                if (Monster.monsterSlots[i] == null || Monster.monsterSlots[i].isInBattle()) continue;
                Monster.monsterSlots[i].releaseImages();
            }
            Painter.drawBorder(g, 5, 5, GameCanvas.SCREEN_WIDTH - 10, lineHeight);
            Painter.drawText(g, battleSetupLabels[0], (GameCanvas.SCREEN_WIDTH - GameCanvas.chineseCharWidth * 4) / 2, 5);
            int rowY = lineHeight + 15;
            // Draws three 50-pixel boxes spaced 60 apart. A locked or free row shows its label
            // centred. A filled row shows the front image, with the name, HP and MP beside it in
            // the highlight colour under the cursor.
            for (int row = 0; row < 3; ++row) {
                boolean plain = true;
                int textX = (GameCanvas.SCREEN_WIDTH - GameCanvas.chineseCharWidth * 4) / 2;
                int textY = rowY + (50 - lineHeight) / 2;
                Painter.drawBorder(g, 5, rowY, GameCanvas.SCREEN_WIDTH - 10, 50);
                String label;
                if (GameEngine.slotStates[row] == -2) {
                    label = battleSetupLabels[1];
                } else if (GameEngine.slotStates[row] == -1) {
                    label = battleSetupLabels[2];
                } else {
                    plain = false;
                    Monster monster = Monster.monsterSlots[GameEngine.slotStates[row]];
                    label = monster.getName();
                    if (monster.frontImage == null) {
                        monster.loadFrontImage();
                    }
                    g.drawImage(monster.frontImage, 10, rowY, 0);
                    textX = monster.frontImage.getWidth() + 15;
                    int lineY = rowY;
                    if (cursor != row) {
                        Painter.drawText(g, label, textX, lineY);
                        lineY += lineHeight;
                        Painter.drawText(g, statLabels[2] + monster.hp + "/" + monster.maxHp, textX, lineY);
                        textY = lineY + lineHeight;
                        Painter.drawText(g, statLabels[3] + monster.mp + "/" + monster.maxMp, textX, textY);
                    } else {
                        Painter.drawTextColored(g, label, textX, lineY, Painter.selectedTextColor, Painter.shadowColor);
                        lineY += lineHeight;
                        Painter.drawTextColored(g, statLabels[2] + monster.hp + "/" + monster.maxHp, textX, lineY, Painter.selectedTextColor, Painter.shadowColor);
                        textY = lineY + lineHeight;
                        Painter.drawTextColored(g, statLabels[3] + monster.mp + "/" + monster.maxMp, textX, textY, Painter.selectedTextColor, Painter.shadowColor);
                    }
                }
                if (plain) {
                    if (cursor != row) {
                        Painter.drawText(g, label, textX, textY);
                    } else {
                        Painter.drawTextColored(g, label, textX, textY, Painter.selectedTextColor, Painter.shadowColor);
                    }
                }
                rowY += 60;
            }
            canvas.flushScreen();
            GameUtil.endFrame();
        }
        // On exit every party monster is passed to releaseImages, which also nulls their status
        // effects.
        for (int i = 0; i < 5; ++i) {
            if (Monster.monsterSlots[i] == null) continue;
            Monster.monsterSlots[i].releaseImages();
        }
        // Only the three positions that were snapshotted are compared.
        for (int i = 0; i < 3; ++i) {
            if (previous[i] == GameEngine.slotStates[i]) continue;
            changed = true;
        }
        return changed;
    }

    // 列出已学技能，选中后显示技能说明
    public int learnSkill() {
        // Lists skills whose id is above 0 and shows the description of the chosen one; the skill
        // array is not modified. The filter differs from countSkills, which also admits id 0 and
        // excludes stat1 3. The return value is 0 on every path.
        int count = 0;
        for (int i = 0; i < this.skills.length; ++i) {
            if (this.skills[i] <= 0) continue;
            ++count;
        }
        if (count <= 0) {
            return 0;
        }
        String[] names = new String[count];
        int[] ids = new int[count];
        int n = 0;
        for (int i = 0; i < this.skills.length; ++i) {
            if (this.skills[i] <= 0) continue;
            names[n] = SkillTable.getSkillName(this.skills[i]);
            ids[n++] = this.skills[i];
        }
        int mode = 0;
        // mode is 0, so the condition holds and the picker opens.
        if (mode >= 0) {
            int choice = Painter.selectIndexed(GameCanvas.instance.getBufferGraphics(), names, ids);
            if (choice >= 0) {
                // selectIndexed returns the value from ids, so the description is looked up by
                // skill id, not by list position.
                Painter.showDialog(GameCanvas.instance.getBufferGraphics(), SkillTable.getSkillDescription(choice));
            }
        }
        return 0;
    }

    /**
     * Reads the label for elementIndex, which is valid once initStats has copied it from
     * typeElements.
     */
    public String getElementName() {
        return elementNames[this.elementIndex];
    }

    /**
     * Reads the type's name from etyme; typeId must be within that array.
     */
    public String getName() {
        return etyme[this.typeId];
    }

    /**
     * Adds i to expGained. When the total reaches expToNext and level is 49 or below, it performs
     * one level-up: progress resets to 0, every stat is rebuilt at the new level, hp and mp
     * refill, bonuses are reapplied and a summary waits for a key. One call raises at most one
     * level, and any surplus over the threshold is discarded.
     */
    public void gainExp(int i) {
        // Threshold for the current level, 15 + level*(level-1)*5. Level 1 needs 15, level 3 needs
        // 15 + 3*2*5 = 45 and level 10 needs 465.
        this.expToNext = 15 + this.level * (this.level - 1) * (3 + 2);
        this.expGained += i;
        // The guard level <= 49 lets a monster reach 50. At 50 or above, the else branch caps
        // expGained at the threshold instead of levelling.
        if (this.expGained >= this.expToNext && this.level <= 49) {
            this.expGained = 0;
            ++this.level;
            this.expToNext = 15 + this.level * (this.level - 1) * (3 + 2);
            // Stats are recomputed from scratch rather than incremented. A type with base attack
            // 400 has 400*2/50 = 16 at level 2 and 400*3/50 = 24 at level 3.
            this.attack = (short)(Monster.getBaseAttack(this.typeId) * this.level / 50);
            this.defense = (short)(Monster.getBaseDefense(this.typeId) * this.level / 50);
            this.magicAttack = (short)(Monster.getBaseMagicAttack(this.typeId) * this.level / 50);
            this.magicDefense = (short)(Monster.getBaseMagicDefense(this.typeId) * this.level / 50);
            this.speed = (short)(Monster.getBaseSpeed(this.typeId) * this.level / 50);
            this.maxHp = (short)(Monster.getBaseHp(this.typeId) * this.level / 50);
            this.maxMp = (short)(Monster.getBaseMp(this.typeId) * this.level / 50);
            this.hp = this.maxHp;
            this.mp = this.maxMp;
            // Bonuses must be reapplied here because the rebuild above discards the ones applied
            // earlier.
            this.applySkillBonuses();
            GameCanvas canvas = GameCanvas.instance;
            Graphics g = canvas.getBufferGraphics();
            Painter.drawBorder(g, 5, 5, GameCanvas.SCREEN_WIDTH - 10, GameCanvas.SCREEN_HIGHT - 10);
            String title = this.getName() + "升级了！";
            int lineHeight = GameCanvas.fontHeight;
            int x = GameCanvas.centerX(title.length());
            int y = 5;
            Painter.drawText(g, title, x, y);
            this.loadFrontImage();
            g.drawImage(this.frontImage, 5, y += lineHeight, 0);
            x = 5 + this.frontImage.getWidth();
            Painter.drawText(g, statLabels[1] + (this.level - 1) + " -> " + this.level, x, y);
            // The displayed gain is base / 50 and ignores truncation and bonuses. For base hp 720
            // it shows +14, while the real change from level 2 to 3 is 720*3/50 - 720*2/50 = 43 -
            // 28 = 15.
            Painter.drawText(g, statLabels[2] + " + " + Monster.getBaseHp(this.typeId) / 50, x, y += lineHeight);
            Painter.drawText(g, statLabels[3] + " + " + Monster.getBaseMp(this.typeId) / 50, x, y += lineHeight);
            Painter.drawText(g, statLabels[4] + " + " + Monster.getBaseAttack(this.typeId) / 50, x, y += lineHeight);
            Painter.drawText(g, statLabels[5] + " + " + Monster.getBaseDefense(this.typeId) / 50, x, y += lineHeight);
            Painter.drawText(g, statLabels[6] + " + " + Monster.getBaseMagicAttack(this.typeId) / 50, x, y += lineHeight);
            Painter.drawText(g, statLabels[7] + " + " + Monster.getBaseMagicDefense(this.typeId) / 50, x, y += lineHeight);
            Painter.drawText(g, statLabels[8] + " + " + Monster.getBaseSpeed(this.typeId) / 50, x, y += lineHeight);
            canvas.flushScreen();
            // Releasing before the wait also clears the status effects, since releaseImages nulls
            // them.
            this.releaseImages();
            GameCanvas.waitForAnyInput();
        } else if (this.expGained >= this.expToNext && this.level >= 50) {
            this.expGained = this.expToNext;
        }
    }

    /**
     * Sets stage and element from the type tables, and every stat to base * level / 50 with hp and
     * mp full. It sets expToNext to the current level's threshold, leaves expGained as it is, then
     * applies passive bonuses. Type 1 at level 5 gets attack 400*5/50 = 40 and maxHp 720*5/50 =
     * 72.
     */
    public void initStats() {
        this.stage = Monster.getTier(this.typeId);
        this.attack = (short)(Monster.getBaseAttack(this.typeId) * this.level / 50);
        this.defense = (short)(Monster.getBaseDefense(this.typeId) * this.level / 50);
        this.magicAttack = (short)(Monster.getBaseMagicAttack(this.typeId) * this.level / 50);
        this.magicDefense = (short)(Monster.getBaseMagicDefense(this.typeId) * this.level / 50);
        this.speed = (short)(Monster.getBaseSpeed(this.typeId) * this.level / 50);
        this.maxHp = (short)(Monster.getBaseHp(this.typeId) * this.level / 50);
        this.maxMp = (short)(Monster.getBaseMp(this.typeId) * this.level / 50);
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.elementIndex = typeElements[this.typeId];
        this.expToNext = 15 + this.level * (this.level - 1) * (3 + 2);
        this.applySkillBonuses();
    }

    // 被动技能 1-6 各提升一项属性 10%
    public void applySkillBonuses() {
        // Bonuses stack on the current values, so a second call without a rebuild raises them
        // again. Callers run it right after initStats or the level-up rebuild. Integer division
        // drops fractions: attack 16 gains 1, while attack 9 gains nothing.
        for (int i = 0; i < this.skills.length; ++i) {
            // 01 is an octal literal equal to 1.
            if (this.skills[i] == 01) {
                this.attack += this.attack / 10;
                continue;
            }
            if (this.skills[i] == 2) {
                this.defense += this.defense / 10;
                continue;
            }
            if (this.skills[i] == 3) {
                this.speed += this.speed / 10;
                continue;
            }
            if (this.skills[i] == 4) {
                // hp and maxHp both rise by a tenth, with the results cast back to short.
                this.hp = (short)(this.hp + this.hp / 10);
                this.maxHp = (short)(this.maxHp + this.maxHp / 10);
                continue;
            }
            if (this.skills[i] == 5) {
                this.mp += this.mp / 10;
                this.maxMp += this.maxMp / 10;
                continue;
            }
            if (this.skills[i] != 6) continue;
            // The int arithmetic truncates here too, so 135 becomes 135*1100/1000 = 148.
            this.magicAttack = (short)(this.magicAttack * 1100 / 1000);
        }
    }

    /**
     * Returns at once if both images exist. Otherwise it reloads both from the type's _0 and _1
     * paths. A failure is printed, and any image not yet created stays null.
     */
    public void loadImages() {
        if (this.frontImage != null && this.backImage != null) {
            return;
        }
        try {
            this.frontImage = null;
            this.backImage = null;
            this.frontImage = Image.createImage("/mpic/s" + this.typeId + "_0.png");
            this.backImage = Image.createImage("/mpic/s" + this.typeId + "_1.png");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads only the front image, and only when it is absent. On failure it logs the path and
     * leaves frontImage null.
     */
    public void loadFrontImage() {
        if (this.frontImage != null) {
            return;
        }
        try {
            // 仅加载正面图
            this.frontImage = Image.createImage("/mpic/s" + this.typeId + "_0.png");
        } catch (Exception e) {
            System.err.println("Cannot found /mpic/s" + this.typeId + "_0.png");
        }
    }

    /**
     * Besides dropping both images, it releases and nulls every status effect. Any caller that
     * only means to free images therefore clears effects as well.
     */
    public void releaseImages() {
        this.frontImage = null;
        this.backImage = null;
        for (int i = 0; i < 5; ++i) {
            if (this.effects[i] == null) continue;
            this.effects[i].release();
            this.effects[i] = null;
        }
    }

    /**
     * A monster with hp of 0 or below counts as down, so negative hp from damage also qualifies.
     */
    public boolean isFainted() {
        // 生命耗尽即视为倒下
        return this.hp <= 0;
    }

    // 融合界面：选择怪兽、宝石和魂种后进行合成
    public static void openFusion() {
        // Fusion screen with five rows: monster, gem, soul, confirm and cancel. Choices stay in
        // locals until confirm passes the roster index, gem and soul to applyFusion. The menu key,
        // the cancel row or a completed fusion end the loop, and the selected monster's images are
        // released on exit.
        GameCanvas canvas = GameCanvas.instance;
        Graphics g = canvas.getBufferGraphics();
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (Monster.monsterSlots[i] != null) {
                count++;
            }
        }
        // Opening needs at least one party monster. The picker below then lists every roster
        // entry, warehouse included.
        if (count < 1) {
            Painter.showDialog(g, "怪兽少于两个时无法进行合成或强化。");
            return;
        }
        int done = 0;
        int cursor = 0;
        int lineHeight = GameCanvas.fontHeight;
        Monster selected = null;
        int selectedIndex = -1;
        ItemStack gem = null;
        ItemStack soul = null;
        int titleWidth = GameCanvas.stringWidth(fusionLabels[5]);
        int promptWidth = GameCanvas.stringWidth(fusionLabels[0]);
        int titleX = (GameCanvas.SCREEN_WIDTH - titleWidth) / 2;
        int textX = (GameCanvas.SCREEN_WIDTH - promptWidth) / 2;
        int imageWidth = 0;
        int imageX = 0;
        while (done == 0) {
            GameUtil.beginFrame();
            GameCanvas.fillScreen(0);
            int titleY = 5;
            Painter.drawBorder(g, 5, 5, GameCanvas.SCREEN_WIDTH - 10, lineHeight);
            Painter.drawText(g, fusionLabels[5], titleX, titleY);
            int rowY = titleY + (lineHeight + 20);
            Painter.drawBorder(g, 5, lineHeight + 20, GameCanvas.SCREEN_WIDTH - 10, 50);
            if (selected == null) {
                if (cursor == 0) {
                    Painter.drawTextColored(g, fusionLabels[0], textX, lineHeight + 20 + 25, Painter.selectedTextColor, Painter.shadowColor);
                } else {
                    Painter.drawText(g, fusionLabels[0], textX, lineHeight + 20 + 25);
                }
            } else {
                g.drawImage(selected.frontImage, imageX, lineHeight + 20, 0);
                if (cursor == 0) {
                    Painter.drawTextColored(g, selected.getName(), imageX + imageWidth, rowY - 5, Painter.selectedTextColor, Painter.shadowColor);
                    Painter.drawTextColored(g, statLabels[1] + selected.level, imageX + imageWidth, rowY + lineHeight - 5, Painter.selectedTextColor, Painter.shadowColor);
                    Painter.drawTextColored(g, selected.getElementName() + " " + selected.stage + "阶", imageX + imageWidth, rowY + lineHeight * 2 - 5, Painter.selectedTextColor, Painter.shadowColor);
                } else {
                    Painter.drawText(g, selected.getName(), imageX + imageWidth, rowY - 5);
                    Painter.drawText(g, statLabels[1] + selected.level, imageX + imageWidth, rowY + lineHeight - 5);
                    Painter.drawText(g, selected.getElementName() + " " + selected.stage + "阶", imageX + imageWidth, rowY + lineHeight * 2 - 5);
                }
            }
            rowY += 60;
            Painter.drawBorder(g, 5, rowY, GameCanvas.SCREEN_WIDTH - 10, lineHeight);
            if (gem != null) {
                if (cursor == 1) {
                    Painter.drawTextColored(g, gem.getName(), textX, rowY, Painter.selectedTextColor, Painter.shadowColor);
                } else {
                    Painter.drawText(g, gem.getName(), textX, rowY);
                }
            } else {
                if (cursor == 1) {
                    Painter.drawTextColored(g, fusionLabels[1], textX, rowY, Painter.selectedTextColor, Painter.shadowColor);
                } else {
                    Painter.drawText(g, fusionLabels[1], textX, rowY);
                }
            }
            rowY += lineHeight + 15;
            Painter.drawBorder(g, 5, rowY, GameCanvas.SCREEN_WIDTH - 10, lineHeight);
            if (soul != null) {
                if (cursor == 2) {
                    Painter.drawTextColored(g, soul.getName(), textX, rowY, Painter.selectedTextColor, Painter.shadowColor);
                } else {
                    Painter.drawText(g, soul.getName(), textX, rowY);
                }
            } else {
                if (cursor == 2) {
                    Painter.drawTextColored(g, fusionLabels[2], textX, rowY, Painter.selectedTextColor, Painter.shadowColor);
                } else {
                    Painter.drawText(g, fusionLabels[2], textX, rowY);
                }
            }
            rowY += lineHeight + 15;
            Painter.drawBorder(g, 5, rowY, GameCanvas.SCREEN_WIDTH - 10, lineHeight);
            // 确定按钮
            if (cursor == 3) {
                Painter.drawTextColored(g, fusionLabels[3], textX, rowY, Painter.selectedTextColor, Painter.shadowColor);
            } else {
                Painter.drawText(g, fusionLabels[3], textX, rowY);
            }
            // 取消按钮
            if (cursor == 4) {
                Painter.drawTextColored(g, fusionLabels[4], textX + GameCanvas.chineseCharWidth * 3, rowY, Painter.selectedTextColor, Painter.shadowColor);
            } else {
                Painter.drawText(g, fusionLabels[4], textX + GameCanvas.chineseCharWidth * 3, rowY);
            }
            canvas.flushScreen();
            if (GameCanvas.isUpHeld() || GameCanvas.isLeftHeld()) {
                --cursor;
            } else if (GameCanvas.isDownHeld() || GameCanvas.isRightHeld()) {
                ++cursor;
            } else if (GameCanvas.isMenuPressed()) {
                done = 1;
            } else if (GameCanvas.isCancelPressed()) {
                if (cursor == 0) {
                    // 选择怪兽
                    int total = 0;
                    // Scans all 55 roster indices, so warehouse monsters can be fused as well.
                    for (int i = 0; i < Monster.monsterSlots.length; ++i) {
                        if (Monster.monsterSlots[i] == null) continue;
                        ++total;
                    }
                    String[] names = new String[total];
                    int[] ids = new int[total];
                    int n = 0;
                    for (int i = 0; i < Monster.monsterSlots.length; ++i) {
                        if (Monster.monsterSlots[i] == null) continue;
                        names[n] = Monster.monsterSlots[i].getName();
                        ids[n] = i;
                        ++n;
                    }
                    Painter.setCenteredArea(7, 5);
                    int choice = Painter.selectIndexed(g, names, ids);
                    // Choosing a new monster releases the previous choice's images. The new front
                    // image width is used to centre the image-and-text block.
                    if (choice >= 0) {
                        if (selected != null) {
                            selected.releaseImages();
                        }
                        selected = Monster.monsterSlots[choice];
                        selectedIndex = choice;
                        selected.loadFrontImage();
                        imageWidth = selected.frontImage.getWidth();
                        int blockWidth = imageWidth + GameCanvas.chineseCharWidth * 4;
                        imageX = (GameCanvas.SCREEN_WIDTH - blockWidth) / 2;
                    }
                } else if (cursor == 1) {
                    // 选择宝石（类别 0 和 2）
                    int total = ItemStack.countItemsByCategory(0) + ItemStack.countItemsByCategory(2);
                    // Items of category 0 or 2 count as gems here. A category-2 gem later takes
                    // the skill-reroll path in applyFusion, and any other gem takes the recipe
                    // path.
                    String[] names = new String[total];
                    int[] ids = new int[total];
                    int n = 0;
                    for (int i = 0; i < ItemStack.slots.length; ++i) {
                        if (ItemStack.slots[i] == null
                            || (ItemStack.slots[i].getCategory() != 0
                            && ItemStack.slots[i].getCategory() != 2)) {
                            continue;
                        }
                        names[n] = ItemStack.slots[i].getName() + "x" + ItemStack.slots[i].amount;
                        ids[n] = i;
                        ++n;
                    }
                    // With no gem items, message 10 is shown and the previous gem choice is kept.
                    if (n <= 0) {
                        ShopDialog.showMessage(10);
                    } else {
                        Painter.setCenteredArea(7, 5);
                        int choice = Painter.selectIndexed(g, names, ids);
                        // Cancelling this picker clears any previously chosen gem.
                        if (choice >= 0) {
                            gem = ItemStack.slots[choice];
                        } else {
                            gem = null;
                        }
                    }
                } else if (cursor == 2) {
                    // 选择魂种（类别 1）
                    int total = ItemStack.countItemsByCategory(1);
                    String[] names = new String[total];
                    int[] ids = new int[total];
                    int n = 0;
                    for (int i = 0; i < ItemStack.slots.length; ++i) {
                        if (ItemStack.slots[i] == null
                            || ItemStack.slots[i].getCategory() != 1) {
                            continue;
                        }
                        names[n] = ItemStack.slots[i].getName() + "x" + ItemStack.slots[i].amount;
                        ids[n] = i;
                        ++n;
                    }
                    Painter.setCenteredArea(7, 5);
                    // The soul picker opens even when the list is empty. Cancelling shows message
                    // 10 but keeps any earlier soul choice.
                    int choice = Painter.selectIndexed(g, names, ids);
                    if (choice >= 0) {
                        soul = ItemStack.slots[choice];
                    } else {
                        ShopDialog.showMessage(10);
                    }
                } else if (cursor == 3) {
                    // Confirm requires a monster and a gem. The soul is optional here and is
                    // matched per recipe row inside applyFusion.
                    if (selected == null || gem == null) {
                        ShopDialog.showMessage(1);
                    } else {
                        // A gem of any category other than 2 costs one GameEngine.stamina after a
                        // confirmation. If none is left, message 15 is shown and nothing is fused.
                        // Category-2 gems fuse without cost or confirmation.
                        if (gem.getCategory() != 2) {
                            // 普通合成需要消耗一个灵魂石
                            if (Painter.confirm(g, "合成将消耗一个R灵魂石W，你当前有R" + GameEngine.stamina + "W个灵魂石。是否合成？")) {
                                if (GameEngine.stamina <= 0) {
                                    ShopDialog.showMessage(15);
                                }
                                if (GameEngine.stamina > 0) {
                                    --GameEngine.stamina;
                                    Monster.applyFusion(selectedIndex, gem, soul);
                                    done = 1;
                                }
                            }
                        } else {
                            Monster.applyFusion(selectedIndex, gem, soul);
                            done = 1;
                        }
                    }
                } else if (cursor == 4) {
                    done = 1;
                }
            }
            // Wraps the cursor over the five rows after input, so the next frame draws the wrapped
            // value.
            cursor = (cursor + 5) % 5;
            GameUtil.endFrame();
        }
        if (selected != null) {
            selected.releaseImages();
        }
    }

    // 执行合成：类别 2 的宝石重新随机技能，否则按配方生成新的怪兽
    private static void applyFusion(int index, ItemStack gem, ItemStack soul) {
        // Decays the gem and the soul after every outcome. A category-2 gem clears the skills,
        // rebuilds the stats and draws gem.getSubtype() skills from the type's pool, shown under
        // title 0. Any other gem looks for a recipe row; a match replaces the roster entry with a
        // level-1 monster of the result type under title 1, and no match removes the monster.
        GameCanvas canvas = GameCanvas.instance;
        Graphics g = canvas.getBufferGraphics();
        Monster monster = Monster.monsterSlots[index];
        monster.releaseImages();
        int lineHeight = GameCanvas.fontHeight;
        boolean success = false;
        int mode = 0;
        if (gem.getCategory() == 2) {
            // The subtype is the number of skill slots filled, starting at slot 0, so it is
            // bounded by the five slots.
            int count = gem.getSubtype();
            for (int i = 0; i < monster.skills.length; ++i) {
                monster.skills[i] = -1;
            }
            monster.initStats();
            // A copy is taken so drawn entries can be marked -99 without changing skillPools
            // itself.
            byte[] pool = new byte[Monster.skillPools[monster.typeId].length];
            for (int i = 0; i < pool.length; ++i) {
                pool[i] = Monster.skillPools[monster.typeId][i];
            }
            for (int i = 0; i < count; ++i) {
                byte skill = -99;
                while (skill == -99) {
                    // random(0, 100) % 10 picks one of the ten pool entries. An entry already
                    // marked -99 is drawn again, and a drawn -1 is accepted and leaves that slot
                    // empty. Each draw marks its entry, so one position never yields twice.
                    int pick = GameUtil.random(0, 100) % 10;
                    skill = pool[pick];
                    pool[pick] = -99;
                }
                // A skill equal to one already placed in an earlier slot is replaced by -1, so no
                // id appears twice.
                for (int k = 0; k < i; ++k) {
                    if (monster.skills[k] != skill) continue;
                    skill = -1;
                }
                monster.skills[i] = skill;
            }
            monster.applySkillBonuses();
            success = true;
        } else {
            mode = 1;
            // Every row is tested, even after a match. A row matches when fusionBase equals the
            // type, fusionGem equals gem.itemId, and fusionSoul is -2 or equals the chosen soul's
            // id. If a soul is required and none was chosen, the row cannot match.
            for (int i = 0; i < Monster.fusionBase.length; ++i) {
                // 查找匹配的配方
                if (Monster.fusionBase[i] != monster.typeId || Monster.fusionGem[i] != gem.itemId || (Monster.fusionSoul[i] != -2 && (soul == null || Monster.fusionSoul[i] != soul.itemId))) continue;
                // The result is a fresh level-1 monster stored at the same roster index. Its skill
                // array is then cleared to -1.
                monster = new Monster(Monster.fusionResults[i], 1);
                Monster.monsterSlots[index] = monster;
                for (int k = 0; k < monster.skills.length; ++k) {
                    monster.skills[k] = -1;
                }
                monster.applySkillBonuses();
                success = true;
                // The first time a type is created, it is marked in Flags.discovered and scene
                // phase 10 runs.
                if (!Flags.discovered[monster.typeId]) {
                    Flags.discovered[monster.typeId] = true;
                    Scene.instance.runPhase(10);
                }
            }
        }
        if (success) {
            Painter.drawBorder(g, 5, 5, GameCanvas.SCREEN_WIDTH - 10, lineHeight);
            Painter.drawText(g, resultTitles[mode], (GameCanvas.SCREEN_WIDTH - GameCanvas.chineseCharWidth * 8) / 2, 5);
            Painter.drawBorder(g, 5, lineHeight + 15, GameCanvas.SCREEN_WIDTH - 10, GameCanvas.SCREEN_HIGHT - lineHeight - 20);
            monster.loadFrontImage();
            int width = monster.frontImage.getWidth();
            int blockWidth = width + GameCanvas.chineseCharWidth * 5;
            int x = (GameCanvas.SCREEN_WIDTH - blockWidth) / 2;
            g.drawImage(monster.frontImage, x, lineHeight + 15, 0);
            int y = lineHeight + 15;
            Painter.drawText(g, monster.getName(), x + width, y);
            y += lineHeight;
            Painter.drawText(g, statLabels[1] + monster.level, x + width, y);
            y += lineHeight;
            Painter.drawText(g, monster.getElementName() + " " + monster.stage + statLabels[10], x + width, y);
            y += lineHeight;
            int rightX = GameCanvas.chineseCharWidth * 2 + GameCanvas.letterWidth * 6 + x;
            if (mode == 1) {
                // 新怪兽显示属性
                Painter.drawText(g, statLabels[2] + monster.hp + "/" + monster.maxHp, x, y);
                y += lineHeight;
                Painter.drawText(g, statLabels[3] + monster.mp + "/" + monster.maxMp, x, y);
                y += lineHeight;
                Painter.drawText(g, statLabels[4] + monster.attack, x, y);
                Painter.drawText(g, statLabels[5] + monster.defense, rightX, y);
                y += lineHeight;
                Painter.drawText(g, statLabels[6] + monster.magicAttack, x, y);
                Painter.drawText(g, statLabels[7] + monster.magicDefense, rightX, y);
                y += lineHeight;
                Painter.drawText(g, statLabels[8] + monster.speed, x, y);
                Painter.drawText(g, statLabels[9] + monster.expGained, rightX, y);
            } else {
                // 技能合成显示新学会的技能
                if (monster.skills[0] <= 0 && monster.skills[1] <= 0 && monster.skills[2] <= 0 && monster.skills[3] <= 0) {
                    Painter.drawText(g, "没有学会任何技能", x, y);
                } else {
                    Painter.drawText(g, statLabels[12], x, y);
                }
                y += lineHeight;
                // Lists every slot whose id is above 0, one line each, beside the heading chosen
                // from slots 0–3.
                for (int i = 0; i < monster.skills.length; ++i) {
                    if (monster.skills[i] <= 0) continue;
                    Painter.drawText(g, SkillTable.getSkillName(monster.skills[i]), rightX, y);
                    y += lineHeight - 1;
                }
            }
            canvas.flushScreen();
            monster.releaseImages();
            GameCanvas.waitForAnyInput();
        } else {
            // 合成失败时该怪兽消失
            Painter.showDialog(g, "合成失败！");
            monster.releaseImages();
            Monster.monsterSlots[index] = null;
        }
        // Gem and soul are decayed after success and failure alike.
        if (gem != null) {
            gem.decay();
        }
        if (soul != null) {
            soul.decay();
        }
    }

    /**
     * Draws a one-shot stat sheet under title 2 and waits for any key. hadFront and hadBack record
     * whether the images were loaded beforehand. If either was missing, releaseImages runs before
     * the wait, which also clears the effects.
     */
    public void showDetails() {
        boolean hadFront = this.frontImage != null;
        boolean hadBack = this.backImage != null;
        GameCanvas canvas = GameCanvas.instance;
        Graphics g = canvas.getBufferGraphics();
        int lineHeight = GameCanvas.fontHeight;
        Painter.drawBorder(g, 5, 5, GameCanvas.SCREEN_WIDTH - 10, lineHeight);
        Painter.drawText(g, resultTitles[2], (GameCanvas.SCREEN_WIDTH - GameCanvas.chineseCharWidth * 8) / 2, 5);
        Painter.drawBorder(g, 5, lineHeight + 15, GameCanvas.SCREEN_WIDTH - 10, GameCanvas.SCREEN_HIGHT - lineHeight - 20);
        this.loadFrontImage();
        int width = this.frontImage.getWidth();
        int blockWidth = width + GameCanvas.chineseCharWidth * 5;
        int x = (GameCanvas.SCREEN_WIDTH - blockWidth) / 2;
        g.drawImage(this.frontImage, x, lineHeight + 15, 0);
        int y = lineHeight + 15;
        Painter.drawText(g, this.getName(), x + width, y);
        Painter.drawText(g, statLabels[1] + this.level, x + width, y += lineHeight);
        Painter.drawText(g, this.getElementName() + " " + this.stage + statLabels[10], x + width, y += lineHeight);
        y += lineHeight + lineHeight;
        int rightX = GameCanvas.chineseCharWidth * 2 + GameCanvas.letterWidth * 6 + x;
        Painter.drawText(g, statLabels[2] + this.hp + "/" + this.maxHp, x, y);
        Painter.drawText(g, statLabels[3] + this.mp + "/" + this.maxMp, x, y += lineHeight);
        Painter.drawText(g, statLabels[4] + this.attack, x, y += lineHeight);
        Painter.drawText(g, statLabels[5] + this.defense, rightX, y);
        Painter.drawText(g, statLabels[6] + this.magicAttack, x, y += lineHeight);
        Painter.drawText(g, statLabels[7] + this.magicDefense, rightX, y);
        Painter.drawText(g, statLabels[8] + this.speed, x, y += lineHeight);
        Painter.drawText(g, statLabels[9] + this.expGained, rightX, y);
        canvas.flushScreen();
        // 图片原本未加载时，显示完后释放
        if (!hadBack || !hadFront) {
            this.releaseImages();
        }
        GameCanvas.waitForAnyInput();
    }

    /**
     * Lists every roster entry of type i, party and warehouse alike, with its level. The chosen
     * entry is released, nulled and true returned. With no such entry, message 7 is shown and
     * false returned; cancelling the picker also returns false.
     */
    public static boolean releaseByType(int i) {
        boolean released = false;
        int count = 0;
        for (int slot = 0; slot < Monster.monsterSlots.length; ++slot) {
            if (Monster.monsterSlots[slot] == null || Monster.monsterSlots[slot].typeId != i) continue;
            ++count;
        }
        if (count <= 0) {
            ShopDialog.showMessage(7);
            return false;
        }
        String[] names = new String[count];
        int[] ids = new int[count];
        int n = 0;
        for (int slot = 0; slot < Monster.monsterSlots.length; ++slot) {
            if (Monster.monsterSlots[slot] == null || Monster.monsterSlots[slot].typeId != i) continue;
            names[n] = Monster.monsterSlots[slot].getName() + " Lv" + Monster.monsterSlots[slot].level;
            ids[n++] = slot;
        }
        Painter.setCenteredArea(7, 5);
        int choice = Painter.selectIndexed(GameCanvas.instance.getBufferGraphics(), names, ids);
        if (choice >= 0) {
            Monster.monsterSlots[choice].releaseImages();
            Monster.monsterSlots[choice] = null;
            released = true;
        }
        return released;
    }

    // 身上怪兽的状态界面，左右切换怪兽，上下切换页签
    public static void showStatusScreen() {
        // Shows party monsters one at a time. Left or right changes monster, and up or down
        // changes among four tabs. The key read by isCancelPressed opens skill descriptions, the
        // bag or the battle setup depending on the tab, and the menu key exits. An empty party
        // shows message 0 and returns.
        GameCanvas canvas = GameCanvas.instance;
        Graphics g = GameCanvas.instance.getBufferGraphics();
        int count = 0;
        for (int i = 0; i < 5; ++i) {
            if (Monster.monsterSlots[i] == null) continue;
            ++count;
        }
        if (count == 0) {
            ShopDialog.showMessage(0);
            return;
        }
        // A compact copy of the party skips empty slots, so the (current+1)/length counter in the
        // title counts only present monsters.
        Monster[] team = new Monster[count];
        int n = 0;
        for (int i = 0; i < 5; ++i) {
            if (Monster.monsterSlots[i] == null) continue;
            team[n++] = Monster.monsterSlots[i];
        }
        int done = 0;
        int current = 0;
        int lineHeight = GameCanvas.fontHeight;
        int page = 0;
        String[] tabs = new String[]{"属性", "技能", "道具", "战斗"};
        int imageX = 0;
        int imageY = 0;
        int leftX = 50;
        int rightX = GameCanvas.chineseCharWidth * 2 + GameCanvas.letterWidth * 4 + leftX;
        while (done == 0) {
            GameUtil.beginFrame();
            Scene.instance.render(g);
            int top = 20 + lineHeight;
            Painter.drawBorder(g, 15 + GameCanvas.chineseCharWidth * 2, top, GameCanvas.SCREEN_WIDTH - (20 + GameCanvas.chineseCharWidth * 2), GameCanvas.SCREEN_HIGHT - top - 5);
            Painter.drawBorder(g, 5, 5, GameCanvas.SCREEN_WIDTH - 10, lineHeight + 5);
            String title = "<-  " + team[current].getName() + " (" + (current + 1) + "/" + team.length + ")  ->";
            Painter.drawText(g, title, (GameCanvas.SCREEN_WIDTH - GameCanvas.font.stringWidth(title)) / 2, 7);
            // The position is computed only when the image was missing, placing its bottom edge at
            // y = 90. The image is released whenever the player changes monster or exits, so this
            // branch runs again for the next monster.
            if (team[current].frontImage == null) {
                team[current].loadFrontImage();
                imageX = leftX;
                imageY = 90 - team[current].frontImage.getHeight();
            }
            int infoX = leftX + 60;
            g.drawImage(team[current].frontImage, imageX, imageY, 0);
            Painter.drawText(g, statLabels[0] + team[current].getElementName(), infoX, top);
            int y = top;
            Painter.drawText(g, team[current].stage + statLabels[10], infoX, y += lineHeight);
            Painter.drawText(g, statLabels[1] + team[current].level, infoX, y += lineHeight);
            y += 5;
            // Tabs 0, 2 and 3 share the stat layout. Tab 1 lists the names of skill slots 0–3
            // only.
            if (page == 0 || page == 2 || page == 3) {
                Painter.drawText(g, statLabels[9] + team[current].expGained + "/" + team[current].expToNext, leftX, y += lineHeight);
                Painter.drawText(g, statLabels[2] + team[current].hp + "/" + team[current].maxHp, leftX, y += lineHeight);
                Painter.drawText(g, statLabels[3] + team[current].mp + "/" + team[current].maxMp, leftX, y += lineHeight);
                Painter.drawText(g, statLabels[4] + team[current].attack, leftX, y += lineHeight);
                Painter.drawText(g, statLabels[5] + team[current].defense, rightX, y);
                Painter.drawText(g, statLabels[6] + team[current].magicAttack, leftX, y += lineHeight);
                Painter.drawText(g, statLabels[7] + team[current].magicDefense, rightX, y);
                Painter.drawText(g, statLabels[8] + team[current].speed, leftX, y += lineHeight);
            } else if (page == 1) {
                Painter.drawText(g, statLabels[11], leftX, y += lineHeight);
                Painter.drawText(g, SkillTable.getSkillName(team[current].skills[0]), leftX, y += lineHeight);
                Painter.drawText(g, SkillTable.getSkillName(team[current].skills[1]), leftX, y += lineHeight);
                Painter.drawText(g, SkillTable.getSkillName(team[current].skills[2]), leftX, y += lineHeight);
                Painter.drawText(g, SkillTable.getSkillName(team[current].skills[3]), leftX, y += lineHeight);
            }
            int tabY = 20 + lineHeight;
            Painter.drawBorder(g, 5, tabY, GameCanvas.chineseCharWidth * 2, lineHeight * 4);
            for (int t = 0; t < 4; ++t) {
                if (page == t) {
                    Painter.drawTextColored(g, tabs[t], 5, tabY, Painter.selectedTextColor, Painter.shadowColor);
                } else {
                    Painter.drawText(g, tabs[t], 5, tabY);
                }
                tabY += lineHeight;
            }
            canvas.flushScreen();
            // Release happens before the index changes, so it applies to the monster being left.
            // Changing tabs keeps the image.
            if (GameCanvas.isRightHeld() || GameCanvas.isLeftHeld() || GameCanvas.isMenuPressed()) {
                team[current].releaseImages();
            }
            if (GameCanvas.isLeftHeld()) {
                --current;
            } else if (GameCanvas.isRightHeld()) {
                ++current;
            } else if (GameCanvas.isUpHeld()) {
                --page;
            } else if (GameCanvas.isDownHeld()) {
                ++page;
            } else if (GameCanvas.isMenuPressed()) {
                done = 1;
            } else if (GameCanvas.isCancelPressed()) {
                if (page == 1) {
                    team[current].learnSkill();
                } else if (page == 2) {
                    Sprite.showBag(team[current]);
                } else if (page == 3) {
                    Monster chosen = team[current];
                    Monster.setupBattleSlots();
                }
            }
            // Monster and tab indices wrap after input, so -1 becomes the last entry.
            current = (current + team.length) % team.length;
            page = (page + 4) % 4;
            GameUtil.endFrame();
        }
    }

    // 怪兽图鉴：按属性分页列出，高阶怪兽需要花钱开启
    public static void showBook() {
        // Book screen with five element tabs. Each tab lists types 1 to typeElements.length - 2 of
        // that element with tier below 10. Types of tier 4 or more show as ??? until bought for
        // tier * 100 from resourceTable[85]. Opening an unlocked type shows its image, tier and,
        // if a recipe exists, the base, gem and soul names.
        GameCanvas canvas = GameCanvas.instance;
        Graphics g = canvas.getBufferGraphics();
        int element = 0;
        int cursor = 0;
        int lineHeight = GameCanvas.fontHeight;
        String[] names = null;
        int[] ids = null;
        int done = 0;
        while (done == 0) {
            GameUtil.beginFrame();
            int total = 0;
            // names is null on entry, after a tab change and after a purchase, and that state
            // triggers a rebuild of the list.
            if (names == null) {
                for (int t = 1; t < Monster.typeElements.length - 1; ++t) {
                    if (Monster.typeElements[t] != element || Monster.getTier(t) >= 10) continue;
                    ++total;
                }
                names = new String[total];
                ids = new int[total];
                int n = 0;
                for (int t = 1; t < Monster.typeElements.length - 1; ++t) {
                    if (Monster.typeElements[t] != element || Monster.getTier(t) >= 10) continue;
                    // Listing a type below tier 4 marks it unlocked as a side effect, so lower
                    // tiers never ask for payment.
                    if (Monster.getTier(t) >= 4 && !Flags.unlocked[t]) {
                        names[n] = "？？？";
                        ids[n] = t;
                        ++n;
                        continue;
                    }
                    names[n] = etyme[t];
                    ids[n] = t;
                    Flags.unlocked[t] = true;
                    ++n;
                }
            }
            int tabX = 0 - GameCanvas.chineseCharWidth / 2;
            int tabY = 5;
            Painter.drawBorder(g, 5, 5, GameCanvas.SCREEN_WIDTH - 10, lineHeight);
            for (int e = 0; e < 5; ++e) {
                if (element == e) {
                    Painter.drawTextColored(g, elementNames[e], tabX += GameCanvas.SCREEN_WIDTH / 6, tabY, Painter.selectedTextColor, Painter.shadowColor);
                } else {
                    Painter.drawText(g, elementNames[e], tabX += GameCanvas.SCREEN_WIDTH / 6, tabY);
                }
            }
            int listX = (GameCanvas.SCREEN_WIDTH - GameCanvas.chineseCharWidth) / 3;
            int listY = 7;
            Painter.drawBorder(g, 5, lineHeight + 10, GameCanvas.SCREEN_WIDTH - 10, GameCanvas.SCREEN_HIGHT - 10 - lineHeight - 5);
            for (int i = 0; i < names.length; ++i) {
                if (cursor == i) {
                    Painter.drawTextColored(g, names[i], listX, listY += lineHeight, Painter.selectedTextColor, Painter.shadowColor);
                } else {
                    Painter.drawText(g, names[i], listX, listY += lineHeight);
                }
            }
            canvas.flushScreen();
            if (GameCanvas.isLeftHeld()) {
                --element;
                names = null;
                ids = null;
                cursor = 0;
            } else if (GameCanvas.isRightHeld()) {
                ++element;
                names = null;
                ids = null;
                cursor = 0;
            } else if (GameCanvas.isUpHeld()) {
                --cursor;
            } else if (GameCanvas.isDownHeld()) {
                ++cursor;
            } else if (GameCanvas.isMenuPressed()) {
                done = 1;
            } else if (GameCanvas.isCancelPressed()) {
                int type = ids[cursor];
                if (!Flags.unlocked[type]) {
                    // The price scales with tier, so tier 5 costs 500 and tier 9 costs 900.
                    int cost = Monster.getTier(type) * 100;
                    if (Painter.confirm(g, "开启图鉴，需要花费R" + cost + "W金。要开启这个图鉴吗？")) {
                        if (GameEngine.resourceTable[85] >= cost) {
                            GameEngine.resourceTable[85] -= cost;
                            Flags.unlocked[type] = true;
                            names = null;
                            Scene.instance.runPhase(11);
                        } else {
                            // 金钱不足时提示，之后再检查一次
                            ShopDialog.showMessage(2);
                            // The balance is checked again after message 2, and the unlock goes
                            // through if it now covers the cost.
                            if (GameEngine.resourceTable[85] >= cost) {
                                GameEngine.resourceTable[85] -= cost;
                                names = null;
                                Flags.unlocked[type] = true;
                                Scene.instance.runPhase(11);
                            }
                        }
                    }
                }
                // The preview is a fresh level-1 monster used only for its image, name and stage;
                // it never enters the roster.
                if (Flags.unlocked[type]) {
                    Monster preview = new Monster(type, 1);
                    preview.loadFrontImage();
                    // Closes the outer frame before the nested preview loop opens frames of its
                    // own.
                    GameUtil.endFrame();
                    int height = preview.frontImage.getHeight();
                    int width = preview.frontImage.getWidth();
                    // The inner loop reuses done and sets it to 0 after any key, so the outer book
                    // screen keeps running.
                    while (done == 0) {
                        GameUtil.beginFrame();
                        int x = GameCanvas.SCREEN_WIDTH / 4;
                        int y = 27;
                        Painter.drawBorder(g, 5, lineHeight + 10, GameCanvas.SCREEN_WIDTH - 10, GameCanvas.SCREEN_HIGHT - 10 - lineHeight - 5);
                        g.drawImage(preview.frontImage, x, y + lineHeight, 0);
                        int nameY = y + lineHeight;
                        Painter.drawText(g, preview.getName(), x + width, nameY);
                        Painter.drawText(g, preview.getElementName() + " " + preview.stage + "阶", x + width, nameY + lineHeight);
                        int recipeY = nameY + height;
                        Painter.drawText(g, "配方：", x, recipeY);
                        // Reads fusionBase with the type id as the row. An entry of 0 or below
                        // means no recipe is printed.
                        if (Monster.fusionBase[type] > 0) {
                            int itemX = x + GameCanvas.chineseCharWidth;
                            int itemY = recipeY + lineHeight;
                            Painter.drawText(g, "·" + etyme[Monster.fusionBase[type]], itemX, itemY);
                            Painter.drawText(g, "·" + ItemStack.getNameById(Monster.fusionGem[type]), itemX, itemY += lineHeight);
                            Painter.drawText(g, "·" + ItemStack.getNameById(Monster.fusionSoul[type]), itemX, itemY += lineHeight);
                        }
                        canvas.flushScreen();
                        if (GameCanvas.isAnyKeyPressed()) {
                            done = 1;
                        }
                        GameUtil.endFrame();
                    }
                    done = 0;
                    preview.releaseImages();
                }
            }
            // Element wraps over the five tabs, and the cursor wraps within the current list
            // whenever one exists.
            element = (element + 5) % 5;
            if (names != null) {
                cursor = (cursor + names.length) % names.length;
            }
            GameUtil.endFrame();
        }
    }

    /**
     * Resolves a target and hands the item to useItem2. Category-4 items go to the first present
     * party monster whatever target was given. For other items a null target is chosen by the
     * player, and cancelling returns false without using anything. itemUsedFlag is cleared first.
     */
    public static boolean addItemUse(ItemStack item, Monster target) {
        itemUsedFlag = false;
        // Box-type items ignore the passed target.
        if (ItemStack.matchesCategory(4, item)) {
            // 宝箱类道具直接由身上第一只怪兽使用
            for (int index = 0; index < 5; ++index) {
                if (Monster.monsterSlots[index] == null) continue;
                target = Monster.monsterSlots[index];
                break;
            }
        } else if (target == null) {
            // 未指定目标时让玩家从身上选择
            int count = 0;
            // This count and the loop below use the same filter, so the picker arrays have no
            // gaps.
            for (int i = 0; i < 5; ++i) {
                if (Monster.monsterSlots[i] == null) continue;
                ++count;
            }
            String[] names = new String[count];
            int[] ids = new int[count];
            int n = 0;
            for (int i = 0; i < 5; ++i) {
                if (Monster.monsterSlots[i] == null) continue;
                names[n] = Monster.monsterSlots[i].getName();
                ids[n] = i;
                ++n;
            }
            Painter.setCenteredArea(7, 5);
            int choice = Painter.selectIndexed(GameCanvas.instance.getBufferGraphics(), names, ids);
            if (choice < 0) {
                return false;
            }
            target = Monster.monsterSlots[choice];
        }
        return target.useItem2(item);
    }

    /**
     * Items matching categories 1, 2 or 3 return false untouched. Category 0 restores hp, mp or
     * both by getSubtype() according to getCategory() 3, 4 or 5, then clamps and decays the item.
     * Item 65 teleports, item 66 does nothing, and category-4 boxes roll a reward. Apart from the
     * difficulty-0 box refusal, these paths return true.
     */
    public boolean useItem2(ItemStack item) {
        if (!ItemStack.matchesCategory(1, item)
            && !ItemStack.matchesCategory(2, item)
            && !ItemStack.matchesCategory(3, item))
        {
            if (ItemStack.matchesCategory(0, item)) {
                // 恢复类道具
                String message = this.getName() + "使用了" + item.getName();
                if (item.getCategory() == 3) {
                    this.hp += item.getSubtype();
                    message = message + ",生命恢复" + item.getSubtype() + "点。";
                } else if (item.getCategory() == 4) {
                    this.mp += item.getSubtype();
                    message = message + ",魔法恢复" + item.getSubtype() + "点。";
                } else if (item.getCategory() == 5) {
                    this.hp += item.getSubtype();
                    this.mp += item.getSubtype();
                    message = message + ",生命和魔法恢复" + item.getSubtype() + "点。";
                }
                // Clamping follows the addition: hp 90 of 100 with a subtype of 30 ends at 100.
                if (this.hp > this.maxHp) {
                    this.hp = this.maxHp;
                }
                if (this.mp > this.maxMp) {
                    this.mp = this.maxMp;
                }
                Painter.setAreaPreset(6);
                Painter.drawMessage(GameCanvas.instance.getBufferGraphics(), message);
                item.decay();
            } else if (item.itemId == 65) {
                // 传送回 resourceTable[10] 记录的关卡
                if (GameEngine.stageIndex != GameEngine.resourceTable[10]) {
                    Scene.callStack[0] = -1;
                    GameEngine.selectedIndex = 0;
                    GameEngine.startLevel(GameEngine.resourceTable[10], -1, -1, 1);
                    item.decay();
                    itemUsedFlag = true;
                    return true;
                }
                ShopDialog.showMessage(23);
            } else if (item.itemId != 66) {
                if (ItemStack.matchesCategory(4, item)) {
                    // 宝箱：按掉落表随机开出一件物品
                    if (GameEngine.difficulty == 0) {
                        ShopDialog.showMessage(16);
                    }
                    if (GameEngine.difficulty == 0) {
                        return false;
                    }
                    // roll is reduced modulo 100 and fixed before the animation, so the names
                    // shown while it runs do not affect the reward. The reward is the first row
                    // whose column 1 is at least roll. With thresholds 30, 70 and 99 and a roll of
                    // 50, the second row wins.
                    int roll = GameUtil.random(0, 1000) % 100;
                    byte[][] table = (byte[][])null;
                    // Item ids 68, 69 and 70 select one of three ItemStack range tables. Any other
                    // id logs an error and leaves table null.
                    if (item.itemId == 68) {
                        table = ItemStack.categoryRanges;
                    } else if (item.itemId == 69) {
                        table = ItemStack.levelRanges;
                    } else if (item.itemId == 70) {
                        table = ItemStack.skillRanges;
                    } else {
                        System.err.println("UnknowBox Item in useItem().");
                    }
                    GameCanvas canvas = GameCanvas.instance;
                    Graphics g = canvas.getBufferGraphics();
                    Sprite sprite = new Sprite();
                    try {
                        sprite.sheet = new SoundPlayer("/makebox", 0, true);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    sprite.setAnimation(1, true);
                    int lineHeight = GameCanvas.fontHeight;
                    int centerX = GameCanvas.SCREEN_WIDTH / 2;
                    int centerY = GameCanvas.SCREEN_HIGHT / 2;
                    int boxX = centerX - GameCanvas.chineseCharWidth * 3;
                    int boxWidth = GameCanvas.chineseCharWidth * 6;
                    int boxY = centerY - lineHeight * 3;
                    int boxHeight = lineHeight * 4;
                    // 开箱动画，滚动显示随机物品名
                    int frame = 0;
                    // Runs up to 50 animation frames, each showing a random name from the table;
                    // any key ends it early.
                    while (frame++ < 50) {
                        GameUtil.beginFrame();
                        if (GameCanvas.isAnyKeyPressed()) {
                            break;
                        }
                        Painter.drawBorder(g, boxX, boxY, boxWidth, boxHeight);
                        sprite.advanceFrame();
                        sprite.drawAt(g, centerX, centerY);
                        int pick = GameUtil.random(0, 1000) % table.length;
                        int nameX = centerX - GameCanvas.font.stringWidth(ItemStack.getNameById(table[pick][0])) / 2;
                        Painter.drawText(g, ItemStack.getNameById(table[pick][0]), nameX, boxY);
                        canvas.flushScreen();
                        GameUtil.endFrame();
                    }
                    // result stays -1 when table is null or when no row's threshold is at least
                    // roll.
                    byte result = -1;
                    if (table != null) {
                        for (int i = 0; i < table.length; ++i) {
                            if (roll > table[i][1]) continue;
                            result = table[i][0];
                            break;
                        }
                    }
                    Painter.drawBorder(g, boxX, boxY, boxWidth, boxHeight);
                    sprite.advanceFrame();
                    sprite.drawAt(g, centerX, centerY);
                    int nameX = centerX - GameCanvas.font.stringWidth(ItemStack.getNameById(result)) / 2;
                    Painter.drawText(g, "R" + ItemStack.getNameById(result) + "W", nameX, boxY);
                    canvas.flushScreen();
                    GameCanvas.waitForAnyInput();
                    // The reward is added and the box decayed only after the player dismisses the
                    // result screen.
                    ItemStack.addItem(result, 1);
                    item.decay();
                    Painter.showDialog(GameCanvas.instance.getBufferGraphics(), "获得物品R" + ItemStack.getNameById(result) + "W。");
                    return true;
                }
                System.err.println("Unknow Item in useItem().");
            }
            return true;
        }
        return false;
    }

    public static void showBattleScore() {
        Graphics g = GameCanvas.instance.getBufferGraphics();
        // 距上次远征的间隔不足时拒绝
        int limited = 50000000;
        // Allows one run per 50,000,000 ms (about 13.9 hours) since GameEngine.seed. seed is
        // overwritten with the current time before scoring, so the wait restarts on every allowed
        // run.
        if (System.currentTimeMillis() - GameEngine.seed < (long)limited) {
            Painter.showDialog(g, "今天已经远征过了。");
            return;
        }
        // 记录本次远征时间
        GameEngine.seed = System.currentTimeMillis();
        // Scores 10 points per stage over every roster entry, warehouse included. Ten stage-3
        // monsters give 300, which selects the 300–399 message. The score is stored in
        // resourceTable[40] afterwards.
        int score = 0;
        for (int i = 0; i < Monster.monsterSlots.length; ++i) {
            if (Monster.monsterSlots[i] == null) continue;
            score += Monster.monsterSlots[i].stage * 10;
        }
        if (score < 100) {
            Painter.showDialog(g, "您的怪兽军团被忽略了……敌人完全没有将其当成敌人。战绩值：" + score);
        } else if (score < 200) {
            Painter.showDialog(g, "您的怪兽军团被敌人轻易地摧毁了……敌人甚至还没有热开身。战绩值：" + score);
        } else if (score < 300) {
            Painter.showDialog(g, "您的怪兽军团只在敌人面前坚持了一小会就消失了……战绩值：" + score);
        } else if (score < 400) {
            Painter.showDialog(g, "您的怪兽军团很顽强地反抗，不过依旧被敌人杀得丢盔弃甲战绩值：" + score);
        } else if (score < 500) {
            Painter.showDialog(g, "您的怪兽军团给敌人造成了不小的伤害，但依旧未能战胜敌人。战绩值：" + score);
        } else if (score < 600) {
            Painter.showDialog(g, "您的怪兽军团给予了敌人强力的狙击！敌人不得不后撤以避免更大的损失。战绩值：" + score);
        } else if (score < 700) {
            Painter.showDialog(g, "您的怪兽军团给予了敌人重创！不过敌人还是巧妙地抱住了自己的主力。战绩值：" + score);
        } else if (score < 800) {
            Painter.showDialog(g, "您的怪兽军团气势如虹，将敌人杀得丢盔弃甲，敌人不得不撤回自己的要塞。战绩值：" + score);
        } else if (score < 900) {
            Painter.showDialog(g, "您的怪兽军团成为了强力之师，敌人被压得完全无法离开自己的要塞。战绩值：" + score);
        } else if (score < 1000) {
            Painter.showDialog(g, "您的怪兽军团成为了精锐无比，只差一步就可以将敌人全灭了!战绩值：" + score);
        } else if (score >= 1000) {
            Painter.showDialog(g, "恭喜您！您的怪兽军团完全击溃了破魔之井的魔兽军团！您是当之无愧的怪兽之王！战绩值：" + score);
        }
        GameEngine.resourceTable[40] = score;
    }

    /**
     * All eight base getters share this bounds check against etyme.length and return -1 outside
     * it. Inside, each reads one baseStats column; this one reads column 0, which initStats stores
     * as stage.
     */
    public static short getTier(int i) {
        if (i < 0 || i >= etyme.length) {
            return -1;
        }
        return Monster.baseStats[i][0];
    }

    public static short getBaseAttack(int i) {
        if (i < 0 || i >= etyme.length) {
            return -1;
        }
        return Monster.baseStats[i][1];
    }

    public static short getBaseDefense(int i) {
        if (i < 0 || i >= etyme.length) {
            return -1;
        }
        return Monster.baseStats[i][2];
    }

    /**
     * Column 3 becomes maxHp in initStats and gainExp. Row 1 gives 720, so maxHp is 144 at level
     * 10.
     */
    public static short getBaseHp(int i) {
        if (i < 0 || i >= etyme.length) {
            return -1;
        }
        return Monster.baseStats[i][3];
    }

    public static short getBaseMp(int i) {
        if (i < 0 || i >= etyme.length) {
            return -1;
        }
        return Monster.baseStats[i][4];
    }

    public static short getBaseMagicAttack(int i) {
        if (i < 0 || i >= etyme.length) {
            return -1;
        }
        return Monster.baseStats[i][5];
    }

    public static short getBaseMagicDefense(int i) {
        if (i < 0 || i >= etyme.length) {
            return -1;
        }
        return Monster.baseStats[i][6];
    }

    public static short getBaseSpeed(int i) {
        if (i < 0 || i >= etyme.length) {
            return -1;
        }
        return Monster.baseStats[i][7];
    }

    /**
     * A drop happens only when random(0, 100) returns below 20. The item then comes from columns
     * 7–12 of encounter row i via % 6 + 7; otherwise the result is -1. A second draw of 45 picks
     * column 10, which is 51 in row 0.
     */
    public static int rollSkillDrop(int i) {
        int drop = -1;
        if (GameUtil.random(0, 100) < 20) {
            drop = Monster.encounterTable[i][GameUtil.random(0, 100) % 6 + 7];
        }
        return drop;
    }

    /**
     * Always reads from columns 7–11 of row i, through % 5 + 7, so column 12 is never chosen. A
     * draw of 37 picks column 9.
     */
    public static int rollRandomSkill(int i) {
        int drop = -1;
        drop = Monster.encounterTable[i][GameUtil.random(0, 100) % 5 + 7];
        return drop;
    }

    /**
     * Builds up to three wild monsters from encounter row i. Column 3 gives the count, each level
     * comes from random(column 1, column 2), and each type from columns 4–6. Rows with count 0
     * return three nulls. Row 0 yields one monster of level random(1, 2) and type 31, 41 or 1.
     */
    public static Monster[] createEncounterGroup(int i) {
        Monster[] group = new Monster[]{null, null, null};
        int n = 0;
        byte count = Monster.encounterTable[i][3];
        int lvl = 0;
        int type = 0;
        for (int k = 0; k < count; ++k) {
            lvl = GameUtil.random(Monster.encounterTable[i][1], Monster.encounterTable[i][2]);
            // % 3 + 4 picks column 4, 5 or 6 independently for each monster, so a type can repeat
            // within a group.
            type = Monster.encounterTable[i][GameUtil.random(0, 100) % 3 + 4];
            group[n++] = new Monster(type, lvl);
        }
        return group;
    }
}
