import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The animation sheet of a Sprite: the image name + index + ".png", and the sheet file name:
 * its frames (a region of the image and the offset it is drawn at) and its animations,
 * each a list of (frame id | duration << 10).
 */
public class SoundPlayer {
	public short[][] frames;
	private short[][] regions;
	private Image image;
	private String name;
	private int index;
	private boolean cached;

	public SoundPlayer(String name, int index, boolean cached) throws Exception {
		this.name = name;
		this.index = index;
		this.cached = cached;
		image = cached ? GameEngine.getImageIndexed(name, index) : GameUtil.loadIndexedImage(index, name);
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(name));
		regions = new short[in.readShort()][6];
		for (int i = 0; i < regions.length; i++) {
			for (int j = 0; j < 6; j++) {
				regions[i][j] = in.readShort();
			}
		}
		frames = new short[in.readShort()][];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = new short[in.readShort()];
			for (int j = 0; j < frames[i].length; j++) {
				frames[i][j] = in.readShort();
			}
		}
		in.close();
	}

	public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame) {
		short[] r = regions[frame];
		int dx = flipX ? x - r[4] - r[2] : x + r[4];
		int dy = flipY ? y - r[5] - r[3] : y + r[5];
		g.drawRegion(image, r[0], r[1], r[2], r[3], GameCanvas.combineFlags(flipX, flipY), dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	public void close() {
		if (cached) {
			GameEngine.removeImageIndexed(name, index);
		}
		image = null;
	}
}
