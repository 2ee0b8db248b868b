import static org.junit.Assert.assertTrue;

import java.util.Arrays;

/**
 * Play-time helpers for the tests of a round: start a game as a user does, stop the table in the
 * in-game menu, lay out hands, pile and deck there, and go on playing.
 */
final class Table {
	static GameScreen game;

	/** Starts a new game the way a user does: hints off, then the menu's Restart and Yes. */
	static GameScreen startGame() {
		return startGame(3);
	}

	/** Like startGame(), with the players option (2 to 4 players) set as the New game page sets it. */
	static GameScreen startGame(int players) {
		game = Phone.startToMenu();
		// The option stores the count minus 2: 2 players give 0 and 4 give 2.
		game.playerOption = (byte) (players - 2);
		Phone.press(new int[] { Phone.KEY_8, Phone.KEY_8, Phone.KEY_5 }); // entry 3, hints: off
		Phone.press(new int[] { Phone.KEY_8, Phone.KEY_8, Phone.KEY_8, Phone.KEY_5, Phone.KEY_2, Phone.KEY_5 }); // Restart, Yes
		// A nonzero card at pile position 0 means the deal has laid the first card; the wait also
		// lasts until no card is flying.
		Phone.waitFor("the deal", 30000, () -> game.state == 2 && game.history != null && game.historyAt((byte) 0) != 0 && !Play.flying(game));
		return game;
	}

	/**
	 * Opens the in-game menu with # while a round is played (pressing 5 through a hint and through
	 * the end of a round if one ends), so that the table stands still.
	 */
	static void pause() {
		// One 60 s bound covers every hint and round end passed on the way.
		long end = System.currentTimeMillis() + 60000;
		while (!(game.state == 0 && game.menu != null && "st0".equals(game.menu.menuKind))) {
			assertTrue("waited for the in-game menu", System.currentTimeMillis() < end);
			// These states are waited out with 5, as the hint and round end are.
			if (game.state == 20 || game.state == 6 || game.state == 3 || game.state == 7) {
				Phone.press(Phone.KEY_5);
			} else if (game.state == 2 && game.menu == null && game.closingPlayer == -1) {
				// during the human's suit choice or close-round question, # answers it first
				Phone.press(Phone.POUND);
			}
			Phone.sleep(50);
		}
	}

	/**
	 * Lays out the table while the game stands in the in-game menu: each player's hand, the pile
	 * (top card last) and the deck. With deck null the deck holds every card not laid out;
	 * otherwise it holds just the given cards, and all the others lie in the pile under its shown
	 * part. Player "current" is on turn, at the start of the turn. The computers play at level 0:
	 * each plays the first card of its hand that the rules allow.
	 */
	static void set(int[][] hands, int[] pile, int[] deck, int current) {
		// Cleared first, so no effect left from the paused play acts on the new layout.
		for (int i = 0; i < game.effects.length; i++) {
			game.effects[i] = null;
		}
		for (int c = 1; c <= 36; c++) {
			// Row 0 gives each card's place: 0 for the deck, p + 1 for player p's hand and 5 for
			// the pile. With a given deck every card starts in the pile, and the loop below moves
			// only the listed ones into the deck.
			game.cardState[0][c] = (byte) (deck == null ? 0 : 5);
		}
		for (int i = 0; deck != null && i < deck.length; i++) {
			game.cardState[0][deck[i]] = 0;
		}
		for (int p = 0; p < game.players.length; p++) {
			CardPile hand = game.players[p];
			int[] cards = hands[p].clone();
			Arrays.sort(cards);
			Arrays.fill(hand.cards, (byte) 0);
			// A hand fills the end of its array, sorted. For example, 5 cards in an array of 20
			// give top 15 and fill slots 15 to 19.
			int top = hand.cards.length - cards.length;
			for (int i = 0; i < cards.length; i++) {
				hand.cards[top + i] = (byte) cards[i];
				game.cardState[0][cards[i]] = (byte) (p + 1);
			}
			hand.topIndex = (byte) top;
			hand.cardCount = (byte) cards.length;
			hand.cursor = (byte) top;
			hand.scrollStart = 0;
			hand.scrollEnd = (byte) hand.cards.length;
			hand.lastCard = 0;
			hand.waiting = false;
			hand.skipped = false;
			hand.difficulty = 0;
		}
		game.baseLevel = game.aiBonus = 0;
		Arrays.fill(game.history, (byte) 0);
		for (int i = 0; i < pile.length; i++) {
			// The pile also fills the end of history, so its last card is at historyAt(0), the top
			// card.
			game.history[game.history.length - pile.length + i] = (byte) pile[i];
			game.cardState[0][pile[i]] = 5;
		}
		game.currentPlayer = (byte) current;
		game.cardsThisTurn = 0;
		game.closingPlayer = -1;
		game.suitChoice = 0;
		game.closeDialogShown = false;
		game.turnHeld = false;
		game.closeCheckPending = false;
		game.waitingForCard = false;
		game.restartPending = false;
		game.inputBlocked = false;
		game.repaintFrames = 0;
		game.dealer = -1;
		// This comes after the layout, so the count sees the cards just placed.
		game.countDeckCards();
		game.players[0].refreshCursor();
	}

