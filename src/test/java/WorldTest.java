/*
 * Tests the world through the real scenes and the game's own thread: scene loading, moving and
 * collision, doors, the follower, scripts, shops and services, saving and the title menu. Before
 * each test the game restarts and the player stands in the town at a fixed spot with one monster
 * and 500 in index 85, so each test starts from the same state. Phone sends keys and waits for
 * scenes, and asserts read the static state of GameEngine, Scene, Monster, ItemStack and Flags.
 * Tests run in name order so titleMenuEntries, which ends the game, comes last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The world through the real scenes: the title (s0), the town (s1) and the field (s2),
 * driven by keys on the game's own thread. The title menu's test runs last: it quits the game.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest
{
    static final int UP = Phone.UP, DOWN = Phone.DOWN, RIGHT = Phone.RIGHT, SELECT = Phone.SELECT,
            LEFT_SOFT = Phone.LEFT_SOFT, RIGHT_SOFT = Phone.RIGHT_SOFT;

    @Before
    public void newGameInTown()
    {
        // A new game each test, so flags such as the chest's come back unset.
        Phone.newGame();
        Monster.monsterSlots[0] = new Monster(1, 5);
        GameEngine.resourceTable[85] = 500;
        // Stage 1 with the player at x 232, y 192, facing direction 0.
        Phone.goTo(1, 232, 192, 0);
    }

    private static Sprite player()
    {
        return GameEngine.stage.player;
    }

    private static void talkTo(int col)
    {
        // Stands at the centre of 16-pixel column col, at y 122, then two SELECTs talk and answer
        // the first line.
        Phone.goTo(1, col * 16 + 8, 122, 0);
        Phone.keys(SELECT, SELECT);
    }

    @Test
    public void doorsChangeTheSceneToTheirTarget()
    {
        Phone.goTo(1, 232, 350, 1);
        // Up to 20 DOWN presses walk the player through the door below; the loop ends once the
        // stage changes.
        for (int i = 0; i < 20 && GameEngine.stageIndex == 1; i++)
        {
            Phone.press(Phone.DOWN);
        }
        Phone.waitForScene();
        assertEquals(2, GameEngine.stageIndex);
        // The door in the town leads to x 232, y 64 in the field, and the one back leads to y 352
        // in the town.
        assertEquals(232, player().posX);
        assertEquals(64, player().posY);
        assertEquals(0, GameEngine.resourceTable[7]);
        for (int i = 0; i < 20 && GameEngine.stageIndex == 2; i++)
        {
            Phone.press(Phone.UP);
        }
        Phone.waitForScene();
        assertEquals(1, GameEngine.stageIndex);
        assertEquals(352, player().posY);
    }

    @Test
    public void loadingReadsLayersObjectsAndScripts()
    {
        Scene town = GameEngine.stage;
        assertSame(Scene.instance, town);
        assertEquals(2, town.layers[0].type);
        assertSame(town.layers[1], town.map.tileLayer);
        // The first byte of the tile layer's data is 3.
        assertEquals(3, town.map.tileLayer.byteData[0]);
        assertEquals(480, town.mapWidth);
        assertEquals(11, town.objectCount);
        // Object 0 is the player, and object 8 has kind 8 with its first point at 60.
        assertSame(town.objects[0], town.player);
        assertEquals(8, town.objects[8].kind);
        assertEquals(60, town.objects[8].points[0]);
        // the follower trails the player
        assertSame(town.player, town.objects[9].source);
        Phone.goTo(2, 232, 64, 1);
        Layer tiles = GameEngine.stage.layers[0];
        assertTrue(tiles.hasPalette);
        assertNotNull(tiles.image);
        // releasing it drops the image kept under its name and palette
        Layer copy = new Layer(tiles.map);
        copy.name = tiles.name;
        copy.hasPalette = true;
        copy.paletteData = tiles.paletteData;
        copy.release();
        assertFalse(GameEngine.imageCache.contains(tiles.image));
    }

    @Test
    public void movingStopsAtWallsAndSlidesRoundCorners()
    {
        Phone.hold(Phone.RIGHT, 500);
        assertTrue(player().posX > 232);
        // The camera keeps the player 120 pixels from its left edge.
        assertEquals(player().posX - 120, GameEngine.stage.cameraX);
        // the block below is a wall from y 240
        Phone.goTo(1, 232, 224, 1);
        Phone.hold(Phone.DOWN, 800);
        // Starting at y 224, the player stops between 224 and the wall at 240.
        assertTrue(player().posY < 240 && player().posY > 224);
        // straddling the block's left edge, the player slides round its corner
        Phone.goTo(1, 192, 224, 1);
        Phone.hold(Phone.DOWN, 1500);
        // At x 192 the player straddles the block's left edge; holding DOWN he moves left past it
        // by more than 6 pixels and then on below y 272.
        assertTrue(player().posX + 6 < 192);
        assertTrue(player().posY > 272);
    }

    @Test
    public void ridingTheFollowerFromTheNextScene()
    {
        // the follower trails the player, then carries him
        Phone.hold(Phone.LEFT, 400);
        // After walking left, the follower is still to the player's right, trailing him.
        assertTrue(GameEngine.stage.objects[9].posX > player().posX);
        // A static phase, so it is set before entering the field and reset to 0 at the end for the
        // other tests.
        Sprite.phase = 2;
        Phone.goTo(2, 232, 64, 1);
        assertEquals(8, player().state);
        assertEquals(2, player().layer);
        Phone.hold(Phone.DOWN, 300);
        // Riding, the player moves with object 4, their y positions kept equal.
        assertEquals(player().posY, GameEngine.stage.objects[4].posY);
        Sprite.phase = 0;
    }

    @Test
    public void savedGameContinuesWhereItWasSaved()
    {
        Phone.goTo(1, 300, 250, 3);
        ItemStack.addItem(52, 2);
        Flags.bits[70] = true;
        GameEngine.resourceTable[85] = 777;
        // The call stack is saved with the game, so its first two entries must come back.
        Scene.callStack[0] = 1;
        Scene.callStack[1] = 4;
        // a rolled 攻击强化 keeps its bonus
        Monster.monsterSlots[0] = new Monster(1, 30);
        Monster.monsterSlots[0].skills[1] = 1;
        Monster.monsterSlots[0].applySkillBonuses();
        int attack = Monster.monsterSlots[0].attack;
        // System menu, five DOWNs to the save entry, then SELECTs to save and answer it.
        Phone.keys(RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT, SELECT, SELECT);
        // quit to the title, and lose what was not saved
        Phone.keys(RIGHT_SOFT, UP, SELECT, UP, SELECT);
        Phone.waitForScene();
        assertEquals(0, GameEngine.stageIndex);
        // Clears the state so that only loading can bring the saved values back.
        GameEngine.resetGame();
        // 61 goes into the second bag slot, which was empty when saved
        ItemStack.addItem(60, 1);
        // Items added after the reset would collide with the save: item 61 goes into the second
        // bag slot, which loading must empty again.
        ItemStack.addItem(61, 1);
        Flags.bits[70] = false;
        Scene.callStack[0] = -1;
        // The title's second entry continues the saved game.
        Phone.keys(DOWN, SELECT);
        Phone.sleep(500);
        Phone.waitForScene();
        assertEquals(1, GameEngine.stageIndex);
        assertEquals(300, player().posX);
        assertEquals(250, player().posY);
        assertEquals(2, ItemStack.sumAmountOfItem(52));
        assertEquals(0, ItemStack.sumAmountOfItem(61));
        assertEquals(1, Monster.monsterSlots[0].typeId);
        // The saved monster keeps the attack it had with its skill bonus, neither lost nor
        // doubled.
        assertEquals(attack, Monster.monsterSlots[0].attack);
        assertEquals(777, GameEngine.resourceTable[85]);
        assertTrue(Flags.bits[70]);
        assertEquals(1, Scene.callStack[0]);
        assertEquals(4, Scene.callStack[1]);
        Scene.callStack[0] = -1;
    }

    @Test
    public void scriptsBranchOnTheTable()
    {
        // main quest step 1: the priest tells the story
        talkTo(24);
        // The priest moves the main quest from step 1 to 2.
        assertEquals(2, GameEngine.resourceTable[33]);
        // no side quest: he offers one, taken with the first choice
        talkTo(24);
        Phone.key(Phone.SELECT);
        assertEquals(1, GameEngine.resourceTable[68]);
        assertEquals(1, GameEngine.resourceTable[71]);
        // the quest is done: the reward
        GameEngine.resourceTable[69] = 3;
        talkTo(24);
        assertEquals(-1, GameEngine.resourceTable[68]);
        assertEquals(50, GameEngine.resourceTable[37]);
        assertEquals(1, ItemStack.sumAmountOfItem(60));
    }

    @Test
    public void aHeldArrowStepsTheShopListOnce()
    {
        // 购买: Down held across several frames moves one row, from 小血瓶 to 中血瓶
        talkTo(6);
        Phone.key(SELECT);
        // Held for 300 ms across several frames, DOWN must move the list by one row only, so item
        // 52 is bought instead of 51.
        Phone.hold(DOWN, 300);
        Phone.keys(SELECT, DOWN, SELECT, SELECT, LEFT_SOFT);
        assertEquals(0, ItemStack.sumAmountOfItem(51));
        assertEquals(1, ItemStack.sumAmountOfItem(52));
    }

    @Test
    public void servicesWorkOnRealData()
    {
        // the shop: buy a small potion, sell it back
        talkTo(6);
        Phone.keys(SELECT, SELECT, DOWN, SELECT, SELECT, LEFT_SOFT);
        // Buying costs 15 (500 to 485) and selling back gives 3 (485 to 488).
        assertEquals(485, GameEngine.resourceTable[85]);
        assertEquals(1, ItemStack.sumAmountOfItem(51));
        talkTo(6);
        Phone.keys(DOWN, SELECT, SELECT, SELECT, SELECT, LEFT_SOFT);
        assertEquals(488, GameEngine.resourceTable[85]);
        assertEquals(0, ItemStack.sumAmountOfItem(51));
        // fusion: 风精 and 青绿石 make 贝克风精, a new monster: achievement points
        ItemStack.addItem(0, 1);
        talkTo(9);
        Phone.keys(SELECT, SELECT, DOWN, SELECT, SELECT, DOWN, DOWN, SELECT, SELECT, SELECT, SELECT);
        assertEquals(2, Monster.monsterSlots[0].typeId);
        assertEquals(9, GameEngine.stamina);
        // Fusion uses one of the 10 soul stones and, making a new monster, adds 10 to index 38.
        assertEquals(10, GameEngine.resourceTable[38]);
        // storage: store the second monster and take it back
        Monster.monsterSlots[1] = new Monster(31, 3);
        talkTo(12);
        Phone.keys(DOWN, SELECT, SELECT);
        Phone.sleep(300);
        assertNull(Monster.monsterSlots[1]);
        // The stored monster goes from party slot 1 to storage index 5.
        assertEquals(31, Monster.monsterSlots[5].typeId);
        Phone.keys(RIGHT, SELECT, SELECT, LEFT_SOFT);
        assertEquals(31, Monster.monsterSlots[1].typeId);
        // release it
        talkTo(15);
        Phone.keys(DOWN, SELECT, SELECT, SELECT);
        assertNull(Monster.monsterSlots[1]);
        // the expedition's score
        talkTo(18);
        Phone.key(Phone.SELECT);
        assertEquals(20, GameEngine.resourceTable[40]);
        // the forum asks first; no keeps the game
        talkTo(21);
        Phone.keys(SELECT, DOWN, SELECT);
        // Answering no to the forum keeps the game's engine alive.
        assertNotNull(GameMIDlet.engine);
        // opening a book page: achievement points
        Phone.keys(RIGHT_SOFT, DOWN, DOWN, SELECT, DOWN, DOWN, DOWN, SELECT, SELECT, SELECT, SELECT, LEFT_SOFT);
        assertTrue(Flags.unlocked[4]);
        assertEquals(10, GameEngine.resourceTable[39]);
        // The page costs 400: 488 − 400 = 88.
        assertEquals(88, GameEngine.resourceTable[85]);
    }

    @Test
    public void talkingToAChestGivesAnItemOnce()
    {
        Phone.goTo(1, 72, 286, 1);
        // Counts the bag stacks before the chest so the check does not depend on the starting
        // items.
        int before = ItemStack.countAndPruneSlots();
        Phone.keys(SELECT, SELECT);
        assertTrue(Flags.bits[60]);
        // An opened chest is moved to x -999, and it stays there when the scene is entered again.
        assertEquals(-999, GameEngine.stage.objects[8].posX);
        assertTrue(ItemStack.countAndPruneSlots() > before);
        Phone.goTo(1, 72, 286, 1);
        assertEquals(-999, GameEngine.stage.objects[8].posX);
        // a new game puts it back
        Phone.newGame();
        assertFalse(Flags.bits[60]);
    }

    @Test
    public void titleMenuEntries()
    {
        Phone.goTo(0, -1, -1, -1);
        // 游戏帮助: two pages of help, then the menu again
        Phone.keys(DOWN, DOWN, SELECT);
        // Presses SELECT up to 40 times while the help shows or until the thread is back in the
        // title's list.
        for (int i = 0; i < 40 && !Phone.gameIsIn("Painter.selectItem") || Phone.gameIsIn("Sprite.showAbout"); i++)
        {
            Phone.key(Phone.SELECT);
        }
        // QQ积分: its menu, the score query
        Phone.keys(DOWN, DOWN, DOWN, SELECT, SELECT);
        assertTrue(Phone.gameIsIn("Sprite.showQQScore"));
        Phone.key(Phone.SELECT);
        assertEquals(0, GameEngine.stageIndex);
        // 新游戏: a first monster and items, then the town
        Phone.key(Phone.SELECT);
        Phone.waitForScene();
        assertEquals(1, GameEngine.stageIndex);
        assertEquals(1, Monster.monsterSlots[0].typeId);
        assertEquals(3, ItemStack.sumAmountOfItem(51));
        // 退出游戏 ends the MIDlet
        Phone.goTo(0, -1, -1, -1);
        // UP from the first entry wraps to the last, which ends the MIDlet.
        Phone.keys(UP, SELECT);
        Phone.sleep(500);
        assertNull(GameMIDlet.engine);
    }
}
