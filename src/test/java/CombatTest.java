import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Battles as the player meets them: the field monster's phase-5 script runs Battle.run() on the
 * game's own thread, and keys drive its menus. Then the battle rules, through their functions.
 */
@RunWith(MidletRunner.class)
public class CombatTest
{
    @Before
    public void newGame()
    {
        Phone.newGame();
    }

    /** Fights out a battle a failed test left open, so that the next test starts on a map. */
    @After
    public void endTheBattle()
    {
        fight();
    }

    /**
     * Replaces party slot 0 and returns the new monster, so a test can change its stats before the
     * battle reads them.
     */
    private static Monster party(int type, int level)
    {
        return Monster.monsterSlots[0] = new Monster(type, level);
    }

    /** Puts the player on the field monster (stage 2, area 0): the battle starts on the first frame. */
    private static Monster meet()
    {
        // Waits for a message as well as a menu: when the enemy is faster, its attack's message
        // comes before the first menu.
        GameEngine.startLevel(2, 232, 240, 0);
        for (int i = 0; i < 200 && !Phone.gameIsIn("Painter.selectItem") && !Phone.gameIsIn("Painter.drawMessage"); i++)
        {
            Phone.sleep(50);
        }
        assertTrue(Phone.gameIsIn("Battle.run"));
        // The tests treat fighters[0] as the enemy; the party's monster is reached through
        // monsterSlots.
        return Battle.fighters[0];
    }

    /** Presses a key once the game waits in the given method. */
    private static void at(String method, int code)
    {
        // Waits up to 10 s, and the assert fails here rather than sending the key to the wrong
        // screen.
        for (int i = 0; i < 200 && !Phone.gameIsIn(method); i++)
        {
            Phone.sleep(50);
        }
        assertTrue(Phone.gameIsIn(method));
        Phone.key(code);
    }

    /** Fights on with 攻击 and closes dialogs and screens till the battle ends; whether a level-up screen showed. */
    private static boolean fight()
    {
        boolean levelUp = false;
        for (int i = 0; i < 60 && Phone.gameIsIn("Battle.run"); i++)
        {
            // Checked before the key, while Monster.gainExp is still on the game thread's stack.
            levelUp |= Phone.gameIsIn("Monster.gainExp");
            // SELECT picks 攻击 and closes messages; only the bag screen needs LEFT_SOFT to leave.
            Phone.key(Phone.gameIsIn("Sprite.showBag") ? Phone.LEFT_SOFT : Phone.SELECT);
        }
        // After 60 keys a battle still running fails here instead of being left open for the next
        // test.
        assertFalse(Phone.gameIsIn("Battle.run"));
        return levelUp;
    }

    @Test
    public void winWithASkillAndAnAttack()
    {
        Monster m = party(12, 6); // faster; its skill (magic 11) leaves any enemy standing, its attack (90) fells it
        Monster enemy = meet();
        // Set after meet() and before the kill, so this win counts toward the quest:
        // resourceTable[69] becomes 1.
        GameEngine.resourceTable[68] = 1; // the hunt side quest, on this enemy's kind
        GameEngine.resourceTable[71] = enemy.typeId;
        GameEngine.soundLevel = 2; // 双倍经验
        int mp = m.mp;
        at("Painter.selectItem", Phone.DOWN);
        at("Painter.selectItem", Phone.SELECT); // 技能
        at("Painter.selectItem", Phone.SELECT); // 电击
        at("Painter.selectItem", Phone.SELECT); // 攻击, on the next round
        // The cost is read from SkillTable, so the check follows the table's value for the first
        // skill.
        assertEquals(mp - SkillTable.getSkillStat3((byte) m.getSkillIds()[0]), m.mp);
        assertTrue(enemy.hp < enemy.maxHp);
        fight();
        assertTrue(enemy.isFainted());
        assertEquals(2, GameEngine.stageIndex);
        assertEquals(-999, GameEngine.stage.objects[3].posX);
        assertEquals(1, GameEngine.resourceTable[69]);
        // Ten per enemy level, doubled: a level-5 enemy gives 2 × 5 × 10 = 100.
        assertEquals(2 * enemy.level * 10, m.expGained);
        // Put back, because all tests share one running game.
        GameEngine.soundLevel = 1;
    }

    @Test
    public void enoughExperienceLevelsUp()
    {
        Monster m = party(2, 20);
        // One point short, so any win crosses expToNext and takes the level from 20 to 21.
        m.expGained = m.expToNext - 1;
        meet();
        assertTrue(fight());
        assertEquals(21, m.level);
    }

    @Test
    public void winsDropItemsOfTheArea()
    {
        party(2, 50);
        int found = -1;
        // Drops are random, so up to 30 battles are fought until some bag slot is filled; the last
        // filled slot is the one checked.
        for (int i = 0; i < 30 && found < 0; i++)
        {
            meet();
            fight();
            for (int k = 0; k < ItemStack.slots.length; k++)
            {
                found = ItemStack.slots[k] == null ? found : ItemStack.slots[k].itemId;
            }
        }
        // The same item ids that Monster.rollSkillDrop(0) may return for area 0.
        assertTrue("" + found, found == 24 || found == 32 || found == 0 || found == 51 || found == 60 || found == 68);
    }

