package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the loaded map: the back layer, kept in a screen-sized buffer that is redrawn when the
 * camera moves or the map is marked dirty, then the front layer. After each actor the front tiles
 * that overlap it are drawn again, so they cover it.
 */
public final class MapRenderer {

	public static MapData mapData;

	/**
	 * Set when the back buffer must be redrawn.
	 */
	public static boolean dirty = true;

	private static Image buffer;

	private int bufferX = Integer.MIN_VALUE;

	private int bufferY;

	public static void init() {
		buffer = Image.createImage(240, 320);
	}

	public MapRenderer(MapData data) {
		mapData = data;
		dirty = true;
	}

	/**
	 * Brings the back buffer to the view at (camX, camY); refresh redraws it even when the view
	 * has not moved.
	 */
	public void update(int camX, int camY, boolean refresh) {
		if (refresh || dirty || camX != bufferX || camY != bufferY) {
			Graphics bg = buffer.getGraphics();
			bg.setColor(0);
			bg.fillRect(0, 0, 240, 320);
			drawLayer(bg, camX, camY, mapData.backTiles, mapData.backImageIds,
					mapData.backImageFrames, mapData.backClips, mapData.backClipFlags, 0, 0, 240, 320);
			bufferX = camX;
			bufferY = camY;
			dirty = false;
		}
	}

	public void reset() {
		bufferX = Integer.MIN_VALUE;
		dirty = true;
	}

	public void draw(Graphics g, int camX, int camY) {
		update(camX, camY, false);
		g.setClip(0, 0, 240, 320);
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawFront(g, 0, 0, 240, 320);
	}

	/**
	 * Draws the front tiles over the actor's sprite box.
	 */
	public void drawAfterActor(Actor actor) {
		if (!mapData.hasFront) {
			return;
		}
		short[] box = actor.getSpriteBox();
		drawFront(GameCanvasMain.graphics, box[0] - Camera.x, box[1] - Camera.y, box[2] - box[0],
				box[3] - box[1]);
	}

	private void drawFront(Graphics g, int x, int y, int w, int h) {
		if (mapData.hasFront) {
			drawLayer(g, Camera.x, Camera.y, mapData.frontTiles, mapData.frontImageIds,
					mapData.frontImageFrames, mapData.frontClips, mapData.frontClipFlags, x, y, w, h);
			g.setClip(0, 0, 240, 320);
		}
	}

	/**
	 * Draws the tiles of a layer that fall in the screen rectangle (x, y, w, h), the view's top
	 * left at map pixel (camX, camY).
	 */
	private static void drawLayer(Graphics g, int camX, int camY, byte[] tiles, short[] imageIds,
			short[][] frames, byte[] clips, byte[] clipFlags, int x, int y, int w, int h) {
		int tw = MapData.tileWidth;
		int th = MapData.tileHeight;
		g.setClip(x, y, w, h);
		int c0 = Math.max(0, (camX + x) / tw);
		int r0 = Math.max(0, (camY + y) / th);
		int c1 = Math.min(mapData.columns - 1, (camX + x + w - 1) / tw);
		int r1 = Math.min(mapData.rows - 1, (camY + y + h - 1) / th);
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				int t = tiles[r * mapData.columns + c] & 0xff;
				if (t == 0 || (t - 1) * 2 >= clips.length) {
					continue;
				}
				int slot = clips[(t - 1) * 2];
				ImageResource res = MapData.images[imageIds[slot]];
				if (res == null || res.image == null) {
					continue;
				}
				int frame = frames[slot][clips[(t - 1) * 2 + 1]];
				int perRow = res.image.getWidth() / tw;
				g.drawRegion(res.image, frame % perRow * tw, frame / perRow * th, tw, th,
						clipFlags[(t - 1) * 2], c * tw - camX, r * th - camY, Graphics.TOP
								| Graphics.LEFT);
			}
		}
	}

	/**
	 * A small view of the whole map, blocked tiles dark, with the hero's spot in red.
	 */
	public void drawOverlay(Graphics g) {
		int scale = Math.max(1, Math.min(220 / mapData.columns, 300 / mapData.rows));
		int w = mapData.columns * scale;
		int h = mapData.rows * scale;
		int left = (240 - w) / 2;
		int top = (320 - h) / 2;
		g.setClip(0, 0, 240, 320);
		Util.fillAlpha(g, left - 2, top - 2, w + 4, h + 4, 0xC0000000);
		g.setColor(0x607080);
		for (int r = 0; r < mapData.rows; r++) {
			for (int c = 0; c < mapData.columns; c++) {
				if ((mapData.tileFlags[r * mapData.columns + c] & 1) != 0) {
					g.fillRect(left + c * scale, top + r * scale, scale, scale);
				}
			}
		}
		Hero hero = GameCanvasMain.player;
		g.setColor(0xFF0000);
		g.fillRect(left + (hero.posX >> 8) / MapData.tileWidth * scale - 1, top
				+ (hero.posY >> 8) / MapData.tileHeight * scale - 1, scale + 2, scale + 2);
	}

	/**
	 * Reads the path scenes of map from /bin/scene.bin into GameData.path*.
	 * <p>
	 * File: byte mapCount, mapCount + 1 ints (offsets counted from the first record), then per
	 * map short pathCount and per path short length (steps), short actorCount, actorCount shorts
	 * (map actor ids) and per actor length pairs of shorts (pixel x, y at each step).
	 */
	public static void loadScenes(int map) {
		DataInputStream in = ResourceManager.getInstance().openData("/bin/scene.bin");
		try {
			ResourceManager.skipToMap(in, map);
			int n = GameData.pathCount = in.readShort();
			GameData.pathLengths = new int[n];
			GameData.pathActorCounts = new int[n];
			GameData.pathActors = new short[n][];
			GameData.pathPositions = new short[n][][];
			for (int p = 0; p < n; p++) {
				GameData.pathLengths[p] = in.readShort();
				GameData.pathActors[p] = GameData.readShorts(in);
				GameData.pathActorCounts[p] = GameData.pathActors[p].length;
				GameData.pathPositions[p] = new short[GameData.pathActorCounts[p]][GameData.pathLengths[p] * 2];
				for (int a = 0; a < GameData.pathActorCounts[p]; a++) {
					for (int s = 0; s < GameData.pathLengths[p] * 2; s++) {
						GameData.pathPositions[p][a][s] = in.readShort();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ResourceManager.close(in);
		}
	}
}
