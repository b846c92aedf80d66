/*
 * Runs the event scripts of map 0's two NPCs by standing beside them and pressing fire. talkTo
 * starts a script on screen 16, and runTo plays it forward, confirming dialogs (15) and answering
 * choices (18) until a target screen appears. Tests then read the canvas, GameData, quests, bag
 * and NPC timer state. Tests that patch static game data restore it in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The scripts of map 0's two NPCs, run by talking to them.
 */
@RunWith(MidletRunner.class)
public class ScriptTest {

	@Before
	public void setUp() throws Exception {
		Game.start();
		// Challenge progress is static and the script checks it, so it is reset before each new
		// game.
		GameCanvasMain.questionIndex = 0;
		Game.newGame();
	}

	/**
	 * Stands left of NPC 1 (event 0) or NPC 2 (event 1) and presses fire.
	 */
	private void talkTo(int npc) {
		Hero hero = GameCanvasMain.player;
		Actor actor = GameCanvasMain.getActor(npc);
		// Twenty pixels left of the NPC and facing it with direction 3, the hero is in reach for
		// fire.
		hero.setPosition((actor.posX >> 8) - 20, actor.posY >> 8);
		hero.face(3);
		Game.frames(2);
		Game.press(-5);
		assertEquals(16, GameCanvasMain.screenId);
	}

	/**
	 * Plays on, confirming dialogs and choices (with answer) once their windows are open, until
	 * the screen is id.
	 */
	private void runTo(int id, int answer) {
		// shown counts frames spent on the same screen and restarts at 0 on every change. After 8
		// frames on a dialog or choice, the window counts as open. On a choice, answer down steps
		// move the cursor before fire. The loop stops after 2000 frames and then asserts.
		int shown = 0;
		for (int i = 0; i < 2000 && GameCanvasMain.screenId != id; i++) {
			int s = GameCanvasMain.screenId;
			Game.frame();
			shown = GameCanvasMain.screenId == s ? shown + 1 : 0;
			if ((s == 15 || s == 18) && shown >= 8) {
				for (int k = 0; s == 18 && k < answer; k++) {
					Game.press(-2);
				}
				Game.press(-5);
				shown = 0;
			}
		}
		assertEquals(id, GameCanvasMain.screenId);
	}

	@Test
	public void talkRunsTheEventScriptOnceAndEndsOnPlay() {
		talkTo(1);
		// NPCs stay blocked while the script runs and are released once play resumes. Holding key
		// -3 for 5 frames then moves the hero left of x 180.
		assertTrue(NpcActor.blocked);
		Game.frame();
		assertTrue(GameCanvasMain.showHint);
		assertEquals(15, GameCanvasMain.screenId);
		runTo(4, 1);
		assertFalse(NpcActor.blocked);
		Game.hold(-3, 5);
		assertTrue(GameCanvasMain.player.posX >> 8 < 180);
	}

	@Test
	public void dialogPagesTwoLinesWithItsSigns() {
		talkTo(1);
		Game.frame();
		assertEquals(0, GameCanvasMain.dialogMode);
		assertEquals(1, GameCanvasMain.dialogActorId);
		assertEquals(0, GameCanvasMain.dialogAvatarAction);
		Game.frames(8);
		// the sign at char 0 sets the NPC's expression 1
		assertEquals(1, GameCanvasMain.getActor(1).action);
		// Two confirms page the first dialog, after which it switches to mode 1 on row 1.
		Game.press(-5);
		Game.frames(8);
		Game.press(-5);
		Game.frame();
		assertEquals(1, GameCanvasMain.dialogMode);
		assertEquals(1, GameCanvasMain.dialogRowIndex);
	}

