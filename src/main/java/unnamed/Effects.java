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
			Object[] entry = (Object[]) list.elementAt(i);
			int[] values = (int[]) entry[1];
			Util.drawOutlinedText(g, (String) entry[0], values[0] - Camera.x, values[1] - Camera.y,
					Graphics.BOTTOM | Graphics.HCENTER, values[2], 0);
			values[1]--;
			if (--values[3] <= 0) {
				list.removeElementAt(i);
			}
		}
	}
}
