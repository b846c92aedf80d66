package unnamed;

/**
 * The view onto the map: x, y is its top-left pixel and view {left, top, right, bottom} the same
 * rectangle. Actors set the focus point (focusCamera); follow brings the view's centre to it,
 * kept inside the map.
 */
public final class Camera {

	public static int x;

	public static int y;

	public static short[] view = new short[4];

	public static int focusX;

	public static int focusY;

	/**
	 * While locked the view stays where it is.
	 */
	public static boolean locked;

	/**
	 * The actor the camera follows in place of the hero, or null.
	 */
	public static Actor target;

	/**
	 * Centres the view on (cx, cy) at once.
	 */
	public static void moveTo(int cx, int cy) {
		focusX = cx;
		focusY = cy;
		place(cx - 120, cy - 160);
	}

	/**
	 * Brings the view to the focus: smoothly (a quarter of the way each tick, at least a pixel)
	 * when smooth, else at once.
	 */
	public static void follow(boolean smooth) {
		if (locked) {
			return;
		}
		int tx = focusX - 120;
		int ty = focusY - 160;
		if (smooth) {
			tx = x + step(tx - x);
			ty = y + step(ty - y);
		}
		place(tx, ty);
	}

	private static int step(int d) {
		if (d == 0) {
			return 0;
		}
		int s = d / 4;
		return s != 0 ? s : d > 0 ? 1 : -1;
	}

	/**
	 * Sets the top-left pixel, kept inside the map. A map smaller than the screen is centred.
	 */
	private static void place(int left, int top) {
		MapData map = MapRenderer.mapData;
		if (map != null) {
			left = clamp(left, map.pixelWidth - 240);
			top = clamp(top, map.pixelHeight - 320);
		}
		x = left;
		y = top;
		view[0] = (short) x;
		view[1] = (short) y;
		view[2] = (short) (x + 240);
		view[3] = (short) (y + 320);
	}

	private static int clamp(int v, int max) {
		if (max < 0) {
			return max / 2;
		}
		return Math.max(0, Math.min(v, max));
	}
}
