/*
 * Tests fighting, levelling and death on the shared canvas. Each test starts a new game on map 0
 * with questionIndex reset, then places the hero, runs frames or presses keys, and reads hero
 * stats and actor tables. Tests that set the static EnemyActor.frozen clear it again before they
 * end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Fights, levels and death.
 */
@RunWith(MidletRunner.class)
public class FightTest {

	private Hero hero;

	@Before
	public void setUp() throws Exception {
		Game.start();
		// questionIndex is static and caps weapon levels, so it is reset before each new game.
		GameCanvasMain.questionIndex = 0;
		Game.newGame();
		hero = GameCanvasMain.player;
	}

	/**
	 * Places the hero and runs 30 frames so that actor 3 comes into range. The actor is looked up
	 * through actorIndexMap.
	 */
	private EnemyActor enemyAt(int x, int y) {
		hero.setPosition(x, y);
		Game.frames(30);
		return (EnemyActor) GameCanvasMain.actors[GameCanvasMain.actorIndexMap[3]];
	}

	@Test
	public void enemiesWalkToTheHeroAndHitForAtLeastOne() {
		EnemyActor enemy = enemyAt(420, 300);
		// The enemy has walked left toward the hero, below x 500, and faces direction 2.
		assertTrue(enemy.posX >> 8 < 500);
				assertEquals(2, enemy.direction);
		// attack 12 against defence 15: the floor of 1 per hit, one hit a second
		int hp = hero.stats[1];
		Game.frames(80);
		// stats[1] is the full hp taken before the fight, and 80 frames allow one to three hits of
		// 1 each.
		assertTrue(hero.stats[0] <= hp - 1 && hero.stats[0] >= hp - 3);
		// Once frozen, the enemy's posX stays fixed although the hero moves away.
		EnemyActor.frozen = true;
		hero.setPosition(300, 300);
		Game.frame();
		int x = enemy.posX;
		Game.frames(10);
		assertEquals(x, enemy.posX);
		EnemyActor.frozen = false;
	}

	@Test
	public void fireHitsTheEnemyInFrontUntilItDiesAndGivesExperience() {
		EnemyActor.frozen = true;
		EnemyActor enemy = enemyAt(480, 300);
		// The enemy at x 480 is to the hero's right, and face(3) points at it.
		hero.face(3);
		Game.press(-5);
		assertEquals(2, hero.action);
		// The enemy's property 5 starts at 30 and drops by the hero's attack less 2 on one hit.
		assertEquals(30 - (hero.stats[4] - 2), enemy.getProperty(5));
		assertFalse(Effects.list.isEmpty());
		Game.frames(8);
		// The second hit kills the enemy. Its index goes negative, bit 0x80 marks its actor data,
		// 20 experience and one orb are granted, and it leaves the target list.
		Game.press(-5);
		assertTrue(GameCanvasMain.actorIndexMap[3] < 0);
		assertTrue((GameData.actorData[GameData.actorOffsets[3] + 2] & 0x80) != 0);
		assertEquals(20, hero.stats[35]);
		assertEquals(1, Hero.orbCount);
		assertFalse(EnemyActor.targets.contains(enemy));
		// After 30 more frames the enemy is still gone.
		Game.frames(30);
		assertTrue(GameCanvasMain.actorIndexMap[3] < 0);
		EnemyActor.frozen = false;
	}

	@Test
	public void levelsCarryTheExperienceOver() {
		int attack = hero.stats[4];
		hero.stats[0] = 10;
		// 60 experience reaches level 2 and leaves 10, so the first threshold is 50. The next
		// threshold is 100, attack rises by 3, max hp becomes 140, and hp is refilled.
		hero.gainExperience(60);
		assertEquals(2, hero.level);
		assertEquals(10, hero.stats[35]);
		assertEquals(100, hero.attributes[11]);
		assertEquals(attack + 3, hero.stats[4]);
		assertEquals(hero.stats[1], hero.stats[0]);
		assertEquals(100 + 20 + 20, hero.stats[1]);
	}

