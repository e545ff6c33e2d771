/*
 * Starts the game once: the first startApp gets the engine singleton, shows GameEngine.device,
 * builds a full-screen GameScreen and runs the engine on its own thread. destroyApp clears the
 * display, signals destruction and drops the engine reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {
	public static GameMIDlet instance;
	public static GameEngine engine;
	public static Display display = null;
	public static  GameScreen screen = null;
	public GameMIDlet() {
		GameMIDlet.instance = this;
	}
	public void startApp() throws MIDletStateChangeException {
		// Because engine stays set, a later startApp after a pause reuses the running engine
		// instead of starting a second thread.
		if (GameMIDlet.engine == null) {
			GameMIDlet.engine = GameEngine.getInstance();
			GameMIDlet.display = Display.getDisplay(this);
			GameMIDlet.display.setCurrent(GameEngine.device);
			// Display must already be assigned here, because the GameScreen constructor passes
			// GameMIDlet.display on to its NetworkClient.
			GameMIDlet.screen = new GameScreen(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			new Thread(GameMIDlet.engine).start();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(final boolean anotherCondition) {
		Display.getDisplay(this).setCurrent(null);
		this.notifyDestroyed();
		GameMIDlet.engine = null;
	}
}
