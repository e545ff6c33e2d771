public class TileMap {
	public int tileWidth, tileHeight;
	public int cellsPerRow, cellsPerCol;
	public int viewWidth, viewHeight;
	public int frameCount;
	public Layer tileLayer;
}
