/*
 * Walks the front end by setting screens directly and pressing keys or tapping. Screen 0 is
 * launch, 32 the notice, 22 the music prompt and 2 the main menu. Menu entries are reached by
 * wrapping upward from the first, for example three up steps reach help screen 9. Tests only call
 * Game.start, so each test sets its own start screen. A test that stops the loop restores
 * gameRunning for the tests after it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The front end: launch, main menu, options, help, about, exit, hiding and touch.
 */
@RunWith(MidletRunner.class)
public class FrontEndTest {

	@Before
	public void setUp() throws Exception {
		Game.start();
	}

	@Test
	public void launchShowsNoticeOrLogosThenMusicPromptThenMenu() {
		// With Billing.state 1, launch shows notice 32 after one frame. Fire clears the state and
		// moves on to the music prompt.
		Billing.state = 1;
		GameCanvasMain.setScreen(0);
		Game.frame();
		assertEquals(32, GameCanvasMain.screenId);
		Game.press(-5);
		assertEquals(0, Billing.state);
		assertEquals(22, GameCanvasMain.screenId);
		// without the notice the three logos take their 60 frames
		GameCanvasMain.setScreen(0);
		Game.frames(60);
		// Launch is still on screen 0 after 60 frames and switches to the prompt on the next
		// frame.
		assertEquals(0, GameCanvasMain.screenId);
		Game.frame();
		assertEquals(22, GameCanvasMain.screenId);
		// Right soft on the prompt turns music off, and left soft turns it on. Both lead to the
		// menu.
		Game.press(-7);
		assertFalse(Music.enabled);
		assertEquals(2, GameCanvasMain.screenId);
		GameCanvasMain.setScreen(22);
		Game.press(-6);
		assertTrue(Music.enabled);
		assertEquals(2, GameCanvasMain.screenId);
	}

	@Test
	public void menuWaitsForItsOpeningAndWrapsAround() throws Exception {
		GameCanvasMain.setScreen(2);
		// The cursor ignores keys until the 30-frame opening has played.
		Game.press(-2);
		assertEquals(0, ((Integer) Game.field("menuCursor")).intValue());
		Game.frames(30);
		assertTrue(((Boolean) Game.field("menuVisible")).booleanValue());
		// Up from entry 0 wraps to entry 6, and two down steps then go 6 to 0 to 1.
		Game.press(-1);
		assertEquals(6, ((Integer) Game.field("menuCursor")).intValue());
		Game.press(-2);
		Game.press(-2);
		assertEquals(1, ((Integer) Game.field("menuCursor")).intValue());
	}

	@Test
	public void optionsTurnMusicOnAndOff() {
		GameCanvasMain.setScreen(22);
		// Left soft turns music on so that the options screen has something to turn off.
		Game.press(-6);
		Game.frames(30);
		for (int i = 0; i < 3; i++) {
			Game.press(-2);
		}
		Game.press(-5);
		assertEquals(21, GameCanvasMain.screenId);
		// a tap selects an option and a second tap chooses it
		Game.touch(120, 136);
		assertEquals(21, GameCanvasMain.screenId);
		Game.touch(120, 136);
		assertFalse(Music.enabled);
		assertEquals(2, GameCanvasMain.screenId);
		Game.frames(30);
		for (int i = 0; i < 3; i++) {
			Game.press(-2);
		}
		// Same path again, where up moves to the other option and turns music back on with track
		// 0.
		Game.press(-5);
		Game.press(-1);
		Game.press(-5);
		assertTrue(Music.enabled);
		assertEquals(0, Music.current);
	}

	@Test
	public void helpPagesTenLinesAndGoesBack() throws Exception {
		Game.mainMenu();
		Game.press(-1);
		Game.press(-1);
		Game.press(-1);
		Game.press(-5);
		assertEquals(9, GameCanvasMain.screenId);
		Game.frame();
		// The first frame fills listItems with more than ten lines, so help has a second page.
		String[] lines = (String[]) Game.field("listItems");
		assertTrue(lines.length > 10);
		// The two arrow codes step listPage forward and back.
		Game.press(-4);
		assertEquals(1, ((Integer) Game.field("listPage")).intValue());
		Game.press(-3);
		assertEquals(0, ((Integer) Game.field("listPage")).intValue());
		// the page arrows and the right soft key by touch
		Game.touch(136, 305);
		assertEquals(1, ((Integer) Game.field("listPage")).intValue());
		Game.touch(100, 300);
		assertEquals(0, ((Integer) Game.field("listPage")).intValue());
		Game.touch(220, 300);
		assertEquals(2, GameCanvasMain.screenId);
	}

	@Test
	public void aboutScrollsAndGoesBack() throws Exception {
		Game.mainMenu();
		Game.press(-1);
		Game.press(-1);
		Game.press(-5);
		assertEquals(10, GameCanvasMain.screenId);
		Game.frames(20);
		// After 20 frames the about screen is black at (120, 10).
		assertTrue(Game.pixel(120, 10) == 0);
		Game.press(-7);
		assertEquals(2, GameCanvasMain.screenId);
	}

	@Test
	public void exitAsksAndEndsTheLoop() {
		Game.mainMenu();
		Game.press(-1);
		Game.press(-5);
		assertEquals(8, GameCanvasMain.screenId);
		Game.press(-7);
		assertEquals(2, GameCanvasMain.screenId);
		GameCanvasMain.setScreen(8);
		Game.press(-5);
		// Fire on the exit prompt stops the loop. The flag is set back because the canvas is
		// shared with later tests.
		assertFalse(GameCanvasMain.gameRunning);
		GameCanvasMain.gameRunning = true;
	}

	@Test
	public void hidingPausesUntilRightSoft() throws Exception {
		Game.mainMenu();
		// hideNotify sets paused, and the next frame draws grey 0x606060 at the centre. Only right
		// soft resumes.
		Game.canvas.hideNotify();
		Game.frame();
		assertTrue(((Boolean) Game.field("paused")).booleanValue());
		assertEquals(0x606060, Game.pixel(120, 160));
		Game.press(-7);
		assertFalse(((Boolean) Game.field("paused")).booleanValue());
		assertEquals(2, GameCanvasMain.screenId);
	}

	@Test
	public void touchActsAsTheKeys() {
		GameCanvasMain.setScreen(22);
		// A tap low on the left acts on the music prompt and leads to the menu. A tap at the
		// bottom right of exit screen 8 acts as right soft.
		Game.touch(20, 280);
		assertEquals(2, GameCanvasMain.screenId);
		Game.frames(30);
		Game.touch(120, 270);
		assertEquals(2, GameCanvasMain.screenId);
		GameCanvasMain.setScreen(8);
		Game.touch(220, 300);
		assertEquals(2, GameCanvasMain.screenId);
	}
}
