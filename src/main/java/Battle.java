/*
 * Runs one blocking turn-based fight and keeps all combatants in the shared fighters array.
 * Positions 0-2 hold the encounter group built from resourceTable[7], and positions 3-5 hold the
 * party monsters named by slotStates. Each round sorts the positions by speed. Enemies strike the
 * first standing party monster, and the player picks an action for each party monster. The outcome
 * is rechecked after every action, so a round stops as soon as one side is down. Images load
 * before the loop and are released after it; the result then decides experience and a drop, a full
 * heal and a level restart, or nothing on escape.
 */
import javax.microedition.lcdui.Graphics;

// 战斗：遭遇的怪兽（位置 0-2，正面图）对出战的怪兽（位置 3-5，背面图），每回合按速度依次出手。
// run() 返回 0 胜利、1 失败、2 逃跑
public class Battle {
    private static final String[] actions = new String[]{"攻击", "技能", "物品", "逃跑"};
    static Monster[] fighters = new Monster[6];

    public static int run() {
        Monster[] f = fighters;
        Monster[] group = Monster.createEncounterGroup(GameEngine.resourceTable[7]);
        for (int i = 0; i < 3; ++i) {
            f[i] = group[i];
            int slot = GameEngine.slotStates[i];
            // A party position is filled only when its slot index is non-negative, the slot is
            // occupied and its monster is still standing; otherwise it stays null, and every later
            // loop skips nulls.
            f[i + 3] = slot >= 0 && Monster.monsterSlots[slot] != null && !Monster.monsterSlots[slot].isFainted() ? Monster.monsterSlots[slot] : null;
        }
        Particle.loadImages();
        for (int i = 0; i < 6; ++i) {
            if (f[i] != null) {
                f[i].loadImages();
            }
        }
        // Checked once before any round, so a party with no standing monster loses at once and an
        // empty encounter group wins at once, with no turn taken.
        int result = outcome();
        while (result < 0) {
            // The order is rebuilt each round from current speeds; it still lists fainted
            // monsters, which the check below skips.
            int[] order = order(f);
            for (int k = 0; k < order.length && result < 0; ++k) {
                int i = order[k];
                // 倒下或被击晕的怪兽不出手
                if (f[i].isFainted() || f[i].hasEffect(StatusEffect.STUN)) continue;
                if (i < 3) {
                    // Enemies only ever use a plain attack (skill 0) on the first standing party
                    // monster. first(3) is not -1 here, because the outcome was rechecked after
                    // the previous action.
                    hit(i, first(3), 0);
                } else {
                    // command returns -1 after an action or 2 for escape; 2 ends both loops at
                    // once, with no outcome check.
                    result = command(i);
                }
                if (result < 0) {
                    result = outcome();
                }
            }
            // Effects tick once per round for every non-null monster, fainted or not, after all
            // actions of the round.
            for (int i = 0; i < 6; ++i) {
                if (f[i] != null) {
                    f[i].updateEffects();
                }
            }
        }
        for (int i = 0; i < 6; ++i) {
            if (f[i] != null) {
                f[i].releaseImages();
            }
        }
        Particle.releaseImages();
        Graphics g = GameCanvas.instance.getBufferGraphics();
        if (result == 0) {
            int exp = 0;
            for (int i = 0; i < 3; ++i) {
                if (f[i] == null) continue;
                // Each enemy adds level*10*soundLevel; for example, levels 3 and 5 with a
                // multiplier of 1 give 30+50 = 80.
                exp += f[i].level * 10 * GameEngine.soundLevel; // 双倍经验
                // 猎杀支线任务
                if (GameEngine.resourceTable[68] == 1 && GameEngine.resourceTable[71] == f[i].typeId) {
                    // Counts one per defeated enemy whose typeId equals resourceTable[71], but
                    // only while resourceTable[68] is 1.
                    ++GameEngine.resourceTable[69];
                }
            }
            Painter.showDialog(g, "战斗胜利！获得经验R" + exp + "W。");
            // Every party position that was filled at the start gets the whole total, including
            // monsters that fainted during the fight.
            for (int i = 3; i < 6; ++i) {
                if (f[i] != null) {
                    f[i].gainExp(exp);
                }
            }
            // The drop roll uses the same encounter entry as the group; a negative result means no
            // item.
            int drop = Monster.rollSkillDrop(GameEngine.resourceTable[7]);
            if (drop >= 0) {
                ItemStack.addItem(drop, 1);
                Painter.showDialog(g, "获得物品R" + ItemStack.getNameById(drop) + "W。");
            }
        } else if (result == 1) {
            Painter.showDialog(g, "战斗失败……回到了避难所。");
            // Refills hp and mp for all five slots, whether or not a monster fought, before
            // restarting the level stored in resourceTable[10].
            for (int i = 0; i < 5; ++i) {
                Monster m = Monster.monsterSlots[i];
                if (m != null) {
                    m.hp = m.maxHp;
                    m.mp = m.maxMp;
                }
            }
            GameEngine.startLevel(GameEngine.resourceTable[10], -1, -1, -1);
        }
        return result;
    }

