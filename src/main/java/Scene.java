import javax.microedition.lcdui.Graphics;

public class Scene {
	public static Scene instance;
	public static byte[] callStack = new byte[16];
	public boolean halted, running;
	public Sprite player;
	public Sprite[] objects;
	public int objectCount;
	public TileMap map;
	public int mapWidth, mapHeight, cameraX, cameraY, screenWidth, screenHeight;
	public int inputX, inputY, score;

	public static Scene loadScene(int stage, int w, int h) {
		return null;
	}

	public void runLoop() {
	}

	public void render(Graphics g) {
	}

	public void runPhase(int phase) {
	}
}
