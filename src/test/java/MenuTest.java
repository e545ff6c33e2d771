/*
 * Drives the in-game menus, dialogs and purchases from the town through the real game thread,
 * checking both their effect on the shared static state and the chain of methods that raised each
 * dialog. inTown puts the game into the town and resets money, limits, bag and party before every
 * test, so tests need not undo their changes. keys() is the engine: it polls the game thread's
 * stack, uses where() to tell whether the thread is idle in a dialog, a list or a frame wait,
 * answers dialogs itself and feeds the next key only when the thread is idle. caller() turns each
 * dialog's stack into a short "inner<outer" string collected in trace, which the tests match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The in-game menus, messages and purchases, driven by keys in the town: the game's own thread
 * runs each menu; keys() presses the next key whenever that thread waits in a list, a screen or
 * the scene, answers every dialog with SELECT, and notes what called each dialog in trace.
 */
@RunWith(MidletRunner.class)
public class MenuTest
{
    /**
     * Short aliases so key sequences in the tests stay readable; BACK is the left soft key, which
     * opens the purchase menu, and SYS the right, which opens the main menu.
     */
    static final int U = Phone.UP, D = Phone.DOWN, L = Phone.LEFT, R = Phone.RIGHT, OK = Phone.SELECT,
            BACK = Phone.LEFT_SOFT, SYS = Phone.RIGHT_SOFT;
    /**
     * Found on the first keys() call and kept for the whole class.
     */
    static Thread game;
    /**
     * Cleared at the start of every keys() call, so it holds only the dialogs raised by the latest
     * sequence.
     */
    static String trace;

    @Before
    public void inTown()
    {
        Phone.enterGame();
        // From the title, one SELECT on its first entry starts a game.
        if (GameEngine.stageIndex == 0)
        {
            keys(OK); // the title's 新游戏
        }
        if (GameEngine.stageIndex != 1)
        {
            Phone.goTo(1, -1, -1, -1);
        }
        // Waits until the scene is running before state is changed, so the loading code does not
        // overwrite the values set below.
        Phone.waitForScene();
        assertEquals(1, GameEngine.stageIndex);
        Billing.paid = false;
        PlatformInfo.qq = false;
        // Index 85 is the balance the purchase, shop and book tests check against; it starts every
        // test at 500.
        GameEngine.resourceTable[85] = 500;
        GameEngine.resourceTable[33] = 1;
        GameEngine.stamina = 10;
        GameEngine.soundLevel = 1;
        GameEngine.maxValue = 10;
        GameEngine.slots = 5;
        GameEngine.rows = 4;
        // Slot 0 is open; -2 is the state the pet test keeps for a slot that stays locked without
        // payment.
        GameEngine.slotStates[0] = 0;
        GameEngine.slotStates[1] = GameEngine.slotStates[2] = -2;
        // Empties the whole bag and party so each test starts from exactly two bag stacks and one
        // monster.
        java.util.Arrays.fill(ItemStack.slots, null);
        java.util.Arrays.fill(Monster.monsterSlots, null);
        // Three of item 51, the potion the bag and pet tests use, and one of item 65, used by the
        // return stone test.
        put(0, 51, 3);
        put(1, 65, 1);
        Monster.monsterSlots[0] = new Monster(1, 5);
    }

    static void put(int slot, int item, int amount)
    {
        ItemStack.slots[slot] = new ItemStack();
        ItemStack.slots[slot].itemId = (short) item;
        ItemStack.slots[slot].amount = (short) amount;
    }

    /** The keys for a soft key's menu: the soft key, entry times DOWN, SELECT, then the rest. */
    static int[] menu(int soft, int entry, int... rest)
    {
        // One soft key, entry DOWN presses, one SELECT, then rest; menu(BACK, 2, OK) gives BACK,
        // DOWN, DOWN, SELECT, SELECT.
        int[] k = new int[entry + 2 + rest.length];
        k[0] = soft;
        for (int i = 1; i <= entry; i++)
        {
            k[i] = D;
        }
        k[entry + 1] = OK;
        System.arraycopy(rest, 0, k, entry + 2, rest.length);
        return k;
    }