    @Test
    public void aLostBattleHealsThePartyAtHome()
    {
        Monster m = party(31, 1); // no faster than any enemy
        m.hp = 1;
        meet();
        assertTrue(Phone.gameIsIn("Painter.drawMessage")); // the enemy struck first: the battle is lost
        assertTrue(m.isFainted());
        // Closing the loss message sends the party to stage resourceTable[10] with HP refilled.
        at("Painter.drawMessage", Phone.SELECT);
        Phone.waitForScene();
        assertEquals(GameEngine.resourceTable[10], GameEngine.stageIndex);
        assertEquals(m.maxHp, m.hp);
    }

    @Test
    public void aSkillWithoutTheMpIsRefusedAndFleeingLeavesTheBattle()
    {
        Monster m = party(12, 50);
        m.mp = 4; // 电击 costs 5
        Monster enemy = meet();
        at("Painter.selectItem", Phone.DOWN);
        at("Painter.selectItem", Phone.SELECT); // 技能
        at("Painter.selectItem", Phone.SELECT); // 电击: refused
        // The refusal message has to be closed before the menu takes keys again.
        at("Painter.drawMessage", Phone.SELECT);
        at("Painter.selectItem", Phone.UP);
        assertEquals(4, m.mp);
        assertEquals(enemy.maxHp, enemy.hp);
        at("Painter.selectItem", Phone.SELECT); // 逃跑
        Phone.sleep(1000); // back on the map: the monster the player stands on starts no new battle
        assertFalse(Phone.gameIsIn("Battle.run"));
        assertEquals(2, GameEngine.stageIndex);
    }

    @Test
    public void aPotionInBattleHeals()
    {
        Monster m = party(12, 50);
        m.hp = 100;
        ItemStack.addItem(51, 2); // 小血瓶: 100 HP
        meet();
        at("Painter.selectItem", Phone.DOWN);
        at("Painter.selectItem", Phone.DOWN);
        at("Painter.selectItem", Phone.SELECT); // 物品
        at("Sprite.showBag", Phone.SELECT); // 药品
        at("Painter.selectItem", Phone.SELECT); // 小血瓶
        at("Painter.selectItem", Phone.SELECT); // 使用
        at("Painter.drawMessage", Phone.SELECT);
        at("Painter.selectItem", Phone.LEFT_SOFT); // the list, then the bag
        at("Sprite.showBag", Phone.LEFT_SOFT);
        assertFalse(Phone.gameIsIn("Sprite.showBag"));
        assertTrue(m.hp > 100);
        assertEquals(1, ItemStack.sumAmountOfItem(51));
        fight();
    }

    @Test
    public void theFasterActFirst()
    {
        // The null places are skipped; speeds 30, 10 and 5 give the order 2, 4, 0, fastest first.
        Monster[] f = {new Monster(11, 5), null, new Monster(31, 5), null, new Monster(41, 5), null};
        f[0].speed = 5;
        f[2].speed = 30;
        f[4].speed = 10;
        assertArrayEquals(new int[] {2, 4, 0}, Battle.order(f));
    }

    @Test
    public void defenseLowersDamageAndTheBeatingElementRaisesIt()
    {
        // The expected values pin the rule: defense 20 to 40 cuts 40 to 30, damage never goes
        // below 1, and a beating element turns 40 into 60 while the reverse pairing stays at 40.
        assertEquals(40, Battle.damage(50, 100, 20, 2, 2));
        assertEquals(30, Battle.damage(50, 100, 40, 2, 2));
        assertEquals(1, Battle.damage(5, 100, 100, 2, 2));
        assertEquals(60, Battle.damage(50, 100, 20, 0, 1)); // wind beats thunder
        assertEquals(40, Battle.damage(50, 100, 20, 1, 0));
        assertEquals(60, Battle.damage(50, 100, 20, 4, 0)); // fire beats wind
    }

    @Test
    public void effectsRunOutAfterTheirRounds()
    {
        Monster m = new Monster(12, 5);
        // Two rounds: the first update leaves the stun on, the second ends it.
        m.effects[0] = new StatusEffect(StatusEffect.STUN, 2);
        m.updateEffects();
        assertTrue(m.hasEffect(StatusEffect.STUN));
        m.updateEffects();
        assertFalse(m.hasEffect(StatusEffect.STUN));
    }

    @Test
    public void aFifthOfTheRollsDropAnItemOfTheArea()
    {
        int drops = 0;
        for (int i = 0; i < 500; i++)
        {
            int d = Monster.rollSkillDrop(0);
            assertTrue(d == -1 || d == 24 || d == 32 || d == 0 || d == 51 || d == 60 || d == 68);
            drops += d < 0 ? 0 : 1;
        }
        // About 100 drops are expected from 500 rolls; accepting 51 to 159 keeps chance failures
        // rare.
        assertTrue(drops > 50 && drops < 160);
    }
}
