package unnamed;

/**
 * Development checks and the count of active actors. The checks print only while enabled.
 */
public final class Debug {

	public static final boolean enabled = false;

	public static int activeActors = 0;

	/**
	 * Prints the message when enabled and the condition is false.
	 */
	public static void check(boolean condition, String message) {
		if (enabled && !condition) {
			System.out.println("CHECK FAILED: " + message);
		}
	}

	public static void log(String message) {
		if (enabled) {
			System.out.println(message);
		}
	}

	/**
	 * Counts one more active actor.
	 */
	public static void countActor() {
		activeActors++;
	}
}