    /** Where the game's thread is: "dialog", "list" (waiting in a list), "endFrame" or "runLoop" (waiting in a screen or the scene), or "busy". */
    static String where(StackTraceElement[] st)
    {
        // Taken once before the loop, since the thread can change state while the frames are
        // checked.
        boolean waiting = game.getState() == Thread.State.WAITING;
        // Scans from the innermost frame outwards, so the deepest of these methods decides the
        // answer.
        for (int i = 0; i < st.length; i++)
        {
            String m = st[i].getMethodName();
            // A dialog counts even when the thread is not waiting, so keys() answers it as soon as
            // it appears.
            if (m.equals("drawMessage") || m.equals("waitForAnyInput"))
            {
                return "dialog";
            }
            if (m.equals("selectItem"))
            {
                // A list counts only while the thread is blocked waiting, so a key is never
                // pressed while the list is still being drawn.
                return waiting ? "list" : "busy";
            }
            if (m.equals("endFrame") || m.equals("runLoop"))
            {
                // A frame or run loop counts only when the frame just inside it is delay, meaning
                // the thread is sleeping between frames; i > 0 guards the look at st[i − 1].
                return i > 0 && st[i - 1].getMethodName().equals("delay") ? m : "busy";
            }
        }
        return "busy";
    }

    /** The game's methods that show a dialog, the innermost three (with their lines, to tell two dialogs apart). */
    static String caller(StackTraceElement[] st, boolean lines)
    {
        String s = "";
        int n = 0;
        // Skips library frames, the game's engine classes whose names start with "Game" and the
        // two Painter methods that draw every dialog, so the first names left are the ones that
        // raised this dialog.
        for (int i = 0; i < st.length && n < 3; i++)
        {
            String c = st[i].getClassName() + "." + st[i].getMethodName();
            if (!c.startsWith("java") && !c.startsWith("Game") && !c.equals("Painter.drawMessage") && !c.equals("Painter.showDialog"))
            {
                // Names are joined innermost first with "<", e.g.
                // "confirm<confirmPurchase<useItemMenu"; with lines, two dialogs from the same
                // chain but different call sites compare as different.
                s += (n++ > 0 ? "<" : "") + st[i].getMethodName() + (lines ? ":" + st[i].getLineNumber() : "");
            }
        }
        return s;
    }

    static void keys(int... keys)
    {
        if (game == null)
        {
            game = Phone.gameThread();
        }
        trace = "";
        int k = 0;
        String last = "";
        // Polls every 2 ms for up to 60 s; a sequence that never lets the thread reach an idle
        // point ends in the fail below.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Phone.sleep(2))
        {
            StackTraceElement[] st = game.getStackTrace();
            String at = where(st);
            if (at.equals("dialog"))
            {
                // Compared with line numbers so the same dialog still open on the next poll is not
                // logged twice, while a new dialog from the same method is.
                String c = caller(st, true);
                if (!c.equals(last))
                {
                    // The trace itself gets the form without line numbers, which the tests compare
                    // against.
                    trace += caller(st, false) + " ";
                    last = c;
                }
                // Every dialog is answered with SELECT, so a key sequence lists only the keys for
                // lists, screens and the scene.
                Phone.press(OK);
            }
            else if (!at.equals("busy"))
            {
                // Once the thread is idle again, the next dialog is a new one even if it comes
                // from the same line.
                last = "";
                // Returns only when every key has been pressed and the thread has come back to an
                // idle point, so the last key's effects are done when the test checks state.
                if (k == keys.length)
                {
                    return;
                }
                Phone.press(keys[k++]);
            }
        }
        // The message carries the number of keys pressed, the trace and the game thread's stack,
        // to show where it hung.
        fail("stuck after " + k + " keys: " + trace + java.util.Arrays.asList(game.getStackTrace()));
    }