	@Test
	public void choiceBranchesOnTheAnswer() {
		talkTo(1);
		runTo(18, 0);
		short[] signs = GameData.choiceSigns[0];
		// The choice text between sign offsets 0 and 3 is the highlighted phrase.
		assertEquals("Thần cung", GameData.choiceQuestions[0].substring(signs[0], signs[3]));
		// Answer 1 is stored and leads to dialog row 3, subtype 1. A second talk reaches screen 17
		// and stores answer 0.
		runTo(15, 1);
		assertEquals(1, GameData.choiceAnswers[0]);
		assertEquals(3, GameCanvasMain.dialogRowIndex);
		assertEquals(1, GameCanvasMain.dialogSubtype);
		runTo(4, 0);
		talkTo(1);
		runTo(17, 0);
		assertEquals(0, GameData.choiceAnswers[0]);
	}

	@Test
	public void choiceWithOneOptionShowsOneRow() {
		String[] options = GameData.choiceOptions[0];
		GameData.choiceOptions[0] = new String[] { options[0] };
		try {
			talkTo(1);
			runTo(18, 0);
			Game.frames(8);
			// With a single option, up leaves the cursor on row 0. The original options are
			// restored because GameData is shared by later tests.
			Game.press(-1);
			Game.press(-5);
			assertEquals(0, GameData.choiceAnswers[0]);
		} finally {
			GameData.choiceOptions[0] = options;
		}
	}

	@Test
	public void cameraPansToTheTargetAndBack() {
		talkTo(1);
		runTo(17, 0);
		Game.until(16);
		// The camera centres on x 600 across the 240-wide screen, so its left edge is 600 - 120 =
		// 480, within 2.
		assertEquals(600 - 120, Camera.x, 2);
		runTo(17, 0);
	}

	@Test
	public void pathSceneWalksItsActorsThenEnds() {
		talkTo(1);
		runTo(19, 0);
		assertEquals(0, GameCanvasMain.selectedPath);
		Game.frames(2);
		// Path 0 makes actor 7 the camera target and walks it right. When the path ends,
		// selectedPath is -1 and the actor is removed and marked with bit 0x80.
		Actor messenger = GameCanvasMain.cameraTarget;
		assertEquals(7, messenger.actorId);
		int x = messenger.posX;
		Game.frames(5);
		assertTrue(messenger.posX > x);
		Game.until(16);
		assertEquals(-1, GameCanvasMain.selectedPath);
		assertTrue(GameCanvasMain.actorIndexMap[7] < 0);
		assertTrue((GameData.actorData[GameData.actorOffsets[7] + 2] & 0x80) != 0);
	}

	@Test
	public void scriptMovesThenRunsAnActionOnPlay() {
		talkTo(1);
		runTo(19, 0);
		runTo(4, 0);
		Actor npc = GameCanvasMain.getActor(1);
		// NPC 1 walks to x 230 under the script. The next play step then sets its action to 2.
		assertTrue(npc.scriptMoving);
		Game.until(16);
		assertEquals(230, npc.posX >> 8);
		runTo(4, 0);
		assertEquals(2, npc.action);
		runTo(14, 0);
	}

	@Test
	public void questBoardTakesCompletesAndRewards() {
		talkTo(1);
		runTo(14, 0);
		Game.frames(8);
		// Two confirms take quest 0, which becomes active with status 1. The script ends with
		// status 99, and the next talk turns it to 100 and pays out.
		Game.press(-5);
		Game.press(-5);
		assertEquals(1, Quest.quests[0].status);
		assertEquals(1, Script.getActiveQuests().length);
		Game.press(-5);
		Game.press(-7);
		runTo(4, 0);
		assertEquals(99, Quest.quests[0].status);
		Hero hero = GameCanvasMain.player;
		int gold = hero.stats[14];
		int carried = Bag.carried.size();
		talkTo(1);
		runTo(14, 0);
		Game.frames(8);
		Game.press(-5);
		assertEquals(100, Quest.quests[0].status);
		Game.press(-5);
		Game.press(-5);
		// The reward gives 200 gold and one carried piece, brings potion 0's count to 5, and adds
		// experience to reach level 2 with 60 - 50 = 10 left.
		assertEquals(gold + 200, hero.stats[14]);
		assertEquals(2, hero.level);
		assertEquals(60 - 50, hero.stats[35]);
		assertEquals(carried + 1, Bag.carried.size());
		assertEquals(5, Bag.potions[0]);
		Game.press(-7);
		runTo(4, 0);
	}

