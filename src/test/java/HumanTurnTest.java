import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The human's turn (issue 11): 4/6 move the cursor, 5 plays the selected card if the rules allow
 * it, 8 draws, 2 ends the turn after a draw, and touch does the same.
 */
public class HumanTurnTest {
	/**
	 * One game serves every test in the class; each test pauses it, lays out its own table with
	 * Table.set and resumes, so no test depends on another's table.
	 */
	static GameScreen game;

	@BeforeClass
	public static void start() {
		game = Table.startGame();
	}

	@Test
	public void movesTheCursorAndPlaysTheSelectedCardOntoThePile() {
		Table.pause();
		// on the nine of suit 2 the human holds the nine of suit 1 and the jacks of suits 1 and 2
		Table.set(new int[][] { { 4, 6, 15 }, { 14, 31 }, { 30, 32 } }, new int[] { 13 }, null, 0);
		Table.resume();
		assertEquals("the cursor starts on the last playable card", 15, Table.selected());
		// 4 steps the cursor left through the hand, 6 steps it right: from 15 to 6, to 4, then
		// back to 6.
		Phone.press(Phone.KEY_4);
		assertEquals(6, Table.selected());
		Phone.press(Phone.KEY_4);
		assertEquals(4, Table.selected());
		Phone.press(Phone.KEY_6);
		assertEquals(6, Table.selected());
		Phone.press(Phone.KEY_4);
		Phone.press(Phone.KEY_5);
		assertEquals(4, Table.top());
		assertArrayEquals(new int[] { 6, 15 }, Table.hand(0));
		// The wait ends when the flight is over or when player 1 has already covered card 4;
		// either way card 4 is marked as on the pile (5).
		Phone.waitFor("the card to land", 5000, () -> !Play.flying(game) || Table.top() != 4);
		assertEquals("on the pile", 5, game.cardState[0][4]);
		// no second nine: the turn passes to player 1, who follows with the nine of suit 4
		Phone.waitFor("player 1's card", 5000, () -> Table.top() != 4);
		assertEquals(31, Table.top());
	}

	@Test
	public void refusesAFirstCardOfAnotherSuitAndRankAndAFurtherCardOfAnotherRank() {
		Table.pause();
		Table.set(new int[][] { { 4, 22, 24 }, { 5, 30 }, { 31, 32 } }, new int[] { 13 }, null, 0);
		Table.resume();
		Phone.press(Phone.KEY_6);
		assertEquals(24, Table.selected());
		Phone.press(Phone.KEY_5); // the jack of suit 3 on the nine of suit 2
		// A refused card leaves both the pile and the hand as they were.
		assertEquals(13, Table.top());
		assertEquals(3, Table.hand(0).length);
		Phone.press(Phone.KEY_4);
		assertEquals(22, Table.selected());
		Phone.press(Phone.KEY_5); // the nine of suit 3: same rank
		assertEquals(22, Table.top());
		Phone.waitFor("the card to land", 5000, () -> !Play.flying(game));
		assertEquals("a second nine is left: the turn stays", 0, game.currentPlayer);
		// The cursor's place after a play is not asserted, so step right until the jack is
		// selected.
		while (Table.selected() != 24) {
			Phone.press(Phone.KEY_6);
		}
		Phone.press(Phone.KEY_5); // the jack of suit 3 follows the suit but not the rank
		assertEquals(22, Table.top());
		assertTrue(Table.holds(0, 24));
		Phone.press(Phone.KEY_4);
		assertEquals(4, Table.selected());
		Phone.press(Phone.KEY_5);
		assertEquals(4, Table.top());
		assertArrayEquals(new int[] { 24 }, Table.hand(0));
		// Playing the last nine ends the human's turn, and player 1 answers with card 5.
		Phone.waitFor("player 1's card", 5000, () -> Table.top() == 5);
	}

	@Test
	public void drawsOneCardWith8AndEndsTheTurnWith2() {
		Table.pause();
		// the deck holds only the jack of suit 4
		Table.set(new int[][] { { 4, 6 }, { 14, 30 }, { 31, 32 } }, new int[] { 13 }, new int[] { 33 }, 0);
		Table.resume();
		Phone.press(Phone.KEY_2);
		assertEquals("no pass before a draw", 0, game.currentPlayer);
		Phone.press(Phone.KEY_8);
		Phone.waitFor("the card to land", 5000, () -> !Play.flying(game));
		assertArrayEquals(new int[] { 4, 6, 33 }, Table.hand(0));
		assertEquals(0, game.currentPlayer);
		Phone.press(Phone.KEY_8);
		// A refused second draw sends no event to wait for, so a fixed pause lets the key be
		// handled before the hand is counted.
		Phone.sleep(300);
		assertEquals("one draw a turn", 3, Table.hand(0).length);
		// Still state 2: the second 8 opens no other screen and does not pass the turn.
		assertEquals(2, game.state);
		Phone.press(Phone.KEY_2);
		Phone.waitFor("player 1's card", 5000, () -> Table.top() == 14);
		assertArrayEquals(new int[] { 4, 6, 33 }, Table.hand(0));
	}

	@Test
	public void touchDrawsAtTheDeckPassesAtThePileAndPlaysATappedCard() {
		Table.pause();
		Table.set(new int[][] { { 4, 6 }, { 14, 30 }, { 31, 32 } }, new int[] { 13 }, new int[] { 33 }, 0);
		Table.resume();
		// The middle of the row shared by the pile and the deck: pileY less the margin, plus half
		// a cell height.
		int row = game.pileY - game.margin + (game.cellHeight >> 1);
		Table.tap(game.screenWidth - 10, row); // the deck, on the right
		Phone.waitFor("the drawn card", 5000, () -> Table.hand(0).length == 3 && !Play.flying(game));
		assertTrue(Table.holds(0, 33));
		Table.tap(10, row); // the pile, on the left
		Phone.waitFor("player 1's card", 5000, () -> Table.top() == 14);

		Table.pause();
		Table.set(new int[][] { { 4, 6, 15 }, { 14, 30 }, { 31, 32 } }, new int[] { 13 }, null, 0);
		Table.resume();
		// handCell(0) gives a screen point in the human's hand; the top card 4 afterwards shows
		// that the tap played that card.
		int[] cell = Table.handCell(0);
		Table.tap(cell[0], cell[1]);
		Phone.waitFor("the tapped card on the pile", 5000, () -> Table.top() == 4);
		assertArrayEquals(new int[] { 6, 15 }, Table.hand(0));
	}
}
