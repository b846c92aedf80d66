package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen 20, the bag: page 0 shows the five worn pieces, a grid of the carried equipment and
 * potions, and the hero's stats; page 1 the maps reached and the quests taken. The cursor moves
 * over the grid (four cells a row); fire wears a piece or drinks a potion; left soft turns the
 * page; right soft goes back to play.
 */
public final class InventoryScreen {

	/**
	 * The scroll mark ("ScrollGem").
	 */
	public static Image gemImage;

	/**
	 * The weapon portrait, shared with the HUD; freed with the map.
	 */
	public static AnimationPlayer weaponAnim;

	public static int cursor;

	private static int page;

	private static final int COLUMNS = 4;

	private static final int CELL = 52;

	private static final int GRID_X = 16;

	private static final int GRID_Y = 110;

	public static void open(int firstPage) {
		page = firstPage;
		cursor = 0;
	}

	/**
	 * Puts the portrait at (x, y) in the pose of level: action level, or the last the animation
	 * has.
	 */
	public static void setWeaponPose(int x, int y, int level) {
		weaponAnim.x = x;
		weaponAnim.y = y;
		int pose = level;
		if (weaponAnim.animation != null && pose >= weaponAnim.animation.actions.length) {
			pose = weaponAnim.animation.actions.length - 1;
		}
		if (weaponAnim.action != pose) {
			weaponAnim.setAction(pose);
		}
	}

	/**
	 * Cells of the grid: the carried pieces, then one per potion kind.
	 */
	private static int cellCount() {
		return Bag.carried.size() + Bag.potions.length;
	}

	public static void update() {
		int n = cellCount();
		if (Input.isPressed(8192)) {
			GameCanvasMain.setScreen(4);
		} else if (Input.isPressed(4096)) {
			page = 1 - page;
		} else if (page == 0) {
			if (Input.isPressed(1) && cursor >= COLUMNS) {
				cursor -= COLUMNS;
			} else if (Input.isPressed(2) && cursor + COLUMNS < n) {
				cursor += COLUMNS;
			} else if (Input.isPressed(4) && cursor > 0) {
				cursor--;
			} else if (Input.isPressed(8) && cursor + 1 < n) {
				cursor++;
			} else if (Input.isPressed(16384)) {
				act();
			}
		}
	}

	/**
	 * Fire on the cursor's cell: wears the piece, or drinks the potion as its quick key does.
	 */
	private static void act() {
		int carried = Bag.carried.size();
		if (cursor < carried) {
			Bag.equip(cursor);
		} else if (Bag.use(cursor - carried)) {
			GameCanvasMain.effectSlot = cursor - carried;
			GameCanvasMain.effectActive = true;
		}
	}

	/**
	 * A touch: the bottom corners act as the soft keys, the tabs turn the page, a cell is picked
	 * and a second touch on it acts as fire.
	 */
	public static void onPointer(int x, int y) {
		if (y >= 295 && x < 40) {
			page = 1 - page;
		} else if (y >= 295 && x >= 200) {
			GameCanvasMain.setScreen(4);
		} else if (y < 24) {
			page = x < 120 ? 0 : 1;
		} else if (page == 0 && x >= GRID_X && y >= GRID_Y) {
			int cell = (y - GRID_Y) / CELL * COLUMNS + (x - GRID_X) / CELL;
			if ((x - GRID_X) / CELL < COLUMNS && cell < cellCount()) {
				if (cell == cursor) {
					act();
				} else {
					cursor = cell;
				}
			}
		}
	}

	public static void draw(Graphics g) {
		GameCanvasMain.fillBackground(g, 0x201810);
		int shown = GameCanvasMain.showMapPage ? 1 : page;
		g.setColor(shown == 0 ? 0x806030 : 0x403020);
		g.fillRect(0, 0, 120, 24);
		g.setColor(shown == 1 ? 0x806030 : 0x403020);
		g.fillRect(120, 0, 120, 24);
		Util.drawOutlinedText(g, "Túi đồ", 60, 4, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, -1);
		Util.drawOutlinedText(g, "Bản đồ", 180, 4, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, -1);
		if (shown == 0) {
			drawBag(g);
		} else {
			drawMaps(g);
		}
		GameCanvasMain.drawSoftKeys(g, "Trang", Style.softKeyLabels[1], 0xFFCC00, 0);
	}

