import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 10: a game started from the running start menu, whose Restart entry starts a game. */
public class NewGameTest {
	@Test
	public void restartThenYesOnTheStartMenuDealsFiveCardsToEachOfThreeHands() {
		GameScreen game = Phone.startToMenu();
		assertEquals("st1", game.menu.menuKind);
		// the start menu shows the in-game entries: 8 five times from entry 1 to Restart, 5, then Yes
		Phone.press(new int[] { Phone.KEY_8, Phone.KEY_8, Phone.KEY_8, Phone.KEY_8, Phone.KEY_8 });
		assertEquals("Restart", game.gameMenuLabels[0][game.menu.selected]);
		Phone.press(Phone.KEY_5);
		Phone.press(Phone.KEY_2);
		Phone.press(Phone.KEY_5);
		assertEquals(null, game.menu);
		// loading goes step by step, with the percentage growing
		Phone.waitFor("a loading step", 5000, () -> game.state == 1 && game.loadProgress > 0);
		Phone.waitFor("the dealt table", 20000,
				() -> (game.state == 7 || game.state == 2) && !Play.flying(game) && game.players != null);

		// the players option starts at 3 players: a normal game of three hands
		assertEquals(3, game.players.length);
		assertEquals(0, game.eliminationMode);
		// Indexed by card number 1-36; 0 marks an empty hand slot, so index 0 is never set.
		boolean[] seen = new boolean[37];
		for (int p = 0; p < 3; p++) {
			CardPile hand = game.players[p];
			assertEquals("cards in hand " + p, 5, Play.held(hand));
			for (int i = 0; i < hand.cards.length; i++) {
				byte card = hand.cards[i];
				if (card != 0) {
					// cardState[0][card] holds the owner as player index plus one; 0 is the deck
					// and 5 the pile.
					assertEquals("owner of card " + card, p + 1, game.cardState[0][card]);
					assertTrue("card dealt twice " + card, !seen[card]);
					seen[card] = true;
				}
			}
		}
		// the pile waits for the dealer's first card; the other 21 cards are the deck
		int onPile = 0;
		// Counts cards marked 5; none is on the pile before the first card is played.
		for (int c = 1; c <= 36; c++) {
			if (game.cardState[0][c] == 5) {
				onPile++;
			}
		}
		assertEquals(0, onPile);
		// 36 cards less three hands of five leaves 21 in the deck.
		assertEquals(21, Play.inDeck(game));
		// round 1 starts with zero scores; the user's seat is the human one
		for (int r = 0; r < 4; r++) {
			for (int p = 0; p < 4; p++) {
				assertEquals(0, game.scores[r][p]);
			}
		}
		// Seat 0 is the only seat that is not active; the two others are.
		assertTrue(!game.players[0].active && game.players[1].active && game.players[2].active);
	}
}
