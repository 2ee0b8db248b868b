import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The computer players (issue 12): they take their turns by themselves, play a card the rules
 * allow or draw and pass, announce a suit after a queen, decide on closing the round, and their
 * level follows the human's results.
 */
public class ComputerPlayersTest {
	static GameScreen game;

	/**
	 * One game serves every test, so each test sets its hands while the game is paused.
	 */
	@BeforeClass
	public static void start() {
		game = Table.startGame();
	}

	@Test
	public void aComputerPlaysAPlayableCardOrDrawsAndPasses() {
		// on the nine of suit 2 player 1 holds one nine, of suit 3, and two cards it cannot play
		Table.pause();
		Table.set(new int[][] { { 5, 24 }, { 6, 22, 30 }, { 31, 32 } }, new int[] { 13 }, null, 1);
		Table.resume();
		// Waits until the pile's top card changes, which means player 1 has played.
		Phone.waitFor("player 1's card", 5000, () -> Table.top() != 13);
		assertEquals(22, Table.top());
		Phone.waitFor("player 2's card", 5000, () -> Table.top() != 22);
		// Player 2 answers the nine of suit 3 with 31, a card of the same rank in suit 4.
		assertEquals(31, Table.top());
		assertArrayEquals(new int[] { 6, 30 }, sorted(Table.hand(1)));

		// nothing to play: it draws the only card of the deck, cannot play it either and passes
		Table.pause();
		// The deck holds only 33, which fits neither the nine's suit nor its rank.
		Table.set(new int[][] { { 5, 24 }, { 6, 30 }, { 31, 32 } }, new int[] { 13 }, new int[] { 33 }, 1);
		Table.resume();
		Phone.waitFor("player 2's card", 5000, () -> Table.top() != 13);
		assertEquals(31, Table.top());
		assertArrayEquals(new int[] { 6, 30, 33 }, sorted(Table.hand(1)));

		// it draws a card it can play and plays it
		Table.pause();
		// The deck holds only 15, a card of the pile's suit, so the drawn card is played.
		Table.set(new int[][] { { 5, 24 }, { 6, 30 }, { 31, 32 } }, new int[] { 13 }, new int[] { 15 }, 1);
		Table.resume();
		Phone.waitFor("player 1's card", 5000, () -> Table.top() != 13);
		assertEquals(15, Table.top());
		assertArrayEquals(new int[] { 6, 30 }, sorted(Table.hand(1)));
	}

	@Test
	public void aComputerAnnouncesTheSuitOfItsHandAfterAQueenAndTheNextPlayerFollowsIt() {
		Table.pause();
		// Player 1 lays the queen 7 on the ten 5 and keeps 13 and 14 of suit 2. Player 2 holds 4
		// of suit 1 and 15 of suit 2.
		Table.set(new int[][] { { 5, 24 }, { 7, 13, 14 }, { 4, 15 } }, new int[] { 5 }, null, 1);
		Table.resume();
		Phone.waitFor("the announcement", 5000, () -> game.suitChoice != 0);
		assertEquals("suit 2, the suit of the cards it keeps", 2, game.suitChoice);
		// After the announcement the queen lies on the pile as the queen of suit 2, so both
		// numbers are left out of the wait.
		Phone.waitFor("player 2's card", 5000, () -> Table.top() != 7 && Table.top() != Table.card(2, 7));
		assertEquals(Table.card(2, 7), game.historyAt((byte) 1));
		assertEquals("player 2 follows suit 2, not suit 1", 15, Table.top());
	}

	@Test
	public void aComputerAtLevel1LaysItsEightFirstWhenItHoldsACardOfTheSuitToCoverIt() {
		// on the nine of suit 2 player 1 holds the eight and the ten of suit 2
		Table.pause();
		Table.set(new int[][] { { 5, 24 }, { 12, 14 }, { 31, 32, 33 } }, new int[] { 13 }, null, 1);
		// The level is set while paused, before player 1 moves.
		game.players[1].difficulty = 1;
		Table.resume();
		Phone.waitFor("player 1's card", 5000, () -> Table.top() != 13);
		assertEquals(12, Table.top());
		Phone.waitFor("player 1's cover", 5000, () -> Table.top() != 12);
		assertEquals(14, Table.top());
	}

