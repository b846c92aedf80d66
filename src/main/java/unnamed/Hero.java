package unnamed;

import game.CMIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * The player's hero: walks with held arrows or toward a touched spot, attacks or talks with fire,
 * takes hits, gains experience, levels and orbs.
 * <p>
 * stats: 0 HP, 1 max HP, 2 MP, 3 max MP, 4 attack, 5 defence, 14 gold, 19 the worn
 * weapon's level as the HUD shows it (its EquipSlot level + 1), 35 experience.
 * attributes: 1, 3, 4 and 5 the base values of max HP, max MP, attack and defence that Bag.refresh
 * adds the equipment to, 11 the experience the next level needs, 37 the animation.
 */
public final class Hero extends Actor {

	/**
	 * Action played while standing.
	 */
	public static int idleAction = 0;

	public static boolean dead;

	/**
	 * One per kill, up to 12; 12 raise the weapon's level.
	 */
	public static int orbCount;

	/**
	 * 15 while a script holds the hero, 0 while the player steers it.
	 */
	private static int mode;

	public int[] stats = new int[40];

	public int level = 1;

	/**
	 * Ticks left of the push-back after a hit; no new hit lands meanwhile.
	 */
	public int hitTimer;

	private int hitDx;

	private int hitDy;

	private int attackTimer;

	/**
	 * The touched spot the hero walks to (map pixels), or -1.
	 */
	private int walkX = -1;

	private int walkY;

	/**
	 * Sets the control mode; 15 stops the hero where it stands.
	 */
	public static void setMode(int newMode) {
		mode = newMode;
		if (newMode == 15 && GameCanvasMain.player != null) {
			GameCanvasMain.player.setMotion(0, idleAction, 0);
			GameCanvasMain.player.walkX = -1;
		}
	}

	/**
	 * A fresh hero of level 1 from the base level table, with no experience, gold or orbs.
	 */
	public void initNewGame() {
		level = 1;
		short[] row = Bootstrap.level(1);
		attributes[1] = row[0];
		attributes[3] = row[1];
		attributes[4] = row[2];
		attributes[5] = row[3];
		attributes[11] = row[4];
		for (int i = 0; i < stats.length; i++) {
			stats[i] = 0;
		}
		orbCount = 0;
		dead = false;
		Bag.refresh();
		stats[0] = stats[1];
		stats[2] = stats[3] = attributes[3];
	}

	public void init() {
		super.init();
		hitTimer = 0;
		attackTimer = 0;
		walkX = -1;
		mode = 0;
		dead = false;
	}

	/**
	 * Takes the saved hero's values.
	 */
	public void copyFrom(Hero saved) {
		System.arraycopy(saved.stats, 0, stats, 0, stats.length);
		System.arraycopy(saved.attributes, 0, attributes, 0, attributes.length);
		level = saved.level;
		direction = saved.direction;
	}

	/**
	 * Reads the keys of this frame: the whole-map view, potions, fire (talk to the NPC in front,
	 * else attack) and walking.
	 */
	public void handleInput() {
		if (Input.held != 0 || Input.isPressed(0x7fffffff)) {
			GameCanvasMain.showHud();
		}
		if (mode == 15 || dead) {
			return;
		}
		if (Input.isPressed(0x80)) {
			GameCanvasMain.mapOverlayVisible = !GameCanvasMain.mapOverlayVisible;
		}
		for (int i = 0; i < 3; i++) {
			if (Input.isPressed(0x10 << i) && Bag.use(i)) {
				GameCanvasMain.effectSlot = i;
				GameCanvasMain.effectActive = true;
			}
		}
		if (attackTimer > 0) {
			attackTimer--;
			setMotion(0, 2, 0);
			return;
		}
		if (Input.isPressed(0x4000)) {
			NpcActor npc = npcInFront();
			if (npc != null) {
				setMotion(0, idleAction, 0);
				npc.talk();
			} else {
				attack();
			}
			return;
		}
		int keys = Input.held;
		int dir = -1;
		if ((keys & 1) != 0) {
			dir = 1;
		} else if ((keys & 2) != 0) {
			dir = 0;
		} else if ((keys & 4) != 0) {
			dir = 2;
		} else if ((keys & 8) != 0) {
			dir = 3;
		}
		if (dir >= 0) {
			walkX = -1;
		} else if (walkX >= 0) {
			int dx = walkX - (posX >> 8);
			int dy = walkY - (posY >> 8);
			if (Math.abs(dx) > 2) {
				dir = dx < 0 ? 2 : 3;
			} else if (Math.abs(dy) > 2) {
				dir = dy < 0 ? 1 : 0;
			} else {
				walkX = -1;
			}
		}
		if (dir < 0) {
			setMotion(0, idleAction, 0);
			return;
		}
		direction = dir;
		setMotion(dir == 2 ? -WALK_SPEED : dir == 3 ? WALK_SPEED : 0, 1, dir == 1 ? -WALK_SPEED
				: dir == 0 ? WALK_SPEED : 0);
	}

	public void updateState() {
	}

	public void move() {
		int x = posX;
		int y = posY;
		super.move();
		if (walkX >= 0 && (velocityX != 0 || velocityY != 0) && x == posX && y == posY) {
			walkX = -1;
		}
	}