	@Test
	public void twelveOrbsRaiseTheWeaponUpToTheChallengeCap() {
		EquipSlot weapon = Bag.slots[1];
		// The 12th orb raises the weapon to level 1, sets stats[19] to 2, resets the count and
		// flashes the bag.
		Hero.orbCount = 11;
		Hero.addOrb();
		assertEquals(1, weapon.level);
		assertEquals(2, hero.stats[19]);
		assertEquals(0, Hero.orbCount);
		assertTrue(Bag.flashing);
		// With questionIndex 0, level 10 is the cap, so the orb is kept (count 12). With
		// questionIndex 1 the next orb reaches level 11, and level 20 is capped again.
		weapon.level = 10;
		Hero.orbCount = 11;
		Hero.addOrb();
		assertEquals(10, weapon.level);
		assertEquals(12, Hero.orbCount);
		GameCanvasMain.questionIndex = 1;
		Hero.addOrb();
		assertEquals(11, weapon.level);
		weapon.level = 20;
		Hero.orbCount = 11;
		Hero.addOrb();
		assertEquals(20, weapon.level);
	}

	@Test
	public void deathOnMap0IsGameOverAndItsRightSoftShowsTheMenu() {
		// A hit larger than hp kills and clamps hp to 0. The attacker is at posX + 256, one pixel
		// to the right.
		hero.hitBy(hero.stats[0] + 5, hero.posX + 256, hero.posY);
		assertTrue(Hero.dead);
		assertEquals(0, hero.stats[0]);
		Game.frame();
		assertEquals(23, GameCanvasMain.screenId);
		Game.press(-7);
		assertEquals(2, GameCanvasMain.screenId);
	}

	@Test
	public void deathAboveMap1OffersAnUnpaidRevive() {
		GameCanvasMain.enterMap(3, 100, 100, 0, false);
		Game.until(4);
		int x = hero.posX;
		// A small hit from the right starts an 8-frame hit timer that knocks the hero left within
		// 3 frames.
		hero.hitBy(5, hero.posX + 256, hero.posY);
		assertEquals(8, hero.hitTimer);
		Game.frames(3);
		assertTrue(hero.posX < x);
		hero.hitTimer = 0;
		hero.hitBy(hero.stats[0], hero.posX + 256, hero.posY);
		Game.frame();
		// Off map 0 death shows screen 33. After 8 frames a tap opens billing mode 1. Fire then
		// right soft returns to 33 with flag 1 unset, and a further right soft leads to game over,
		// screen 23.
		assertEquals(33, GameCanvasMain.screenId);
		Game.frames(8);
		Game.touch(20, 180);
		assertEquals(24, GameCanvasMain.screenId);
		assertEquals(1, Billing.mode);
		Game.press(-5);
		Game.press(-7);
		assertFalse(Billing.purchased[1]);
		assertEquals(33, GameCanvasMain.screenId);
		Game.press(-7);
		assertEquals(23, GameCanvasMain.screenId);
	}

	@Test
	public void quickPotionsCountDownAndStartTheSlotEffect() {
		hero.stats[0] = 10;
		// Key codes 49 and 55 are the characters '1' and '7'. Each drinks one potion, adds 50 and
		// sets effectSlot to that potion's slot: 10 becomes 60, and 0 becomes 50.
		Game.press(49);
		assertEquals(2, Bag.potions[0]);
		assertEquals(60, hero.stats[0]);
		assertEquals(0, GameCanvasMain.effectSlot);
		assertTrue(GameCanvasMain.effectActive);
		hero.stats[2] = 0;
		Game.press(55);
		assertEquals(4, Bag.potions[2]);
		assertEquals(50, hero.stats[2]);
		assertEquals(2, GameCanvasMain.effectSlot);
	}
}