    @Test
    public void purchaseMenuAsksAndGrantsOnlyWhenPaid()
    {
        // Runs once unpaid and once paid on the same state; the asserts below show unpaid
        // purchases change nothing and each paid one grants exactly once.
        for (int paid = 0; paid < 2; paid++)
        {
            Billing.paid = paid == 1;
            for (int e = 0; e < 6; e++)
            {
                // The last purchase entry needs one more SELECT than the first five.
                keys(e == 5 ? menu(BACK, e, OK, OK) : menu(BACK, e, OK));
                // Each entry must ask first through confirmPurchase before anything is granted.
                assertTrue(trace, trace.startsWith("confirm<confirmPurchase<useItemMenu"));
            }
            assertEquals(1 + paid, GameEngine.soundLevel);
            // Paid, the balance rises from 500 by 5000; unpaid, it stays at 500.
            assertEquals(500 + 5000 * paid, GameEngine.resourceTable[85]);
            assertEquals(10 + 10 * paid, GameEngine.maxValue);
            assertEquals(paid == 1 ? 10 : 4, GameEngine.rows);
            assertEquals(10 + 10 * paid, GameEngine.stamina);
            assertEquals(paid, ItemStack.sumAmountOfItem(5));
        }
    }

    static int count(String s, String part)
    {
        // Splits on part (a regular expression) keeping trailing empty pieces, so a match at the
        // very end counts; count("a b a ", "a") splits into three pieces and gives 2.
        return s.split(part, -1).length - 1;
    }

    /** Stands the player just below the townsman of the given type, facing him, and talks to him. */
    static void talkTo(int type, int... keys)
    {
        // If several objects share the type, the last one in the stage's object list wins.
        for (int i = 0; i < GameEngine.stage.objectCount; i++)
        {
            Sprite o = GameEngine.stage.objects[i];
            if (o.type == type)
            {
                GameEngine.stage.player.posX = o.posX;
                // 16 pixels below the object, so the UP press turns the player towards it before
                // SELECT talks.
                GameEngine.stage.player.posY = o.posY + 16;
            }
        }
        int[] k = new int[keys.length + 2];
        k[0] = U;
        k[1] = OK;
        System.arraycopy(keys, 0, k, 2, keys.length);
        keys(k);
    }

    @AfterClass
    public static void backToTheTitle()
    {
        // The game thread outlives the class, so it is left on the title for whatever runs next.
        if (GameEngine.stageIndex != 0)
        {
            // System menu entry 5, then four DOWN presses to its last option, which returns to the
            // title.
            keys(menu(SYS, 5, D, D, D, D, OK));
        }
    }

    @Test
    public void purchaseMenuChecksComeBeforeTheOffer()
    {
        // Values set so high that entries 0, 2 and 3 answer with a message only; the exact trace
        // proves no confirm dialog followed.
        GameEngine.soundLevel = 4;
        GameEngine.maxValue = 50;
        GameEngine.rows = 10;
        int[] entries = {0, 2, 3};
        for (int e : entries)
        {
            keys(menu(BACK, e));
            assertEquals("showMessage<useItemMenu<handleInput ", trace);
        }
    }

    @Test
    public void petMenuPagesShowsSkillsUsesPotionsAndSetsBattleSlots()
    {
        Monster second = Monster.monsterSlots[1] = new Monster(9, 20);
        second.hp = 1;
        GameEngine.resourceTable[33] = 9;
        // to the second monster; 技能: its skill; 道具: a potion on it; 战斗: the locked slot, unpaid
        keys(menu(SYS, 0, R, D, OK, OK, D, OK, OK, OK, OK, BACK, BACK, D, OK, D, OK, OK, BACK, BACK));
        // The potion raised the second monster from 1 to 101 hp, and one of the three potions is
        // gone.
        assertEquals(101, second.hp);
        assertEquals(2, ItemStack.sumAmountOfItem(51));
        // Unpaid, the slot keeps its locked state of -2.
        assertEquals(-2, GameEngine.slotStates[1]);
        assertTrue(trace, trace.startsWith("learnSkill<showStatusScreen<showMainMenu useItem2<addItemUse<showBag "
                + "showMessage<setupBattleSlots<showStatusScreen confirm<confirmPurchase<setupBattleSlots"));
        // paid: the slot opens; the second monster's stage is above the tamer level: message 21 offers it
        Billing.paid = true;
        keys(menu(SYS, 0, D, D, D, OK, D, OK, OK, D, OK, OK, BACK, BACK));
        // Paid, rows rises from 4 to 10 and slot 1 opens with state 1.
        assertEquals(10, GameEngine.rows);
        assertEquals(1, GameEngine.slotStates[1]);
    }

