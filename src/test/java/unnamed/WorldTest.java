/*
 * Drives the game frame by frame through the Game helper under MidletRunner and checks play
 * through its static state: the story, map loading, the starter kit, walking, the HUD, actor
 * activation, zone masks, touch, the pause menu, gates and the map overlay. setUp resets that
 * shared state before each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * New game and the world: story, loading, play, walking, pause menu, gates, whole-map view.
 */
@RunWith(MidletRunner.class)
public class WorldTest {

	@Before
	public void setUp() throws Exception {
		Game.start();
		// purchased is static and outlives a test; gatesLeadToMapGateIndexPlus3 sets it, so it is
		// cleared here to keep the map-0 purchase spot blocking.
		Billing.purchased[0] = false;
		Game.newGame();
	}

	@Test
	public void storyEndsByItselfIntoANewGame() {
		GameCanvasMain.setScreen(27);
		Game.frames(100);
		assertEquals(27, GameCanvasMain.screenId);
		// The story must pass through screen 3 before play screen 4 comes up on map 0.
		assertTrue(Game.until(3));
		assertTrue(Game.until(4));
		assertEquals(0, GameCanvasMain.currentMap);
	}

	@Test
	public void loadingReadsTheWholeMap() {
		assertEquals(100, GameCanvasMain.getLoadStep());
		// Map 0 is 110 tiles wide, with one path and two script events.
		assertEquals(110, MapRenderer.mapData.columns);
		assertEquals(GameData.actorCount, GameCanvasMain.actorIndexMap.length);
		assertEquals(GameData.actorCount, GameCanvasMain.actorZoneMasks.length);
		assertEquals(1, GameData.pathCount);
		assertEquals(2, Script.events.length);
		assertNotNull(GameData.animations[0]);
		assertNotNull(MapData.images[0]);
	}

	@Test
	public void newGameStandsWithTheStarterKit() {
		Hero hero = GameCanvasMain.player;
		// Positions are kept in 8.8 fixed point, so >> 8 gives pixels.
		assertEquals(120, hero.posX >> 8);
		assertEquals(300, hero.posY >> 8);
		for (int i = 0; i < 5; i++) {
			assertEquals(i, Bag.slots[i].item.slot);
		}
		assertEquals(4, Bag.carried.size());
		assertEquals(5, Bag.potions[2]);
		assertEquals(hero.stats[1], hero.stats[0]);
		// Stat 4 is attribute 4 plus the attack of the item in slot 1, plus 4.
		assertEquals(hero.attributes[4] + Bag.slots[1].item.attack + 4, hero.stats[4]);
		Game.frame();
		assertNotNull(InventoryScreen.weaponAnim);
		// This is the floor tile's colour at the hero's spot with the camera at 0.
		assertEquals(0x3C6E3C, Game.pixel(120, 200));
	}

	@Test
	public void heldArrowsWalkAndTheCameraFollows() {
		Hero hero = GameCanvasMain.player;
		Game.hold(-4, 20);
		assertEquals(3, hero.direction);
		assertEquals(1, hero.action);
		assertTrue(hero.posX >> 8 >= 170);
		Game.frames(5);
		assertTrue(Camera.x > 0);
		assertEquals(Hero.idleAction, hero.action);
		// a wall column stops the hero; the map's edge does too
		hero.setPosition(360, 240);
		Game.hold(-1, 20);
		// Starting at x 360, the hero is below the wall at tiles 20–24 by 5–12, which ends at y
		// 208. Holding key -1 stops the hero at 213.
		assertEquals(213, hero.posY >> 8);
		hero.setPosition(30, 300);
		Game.hold(52, 20);
		// The left edge column is wall up to x 16, and the hero halts at 24.
		assertEquals(24, hero.posX >> 8);
		assertEquals(2, hero.direction);
	}

	@Test
	public void hudSlidesAwayAndAnyKeyBringsItBack() throws Exception {
		// After 145 idle frames the HUD is gone; key code 49 restores it.
		Game.frames(145);
		assertFalse(GameCanvasMain.hudVisible);
		Game.press(49);
		assertTrue(GameCanvasMain.hudVisible);
	}

