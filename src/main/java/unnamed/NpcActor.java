package unnamed;

/**
 * A non-player actor. Class 3 is a gate: when the hero steps on it, it sets gateIndex to its
 * record's slot 15 and gateTriggered, and the canvas takes the hero to map gateIndex + 3 at that
 * gate's tile in gateCoords. Other classes talk: fire in front of them runs the script event of
 * slot 15. Scripts can also give NPCs countdown timers, shown over the hero.
 */
public final class NpcActor extends Actor {

	/**
	 * Set while a talk runs, so that no second one starts.
	 */
	public static boolean blocked;

	public static int gateIndex;

	/**
	 * How many gates have been reached.
	 */
	public static int gateCount;

	public static boolean[] gateFlags = new boolean[18];

	public static boolean gateTriggered;

	/**
	 * Tile x, y where the hero arrives through each gate, two entries per gate.
	 */
	public static short[] gateCoords;

	/**
	 * Milliseconds left of each timer, and the actor that owns it.
	 */
	public static int[] timers = new int[4];

	public static Actor[] timerOwners = new Actor[4];

	public static boolean timersVisible;

	public static boolean timerExpired;

	public boolean isGate() {
		return classId == 3;
	}

	public void updateState() {
		super.updateState();
		Hero hero = GameCanvasMain.player;
		if (isGate() && !gateTriggered && Math.abs(hero.posX - posX) < 12 << 8
				&& Math.abs(hero.posY - posY) < 12 << 8) {
			gateIndex = getProperty(15);
			if (!gateFlags[gateIndex]) {
				gateFlags[gateIndex] = true;
				gateCount++;
			}
			gateTriggered = true;
		}
	}

	/**
	 * Starts the script event of this NPC, unless a talk is running.
	 */
	public void talk() {
		if (blocked) {
			return;
		}
		blocked = true;
		Script.start(getProperty(15), this);
	}
}
