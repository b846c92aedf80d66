package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A world object in one of the canvas's actor shells: its animation, position (8.8 fixed point,
 * the point under its feet), direction (0 down, 1 up, 2 left, 3 right), state, flags and the map
 * actor record it came from.
 * <p>
 * Record slots used here besides those of the canvas: [1] animation id, [4] draw layer, [5] HP,
 * [6] attack, [14] defence, [15] the class's own value (experience, script event or gate index).
 */
public class Actor {

	public static short[] boundsBuffer = new short[4];

	/**
	 * Actors activated without a map record since the map was entered.
	 */
	public static int spawnCount;

	/**
	 * Walking speed in 1/256 pixel per tick.
	 */
	static final int WALK_SPEED = 3 << 8;

	public AnimationPlayer animPlayer;

	/**
	 * The shell index, or -1 while inactive.
	 */
	public int slot = -1;

	/**
	 * The map actor id, or -1 for an actor without a record.
	 */
	public int actorId = -1;

	public int classId;

	public int flags;

	public int posX;

	public int posY;

	public int direction;

	public int state;

	public int layer;

	public int tint;

	public int action = -1;

	public int velocityX;

	public int velocityY;

	public int[] attributes = new int[40];

	/**
	 * Index of this actor in the running path's actor list, or -1.
	 */
	public int pathStep = -1;

	public int pathTimer;

	public boolean scriptRunning;

	public boolean scriptMoving;

	/**
	 * Where a script move takes the actor, in pixels.
	 */
	public int moveX;

	public int moveY;

	/**
	 * Takes the values of map actor id from its record. Returns false, leaving the shell free,
	 * when the record is put away (flag 0x80), unless a script asks for the actor (primary).
	 */
	public boolean activate(int shell, int id, boolean primary) {
		if (id >= 0) {
			int offset = GameData.actorOffsets[id];
			short[] data = GameData.actorData;
			if ((data[offset + 2] & 0x80) != 0 && !primary) {
				return false;
			}
			classId = GameData.classIds[data[offset]];
			flags = data[offset + 2] & 0xffff;
			state = data[offset + 3];
			layer = data[offset + 4];
			direction = data[offset + 7];
			posX = data[offset + 8] << 8;
			posY = data[offset + 9] << 8;
			setAnimation(data[offset + 1], false);
		} else {
			spawnCount++;
		}
		slot = shell;
		actorId = id;
		velocityX = velocityY = 0;
		pathStep = -1;
		return true;
	}

	public boolean deactivate() {
		slot = -1;
		return true;
	}

	/**
	 * Runs after activation: starts the state's action.
	 */
	public void init() {
		changeAction(state, -1, true);
	}

	/**
	 * Runs after the view let go of the actor.
	 */
	public void onDeactivated() {
		velocityX = velocityY = 0;
		scriptMoving = scriptRunning = false;
		resetPathState();
	}

	public void tick() {
		if (animPlayer != null) {
			animPlayer.update();
		}
	}

	/**
	 * Moves by the velocity, one axis at a time, as far as no blocked tile is under the feet.
	 */
	public void move() {
		if (velocityX != 0 && canStand(posX + velocityX, posY)) {
			posX += velocityX;
		}
		if (velocityY != 0 && canStand(posX, posY + velocityY)) {
			posY += velocityY;
		}
	}

	/**
	 * Whether the feet box (12 by 4 pixels above x, y in 8.8) is free of blocked tiles and inside
	 * the map.
	 */
	public static boolean canStand(int x, int y) {
		MapData map = MapRenderer.mapData;
		int left = (x >> 8) - 6;
		int right = (x >> 8) + 5;
		int top = (y >> 8) - 4;
		int bottom = (y >> 8) - 1;
		return !map.isBlocked(left, top) && !map.isBlocked(right, top)
				&& !map.isBlocked(left, bottom) && !map.isBlocked(right, bottom);
	}

	/**
	 * Plays the walk action (1) while moving and the state's action while standing.
	 */
	public void updateState() {
		changeAction(velocityX != 0 || velocityY != 0 ? 1 : state, -1, false);
	}

	public void draw(Graphics g) {
		if (animPlayer == null) {
			return;
		}
		animPlayer.x = (posX >> 8) - Camera.x;
		animPlayer.y = (posY >> 8) - Camera.y;
		animPlayer.transform = direction == 2 ? -1 : 0;
		animPlayer.drawWith(g, GameData.images);
		if (tint != 0) {
			short[] box = getSpriteBox();
			Util.fillAlpha(g, box[0] - Camera.x, box[1] - Camera.y, box[2] - box[0], box[3]
					- box[1], 0x50000000 | tint);
		}
	}

	/**
	 * The map pixels the current frame covers, {left, top, right, bottom}.
	 */
	public short[] getSpriteBox() {
		int x = posX >> 8;
		int y = posY >> 8;
		short[] f = animPlayer == null ? null : animPlayer.currentFrame();
		if (f == null) {
			return new short[] { (short) (x - 8), (short) (y - 16), (short) (x + 8), (short) y };
		}
		int left = direction == 2 ? x - f[5] - f[3] : x + f[5];
		return new short[] { (short) left, (short) (y + f[6]), (short) (left + f[3]),
				(short) (y + f[6] + f[4]) };
	}