	@Test
	public void actorsComeAliveInViewAndLeaveOutOfIt() {
		int enemy = 3;
		// Actor record 3 is an enemy; a negative index means it has no live actor yet.
		assertTrue(GameCanvasMain.actorIndexMap[enemy] < 0);
		GameCanvasMain.player.setPosition(470, 300);
		Game.frames(40);
		assertTrue(GameCanvasMain.actorIndexMap[enemy] >= 0);
		assertTrue(GameCanvasMain.actors[GameCanvasMain.actorIndexMap[enemy]] instanceof EnemyActor);
		GameCanvasMain.player.setPosition(1400, 400);
		Game.frames(60);
		assertTrue(GameCanvasMain.actorIndexMap[enemy] < 0);
		// the gate is always active
		assertTrue(GameCanvasMain.actorIndexMap[6] >= 0);
	}

	@Test
	public void zoneMaskHasABitPerTouchedZone() {
		// map 0 is 1760 x 480: 7 zones a row, 2 rows
		assertEquals(6L, GameCanvasMain.computeZoneMask(new short[] { 300, 10, 600, 100 }));
		assertEquals((1L | 1L << 7) << 6, GameCanvasMain.computeZoneMask(new short[] { 1700, 200,
				1900, 300 }));
	}

	@Test
	public void touchWalksToTheSpotAndCornersActAsSoftKeys() {
		Hero hero = GameCanvasMain.player;
		int x = hero.posX >> 8;
		Game.touch(120 + 60, 160);
		Game.frames(30);
		// Screen x 120 is the hero while the camera sits at 0, so touching 60 pixels right of it
		// walks 60 pixels, within 2.
		assertEquals(x + 60, hero.posX >> 8, 2);
		// The bottom-right corner acts as a soft key and opens screen 20.
		Game.touch(230, 310);
		assertEquals(20, GameCanvasMain.screenId);
	}

	@Test
	public void pauseMenuHidesTheShopBelowMap3() {
		Game.press(-6);
		assertEquals(7, GameCanvasMain.screenId);
		Game.press(-2);
		Game.press(-5);
		assertEquals(9, GameCanvasMain.screenId);
		Game.press(-7);
		assertEquals(7, GameCanvasMain.screenId);
		Game.press(-5);
		assertEquals(4, GameCanvasMain.screenId);
		Game.press(-6);
		Game.press(-1);
		Game.press(-5);
		// Pressing -1 from the first entry reaches the entry that opens screen 29.
		assertEquals(29, GameCanvasMain.screenId);
		Game.press(-6);
		assertEquals(2, GameCanvasMain.screenId);
		// Leaving for screen 2 unloads the map's tile flags.
		assertNull(MapRenderer.mapData.tileFlags);
	}

	@Test
	public void gatesLeadToMapGateIndexPlus3() {
		Hero hero = GameCanvasMain.player;
		// unpaid, the purchase spot turns the hero back before the gate
		hero.setPosition(1640, 200);
		Game.frame();
		assertEquals(24, GameCanvasMain.screenId);
		Billing.purchased[0] = true;
		GameCanvasMain.setScreen(4);
		hero.setPosition(1676, 200);
		Game.frames(3);
		assertEquals(3, GameCanvasMain.screenId);
		assertTrue(Game.until(4));
		assertEquals(3, GameCanvasMain.currentMap);
		// Gate 0 leads to map 3, and the hero arrives at (72, 72).
		assertEquals(72, hero.posX >> 8);
		assertEquals(72, hero.posY >> 8);
		assertTrue(NpcActor.gateFlags[0]);
		// Map 3's gate at (400, 400) leads on to map 4.
		hero.setPosition(400, 396);
		Game.frames(3);
		assertTrue(Game.until(4));
		assertEquals(4, GameCanvasMain.currentMap);
		assertEquals(2, NpcActor.gateCount);
		Game.frame();
		assertFalse(NpcActor.gateTriggered);
	}

	@Test
	public void digit9TogglesTheWholeMapView() {
		Game.press(57);
		assertTrue(GameCanvasMain.mapOverlayVisible);
		Game.frame();
		// The overlay draws 2 pixels per tile, so the 220 × 60 map is centred at left 10, top 130.
		// The hero's tile (7, 18) then lands at (26, 166), which is drawn red.
		assertEquals(0xFF0000, Game.pixel(2 + (240 - 110 * 2) / 2 + 120 / 16 * 2, (320 - 30 * 2) / 2 + 300 / 16 * 2));
		Game.press(57);
		assertFalse(GameCanvasMain.mapOverlayVisible);
	}
}
