package unnamed;

import java.util.Vector;

/**
 * An enemy: while the hero is within 120 pixels it walks toward it, and on contact hits it once
 * per second; frozen stops every enemy. Its record holds HP [5], attack [6], defence [14] and the experience it gives [15].
 */
public final class EnemyActor extends Actor {

	public static boolean frozen;

	/**
	 * Whether class 125 actors become enemies when activated.
	 */
	public static boolean spawnEnabled = true;

	/**
	 * The active enemies an attack can hit.
	 */
	public static Vector targets;

	private int hitDelay;

	public void init() {
		super.init();
		if (targets == null) {
			targets = new Vector();
		}
		if (!targets.contains(this)) {
			targets.addElement(this);
		}
	}

	public void onDeactivated() {
		super.onDeactivated();
		if (targets != null) {
			targets.removeElement(this);
		}
	}

	public void updateState() {
		Hero hero = GameCanvasMain.player;
		int dx = hero.posX - posX;
		int dy = hero.posY - posY;
		velocityX = velocityY = 0;
		if (frozen) {
			return;
		}
		if (hitDelay > 0) {
			hitDelay--;
		}
		if (Math.abs(dx) < 16 << 8 && Math.abs(dy) < 12 << 8) {
			if (hitDelay == 0 && !Hero.dead) {
				hero.hitBy(Math.max(1, getProperty(6) - hero.stats[5]), posX, posY);
				hitDelay = 20;
			}
		} else if (Math.abs(dx) < 120 << 8 && Math.abs(dy) < 120 << 8) {
			if (Math.abs(dx) >= Math.abs(dy)) {
				velocityX = dx < 0 ? -256 : 256;
				direction = dx < 0 ? 2 : 3;
			} else {
				velocityY = dy < 0 ? -256 : 256;
				direction = dy < 0 ? 1 : 0;
			}
		}
		super.updateState();
	}

	/**
	 * Takes a hit of the given attack less the defence, at least 1. At HP 0 the enemy dies: it is
	 * put away for the rest of the visit and gives its experience and an orb.
	 */
	public void takeHit(int attack) {
		int damage = Math.max(1, attack - getProperty(14));
		int hp = getProperty(5) - damage;
		setProperty(actorId, (short) 5, hp);
		Effects.add("-" + damage, posX >> 8, (posY >> 8) - 32, 0xFFFFFF);
		if (hp <= 0) {
			GameCanvasMain.player.gainExperience(getProperty(15));
			Hero.addOrb();
			setActive(false);
		}
	}
}