	/** Closes the in-game menu with its first entry, Continue: play goes on from the table. */
	static void resume() {
		while (game.menu.selected != 0) {
			Phone.press(Phone.KEY_2);
		}
		Phone.press(Phone.KEY_5);
		Phone.waitFor("play", 5000, () -> game.state == 2 && game.menu == null);
	}

	/** Sets the in-game menu's hints entry while the menu is open. */
	static void hints(boolean on) {
		// 5 flips the entry, so it is pressed only when the setting differs.
		if (game.dialogsOn != on) {
			while (game.menu.selected != 3) {
				Phone.press(Phone.KEY_8);
			}
			Phone.press(Phone.KEY_5);
		}
		assertTrue(game.dialogsOn == on);
	}

	/** Player p's cards, in hand order. */
	static int[] hand(int p) {
		CardPile hand = game.players[p];
		// Only the filled end of the array, from topIndex on, holds the hand.
		return toInts(Arrays.copyOfRange(hand.cards, hand.topIndex, hand.cards.length));
	}

	static boolean holds(int p, int card) {
		for (int c : hand(p)) {
			if (c == card) {
				return true;
			}
		}
		return false;
	}

	/** The card under the human's cursor. */
	static int selected() {
		return game.players[0].cards[game.players[0].cursor];
	}

	static int top() {
		return game.historyAt((byte) 0);
	}

	/** Card number from suit 1..4 and rank 1..9 (rank 1 is the six, 9 the ace). */
	static int card(int suit, int rank) {
		// For example, card(2, 9), the ace of suit 2, is 18. Card numbers run 1 to 36.
		return (suit - 1) * 9 + rank;
	}

	/** Waits until no card is in flight and player p is on turn. */
	static void waitTurn(int p) {
		Phone.waitFor("player " + p + "'s turn", 10000, () -> !Play.flying(game) && game.currentPlayer == p);
	}

	/**
	 * The middle of the human's card at position i of the hand (one row of cards) in the touch
	 * view, laid out as CardPile.paintDetailed lays it out once its slide has settled.
	 */
	static int[] handCell(int i) {
		Phone.waitFor("the hand to settle", 5000, () -> game.players[0].scrollTween != null && game.players[0].scrollTween[8] == 0);
		int margin = game.margin;
		int safeLeft = game.spriteMetrics[2][7];
		int listWidth = game.screenWidth + margin - 2 * safeLeft;
		int maxVisible = (listWidth - margin) / (game.cellWidth + margin);
		// The minus binds before the shift, so the whole leftover width is halved. For example,
		// width 240, margin 2, safeLeft 10 and cellWidth 30 give 6 visible cards and startX (240 -
		// 2 - 192) >> 1 = 23.
		int startX = game.screenWidth - margin - maxVisible * (margin + game.cellWidth) >> 1;
		int listTop = game.screenHeight - game.cellHeight - margin * 3 - CardPile.smoothedValue() + 1;
		int rowGap = (game.screenHeight - 1 - listTop - game.cellHeight) / 2;
		int x = startX + game.players[0].scrollTween[0] + margin + i * (game.cellWidth + margin);
		return new int[] { x + (game.cellWidth >> 1), listTop + rowGap + (game.cellHeight >> 1) };
	}

	/**
	 * The middle of suit card k (0..3) in the human's suit choice, laid out as
	 * GameScreen.drawCardDialog lays it out.
	 */
	static int[] suitCell(int k) {
		int fontHeight = game.font.getHeight();
		// As above, the shift halves the whole difference, not only the last term.
		int top = game.screenHeight - game.cellHeight - game.margin * 9 - (game.spriteMetrics[4][4] == 31 ? 0 : game.spriteMetrics[3][18] >> 1) - fontHeight >> 1;
		int height = game.screenHeight - top * 2;
		int width = Math.min(game.screenWidth, game.cellWidth * 4 + game.margin * 18);
		int left = game.screenWidth - width >> 1;
		// The table value is a fraction of 65536: the product shifted right by 16 scales the gap.
		int gap = (height - fontHeight - game.cellHeight) * GameScreen.scaleTable[5] >> 16;
		int cardY = top + (gap >> 1) + gap + gap + fontHeight;
		int spacing = (width - game.cellWidth * 4) * GameScreen.scaleTable[7] >> 16;
		int cardX = left + (width - game.cellWidth * 4 - spacing * 7 >> 1) + spacing * 2 + k * (spacing + game.cellWidth);
		return new int[] { cardX + (game.cellWidth >> 1), cardY + (game.cellHeight >> 1) };
	}

	/** A short tap at x, y. */
	static void tap(int x, int y) {
		game.pointerPressed(x, y);
		// The press is held for 120 ms. The 400 ms after the release give the game time to act on
		// the tap.
		Phone.sleep(120);
		game.pointerReleased(x, y);
		Phone.sleep(400);
	}

	/**
	 * Waits until the suit choice or the close-round question is shown and takes keys: for its
	 * first two frames it ignores all keys but #, and the frame after them drops a pending key.
	 */
	static void waitDialog() {
		Phone.waitFor("the dialog", 5000, () -> (game.suitChoice != 0 || game.closeDialogShown) && !Play.flying(game) && game.repaintFrames == 0 && !game.inputBlocked);
	}

	static int[] toInts(byte[] b) {
		int[] r = new int[b.length];
		for (int i = 0; i < b.length; i++) {
			// The bytes widen with their sign; card numbers up to 36 fit as they are.
			r[i] = b[i];
		}
		return r;
	}
}
