/** Test helpers that drive a round through the keys and set up hands while the game waits. */
final class Game {
	/** Starts a game of the given number of players from the start menu, up to the first hint. */
	static void startRound(GameScreen game, int players) {
		// Option 0 means 2 players.
		game.playerOption = (byte) (players - 2);
		// Kind "" is the start menu before any game has run.
		if (game.menu.menuKind == "") {
			// the start menu's own pages: New game, Start, Yes
			Phone.press(new int[] { Phone.KEY_5, Phone.KEY_5, Phone.KEY_5 });
		} else {
			// the start menu as it runs: Restart (entry 6), Yes
			while (game.menu.selected != 6) {
				Phone.press(Phone.KEY_8);
			}
			Phone.press(new int[] { Phone.KEY_5, Phone.KEY_2, Phone.KEY_5 });
		}
		// Done once all five of the user's cards are dealt and none is in flight. State 7 means a
		// hint is showing.
		Phone.waitFor("the round", 20000, () -> (game.state == 2 || game.state == 7) && game.players != null
				&& game.players[0].cardCount == 5 && !Play.flying(game));
	}

	static void startRound(GameScreen game) {
		startRound(game, 2);
	}

	/**
	 * Closes the hints, takes the suit offered after a wild card, ends a turn that your dealt first
	 * card opened, and waits until it is your turn, with no card in flight.
	 */
	static void waitForYourTurn(GameScreen game) {
		Phone.waitFor("your turn", 30000, () -> {
			if (game.state == 7 && game.messages != null) {
				Phone.press(Phone.KEY_5);
			}
			if (game.state == 2 && game.currentPlayer == 0 && game.suitChoice != 0 && !Play.flying(game)) {
				Phone.press(Phone.KEY_5);
			}
			// your turn that the dealt first card opened ends with 2
			if (game.state == 2 && game.currentPlayer == 0 && game.players[0].lastCard != 0 && !Play.flying(game)) {
				Phone.press(Phone.KEY_2);
			}
			return game.state == 2 && game.currentPlayer == 0 && game.closingPlayer == -1 && game.suitChoice == 0
					&& !game.closeDialogShown && !Play.flying(game) && game.players[0].lastCard == 0 && game.messages == null;
		});
	}

	/** Puts the card in the hand in place of the card under the cursor, which goes to the deck. */
	static void giveCard(GameScreen game, int player, int card) {
		CardPile p = game.players[player];
		// In the user's hand the card under the cursor is replaced; in a computer's hand, its
		// first card.
		int at = player == 0 ? p.cursor : p.topIndex;
		// A card already in that hand only gets the cursor, so pressing 5 plays it.
		if (game.cardState[0][card] == player + 1) {
			for (int i = p.topIndex; i < p.cards.length; i++) {
				if (p.cards[i] == card) {
					p.cursor = (byte) i;
				}
			}
			return;
		}
		// cardState[0] holds each card's owner: 0 the deck, player + 1 a hand, 5 the pile. One
		// card leaves the deck and one enters, so deckCount stays the same.
		game.cardState[0][p.cards[at]] = 0;
		p.cards[at] = (byte) card;
		game.cardState[0][card] = (byte) (player + 1);
	}

	/** A card of the pile's suit with no rule of its own (nine, ten, jack, king), in the deck or your hand. */
	static int plainCardForThePile(GameScreen game) {
		int suit = game.cardState[8][game.historyAt((byte) 0)];
		for (int rank = 4; rank <= 8; rank++) {
			// Cards are numbered (suit - 1) * 9 + rank. Example: suit 2, rank 4 gives 13. Rank 7
			// is skipped because the queen has a rule of its own.
			int card = (suit - 1) * 9 + rank;
			if (rank == 7) {
				continue;
			}
			// Only a card in the deck or the user's hand can be given without disturbing a
			// computer's hand.
			if (game.cardState[0][card] == 0 || game.cardState[0][card] == 1) {
				return card;
			}
		}
		throw new AssertionError("no plain card of suit " + suit + " left");
	}

	/**
	 * At your next turn, plays a plain card that matches the pile (put in your hand), and waits
	 * until it lies on the pile. Hints are closed, a suit is taken, and a turn that you already
	 * began is ended.
	 */
	static int playYourCard(GameScreen game) {
		// A one-element array lets the lambda keep the chosen card between polls.
		final int[] card = { 0 };
		Phone.waitFor("your card on the pile", 30000, () -> {
			if (game.state == 7 && game.messages != null) {
				Phone.press(Phone.KEY_5);
			} else if (card[0] != 0 && game.cardState[0][card[0]] == 5) {
				return !Play.flying(game);
			} else if (game.state == 2 && game.currentPlayer == 0 && game.closingPlayer == -1 && !game.closeDialogShown
					&& !Play.flying(game)) {
				if (game.suitChoice != 0) {
					Phone.press(Phone.KEY_5);
				} else if (game.players[0].lastCard != 0) {
					Phone.press(Phone.KEY_2);
				} else {
					card[0] = plainCardForThePile(game);
					giveCard(game, 0, card[0]);
					Phone.press(Phone.KEY_5);
				}
			}
			return false;
		});
		return card[0];
	}

	/**
	 * Makes a computer player's hand exactly these cards, taken from the deck or from your hand
	 * (where a card of its own goes in their place); its other cards go back to the deck.
	 */
	static void setHand(GameScreen game, int player, int[] hand) {
		CardPile p = game.players[player];
		// All of the computer's cards go back to the deck and are counted back in.
		for (int i = p.topIndex; i < p.cards.length; i++) {
			game.cardState[0][p.cards[i]] = 0;
			p.cards[i] = 0;
			game.deckCount++;
		}
		// A hand fills the end of cards, from topIndex.
		p.topIndex = (byte) (p.cards.length - hand.length);
		for (int i = 0; i < hand.length; i++) {
			int card = hand[i];
			// A card the user holds is swapped in the user's hand for another deck card, which
			// leaves the deck.
			if (game.cardState[0][card] == 1) {
				CardPile you = game.players[0];
				for (int j = you.topIndex; j < you.cards.length; j++) {
					if (you.cards[j] == card) {
						you.cards[j] = (byte) deckCard(game, card);
						game.cardState[0][you.cards[j]] = 1;
						game.deckCount--;
					}
				}
			} else if (game.cardState[0][card] != 0) {
				throw new AssertionError("card " + card + " is on the pile");
			}
			p.cards[p.topIndex + i] = (byte) card;
			game.cardState[0][card] = (byte) (player + 1);
			game.deckCount--;
		}
		p.cardCount = (byte) hand.length;
		p.cursor = p.topIndex;
	}

	/** A card in the deck other than the given one. */
	static int deckCard(GameScreen game, int not) {
		// Cards are numbered 1..36.
		for (int c = 1; c <= 36; c++) {
			if (c != not && game.cardState[0][c] == 0) {
				return c;
			}
		}
		throw new AssertionError("the deck is empty");
	}
}
