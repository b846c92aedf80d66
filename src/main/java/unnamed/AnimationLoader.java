package unnamed;

import java.io.DataInputStream;

/**
 * Loads animations and their images by id from an animation file into pools, and frees them.
 * <p>
 * File: int animationCount, animationCount + 1 ints (record offsets counted from the first
 * record, the last one the end), the Animation records, int imageCount, imageCount + 1 ints
 * (image offsets counted from the first image), the ImageResource records.
 */
public final class AnimationLoader {

	/**
	 * The image pool that animation frames index while drawing.
	 */
	public static ImageResource[] currentImages;

	/**
	 * The animation ids map uses, as GameData.mapAnimationIds lists them.
	 */
	public static int[] getMapAnimations(int map) {
		short[] ids = GameData.mapAnimationIds[map];
		int[] result = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			result[i] = ids[i];
		}
		return result;
	}

	/**
	 * Loads the animations ids (ascending) into pool and the images they use into images. Entries
	 * already loaded are kept.
	 */
	public static void load(String path, int[] ids, Animation[] pool, ImageResource[] images) {
		DataInputStream in = ResourceManager.getInstance().openData(path);
		try {
			int[] offsets = new int[in.readInt() + 1];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = in.readInt();
			}
			int pos = 0;
			for (int i = 0; i < ids.length; i++) {
				int id = ids[i];
				if (pool[id] != null || offsets[id] < pos) {
					continue;
				}
				ResourceManager.skip(in, offsets[id] - pos);
				pool[id] = Animation.read(in);
				pos = offsets[id + 1];
			}
			ResourceManager.skip(in, offsets[offsets.length - 1] - pos);
			boolean[] needed = new boolean[in.readInt()];
			for (int i = 0; i < ids.length; i++) {
				for (int j = 0; j < pool[ids[i]].imageIds.length; j++) {
					needed[pool[ids[i]].imageIds[j]] = true;
				}
			}
			int[] imageOffsets = new int[needed.length + 1];
			for (int i = 0; i < imageOffsets.length; i++) {
				imageOffsets[i] = in.readInt();
			}
			pos = 0;
			for (int i = 0; i < needed.length; i++) {
				if (needed[i] && images[i] == null) {
					ResourceManager.skip(in, imageOffsets[i] - pos);
					images[i] = ImageResource.load(in);
					pos = imageOffsets[i + 1];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ResourceManager.close(in);
		}
	}

	/**
	 * Frees the animations ids of pool, and the images of images that no animation left in pool
	 * uses. A null ids frees nothing.
	 */
	public static void unload(int[] ids, Animation[] pool, ImageResource[] images) {
		if (ids == null) {
			return;
		}
		for (int i = 0; i < ids.length; i++) {
			if (pool[ids[i]] != null) {
				pool[ids[i]].release();
				pool[ids[i]] = null;
			}
		}
		boolean[] used = new boolean[images.length];
		for (int i = 0; i < pool.length; i++) {
			for (int j = 0; pool[i] != null && j < pool[i].imageIds.length; j++) {
				used[pool[i].imageIds[j]] = true;
			}
		}
		for (int i = 0; i < images.length; i++) {
			if (!used[i] && images[i] != null) {
				images[i].release();
				images[i] = null;
			}
		}
	}
}