	private static void drawBag(Graphics g) {
		Hero hero = GameCanvasMain.player;
		for (int i = 0; i < 5; i++) {
			g.setColor(0x605040);
			g.drawRect(8 + i * 46, 30, 40, 20);
			if (Bag.slots[i] != null) {
				g.setFont(Style.fontNormal);
				drawName(g, Bag.slots[i].item.getName(), 28 + i * 46, 32, 0xFFCC00);
			}
		}
		if (weaponAnim != null && Bag.slots[1] != null) {
			setWeaponPose(200, 60, Bag.slots[1].level + 1);
			GameCanvasMain.drawPortrait(g, weaponAnim);
		}
		Util.drawOutlinedText(g, "HP " + hero.stats[0] + "/" + hero.stats[1] + "  MP "
				+ hero.stats[2] + "/" + hero.stats[3], 8, 56, Graphics.TOP | Graphics.LEFT,
				0xFFFFFF, -1);
		Util.drawOutlinedText(g, "Công " + hero.stats[4] + "  Thủ " + hero.stats[5] + "  Tiền "
				+ hero.stats[14], 8, 56 + Style.lineHeight, Graphics.TOP | Graphics.LEFT, 0xFFFFFF,
				-1);
		int n = cellCount();
		int carried = Bag.carried.size();
		for (int i = 0; i < n; i++) {
			int x = GRID_X + i % COLUMNS * CELL;
			int y = GRID_Y + i / COLUMNS * CELL;
			if (y + CELL > 290) {
				if (gemImage != null) {
					g.drawImage(gemImage, 232, 286, Graphics.BOTTOM | Graphics.RIGHT);
				}
				break;
			}
			g.setColor(i == cursor ? 0xFFFF00 : 0x605040);
			g.drawRect(x, y, CELL - 4, CELL - 4);
			String name;
			String count = "";
			if (i < carried) {
				EquipSlot piece = (EquipSlot) Bag.carried.elementAt(i);
				name = piece.item.getName();
			} else {
				name = Item.get((short) 1, (short) (i - carried)).getName();
				count = "x" + Bag.potions[i - carried];
			}
			drawName(g, name, x + CELL / 2 - 2, y + 2, 0xFFFFFF);
			Util.drawOutlinedText(g, count, x + CELL - 6, y + CELL - 6, Graphics.BOTTOM
					| Graphics.RIGHT, 0x03ACFF, -1);
		}
	}

	/**
	 * Draws a name wrapped to the width of a cell.
	 */
	private static void drawName(Graphics g, String name, int x, int y, int color) {
		String[] lines = Util.wrapText(name, g.getFont(), CELL - 8);
		for (int i = 0; i < lines.length && i < 2; i++) {
			Util.drawOutlinedText(g, lines[i], x, y + i * g.getFont().getHeight(), Graphics.TOP
					| Graphics.HCENTER, color, -1);
		}
	}

	private static void drawMaps(Graphics g) {
		int y = 30;
		for (int i = 0; i < GameCanvasMain.mapReached.length; i++) {
			if (GameCanvasMain.mapReached[i] != 0) {
				Util.drawOutlinedText(g, GameCanvasMain.mapNames[i + 3] + " ("
						+ GameCanvasMain.mapArrivals[i][0] + ", "
						+ GameCanvasMain.mapArrivals[i][1] + ")", 8, y, Graphics.TOP
						| Graphics.LEFT, 0xFFCC00, -1);
				y += Style.lineHeight;
			}
		}
		int[] quests = Script.getActiveQuests();
		for (int i = 0; i < quests.length; i++) {
			Util.drawOutlinedText(g, "Nhiệm vụ: " + Quest.quests[quests[i]].title, 8, y, Graphics.TOP
					| Graphics.LEFT, 0x03ACFF, -1);
			y += Style.lineHeight;
		}
	}
}
