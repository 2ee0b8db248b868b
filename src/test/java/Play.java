/**
 * Drives a dealt game to a chosen position: waits for the user's turn, lays out the pile and the
 * hands the way the game keeps them, and steps through the screens after a round.
 */
final class Play {
	/** True while a card is in flight. */
	static boolean flying(GameScreen game) {
		// A null effects array counts as nothing in flight.
		for (int i = 0; game.effects != null && i < game.effects.length; i++) {
			if (game.effects[i] != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Presses on through hints, suit choices and the dealer's open turn until the user may start a turn,
	 * with no hint built for the turn that has yet to show.
	 */
	static void toUsersTurn(GameScreen game) {
		long end = System.currentTimeMillis() + 60000;
		// Every field must be at rest: no focus, no closer, no suit choice, no close dialog, no
		// drawn card, nothing in flight and no hint.
		while (!(game.state == 2 && game.currentPlayer == 0 && game.dealer == -1 && game.closingPlayer == -1
				&& game.suitChoice == 0 && !game.closeDialogShown && !game.players[0].waiting && !flying(game)
				&& game.messages == null)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited for the user's turn, state " + game.state + ", player " + game.currentPlayer
						+ ", focus " + game.dealer + ", closer " + game.closingPlayer + ", suit " + game.suitChoice
						+ ", dialog " + game.closeDialogShown + ", drawn " + game.players[0].waiting + ", flying " + flying(game)
						+ ", hint " + (game.messages != null));
			}
			// A hint box (state 7) is closed with 5, a suit choice or close dialog is answered
			// with 5, and a turn with a drawn card waiting is ended with 2.
			if (game.state == 7) {
				Phone.press(Phone.KEY_5);
			} else if (game.state == 2 && game.currentPlayer == 0 && !flying(game)
					&& (game.suitChoice != 0 || game.closeDialogShown)) {
				Phone.press(Phone.KEY_5);
			} else if (game.state == 2 && game.currentPlayer == 0 && !flying(game) && game.players[0].waiting) {
				Phone.press(Phone.KEY_2);
			}
			Phone.sleep(50);
		}
	}

	/** Puts card pile on the pile and hands[i] in player i's hand; every other card goes to the deck. */
	static void lay(GameScreen game, int pile, int[][] hands) {
		for (int c = 1; c <= 36; c++) {
			// 0 marks the deck, so clearing every card first sends each card not laid below to the
			// deck.
			game.cardState[0][c] = 0;
		}
		for (int i = 0; i < game.history.length; i++) {
			game.history[i] = 0;
		}
		// The last history slot is the pile's top card.
		game.history[game.history.length - 1] = (byte) pile;
		game.cardState[0][pile] = 5;
		for (int p = 0; p < hands.length; p++) {
			// Hands fill from the right: two cards go to slots 34 and 35, with zeros before them.
			byte[] cards = new byte[36];
			for (int k = 0; k < hands[p].length; k++) {
				cards[36 - hands[p].length + k] = (byte) hands[p][k];
				game.cardState[0][hands[p][k]] = (byte) (p + 1);
			}
			game.players[p].setCards(cards);
		}
		// The deck count is recomputed after cardState changes.
		game.countDeckCards();
	}

	/** Moves the user's cursor onto card with 4 and 6. */
	static void point(GameScreen game, int card) {
		int at = 0;
		// The card must be in the user's hand; otherwise the search runs off the array with an
		// ArrayIndexOutOfBoundsException.
		while (game.players[0].cards[at] != card) {
			at++;
		}
		// At most 40 presses, stepping toward the card's slot.
		for (int i = 0; i < 40 && game.players[0].cursor != at; i++) {
			Phone.press(game.players[0].cursor < at ? Phone.KEY_6 : Phone.KEY_4);
		}
	}

	/** Plays card from the user's hand with 5, pressing again where the game dropped the key. */
	static void play(GameScreen game, int card) {
		point(game, card);
		// Up to ten presses of 5, 200 ms apart, until the card is on top.
		for (int i = 0; i < 10 && game.history[game.history.length - 1] != card; i++) {
			Phone.press(Phone.KEY_5);
			Phone.sleep(200);
		}
		Phone.waitFor("card " + card + " on the pile", 5000,
				() -> game.history[game.history.length - 1] == card && !flying(game));
	}

	/** Closes hints until the round is over and the "round over" box blinks (state 20). */
	static void toRoundOver(GameScreen game) {
		long end = System.currentTimeMillis() + 30000;
		while (game.state != 20) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited for the round to end, state " + game.state);
			}
			if (game.state == 7) {
				Phone.press(Phone.KEY_5);
			}
			Phone.sleep(20);
		}
	}

	static int inDeck(GameScreen game) {
		int n = 0;
		for (int c = 1; c <= 36; c++) {
			// 0 in cardState means the card is in the deck.
			if (game.cardState[0][c] == 0) {
				n++;
			}
		}
		return n;
	}

	static int held(CardPile pile) {
		int n = 0;
		for (int i = 0; i < pile.cards.length; i++) {
			if (pile.cards[i] != 0) {
				n++;
			}
		}
		return n;
	}
}
