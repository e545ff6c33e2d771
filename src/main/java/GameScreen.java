public class GameScreen {
	public NetworkClient layout;

	public GameScreen(final int n, final int n2, final int n3, final int n4) {
		this.layout = new NetworkClient(n, n2, n3, n4, GameMIDlet.display);
	}
}
