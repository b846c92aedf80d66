package unnamed;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers, text wrapping, integer trigonometry, rectangles and image loading.
 * Rectangles are short[4] {left, top, right, bottom}.
 */
public final class Util {

	private static final Random random = new Random();

	/**
	 * Loads /img/NAME.png, or returns null when it is missing or broken.
	 */
	public static Image loadImage(String name) {
		InputStream in = ResourceManager.getInstance().open("/img/" + name + ".png");
		if (in == null) {
			return null;
		}
		try {
			return Image.createImage(in);
		} catch (Exception e) {
			return null;
		} finally {
			ResourceManager.close(in);
		}
	}

	/**
	 * A random number from min to max, both included.
	 */
	public static int random(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
	}

	/**
	 * Splits text into lines no wider than width. '|' ends a paragraph, so "a||b" gives "a", ""
	 * and "b". Lines break after a space where one fits, else inside a word.
	 */
	public static String[] wrapText(String text, Font font, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('|', start);
			if (end < 0) {
				end = text.length();
			}
			String paragraph = text.substring(start, end);
			if (paragraph.length() == 0) {
				lines.addElement("");
			}
			while (paragraph.length() > 0) {
				int cut = paragraph.length();
				while (cut > 1 && font.substringWidth(paragraph, 0, cut) > width) {
					cut--;
				}
				if (cut < paragraph.length()) {
					int space = paragraph.lastIndexOf(' ', cut);
					if (space > 0) {
						cut = space;
					}
				}
				lines.addElement(paragraph.substring(0, cut).trim());
				paragraph = paragraph.substring(cut).trim();
			}
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * The direction of (dx, dy) in whole degrees, 0 along +x and 90 along +y (down the screen).
	 * For example (0, 10) gives 90 and (-5, 0) gives 180.
	 */
	public static int angle(int dx, int dy) {
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for (int a = 0; a < 360; a++) {
			long dot = (long) dx * cosScaled(1024, a) + (long) dy * sinScaled(1024, a);
			if (dot > bestDot) {
				bestDot = dot;
				best = a;
			}
		}
		return best;
	}

	/**
	 * length * cos(angle in degrees), rounded toward zero.
	 */
	public static int cosScaled(int length, int angle) {
		return (int) (length * Math.cos(Math.toRadians(angle)));
	}

	/**
	 * length * sin(angle in degrees), rounded toward zero.
	 */
	public static int sinScaled(int length, int angle) {
		return (int) (length * Math.sin(Math.toRadians(angle)));
	}

	/**
	 * The length of (dx, dy): 3 and 4 give 5.
	 */
	public static int distance(int dx, int dy) {
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	public static boolean overlaps(short[] a, short[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	public static boolean contains(int x, int y, short[] rect) {
		return x >= rect[0] && x < rect[2] && y >= rect[1] && y < rect[3];
	}

	/**
	 * Fills a rectangle of the screen with an ARGB colour, blending by its alpha.
	 */
	public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
		// drawRGB takes no pixels off the screen, so the rectangle is cut to it first
		w = Math.min(x + w, 240) - Math.max(x, 0);
		h = Math.min(y + h, 320) - Math.max(y, 0);
		x = Math.max(x, 0);
		y = Math.max(y, 0);
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		for (int j = 0; j < h; j++) {
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	/**
	 * Fills with an RGB colour at an opacity in percent: 100 is solid, 0 and below draw nothing.
	 */
	public static void fillFading(Graphics g, int color, int x, int y, int w, int h, int percent) {
		if (percent > 0) {
			fillAlpha(g, x, y, w, h, Math.min(percent, 100) * 255 / 100 << 24 | color & 0xFFFFFF);
		}
	}

	/**
	 * Draws text with a one-pixel outline; an outline colour of -1 draws none.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor,
			int color, int outline) {
		if (text == null) {
			return;
		}
		if (outline != -1) {
			g.setColor(outline);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x, y + 1, anchor);
			g.drawString(text, x, y - 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws lines one lineHeight apart, the first at y.
	 */
	public static void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) {
		Graphics g = GameCanvasMain.graphics;
		for (int i = 0; i < lines.length; i++) {
			drawOutlinedText(g, lines[i], x, y + i * Style.lineHeight, anchor, color, outline);
		}
	}

	/**
	 * A centred message panel with the soft-key labels under its text; null labels are left out.
	 */
	public static void drawPrompt(Graphics g, String text, String left, String right, int color,
			int outline) {
		g.setClip(0, 0, 240, 320);
		Ui.drawPanel(g, 10, 120, 220, 100, 0xE0000000, 0);
		String[] lines = wrapText(text, g.getFont(), 200);
		for (int i = 0; i < lines.length; i++) {
			drawOutlinedText(g, lines[i], 120, 128 + i * Style.lineHeight, Graphics.TOP
					| Graphics.HCENTER, color, outline);
		}
		if (left != null) {
			drawOutlinedText(g, left, 14, 214, Graphics.BOTTOM | Graphics.LEFT, color, outline);
		}
		if (right != null) {
			drawOutlinedText(g, right, 226, 214, Graphics.BOTTOM | Graphics.RIGHT, color, outline);
		}
	}

	/**
	 * Draws text centred in a box.
	 */
	public static void drawTextInBox(Graphics g, String text, int x, int y, int w, int h,
			int color, int outline) {
		drawOutlinedText(g, text, x + w / 2, y + (h - g.getFont().getHeight()) / 2,
				Graphics.TOP | Graphics.HCENTER, color, outline);
	}

	/**
	 * Draws digits cut from a strip image holding 0 to 9, each digitWidth wide.
	 */
	public static void drawNumber(Graphics g, Image digits, String number, int x, int y,
			int anchor, int digitWidth) {
		if (digits == null) {
			return;
		}
		int h = digits.getHeight();
		int w = number.length() * digitWidth;
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(i) - '0';
			g.drawRegion(digits, d * digitWidth, 0, digitWidth, h, 0, x + i * digitWidth, y,
					Graphics.TOP | Graphics.LEFT);
		}
	}
}
