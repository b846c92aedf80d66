package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The one place that opens the game's resource streams.
 */
public final class ResourceManager {

	private static ResourceManager instance;

	public static ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
		}
		return instance;
	}

	/**
	 * Opens a resource of the game's jar, or returns null when it is missing.
	 */
	public InputStream open(String path) {
		return getClass().getResourceAsStream(path);
	}

	/**
	 * Opens a data file for reading; a missing one gives an error on the first read.
	 */
	public DataInputStream openData(String path) {
		InputStream in = open(path);
		if (in == null) {
			System.out.println("missing resource " + path);
		}
		return new DataInputStream(in);
	}

	/**
	 * Skips n bytes, as many reads as that takes.
	 */
	public static void skip(DataInputStream in, long n) throws IOException {
		while (n > 0) {
			long skipped = in.skip(n);
			if (skipped <= 0) {
				in.readByte();
				skipped = 1;
			}
			n -= skipped;
		}
	}

	/**
	 * In a per-map file (byte mapCount, mapCount + 1 int offsets counted from the first record,
	 * the records) skips to the record of map.
	 */
	public static void skipToMap(DataInputStream in, int map) throws IOException {
		int[] offsets = new int[in.readByte() + 1];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = in.readInt();
		}
		skip(in, offsets[map]);
	}

	public static void close(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
		}
	}
}
