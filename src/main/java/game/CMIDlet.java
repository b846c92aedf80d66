package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvasMain;

/**
 * The MIDlet that starts the game: it creates the canvas once and shows it.
 */
public class CMIDlet extends MIDlet {

	public static CMIDlet instance;

	public static GameCanvasMain canvas;

	public CMIDlet() {
		instance = this;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvasMain();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
