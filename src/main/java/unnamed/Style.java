package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Fonts, line heights, colours and soft-key labels shared by every screen.
 */
public final class Style {

	public static final Font fontNormal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public static final Font fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public static final Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	public static final Font fontTitle = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	/**
	 * Distance between two text lines: the normal font's height plus 2.
	 */
	public static final int lineHeight = fontNormal.getHeight() + 2;

	/**
	 * Width used to measure text by characters, that of a wide letter of the normal font.
	 */
	public static final int charWidth = fontNormal.charWidth('W');

	/**
	 * Text colours picked by GameData.textStyles[i][0]. Entry 0 is white.
	 */
	public static final int[] colors = { 0xFFFFFF, 0xFF3030, 0x30FF30, 0xFFFF00, 0x03ACFF, 0xFFCC00 };

	/**
	 * Line heights of the dialog text styles, by style index.
	 */
	public static final int[] lineHeights = { 20, fontBold.getHeight() + 2, fontLarge.getHeight() + 2 };

	public static final String[] softKeyLabels = { "Xác nhận", "Trở về" };
}
