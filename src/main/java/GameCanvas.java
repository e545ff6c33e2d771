/*
 * Holds the game's one screen. The constructor stores itself in instance and takes the device size
 * when it reports one. Drawing goes to an off-screen image that paint copies out when flushScreen
 * forces a repaint. Key events are folded into bit masks under one lock: a press sets keyState and
 * pendingKeys, and a release is only recorded. updateKeyState turns pending presses into this
 * frame's keys, and clearReleasedKeys later drops released keys from keyState. The waits block on
 * the same lock and are woken by keyPressed, and a small stack saves and restores clip rectangles.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen canvas: an off-screen buffer and the key state, as bits
 * (1 up, 16 down, 64 left, 4 right, 8 fire, 4096 left soft key, 8192 right soft key).
 */
public class GameCanvas extends Canvas
{
    public static GameCanvas instance;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int SCREEN_WIDTH = 240;
    public static int SCREEN_HIGHT = 320;
    public static Font font = Font.getDefaultFont();
    public static int fontHeight = font.getHeight();
    public static int chineseCharWidth = font.charWidth('\u4e2d');
    public static int letterWidth = font.charWidth('a');
    public static boolean altLayout = false;

    private static final Object lock = new Object();
    private static int keyState = 0;
    private static int pendingKeys = 0;
    private static int releasedKeys = 0;
    private static int frameKeys = 0;
    private static int[] clipStack = new int[40];
    private static int clipDepth = 0;

    private Image buffer;
    private Graphics bufferGraphics;

    public GameCanvas()
    {
        instance = this;
        setFullScreenMode(true);
        // Before the canvas is shown the size can be 0, in which case the 240x320 defaults are
        // kept for the buffer.
        if (getWidth() > 0 && getHeight() > 0)
        {
            screenWidth = SCREEN_WIDTH = getWidth();
            screenHeight = SCREEN_HIGHT = getHeight();
        }
        buffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setFont(font);
    }

    public Graphics getBufferGraphics()
    {
        return bufferGraphics;
    }

    public void flushScreen()
    {
        repaint();
        // serviceRepaints blocks until paint has run, so the buffer can be redrawn safely once
        // this returns.
        serviceRepaints();
    }

    protected void paint(Graphics g)
    {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void drawRegion(Image image, int x, int y, int w, int h, int transform, int dx, int dy, int anchor)
    {
        bufferGraphics.drawRegion(image, x, y, w, h, transform, dx, dy, anchor);
    }

    private int keyBit(int keyCode)
    {
        // The soft-key codes are checked before getGameAction, so they never map to a direction.
        if (keyCode == -6)
        {
            return 4096;
        }
        if (keyCode == -7)
        {
            return 8192;
        }
        int action = 0;
        try
        {
            // getGameAction throws for a code it does not know; the catch leaves action 0, so only
            // the number keys can still match.
            action = getGameAction(keyCode);
        }
        catch (Exception e)
        {
        }
        // Keys 2, 8, 4, 6 and 5 work as up, down, left, right and fire alongside the device's game
        // actions.
        if (action == UP || keyCode == KEY_NUM2)
        {
            return 1;
        }
        if (action == DOWN || keyCode == KEY_NUM8)
        {
            return 16;
        }
        if (action == LEFT || keyCode == KEY_NUM4)
        {
            return 64;
        }
        if (action == RIGHT || keyCode == KEY_NUM6)
        {
            return 4;
        }
        if (action == FIRE || keyCode == KEY_NUM5)
        {
            return 8;
        }
        return 0;
    }

    protected void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        synchronized (lock)
        {
            keyState |= bit;
            pendingKeys |= bit;
            // Clearing a pending release means a key released and pressed again before
            // clearReleasedKeys still counts as held.
            releasedKeys &= ~bit;
            // Wakes either waitForInput loop blocked on the lock.
            lock.notifyAll();
        }
    }

    protected void keyReleased(int keyCode)
    {
        synchronized (lock)
        {
            // A release is only recorded here; keyState keeps the bit until clearReleasedKeys, so
            // a tap shorter than a frame is still seen as held for that frame.
            releasedKeys |= keyBit(keyCode);
        }
    }

    /** Takes the keys pressed since the last call as this frame's keys. */
    public static void updateKeyState()
    {
        synchronized (lock)
        {
            frameKeys = pendingKeys;
            pendingKeys = 0;
        }
    }

