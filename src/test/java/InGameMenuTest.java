import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (st0), opened with # during play, and its entries. The game is started the way
 * the running program starts one: the start menu's Restart and yes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {
	/**
	 * Entry indexes in the order Phone.select reaches them with 8; Continue is 0 and Exit is the
	 * last entry.
	 */
	static final int MUSIC = 1, VIBRATION = 2, DIALOGS = 3, FRAME = 4, BACKGROUND = 5, RESTART = 6, MAIN_MENU = 7;

	private static GameScreen game;

	@BeforeClass
	public static void startAGame() {
		// Reuses the game if an earlier test class already started the phone in this JVM, else
		// starts one.
		game = Phone.game != null ? Phone.game : Phone.startToMenu();
		startFromTheStartMenu();
	}

	/** The start menu's Restart, then yes (the confirm page opens on No; 2 moves to yes). */
	static void startFromTheStartMenu() {
		Phone.select(RESTART);
		Phone.press(Phone.KEY_5);
		Phone.press(Phone.KEY_2);
		Phone.press(Phone.KEY_5);
		toPlay();
	}

	/** Waits until the deal is over and the game waits in play, closing the hint box (state 7) with 5. */
	static void toPlay() {
		// history is null outside a round, as test e expects, so a non-null history marks a dealt
		// game.
		Phone.waitFor("the deal", 20000, () -> (game.state == 2 || game.state == 7) && game.history != null);
		// At most ten presses of 5 close queued hint boxes; the assert after the loop fails if
		// more are left.
		for (int i = 0; i < 10 && game.state != 2; i++) {
			Phone.press(Phone.KEY_5);
		}
		assertEquals(2, game.state);
	}

	static MenuView openMenu() {
		Phone.press(Phone.POUND);
		// While the menu is open, the game's state is 0.
		assertEquals(0, game.state);
		assertEquals("st0", game.menu.menuKind);
		assertEquals(0, game.menu.state);
		return game.menu;
	}

	@Test
	public void a_hashSavesTheGameAndOpensTheMenu_hashOrContinueResumes() {
		// Byte 16 is 0 before the first # only if no save exists yet; the fixed name order runs
		// test a first.
		assertEquals(0, Resources.data[16]);
		openMenu();
		assertEquals("the game is saved for Continue", 31, Resources.data[16]);
		Phone.press(Phone.POUND);
		assertBackInPlay();

		toPlay();
		openMenu();
		Phone.select(0); // Continue
		Phone.press(Phone.KEY_5);
		assertBackInPlay();
		toPlay();
	}

	/** Play again: state 2, or 7 when the game shows a pending hint in the hint box (dialogs on). */
	static void assertBackInPlay() {
		assertEquals(null, game.menu);
		assertTrue("in play: " + game.state, game.state == 2 || game.state == 7);
	}

	@Test
	public void b_optionEntriesSwitchVibrationDialogsAndTheFrame_theMusicEntryDoesNothing() {
		MenuView menu = openMenu();
		Phone.select(VIBRATION);
		Phone.press(Phone.KEY_5);
		assertFalse(GameScreen.vibrationEnabled);
		long before = System.currentTimeMillis();
		Phone.press(Phone.KEY_5);
		assertTrue(GameScreen.vibrationEnabled);
		// vibrateUntil at least 110 ms past the time taken before the press shows that switching
		// vibration on started a vibration.
		assertTrue("switching vibration on vibrates once", MusicPlayer.vibrateUntil >= before + 110);

		Phone.select(DIALOGS);
		Phone.press(Phone.KEY_5);
		assertFalse(game.dialogsOn);
		Phone.press(Phone.KEY_5);
		assertTrue(game.dialogsOn);

		Phone.select(FRAME);
		Phone.press(Phone.KEY_5);
		assertFalse(game.interfaceOn);
		// the preview frame is drawn in play, then the menu is back
		assertEquals(0, game.state);
		// The preview must not replace the menu; the same object is still open.
		assertSame(menu, game.menu);
		Phone.press(Phone.KEY_5);
		assertTrue(game.interfaceOn);

		// the music entry's command is blank: nothing happens
		Phone.select(MUSIC);
		Phone.press(Phone.KEY_5);
		assertTrue(GameScreen.musicEnabled);
		assertTrue(GameScreen.vibrationEnabled && game.dialogsOn && game.interfaceOn);
		assertEquals(0, game.state);
		assertEquals(0, menu.state);
		Phone.press(Phone.POUND);
		toPlay();
	}

	@Test
	public void c_backgroundsStepFromTheMenuAndWithKey0_starHidesTheTableInPictureMode() {
		assertEquals(0, game.bgIndex);
		MenuView menu = openMenu();
		Phone.select(BACKGROUND);
		Phone.press(Phone.KEY_5);
		assertEquals(1, game.bgIndex);
		Phone.press(Phone.KEY_5);
		assertEquals(2, game.bgIndex);
		Phone.press(Phone.KEY_5);
		assertEquals("no bg3.png: back to the picture mode", 0, game.bgIndex);

		// a tap on the entry's left half steps back: from 0 to the highest bgN.png
		Phone.sleep(200);
		// 8 pixels left of the screen's centre, on the selected entry's row, falls in the entry's
		// left half.
		int x = (game.screenWidth >> 1) - 8, y = menu.selectedY;
		game.pointerPressed(x, y);
		game.pointerReleased(x, y);
		// A step back from 0 goes to 2, the highest background file there is.
		Phone.waitFor("the tap", 3000, () -> game.bgIndex != 0);
		Phone.sleep(500); // the change's preview frames show the table, then the menu is back
		Phone.waitFor("the menu", 3000, () -> game.state == 0);
		assertEquals(2, game.bgIndex);
		Phone.press(Phone.POUND);
		assertBackInPlay();
		toPlay();

		// in play, 0 steps the background on, * toggles the frame or, in picture mode, hides the table
		Phone.press(Phone.KEY_0);
		assertEquals(0, game.bgIndex);
		Phone.press(Phone.STAR);
		assertTrue("the table is hidden to show the pictures", game.tableHidden);
		assertTrue(game.interfaceOn);
		Phone.press(Phone.KEY_6);
		assertFalse(game.tableHidden);
		Phone.press(Phone.KEY_0);
		assertEquals(1, game.bgIndex);
		Phone.press(Phone.STAR);
		assertFalse(game.interfaceOn);
		Phone.press(Phone.STAR);
		assertTrue(game.interfaceOn);
	}

	@Test
	public void d_restartAfterYesResetsTheTotalsAndDealsAgain() {
		CardPile[] players = game.players;
		// Rows 0-2 get nonzero totals and row 3 gets 2, so the restart shows which rows it clears
		// and which row it keeps.
		for (int a = 0; a < 4; a++) {
			game.scores[0][a] = 40;
			game.scores[1][a] = 7;
			game.scores[2][a] = 47;
			game.scores[3][a] = 2;
		}
		MenuView menu = openMenu();
		Phone.select(RESTART);
		Phone.press(Phone.KEY_5);
		assertEquals(3, menu.state);
		assertEquals("the question opens on No", 2, menu.selected);
		Phone.press(Phone.KEY_5);
		assertEquals(0, menu.state);
		// No keeps the totals as they were set.
		assertEquals(47, game.scores[2][0]);

		Phone.select(RESTART);
		Phone.press(Phone.KEY_5);
		Phone.press(Phone.KEY_2); // yes
		Phone.press(Phone.KEY_5);
		assertEquals(null, game.menu);
		for (int a = 0; a < 4; a++) {
			assertEquals(0, game.scores[0][a]);
			assertEquals(0, game.scores[1][a]);
			assertEquals(0, game.scores[2][a]);
			assertEquals("the row of games played stays", 2, game.scores[3][a]);
		}
		toPlay();
		assertSame("the same players play on", players, game.players);
		assertEquals(0, game.scores[2][0]);
	}

	@Test
	public void e_mainMenuAfterYesEndsTheRoundAndOpensTheStartMenu() {
		openMenu();
		Phone.select(MAIN_MENU);
		Phone.press(Phone.KEY_5);
		Phone.press(Phone.KEY_2); // yes
		Phone.press(Phone.KEY_5);
		assertEquals(0, game.state);
		assertEquals("st1", game.menu.menuKind);
		assertEquals(1, game.menu.state);
		assertEquals(null, game.history);
		assertEquals("the save stays for Continue", 31, Resources.data[16]);
	}
}