	/**
	 * A touch: the bottom corners act as the soft keys, elsewhere on the play screen the hero
	 * walks to the touched spot, and on the script screens it acts as fire.
	 */
	public void onPointerPressed(int x, int y) {
		if (GameCanvasMain.screenId != 4) {
			CMIDlet.canvas.keyPressed(5);
		} else if (y >= 295 && x < 40) {
			CMIDlet.canvas.keyPressed(6);
		} else if (y >= 295 && x >= 200) {
			CMIDlet.canvas.keyPressed(7);
		} else {
			walkX = x + Camera.x;
			walkY = y + Camera.y;
			GameCanvasMain.showHud();
		}
	}

	/**
	 * Whether the point (x, y) in pixels lies within reach in front of the hero: up to 32 pixels
	 * ahead and 16 to either side.
	 */
	boolean inFront(int x, int y) {
		int dx = x - (posX >> 8);
		int dy = y - (posY >> 8);
		switch (direction) {
		case 0:
			return dy >= 0 && dy <= 32 && Math.abs(dx) <= 16;
		case 1:
			return dy <= 0 && dy >= -32 && Math.abs(dx) <= 16;
		case 2:
			return dx <= 0 && dx >= -32 && Math.abs(dy) <= 16;
		default:
			return dx >= 0 && dx <= 32 && Math.abs(dy) <= 16;
		}
	}

	private NpcActor npcInFront() {
		for (int i = GameCanvasMain.actorListHead; i >= 0; i = GameCanvasMain.actorNextIndex[i]) {
			Actor actor = GameCanvasMain.actors[i];
			if (actor instanceof NpcActor && !((NpcActor) actor).isGate()
					&& inFront(actor.posX >> 8, actor.posY >> 8)) {
				return (NpcActor) actor;
			}
		}
		return null;
	}

	/**
	 * Plays the attack action and hits every enemy in reach.
	 */
	private void attack() {
		attackTimer = 6;
		velocityX = velocityY = 0;
		changeAction(2, -1, true);
		if (EnemyActor.targets == null) {
			return;
		}
		for (int i = EnemyActor.targets.size() - 1; i >= 0; i--) {
			EnemyActor enemy = (EnemyActor) EnemyActor.targets.elementAt(i);
			if (inFront(enemy.posX >> 8, enemy.posY >> 8)) {
				enemy.takeHit(stats[4]);
			}
		}
	}

	/**
	 * Takes damage from a hit coming from (fromX, fromY) in 8.8, unless a hit is still being
	 * taken; HP 0 kills the hero.
	 */
	public void hitBy(int damage, int fromX, int fromY) {
		if (hitTimer > 0 || dead) {
			return;
		}
		stats[0] = Math.max(0, stats[0] - damage);
		Effects.add("-" + damage, posX >> 8, (posY >> 8) - 32, 0xFF4040);
		hitTimer = 8;
		hitDx = posX > fromX ? 512 : posX < fromX ? -512 : 0;
		hitDy = posY > fromY ? 512 : posY < fromY ? -512 : 0;
		if (stats[0] == 0) {
			dead = true;
		}
	}

	/**
	 * One tick of being hit: pushed back two pixels, blinking.
	 */
	public void updateHit() {
		if (canStand(posX + hitDx, posY + hitDy)) {
			posX += hitDx;
			posY += hitDy;
		}
	}

	public void draw(Graphics g) {
		if (hitTimer <= 0 || (hitTimer & 1) == 0) {
			super.draw(g);
		}
	}

	/**
	 * Adds experience. Each time it reaches the need of the level, the hero gains a level: the
	 * base values grow by the table's difference, HP refills and what is left over counts toward
	 * the next level. For example need 100, experience 90, gain 30: level + 1, experience 20.
	 */
	public void gainExperience(int exp) {
		stats[35] += exp;
		while (stats[35] >= attributes[11] && level < Bootstrap.levels.length) {
			stats[35] -= attributes[11];
			short[] before = Bootstrap.level(level);
			short[] after = Bootstrap.level(++level);
			attributes[1] += after[0] - before[0];
			attributes[3] += after[1] - before[1];
			attributes[4] += after[2] - before[2];
			attributes[5] += after[3] - before[3];
			attributes[11] = after[4];
			Bag.refresh();
			stats[0] = stats[1];
			stats[3] = attributes[3];
		}
	}

	/**
	 * Counts a kill's orb. Twelve raise the weapon's level by one, up to the cap the challenge
	 * allows (10, 20 after the first challenge, 99 after the second), and make the HUD's weapon
	 * portrait flash; at the cap they stay at 12.
	 */
	public static void addOrb() {
		if (orbCount < 12) {
			orbCount++;
		}
		EquipSlot weapon = Bag.slots[1];
		if (orbCount < 12 || weapon == null) {
			return;
		}
		int cap = GameCanvasMain.questionIndex == 0 ? 10 : GameCanvasMain.questionIndex == 1 ? 20 : 99;
		if (weapon.level < cap) {
			weapon.level++;
			orbCount = 0;
			Bag.flashing = true;
			Bag.flashIndex = 1;
			Bag.refresh();
		}
	}
}
