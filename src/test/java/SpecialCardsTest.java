/*
 * Tests card rules on one game that start() opens once for the whole class, so each test lays its
 * own table: it pauses the game, deals fixed hands, pile and deck with Table.set, resumes, and
 * plays the human's card with phone keys. The computer players then move by themselves, and each
 * test waits for the pile's top card or the game state to change before checking hands and turn.
 * Cards run nine to a suit: 1, 2, 3, 6, 7, 8 and 9 are the six, seven, eight, jack, queen, king
 * and ace of suit 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The card rules of rul.png as the human plays them (issue 12): six = the next player draws 2 and
 * is skipped, seven = the next player draws 1, eight = the same player covers it, queen = wild with
 * a suit choice, ace = the next player is skipped; the reshuffle of an empty deck; four kings close
 * the round.
 */
public class SpecialCardsTest {
	static GameScreen game;

	@BeforeClass
	public static void start() {
		game = Table.startGame();
	}

	/** The human, on turn over the ten of suit 1, plays the selected card. */
	static void play(int card) {
		// Key 6 moves the selection along the hand until it reaches the card, so the card must be
		// in the hand; 5 then plays it, and the pile takes it at once.
		while (Table.selected() != card) {
			Phone.press(Phone.KEY_6);
		}
		Phone.press(Phone.KEY_5);
		assertEquals(card, Table.top());
	}

	@Test
	public void aSixMakesTheNextPlayerDrawTwoAndMissTheTurn() {
		Table.pause();
		// Player 1 draws both deck cards and is passed over, so player 2 plays 4 next; player 1's
		// hand is sorted so the check does not depend on where the drawn cards sit.
		Table.set(new int[][] { { 1, 15 }, { 2 }, { 4, 32 } }, new int[] { 5 }, new int[] { 33, 36 }, 0);
		Table.resume();
		play(1);
		Phone.waitFor("player 2's card", 5000, () -> Table.top() != 1);
		assertEquals("player 2 follows", 4, Table.top());
		assertArrayEquals(new int[] { 2, 33, 36 }, sorted(Table.hand(1)));
	}

	@Test
	public void aSevenMakesTheNextPlayerDrawOneAndPlay() {
		Table.pause();
		// Player 1 draws the deck's one card, 33, and still plays 4 on the seven, leaving 33 alone
		// in hand.
		Table.set(new int[][] { { 2, 15 }, { 4 }, { 6, 32 } }, new int[] { 5 }, new int[] { 33 }, 0);
		Table.resume();
		play(2);
		Phone.waitFor("player 1's card", 5000, () -> Table.top() != 2);
		assertEquals(4, Table.top());
		assertArrayEquals(new int[] { 33 }, Table.hand(1));
	}

	@Test
	public void anAceSkipsTheNextPlayer() {
		Table.pause();
		// Player 1 draws nothing here, so an unchanged hand shows the turn went straight to player
		// 2.
		Table.set(new int[][] { { 9, 15 }, { 2 }, { 4, 32 } }, new int[] { 5 }, new int[] { 33 }, 0);
		Table.resume();
		play(9);
		Phone.waitFor("player 2's card", 5000, () -> Table.top() != 9);
		assertEquals(4, Table.top());
		assertArrayEquals(new int[] { 2 }, Table.hand(1));
	}

	@Test
	public void anEightIsCoveredByTheSamePlayer() {
		Table.pause();
		Table.set(new int[][] { { 3, 6, 14 }, { 8 }, { 4, 32 } }, new int[] { 5 }, new int[] { 33 }, 0);
		Table.resume();
		play(3);
		// The pause after the card lands gives the computer players time to move if the turn had
		// passed.
		Phone.waitFor("the card to land", 5000, () -> !Play.flying(game));
		Phone.sleep(300);
		assertEquals("the turn stays", 0, game.currentPlayer);
		assertEquals(3, Table.top());
		// 6 is the jack of suit 1; player 1 then follows with 8, the king of suit 1.
		play(6); // another suit-1 card covers it
		Phone.waitFor("player 1's card", 5000, () -> Table.top() != 6);
		assertEquals(8, Table.top());
	}

	@Test
	public void anEightAsTheLastCardIsCoveredFromTheDeckInsteadOfWinning() {
		Table.pause();
		// The eight is the human's only card and would end the round; the deck's 6 is drawn to
		// cover it, so the human keeps one card and the turn.
		Table.set(new int[][] { { 3 }, { 8, 30 }, { 4, 32 } }, new int[] { 5 }, new int[] { 6 }, 0);
		Table.resume();
		play(3);
		Phone.waitFor("the drawn card", 5000, () -> !Play.flying(game) && Table.hand(0).length == 1);
		assertEquals("no winner", -1, game.closingPlayer);
		assertArrayEquals(new int[] { 6 }, Table.hand(0));
		assertEquals(0, game.currentPlayer);
	}

