package unnamed;

import java.io.DataInputStream;

/**
 * Reads the hero's base level table, /bin/level.bin: short levelCount, then per level five
 * shorts: max HP, max MP, attack, defence and the experience needed for the next level.
 */
public final class Bootstrap {

	/**
	 * [level - 1][value], in the order of the file.
	 */
	public static short[][] levels;

	public Bootstrap() {
		DataInputStream in = ResourceManager.getInstance().openData("/bin/level.bin");
		try {
			levels = new short[in.readShort()][5];
			for (int i = 0; i < levels.length; i++) {
				for (int j = 0; j < 5; j++) {
					levels[i][j] = in.readShort();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ResourceManager.close(in);
		}
	}

	/**
	 * The row of a level; levels past the table use its last row.
	 */
	public static short[] level(int level) {
		return levels[Math.max(0, Math.min(level, levels.length) - 1)];
	}
}