    public static void clearReleasedKeys()
    {
        synchronized (lock)
        {
            keyState &= ~releasedKeys;
            releasedKeys = 0;
        }
    }

    public static boolean isKeyHeld(int bit)
    {
        // Held means still down or pressed during this frame, so a quick tap counts as well.
        return ((keyState | frameKeys) & bit) != 0;
    }

    public static boolean isKeyPressedThisFrame(int bit)
    {
        return (frameKeys & bit) != 0;
    }

    public static boolean isAnyKeyPressed()
    {
        return frameKeys != 0;
    }

    /** The confirm key: fire or the right soft key. */
    public static boolean isCancelPressed()
    {
        return isKeyPressedThisFrame(8 | 8192);
    }

    /** The back key: the left soft key. */
    public static boolean isMenuPressed()
    {
        return isKeyPressedThisFrame(4096);
    }

    /** The screens step their cursor on these four: one press, short or long, counts once. */
    public static boolean isUpHeld()
    {
        return isKeyPressedThisFrame(1);
    }

    public static boolean isDownHeld()
    {
        return isKeyPressedThisFrame(16);
    }

    public static boolean isLeftHeld()
    {
        return isKeyPressedThisFrame(64);
    }

    public static boolean isRightHeld()
    {
        return isKeyPressedThisFrame(4);
    }

    public static boolean isFireHeld()
    {
        return isKeyHeld(8);
    }

    /** Shows the buffer and, unless this frame had a key, waits until a key is pressed. */
    public void waitForInput()
    {
        flushScreen();
        synchronized (lock)
        {
            // The keys are not consumed here, so the next updateKeyState still sees the press that
            // ended the wait.
            while (pendingKeys == 0 && frameKeys == 0)
            {
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
    }

    /** Waits for a new key press, at most ms milliseconds, and takes it. */
    public static void waitForInput(int ms)
    {
        long end = System.currentTimeMillis() + ms;
        synchronized (lock)
        {
            // Earlier presses are discarded, so only a press made after this call ends the wait.
            pendingKeys = 0;
            frameKeys = 0;
            long left;
            while (pendingKeys == 0 && (left = end - System.currentTimeMillis()) > 0)
            {
                try
                {
                    lock.wait(left);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
            // The press that ended the wait is consumed, and frameKeys stays 0, so it does not
            // also act as the next frame's key.
            pendingKeys = 0;
        }
    }

    public static void waitForAnyInput()
    {
        // Integer.MAX_VALUE milliseconds is about 24 days; the long arithmetic above cannot
        // overflow.
        waitForInput(Integer.MAX_VALUE);
    }

    public static void pushClip(Graphics g, int x, int y, int w, int h)
    {
        // Each level saves four ints, so the 40-entry stack holds 10 nested clips. clipRect
        // intersects with the current clip, so nested areas only shrink.
        clipStack[clipDepth++] = g.getClipX();
        clipStack[clipDepth++] = g.getClipY();
        clipStack[clipDepth++] = g.getClipWidth();
        clipStack[clipDepth++] = g.getClipHeight();
        g.clipRect(x, y, w, h);
    }

    public static void popClip(Graphics g)
    {
        // Popping an empty stack resets the clip to the whole screen instead of failing.
        if (clipDepth < 4)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        clipDepth -= 4;
        g.setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
    }

    public static int combineFlags(boolean flipX, boolean flipY)
    {
        if (flipX && flipY)
        {
            // Mirroring both ways equals a 180-degree turn, and mirror plus 180 degrees is a
            // vertical flip.
            return javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        }
        if (flipX)
        {
            return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        }
        if (flipY)
        {
            return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        }
        return javax.microedition.lcdui.game.Sprite.TRANS_NONE;
    }

    public static boolean rectOverlaps(int x, int y, int w, int h, int x2, int y2, int w2, int h2)
    {
        // The comparisons are strict, so rectangles that only share an edge do not overlap:
        // (0,0,10,10) and (10,0,5,5) give false.
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    /** The x that centres a line of the given number of Chinese characters. */
    public static int centerX(int chars)
    {
        // For example, on a 240-pixel screen, 4 characters 12 pixels wide give (240-48)/2 = 96.
        return (screenWidth - chars * chineseCharWidth) / 2;
    }

    public static int stringWidth(String s)
    {
        return font.stringWidth(s);
    }

    public static void fillScreen(int color)
    {
        Graphics g = instance.bufferGraphics;
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }
}