    // 速度影响出手顺序：在场怪兽的位置，按速度从快到慢
    static int[] order(Monster[] f) {
        int[] o = new int[f.length];
        int n = 0;
        for (int i = 0; i < f.length; ++i) {
            if (f[i] == null) continue;
            int k = n++;
            // Insertion sort: an entry moves left only past strictly slower entries, so equal
            // speeds keep slot order. For example, speeds slot0=5, slot3=8, slot4=5 give [3, 0,
            // 4].
            for (; k > 0 && f[o[k - 1]].speed < f[i].speed; --k) {
                o[k] = o[k - 1];
            }
            o[k] = i;
        }
        int[] r = new int[n];
        System.arraycopy(o, 0, r, 0, n);
        return r;
    }

    // 伤害：攻击按威力（百分比）放大，减去防御的一半，至少 1。
    // 五系相克，每系克下一系：风克雷、雷克地、地克水、水克火、火克风，克制时伤害 ×3/2
    static int damage(int attack, int power, int defense, int element, int targetElement) {
        // Worked example: attack 50, power 150, defense 20 gives 75-10 = 65, or 97 when the
        // element rule applies. A strong defense can never take the damage below 1.
        int d = Math.max(1, attack * power / 100 - defense / 2);
        return (element + 1) % 5 == targetElement ? d * 3 / 2 : d;
    }

    // 玩家为位置 i 的怪兽选择行动；逃跑返回 2，否则 -1
    private static int command(int i) {
        Monster m = fighters[i];
        Graphics g = GameCanvas.instance.getBufferGraphics();
        for (;;) {
            draw();
            g.setColor(0xff0000);
            // A 49-pixel red frame drawn from 25 pixels left of and above the acting monster's
            // centre marks whose turn it is.
            g.drawRect(x(i) - 25, y(i) - 25, 49, 49);
            Painter.setCenteredArea(3, 4);
            // Any choice other than 0-3 falls through and redraws the menu.
            int c = Painter.selectItem(g, actions);
            if (c == 0) {
                hit(i, first(0), 0);
                return -1;
            } else if (c == 1) {
                draw();
                Painter.setCenteredArea(8, 4);
                int id = Painter.selectIndexed(g, m.getSkillNames(), m.getSkillIds());
                // A negative id (no skill picked) returns to the action menu without using the
                // turn.
                if (id < 0) continue;
                // getSkillStat3 is the cost: it is checked against mp and then subtracted, so mp
                // never goes negative through a skill.
                if (SkillTable.getSkillStat3((byte) id) > m.mp) {
                    Painter.showDialog(g, "魔法不足，不能使用这个技能。");
                    continue;
                }
                m.mp -= SkillTable.getSkillStat3((byte) id);
                hit(i, first(0), id);
                return -1;
            } else if (c == 2) {
                // 用了物品（生命或魔法有变化）才算出手
                int before = m.hp + m.mp;
                Sprite.showBag(m);
                if (m.hp + m.mp != before) {
                    return -1;
                }
            } else if (c == 3) {
                return 2;
            }
        }
    }

