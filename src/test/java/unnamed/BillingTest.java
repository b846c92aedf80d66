/*
 * Drives the billing flow through the Game helper by pressing raw key codes or tapping, then
 * checks GameCanvasMain.screenId and Billing.mode. Each test starts a new game on map 0 with every
 * purchase flag cleared. The shop tests reach screen 30 through openShopOnMap3. The other tests
 * reach billing screen 24 from the purchase spot on map 0 or from the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The billing stand-in: shop, billing screen, purchase spot, game centre, message screen.
 */
@RunWith(MidletRunner.class)
public class BillingTest {

	@Before
	public void setUp() throws Exception {
		Game.start();
		// Billing.purchased is static and the canvas is built only once, so flags set by one test
		// would carry into the next without this loop.
		for (int i = 0; i < Billing.purchased.length; i++) {
			Billing.purchased[i] = false;
		}
		Game.newGame();
	}

	private void openShopOnMap3() {
		// Enters map 3 and waits for play screen 4. Left soft, one down step and fire then open
		// the shop, screen 30.
		GameCanvasMain.enterMap(3, 100, 100, 0, false);
		Game.until(4);
		Game.press(-6);
		Game.press(-2);
		Game.press(-5);
		assertEquals(30, GameCanvasMain.screenId);
	}

	@Test
	public void shopAsksItsThreePointsAndGoesBackToPause() {
		openShopOnMap3();
		// Fire on the first entry opens billing in mode 2, and right soft returns to the shop. The
		// next two entries give modes 3 and 4. A second right soft leaves the shop for screen 7.
		Game.press(-5);
		assertEquals(24, GameCanvasMain.screenId);
		assertEquals(2, Billing.mode);
		Game.press(-7);
		assertEquals(30, GameCanvasMain.screenId);
		Game.press(-1);
		Game.press(-5);
		assertEquals(3, Billing.mode);
		Game.press(-7);
		Game.press(-2);
		Game.press(-5);
		assertEquals(4, Billing.mode);
		Game.press(-7);
		Game.press(-7);
		assertEquals(7, GameCanvasMain.screenId);
	}

	@Test
	public void confirmAnswersUnpaidAndGivesNothing() {
		openShopOnMap3();
		int gold = GameCanvasMain.player.stats[14];
		Game.press(-5);
		Game.press(-5);
		assertEquals(24, GameCanvasMain.screenId);
		// Left soft on the billing screen goes back to the shop without setting any flag or
		// changing stats[14].
		Game.press(-6);
		assertEquals(30, GameCanvasMain.screenId);
		for (int i = 0; i < Billing.purchased.length; i++) {
			assertFalse(Billing.purchased[i]);
		}
		assertEquals(gold, GameCanvasMain.player.stats[14]);
	}

	@Test
	public void pearlSetBoughtOnceShowsTheMessage() {
		// With flag 3 already set, the entry that leads to billing shows message screen 31
		// instead.
		Billing.purchased[3] = true;
		openShopOnMap3();
		Game.press(-1);
		Game.press(-5);
		assertEquals(31, GameCanvasMain.screenId);
		Game.frame();
		Game.touch(30, 180);
		assertEquals(7, GameCanvasMain.screenId);
	}

	@Test
	public void purchaseSpotOnMap0TurnsTheUnpaidHeroBack() {
		Hero hero = GameCanvasMain.player;
		// Positions are in 1/256 pixel, so 1620 is checked as posX >> 8. Standing on the spot
		// opens billing mode 0 on the next frame.
		hero.setPosition(1620, 250);
		Game.frame();
		assertEquals(24, GameCanvasMain.screenId);
		assertEquals(0, Billing.mode);
		Game.frame();
		// Refusing with right soft pushes the hero left of x 1608, so the next frames stay on
		// play.
		Game.press(-7);
		assertEquals(4, GameCanvasMain.screenId);
		assertTrue(hero.posX >> 8 < 1608);
		Game.frames(3);
		assertEquals(4, GameCanvasMain.screenId);
		// Once flag 0 is set, the spot no longer opens billing.
		Billing.purchased[0] = true;
		hero.setPosition(1620, 250);
		Game.frames(3);
		assertEquals(4, GameCanvasMain.screenId);
	}

	@Test
	public void gameCentreShowsOverBlackFromTheMenu() {
		Game.mainMenu();
		Game.press(-2);
		Game.press(-2);
		Game.press(-5);
		assertEquals(24, GameCanvasMain.screenId);
		assertEquals(5, Billing.mode);
		Game.frame();
		// Mode 5 draws over black, checked at pixel (5, 5).
		assertEquals(0, Game.pixel(5, 5));
		Game.press(-7);
		assertEquals(2, GameCanvasMain.screenId);
	}
}