    @Test
    public void bagUsesViewsAndDropsItems()
    {
        // Level 20 and 1 hp, so the potion's effect shows as 1 to 101.
        Monster.monsterSlots[0] = new Monster(1, 20);
        Monster.monsterSlots[0].hp = 1;
        put(2, 68, 1);
        put(3, 69, 1);
        // 药品: use a potion, view it; 道具: the return stone (at home), the locked box, drop the silver box
        keys(menu(SYS, 1, OK, OK, OK, OK, OK, D, OK, BACK, D, D, D, D, OK, OK, OK, D, OK, OK, D, D, OK, D, D, OK, BACK, BACK));
        assertEquals(101, Monster.monsterSlots[0].hp);
        assertEquals(2, ItemStack.sumAmountOfItem(51));
        // The return stone used at home leaves the stage unchanged and, as the next assert shows,
        // is not used up.
        assertEquals(1, GameEngine.stageIndex);
        assertEquals(1, ItemStack.sumAmountOfItem(65));
        assertEquals(1, ItemStack.sumAmountOfItem(68));
        // Only the box of item 69 was dropped; item 68 stays.
        assertEquals(0, ItemStack.sumAmountOfItem(69));
        assertEquals(2, count(trace, "showMessage<useItem2<addItemUse"));
    }

    @Test
    public void returnStoneTakesYouHome()
    {
        Phone.goTo(2, -1, -1, -1);
        // In the field (stage 2), entry 4 of the item list is the return stone.
        keys(menu(SYS, 1, D, D, D, D, OK, OK, OK));
        Phone.waitForScene();
        assertEquals(1, GameEngine.stageIndex);
        assertEquals(0, ItemStack.sumAmountOfItem(65));
        // where the town puts him, not in the wall at its corner
        assertTrue(GameEngine.stage.player.posX > 16 && GameEngine.stage.player.posY > 16);
    }

    @Test
    public void bookOpensPagesForMoneyAndOffersMoney()
    {
        Flags.unlocked[4] = Flags.unlocked[5] = Flags.unlocked[11] = false;
        // Index 39 holds points; opening a page adds 10 to it.
        int points = GameEngine.resourceTable[39];
        // the thunder page and back; open type 4 for 400 and see it; type 5 with 100 left: message 2 offers money, unpaid
        keys(menu(SYS, 2, R, L, D, D, D, OK, OK, BACK, D, OK, OK, OK));
        assertTrue(Flags.unlocked[11] && Flags.unlocked[4] && !Flags.unlocked[5]);
        // 500 − 400 for the type-4 page leaves 100, too little for type 5.
        assertEquals(100, GameEngine.resourceTable[85]);
        assertEquals(points + 10, GameEngine.resourceTable[39]);
        assertTrue(trace, trace.contains("confirm<confirmPurchase<showMessage"));
        Billing.paid = true;
        keys(OK, OK, OK, BACK, BACK);
        assertTrue(Flags.unlocked[5]);
        // Paid, 100 + 5000 − 500 = 4600, so the type-5 page costs 500.
        assertEquals(4600, GameEngine.resourceTable[85]);
    }

    @Test
    public void questScreenCountsTheSideQuest()
    {
        // Indices 33 and 68 to 71 feed the quest screen; only viewing it moves 69 from 0 to 1.
        GameEngine.resourceTable[33] = 5;
        GameEngine.resourceTable[68] = 2;
        GameEngine.resourceTable[69] = 0;
        GameEngine.resourceTable[70] = 2;
        GameEngine.resourceTable[71] = 1;
        keys(menu(SYS, 3, BACK));
        assertEquals(1, GameEngine.resourceTable[69]);
        // The table is static and outlives the test, so 68 is set back to -1 after the check.
        GameEngine.resourceTable[68] = -1;
    }

