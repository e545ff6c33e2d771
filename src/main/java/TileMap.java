/*
 * The map of a scene: tile and cell counts, the view, the frame counter that
 * blinking layers read, and the type-3 layer that holds the walls and terrain.
 */
public class TileMap {
	public int tileWidth, tileHeight;
	public int cellsPerRow, cellsPerCol;
	public int viewWidth, viewHeight;
	public int frameCount;
	public Layer tileLayer;
}
