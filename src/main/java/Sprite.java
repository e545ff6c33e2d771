/*
 * Sprite-based game objects, plus the game's modal menu screens. A sprite is read from a binary
 * record by load and animated by setAnimation and advanceFrame over packed frame words from sheet.
 * update moves it by its velocity, and for the player, handleInput resolves tile and object
 * collisions before reading keys. A sprite with a source instead replays the source's recent
 * states through a two-slot history, and the static phase picks how every such follower behaves.
 * The static methods run shop, inventory, bag, quest, achievement and option screens as their own
 * beginFrame, flushScreen and endFrame loops over shared GameEngine.resourceTable values. Hit
 * boxes are kept as [left, top, right, bottom] offsets from posX and posY, and the collision,
 * visibility and terrain tests all index them that way.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Sprite
{
    /**
     * the scene whose player, map, object list, camera and screen size the movement and collision
     * code reads; the no-argument constructor leaves it null, so it has to be set before update,
     * act or any collision method runs.
     */
    public Scene game;
    /**
     * load reads it as an unsigned byte (0 to 255); it is passed to the scene as inputX when a
     * trigger fires or the player interacts, and value 9 makes the interact path roll a random
     * item for the player.
     */
    public short type;
    /**
     * passed to the scene as inputY by checkTriggers; load never sets it and copyOf does not copy
     * it.
     */
    public short kind;
    /**
     * supplies frames[animation], an array of packed words per animation row, and draws a frame by
     * id; copyOf shares the same object rather than duplicating it.
     */
    public SoundPlayer sheet;
    /**
     * row index into sheet.frames; for the player, animation % 4 is the facing used by
     * findHitTargets (0 up, 1 down, 2 left, 3 right, matching the velocities handleInput sets),
     * and within each block of 8 the first four rows are standing poses and the last four are
     * walking poses.
     */
    public int animation;
    public int prevAnimation;
    public int frameIndex;
    public int frame;
    /**
     * ticks spent on the current frame; advanceFrame compares it with the duration packed into the
     * frame word and resets it to 0 on each frame change.
     */
    public int frameTick;
    public boolean looping = true;

    /**
     * set by advanceFrame once the row runs past its last frame and cleared only by setAnimation;
     * checkTriggers pairs it with stopOnEnd to deactivate the sprite.
     */
    public boolean animationEnded;
    /**
     * only sprites on the same layer collide in resolveCollisions or are found by findHitTargets.
     */
    public int layer;
    /**
     * set from terrain by applyTerrainEffect; compared between sprites when collision tests do not
     * ignore state, decides which tile values count as passable when resolveTileCollision slides
     * around corners, and value 8 switches the player to walking rows 12 to 15.
     */
    public int state;

    /**
     * record bits from load: 1 flipX, 2 flipY, 4 active, 8 dirty, 64 stopOnEnd, 128 screenSpace;
     * setup also reads bit 32 to set speed.
     */
    public int flags;

    public boolean flipX;

    public boolean flipY;

    /**
     * follower bookkeeping: phase 1 sets it, phase 2 copies layer and state once and clears it,
     * and phase 0 reseeds the history when it finds it cleared.
     */
    public boolean dirty = true;

    public boolean active;

    public boolean stopOnEnd;

    /**
     * recomputed by update from the hit box against the screen or camera rectangle.
     */
    public boolean onScreen = true;

    /**
     * when true, posX and posY are screen coordinates: draw skips the camera offset and update
     * tests visibility against the bare screen.
     */
    public boolean screenSpace = false;

    /**
     * left, top, right and bottom offsets from posX and posY; load reads x, y, width and height
     * and converts them, so x 2, y 4, width 12, height 20 becomes {2, 4, 14, 24}.
     */
    public short[] hitBox = new short[0];

    /**
     * same layout as hitBox; attackHits tests it against the other sprite's hitBox.
     */
    public short[] attackBox = new short[0];

    public short[] points = new short[0];

    /**
     * shared by every sprite with a source and read in updateByPhase, so changing it switches all
     * followers at once.
     */
    public static int phase = 0;

    /**
     * the sprite this one trails; when set, update runs updateByPhase only, and the velocity move,
     * clamping and onScreen test are skipped.
     */
    public Sprite source = null;

    /**
     * two rows of six ints holding x, y, layer, state, animation and a looping flag of 1 or 0,
     * allocated by setSource.
     */
    public int[][] history = (int[][])null;
    private int writeSlot = 0;
    private int readSlot = 0;
    /**
     * slots filled so far; stepHistory only records until it reaches 2 and then replays instead.
     */
    private int historyCount = 0;

    public int posX;
    public int posY;
    /**
     * position before the latest update step, restored by restorePosition and used by
     * resolveTileCollision to work out how far a corner slide may go.
     */
    public int prevX;
    public int prevY;
    /**
     * pixels per step for player movement; in the code shown only setup assigns it, giving 8 when
     * flag bit 32 is set.
     */
    public int speed;

    public int velX;

    public int velY;

    private int idleTicks = 0;
    private boolean visible = true;
    private boolean collidable = true;
    private short[] hitTargets = null;
    /**
     * options for useItemMenu, which acts on the chosen index from 0 to 5.
     */
    private static final String[] boostMenu = {"双倍经验", "购买金钱", "背包扩充", "驭兽等级", "灵魂之球", "购买材料"};
    /**
     * the six entries of showMainMenu, dispatched by index.
     */
    private static final String[] homeMenu = {"宠物", "物品", "图鉴", "剧情", "成就", "系统"};
    /**
     * entry 0 titles the main quest box, entry 1 the side quest box, and entry 2 is shown when the
     * side quest type is negative.
     */
    private static final String[] questTabs = {"主线任务", "神选之民任务", "暂时没有任何神选任务"};
    /**
     * indexed by GameEngine.resourceTable[33]; entry 0 is empty and entries 1 to 32 are the quest
     * steps, so only indices 0 to 32 are valid.
     */
    private static final String[] questText = {"","1.去找大祭司询问如何开始拯救这个世界。","2.从避难所南部离开避难所，前往试炼之穴寻找大祭祀","3.从避难所南部离开避难所，前往试炼之穴寻找大祭祀","4.前往腐化之林拯救智慧女神","5.前往腐化之林拯救智慧女神","6.前往腐化之林拯救智慧女神","7.与智慧女神进行交谈","8.与智慧女神进行交谈","9.去找大祭司询问下一步行动","10.前往尘封之寺拯救勇气女神","11.前往尘封之寺拯救勇气女神","12.与勇气女神进行交谈","13.与勇气女神进行交谈","14.去找大祭司询问下一步行动","15.前往飓风之地拯救爱情女神","16.前往飓风之地拯救爱情女神","17.与爱情女神进行交谈","18.与爱情女神进行交谈","19.去找大祭司询问下一步行动","20.前往巨魔之海拯救生命女神","21.前往巨魔之海拯救生命女神","22.与生命女神进行交谈","23.与生命女神进行交谈","24.去找大祭司询问下一步行动","25.前往魔焰洞穴拯救胜利女神","26.前往魔焰洞穴拯救胜利女神","27.与胜利女神进行交谈","28.与胜利女神进行交谈","29.在仓库内存放足够强足够多的怪兽，然后在胜利女神处发动远征","30.前往破魔之井战胜罪恶之源","31.前往破魔之井战胜罪恶之源","32.感谢您对怪兽仙境系列的支持！"};
    /**
     * six rows for showAchievements; rows 0 to 4 have a matching entry in achievementTexts and a
     * count, and row 5 opens the score submenu.
     */
    private static final String[] achievementNames = {"战斗成就", "选民成就", "合成成就", "图鉴成就", "远征成就", "积分操作"};
    /**
     * one description per achievement row 0 to 4; there is no entry for row 5, which is why that
     * row takes a different branch.
     */
    private static final String[] achievementTexts = {"战斗成就|您每通过一个迷宫，都会获得100点成就积分，一个迷宫只能获得一次。R如果通过了所有的迷宫，可以在智慧女神那里获得一个10阶怪兽的奖励。W", "选民成就|您每完成一个女神选民任务，都会获得50点成就积分。一个任务只能获得一次。R如果您完成了所有的选民任务，可以在勇气女神那里获得一个10阶怪兽的奖励。W", "合成成就|您每合成出一个新的怪兽，都会获得这个宠物对应的成就积分，一个怪兽只能获得一次。R如果您合成出了所有的怪兽，可以在生命女神那里获得一个10阶怪兽的奖励。W", "图鉴成就|您每开启一个新的图鉴，都会获得成就积分，一个图鉴只能获得一次。R如果您开启了所有的图鉴并且取得了其他四个10阶宠，可以在爱情女神那里获得一个10阶怪兽的奖励。W", "远征成就|您通过远征所获得的最高战绩值会成为您的远征成就点数。R如果您取得了远征的胜利，可以在胜利女神那里获得一个10阶怪兽的奖励。W"};
    /**
     * not final because showOptions rewrites entry 3 to match the current sound setting before
     * each display.
     */
    private static String[] saveMenu = {"保存游戏", "读取游戏", "游戏帮助", "打开音乐", "退出游戏"};
    /**
     * caught entries as item ids, where negative means empty; a new array is all zeros, so each of
     * the 20 entries counts as caught until something stores a negative value.
     */
    public static short[] caughtFlags = new short[20];
    private static final String[] qqScoreMenu = {"QQ积分查询", "QQ积分上传", "QQ手游PK台", "积分兑换规则"};
    /**
     * the alternate score menu drops the first entry of the primary one and adds a last entry, so
     * its indices run one lower than the primary's.
     */
    private static final String[] qqScoreAltMenu = {"QQ积分上传", "QQ手游PK台", "积分兑换规则", "返回游戏"};
    public static final String[] shopActions = {"购买", "出售"};
    /**
     * five categories that showBag cycles through with wrap-around.
     */
    private static final String[] itemCategories = {"药品", "宝石", "魂种", "灵石", "道具"};
    private static final String[] itemActions = {"使用", "查看", "丢弃"};
    /**
     * the two-entry menu for bag categories 1 to 3: the view and drop entries of itemActions,
     * whose indices showBag shifts up by one.
     */
    private static final String[] equipActions = {((Sprite)null).itemActions[1], ((Sprite)null).itemActions[2]};
    public int bonusCount = 0;
    public int bonusTotal = 0;
    public int bonusIndex = 0;

    public Sprite() {}

    public Sprite(Scene game)
    {
        this.game = game;
    }

    /**
     * reads one sprite record; the fields must be read in exactly this order, because the record
     * has no tags.
     */
    public void load(DataInputStream stream) throws Exception
    {
        // the first short is the record length after itself; the fixed fields below take 28 bytes
        // and the rest are 2-byte points, so a length of 36 gives (36 - 28) / 2 = 4 points.
        int count = (stream.readShort() - 28) / 2;
        type = (short) stream.readUnsignedByte();
        animation = stream.readUnsignedByte();
        layer = stream.readByte();
        // bit flags packed into the record header
        flags = stream.readInt();
        // each flag bit sets one boolean; bit 32 is left in flags for setup to read.
        flipX = (flags & 1) != 0;
        flipY = (flags & 2) != 0;
        active = (flags & 4) != 0;
        dirty = (flags & 8) != 0;
        stopOnEnd = (flags & 64) != 0;
        screenSpace = (flags & 128) != 0;
        // one byte of the record is not stored anywhere.
        stream.skipBytes(1);
        posX = stream.readShort();
        posY = stream.readShort();
        hitBox = new short[4];
        hitBox[0] = stream.readShort();
        hitBox[1] = stream.readShort();
        hitBox[2] = stream.readShort();
        // the stored value becomes an absolute right offset, so hitBox[2] is always left plus
        // width after load; the same happens for the bottom and for attackBox.
        hitBox[2] = (short)(hitBox[0] + hitBox[2]);
        hitBox[3] = stream.readShort();
        hitBox[3] = (short)(hitBox[1] + hitBox[3]);
        attackBox = new short[4];
        attackBox[0] = stream.readShort();
        attackBox[1] = stream.readShort();
        attackBox[2] = stream.readShort();
        attackBox[2] = (short)(attackBox[0] + attackBox[2]);
        attackBox[3] = stream.readShort();
        attackBox[3] = (short)(attackBox[1] + attackBox[3]);

        // with no points the array keeps its previous value, which is the empty array on a new
        // sprite.
        if (count != 0)
        {
            points = new short[count];

            for (int idx = 0; idx < count; ++idx)
            {
                points[idx] = stream.readShort();
            }
        }
    }

    /**
     * shorthand for copyOf(this).
     */
    public Sprite copy()
    {
        return copyOf(this);
    }

    /**
     * builds a new sprite from src without touching this one; the three box arrays get fresh
     * copies, but sheet and game are shared, and kind, speed, prevX, prevY, source and history are
     * left at their defaults.
     */
    public Sprite copyOf(Sprite src)
    {
        Sprite result = new Sprite();
        result.game = src.game;
        result.type = src.type;
        result.sheet = src.sheet;
        result.animation = src.animation;
        result.prevAnimation = src.prevAnimation;
        result.frameIndex = src.frameIndex;
        result.frame = src.frame;
        result.frameTick = src.frameTick;
        result.looping = src.looping;
        result.animationEnded = src.animationEnded;
        result.layer = src.layer;
        result.state = src.state;
        result.flags = src.flags;
        result.flipX = src.flipX;
        result.flipY = src.flipY;
        result.dirty = src.dirty;
        result.active = src.active;
        result.onScreen = src.onScreen;
        result.stopOnEnd = src.stopOnEnd;
        result.screenSpace = src.screenSpace;
        result.posX = src.posX;
        result.posY = src.posY;
        result.velX = src.velX;
        result.velY = src.velY;
        result.hitBox = new short[src.hitBox.length];
        System.arraycopy(src.hitBox, 0, result.hitBox, 0, src.hitBox.length);
        result.attackBox = new short[src.attackBox.length];
        System.arraycopy(src.attackBox, 0, result.attackBox, 0, src.attackBox.length);
        result.points = new short[src.points.length];
        System.arraycopy(src.points, 0, result.points, 0, src.points.length);
        return result;
    }

    /**
     * frees the sheet and drops the box arrays; because copies share the same sheet, releasing one
     * closes it for the others, and afterwards collision tests, copyOf and draw on this sprite
     * throw.
     */
    public void release()
    {
        if (sheet != null)
        {
            sheet.close();
            sheet = null;
        }

        hitBox = null;
        attackBox = null;
        points = null;
    }

    /**
     * switches to a row and restarts it at frame 0 with a fresh tick count; without force, asking
     * for the current row does nothing, so calling it every frame does not keep restarting the
     * animation.
     */
    public void setAnimation(int animation, boolean force)
    {
        if (!force && this.animation == animation)
        {
            return;
        }

        // a negative row number selects the row with the same absolute value and toggles
        // horizontal flip, so -6 plays row 6 mirrored.
        if (animation < 0)
        {
            animation = -animation;
            flipX = !flipX;
        }

        // prevAnimation keeps the row that was active before this switch.
        prevAnimation = this.animation;
        this.animation = animation;
        frameIndex = 0;
        // sheet has to be non-null here; the low 10 bits of the first frame word are the frame id.
        frame = sheet.frames[this.animation][0] & 1023;
        frameTick = 0;
        animationEnded = false;
    }

    /**
     * jumps to a frame within the current row, wrapping by the row length, so index 6 in a 4-frame
     * row lands on frame 2; a negative index gives a negative remainder and an out-of-range array
     * index.
     */
    public void setFrame(int index)
    {
        int wrapped = index % sheet.frames[animation].length;
        frameIndex = wrapped;
        frame = sheet.frames[animation][wrapped] & 1023;
        frameTick = 0;
    }

    /**
     * forces a restart even if anim is already playing, then moves to startFrame.
     */
    public void playAnimation(int anim, int startFrame)
    {
        setAnimation(anim, true);
        setFrame(startFrame);
    }

    /**
     * called once per tick; the frame changes only after its packed duration has elapsed, for
     * example word 3077 holds frame id 3077 & 1023 = 5 and lasts 3077 >> 10 = 3 ticks.
     */
    public void advanceFrame()
    {
        ++frameTick;

        // low 10 bits hold the frame id, the bits above hold its duration
        if (sheet != null && frameTick >= (sheet.frames[animation][frameIndex] & '\uffff') >> 10)
        {
            // a frame with duration 0 still lasts one call, because the tick is incremented before
            // the comparison.
            ++frameIndex;

            if (frameIndex >= sheet.frames[animation].length)
            {
                // set every time the end is reached, including on looping rows.
                animationEnded = true;

                if (looping)
                {
                    frameIndex = 0;
                }
                else
                {
                    // a non-looping row steps back to its last frame and stays there on every
                    // later tick.
                    --frameIndex;
                }
            }

            frame = sheet.frames[animation][frameIndex] & 1023;
            frameTick = 0;
        }
    }

    /**
     * world sprites are shifted by the camera, while screen-space sprites are drawn at their raw
     * position.
     */
    public void draw(Graphics graphics, int cameraX, int cameraY)
    {
        int drawX = posX;
        int drawY = posY;

        if (!screenSpace)
        {
            drawX = posX - cameraX;
            drawY = posY - cameraY;
        }

        sheet.draw(graphics, drawX, drawY, flipX, flipY, frame);
    }

    /**
     * draws at the given point, ignoring screenSpace and the camera but keeping the flip and
     * current frame.
     */
    public void drawAt(Graphics graphics, int x, int y)
    {
        sheet.draw(graphics, x, y, flipX, flipY, frame);
    }

    /**
     * makes this sprite trail source: slot 0 is seeded with the source's current state and
     * historyCount starts at 1, so the next stepHistory fills slot 1 before any replay begins.
     */
    public void setSource(Sprite source)
    {
        this.source = source;
        history = new int[2][6];
        history[0][0] = source.posX;
        history[0][1] = source.posY;
        history[0][2] = source.layer;
        history[0][3] = source.state;
        history[0][4] = source.animation;
        history[0][5] = source.looping ? 1 : 0;
        looping = source.looping;
        writeSlot = 0;
        historyCount = 1;
        posX = source.posX;
        posY = source.posY;
        readSlot = 0;
    }

    /**
     * behaviour of every follower is chosen by the shared static phase; values other than 0, 1 and
     * 2 leave the sprite untouched.
     */
    private void updateByPhase()
    {
        switch (phase)
        {
            case 0:
                // a cleared dirty flag means phase 2 ran since the last reseed, so the history
                // restarts from the source's current state and the row is forced to the source's
                // animation % 8.
                if (!dirty)
                {
                    dirty = true;
                    setSource(source);
                    setAnimation(source.animation % 8, true);
                }

                stepHistory();
                break;

            case 1:
                // keeps dirty set while recording so that a later phase 2 copies layer and state
                // exactly once.
                dirty = true;
                stepHistory();
                break;

            case 2:
                // phase 2 pins the follower to the source's position every call and does not
                // advance the history.
                posX = source.posX;
                posY = source.posY;

                if (dirty)
                {
                    layer = source.layer;
                    state = source.state;
                    dirty = false;
                }

                break;
        }
    }

    // follows the source sprite through a two-slot history of its past states
    private void stepHistory()
    {
        // while filling, each call records the source into the other slot, so the first call after
        // setSource writes slot 1.
        if (historyCount < 2)
        {
            writeSlot = (writeSlot + 1) % 2;
            history[writeSlot][0] = source.posX;
            history[writeSlot][1] = source.posY;
            history[writeSlot][2] = source.layer;
            history[writeSlot][3] = source.state;
            history[writeSlot][4] = source.animation % 8;
            history[writeSlot][5] = source.looping ? 1 : 0;
            ++historyCount;
        }
        else
        {
            // once both slots are full the follower takes on the state stored at readSlot, which
            // lags the source by two recorded steps.
            posX = history[readSlot][0];
            posY = history[readSlot][1];
            layer = history[readSlot][2];
            state = history[readSlot][3];
            animation = history[readSlot][4];
            looping = history[readSlot][5] == 1;
            // force is false, so replaying the row that is already playing does not restart its
            // frames.
            setAnimation(animation, false);
            velX = source.velX;
            velY = source.velY;

            // while the source stands still the follower stops too, and the history is neither
            // overwritten nor advanced, so it resumes from the same entry when the source moves
            // again.
            if (source.velX == 0 && source.velY == 0)
            {
                velX = 0;
                velY = 0;
            }
            else
            {
                // the slot just replayed receives the source's current state and readSlot moves to
                // the other slot; for example, after reading slot 0 it is refilled and slot 1 is
                // read next.
                writeSlot = readSlot;
                history[writeSlot][0] = source.posX;
                history[writeSlot][1] = source.posY;
                history[writeSlot][2] = source.layer;
                history[writeSlot][3] = source.state;
                history[writeSlot][4] = source.animation % 8;
                history[writeSlot][5] = source.looping ? 1 : 0;
                readSlot = (readSlot + 1) % 2;
            }
        }
    }

    /**
     * followers are driven only by updateByPhase; other sprites save their previous position, move
     * by velocity, and refresh onScreen.
     */
    public void update()
    {
        if (source != null)
        {
            updateByPhase();
            return;
        }

        prevX = posX;
        prevY = posY;
        posX += velX;
        posY += velY;

        // the clamp bounds are chosen so that the player's hit box edges posX + hitBox[0] and posX
        // + hitBox[2] fall within 0 and mapWidth, and likewise vertically with mapHeight.
        if (this == game.player)
        {
            posX = GameUtil.clamp(posX, 0 - hitBox[0], game.mapWidth - hitBox[2]);
            posY = GameUtil.clamp(posY, 0 - hitBox[1], game.mapHeight - hitBox[3]);
        }

        // box-against-rectangle test in the sprite's own coordinate space: the screen for
        // screen-space sprites, the camera window otherwise.
        if (screenSpace)
        {
            onScreen = posX + hitBox[2] >= 0 && posX + hitBox[0] <= game.screenWidth && posY + hitBox[3] >= 0 && posY + hitBox[1] <= game.screenHeight;
        }
        else
        {
            onScreen = posX + hitBox[2] >= game.cameraX && posX + hitBox[0] <= game.cameraX + game.screenWidth && posY + hitBox[3] >= game.cameraY && posY + hitBox[1] <= game.cameraY + game.screenHeight;
        }
    }

    /**
     * undoes the last update move using the saved previous position.
     */
    public void restorePosition()
    {
        posX = prevX;
        posY = prevY;
    }

    /**
     * compares the two hit boxes translated by position; a null other never collides, and unless
     * ignoreState is true the two sprites must also share the same state.
     */
    public boolean collidesWith(Sprite other, boolean ignoreState)
    {
        if (other == null)
        {
            return false;
        }
        else
        {
            boolean hit = GameUtil.rectOverlaps(posX + hitBox[0], posY + hitBox[1], posX + hitBox[2], posY + hitBox[3], other.posX + other.hitBox[0], other.posY + other.hitBox[1], other.posX + other.hitBox[2], other.posY + other.hitBox[3]);

            if (ignoreState)
            {
                return hit;
            }
            else
            {
                return state == other.state && hit;
            }
        }
    }

    /**
     * like collidesWith, but uses this sprite's attack box against the other's hit box.
     */
    public boolean attackHits(Sprite other, boolean ignoreState)
    {
        if (other == null)
        {
            return false;
        }
        else
        {
            boolean hit = GameUtil.rectOverlaps(posX + attackBox[0], posY + attackBox[1], posX + attackBox[2], posY + attackBox[3], other.posX + other.hitBox[0], other.posY + other.hitBox[1], other.posX + other.hitBox[2], other.posY + other.hitBox[3]);

            if (ignoreState)
            {
                return hit;
            }
            else
            {
                return state == other.state && hit;
            }
        }
    }

    /**
     * flag bit 32 gives a speed of 8, then the state is set from the terrain under the hit box.
     */
    public void setup()
    {
        if ((flags & 32) != 0)
        {
            speed = 8;
        }

        applyTerrainEffect();
    }

    /**
     * the player reads input each tick, while every other sprite only checks whether it touches
     * the player.
     */
    public void act()
    {
        if (this == game.player)
        {
            handleInput();
            return;
        }

        checkTriggers();
    }

    /**
     * the body overlap and the attack overlap are tested separately, so a single call can run
     * phase 4 and then phase 5; type and kind are written into the scene just before each run.
     */
    public void checkTriggers()
    {
        if (collidesWith(game.player, true))
        {
            game.inputX = type;
            game.inputY = kind;
            game.runPhase(4);
        }

        if (attackHits(game.player, true))
        {
            game.inputX = type;
            game.inputY = kind;
            game.runPhase(5);
        }

        // a stopOnEnd sprite deactivates after its animation has reached the end at least once.
        if (stopOnEnd && animationEnded)
        {
            active = false;
        }
    }

    /**
     * collisions are resolved against the velocity from the previous tick, because update has
     * already applied it; only then is velocity cleared and rebuilt from the keys.
     */
    public void handleInput()
    {
        resolveTileCollision();
        resolveCollisions();
        velX = 0;
        velY = 0;

        // direction keys are checked in a fixed priority, both newly pressed and held: the first
        // key moves up, then down, then left, then right, so only one axis moves per tick.
        if (!GameCanvas.isKeyPressedThisFrame(1) && !GameCanvas.isKeyHeld(1))
        {
            if (!GameCanvas.isKeyPressedThisFrame(16) && !GameCanvas.isKeyHeld(16))
            {
                if (!GameCanvas.isKeyPressedThisFrame(64) && !GameCanvas.isKeyHeld(64))
                {
                    if (!GameCanvas.isKeyPressedThisFrame(4) && !GameCanvas.isKeyHeld(4))
                    {
                        // the two soft-key menus are blocked while GameEngine.stageIndex is 0.
                        if (GameCanvas.isKeyPressedThisFrame(4096) && GameEngine.stageIndex != 0)
                        {
                            useItemMenu();
                        }
                        else if (GameCanvas.isKeyPressedThisFrame(8192) && GameEngine.stageIndex != 0)
                        {
                            showMainMenu();
                        }
                        else if (GameCanvas.isCancelPressed())
                        {
                            // interaction: every object found just outside the facing edge gets
                            // its index, type and animation written to Scene.instance before phase
                            // 9 runs.
                            findHitTargets();

                            // findHitTargets fills the array from the front and marks the rest -1,
                            // so negative entries are skipped.
                            for (int i = 0; i < hitTargets.length; ++i)
                            {
                                if (hitTargets[i] >= 0)
                                {
                                    Scene.instance.inputY = hitTargets[i];
                                    Scene.instance.inputX = Scene.instance.objects[hitTargets[i]].type;
                                    Scene.instance.score = Scene.instance.objects[hitTargets[i]].animation;
                                    Scene.instance.runPhase(9);

                                    if (Scene.instance.objects[hitTargets[i]].type == 9)
                                    {
                                        // a non-negative result is treated as an item id and one
                                        // unit of it is added to the bag; a negative result shows
                                        // the empty message instead.
                                        int rolled = Monster.rollRandomSkill(GameEngine.resourceTable[7]);

                                        if (rolled >= 0)
                                        {
                                            Painter.showDialog(GameCanvas.instance.getBufferGraphics(), "发现" + ItemStack.getNameById(rolled) + "x1");
                                            ItemStack.addItem(rolled, 1);
                                        }
                                        else
                                        {
                                            Painter.showDialog(GameCanvas.instance.getBufferGraphics(), "这个箱子是空的。");
                                        }

                                        // after being opened, the object is parked at x = -999.
                                        Scene.instance.objects[hitTargets[i]].posX = -999;
                                    }
                                }
                            }
                        }
                        else if (!GameCanvas.isFireHeld())
                        {
                            // returns to the standing pose of the same facing and block, for
                            // example row 13 gives 8 + 13 % 4 = 9 and row 6 gives 0 + 2 = 2.
                            setAnimation((animation >> 3 << 3) + animation % 4, false);

                            if (GameCanvas.isKeyPressedThisFrame(8)) {}
                        }
                    }
                    else
                    {
                        velY = 0;
                        velX = speed;
                        looping = true;

                        // state 8 selects the walking rows in the second block of 8 (12 to 15);
                        // otherwise rows 4 to 7 are used.
                        if (state == 8)
                        {
                            setAnimation(15, false);
                        }
                        else
                        {
                            setAnimation(7, false);
                        }
                    }
                }
                else
                {
                    velY = 0;
                    velX = -speed;
                    looping = true;

                    if (state == 8)
                    {
                        setAnimation(14, false);
                    }
                    else
                    {
                        setAnimation(6, false);
                    }
                }
            }
            else
            {
                velX = 0;
                velY = speed;
                looping = true;

                if (state == 8)
                {
                    setAnimation(13, false);
                }
                else
                {
                    setAnimation(5, false);
                }
            }
        }
        else
        {
            velX = 0;
            velY = -speed;
            looping = true;

            if (state == 8)
            {
                setAnimation(12, false);
            }
            else
            {
                setAnimation(4, false);
            }
        }
    }

    /**
     * collects the indices of same-layer objects whose hit box holds either of two probe points,
     * using the facing taken from animation % 4.
     */
    private void findHitTargets()
    {
        int idx;

        // the array is kept sized to the scene's object count, which is also the most objects that
        // can be found, since each object is added at most once.
        if (hitTargets == null || hitTargets.length != Scene.instance.objectCount)
        {
            hitTargets = null;
            hitTargets = new short[Scene.instance.objectCount];
        }

        for (idx = 0; idx < hitTargets.length; ++idx)
        {
            hitTargets[idx] = -1;
        }

        Object unusedObj = null;
        int left = posX + hitBox[0];
        int top = posY + hitBox[1];
        int right = posX + hitBox[2];
        int bottom = posY + hitBox[3];
        // the facing matches the walking rows set in handleInput: 0 up, 1 down, 2 left, 3 right.
        byte facing = (byte)(animation % 4);
        int px1;
        int py1;
        int px2;
        int py2;

        // two probe points just outside the edge the sprite is facing
        if (facing == 0)
        {
            px1 = left;
            py1 = top - 4;
            px2 = right;
            py2 = top - 4;
        }
        else if (facing == 1)
        {
            px1 = left;
            py1 = bottom + 4;
            px2 = right;
            py2 = bottom + 4;
        }
        else if (facing == 2)
        {
            // for a left facing with hit box left 100, top 40 and bottom 56, the probes are (96,
            // 40) and (96, 56).
            px1 = left - 4;
            py1 = top;
            px2 = left - 4;
            py2 = bottom;
        }
        else
        {
            px1 = right + 4;
            py1 = top;
            px2 = right + 4;
            py2 = bottom;
        }

        Object unusedOther = null;
        int spareLeft = 0;
        int spareTop = 0;
        int spareRight = 0;
        int spareBottom = 0;
        int hitCount = 0;

        for (int i = 0; i < Scene.instance.objectCount; ++i)
        {
            Sprite other = Scene.instance.objects[i];

            if (other != null && other != this && other.layer == layer)
            {
                int ox1 = other.posX + other.hitBox[0];
                int oy1 = other.posY + other.hitBox[1];
                int ox2 = other.posX + other.hitBox[2];
                int oy2 = other.posY + other.hitBox[3];

                // the else-if stops an object that holds both probe points from being listed
                // twice.
                if (px1 >= ox1 && px1 <= ox2 && py1 >= oy1 && py1 <= oy2)
                {
                    hitTargets[hitCount++] = (short)i;
                }
                else if (px2 >= ox1 && px2 <= ox2 && py2 >= oy1 && py2 <= oy2)
                {
                    hitTargets[hitCount++] = (short)i;
                }
            }

            Object unusedTail = null;
        }
    }

    /**
     * dispatches on the chosen index of boostMenu; a cancelled, negative choice fails every test
     * and does nothing.
     */
    private void useItemMenu()
    {
        Painter.setCenteredArea(4, 6);
        int choice = Painter.selectItem(GameCanvas.instance.getBufferGraphics(), boostMenu);

        if (choice == 0)
        {
            // choices 0, 2 and 3 first check a GameEngine value and show a message (17, 18 or 19)
            // instead of offering the purchase when the check fails.
            if (GameEngine.soundLevel >= 4)
            {
                ShopDialog.showMessage(17);
            }
            else
            {
                ShopDialog.confirmPurchase(13, 0);
            }
        }
        else if (choice == 1)
        {
            ShopDialog.confirmPurchase(6, 0);
        }
        else if (choice == 2)
        {
            if (GameEngine.maxValue >= 50)
            {
                ShopDialog.showMessage(18);
            }
            else
            {
                ShopDialog.confirmPurchase(18, 0);
            }
        }
        else if (choice == 3)
        {
            if (GameEngine.rows != 4)
            {
                ShopDialog.showMessage(19);
            }
            else
            {
                ShopDialog.confirmPurchase(11, 0);
            }
        }
        else if (choice != 4)
        {
            // index 5 lists 27 fixed item ids, shows their names, and passes the selected position
            // to confirmPurchase with kind 4.
            if (choice == 5)
            {
                int unusedI = 0;
                Object unusedA = null;
                Object unusedB = null;
                Graphics graphics = GameCanvas.instance.getBufferGraphics();
                Object unusedC = null;
                Object unusedD = null;
                int unusedCount = 0;
                int[] itemIds = {5, 6, 7, 13, 14, 15, 21, 22, 23, 29, 30, 31, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 64};
                int length = itemIds.length;
                String[] names = new String[length];
                int[] prices = new int[length];

                for (int idx = 0; idx < length; ++idx)
                {
                    names[idx] = ItemStack.getNameById(itemIds[idx]);
                    // the ids are passed as the second array to selectIndexed alongside the names.
                    prices[idx] = itemIds[idx];
                }

                Painter.setCenteredArea(6, 8);
                int picked = Painter.selectIndexed(graphics, names, prices);

                if (picked >= 0 && ShopDialog.confirmPurchase(4, picked))
                {
                    int done = 1;
                }
            }
        }
        else
        {
            // only index 4 reaches this branch.
            ShopDialog.confirmPurchase(3, 0);
        }
    }

    /**
     * draws the cash box from resourceTable[85] above a six-entry menu, then opens the chosen
     * screen.
     */
    private void showMainMenu()
    {
        Painter.setCenteredArea(2, 6);
        Painter.drawBorder(GameCanvas.instance.getBufferGraphics(), 5, 10, 100, GameCanvas.fontHeight);
        Painter.drawText(GameCanvas.instance.getBufferGraphics(), "金钱：" + GameEngine.resourceTable[85], 5, 10);
        int choice = Painter.selectItem(GameCanvas.instance.getBufferGraphics(), homeMenu);

        if (choice == 0)
        {
            Monster.showStatusScreen();
        }
        else if (choice == 1)
        {
            showBag((Monster)null);
        }
        else if (choice == 2)
        {
            Monster.showBook();
        }
        else if (choice == 3)
        {
            drawQuestStatus();
        }
        else if (choice == 4)
        {
            showAchievements();
        }
        else if (choice == 5)
        {
            showOptions();
        }
    }

    /**
     * modal loop that redraws the main quest text and the current side quest every frame until the
     * menu key is pressed; the frame in which the key is seen is still drawn once.
     */
    private void drawQuestStatus()
    {
        GameCanvas canvas = GameCanvas.instance;
        Graphics graphics = canvas.getBufferGraphics();
        int lineHeight = GameCanvas.fontHeight;
        int textX = GameCanvas.centerX(10);
        int unusedI = 0;
        int leftX = GameCanvas.centerX(4);
        int rightX = GameCanvas.centerX(6);
        int done = 0;
        // quest state is read once on entry from resourceTable: 33 quest text index, 36 stage, 68
        // side quest type, 71 target id, 69 current count and 70 required count.
        int questIndex = GameEngine.resourceTable[33];
        int stage = GameEngine.resourceTable[36];
        int questType = GameEngine.resourceTable[68];
        int targetId = GameEngine.resourceTable[71];
        int have = GameEngine.resourceTable[69];
        int needed = GameEngine.resourceTable[70];
        String questLine = questText[questIndex];

        while (done == 0)
        {
            GameUtil.beginFrame();
            if (GameCanvas.isMenuPressed())
            {
                done = 1;
            }

            int top = 5;
            Painter.drawBorder(graphics, 5, top, GameCanvas.screenWidth - 10, lineHeight * 5);
            Painter.drawText(graphics, questTabs[0], leftX, top);
            int y = top + lineHeight;

            String line;

            // wrap the quest text every 10 characters
            for (line = questText[questIndex]; line.length() > 10; line = line.substring(10, line.length()))
            {
                // a 23-character line is drawn as 10, 10 and then 3 characters.
                Painter.drawText(graphics, line.substring(0, 10), textX, y);
                y += lineHeight;
            }

            Painter.drawText(graphics, line, textX, y);
            int afterText = y + lineHeight;
            Painter.drawBorder(graphics, 5, lineHeight * 5 + 15, GameCanvas.screenWidth - 10, lineHeight * 5);
            int tabY = lineHeight * 5 + 15;
            Painter.drawText(graphics, questTabs[1], rightX, tabY);
            int rowY = tabY + lineHeight;

            // side quest types: negative shows the no-quest text, 0 is collect, 1 is hunt, 2 is
            // synthesize and 3 is a challenge.
            if (questType < 0)
            {
                Painter.drawText(graphics, questTabs[2], textX, rowY);
            }
            else if (questType == 0)
            {
                // collect quests recount the item every frame and write the total back to
                // resourceTable[69], while hunt quests only show the stored count.
                have = ItemStack.sumAmountOfItem(targetId);
                GameEngine.resourceTable[69] = have;
                Painter.drawText(graphics, "收集R" + needed + "W个R" + ItemStack.getNameById(targetId) + "W", textX, rowY);
                Painter.drawText(graphics, "已经收集R" + have + "W个", textX, rowY + lineHeight);
            }
            else if (questType == 1)
            {
                Painter.drawText(graphics, "猎杀R" + needed + "W个R" + Monster.etyme[targetId] + "W", textX, rowY);
                Painter.drawText(graphics, "已经猎杀R" + have + "W个", textX, rowY + lineHeight);
            }
            else if (questType == 2)
            {
                // synthesize quests count occupied monster slots whose typeId matches the target
                // and store that count back as well.
                have = 0;

                for (int idx = 0; idx < Monster.monsterSlots.length; ++idx)
                {
                    if (Monster.monsterSlots[idx] != null && Monster.monsterSlots[idx].typeId == targetId)
                    {
                        ++have;
                    }
                }

                GameEngine.resourceTable[69] = have;
                Painter.drawText(graphics, "合成R" + needed + "W个R" + Monster.etyme[targetId] + "W", textX, rowY);
                Painter.drawText(graphics, "已经有R" + have + "W个", textX, rowY + lineHeight);
            }
            else if (questType == 3)
            {
                String label;

                // stage 37 selects the first challenge location label and any other stage selects
                // the second; a stored count of 1 marks the challenge as done.
                if (stage == 37)
                {
                    label = "去R轮回之塔W最底层挑战神兽";
                }
                else
                {
                    label = "去R安多尔神庙W最底层挑战神兽";
                }

                Painter.drawText(graphics, label, textX - 20, rowY);
                int afterLabel = rowY + lineHeight;

                if (have == 1)
                {
                    Painter.drawText(graphics, "挑战完成", textX, afterLabel);
                }
            }

            canvas.flushScreen();
            GameUtil.endFrame();
        }
    }

    /**
     * modal loop over six rows; the total of five resourceTable entries is computed once on entry
     * and also stored in GameEngine.totalScore for the score submenu.
     */
    public static void showAchievements()
    {
        GameCanvas canvas = GameCanvas.instance;
        Graphics graphics = canvas.getBufferGraphics();
        int lineHeight = GameCanvas.fontHeight;
        int done = 0;
        int total = GameEngine.resourceTable[41] + GameEngine.resourceTable[37] + GameEngine.resourceTable[38] + GameEngine.resourceTable[39] + GameEngine.resourceTable[40];
        GameEngine.totalScore = total;
        // row order is 41, 37, 38, 39, 40, matching achievementNames rows 0 to 4.
        int[] counts = { GameEngine.resourceTable[41], GameEngine.resourceTable[37], GameEngine.resourceTable[38], GameEngine.resourceTable[39], GameEngine.resourceTable[40]};
        int selected = 0;

        while (done == 0)
        {
            GameUtil.beginFrame();

            // left or up moves the selection back, right or down moves it forward, and the menu
            // key only ends the loop when no direction is held.
            if (!GameCanvas.isLeftHeld() && !GameCanvas.isUpHeld())
            {
                if (!GameCanvas.isRightHeld() && !GameCanvas.isDownHeld())
                {
                    if (GameCanvas.isMenuPressed())
                    {
                        done = 1;
                    }
                }
                else
                {
                    ++selected;
                }
            }
            else
            {
                --selected;
            }

            // adding 6 before the modulo keeps the index non-negative, so stepping back from 0
            // gives 5.
            selected = (selected + 6) % 6;

            if (GameCanvas.isCancelPressed())
            {
                // rows 0 to 4 show their description; row 5 has none and opens the alternate score
                // menu instead.
                if (selected != 5)
                {
                    Painter.setCenteredArea(10, 11);
                    Painter.drawMessage(graphics, achievementTexts[selected]);
                }
                else
                {
                    showQQScore(false);
                }
            }

            Painter.drawBorder(graphics, 5, 5, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 10);
            int titleX = (GameCanvas.screenWidth - GameCanvas.chineseCharWidth * 4) / 2;
            int titleY = 5;
            Painter.drawText(graphics, "成就系统", titleX, titleY);
            int textX = (GameCanvas.screenWidth - GameCanvas.chineseCharWidth * 10) / 2;
            int y2 = titleY + lineHeight;
            Painter.drawText(graphics, "这里记录了您在游戏中所", textX, y2);
            int y3 = y2 + lineHeight;
            Painter.drawText(graphics, "取得的所有成就，您目前", textX, y3);
            int y4 = y3 + lineHeight;
            Painter.drawText(graphics, "取得的总成就积分为：", textX, y4);
            int y5 = y4 + lineHeight;
            // integer division by 78, so a total of 500 shows 6.
            Painter.drawTextColored(graphics, "" + total + "(QQ积分:" + (total / 78) + ")", textX + GameCanvas.chineseCharWidth * 2, y5, Painter.selectedTextColor, Painter.shadowColor);
            int rowY = y5 + lineHeight;
            int valueX = textX + GameCanvas.chineseCharWidth * 5;

            for (int idx = 0; idx < 6; ++idx)
            {
                if (selected != idx)
                {
                    Painter.drawText(graphics, achievementNames[idx], textX, rowY);
                }
                else
                {
                    Painter.drawTextColored(graphics, achievementNames[idx], textX, rowY, Painter.selectedTextColor, Painter.shadowColor);
                }

                // row 5 has no count because counts has only five entries.
                if (idx < 5)
                {
                    Painter.drawTextColored(graphics, "" + counts[idx], valueX, rowY, Painter.selectedTextColor, Painter.shadowColor);
                }

                rowY += lineHeight;
            }

            canvas.flushScreen();
            GameUtil.endFrame();
        }
    }

    /**
     * the sound entry's label is refreshed first so the menu shows the action that applies right
     * now.
     */
    private void showOptions()
    {
        if (GameUtil.soundEnabled)
        {
            saveMenu[3] = "关闭音乐";
        }
        else
        {
            saveMenu[3] = "打开音乐";
        }

        Painter.setCenteredArea(4, 5);
        int choice = Painter.selectItem(GameCanvas.instance.getBufferGraphics(), saveMenu);

        if (choice == 0)
        {
            // saving writes both slot 1 and slot 2.
            GameEngine.saveGame(1);
            GameEngine.saveGame(2);
            Painter.showDialog(GameCanvas.instance.getBufferGraphics(), "保存完毕。");
        }
        else if (choice == 1)
        {
            GameEngine.loadGame();
            GameEngine.restartLevel();
        }
        else if (choice == 2)
        {
            showAbout();
        }
        else if (choice == 3)
        {
            // toggles sound, then either restarts the current track with its loop setting or stops
            // music.
            GameUtil.soundEnabled = !GameUtil.soundEnabled;

            if (GameUtil.soundEnabled)
            {
                GameUtil.playMusic(GameUtil.musicTrack, GameUtil.musicLoop);
            }
            else
            {
                GameUtil.stopMusic();
            }
        }
        else if (choice == 4)
        {
            // setting stageIndex to 0 before restarting returns to the first stage.
            GameEngine.stageIndex = 0;
            GameEngine.restartLevel();
        }
    }

    /**
     * counts non-negative entries of caughtFlags; showCaughtPets relies on this to size its id
     * array.
     */
    private static int countCaught()
    {
        int count = 0;

        for (int idx = 0; idx < caughtFlags.length; ++idx)
        {
            if (caughtFlags[idx] >= 0)
            {
                ++count;
            }
        }

        return count;
    }

    /**
     * shows the help text and then the contact text as two dialogs in a row.
     */
    public static void showAbout()
    {
        Painter.showDialog(GameCanvas.instance.getBufferGraphics(), "战火重燃，魔兽肆虐，芙莉尔的女神前往异世界寻找预言中的救世主……|李奥，一名再普通不过的少年，阴差阳错地被女神带到芙莉尔大陆，从此展开了他作为救世主的奇幻征程。|操作说明：|上（2键）：菜单向上/角色向上移动|下（8键）：菜单向下/角色向下移动|左（4键）：菜单向左/角色向左移动|右（6键）：菜单向右/角色向右移动|中（5键）：确定/对话|左软键：取消/游戏中调出特殊消费菜单|右软键：确定/游戏中调出系统菜单");
        Painter.showDialog(GameCanvas.instance.getBufferGraphics(), "客服电话:|000-00000000|客服邮箱:|service@support.example");
    }

    /**
     * offers score options; primary picks the four-entry menu, and the alternate one is remapped
     * onto the same indices, so 0 is query, 1 upload, 2 opening the external page and 3 the
     * exchange rules.
     */
    public static void showQQScore(boolean primary)
    {
        Object unusedObj = null;
        String[] menu;

        if (primary)
        {
            menu = qqScoreMenu;
        }
        else
        {
            menu = qqScoreAltMenu;
        }

        Painter.setCenteredArea(6, 4);
        // the alternate index 3 shifts to 4, which matches no action and returns, as does a
        // cancelled negative choice.
        int choice = Painter.selectItem(GameEngine.graphics, menu);

        // the alternate menu has no query entry, so shift it onto the primary indices
        if (!primary && choice >= 0)
        {
            ++choice;
        }

        if (choice == 0)
        {
            // shows GameEngine.totalScore and that value divided by 78, using integer division.
            Painter.showDialog(GameEngine.graphics, "你当前的积分是R" + GameEngine.totalScore + "W (QQ积分R" + (GameEngine.totalScore / 78) + "W)。");
        }

        // this is a new if, not an else-if, so after the query dialog choice 0 drops into the
        // final else branch and returns.
        if (choice == 1)
        {
            Painter.showDialog(GameEngine.graphics, "免费上传（不含通信费）QQ游戏积分，挑战QQ手游PK台， PK英雄榜，赢取大奖！");

            // the second confirmation appears only when the platform check passes.
            if (PlatformInfo.hasQqPlatform())
            {
                Painter.showDialog(GameEngine.graphics, "恭喜您，积分已成功上传！提示：可查看自己的QQ游戏积分排名，点击“QQ手游PK台”");
            }
        }
        else if (choice == 2)
        {
            try
            {
                ((MIDlet)GameMIDlet.instance).platformRequest("http://forum.example");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if (choice != 3)
            {
                return;
            }

            Painter.showDialog(GameEngine.graphics, "游戏最高积分780分（100QQ游戏积分）每78点游戏成就积分兑换1点QQ游戏积分。");
        }
    }

    /**
     * both paths open the external page and then destroy the MIDlet; with confirm true the player
     * must agree first, and both save slots are written before leaving; exceptions are swallowed.
     */
    public static void exitGame(boolean confirm)
    {
        if (confirm)
        {
            if (Painter.confirm(GameCanvas.instance.getBufferGraphics(), "将关闭游戏跳转到游戏论坛，是否存盘跳转？"))
            {
                GameEngine.saveGame(1);
                GameEngine.saveGame(2);
                Painter.showDialog(GameCanvas.instance.getBufferGraphics(), "保存完毕。");

                try
                {
                    ((MIDlet)GameMIDlet.instance).platformRequest("http://forum.example");
                    GameMIDlet.instance.destroyApp(true);
                }
                catch (Exception e) {}
            }
        }
        else
        {
            try
            {
                ((MIDlet)GameMIDlet.instance).platformRequest("http://forum.example");
                GameMIDlet.instance.destroyApp(true);
            }
            catch (Exception e) {}
        }
    }

    /**
     * a two-entry menu: buy lists the caught entries and sell opens the inventory.
     */
    public static void showShop()
    {
        Painter.setCenteredArea(2, 2);
        int choice = Painter.selectItem(GameCanvas.instance.getBufferGraphics(), shopActions);

        if (choice == 0)
        {
            showCaughtPets();
        }
        else if (choice == 1)
        {
            showInventory();
        }
    }

    /**
     * sell screen: merges bag slots by item id into rows, shows each row's sell price and count,
     * and sells the selected row on confirm; it returns when the bag is empty or on the menu key.
     */
    public static void showInventory()
    {
        GameCanvas canvas = GameCanvas.instance;
        Graphics graphics = canvas.getBufferGraphics();
        int lineHeight = GameCanvas.fontHeight;
        int chineseW = GameCanvas.chineseCharWidth;
        int letterW = GameCanvas.letterWidth;
        int x = 5;
        int y = 5;
        int width = 230;
        int height = 310;
        int headerY = y + lineHeight + lineHeight;
        // column x positions come from the character width, so the price column starts 6
        // characters plus 3 pixels in.
        int colPrice = x + chineseW * 6 + 3;
        int colOwn = x + chineseW * 8 + 8;
        String[] headers = {"名称", "卖价", "拥有", "现金 "};
        int scroll = 0;
        boolean rebuild = true;
        int[] ids = null;
        int[] counts = null;

        while (true)
        {
            GameUtil.beginFrame();
            // the distinct count is re-read every frame, and an empty bag shows message 22 and
            // leaves at once.
            int rows = ItemStack.countDistinctItems();

            if (rows <= 0)
            {
                ShopDialog.showMessage(22);
                return;
            }

            // the id and count arrays are rebuilt only on entry and after a sale, and the
            // selection is reset to the top each time.
            if (rebuild)
            {
                Object unusedA = null;
                Object unusedB = null;
                ids = new int[rows];
                counts = new int[rows];
                int distinct = 0;
                int[] slotIds = new int[ItemStack.slots.length];
                int[] slotAmounts = new int[ItemStack.slots.length];

                for (int slot = 0; slot < ItemStack.slots.length; ++slot)
                {
                    if (ItemStack.slots[slot] != null)
                    {
                        slotIds[slot] = ItemStack.slots[slot].itemId;
                        slotAmounts[slot] = ItemStack.slots[slot].amount;
                    }
                    else
                    {
                        // empty slots are marked -1 so the merge pass skips them.
                        slotIds[slot] = -1;
                        slotAmounts[slot] = 0;
                    }
                }

                int sentinel = -1;

                // merge slots holding the same item into one row
                for (int current = 0; current < slotIds.length; ++current)
                {
                    // slots [A x3, empty, B x1, A x2] merge into rows A 5 and B 1.
                    if (slotIds[current] != -1)
                    {
                        ids[distinct] = slotIds[current];
                        counts[distinct] = slotAmounts[current];
                        int id = slotIds[current];
                        slotIds[current] = -1;

                        // the current slot has already been cleared to -1, so starting the scan at
                        // current does not count it twice.
                        for (int later = current; later < slotIds.length; ++later)
                        {
                            if (slotIds[later] == id)
                            {
                                counts[distinct] += slotAmounts[later];
                                slotIds[later] = -1;
                                slotAmounts[later] = 0;
                            }
                        }

                        ++distinct;
                    }
                }

                rebuild = false;
                scroll = 0;
            }

            Painter.drawBorder(graphics, x, y, width, height);
            graphics.setColor(Painter.shadowColor);
            Painter.drawText(graphics, headers[3] + GameEngine.resourceTable[85], x, y);
            Painter.drawText(graphics, headers[0], x, y + lineHeight);
            Painter.drawText(graphics, headers[1], colPrice, y + lineHeight);
            Painter.drawText(graphics, headers[2], colOwn, y + lineHeight);
            int listY = headerY;
            GameCanvas.pushClip(graphics, x, listY, width, height - listY);

            // once the selection passes row 5 the list shifts up by whole rows, so the selected
            // row stays in the sixth visible position.
            if (scroll > 5)
            {
                listY -= (scroll - 5) * lineHeight;
            }

            for (int row = 0; row < rows; ++row)
            {
                // rows scrolled far above the list are not drawn, and drawing stops once a row
                // starts below the screen.
                if (listY > -30)
                {
                    if (row == scroll)
                    {
                        graphics.setColor(Painter.selectedColor);
                        graphics.fillRect(x, listY, width, lineHeight);
                        Painter.drawTextColored(graphics, ItemStack.getNameById(ids[row]), x, listY, Painter.selectedTextColor, Painter.shadowColor);
                        // the sell price is a quarter of the base value using integer division, so
                        // a base of 30 shows 7.
                        Painter.drawTextColored(graphics, "" + ItemStack.getBaseValue(ids[row]) / 4, colPrice, listY, Painter.selectedTextColor, Painter.shadowColor);
                        Painter.drawTextColored(graphics, "" + counts[row], colOwn, listY, Painter.selectedTextColor, Painter.shadowColor);
                    }
                    else
                    {
                        Painter.drawText(graphics, ItemStack.getNameById(ids[row]), x, listY);
                        Painter.drawText(graphics, "" + ItemStack.getBaseValue(ids[row]) / 4, colPrice, listY);
                        Painter.drawText(graphics, "" + counts[row], colOwn, listY);
                    }
                }

                listY += lineHeight;

                if (listY > GameCanvas.screenHeight)
                {
                    break;
                }
            }

            GameCanvas.popClip(graphics);

            if (GameCanvas.isUpHeld() || GameCanvas.isLeftHeld())
            {
                // adding rows - 1 wraps the selection from the top row to the bottom row.
                scroll = (scroll + rows - 1) % rows;
            }
            else if (GameCanvas.isDownHeld() || GameCanvas.isRightHeld())
            {
                scroll = (scroll + 1) % rows;
            }
            else
            {
                if (GameCanvas.isMenuPressed())
                {
                    return;
                }

                if (GameCanvas.isCancelPressed())
                {
                    // opens the quantity dialog for the selected row and forces a rebuild
                    // afterwards, whether or not anything was sold.
                    sellItem(ids[scroll], counts[scroll]);
                    rebuild = true;
                }
            }

            canvas.flushScreen();
            GameUtil.endFrame();
        }
    }

    /**
     * quantity dialog for selling one item; a negative id shows message 3 and returns without
     * opening it.
     */
    public static void sellItem(int itemId, int available)
    {
        GameCanvas canvas = GameCanvas.instance;
        Graphics graphics = canvas.getBufferGraphics();

        if (itemId < 0)
        {
            ShopDialog.showMessage(3);
            return;
        }

        int qty = 1;
        int x = 10;
        int y = 10;
        int lineHeight = GameCanvas.fontHeight;
        int chineseW = GameCanvas.chineseCharWidth;
        int letterW = GameCanvas.letterWidth;
        int valueX = x + chineseW * 2 + 15;
        int valueW = chineseW * 7;
        int boxH = lineHeight * 3;
        int spareX = valueX;
        int qtyY = y + lineHeight + 15;
        int spareA = 100;
        int spareB = 100;

        while (true)
        {
            GameUtil.beginFrame();
            Painter.drawBorder(graphics, x, y, chineseW * 2, lineHeight);
            Painter.drawText(graphics, "卖出", x, y);
            Painter.drawBorder(graphics, valueX, y, valueW, boxH);
            Painter.drawText(graphics, ItemStack.getNameById(itemId), valueX, y);
            Painter.drawText(graphics, qty + "/" + available, valueX, y + lineHeight);
            // the quantity is multiplied before dividing by 4, so selling 3 of an item with base
            // 10 gives 30 / 4 = 7, not 3 * 2.
            Painter.drawText(graphics, "获金 " + qty * ItemStack.getBaseValue(itemId) / 4, valueX, y + lineHeight + lineHeight);

            if (GameCanvas.isUpHeld() || GameCanvas.isLeftHeld())
            {
                // the quantity cycles from 0 to available with wrap-around; for available 3, down
                // goes 1, 2, 3, 0, 1 and up from 0 goes to 3.
                qty = (qty + available) % (available + 1);
            }
            else if (GameCanvas.isDownHeld() || GameCanvas.isRightHeld())
            {
                qty = (qty + 1) % (available + 1);
            }
            else
            {
                if (GameCanvas.isMenuPressed())
                {
                    return;
                }

                // a quantity of 0 can be confirmed, which removes nothing and adds 0 to
                // resourceTable[85].
                if (GameCanvas.isCancelPressed() && qty <= available)
                {
                    ItemStack.removeItem(itemId, qty);
                    int gained = qty * ItemStack.getBaseValue(itemId) / 4;
                    Painter.showDialog(graphics, "获得金钱" + gained);
                    GameEngine.resourceTable[85] += gained;
                    return;
                }
            }

            canvas.flushScreen();
            GameUtil.endFrame();
        }
    }

    /**
     * buy screen: lists the non-negative caughtFlags entries as item ids at their full base price
     * and opens a view or buy menu for the selected row.
     */
    public static void showCaughtPets()
    {
        GameCanvas canvas = GameCanvas.instance;
        Graphics graphics = canvas.getBufferGraphics();
        int caught = countCaught();
        int[] ids = new int[caught];
        int n = 0;

        // the id array has exactly countCaught() entries, because both loops use the same
        // non-negative test.
        for (int idx = 0; idx < caughtFlags.length; ++idx)
        {
            if (caughtFlags[idx] >= 0)
            {
                ids[n++] = caughtFlags[idx];
            }
        }

        int lineHeight = GameCanvas.fontHeight;
        int chineseW = GameCanvas.chineseCharWidth;
        int letterW = GameCanvas.letterWidth;
        int x = 5;
        int y = 5;
        int width = GameCanvas.screenWidth - 10;
        int height = GameCanvas.screenHeight - 10;
        int headerY = y + lineHeight + lineHeight;
        int colPrice = x + chineseW * 6 + 3;
        int colOwn = x + chineseW * 8 + 8;
        String[] headers = {"名称", "价格", "现金 "};
        String[] actions = {"查看", "购买"};
        int selected = 0;

        while (true)
        {
            GameUtil.beginFrame();
            Painter.drawBorder(graphics, x, y, width, height);
            graphics.setColor(Painter.shadowColor);
            Painter.drawText(graphics, headers[2] + GameEngine.resourceTable[85], x, y);
            Painter.drawText(graphics, headers[0], x, y + lineHeight);
            Painter.drawText(graphics, headers[1], colPrice, y + lineHeight);
            int listY = headerY;
            GameCanvas.pushClip(graphics, x, listY, width, height - listY);

            // scrolls like the inventory list, keeping the selection in the sixth visible row once
            // it passes row 5.
            if (selected > 5)
            {
                listY -= (selected - 5) * lineHeight;
            }

            for (int row = 0; row < caught; ++row)
            {
                if (row == selected)
                {
                    graphics.setColor(Painter.selectedColor);
                    graphics.fillRect(x, listY, width, lineHeight);
                    Painter.drawTextColored(graphics, ItemStack.getNameById(ids[row]), x, listY, Painter.selectedTextColor, Painter.shadowColor);
                    // buying uses the full base value, while selling in showInventory and sellItem
                    // pays a quarter of it.
                    Painter.drawTextColored(graphics, "" + ItemStack.getBaseValue(ids[row]), colPrice, listY, Painter.selectedTextColor, Painter.shadowColor);
                }
                else
                {
                    Painter.drawText(graphics, ItemStack.getNameById(ids[row]), x, listY);
                    Painter.drawText(graphics, "" + ItemStack.getBaseValue(ids[row]), colPrice, listY);
                }

                listY += lineHeight;
            }

            GameCanvas.popClip(graphics);

            if (GameCanvas.isUpHeld() || GameCanvas.isLeftHeld())
            {
                selected = (selected + caught - 1) % caught;
            }
            else if (GameCanvas.isDownHeld() || GameCanvas.isRightHeld())
            {
                selected = (selected + 1) % caught;
            }
            else
            {
                if (GameCanvas.isMenuPressed())
                {
                    Object unusedObj = null;
                    return;
                }

                if (GameCanvas.isCancelPressed())
                {
                    Painter.setCenteredArea(2, 2);
                    int action = Painter.selectItem(graphics, actions);

                    if (action == 0)
                    {
                        showItemInfo(ids[selected]);
                    }
                    else if (action == 1)
                    {
                        buyItem(ids[selected]);
                    }
                }
            }

            canvas.flushScreen();
            GameUtil.endFrame();
        }
    }

    /**
     * one dialog with the item's name and description joined by a |.
     */
    public static void showItemInfo(int itemId)
    {
        Painter.showDialog(GameCanvas.instance.getBufferGraphics(), ItemStack.getNameById(itemId) + "|" + ItemStack.getDescriptionById(itemId));
    }

    /**
     * quantity dialog for buying: the quantity cycles from 0 to 9, and the cost shown is quantity
     * times base value.
     */
    private static void buyItem(int itemId)
    {
        GameCanvas canvas = GameCanvas.instance;
        Graphics graphics = canvas.getBufferGraphics();
        int qty = 1;
        int maxQty = 10;
        int x = 10;
        int y = 10;
        int lineHeight = GameCanvas.fontHeight;
        int chineseW = GameCanvas.chineseCharWidth;
        int letterW = GameCanvas.letterWidth;
        int valueX = x + chineseW * 2 + 15;
        int valueW = chineseW * 7;
        int boxH = lineHeight * 3;
        int spareX = valueX;
        int spareY = y + boxH + 15;

        while (true)
        {
            GameUtil.beginFrame();
            Painter.drawBorder(graphics, x, y, chineseW * 2, lineHeight);
            Painter.drawText(graphics, "购买", x, y);
            Painter.drawBorder(graphics, valueX, y, valueW, boxH);
            Painter.drawText(graphics, ItemStack.getNameById(itemId), valueX, y);
            // the displayed upper limit is maxQty - 1, the largest quantity the modulo allows.
            Painter.drawText(graphics, " < " + qty + "/" + (maxQty - 1) + " > ", valueX, y + lineHeight);

            if (GameEngine.resourceTable[85] >= qty * ItemStack.getBaseValue(itemId))
            {
                Painter.drawText(graphics, "花费 " + qty * ItemStack.getBaseValue(itemId), valueX, y + lineHeight + lineHeight);
            }
            else
            {
                // an unaffordable cost is drawn in red, 0xFF0000.
                Painter.drawTextColored(graphics, "花费 " + qty * ItemStack.getBaseValue(itemId), valueX, y + lineHeight + lineHeight, 16711680, Painter.shadowColor);
            }

            if (GameCanvas.isUpHeld() || GameCanvas.isLeftHeld())
            {
                // adding maxQty - 1 wraps 0 back to 9.
                qty = (qty + maxQty - 1) % maxQty;
            }
            else if (GameCanvas.isDownHeld() || GameCanvas.isRightHeld())
            {
                qty = (qty + 1) % maxQty;
            }
            else
            {
                if (GameCanvas.isMenuPressed())
                {
                    return;
                }

                // confirming a cost above cash shows message 2 and keeps the dialog open.
                if (GameCanvas.isCancelPressed() && GameEngine.resourceTable[85] < qty * ItemStack.getBaseValue(itemId))
                {
                    ShopDialog.showMessage(2);
                }
                else if (GameCanvas.isCancelPressed() && GameEngine.resourceTable[85] >= qty * ItemStack.getBaseValue(itemId))
                {
                    // 背包放不下的不收钱
                    int before = ItemStack.sumAmountOfItem(itemId);
                    ItemStack.addItem(itemId, qty);
                    // the charge is the increase in the owned amount, so if 5 are requested but
                    // the count only rises from 2 to 5, the price is 3 times the base value.
                    GameEngine.resourceTable[85] -= (ItemStack.sumAmountOfItem(itemId) - before) * ItemStack.getBaseValue(itemId);
                    return;
                }
            }

            canvas.flushScreen();
            GameUtil.endFrame();
        }
    }

    /**
     * bag screen: left and right pick a category, confirm opens the list of its items, and each
     * item can be used on the given monster, viewed or dropped; it returns on the menu key or once
     * an item use sets Monster.itemUsedFlag.
     */
    public static void showBag(Monster monster)
    {
        GameCanvas canvas = GameCanvas.instance;
        Graphics graphics = GameCanvas.instance.getBufferGraphics();
        int done = 0;
        int lineHeight = GameCanvas.fontHeight;
        int spareA = 10;
        int category = 0;
        String[] names = null;
        int[] ids = null;
        Object unusedObj = null;
        int count = 0;
        boolean refresh = true;

        while (done == 0)
        {
            GameUtil.beginFrame();

            if (!GameCanvas.isLeftHeld() && !GameCanvas.isUpHeld())
            {
                if (!GameCanvas.isRightHeld() && !GameCanvas.isDownHeld())
                {
                    if (GameCanvas.isMenuPressed())
                    {
                        done = 1;
                    }
                }
                else
                {
                    ++category;
                    refresh = true;
                }
            }
            else
            {
                --category;
                refresh = true;
            }

            // adding the length before the modulo wraps the category in both directions.
            category = (category + itemCategories.length) % itemCategories.length;

            // the list holds one entry per matching slot, with the slot index stored in ids; an
            // empty category still gets one placeholder entry, but count stays 0, so confirm does
            // nothing.
            if (refresh)
            {
                refresh = false;
                int slotCount = ItemStack.countItemsOfCategory(category);

                if (slotCount == 0)
                {
                    slotCount = 1;
                }

                names = new String[slotCount];
                ids = new int[slotCount];
                count = 0;
                names[0] = "空";

                for (int idx = 0; idx < ItemStack.slots.length; ++idx)
                {
                    if (ItemStack.matchesCategory(category, ItemStack.slots[idx]))
                    {
                        names[count] = ItemStack.slots[idx].getName() + " x " + ItemStack.slots[idx].amount;
                        ids[count++] = idx;
                    }
                }
            }

            if (GameCanvas.isCancelPressed() && count > 0)
            {
                int pick = 0;

                // the item list reopens after each action until it is cancelled with a negative
                // pick.
                while (pick >= 0)
                {
                    Painter.drawBorder(graphics, 5, 5, GameCanvas.screenWidth - 10, GameCanvas.fontHeight + 5);
                    String header = "背包空间[" + ItemStack.countAndPruneSlots() + "/" + GameEngine.maxValue + "]";
                    Painter.drawText(graphics, header, (GameCanvas.screenWidth - GameCanvas.font.stringWidth(header)) / 2, 7);
                    Painter.setAreaPreset(6);
                    // the returned value is used directly as an index into ItemStack.slots, the
                    // same kind of value stored in ids.
                    pick = Painter.selectIndexed(graphics, names, ids);

                    if (pick >= 0)
                    {
                        int spareFlag = 1;
                        int action = 0;
                        boolean changed = false;
                        ItemStack chosen = ItemStack.slots[pick];

                        // categories 1-3 cannot be used directly, so their menu starts at "view"
                        if (!ItemStack.matchesCategory(1, chosen) && !ItemStack.matchesCategory(2, chosen) && !ItemStack.matchesCategory(3, chosen))
                        {
                            Painter.setCenteredArea(2, 3);
                            action = Painter.selectItem(graphics, itemActions);
                        }
                        else
                        {
                            Painter.setCenteredArea(2, 2);
                            action = Painter.selectItem(graphics, equipActions);

                            // shifting maps the two-entry menu onto the three-entry actions, so
                            // its view (0) becomes 1 and its drop (1) becomes 2.
                            if (action >= 0)
                            {
                                ++action;
                            }
                        }

                        if (action == 0)
                        {
                            changed = Monster.addItemUse(ItemStack.slots[pick], monster);

                            // when an item use sets this flag, the whole bag screen returns, not
                            // just the list.
                            if (Monster.itemUsedFlag)
                            {
                                return;
                            }
                        }
                        else if (action == 1)
                        {
                            Painter.setAreaPreset(6);
                            Painter.drawMessage(graphics, ItemStack.slots[pick].getName() + "|" + ItemStack.slots[pick].getDescription());
                        }
                        else if (action == 2)
                        {
                            // dropping clears the slot outright, whatever amount it held.
                            ItemStack.slots[pick] = null;
                            changed = true;
                        }

                        // after a use or drop, the list for the current category is rebuilt
                        // without the placeholder, so an emptied category gets zero-length arrays.
                        if (changed)
                        {
                            Object unusedA = null;
                            Object unusedB = null;
                            int newSize = ItemStack.countItemsOfCategory(category);
                            names = new String[newSize];
                            ids = new int[newSize];
                            count = 0;

                            for (int idx = 0; idx < ItemStack.slots.length; ++idx)
                            {
                                if (ItemStack.matchesCategory(category, ItemStack.slots[idx]))
                                {
                                    names[count] = ItemStack.slots[idx].getName() + " x " + ItemStack.slots[idx].amount;
                                    ids[count++] = idx;
                                }
                            }
                        }
                    }
                }
            }

            // redraws the frame, the capacity header, the category column with the selection
            // highlighted, and at most 8 item names each frame.
            Painter.drawBorder(graphics, 15 + GameCanvas.chineseCharWidth * 2, 20 + lineHeight, GameCanvas.screenWidth - (20 + GameCanvas.chineseCharWidth * 2), lineHeight * 8);
            Painter.drawBorder(graphics, 5, 5, GameCanvas.screenWidth - 10, lineHeight + 5);
            String header = "背包空间[" + ItemStack.countAndPruneSlots() + "/" + GameEngine.maxValue + "]";
            Painter.drawText(graphics, header, (GameCanvas.screenWidth - GameCanvas.font.stringWidth(header)) / 2, 7);
            int catY = 20 + lineHeight;
            Painter.drawBorder(graphics, 5, catY, GameCanvas.chineseCharWidth * 2, lineHeight * itemCategories.length);

            for (int idx = 0; idx < itemCategories.length; ++idx)
            {
                if (category == idx)
                {
                    Painter.drawTextColored(graphics, itemCategories[idx], 5, catY, Painter.selectedTextColor, Painter.shadowColor);
                }
                else
                {
                    Painter.drawText(graphics, itemCategories[idx], 5, catY);
                }

                catY += lineHeight;
            }

            if (names != null)
            {
                Painter.setAreaPreset(6);

                for (int idx = 0; idx < 8; ++idx)
                {
                    if (idx < names.length && names[idx] != null)
                    {
                        Painter.drawText(graphics, names[idx], Painter.areaX, Painter.areaY + lineHeight * idx);
                    }
                }
            }

            canvas.flushScreen();
            GameUtil.endFrame();
        }
    }

    /**
     * returns the tile value under the hit box used as terrain: 8 when there is no map or tile
     * layer, 0 as soon as any covered cell is 0, and otherwise the last cell scanned, which is the
     * bottom-right covered cell.
     */
    private int terrainAt()
    {
        if (game.map != null && game.map.tileLayer != null)
        {
            int x1 = posX + hitBox[0];
            int x2 = posX + hitBox[2];
            int y1 = posY + hitBox[1];
            int y2 = posY + hitBox[3];
            // pixel edges become cell indices by integer division, then are clamped into the grid
            // so edges past the map read its border cells.
            int tx1 = x1 / game.map.tileWidth;
            int ty1 = y1 / game.map.tileHeight;
            int tx2 = x2 / game.map.tileWidth;
            int ty2 = y2 / game.map.tileHeight;
            byte tile = -1;
            int cx1;
            int cy1 = ty1;
            cx1 = tx1;
            cx1 = GameUtil.clamp(tx1, 0, game.map.cellsPerRow - 1);
            int cx2 = GameUtil.clamp(tx2, 0, game.map.cellsPerRow - 1);
            int cy1c = GameUtil.clamp(ty1, 0, game.map.cellsPerCol - 1);
            int cy2 = GameUtil.clamp(ty2, 0, game.map.cellsPerCol - 1);

            for (int tx = cx1; tx <= cx2; ++tx)
            {
                for (int ty = cy1c; ty <= cy2; ++ty)
                {
                    // the tile layer is row-major with cellsPerRow cells per row.
                    tile = game.map.tileLayer.byteData[ty * game.map.cellsPerRow + tx];

                    if (tile == 0)
                    {
                        return tile;
                    }
                }
            }

            return tile;
        }
        else
        {
            return 8;
        }
    }

    /**
     * maps terrain values to state: 8 and above gives (t - 8) * 2, so 9 gives 2; 4 to 7 gives (t -
     * 4) * 2, so 5 gives 2; anything below 4 leaves state as it is and returns false.
     */
    public boolean applyTerrainEffect()
    {
        int terrain = terrainAt();

        if (terrain >= 8)
        {
            state = (terrain - 8) * 2;
            return true;
        }
        else if (terrain >= 4)
        {
            state = (terrain - 4) * 2;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * pushes this sprite out of every same-layer object it overlaps, using its velocity sign on
     * each axis, and returns bits 1 up, 2 down, 4 left and 8 right for the sides that were
     * blocked.
     */
    public int resolveCollisions()
    {
        int hits = 0;
        int left = posX + hitBox[0] + velX;
        int top = posY + hitBox[1] + velY;
        int right = posX + hitBox[2] + velX;
        int bottom = posY + hitBox[3] + velY;
        int unused1 = 0;
        int unused2 = 0;
        int unused3 = 0;
        int unused4 = 0;
        Object placeholder = null;

        for (int idx = 0; idx < game.objectCount; ++idx)
        {
            Sprite other = game.objects[idx];

            // every slot below objectCount must hold a sprite; the sprite itself and its own
            // followers are skipped, so a trailing sprite never blocks the one it follows.
            if (other != this && other.source != this && other.layer == layer && collidesWith(other, true))
            {
                int oLeft = other.posX + other.hitBox[0];
                int oRight = other.posX + other.hitBox[2];
                int oTop = other.posY + other.hitBox[1];
                int oBottom = other.posY + other.hitBox[3];

                if (velX < 0)
                {
                    posX = oRight + 1 - hitBox[0];
                    hits |= 4;
                }

                if (velX > 0)
                {
                    // moving right into an object with left edge 200 and hitBox[2] 16 places posX
                    // at 200 - 1 - 16 = 183, so the right edge stops at 199.
                    posX = oLeft - 1 - hitBox[2];
                    hits |= 8;
                }

                if (velY < 0)
                {
                    posY = oBottom + 1 - hitBox[1];
                    hits |= 1;
                }

                if (velY > 0)
                {
                    posY = oTop - 1 - hitBox[3];
                    hits |= 2;
                }
            }
        }

        return hits;
    }

    /**
     * returns false as soon as any cell under the hit box holds 3, and true only when none does.
     */
    public boolean isBlocked()
    {
        int unusedFlag = 0;
        int left = posX + hitBox[0];
        int right = posX + hitBox[2];
        int top = posY + hitBox[1];
        int bottom = posY + hitBox[3];
        int tileLeft = left / game.map.tileWidth;
        int tileTop = top / game.map.tileHeight;
        int tileRight = right / game.map.tileWidth;
        int tileBottom = bottom / game.map.tileHeight;
        int minX = GameUtil.clamp(tileLeft, 0, game.map.cellsPerRow - 1);
        int maxX = GameUtil.clamp(tileRight, 0, game.map.cellsPerRow - 1);
        int minY = GameUtil.clamp(tileTop, 0, game.map.cellsPerCol - 1);
        int maxY = GameUtil.clamp(tileBottom, 0, game.map.cellsPerCol - 1);
        int blockFlag = 0;

        for (int x = minX; x <= maxX; ++x)
        {
            for (int y = minY; y <= maxY; ++y)
            {
                if (game.map.tileLayer.byteData[y * game.map.cellsPerRow + x] == 3)
                {
                    return false;
                }
            }

            if (blockFlag == 1)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * uses the velocity left from the last update to push the sprite out of wall cells and then,
     * if a nearby corner cell is passable, slides it sideways by whatever movement the pushback
     * took away.
     */
    public void resolveTileCollision()
    {
        int unusedFlag = 0;
        int left = posX + hitBox[0];
        int right = posX + hitBox[2];
        int top = posY + hitBox[1];
        int bottom = posY + hitBox[3];
        // the covered cell range is computed once, before any pushback, and the corner tests below
        // reuse it.
        int tileLeft = left / game.map.tileWidth;
        int tileTop = top / game.map.tileHeight;
        int tileRight = right / game.map.tileWidth;
        int tileBottom = bottom / game.map.tileHeight;
        int minX = GameUtil.clamp(tileLeft, 0, game.map.cellsPerRow - 1);
        int maxX = GameUtil.clamp(tileRight, 0, game.map.cellsPerRow - 1);
        int minY = GameUtil.clamp(tileTop, 0, game.map.cellsPerCol - 1);
        int maxY = GameUtil.clamp(tileBottom, 0, game.map.cellsPerCol - 1);
        int blocked = 0;

        // push the sprite out of wall tiles (value 3) and record the blocked sides
        for (int x = minX; x <= maxX; ++x)
        {
            for (int y = minY; y <= maxY; ++y)
            {
                if (game.map.tileLayer.byteData[y * game.map.cellsPerRow + x] == 3)
                {
                    if (x == minX && velX < 0)
                    {
                        // moving left with a wall in column 5 and a tile width of 16 puts the hit
                        // box's left edge at 96, the first pixel right of the wall.
                        posX = (x + 1) * game.map.tileWidth - hitBox[0];
                        blocked |= 4;
                    }

                    if (x == maxX && velX > 0)
                    {
                        // moving right places the right edge one pixel left of the wall column.
                        posX = x * game.map.tileWidth - hitBox[2] - 1;
                        blocked |= 8;
                    }

                    if (y == minY && velY < 0)
                    {
                        posY = (y + 1) * game.map.tileHeight - hitBox[1];
                        blocked |= 1;
                    }

                    if (y == maxY && velY > 0)
                    {
                        posY = y * game.map.tileHeight - hitBox[3] - 1;
                        blocked |= 2;
                    }
                }
            }
        }

        int unusedTile = -1;

        // when blocked, slide around the corner if the corner tile is passable
        if ((blocked & 4) != 0)
        {
            // a corner cell counts as passable if it is -1, or 8 while state is 0, or 9 while
            // state is 2, which are the tiles whose terrain gives those states; the same test
            // repeats for every corner below.
            byte tile = game.map.tileLayer.byteData[minY * game.map.cellsPerRow + minX];

            if (tile == -1 || state == 0 && tile == 8 || state == 2 && tile == 9)
            {
                // the slide is speed minus the horizontal progress kept this tick, so with speed 8
                // and no net movement after pushback it moves 8 pixels.
                posY -= speed - Math.abs(posX - prevX);
                // the cap stops the bottom edge at the last pixel row of the top covered row; for
                // a tile height of 16, minY 3 and hitBox[3] 15, posY cannot drop below 48.
                posY = Math.max((minY + 1) * game.map.tileHeight - hitBox[3] - 1, posY);
                return;
            }

            // if the top-left corner is solid, the bottom-left corner is tried, and the sprite
            // slides down instead.
            byte tile2 = game.map.tileLayer.byteData[maxY * game.map.cellsPerRow + minX];

            if (tile2 == -1 || state == 0 && tile2 == 8 || state == 2 && tile2 == 9)
            {
                posY += speed - Math.abs(posX - prevX);
                posY = Math.min(maxY * game.map.tileHeight - hitBox[1] + 1, posY);
                return;
            }
        }

        // the same pair of checks as for a left block, using the right column of the covered
        // cells.
        if ((blocked & 8) != 0)
        {
            byte tile = game.map.tileLayer.byteData[minY * game.map.cellsPerRow + maxX];

            if (tile == -1 || state == 0 && tile == 8 || state == 2 && tile == 9)
            {
                posY -= speed - Math.abs(posX - prevX);
                posY = Math.max((minY + 1) * game.map.tileHeight - hitBox[3] - 1, posY);
                return;
            }

            byte tile2 = game.map.tileLayer.byteData[maxY * game.map.cellsPerRow + maxX];

            if (tile2 == -1 || state == 0 && tile2 == 8 || state == 2 && tile2 == 9)
            {
                posY += speed - Math.abs(posX - prevX);
                posY = Math.min(maxY * game.map.tileHeight - hitBox[1] + 1, posY);
                return;
            }
        }

        // blocked vertically, the slide goes horizontally instead, using the vertical progress
        // kept this tick; each call makes at most one slide, checking left, right, up and then
        // down.
        if ((blocked & 1) != 0)
        {
            byte tile = game.map.tileLayer.byteData[minY * game.map.cellsPerRow + minX];

            if (tile == -1 || state == 0 && tile == 8 || state == 2 && tile == 9)
            {
                posX -= speed - Math.abs(posY - prevY);
                posX = Math.max(posX, (minX + 1) * game.map.tileWidth - hitBox[2] - 1);
                return;
            }

            byte tile2 = game.map.tileLayer.byteData[minY * game.map.cellsPerRow + maxX];

            if (tile2 == -1 || state == 0 && tile2 == 8 || state == 2 && tile2 == 9)
            {
                posX += speed - Math.abs(posY - prevY);
                posX = Math.min(posX, maxX * game.map.tileWidth - hitBox[0] + 1);
                return;
            }
        }

        if ((blocked & 2) != 0)
        {
            byte tile = game.map.tileLayer.byteData[maxY * game.map.cellsPerRow + minX];

            if (tile == -1 || state == 0 && tile == 8 || state == 2 && tile == 9)
            {
                posX -= speed - Math.abs(posY - prevY);
                posX = Math.max(posX, (minX + 1) * game.map.tileWidth - hitBox[2] - 1);
                return;
            }

            byte tile2 = game.map.tileLayer.byteData[maxY * game.map.cellsPerRow + maxX];

            if (tile2 == -1 || state == 0 && tile2 == 8 || state == 2 && tile2 == 9)
            {
                posX += speed - Math.abs(posY - prevY);
                posX = Math.min(posX, maxX * game.map.tileWidth - hitBox[0] + 1);
            }
        }
    }
}
