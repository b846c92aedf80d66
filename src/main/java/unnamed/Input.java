package unnamed;

/**
 * Key state. The canvas folds key codes positive and maps them to bits with mapKey: 1 up, 2 down,
 * 4 left, 8 right, 0x1000 left soft, 0x2000 right soft, 0x4000 fire. Digits 2, 8, 4, 6 and 5 act
 * as up, down, left, right and fire; 1, 3 and 7 use the three potions (0x10, 0x20, 0x40) and 9
 * toggles the whole-map view (0x80).
 * <p>
 * The canvas keeps state as the keys down (plus bits it sets itself). A press is seen by isPressed
 * in exactly one frame, even when the key is let go before that frame starts, so a tap moves a
 * menu cursor one row. Keys held down stay in held, which the hero reads to keep walking. Bits
 * that the canvas writes straight into state are seen until cleared.
 */
public final class Input {

	public static int state;

	/**
	 * Keys held down now, as the last key event left them.
	 */
	public static int held;

	/**
	 * Keys pressed since the last poll.
	 */
	private static int pressed;

	/**
	 * Keys pressed for this frame.
	 */
	private static int frame;

	public static boolean locked = false;

	/**
	 * Key code to bit. For example code 3 (left) and code 52 (digit 4) both give 4; unknown codes
	 * give 0.
	 */
	public static int mapKey(int keyCode) {
		switch (Math.abs(keyCode)) {
		case 1:
		case 50:
			return 1;
		case 2:
		case 56:
			return 2;
		case 3:
		case 52:
			return 4;
		case 4:
		case 54:
			return 8;
		case 5:
		case 53:
			return 0x4000;
		case 6:
			return 0x1000;
		case 7:
			return 0x2000;
		case 49:
			return 0x10;
		case 51:
			return 0x20;
		case 55:
			return 0x40;
		case 57:
			return 0x80;
		default:
			return 0;
		}
	}

	/**
	 * Takes the key state after a key event: bits not held before were just pressed.
	 */
	public static void set(int keys) {
		pressed |= keys & ~held;
		held = keys;
	}

	/**
	 * Starts a frame: the keys pressed since the last frame become the frame's state.
	 */
	public static void poll() {
		frame = pressed;
		pressed = 0;
	}

	/**
	 * True when any bit of mask was pressed for this frame (or set into state by the game).
	 */
	public static boolean isPressed(int mask) {
		return ((frame | state & ~held) & mask) != 0;
	}

	/**
	 * Forgets the keys of this frame and those held: a key still down must be pressed again.
	 * Presses that came after this frame began are kept for the next one.
	 */
	public static void clear() {
		state = 0;
		held = 0;
		frame = 0;
	}
}
