import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hints shown at the human's turn (on by default) after the special runs of issue 12: the
 * game goes on through them.
 */
public class PlayHintsTest {
	static GameScreen game;

	@BeforeClass
	public static void start() {
		// Hints are turned on while the game is paused; each test then lays its table and resumes.
		game = Table.startGame();
		Table.pause();
		Table.hints(true);
	}

	/** Waits for the hint box and closes it with 5. */
	static String[] closeHint() {
		// The wait also requires no popup text, so it catches the hint box itself.
		Phone.waitFor("the hint", 5000, () -> game.state == 7 && game.messages != null && game.popupText == null);
		String[] shown = game.messages;
		Phone.press(Phone.KEY_5);
		Phone.waitFor("play", 5000, () -> game.state == 2);
		return shown;
	}

	@Test
	public void twoAcesSkipTwoPlayersAndTheSkippedHumanIsTold() {
		Table.pause();
		// player 1 plays both aces: player 2 and the human miss their turns
		Table.set(new int[][] { { 6, 32 }, { 9, 13, 18 }, { 4, 15 } }, new int[] { 5 }, new int[] { 33 }, 1);
		Table.resume();
		assertEquals("Skipped", closeHint()[0]);
		Phone.waitFor("player 1's next card", 5000, () -> Table.top() == 13);
		// The skipped player's hand is unchanged.
		assertArrayEquals(new int[] { 4, 15 }, Table.hand(2));
	}

	@Test
	public void aRunOfThreeKingsHandsTheTurnToTheHumanWithAHint() {
		Table.pause();
		Table.set(new int[][] { { 6, 24 }, { 4, 30 }, { 8, 13, 17, 26 } }, new int[] { 5 }, new int[] { 33 }, 2);
		Table.resume();
		Phone.waitFor("the human's turn", 5000, () -> game.currentPlayer == 0);
		assertEquals(26, Table.top());
		assertTrue(closeHint().length > 0);
		while (Table.selected() != 24) {
			Phone.press(Phone.KEY_6);
		}
		Phone.press(Phone.KEY_5);
		assertEquals(24, Table.top());
	}
}