    @Test
    public void achievementsShowPointsTextsAndTheQqMenu()
    {
        for (int i = 37; i <= 41; i++)
        {
            // Indices 37 to 41 get 10, 20, 30, 40 and 50, which the total below must add up to
            // 150.
            GameEngine.resourceTable[i] = 10 * i - 360;
        }
        // With the platform flag on, the upload raises two dialogs, which the count of 3 below
        // includes.
        PlatformInfo.qq = true;
        // a text; 积分操作: upload (with the platform: two dialogs), PK台, the rules
        keys(menu(SYS, 4, OK, U, OK, OK, OK, D, OK, OK, D, D, OK, BACK));
        assertEquals(10 + 20 + 30 + 40 + 50, GameEngine.totalScore);
        assertEquals(1, count(trace, "showAchievements<showMainMenu<handleInput"));
        assertEquals(3, count(trace, "showQQScore<showAchievements<showMainMenu"));
    }

    @Test
    public void systemMenuSavesLoadsHelpsTurnsMusicAndQuits()
    {
        keys(menu(SYS, 5, OK));
        // A balance changed after saving must come back as the saved 500 when the save is loaded.
        GameEngine.resourceTable[85] = 1;
        keys(menu(SYS, 5, D, OK));
        Phone.waitForScene();
        assertEquals(500, GameEngine.resourceTable[85]);
        keys(menu(SYS, 5, D, D, OK));
        assertTrue(trace, trace.startsWith("showAbout<showOptions<showMainMenu"));
        boolean music = GameUtil.soundEnabled;
        // Entry 3 of the system menu toggles music; pressing it twice returns it to where it was.
        keys(menu(SYS, 5, D, D, D, OK));
        assertEquals(!music, GameUtil.soundEnabled);
        keys(menu(SYS, 5, D, D, D, OK));
        assertEquals(music, GameUtil.soundEnabled);
        keys(menu(SYS, 5, D, D, D, D, OK));
        assertEquals(0, GameEngine.stageIndex);
    }

    @Test
    public void fullBagOffersALargerBagUntilItsLargest()
    {
        // Fills ten slots with items 0 to 9, ten of each, so the bag is full at its starting size
        // of 10.
        for (int i = 0; i < 10; i++)
        {
            put(i, i, 10);
        }
        // the shop: 购买, 小血瓶, 购买, one; yes to a larger bag, unpaid: nothing goes in, nothing is paid
        talkTo(20, OK, OK, D, OK, OK, OK, BACK);
        assertTrue(trace, trace.contains("showMessage<addItem<buyItem"));
        assertEquals(0, ItemStack.sumAmountOfItem(51));
        assertEquals(500, GameEngine.resourceTable[85]);
        Billing.paid = true;
        for (int max = 10; max <= 50; max += 40)
        {
            // The bag size is set directly and the bag filled to it, so each round starts full.
            GameEngine.maxValue = (byte) max;
            for (int i = 0; i < max; i++)
            {
                put(i, i, 10);
            }
            // At 10 the offer of a larger bag needs one more SELECT than at 50, where nothing more
            // is offered.
            keys(menu(BACK, 5, max == 10 ? new int[] {OK, OK, OK} : new int[] {OK, OK}));
            assertTrue(trace, trace.contains("showMessage<addItem<confirmPurchase"));
        }
        // at 10 places message 13 offered 10 more; at 50, message 14 and the material stays out
        assertEquals(50, GameEngine.maxValue);
        // The 10 is just the stack put() placed in slot 5, so the bought material stayed out of
        // the full bag.
        assertEquals(10, ItemStack.sumAmountOfItem(5));
    }

    @Test
    public void fullStorageOffersMoreAndAFullPartyTakesNoneOut()
    {
        Monster[] m = Monster.monsterSlots;
        // The party and storage both start full: with index 0, slots 1 to 9 fill all ten places.
        for (int i = 1; i < 10; i++)
        {
            m[i] = new Monster(i, 5);
        }
        Monster stored = m[4];
        // storage: store the fifth monster: message 5 offers more storage, unpaid, then message 8
        talkTo(22, D, D, D, D, OK, OK, OK);
        assertTrue(trace, trace.contains("showMessage<moveToStorage<manageStorage confirm<confirmPurchase<showMessage"));
        assertEquals(5, GameEngine.slots);
        Billing.paid = true;
        // paid: stored; take one out into the free place, then another into the full party: message 9
        keys(OK, OK, OK, R, OK, OK, D, OK, OK, BACK);
        // Paying raises the storage places from 5 to 15, and the monster lands in index 10, the
        // first of the new places.
        assertEquals(15, GameEngine.slots);
        assertEquals(stored, m[10]);
        // The monster taken out fills index 4 and leaves index 5 empty; the second one stays in
        // storage at index 6 because the party is full.
        assertTrue(m[4] != null && m[5] == null && m[6] != null);
        assertTrue(trace, trace.endsWith("showMessage<moveToBattle<manageStorage "));
    }