	@Test
	public void aQueenLetsTheHumanChooseTheSuitThatTheNextPlayerMustFollow() {
		Table.pause();
		Table.set(new int[][] { { 7, 15 }, { 4, 13 }, { 6, 32 } }, new int[] { 5 }, new int[] { 33 }, 0);
		Table.resume();
		play(7);
		Table.waitDialog();
		// Keys 6 and 4 step the suit up and down: from 1, two presses of 6 reach 3, and one press
		// of 4 goes back to 2.
		assertEquals("it starts at the queen's suit", 1, game.suitChoice);
		Phone.press(Phone.KEY_6);
		Phone.press(Phone.KEY_6);
		assertEquals(3, game.suitChoice);
		Phone.press(Phone.KEY_4);
		assertEquals(2, game.suitChoice);
		Phone.press(Phone.POUND); // confirms
		assertEquals(0, game.suitChoice);
		Phone.waitFor("player 1's card", 5000, () -> Table.top() != 7 && Table.top() != Table.card(2, 7));
		assertEquals("the queen shows the chosen suit", Table.card(2, 7), game.historyAt((byte) 1));
		assertEquals("player 1 follows suit 2, not suit 1", 13, Table.top());
	}

	@Test
	public void aTapOnASuitCardChoosesThatSuit() {
		Table.pause();
		Table.set(new int[][] { { 7, 15 }, { 4, 22 }, { 6, 32 } }, new int[] { 5 }, new int[] { 33 }, 0);
		Table.resume();
		play(7);
		Table.waitDialog();
		// suitCell(2) is the screen cell that chooses suit 3, as the pile and player 1's 22 show.
		int[] cell = Table.suitCell(2);
		Table.tap(cell[0], cell[1]);
		Phone.waitFor("player 1's card", 5000, () -> Table.top() != 7 && Table.top() != Table.card(3, 7));
		assertEquals(Table.card(3, 7), game.historyAt((byte) 1));
		assertEquals("player 1 follows suit 3", 22, Table.top());
	}

	@Test
	public void anEmptyDeckIsRefilledFromThePileExceptItsTopCard() {
		Table.pause();
		// nothing in the deck; the pile shows 14, 23, 5 and holds the rest under them
		Table.set(new int[][] { { 15 }, { 8, 30 }, { 4, 32 } }, new int[] { 14, 23, 5 }, new int[0], 0);
		Table.resume();
		int pileX = game.pileX, deckX = game.deckX;
		Phone.press(Phone.KEY_8); // the human cannot play and draws: the deck is refilled first
		Phone.waitFor("the reshuffle", 5000, () -> game.state == 4);
		Phone.waitFor("play again", 10000, () -> game.state == 2 && !Play.flying(game) && Table.hand(0).length == 2);
		assertEquals(5, Table.top());
		assertEquals("the pile stays in its place", pileX, game.pileX);
		assertEquals("the deck stays in its place", deckX, game.deckX);
		for (int i = 0; i < game.history.length - 1; i++) {
			assertEquals("the pile keeps only its top card", 0, game.history[i]);
		}
		// Row 0 of cardState gives each card's place, 0 meaning the deck: the top card 5 stays out
		// of it, while 14, once under it, is back in.
		assertEquals(5, game.cardState[0][5]);
		assertEquals(0, game.cardState[0][14]);
		int deck = 0;
		for (int c = 1; c <= 36; c++) {
			deck += game.cardState[0][c] == 0 ? 1 : 0;
		}
		// 36 cards less three hands of two and the top card leaves 29 in the deck.
		assertEquals("all but the hands and the top card", 36 - 2 - 2 - 2 - 1, deck);
	}

	@Test
	public void theFourthKingOnThePileLetsTheHumanCloseTheRoundOrPlayOn() {
		Table.pause();
		// The pile already holds the kings of suits 1 to 3, so 35 is the fourth king.
		Table.set(new int[][] { { 4, 35 }, { 5, 30 }, { 6, 32 } }, new int[] { 8, 17, 26 }, null, 0);
		Table.resume();
		play(35);
		Table.waitDialog();
		Phone.press(Phone.POUND); // no
		assertFalse(game.closeDialogShown);
		Phone.waitFor("player 1's turn", 5000, () -> game.currentPlayer == 1);
		assertEquals(-1, game.closingPlayer);

		Table.pause();
		// The same table is laid again for the yes answer; this time closeDialogShown is true
		// while the question is up.
		Table.set(new int[][] { { 4, 35 }, { 5, 30 }, { 6, 32 } }, new int[] { 8, 17, 26 }, null, 0);
		Table.resume();
		play(35);
		Table.waitDialog();
		assertTrue(game.closeDialogShown);
		Phone.press(Phone.KEY_5); // yes
		Phone.waitFor("the end of the round", 5000, () -> game.state == 20);
		assertArrayEquals("closed with a card in hand", new int[] { 4 }, Table.hand(0));
	}

	static int[] sorted(int[] a) {
		java.util.Arrays.sort(a);
		return a;
	}
}
