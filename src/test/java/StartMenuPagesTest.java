import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start menu's own pages, MenuView's branch for the blank menu kind: the running program
 * never opens it, so each test opens a menu of the blank kind and drives it with the keys.
 */
public class StartMenuPagesTest {
	private static GameScreen game;

	@BeforeClass
	public static void startTheProgram() {
		game = Phone.startToMenu();
	}

	@Test
	public void bothAnswersToTheSoundQuestionStartTheMenuMusicAndOpenTheMainPage() {
		for (int answer = 0; answer < 2; answer++) {
			// Both are reset each pass, so the asserts below prove that this answer switched them
			// on; otherwise the first pass would leave them set for the second.
			MusicPlayer.instance = null;
			GameScreen.musicEnabled = false;
			MenuView menu = Phone.openBlankMenu();
			assertEquals(0, menu.state);
			Phone.select(answer);
			Phone.press(Phone.KEY_5);
			assertTrue("answer " + answer + " switches the music on", GameScreen.musicEnabled);
			assertTrue("answer " + answer + " starts the music player", MusicPlayer.instance != null);
			// The page is checked only once the player has taken up the menu track and no track
			// index is pending.
			Phone.waitFor("the menu track", 5000, () -> MusicPlayer.pendingIndex < 0);
			assertEquals(1, menu.state);
			// without a saved game the cursor starts on New game, and Continue is hidden
			assertEquals(0, menu.selected);
		}
		// Only the menu's own state moves; the game stays in state 0 throughout.
		assertEquals(0, game.state);
	}

	/** Whether the menu draws anything: painted off screen on the display's thread, where the phone paints it. */
	static boolean draws(final MenuView menu) {
		final Image image = Image.createImage(game.screenWidth, game.screenHeight);
		final boolean[] painted = { false };
		// callSerially runs the paint on the display's thread. The one-element array lets the
		// lambda report back, and waitFor polls it.
		Display.getDisplay(NET_Lizard.instance).callSerially(() -> {
			menu.paint(image.getGraphics());
			painted[0] = true;
		});
		Phone.waitFor("the paint", 5000, () -> painted[0]);
		int[] pixels = new int[game.screenWidth * game.screenHeight];
		image.getRGB(pixels, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight);
		// Any pixel that differs from the first counts as drawn, so a page filled with one colour
		// counts as blank.
		for (int p : pixels) {
			if (p != pixels[0]) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void mainPageEntriesOpenTheirPagesAndBackReturns() {
		MenuView menu = Phone.openBlankMenu();
		Phone.press(Phone.KEY_5);
		assertTrue("the main page is drawn", draws(menu));
		// Pairs of main page entry and the menu state it opens: entry 0 opens 3, 6 opens 2 and 9
		// opens 7.
		int[][] entryAndPage = { { 0, 3 }, { 6, 2 }, { 9, 7 } };
		for (int[] e : entryAndPage) {
			Phone.select(e[0]);
			Phone.press(Phone.KEY_5);
			assertEquals("entry " + e[0], e[1], menu.state);
			assertTrue("page " + e[1] + " is drawn", draws(menu));
			Phone.press(Phone.POUND); // back, or no on the question page
			assertEquals(1, menu.state);
		}
		// 8 skips the hidden Continue (no save, byte 16 != 31)
		Phone.select(0);
		Phone.press(Phone.KEY_8);
		// Pressing 8 from New game must not land on entry 1.
		assertTrue(menu.selected != 1);
		assertEquals(0, game.state);
	}

	@Test
	public void optionsPageTogglesVibrationAndDialogsAndBackSavesThem() {
		Resources.data[360] = 0; // no options saved yet, as on a first start
		MenuView menu = Phone.openBlankMenu();
		Phone.press(Phone.KEY_5);
		Phone.select(6); // Options
		Phone.press(Phone.KEY_5);
		assertEquals(2, menu.state);
		assertTrue(GameScreen.vibrationEnabled);
		assertTrue(game.dialogsOn);
		Phone.select(1); // vibration
		Phone.press(Phone.KEY_5);
		assertFalse(GameScreen.vibrationEnabled);
		Phone.press(Phone.KEY_8); // dialogs
		Phone.press(Phone.KEY_5);
		assertFalse(game.dialogsOn);
		assertEquals("nothing saved before Back", 0, Resources.data[360]);
		Phone.press(Phone.KEY_8); // the hidden background entry is skipped: Back
		assertEquals(4, menu.selected);
		Phone.press(Phone.KEY_5);
		assertEquals(1, menu.state);
		// Back writes 31 at 360, with the two flags as toggled: 0 at 361 for vibration and 0 at
		// 363 for dialogs.
		assertEquals(31, Resources.data[360]);
		assertEquals(0, Resources.data[361]);
		assertEquals(0, Resources.data[363]);

		// on again; # is Back too
		Phone.select(6);
		Phone.press(Phone.KEY_5);
		assertEquals(2, menu.state);
		Phone.select(1);
		Phone.press(Phone.KEY_5);
		Phone.press(Phone.KEY_8);
		Phone.press(Phone.KEY_5);
		Phone.press(Phone.POUND);
		assertEquals(1, menu.state);
		assertEquals(1, Resources.data[361]);
		assertEquals(1, Resources.data[363]);
	}

	@Test
	public void standardRulesEntryReloadsTheRulesAndClearsTheCustomRules() {
		// Row 0 is left null; rows 1 to 6 are cloned, so the edits below don't change the copies.
		byte[][] standard = new byte[7][];
		for (int r = 1; r <= 6; r++) {
			standard[r] = game.cardState[r].clone();
		}
		// custom rules as a saved edit leaves them
		game.cardState[1][35] = 5;
		game.cardState[4][6] = 1;
		game.cardState[4][7] = 0;
		game.fourKingsRule = false;
		// Saving the edited rules marks them as custom with 31 at 260.
		game.saveOptions();
		assertEquals(31, Resources.data[260]);

		MenuView menu = Phone.openBlankMenu();
		Phone.press(Phone.KEY_5);
		Phone.select(0);
		Phone.press(Phone.KEY_5); // New game
		Phone.select(1);
		Phone.press(Phone.KEY_5); // Card rules
		assertEquals(4, menu.state);
		Phone.select(0);
		Phone.press(Phone.KEY_5); // Standard rules
		assertEquals(4, menu.state);
		// Standard rules clears that mark as well as restoring the rows.
		assertEquals(0, Resources.data[260]);
		for (int r = 1; r <= 6; r++) {
			assertArrayEquals("rule row " + r, standard[r], game.cardState[r]);
		}
		assertTrue(game.fourKingsRule);
		// the editor opened afterwards starts from the standard rules
		assertEquals(0, menu.itemState[6][0]);
	}
}
