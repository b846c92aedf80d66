/*
 * Stand-in for the operator's SMS billing, which cannot be had here. It shows the billing screens
 * the game asks for and answers every purchase as unpaid: nothing in it sets purchased[] or gives
 * anything. It keeps no trial period, so isExpired answers false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Billing {

	/**
	 * 1 while the billing notice is still to be shown at start.
	 */
	public static int state = 1;

	/**
	 * The billing point shown on screen 24; 5 when it was opened from the main menu.
	 */
	public static byte mode;

	/**
	 * The game-centre entry of the main menu.
	 */
	public static final byte defaultChannel = 6;

	/**
	 * Points bought: 0 the rest of the game, 1 revive, 2 4000 gold, 3 the pearl set, 4 a quick
	 * level-up, 6 the game centre.
	 */
	public static boolean[] purchased = new boolean[7];

	/**
	 * [0] the notice at start, then the offer text of each point.
	 */
	public static String[] messages = {
			"Trò chơi này có phần thu phí qua tin nhắn. Bản này không kết nối được dịch vụ thu phí: mọi giao dịch đều không thành công.",
			"Mở khóa toàn bộ trò chơi: 15.000 đồng.", "Sống lại tại chỗ: 5.000 đồng.",
			"Mua 4000 kim tiền: 5.000 đồng.", "Mua đủ bộ Trân Châu: 15.000 đồng.",
			"Nhanh chóng thăng cấp: 10.000 đồng.", "", "Trung tâm trò chơi: 0 đồng." };

	private static final String unpaid = "Giao dịch không thành công. Chưa thanh toán.";

	/**
	 * The point asked for, the screen to return to, and whether the unpaid answer is showing.
	 */
	private static byte point;

	private static int returnScreen;

	private static boolean answered;

	/**
	 * The key code handled last, so that a key held over several frames acts once.
	 */
	private static int lastKey;

	/**
	 * No trial period is kept, so nothing has expired.
	 */
	public static boolean isExpired(int day) {
		return false;
	}

	/**
	 * Accepts the notice shown at start.
	 */
	public static void confirm() {
		state = 0;
	}

	/**
	 * Asks for point p on screen 24. With once, a point already bought shows Texts.message on
	 * screen 31 instead. Point 5 opens nothing.
	 */
	public static void request(byte p, boolean once) {
		if (p == 5) {
			return;
		}
		if (once && purchased[p]) {
			GameCanvasMain.setScreen(31);
			return;
		}
		point = p;
		mode = GameCanvasMain.screenId == 2 ? 5 : p;
		returnScreen = GameCanvasMain.screenId;
		answered = false;
		// the key that asked is still down: it must be let go before it counts here
		lastKey = Math.abs(GameCanvasMain.lastKeyCode);
		GameCanvasMain.setScreen(24);
	}

	/**
	 * The map-0 purchase spot asks for point p.
	 */
	public static void prompt(byte p) {
		request(p, false);
	}

	/**
	 * Takes a key code (raw or folded): fire or left soft confirms, which answers unpaid; right
	 * soft goes back, as does any of those keys once the answer shows.
	 */
	public static void handleKey(int keyCode) {
		keyCode = Math.abs(keyCode);
		if (keyCode == lastKey) {
			return;
		}
		lastKey = keyCode;
		boolean confirmKey = keyCode == 5 || keyCode == 6 || keyCode == 53;
		if (!confirmKey && keyCode != 7) {
			return;
		}
		if (!answered && confirmKey) {
			answered = true;
			return;
		}
		back();
	}

	/**
	 * Returns to the screen that asked; from the map-0 spot the hero is set back to the near side
	 * of it.
	 */
	private static void back() {
		if (point == 0 && GameCanvasMain.player != null) {
			GameCanvasMain.player.posX = Math.min(GameCanvasMain.player.posX, 1592 << 8);
		}
		GameCanvasMain.setScreen(returnScreen);
	}

	/**
	 * Draws the offer (or the unpaid answer) in a panel whose bottom right is (right, bottom),
	 * over black in mode 5.
	 */
	public static void draw(Graphics g, int right, int bottom) {
		if (mode == 5) {
			GameCanvasMain.fillBackground(g, 0);
		}
		int left = 240 - right;
		int top = 70;
		Ui.drawPanel(g, left, top, right - left, bottom - top, 0xE0102040, 2);
		short[] box = { (short) (left + 8), (short) (top + 8), (short) (right - 8),
				(short) (bottom - 28) };
		TextBox.draw(g, answered ? unpaid : messages[point + 1], 0, box, Graphics.TOP
				| Graphics.HCENTER, 0xFFFFFF, -1);
		g.setColor(0x00FF00);
		if (!answered) {
			g.drawString(Style.softKeyLabels[0], left + 6, bottom - 6, Graphics.BOTTOM
					| Graphics.LEFT);
		}
		g.drawString(Style.softKeyLabels[1], right - 6, bottom - 6, Graphics.BOTTOM
				| Graphics.RIGHT);
	}
}
