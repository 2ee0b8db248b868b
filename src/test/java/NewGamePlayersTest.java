import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * Issue 10, from just behind the blank kind: the New game page's players option and Start. The
 * record store is kept in files under target/, so a second start of the MIDlet reads it back.
 */
public class NewGamePlayersTest {
	/**
	 * The same steps as Phone.startToMenu, for a game started with Phone.start.
	 */
	static GameScreen toMenu(GameScreen game) {
		Phone.waitFor("the preloader's message", 20000, () -> game.state == -1 && game.message != null
				&& game.message.length() > 0);
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the start menu", 20000, () -> game.state == 0 && game.menu != null);
		return game;
	}

	static void openBlankKindMenu(GameScreen game) {
		game.menu = new MenuView((short) game.screenWidth, (short) game.screenHeight, "", game);
		game.state = 0;
	}

	@Test
	public void threePlayersDealsThreeHandsAndIsReadBackAtTheNextStart() {
		// nanoTime gives a new directory each run, so no earlier record is read back; user.home is
		// set before the start because the file record stores live under it.
		File home = new File("target/rms-home-" + System.nanoTime());
		home.mkdirs();
		System.setProperty("user.home", home.getAbsolutePath());
		GameScreen game = toMenu(Phone.start("file"));
		openBlankKindMenu(game);
		// sound page -> main menu -> New game page, entry 2 = the players option
		Phone.press(new int[] { Phone.KEY_5, Phone.KEY_5, Phone.KEY_8, Phone.KEY_8 });
		assertEquals(3, game.menu.state);
		assertEquals(1, game.playerOption);
		// it cycles 4 players, 4 with elimination, 2, then back to 3, and each value goes to the record
		byte[] cycle = { 2, 3, 0, 1 };
		for (int i = 0; i < cycle.length; i++) {
			Phone.press(Phone.KEY_5);
			assertEquals(cycle[i], game.playerOption);
			// Byte 370 holds 0x1F and byte 371 the option at every press, not only at the exit.
			assertEquals(0x1F, Resources.data[370]);
			assertEquals(cycle[i], Resources.data[371]);
		}
		// Start, then Yes
		Phone.press(new int[] { Phone.KEY_2, Phone.KEY_2, Phone.KEY_5 });
		assertEquals(7, game.menu.state);
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the dealt table", 20000,
				() -> (game.state == 7 || game.state == 2) && !Play.flying(game) && game.players != null);
		assertEquals(3, game.players.length);
		assertEquals(0, game.eliminationMode);
		for (int p = 0; p < 3; p++) {
			// Three hands of five cards: 36 - 15 = 21 cards remain in the deck.
			assertEquals(5, Play.held(game.players[p]));
		}
		assertEquals(21, Play.inDeck(game));

		// leave through the main menu's Exit and Yes: the loop ends and the record is written
		openBlankKindMenu(game);
		// 5 leaves the sound page for the main menu; # then opens the Exit confirm page, state 7.
		Phone.press(new int[] { Phone.KEY_5, Phone.POUND });
		assertEquals(7, game.menu.state);
		// Direct key calls, since the loop ends and the key is never marked as taken.
		game.keyPressed(Phone.KEY_5);
		game.keyReleased(Phone.KEY_5);
		Phone.waitFor("the MIDlet to end", 20000, () -> NET_Lizard.game == null);

		// a new start has a fresh buffer, which the record fills in
		Resources.data = new byte[Resources.data.length];
		GameScreen again = toMenu(Phone.start("file"));
		assertEquals(0x1F, Resources.data[370]);
		assertEquals(1, Resources.data[371]);
		assertEquals(1, again.playerOption);
	}
}
