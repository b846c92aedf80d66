package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An animation: its actions, each a list of frames. A frame cuts a region out of an image of the
 * current image pool (AnimationLoader.currentImages) and draws it at an offset from the player's
 * position for a number of ticks.
 * <p>
 * Record in a data file: short imageCount, imageCount shorts (image ids in the file's pool),
 * short actionCount, then per action short frameCount and per frame eight shorts: image id, clip
 * x, clip y, width, height, offset x, offset y, ticks.
 */
public final class Animation {

	public short[] imageIds;

	/**
	 * [action][frame][8], as in the record.
	 */
	public short[][][] actions;

	public static Animation read(DataInputStream in) throws IOException {
		Animation a = new Animation();
		a.imageIds = new short[in.readShort()];
		for (int i = 0; i < a.imageIds.length; i++) {
			a.imageIds[i] = in.readShort();
		}
		a.actions = new short[in.readShort()][][];
		for (int i = 0; i < a.actions.length; i++) {
			a.actions[i] = new short[in.readShort()][8];
			for (int j = 0; j < a.actions[i].length; j++) {
				for (int k = 0; k < 8; k++) {
					a.actions[i][j][k] = in.readShort();
				}
			}
		}
		return a;
	}

	public void release() {
		actions = null;
	}
}
