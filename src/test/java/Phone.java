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

    public static void waitForScene()
    {
        for (int i = 0; i < 100 && (GameEngine.stage == null || !GameEngine.stage.running); i++)
        {
            sleep(50);
        }
    }
}
