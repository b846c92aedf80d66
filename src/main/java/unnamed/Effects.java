package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Short-lived hit numbers and sparks over the world. Each entry of list is an Object[]
 * {text, int[] {x, y, colour, frames left}}, x and y in map pixels.
 */
public final class Effects {

	public static Vector list = new Vector();

	/**
	 * Shows text rising from the map pixel (x, y) for 15 frames.
	 */
	public static void add(String text, int x, int y, int color) {
		list.addElement(new Object[] { text, new int[] { x, y, color, 15 } });
	}

	/**
	 * Draws every entry, moves it up a pixel and drops it when its time is over.
	 */
	public static void draw(Graphics g) {
		g.setClip(0, 0, 240, 320);
		for (int i = list.size() - 1; i >= 0; i--) {
			Object[] e = (Object[]) list.elementAt(i);
			int[] v = (int[]) e[1];
			Util.drawOutlinedText(g, (String) e[0], v[0] - Camera.x, v[1] - Camera.y,
					Graphics.BOTTOM | Graphics.HCENTER, v[2], 0);
			v[1]--;
			if (--v[3] <= 0) {
				list.removeElementAt(i);
			}
		}
	}
}