	@Test
	public void aComputersPickFromTheDeckIsTheCardOfThePileSuitThatMakesTheNextPlayerDrawMost() {
		// the rules editor's rule that the king of spades makes the next player draw 5; the deck
		// holds it and the six of spades, which makes the next player draw 2
		Table.pause();
		Table.set(new int[][] { { 5, 24 }, { 6, 30 }, { 31, 32 } }, new int[] { 13 }, new int[] { 28, 35 }, 1);
		// cardState[1] holds the editor's rule for a card. It is reset in finally because the game
		// is shared.
		game.cardState[1][35] = 5;
		try {
			// Repeated calls must keep returning the same card.
			for (int i = 0; i < 5; i++) {
				assertEquals(35, game.chooseFilteredCard((byte) 0, (byte) 0, (byte) 4, (byte) 0, (byte) 1, (byte) 1, false));
			}
			// asking for 10 points or more as well leaves the king alone
			assertEquals(35, game.chooseFilteredCard((byte) 0, (byte) 10, (byte) 4, (byte) 0, (byte) 1, (byte) 1, false));
		} finally {
			game.cardState[1][35] = 0;
		}
		Table.resume();
	}

	@Test
	public void aComputerWithALowHandClosesTheRoundOnTheFourthKingAndOneWithAHighHandPlaysOn() {
		// 25 points in hand: no close
		Table.pause();
		Table.set(new int[][] { { 5, 24 }, { 9, 18, 35 }, { 31, 32 } }, new int[] { 8, 17, 26 }, null, 1);
		Table.resume();
		// Waits past the fourth king 35 and the pile's 26, until player 2 has laid its own card.
		Phone.waitFor("player 2's card", 5000, () -> Table.top() != 35 && Table.top() != 26);
		assertEquals(31, Table.top());
		// -1 means no one has closed the round.
		assertEquals(-1, game.closingPlayer);

		// no points in hand: it closes the round, with its cards still in hand
		Table.pause();
		Table.set(new int[][] { { 5, 24 }, { 4, 13, 35 }, { 31, 32 } }, new int[] { 8, 17, 26 }, null, 1);
		Table.resume();
		// State 20 ends the round. Pressing 5 leads to state 6, the hands, and then to state 3,
		// the scores.
		Phone.waitFor("the end of the round", 8000, () -> game.state == 20);
		assertEquals(35, Table.top());
		assertArrayEquals(new int[] { 4, 13 }, sorted(Table.hand(1)));
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the hands", 5000, () -> game.state == 6);
		assertEquals("player 1 closed the round", 1, game.closingPlayer);
	}

	@Test
	public void theComputersLevelRisesWhenOneOfThemPassesTheLimitWhileTheHumanDoesNot() {
		Table.pause();
		Table.set(new int[][] { { 14 }, { 5, 24 }, { 31, 32 } }, new int[] { 13 }, null, 0);
		// Both start at 3, so the rise to 4 is visible in each of them.
		game.baseLevel = game.aiBonus = 3;
		game.scores[2][1] = 115; // 20 more points in hand pass 120
		Table.resume();
		Phone.press(Phone.KEY_5); // the human's last card
		Phone.waitFor("the end of the round", 8000, () -> game.state == 20);
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the hands", 5000, () -> game.state == 6);
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the scores", 5000, () -> game.state == 3);
		assertEquals(135, game.scores[2][1]);
		assertEquals(4, game.baseLevel);
		assertEquals(4, game.players[1].difficulty);
		assertEquals(4, game.players[2].difficulty);
	}

	static int[] sorted(int[] a) {
		// Sorts in place and returns the same array.
		java.util.Arrays.sort(a);
		return a;
	}
}
