import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hints during play (the dialogs option, on by default): built by buildText, shown in state 7. */
public class HintTest {
	/**
	 * Owner 5 is the pile.
	 */
	static boolean onPile(GameScreen game, int card) {
		return game.cardState[0][card] == 5;
	}

	@Test
	public void theHintForAPenaltyCardNamesItAndWhatItCostsAndPagesAndCloses() {
		GameScreen game = Phone.startToMenu();
		assertTrue(game.dialogsOn);
		Game.startRound(game, 2);
		// the round's opening text comes first
		Phone.waitFor("the opening hint", 10000, () -> game.state == 7 && game.messages != null && game.messages.length > 1);
		// hintTexts[11][0] opens the round's opening text.
		assertEquals(game.hintTexts[11][0], game.messages[0]);
		Game.waitForYourTurn(game);

		// a suit whose ten, nine and six are not played yet: the ten goes on top of the pile (in
		// place of the top card, which goes back to the deck), you hold the nine, and the computer
		// holds the six and two kings of other suits, which it cannot play on the six
		int suit = 1;
		// suit * 9 - 4, - 5 and - 8 are the ten, the nine and the six of that suit.
		while (onPile(game, suit * 9 - 4) || onPile(game, suit * 9 - 5) || onPile(game, suit * 9 - 8)) {
			suit++;
		}
		int ten = suit * 9 - 4, nine = suit * 9 - 5, six = suit * 9 - 8;
		int[] hand = { six, 0, 0 };
		for (int i = 0, n = 1; n < 3; i++) {
			// Kings of the other suits are tried first; nines fill in when too few kings are free.
			int s = 1 + i % 4, rank = i < 4 ? 8 : 4; // kings, else nines
			if (s != suit && !onPile(game, (s - 1) * 9 + rank)) {
				hand[n++] = (s - 1) * 9 + rank;
			}
		}
		if (!onPile(game, ten)) {
			// If a hand holds the ten, the ten is moved back to the deck before it is laid on the
			// pile.
			if (game.cardState[0][ten] == 2) {
				Game.setHand(game, 1, new int[] { six }); // the ten goes back to the deck
			}
			if (game.cardState[0][ten] == 1) {
				Game.giveCard(game, 0, ten); // the cursor goes to it, and a deck card takes its place
				Game.giveCard(game, 0, Game.deckCard(game, ten));
			}
			// historyAt(0) is the last history entry, so the ten becomes the top card and the old
			// top card goes back to the deck.
			game.cardState[0][game.historyAt((byte) 0)] = 0;
			game.history[game.history.length - 1] = (byte) ten;
			game.cardState[0][ten] = 5;
		}
		Game.setHand(game, 1, hand);
		Game.giveCard(game, 0, nine);
		// Counted before the nine is played, for the check on drawn cards at the end.
		int held = game.players[0].cardCount;

		// you play the nine and end your turn; the computer answers with the six
		Phone.waitFor("the penalty hint", 60000, () -> {
			// Done when the multi-line hint shows on the user's turn with the six on top.
			if (game.state == 7 && game.messages != null && game.messages.length > 1 && game.currentPlayer == 0
					&& game.historyAt((byte) 0) == six) {
				return true;
			}
			if (Play.flying(game)) {
				return false;
			}
			if (game.state == 7 && game.messages != null) {
				Phone.press(Phone.KEY_5); // another hint: the computer waits while it shows
			} else if (game.currentPlayer != 0) {
				return false;
			} else if (game.state == 2 && game.suitChoice != 0) {
				Phone.press(Phone.KEY_5); // the suit after a wild card
			} else if (game.state == 2 && game.cardState[0][nine] == 1 && game.players[0].lastCard == 0) {
				Game.giveCard(game, 0, nine);
				Phone.press(Phone.KEY_5);
			} else if (game.state == 2 && game.players[0].lastCard != 0) {
				Phone.press(Phone.KEY_2);
			}
			return false;
		});
		String q = game.hintTexts[0][6];
		assertArrayEquals(new String[] { q + game.hintTexts[2][0] + game.hintTexts[1][suit - 1] + q + game.hintTexts[0][2],
				(game.hintTexts[3][0] + " 2 " + game.hintTexts[3][2] + game.hintTexts[0][3]).trim(), game.hintTexts[4][0] + " 1 " + game.hintTexts[4][1] },
				game.messages);
		// Gives the page count time to settle before it is read.
		Phone.sleep(200);
		assertEquals(1, game.textPageCount);
		assertEquals(1, game.textPage);
		// one page: 6 has no page to turn to and closes it, as 5 does
		Phone.press(Phone.KEY_6);
		assertEquals(2, game.state);
		assertNull(game.messages);
		// the penalty is paid: two cards drawn
		Phone.waitFor("the two cards", 10000, () -> game.players[0].cardCount == held - 1 + 2);
	}
}