	/**
	 * With the sign bit set in mask: whether every other bit of mask is set; without it: whether
	 * any is. For example 0x80000014 needs both 4 and 0x10, 0x14 either.
	 */
	public boolean hasFlags(int mask) {
		if (mask < 0) {
			mask &= 0x7fffffff;
			return (flags & mask) == mask;
		}
		return (flags & mask) != 0;
	}

	/**
	 * Keys from 0x4000 read attribute key - 0x4000, lower keys the actor's record slot (0 for an
	 * actor without a record).
	 */
	public int getProperty(int key) {
		if (key >= 0x4000) {
			return attributes[key - 0x4000];
		}
		if (actorId < 0 || GameData.actorData == null) {
			return 0;
		}
		return GameData.actorData[GameData.actorOffsets[actorId] + key];
	}

	public static void setProperty(int id, short field, int value) {
		GameData.actorData[GameData.actorOffsets[id] + field] = (short) value;
	}

	/**
	 * The record slots (flags, state, HP, direction, x, y) and the attributes (none) kept for
	 * persistent actors when the hero leaves a map.
	 */
	public static byte[][] getPersistentFields() {
		return new byte[][] { { 2, 3, 5, 7, 8, 9 }, {} };
	}

	/**
	 * Puts the actor away (record flag 0x80) and frees its shell, or lets it come back.
	 */
	public void setActive(boolean active) {
		if (actorId >= 0 && GameData.actorData != null) {
			int recordFlags = getProperty(2);
			setProperty(actorId, (short) 2, active ? recordFlags & ~0x80 : recordFlags | 0x80);
		}
		if (!active && slot >= 0) {
			if (GameCanvasMain.deactivateActor(slot) != null) {
				onDeactivated();
			}
		}
	}

	/**
	 * Shows a dialog expression: the action of that number, or the state's action for -1.
	 */
	public void setExpression(int expression) {
		changeAction(expression < 0 ? state : expression, -1, true);
	}

	public void focusCamera() {
		Camera.focusX = posX >> 8;
		Camera.focusY = posY >> 8;
	}

	/**
	 * Puts the actor at the running path's current step and faces it the way it moved.
	 */
	public void stepPath() {
		int path = GameCanvasMain.selectedPath;
		if (path < 0 || pathStep < 0) {
			return;
		}
		short[] steps = GameData.pathPositions[path][pathStep];
		int i = Math.max(0, Math.min(GameCanvasMain.pathIndex, GameData.pathLengths[path] - 1));
		int x = steps[i * 2] << 8;
		int y = steps[i * 2 + 1] << 8;
		if (x != posX || y != posY) {
			faceToward(x - posX, y - posY);
			changeAction(1, -1, false);
		} else {
			changeAction(state, -1, false);
		}
		posX = x;
		posY = y;
		pathTimer++;
	}

	/**
	 * One tick of a script run: the action plays once, then the actor stands.
	 */
	public void runScript() {
		if (animPlayer == null || animPlayer.hasState(4)) {
			scriptRunning = false;
			changeAction(state, -1, true);
		}
	}

	/**
	 * One tick of a script move toward (moveX, moveY), two pixels a tick, through anything.
	 */
	public void runScriptMove() {
		int dx = (moveX << 8) - posX;
		int dy = (moveY << 8) - posY;
		if (Math.abs(dx) <= 512 && Math.abs(dy) <= 512) {
			posX = moveX << 8;
			posY = moveY << 8;
			scriptMoving = false;
			changeAction(state, -1, false);
			return;
		}
		faceToward(dx, dy);
		posX += Math.max(-512, Math.min(512, dx));
		posY += Math.max(-512, Math.min(512, dy));
		changeAction(1, -1, false);
		tick();
	}

	private void faceToward(int dx, int dy) {
		if (Math.abs(dx) >= Math.abs(dy)) {
			direction = dx < 0 ? 2 : 3;
		} else {
			direction = dy < 0 ? 1 : 0;
		}
	}

	public void resetPathState() {
		pathStep = -1;
		pathTimer = 0;
	}

	/**
	 * Plays action, turned to direction unless it is negative. The action restarts only when it
	 * changes or force is set.
	 */
	public void changeAction(int action, int direction, boolean force) {
		if (direction >= 0) {
			this.direction = direction;
		}
		if (force || action != this.action) {
			this.action = action;
			if (animPlayer != null) {
				animPlayer.setAction(action);
			}
		}
	}

	/**
	 * Sets the velocity (8.8 per tick) and plays action.
	 */
	public void setMotion(int vx, int action, int vy) {
		velocityX = vx;
		velocityY = vy;
		changeAction(action, -1, false);
	}

	public void addFlags(int bits) {
		flags |= bits;
	}

	public void setState(int state) {
		this.state = state;
		changeAction(state, -1, true);
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getDirection() {
		return direction;
	}

	public void face(int facing) {
		setDirection(facing);
	}

	/**
	 * The facing of a direction code: the low two bits, 0 down, 1 up, 2 left, 3 right.
	 */
	public static int toFacing(int direction) {
		return direction & 3;
	}

	/**
	 * Pixel position, the point under the feet.
	 */
	public void setPosition(int x, int y) {
		posX = x << 8;
		posY = y << 8;
	}

	/**
	 * Plays animation animId (kept in attribute 37), from action 0 unless keepAction.
	 */
	public void setAnimation(int animId, boolean keepAction) {
		int keep = action;
		attributes[37] = animId;
		animPlayer = new AnimationPlayer(GameData.animations[animId]);
		action = -1;
		changeAction(keepAction && keep >= 0 ? keep : 0, -1, true);
	}
}
