package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Windows, panels and the full-screen effects drawn over the world: the letterbox of path
 * scenes, the fade of a map entry or a scene change, and the slow-motion tint.
 * <p>
 * A window is an int[] {x, y, width, height, steps, style, border, step}: it grows from its
 * centre over steps frames; windowsReady is true once every open window has grown.
 */
public final class Ui {

	public static int[] mainWindow;

	public static int[] choiceWindow;

	public static int[] messageWindow;

	/**
	 * Fill colour (ARGB) of new windows.
	 */
	public static int windowStyle = 0xD0102040;

	public static boolean windowsReady = true;

	public static int[] flags = new int[16];

	public static int scrollX;

	public static int scrollY;

	public static boolean slowMotion;

	private static Vector windows = new Vector();

	/**
	 * Height of each letterbox bar, and the height it moves to.
	 */
	private static int letterbox;

	private static int letterboxTarget;

	/**
	 * Opacity (0 to 255) of the black fade and what it changes by each frame.
	 */
	private static int fade;

	private static int fadeStep;

	public static int[] open(int x, int y, int w, int h, int steps, int style, int border) {
		int[] win = new int[] { x, y, w, h, Math.max(1, steps), style, border, 0 };
		windows.addElement(win);
		windowsReady = false;
		return win;
	}

	public static void close(int[] window) {
		if (window != null) {
			windows.removeElement(window);
		}
		windowsReady = isGrown();
	}

	/**
	 * Closes a window the player has finished with.
	 */
	public static void dismiss(int[] window) {
		close(window);
	}

	public static void closeAll() {
		windows.removeAllElements();
		windowsReady = true;
	}

	/**
	 * Closes every window and ends the letterbox, the fade and slow motion.
	 */
	public static void reset() {
		closeAll();
		letterbox = letterboxTarget = 0;
		fade = fadeStep = 0;
		slowMotion = false;
	}

	public static int[] readFlags() {
		return flags;
	}

	/**
	 * Starts a fade: mode 1 fades in from black, any other fades out to black; speed 1 takes 10
	 * frames, 2 takes 5.
	 */
	public static void startFade(int mode, int speed) {
		fadeStep = 26 * Math.max(1, speed);
		if (mode == 1) {
			fade = 255;
			fadeStep = -fadeStep;
		} else {
			fade = 0;
		}
	}

	public static void endTransition() {
		fade = fadeStep = 0;
	}

	/**
	 * Mode 0 brings the letterbox bars in, any other takes them away.
	 */
	public static void setLetterbox(int mode) {
		letterboxTarget = mode == 0 ? 30 : 0;
	}

	/**
	 * Grows the windows and moves the letterbox and the fade one frame on.
	 */
	public static void update() {
		for (int i = 0; i < windows.size(); i++) {
			int[] w = (int[]) windows.elementAt(i);
			if (w[7] < w[4]) {
				w[7]++;
			}
		}
		windowsReady = isGrown();
		if (letterbox < letterboxTarget) {
			letterbox += 5;
		} else if (letterbox > letterboxTarget) {
			letterbox -= 5;
		}
		if (fadeStep != 0) {
			fade += fadeStep;
			if (fade <= 0 || fade >= 255) {
				fade = Math.max(0, Math.min(255, fade));
				fadeStep = 0;
			}
		}
	}

	private static boolean isGrown() {
		for (int i = 0; i < windows.size(); i++) {
			int[] w = (int[]) windows.elementAt(i);
			if (w[7] < w[4]) {
				return false;
			}
		}
		return true;
	}

	public static void drawWindows(Graphics g) {
		for (int i = 0; i < windows.size(); i++) {
			int[] w = (int[]) windows.elementAt(i);
			int ww = w[2] * w[7] / w[4];
			int wh = w[3] * w[7] / w[4];
			drawPanel(g, w[0] + (w[2] - ww) / 2, w[1] + (w[3] - wh) / 2, ww, wh, w[5], w[6]);
		}
	}

	/**
	 * A filled (ARGB colour) rectangle with a frame of the given width.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int color, int border) {
		g.setClip(0, 0, 240, 320);
		Util.fillAlpha(g, x, y, w, h, color);
		g.setColor(0xFFCC66);
		for (int i = 0; i <= border && i < w / 2 && i < h / 2; i++) {
			g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
		}
	}

	/**
	 * Drawn between the map and the actors: a blue tint while in slow motion.
	 */
	public static void drawBackground(Graphics g) {
		if (slowMotion) {
			Util.fillAlpha(g, 0, 0, 240, 320, 0x40000080);
		}
	}

	/**
	 * Drawn over the actors: the letterbox bars.
	 */
	public static void drawOverlay(Graphics g) {
		if (letterbox > 0) {
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, letterbox);
			g.fillRect(0, 320 - letterbox, 240, letterbox);
		}
	}

	/**
	 * Drawn over everything: the fade.
	 */
	public static void drawForeground(Graphics g) {
		drawTransition(g);
	}

	public static void drawTransition(Graphics g) {
		if (fade > 0) {
			Util.fillAlpha(g, 0, 0, 240, 320, fade << 24);
		}
	}
}
