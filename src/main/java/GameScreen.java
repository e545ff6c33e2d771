/**
 * Holds a NetworkClient given width, height, x, y and the shared Display.
 */
public class GameScreen {
	public NetworkClient layout;

	public GameScreen(final int n, final int n2, final int n3, final int n4) {
		this.layout = new NetworkClient(n3, n4, n, n2, GameMIDlet.display);
	}
}
