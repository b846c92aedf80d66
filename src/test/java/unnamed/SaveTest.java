/*
 * Tests saving and loading on the shared canvas. Each test deletes the save and starts a new game.
 * continueGame repeats what the menu's Continue runs after its environment check, by reflection on
 * private members of GameCanvasMain. Other tests set the private prompt flags directly and check
 * how keys and taps close them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Saving and continuing. The menu's Continue and Start are refused in an emulator, so the tests
 * take the path the menu takes after that check.
 */
@RunWith(MidletRunner.class)
public class SaveTest {

	@Before
	public void setUp() throws Exception {
		Game.start();
		// The memory record stores outlive a test, so an old save would leak into the next one.
		SaveGame.delete();
		Game.newGame();
	}

	/**
	 * With a null arg the method is looked up with no parameters, otherwise with one int
	 * parameter.
	 */
	private static Object call(String name, Object arg) throws Exception {
		Method m = arg == null ? GameCanvasMain.class.getDeclaredMethod(name)
				: GameCanvasMain.class.getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		return arg == null ? m.invoke(null) : m.invoke(null, arg);
	}

	private static void setFlag(String name, boolean value) throws Exception {
		Field f = GameCanvasMain.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, Boolean.valueOf(value));
	}

	/**
	 * What the menu's Continue does once the environment check lets it.
	 */
	private static boolean continueGame() throws Exception {
		// The game record must load before the clear record is tried, and continuing needs both.
		// gameState 1 and changeMap then enter the loaded map.
		call("resetGameState", null);
		if (SaveGame.load("EE_GAME", 1) && SaveGame.load("EE_CLEARGAME", 1)) {
			Field f = GameCanvasMain.class.getDeclaredField("gameState");
			f.setAccessible(true);
			f.set(null, Byte.valueOf((byte) 1));
			call("changeMap", Integer.valueOf(GameCanvasMain.currentMap));
			return true;
		}
		return false;
	}

	@Test
	public void saveThenContinueRestoresTheGame() throws Exception {
		Hero hero = GameCanvasMain.player;
		// Every value is set away from its new-game default before saving. questionIndex and
		// orbCount are changed after the save, so the checks show values read back from the save.
		hero.setPosition(300, 260);
		hero.gainExperience(70);
		Hero.orbCount = 5;
		Bag.slots[1].level = 3;
		Bag.equip(0);
		Quest.quests[1].status = 1;
		Script.variables[0] = 7;
		Actor.setProperty(1, (short) 8, 260);
		NpcActor.gateFlags[0] = true;
		NpcActor.gateCount = 1;
		GameCanvasMain.questionIndex = 1;
		GameCanvasMain.saveGame();
		Game.mainMenu();
		GameCanvasMain.questionIndex = 0;
		Hero.orbCount = 0;
		assertTrue(continueGame());
		assertTrue(Game.until(4));
		assertEquals(0, GameCanvasMain.currentMap);
		assertEquals(300, hero.posX >> 8);
		assertEquals(2, hero.level);
		// 70 experience leaves 20 at level 2 after the threshold of 50. Wearing carried piece 0
		// puts item 37 in slot 2, and actor 1's property 8 comes back as its x.
		assertEquals(20, hero.stats[35]);
		assertEquals(5, Hero.orbCount);
		assertEquals(3, Bag.slots[1].level);
		assertEquals(37, Bag.slots[2].item.id);
		assertEquals(1, Quest.quests[1].status);
		assertEquals(7, Script.variables[0]);
		assertEquals(1, GameCanvasMain.questionIndex);
		assertTrue(NpcActor.gateFlags[0]);
		assertEquals(260, GameCanvasMain.getActor(1).posX >> 8);
	}

	@Test
	public void missingOrBrokenRecordsLoadNothing() throws Exception {
		assertFalse(SaveGame.exists());
		assertFalse(continueGame());
		GameCanvasMain.saveGame();
		// A one-byte record 1 is too short to load. The load fails and leaves questionIndex at 0.
		RecordStore rs = RecordStore.openRecordStore("EE_CLEARGAME", false);
		rs.setRecord(1, new byte[] { 1 }, 0, 1);
		rs.closeRecordStore();
		GameCanvasMain.questionIndex = 0;
		assertFalse(SaveGame.load("EE_CLEARGAME", 1));
		assertEquals(0, GameCanvasMain.questionIndex);
		assertFalse(continueGame());
	}

	@Test
	public void noSavePromptClosesOnRightSoftOrItsSpot() throws Exception {
		Game.mainMenu();
		setFlag("backPromptShown", true);
		// Right soft closes the no-save prompt, and so does a tap at (20, 200).
		Game.press(-7);
		assertFalse(((Boolean) Game.field("backPromptShown")).booleanValue());
		setFlag("backPromptShown", true);
		Game.touch(20, 200);
		assertFalse(((Boolean) Game.field("backPromptShown")).booleanValue());
		assertEquals(2, GameCanvasMain.screenId);
	}

	@Test
	public void newGameOverASaveAsksThenDeletesIt() throws Exception {
		GameCanvasMain.saveGame();
		Game.mainMenu();
		setFlag("confirmPromptShown", true);
		// Right soft keeps the save. Fire deletes it and starts the story, screen 27.
		Game.press(-7);
		assertTrue(SaveGame.exists());
		assertEquals(2, GameCanvasMain.screenId);
		setFlag("confirmPromptShown", true);
		Game.press(-5);
		assertFalse(SaveGame.exists());
		assertEquals(27, GameCanvasMain.screenId);
	}

	@Test
	public void musicPromptLeavesTheCursorOnStartWithoutASave() throws Exception {
		GameCanvasMain.setScreen(22);
		// setUp deleted the save, so the menu opens with the cursor on entry 0.
		Game.press(-7);
		assertEquals(2, GameCanvasMain.screenId);
		assertEquals(0, ((Integer) Game.field("menuCursor")).intValue());
	}
}
