// STAND-IN: an example MIDlet for the README, not part of the game: the browser on the stand-in WapServer.

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Creates the browser as GameMIDlet does and loads the stand-in's first page (the stand-in on port 8080). */
public class WapDemo extends MIDlet
{
    protected void startApp()
    {
        GameMIDlet.display = Display.getDisplay(this);
        NetworkClient browser = new GameScreen(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight).layout;
        browser.load("http://127.0.0.1:8080/wap/index.wml");
        new Thread(browser).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
