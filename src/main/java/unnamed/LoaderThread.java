package unnamed;

/**
 * Loads a map in the background: runs the canvas's load steps until the step count reaches 100.
 */
public final class LoaderThread extends Thread {

	public void run() {
		while (GameCanvasMain.getLoadStep() < 100) {
			GameCanvasMain.nextLoadStep();
		}
	}
}
