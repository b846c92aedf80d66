package unnamed;

/**
 * The loaded map, filled by the canvas from /bin/map.bin: tile layers, tile flags (bit 0 =
 * blocked) and the tile sets of the back and front layers.
 * <p>
 * A tile value t > 0 names clip t - 1 of its layer: clips hold two bytes each, the slot in the
 * layer's imageIds and the frame in that slot's frames; a frame is the index of a tile in its
 * image, counted row by row. The clip flags hold the transform of each clip and a spare byte.
 * Tile value 0 draws nothing.
 */
public final class MapData {

	public static byte tileWidth;

	public static byte tileHeight;

	/**
	 * Bit set of the entries of images that are loaded.
	 */
	public static long[] loadedImages;

	public static ImageResource[] images;

	public int columns;

	public int rows;

	public short pixelWidth;

	public short pixelHeight;

	public byte[] backTiles;

	public byte[] frontTiles;

	public byte[] tileFlags;

	public int backImageCount;

	public short[] backImageIds;

	public short[][] backImageFrames;

	public byte[] backClips;

	public byte[] backClipFlags;

	public int frontImageCount;

	public short[] frontImageIds;

	public short[][] frontImageFrames;

	public byte[] frontClips;

	public byte[] frontClipFlags;

	/**
	 * Whether any front tile is set, found by prepare.
	 */
	public boolean hasFront;

	public static MapData create() {
		return new MapData();
	}

	/**
	 * Runs once the layers are read.
	 */
	public void prepare() {
		hasFront = false;
		for (int i = 0; i < frontTiles.length; i++) {
			if (frontTiles[i] != 0) {
				hasFront = true;
			}
		}
	}

	/**
	 * Whether the map pixel (x, y) is blocked: outside the map, or on a tile with flag bit 0.
	 */
	public boolean isBlocked(int x, int y) {
		if (x < 0 || y < 0 || x >= pixelWidth || y >= pixelHeight) {
			return true;
		}
		return (tileFlags[y / tileHeight * columns + x / tileWidth] & 1) != 0;
	}
}