    @Test
    public void fusionWithoutSoulStonesOffersThem()
    {
        // No soul stones, so the fusion stops to offer them, and the offer is paid.
        GameEngine.stamina = 0;
        Billing.paid = true;
        put(2, 0, 1);
        // the monster, the gem, 确定: a soul stone is needed; message 15 offers them
        talkTo(21, OK, OK, D, OK, OK, D, D, OK, OK, OK);
        // 0 + 10 from the paid offer − 1 used by the fusion = 9, and the monster becomes type 2.
        assertEquals(9, GameEngine.stamina);
        assertEquals(2, Monster.monsterSlots[0].typeId);
    }

    @Test
    public void aPotentialStoneRerollsTheSkillsAndTheirBonusesCountOnce()
    {
        // Level 50, with item 64 in bag slot 2 for the stone.
        Monster.monsterSlots[0] = new Monster(10, 50);
        put(2, 64, 1);
        // the monster, the 完美潜能石, 确定: five skills from the pool, no soul stone
        talkTo(21, OK, OK, D, OK, OK, D, D, OK);
        Monster m = Monster.monsterSlots[0];
        // A fresh monster of the same type and level given the same five skills, with bonuses
        // applied once, must match every stat; bonuses applied twice would differ.
        Monster expected = new Monster(10, 50);
        System.arraycopy(m.skills, 0, expected.skills, 0, 5);
        expected.applySkillBonuses();
        assertEquals(expected.attack, m.attack);
        assertEquals(expected.defense, m.defense);
        assertEquals(expected.speed, m.speed);
        assertEquals(expected.maxHp, m.maxHp);
        assertEquals(expected.maxMp, m.maxMp);
        assertEquals(expected.magicAttack, m.magicAttack);
        // The soul stones stay at 10, as the stone needs none.
        assertEquals(10, GameEngine.stamina);
    }

    @Test
    public void aHighlightedRunIsDrawnInRedWhereverItsMarkersStand()
    {
        // from the first character; without its end marker; after a stray end marker
        String[] texts = {"R\u7ea2W\u767d", "\u767dR\u7ea2", "\u767dW\u767dR\u7ea2W"};
        for (int i = 0; i < texts.length; i++)
        {
            // A 120 by 30 image, large enough to hold each short text drawn at the origin.
            Image image = Image.createImage(120, 30);
            Painter.drawText(image.getGraphics(), texts[i], 0, 0);
            int[] rgb = new int[120 * 30];
            image.getRGB(rgb, 0, 120, 0, 0, 120, 30);
            boolean red = false;
            for (int j = 0; j < rgb.length; j++)
            {
                // A pixel counts as red when its red byte is above 0x80 and its green byte below
                // 0x40.
                red |= (rgb[j] >> 16 & 0xff) > 0x80 && (rgb[j] >> 8 & 0xff) < 0x40;
            }
            assertTrue(texts[i], red);
        }
    }

    @Test
    public void passiveSkillsRaiseTheirStatAndStayOutOfTheSkillList()
    {
        Monster m = new Monster(1, 50);
        int attack = m.attack;
        // Skill 1 raises attack by a tenth, rounded down as integer division: an attack of 57
        // becomes 62.
        m.skills[1] = 1;
        m.skills[2] = 9;
        m.applySkillBonuses();
        assertEquals(attack + attack / 10, m.attack);
        // Only one name is listed, as the two passive skills are left out.
        assertEquals(1, m.getSkillNames().length);
    }
}