	@Test
	public void questBoardWithOneQuestShowsOneRow() {
		QuestBoard board = QuestBoard.boards[0];
		short[] ids = board.questIds;
		// The board is cut to one quest, and a down step must not leave its row. ids and count are
		// restored afterwards because the board is static.
		board.questIds = new short[] { ids[0] };
		board.count = 1;
		try {
			talkTo(1);
			runTo(14, 0);
			Game.frames(8);
			Game.press(-2);
			Game.press(-7);
			runTo(4, 0);
		} finally {
			board.questIds = ids;
			board.count = ids.length;
		}
	}

	@Test
	public void otherCommandsSetTheCanvasFields() {
		talkTo(1);
		runTo(14, 0);
		Game.press(-7);
		// The map page flag can take a few frames to appear, so up to 20 frames are run.
		for (int i = 0; i < 20 && !GameCanvasMain.showMapPage; i++) {
			Game.frame();
		}
		assertTrue(GameCanvasMain.showMapPage);
		assertEquals(1, Script.variables[2]);
		runTo(15, 0);
		assertFalse(GameCanvasMain.showMapPage);
		assertTrue(SaveGame.exists());
		// mode 2 confirms itself; the last hint then ends the ticker
		Game.frames(30);
		assertEquals(4, GameCanvasMain.screenId);
		assertEquals(9, Texts.hintIndex);
		Game.frames(200);
		assertFalse(GameCanvasMain.showHint);
		// event 1: the map change goes on with the script on map 2, and resets variable 2
		talkTo(2);
		// Screen 3 is map loading, and answer 1 picks the branch that changes map.
		runTo(3, 1);
		runTo(15, 0);
		assertEquals(2, GameCanvasMain.currentMap);
		assertEquals(0, Script.variables[2]);
		runTo(4, 0);
		assertTrue(NpcActor.timersVisible);
		// The countdown belongs to the hero and runs out within 200 frames. A new game clears its
		// expiry flag.
		assertEquals(GameCanvasMain.player, NpcActor.timerOwners[0]);
		Game.frames(200);
		assertTrue(NpcActor.timerExpired);
		Game.newGame();
		assertFalse(NpcActor.timerExpired);
	}

	@Test
	public void countdownRunsOutIntoGameOverAndFadeEnds() {
		talkTo(2);
		runTo(4, 2);
		// Answer 2 starts a fade that has ended within 200 frames.
		assertTrue(GameCanvasMain.fadeActive);
		Game.frames(200);
		assertFalse(GameCanvasMain.fadeActive);
		talkTo(2);
		runTo(4, 3);
		assertTrue(GameCanvasMain.countdownRunning);
		// Answer 3 starts the countdown, and setting scrollTimer to 100 forces it to run out
		// within 3 frames.
		GameCanvasMain.scrollTimer = 100;
		Game.frames(3);
		assertEquals(23, GameCanvasMain.screenId);
	}

	@Test
	public void challengeQuestionRestartsOnMap2OrLeaves() {
		talkTo(2);
		runTo(28, 0);
		// Down then up leaves the first option, which takes the first challenge and reloads map 2
		// at (344, 216).
		Game.press(-2);
		Game.press(-1);
		Game.press(-5);
		assertEquals(1, GameCanvasMain.questionIndex);
		assertTrue(Game.until(4));
		assertEquals(2, GameCanvasMain.currentMap);
		assertEquals(344, GameCanvasMain.player.posX >> 8);
		assertEquals(216, GameCanvasMain.player.posY >> 8);
		// the second challenge taken, its end asks the last question again
		GameCanvasMain.setScreen(28);
		Game.press(-5);
		assertEquals(2, GameCanvasMain.questionIndex);
		assertTrue(Game.until(4));
		// With questionIndex 2, a down step and fire leave the challenge for the main menu.
		GameCanvasMain.setScreen(28);
		Game.press(-2);
		Game.press(-5);
		assertEquals(2, GameCanvasMain.screenId);
	}
}
