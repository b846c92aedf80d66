/*
 * Builds a looping, realized MIDI player for each track and stores it in Music.players by index; a
 * track that fails to load is printed and leaves its slot null.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Prepares the music players, one per track /music/N.mid, before the game starts.
 */
public final class Preloader {

	public static final int TRACKS = 1;

	public static void init() {
		Music.players = new Player[TRACKS];
		for (int i = 0; i < TRACKS; i++) {
			InputStream in = ResourceManager.getInstance().open("/music/" + i + ".mid");
			try {
				Player p = Manager.createPlayer(in, "audio/midi");
				// A loop count of -1 repeats the track without end.
				p.setLoopCount(-1);
				p.realize();
				Music.players[i] = p;
			} catch (Throwable e) {
				System.out.println("music " + i + ": " + e);
			}
		}
	}
}
