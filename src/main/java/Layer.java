/*
 * Loads one map layer from a binary stream, fetches its image through GameEngine, and each frame
 * moves it and draws it against a scrolling origin. load must run before loadImage, and loadImage
 * must run before any draw path, because those paths read image and shortData. type picks the
 * layout: 0 is a single image with optional motion, 1 is a repeating backdrop, 2 is a tile grid
 * sized by the map's cells, and 3 is a byte grid that draw never renders. animate rewrites x and
 * y, which drawSingle then reads.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Layer {
	public TileMap map;

	public boolean hasPalette = false;

	public byte type;

	public String name;

	public int paletteKey;

	public byte[] paletteData;

	public int x, y;

	public int baseX, baseY;

	public int frame;

	public boolean forward = true;

	public int onTicks, offTicks;

	public short[] shortData;

	public byte[] byteData;

	public Image image;

	public Layer(TileMap tileMap) {
		map = tileMap;
	}

	public void load(DataInputStream is) throws Exception {
		type = is.readByte();
		name = is.readUTF();

		// With a palette, the key and the raw palette bytes go to GameEngine along with the name,
		// so loadImage and unloadImage identify the image by the same three values.
		hasPalette = is.readBoolean();
		if (hasPalette) {
			paletteKey = is.readShort();
			paletteData = new byte[is.readShort()];
			is.readFully(paletteData);
		}

		switch (type) {
		case 0: // Single image
		case 1: // Repeating image
			x = is.readShort();
			y = is.readShort();
			baseX = x;
			baseY = y;
			onTicks = is.readShort();
			offTicks = is.readShort();

			// Type 0 keeps six shorts: flip bits in [0], motion mode in [1], x step or radius in
			// [2], y step in [3], step count or angle increment in [4] and end behaviour in [5].
			// Type 1 keeps flags in [0] and a percent zoom in [1].
			int n = (type == 0) ? 6 : 2;
			shortData = new short[n];
			for (int i = 0; i < n; i++)
				shortData[i] = is.readShort();

			break;
		case 2: // Tile map
			// One short per cell in row-major order, so the map's cell counts must already be set
			// before load.
			shortData = new short[map.cellsPerRow * map.cellsPerCol];
			for (int i = 0; i < shortData.length; i++) {
				shortData[i] = is.readShort();
			}
			break;

		case 3: // Byte grid without image
			byteData = new byte[map.cellsPerRow * map.cellsPerCol];
			for (int i = 0; i < byteData.length; i++) {
				byteData[i] = is.readByte();
			}
			break;
		}
	}

	public void loadImage() {
		if (type == 3) // No image for this layer type
			return;

		if (hasPalette)
			image = GameEngine.getImageWithKey(name, paletteKey, paletteData);
		else
			image = GameEngine.getImage(name);
	}

	public void unloadImage() {
		if (hasPalette)
			GameEngine.removeImageWithKey(name, paletteKey, paletteData);
		else
			GameEngine.removeImage(name);

		image = null;
	}

	public void release() {
		unloadImage();
		name = null;
		image = null;
		shortData = null;
		byteData = null;
	}

	public void draw(Graphics g, int originX, int originY) {
		// With both counts set, the layer is drawn only while frameCount modulo their sum is below
		// offTicks. With onTicks 10 and offTicks 5 it shows on remainders 0 to 4 and hides on 5 to
		// 14. A zero in either count disables blinking.
		if (onTicks > 0 && offTicks > 0
				&& map.frameCount % (onTicks + offTicks) >= offTicks)
			return;

		if (type == 0) // Single image
			drawSingle(g, originX, originY);
		else if (type == 1) // Repeating image
			drawRepeating(g, originX, originY);
		else if (type == 2) // Tile map
			drawTiles(g, originX, originY);
	}

	public void drawSingle(Graphics g, int originX, int originY) {
		int screenX = this.x - originX;
		int screenY = this.y - originY;

		if (GameCanvas.rectOverlaps(this.x, this.y, this.image.getWidth(),
				this.image.getHeight(), originX, originY, map.viewWidth,
				map.viewHeight)) {
			int flagsDraw = GameCanvas.combineFlags(
					((shortData[0] & 0x0001) != 0), ((shortData[0] & 0x0002) != 0));
			if (flagsDraw == 0)
				g.drawImage(image, screenX, screenY, 0);
			else
				g.drawRegion(image, 0, 0, this.image.getWidth(),
						this.image.getHeight(), flagsDraw,
						screenX, screenY, 0);
		}
	}

	public void drawRepeating(Graphics g, int originX, int originY) {
		boolean horz = (shortData[0] & 0x0001) != 0;
		boolean vert = (shortData[0] & 0x0002) != 0;

		short zoom = shortData[1];

		int imageW = image.getWidth();
		int imageH = image.getHeight();

		if (!horz && !vert) { // If neither Horz or Vert flag is set draw once
			drawSingle(g, originX, originY);
		} else if (horz) { // Horizontal Repeating
			int imageWZ = imageW * zoom / 100;
			int imageHZ = imageH * zoom / 100;

			// Copies are spaced by the zoomed size, and Java's remainder keeps the sign of its
			// left operand. With a 64-pixel step, originX 100 and x 0, the first copy starts at
			// -36, just past the left edge.
			int offX = -((originX - this.x) % imageWZ);

			for (int x = offX; x < this.map.viewWidth; x += imageWZ) {
				int offY = -((originY - this.y) % imageHZ);

				g.drawImage(this.image, x, offY, 0);

				if (vert) { // Vertical Repeating
					for (int y = offY + imageHZ; y < this.map.viewHeight; y += imageHZ) {
						g.drawImage(this.image, x, y, 0);
					}
				}
			}
		} else if (!horz && vert) { // Vertical Repeating
			int imageWZ = imageW * zoom / 100;
			int imageHZ = imageH * zoom / 100;

			int offX = -((originX - this.x) % imageWZ);
			int offY = -((originY - this.y) % imageHZ);

			for (int y = offY; y < this.map.viewHeight; y += imageHZ) {
				g.drawImage(this.image, offX, y, 0);
			}
		}
	}

	public void drawTiles(Graphics g, int originX, int originY) {

		int prevClipX = g.getClipX(), prevClipY = g.getClipY();
		int prevClipW = g.getClipWidth(), prevClipH = g.getClipHeight();

		int offset = (originX % map.tileWidth != 0) ? -(originX % map.tileWidth)
				: 0;
		int offY = (originY % map.tileHeight != 0) ? -(originY % map.tileHeight)
				: 0;

		for (int r = originY / this.map.tileHeight; r <= (originY + this.map.viewHeight)
				/ this.map.tileHeight; r++) {
			if (r < this.map.cellsPerCol) {
				int offX = (originX % map.tileWidth != 0) ? -(originX % map.tileWidth)
						: 0;
				for (int c = originX / this.map.tileWidth; c <= (originX + this.map.viewWidth)
						/ this.map.tileWidth; c++) {
					if (c < this.map.cellsPerRow) {
						short id = this.shortData[r * this.map.cellsPerRow + c];

						if (id != -1) {
							// A cell value of -1 is empty; bits 0x4000 and 0x2000 carry the flip
							// flags, and the low 12 bits hold the tile index.
							int flagsVisual = GameCanvas
									.combineFlags(((id & 0x4000) != 0), ((id & 0x2000) != 0));
							id &= 0x0FFF;
							int tilesX = this.image.getWidth()
									/ this.map.tileWidth;
							// Tile indices run row by row through the sheet: with 16-pixel tiles
							// in a 128-pixel-wide sheet, tilesX is 8 and index 19 maps to u 48, v
							// 32.
							int u = (id % tilesX) * this.map.tileWidth;
							int v = (id / tilesX) * this.map.tileHeight;

							// Clipping to the cell lets drawImage place the whole sheet shifted by
							// u and v, so only that tile shows.
							g
									.setClip(offX, offY, map.tileWidth,
											map.tileHeight);
							g.clipRect(offX, offY,
									map.tileWidth, map.tileHeight);
							if (flagsVisual == 0) {
								g.drawImage(this.image, offX - u, offY - v,
										Graphics.TOP | Graphics.LEFT);
							} else {
								g.drawRegion(this.image, u, v,
										this.map.tileWidth,
										this.map.tileHeight, flagsVisual, offX,
										offY, 0);
							}

						}

						offX += this.map.tileWidth;
					}
				}
				offY += this.map.tileHeight;
			}
		}

		// Puts back the caller's clip, which the per-tile setClip calls replaced.
		g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
		g.clipRect(prevClipX, prevClipY, prevClipW, prevClipH);
	}

	public void animate() {
		if (type == 0) {
			// Linear mode counts frame up to shortData[4]. At that count, end mode 0 holds on the
			// last step, mode 1 restarts with the direction flipped, and mode 2 restarts. With a
			// count of 4, an x step of 10 and mode 1, x runs base plus 10, 20, 30, 40, 30, 20, 10,
			// 0 and then repeats.
			if (shortData[1] == 1) { // Linear
				frame++;

				if (frame == shortData[4]) {
					if (shortData[5] == 0)
						frame--;
					else if (shortData[5] == 1) {
						frame = 0;
						forward = !forward;
					} else if (shortData[5] == 2)
						frame = 0;
				}

				x = baseX
						+ (forward ? frame * shortData[2]
								: (shortData[4] - frame) * shortData[2]);
				y = baseY
						+ (forward ? frame * shortData[3]
								: (shortData[4] - frame) * shortData[3]);
			} else if (shortData[1] == 2) { // Circular
				// A frame of zero or below is shifted by 360 before the lookup. frame then grows
				// by shortData[4] on each call, so that value is the angular speed and
				// shortData[2] is the radius.
				int angle = (int) (frame > 0 ? frame : frame + 360);

				// 8.8 fixed point: centre plus radius times the unit vector
				x = (short) (((baseX << 8) + shortData[2] * FixedMath.unitX(angle)) >> 8);

				y = (short) (((baseY << 8) + shortData[2] * FixedMath.unitY(angle)) >> 8);

				frame += shortData[4];

			}
		}
	}

}
