package unnamed;

import javax.microedition.media.Player;

/**
 * Plays one music track at a time while music is enabled.
 */
public final class Music {

	public static boolean enabled;

	/**
	 * The track playing or played last, or -1.
	 */
	public static int current = -1;

	static Player[] players = new Player[0];

	/**
	 * Starts track, stopping the one playing. Does nothing while music is off.
	 */
	public static void play(int track) {
		if (!enabled) {
			return;
		}
		stop();
		current = track;
		if (track >= 0 && track < players.length && players[track] != null) {
			try {
				players[track].start();
			} catch (Throwable e) {
				System.out.println("music: " + e);
			}
		}
	}

	public static void stop() {
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null && players[i].getState() == Player.STARTED) {
					players[i].stop();
				}
			} catch (Throwable e) {
			}
		}
	}
}
