package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.CMIDlet;

/**
 * Drives the game as its loop does: the canvas is built once, its own thread is stopped, and
 * each frame polls the keys and paints into an off-screen 240x320 image.
 */
public class Game {

	public static GameCanvasMain canvas;

	public static Image screen = Image.createImage(240, 320);

	/**
	 * Builds the canvas on first use. Its loop thread is let run out, so the test alone drives
	 * the frames.
	 */
	public static void start() throws Exception {
		if (canvas != null) {
			return;
		}
		new CMIDlet();
		canvas = new GameCanvasMain();
		CMIDlet.canvas = canvas;
		GameCanvasMain.gameRunning = false;
		Thread.sleep(300);
		GameCanvasMain.gameRunning = true;
	}

	public static void frame() {
		Input.poll();
		canvas.paint(screen.getGraphics());
	}

	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/**
	 * A tap of a key (its raw code) before the next frame, then that frame.
	 */
	public static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		frame();
	}

	/**
	 * A key held down for n frames.
	 */
	public static void hold(int keyCode, int n) {
		canvas.keyPressed(keyCode);
		frames(n);
		canvas.keyReleased(keyCode);
	}

	public static void touch(int x, int y) {
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		frame();
	}

	/**
	 * Runs frames until the screen is id, at most 400.
	 */
	public static boolean until(int id) {
		for (int i = 0; i < 400 && GameCanvasMain.screenId != id; i++) {
			frame();
			if (GameCanvasMain.screenId == 3) {
				sleep(5);
			}
		}
		return GameCanvasMain.screenId == id;
	}

	/**
	 * Shows the main menu with its opening played, the cursor on the first entry.
	 */
	public static void mainMenu() {
		GameCanvasMain.setScreen(2);
		frames(30);
	}

	/**
	 * A new game on map 0, started from the story as the menu's Start leads there.
	 */
	public static void newGame() {
		GameCanvasMain.setScreen(27);
		press(-7);
		until(4);
		// the map fades in
		frames(10);
	}

	public static Object field(String name) throws Exception {
		Field f = GameCanvasMain.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