    // a 打 t：skill 为 0 是普通攻击；物理技能（种类 1）看攻击与防御，法术技能看魔攻与魔防
    private static void hit(int a, int t, int skill) {
        Monster m = fighters[a];
        Monster target = fighters[t];
        int attack = m.attack;
        int defense = target.defense;
        int power = 100;
        // A plain attack keeps power 100, so only attack and halved defense matter; only skills
        // can stun.
        if (skill > 0) {
            power = SkillTable.getSkillStat2((byte) skill);
            if (SkillTable.getSkillStat1((byte) skill) != 1) {
                attack = m.magicAttack;
                defense = target.magicDefense;
            }
            // 技能有四分之一的机会把对手击晕到下一回合结束
            if (GameUtil.random(0, 3) == 0) {
                // The stun overwrites whatever effect was in slot 0. Its duration of 2 is counted
                // down by the updateEffects pass at each round's end.
                target.effects[0] = new StatusEffect(StatusEffect.STUN, 2);
            }
        }
        int d = damage(attack, power, defense, m.elementIndex, target.elementIndex);
        // hp is clamped at 0, which is what isFainted and first() see on the next check.
        target.hp = Math.max(0, target.hp - d);
        int x = x(t);
        int y = y(t);
        // The hit effects are spawned at the target's centre; the last spawn gets the damage value
        // d as an argument.
        Particle.spawn(x, y, x, y, 0, 0, 0, 6, 0xffffff, 4, 0, 0, 0);
        for (int k = 0; k < 4; ++k) {
            Particle.spawn(x, y, GameUtil.random(-4, 4), -4, 1, 4, 0, 8, 0xffff80, 0, 0, 0, 2);
        }
        Particle.spawn(x, y, 0, -2, 0, 0, 0, 8, d, 3, 0, 0, 2);
        // Plays 10 frames here, so each action's effects finish before the next actor moves.
        for (int k = 0; k < 10; ++k) {
            GameUtil.beginFrame();
            draw();
            GameCanvas.instance.flushScreen();
            GameUtil.endFrame();
        }
    }

    private static void draw() {
        Graphics g = GameCanvas.instance.getBufferGraphics();
        GameCanvas.fillScreen(0);
        for (int i = 0; i < 6; ++i) {
            Monster m = fighters[i];
            // Fainted monsters disappear from the screen, although they stay in fighters.
            if (m == null || m.isFainted()) continue;
            int x = x(i) - 24;
            int y = y(i) + 24;
            // Enemies use front images and the party uses back images. A 48-pixel image is drawn
            // from (centre-24, centre-24), and the name, HP and MP lines start just below it.
            g.drawImage(i < 3 ? m.frontImage : m.backImage, x, y - 48, 0);
            Painter.drawText(g, m.getName(), x, y);
            Painter.drawText(g, "HP" + m.hp, x, y += GameCanvas.fontHeight);
            Painter.drawText(g, "MP" + m.mp, x, y + GameCanvas.fontHeight);
        }
        Particle.drawAll(g);
    }

    // 位置 i 的怪兽图片中心
    private static int x(int i) {
        // i%3 maps both rows to columns 1/6, 3/6 and 5/6 of the width; on a 240-pixel screen that
        // is 40, 120 and 200.
        return GameCanvas.screenWidth * (i % 3 * 2 + 1) / 6;
    }

    private static int y(int i) {
        // Enemies sit 30 pixels from the top; the party row is raised by three font heights so its
        // name, HP and MP lines fit on screen.
        return i < 3 ? 30 : GameCanvas.screenHeight - 30 - GameCanvas.fontHeight * 3;
    }

    // from 起三个位置中第一只没倒下的怪兽，没有时 -1
    private static int first(int from) {
        for (int i = from; i < from + 3; ++i) {
            if (fighters[i] != null && !fighters[i].isFainted()) return i;
        }
        return -1;
    }

    private static int outcome() {
        // The party is tested first: 1 when no party monster stands, 0 when no enemy stands, else
        // -1 to keep fighting.
        return first(3) < 0 ? 1 : first(0) < 0 ? 0 : -1;
    }
}
