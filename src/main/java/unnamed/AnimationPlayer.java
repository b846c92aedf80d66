package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one action of an animation at x, y (screen pixels). Each update counts the current
 * frame's ticks; after the last frame the action starts again and state bit 4 is set.
 */
public final class AnimationPlayer {

	public Animation animation;

	public int action;

	public int frame;

	public int frameTick;

	public int x;

	public int y;

	/**
	 * Sprite transform; -1 draws mirrored, 0 plain.
	 */
	public int transform;

	private int state;

	public AnimationPlayer(Animation animation) {
		this.animation = animation;
	}

	public AnimationPlayer(Animation animation, int x, int y, int action) {
		this.animation = animation;
		this.x = x;
		this.y = y;
		setAction(action);
	}

	/**
	 * Starts an action from its first frame. An action the animation lacks falls back to the last
	 * one it has.
	 */
	public void setAction(int action) {
		if (animation != null && animation.actions != null && action >= animation.actions.length) {
			action = animation.actions.length - 1;
		}
		this.action = action < 0 ? 0 : action;
		frame = 0;
		frameTick = 0;
		state &= ~4;
	}

	public boolean hasState(int bit) {
		return (state & bit) != 0;
	}

	public void clearState(int bit) {
		state &= ~bit;
	}

	/**
	 * The current frame {image, clip x, clip y, width, height, offset x, offset y, ticks}, or
	 * null when there is none.
	 */
	public short[] currentFrame() {
		short[][] frames = frames();
		if (frames == null || frames.length == 0) {
			return null;
		}
		return frames[frame < frames.length ? frame : 0];
	}

	private short[][] frames() {
		if (animation == null || animation.actions == null || action >= animation.actions.length) {
			return null;
		}
		return animation.actions[action];
	}

	/**
	 * Advances one tick.
	 */
	public void update() {
		short[][] frames = frames();
		if (frames == null || frames.length == 0) {
			return;
		}
		if (frame >= frames.length) {
			frame = 0;
		}
		if (++frameTick >= frames[frame][7]) {
			frameTick = 0;
			if (++frame >= frames.length) {
				frame = 0;
				state |= 4;
			}
		}
	}

	public void draw(Graphics g) {
		drawWith(g, null);
	}

	/**
	 * Draws the current frame, its images taken from pool, or from the current pool when null.
	 */
	public void drawWith(Graphics g, ImageResource[] pool) {
		short[] f = currentFrame();
		if (f == null) {
			return;
		}
		if (pool == null) {
			pool = AnimationLoader.currentImages;
		}
		if (pool == null || f[0] >= pool.length || pool[f[0]] == null) {
			return;
		}
		Image img = pool[f[0]].image;
		if (img == null) {
			return;
		}
		int dx = f[5];
		int trans = 0;
		if (transform == -1) {
			trans = 2;
			dx = -f[5] - f[3];
		}
		g.drawRegion(img, f[1], f[2], f[3], f[4], trans, x + dx, y + f[6], Graphics.TOP
				| Graphics.LEFT);
	}

	public void release() {
		animation = null;
	}
}
