/**
 * The tests' hands on the phone: keys fed to the real GameCanvas, and waiting for the game.
 */
public class Phone
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Presses and releases a key, then gives the game time to act on it. */
    public static void press(int keyCode)
    {
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
        // 250 ms gives the game thread a chance to act before the caller looks at its state.
        sleep(250);
    }

    public static void hold(int keyCode, int ms)
    {
        GameCanvas.instance.keyPressed(keyCode);
        sleep(ms);
        GameCanvas.instance.keyReleased(keyCode);
        sleep(200);
    }

    public static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }

    /** Passes the music prompt (if the game still waits there) and waits for a running scene. */
    public static void enterGame()
    {
        // Up to 10 s: RIGHT_SOFT is pressed every 100 ms until a stage exists; at the prompt this
        // turns the music on.
        for (int i = 0; i < 100 && GameEngine.stage == null; i++)
        {
            if (GameCanvas.instance != null)
            {
                press(RIGHT_SOFT);
            }
            sleep(100);
        }
        waitForScene();
    }

    /** Gets into a scene (from the title, through 新游戏) and resets the game as a new one. */
    public static void newGame()
    {
        enterGame();
        if (GameEngine.stageIndex == 0)
        {
            key(SELECT);
            waitForScene();
        }
        GameEngine.resetGame();
    }

    /** Waits until a scene runs and waits for keys: on the map, or in the title's menu. */
    public static void waitForScene()
    {
        for (int i = 0; i < 200; i++)
        {
            Scene scene = GameEngine.stage;
            // scene == Scene.instance rules out a stage being replaced. A running script counts as
            // busy, except the title's menu, which waits inside runScript.
            if (scene != null && scene.running && scene == Scene.instance && waitingForKey()
                    && (!gameIsIn("Scene.runScript") || GameEngine.stageIndex == 0 && gameIsIn("Painter.selectItem")))
            {
                return;
            }
            sleep(50);
        }
    }

    /** Sends the player to a stage, as a door does, and waits for the new scene to run. */
    public static void goTo(int stage, int x, int y, int anim)
    {
        Scene old = GameEngine.stage;
        GameEngine.startLevel(stage, x, y, anim);
        // Waits for the stage object to change first, so waitForScene cannot take the old scene as
        // ready.
        for (int i = 0; i < 100 && GameEngine.stage == old; i++)
        {
            sleep(50);
        }
        waitForScene();
    }

    /** Closes a dialog once its text is out. */
    public static void closeDialog()
    {
        sleep(1500);
        press(SELECT);
    }

    /** Waits until the game thread waits for a key (in a list, a dialog, a screen or the scene), then presses it. */
    public static void key(int keyCode)
    {
        // Up to 10 s (500 × 20 ms); the key is pressed even if the wait runs out.
        for (int i = 0; i < 500 && !waitingForKey(); i++)
        {
            sleep(20);
        }
        press(keyCode);
    }

    /** Whether the game thread is inside the given method, as "Class.method". */
    public static boolean gameIsIn(String method)
    {
        // Matches the name followed by "(", so a method does not match a longer name that starts
        // with it.
        return java.util.Arrays.toString(gameThread().getStackTrace()).indexOf(method + "(") >= 0;
    }

    /** The thread that runs GameEngine.run. */
    public static Thread gameThread()
    {
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            if (java.util.Arrays.toString(t.getStackTrace()).indexOf("GameEngine.run(") >= 0)
            {
                return t;
            }
        }
        // With no game thread, the caller's own thread is returned, and checks on it find no game
        // method.
        return Thread.currentThread();
    }

    public static void keys(int... keyCodes)
    {
        for (int i = 0; i < keyCodes.length; i++)
        {
            key(keyCodes[i]);
        }
    }

    private static boolean waitingForKey()
    {
        StackTraceElement[] s = gameThread().getStackTrace();
        String wait = null;
        boolean writing = false;
        for (int i = 0; i < s.length; i++)
        {
            String at = s[i].getClassName() + "." + s[i].getMethodName();
            // Only the innermost wait counts.
            if (wait == null && (at.equals("GameCanvas.waitForInput") || at.equals("GameEngine.delay")))
            {
                wait = at;
            }
            // a dialog still writing its text waits in GameEngine.delay
            writing |= "GameEngine.delay".equals(wait) && at.equals("Painter.drawMessage");
        }
        return wait != null && !writing;
    }
}
