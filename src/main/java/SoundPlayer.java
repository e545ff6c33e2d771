import javax.microedition.lcdui.Graphics;

public class SoundPlayer {
	public int[][] frames;

	public SoundPlayer(String name, int index, boolean cached) throws Exception {
	}

	public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame) {
	}

	public void close() {
	}
}
