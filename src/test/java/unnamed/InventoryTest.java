/*
 * Tests the bag screen, screen 20, opened from a new game with right soft in setUp. Tests move its
 * cursor, wear pieces, drink potions and switch pages. They read the static Bag slots and carried
 * vector, the hero's stats and InventoryScreen fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The bag screen.
 */
@RunWith(MidletRunner.class)
public class InventoryTest {

	private Hero hero;

	@Before
	public void setUp() throws Exception {
		Game.start();
		Game.newGame();
		hero = GameCanvasMain.player;
		// Right soft on the play screen opens the bag, so every test begins on screen 20 with
		// cursor 0.
		Game.press(-7);
	}

	@Test
	public void bagOpensOnRightSoftMovesItsCursorAndCloses() {
		assertEquals(20, GameCanvasMain.screenId);
		assertEquals(0, InventoryScreen.cursor);
		// Stepping one way with each of two keys lands on cell 5, and the reverse pair returns to
		// 0.
		Game.press(-4);
		Game.press(-2);
		assertEquals(5, InventoryScreen.cursor);
		Game.press(-3);
		Game.press(-1);
		assertEquals(0, InventoryScreen.cursor);
		Game.press(-7);
		assertEquals(4, GameCanvasMain.screenId);
	}

	@Test
	public void fireWearsAPieceAndSwapsTheOldOneBack() {
		EquipSlot worn = Bag.slots[2];
		EquipSlot ring = (EquipSlot) Bag.carried.elementAt(0);
		int defence = hero.stats[5];
		// Fire on cell 0 wears the first carried piece in slot 2 and appends the old piece to the
		// carried list. Defence changes by the difference between the two pieces.
		Game.press(-5);
		assertSame(ring, Bag.slots[2]);
		assertSame(worn, Bag.carried.lastElement());
		assertEquals(4, Bag.carried.size());
		assertEquals(defence - worn.item.defence + ring.item.defence, hero.stats[5]);
	}

	@Test
	public void refreshSumsTheBaseAndWhatIsWorn() {
		int attack = hero.attributes[4];
		int hp = hero.attributes[1];
		// The expected totals are the base attributes plus each slot's item attack and slot level,
		// and plus item hp. Raising the weapon's level to 3 then adds 3 to attack.
		for (int i = 0; i < 5; i++) {
			attack += Bag.slots[i].item.attack + Bag.slots[i].level;
			hp += Bag.slots[i].item.hp;
		}
		Bag.slots[1].level = 3;
		Bag.refresh();
		assertEquals(attack + 3, hero.stats[4]);
		assertEquals(hp, hero.stats[1]);
	}

	@Test
	public void fireOnAPotionDrinksIt() {
		hero.stats[0] = 1;
		// Five steps reach the cell of potion 1. Drinking one of 4 fills hp to its maximum, and
		// with none left fire changes nothing.
		for (int i = 0; i < 5; i++) {
			Game.press(-4);
		}
		Game.press(-5);
		assertEquals(4 - 1, Bag.potions[1]);
		assertEquals(hero.stats[1], hero.stats[0]);
		Bag.potions[1] = 0;
		hero.stats[0] = 1;
		Game.press(-5);
		assertEquals(0, Bag.potions[1]);
		assertEquals(1, hero.stats[0]);
	}

	@Test
	public void leftSoftTurnsToTheMapPage() {
		Game.frame();
		// Colour 0x806030 marks the current tab: (5, 20) on the bag page and (125, 20) on the map
		// page. A tap at (60, 10) returns to the bag.
		assertEquals(0x806030, Game.pixel(5, 20));
		Game.press(-6);
		assertEquals(0x806030, Game.pixel(125, 20));
		Game.touch(60, 10);
		assertEquals(0x806030, Game.pixel(5, 20));
	}

	@Test
	public void weaponPortraitShowsTheLevelPoseAndGoesWithTheMap() {
		Game.press(-7);
		Game.frame();
		// The weapon animation's action is the weapon level plus one, so level 4 gives 5.
		// Unloading the map resources drops it.
		assertEquals(Bag.slots[1].level + 1, InventoryScreen.weaponAnim.action);
		Bag.slots[1].level = 4;
		Game.frame();
		assertEquals(5, InventoryScreen.weaponAnim.action);
		GameCanvasMain.unloadResources(false);
		assertNull(InventoryScreen.weaponAnim);
	}

	@Test
	public void touchPicksACellThenActsOnIt() {
		EquipSlot second = (EquipSlot) Bag.carried.elementAt(1);
		// Cells start at x 16 and are 52 wide, so this tap hits cell 1. The first tap selects and
		// the second wears, and a tap at (230, 310) closes the bag.
		Game.touch(16 + 52 + 10, 110 + 10);
		assertEquals(1, InventoryScreen.cursor);
		Game.touch(16 + 52 + 10, 110 + 10);
		assertSame(second, Bag.slots[2]);
		Game.touch(230, 310);
		assertEquals(4, GameCanvasMain.screenId);
	}
}
