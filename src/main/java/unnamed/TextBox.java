package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a box.
 */
public final class TextBox {

	/**
	 * Draws text wrapped to the width of bounds {left, top, right, bottom}, from line firstLine,
	 * as many lines as fit. anchor places each line: with HCENTER it is centred in the box.
	 */
	public static void draw(Graphics g, String text, int firstLine, short[] bounds, int anchor,
			int color, int outline) {
		String[] lines = Util.wrapText(text, g.getFont(), bounds[2] - bounds[0]);
		int x = bounds[0];
		if ((anchor & Graphics.HCENTER) != 0) {
			x = (bounds[0] + bounds[2]) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x = bounds[2];
		}
		int y = bounds[1];
		g.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
		for (int i = firstLine; i < lines.length && y + Style.lineHeight <= bounds[3]; i++) {
			Util.drawOutlinedText(g, lines[i], x, y, anchor, color, outline);
			y += Style.lineHeight;
		}
		g.setClip(0, 0, 240, 320);
	}
}
