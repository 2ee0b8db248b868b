import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

	final int screenHeight = getHeight();
	byte stage;
	static boolean initialized;
	final int screenWidth = getWidth();
	short state;
	boolean dirty2;
	boolean scrolling;
	static boolean alphaEffects = true;
	boolean awaitingInput;
	short[][] joinedLayout;
	boolean dealt;
	boolean busy;
	boolean interfaceOn;
	byte bgIndex;
	byte openingPlayer;
	byte cursorPos;
	boolean passPending;
	boolean closeDialogOpen;
	boolean fullHand;
	boolean finished;
	byte waitCount;
	byte turnStep;
	byte suitCardRank;
	boolean ready;
	byte[] cardOrder;
	Graphics bufferGraphics;
	static GameScreen instance;
	byte closingPlayer;
	byte baseLevel;
	byte chapter;
	byte playerOption;
	Image frameImage;
	byte margin;
	static int bufferLength;
	byte leftAvatar;
	byte rightAvatar;
	byte[][] cardRules;
	boolean turnPassed;
	// 16.16 fixed-point scale factors
	static int[] scaleTable;
	CardSprite[] cardSprites;
	TextRenderer font;
	MenuItem[] players;
	byte cardsLeft;
	byte extraIndex;
	byte playerCount;
	byte pageTotal;
	byte cursor;
	byte moveTimer;
	byte fannedCards;
	boolean hasCredits;
	byte[] history;
	byte lastCard;
	short[][] scores;
	boolean cardPlayed;
	byte bankA;
	byte bankB;
	short pileHomeX;
	short deckHomeX;
	byte spriteSpeed;
	byte activePlayer;
	String[] textLines;
	byte opponentSide;
	byte eliminationMode;
	byte action;
	byte pendingDraws;
	byte pendingFlips;
	byte animPhase;
	byte rowDelta;
	static boolean vibrationOn;
	short cardWidth;
	short pileX;
	short deckX;

	private void updateAnimation() {
		// Phases 2 to 5 ease pileX toward its target. From 6 on, deckX moves toward deckHomeX
		// until one of the end phases below stops it.
		if (animPhase > 1 && animPhase < 6) {
			animPhase++;
			if (bgIndex != 0) {
				if (pileX > deckX - cardWidth - margin)
					pileX -= (deckX - cardWidth - margin) * scaleTable[4] >> 16;
				else
					pileX = (short) (deckX - cardWidth - margin);
			}
		}
		if (animPhase >= 6) {
			animPhase++;
			if (deckX < deckHomeX)
				if (bgIndex == 0) {
					// The scaleTable index runs from 12 down as animPhase rises, so each frame
					// covers a different share of the remaining distance.
					deckX += (short) (Math.abs(deckHomeX - deckX) * scaleTable[18 - animPhase] >> 16);
				} else {
					deckX += (deckX - cardWidth - margin) * scaleTable[12] >> 16;
					pileX = (short) (deckX - cardWidth - margin);
				}
		}
		// The switch runs only at the end points of the slide. Phase 1 resets the board, 7 lands
		// the left column, 18 and 25 finish, and any other phase returns and keeps animating.
		switch (animPhase) {
			case 1:
				for (byte i = 0; i < history.length - 1; i++) {
					history[i] = 0;
				}
				for (byte i = 0; i < players.length; i++) {
					players[i].count = 0;
				}
				for (byte i = 1; i < cardRules[0].length; i++) {
					if (cardRules[0][i] == 5 && i != history[history.length - 1])
						cardRules[0][i] = 0;
				}
				animPhase = 2;
				fannedCards = 1;
				deckX -= cardWidth + margin;
				if (bgIndex == 0) {
					pileX = (short) (cardWidth * -4);
					deckX = pileHomeX;
				}
				countAvailable();
				if (cardsLeft >= 1)
					return;
			// Falls through from case 1 when cardsLeft is below 1. animPhase is then 2, so the check
			// below does not match and the slide finishes at once.
			case 7:
				if (animPhase == 7) {
					if (bgIndex == 0)
						pileX = pileHomeX;
					return;
				}
				break;
			case 18:
				if (cardsLeft >= 2)
					return;
				break;
			case 25:
				break;
			default:
				return;
		}
		// Snaps both positions to their final values before committing, so a slide cut short by an
		// end phase never leaves the board partly offset.
		deckX = deckHomeX;
		if (bgIndex == 0)
			pileX = pileHomeX;
		else
			pileX = (short) (deckX - cardWidth - margin);
		commitMove();
		animPhase = 0;
		state = 2;
	}

	/**
	 * Applies the move queued in action and rowDelta. Action 1 deals pendingDraws cards and then
	 * advances pendingFlips turns, 2 and 4 give a card face down and block the row, and 3 gives a
	 * face-up card. rowDelta is always cleared to -1 at the end.
	 */
	private void commitMove() {
		if (closingPlayer != -1) {
			byte remaining = extraIndex;
			extraIndex = 0;
			// Walks back from the newest history entry and counts at most extraIndex of the trailing
			// cards that have a nonzero cardRules[6] value. The negated sum is stored, so
			// extraIndex ends at zero or below.
			for (byte i = (byte) (history.length - 1); i >= 0; i--) {
				if (cardRules[6][history[i]] != 0 && remaining > 0) {
					remaining--;
					extraIndex = (byte) (extraIndex - cardRules[6][history[i]]);
				} else
					break;
			}
		}

		if (action == 1) {
			for (byte i = 0; i < pendingDraws; i++) {
				byte row = rowDelta;
				byte card;
				// Stops dealing at the first chooseCard miss (-1). Any draws left over are
				// dropped, because pendingDraws is zeroed below.
				if ((card = chooseCard(row)) != -1)
					dealCard(true, card, row);
				else
					break;
			}

			for (byte i = 0; i < pendingFlips; i++) {
				if ((i + 1) < pendingFlips) {
					if (activePlayer == players.length - 1)
						cursor = 0;
				}
				nextTurn();
			}
			pendingDraws = 0;
			pendingFlips = 0;
			if (closingPlayer > -1)
				fire();
			if (closingPlayer == -1 && waitCount == 0 && !closeDialogOpen) {
				if (hasPieces())
					rowDelta = -1;
				else
					players[rowDelta].startTurn();
			}
		}

		if (action == 2) {
			byte card;
			if ((card = chooseCard(rowDelta)) != -1)
				dealCard(false, card, rowDelta);
			players[rowDelta].blocked = true;
		}
		if (action == 3) {
			byte card;
			if ((card = chooseCard(rowDelta)) != -1)
				dealCard(true, card, rowDelta);
			if (rowDelta == 0 && activePlayer == 0)
				players[0].refresh();
		}
		if (action == 4) {
			byte card;
			if ((card = chooseCard(rowDelta)) != -1)
				dealCard(false, card, rowDelta);
			players[rowDelta].blocked = true;
			// nextTurn may set textLines. When no text was showing before, it is cleared again so
			// this move adds none.
			boolean noText;
			if (cardRules[3][history[history.length - 1]] == 1) {
				if (textLines != null)
					noText = false;
				else
					noText = true;
				nextTurn();
				if (noText)
					textLines = null;
				players[rowDelta].blocked = false;
			}
		}
		rowDelta = -1;
	}

	/**
	 * Resolves the last played card for the moveTimer most recent cards of the same cardRules[7]
	 * group. When state is 4, turn advances are queued in pendingFlips rather than run at once.
	 * moveTimer is always reset to 0.
	 */
	private void autoMove() {
		cardPlayed = false;

		if (moveTimer == 0)
			return;

		cursor = -1;
		extraIndex = moveTimer;
		byte last = (byte) (history.length - 1);
		if (cardRules[1][history[last]] == 0
				&& (cardRules[7][history[last]] != 8 || cardRules[2][35] != 1)) {
			if (cardRules[2][history[last]] != 0) {
				// Stops at the first card whose group differs, or after moveTimer cards. For
				// example, moveTimer 2 visits only last and last - 1.
				for (byte i = last; cardRules[7][history[last]] == cardRules[7][history[i]]
						&& last - i < moveTimer; i--) {
					if (closingPlayer == -1) {
						if (state == 4)
							pendingFlips++;
						else {
							// Reads history[i - 1]. A group that runs down to index 0 would read
							// index -1 and throw.
							if (cardRules[7][history[last]] == cardRules[7][history[i - 1]]
									&& last - (i - 1) < moveTimer
									&& activePlayer == players.length - 1)
								cursor = history[i];
							nextTurn();
						}
					}
				}
			}
		} else {
			for (byte i = last; cardRules[7][history[last]] == cardRules[7][history[i]]
					&& last - i < moveTimer; i--) {
				for (byte j = 0; j < cardRules[1][history[i]]; j++) {
					action = 1;
					byte row = (byte) (closingPlayer > -1 ? (closingPlayer + 1 < players.length ? closingPlayer + 1 : 0) : activePlayer);
					byte card;
					if ((card = chooseCard(row)) != -1)
						dealCard(true, card, row);
					else {
						if (rowDelta != row)
							rowDelta = row;
						pendingDraws++;
					}
				}
				// A value of 5 in cardRules[1] ends the whole resolution right here, after at most
				// one turn advance.
				if (cardRules[1][history[i]] == 5) {
					if (closingPlayer == -1)
						if (state == 4)
							pendingFlips++;
						else
							nextTurn();
					moveTimer = 0;

					return;
				}
			}
			if (cardRules[2][history[last]] != 0 && closingPlayer == -1)
				nextTurn();
		}

		moveTimer = 0;

		if (state == 4)
			return;
	}

	public final void saveOptions() {
		Assets.data[260] = 31;
		writeCardRules((short) 262);
		Assets.data[261] = fullHand ? (byte) 1 : (byte) 0;
	}

	/**
	 * Writes rows 1 to 6 of cardRules as groups from offset i. Each row starts with the marker 31
	 * and then -1. Every distinct nonzero value is followed by all the card indexes 1 to 36 that
	 * hold it, then -1. One final 31 closes the block. Returns the first free offset.
	 */
	private short writeCardRules(short i) {
		boolean[] pending = new boolean[37];
		for (byte j = 1; j < 7; j++) {
			for (byte n = 0; n < pending.length; n++) {
				pending[n] = true;
			}
			Assets.data[i] = 31;
			i++;
			Assets.data[i] = -1;
			i++;
			for (byte k = 1; k < 37; k++) {
				if (pending[k] && cardRules[j][k] == 0)
					pending[k] = false;
				// A value is written only the first time it is seen. Cards that share it are
				// marked done, so each card index appears once per row.
				if (pending[k] && cardRules[j][k] != 0) {
					byte value = cardRules[j][k];
					Assets.data[i] = value;
					i++;

					for (byte n = k; n < 37; n++) {
						if (pending[n] && cardRules[j][n] == value) {
							pending[n] = false;
							Assets.data[i] = n;
							i++;
						}
					}
					Assets.data[i] = -1;
					i++;
				}
			}
		}
		Assets.data[i] = 31;
		i++;
		return i;
	}

	private void savePlayerOption() {
		Assets.data[370] = 31;
		Assets.data[371] = playerOption;
	}

	public final void saveProgress() {
		Assets.data[360] = 31;
		Assets.data[361] = dealt ? (byte) 1 : (byte) 0;
		// Packs two fields into one byte: bgIndex, plus 50 when interfaceOn is set. This assumes
		// bgIndex stays below 50.
		Assets.data[362] = (byte) (bgIndex + (interfaceOn ? 50 : 0));
		Assets.data[363] = vibrationOn ? (byte) 1 : (byte) 0;
		saveData(Assets.data, 411);
	}

	/**
	 * Only profile 2 is written. The snapshot fills fixed offsets of Assets.data, and every loop
	 * is also bounded by bufferLength.
	 */
	private void writeSnapshot(byte profile) {
		if (profile == 2) {
			short i = 120;
			byte discardCount = 0;
			byte[] owners = new byte[37];
			for (byte n = 0; n < owners.length; n++) {
				owners[n] = 0;
			}
			for (byte n = 0; n < cardSprites.length; n++) {
				if (cardSprites[n] != null) {
					if (cardSprites[n].discarding)
						discardCount++;
					else
						owners[cardSprites[n].cardId] = (byte) (cardSprites[n].owner + 1);
				}
			}
			byte cardId = 1;
			// Offsets 120 to 155 hold an owner for each of cards 1 to 36. A card on the table is
			// stored as its owner + 1, and any other card stores its cardRules[0] value.
			for (; i < bufferLength; i++) {
				if (owners[cardId] != 0) {
					Assets.data[i] = owners[cardId];
				} else {
					Assets.data[i] = cardRules[0][cardId];
				}
				cardId++;
				if (cardId == 37)
					break;
			}
			writeCardRules((short) 160);
			for (short pos = 16; pos < bufferLength; pos++) {
				switch (pos) {
					case 16:
						Assets.data[pos] = 31;
						break;
					case 17:
						Assets.data[pos] = playerOption;
						break;
					case 18:
						Assets.data[pos] = openingPlayer;
						break;
					case 19:
						Assets.data[pos] = (byte) state;
						break;
					case 20:
						Assets.data[pos] = activePlayer;
						break;
					case 21:
						Assets.data[pos] = cursorPos;
						break;
					case 22:
						Assets.data[pos] = eliminationMode;
						break;
					case 23:
						Assets.data[pos] = turnPassed ? (byte) 1 : (byte) 0;
						break;
					case 24:
						Assets.data[pos] = spriteSpeed;
						break;
					case 25:
						Assets.data[pos] = lastCard;
						break;
					case 26:
						Assets.data[pos] = hasCredits ? (byte) 1 : (byte) 0;
						break;
					case 27:
						Assets.data[pos] = dirty2 ? (byte) 1 : (byte) 0;
						break;
					case 28:
						Assets.data[pos] = closeDialogOpen ? (byte) 1 : (byte) 0;
						break;
					case 29:
						Assets.data[pos] = waitCount;
						break;
					case 30:
						Assets.data[pos] = suitCardRank;
						break;
					case 31:
						Assets.data[pos] = turnStep;
						break;
					case 32:
						Assets.data[pos] = moveTimer;
						break;

					case 33:
						// Discarding sprites are added to fannedCards, so cards still in flight are
						// counted as already scored.
						Assets.data[pos] = (byte) (fannedCards + discardCount);
						break;
					case 35: {
						byte k = 0;
						for (; pos < bufferLength; pos++) {
							if (k >= history.length)
								break;
							Assets.data[pos] = history[k];
							k++;
						}

						break;
					}
					case 50:
						for (byte j = 0; j < 4; j++) {
							if (j < players.length) {
								Assets.data[pos] = players[j].count;
								Assets.data[pos + 1] = players[j].incoming;
								for (byte n = 0; n < cardSprites.length; n++) {
									if (cardSprites[n] != null && !cardSprites[n].discarding
											&& cardSprites[n].owner == j && !cardSprites[n].landed) {
										Assets.data[pos + 1] = 1;
									}
								}
								Assets.data[pos + 2] = (players[j].blocked ? (byte) 1 : (byte) 0);
								Assets.data[pos + 3] = players[j].finished ? (byte) 1 : (byte) 0;
							}
							// Each player takes 4 bytes. Slots for missing players are skipped but
							// still use their 4 bytes, so offsets 50 to 65 stay fixed.
							pos += 4;
						}
						break;
					case 70:
						Assets.data[pos + 0] = players[0].score;
						Assets.data[pos + 1] = players[0].level;
						Assets.data[pos + 2] = players[0].lives;
						// Skips past the player-0 fields and falls through, so baseLevel is
						// stored at offset 74, not 75.
						pos += 4;
						// falls through
					case 75:
						Assets.data[pos] = baseLevel;
						break;
					case 79:
						Assets.data[pos] = bankA;
						break;
					case 80:
						Assets.data[pos] = bankB;
						break;
					case 81:
						Assets.data[pos] = fullHand ? (byte) 1 : (byte) 0;
						break;
					case 85:
						for (byte j = 0; j < scores.length; j++) {
							// Both loops use scores.length, so only a square part of the
							// layout is saved.
							for (byte k = 0; k < scores.length; k++) {
								short s = (short) scores[j][k];
								if (scores[j][k] > 120 && j != 3) {
									// Values above 120 are folded down by 119 at a time, so they
									// fit in a byte. For example, 250 becomes 131 and then 12. Row
									// 3 is stored unchanged.
									while (s > 120)
										s = (short) (s - 120 + 1);
									Assets.data[pos] = (byte) s;
								} else
									Assets.data[pos] = (byte) scores[j][k];
								pos++;
							}
						}
						break;
					case 105:
						Assets.data[pos] = pendingDraws;
						break;
					case 106:
						Assets.data[pos] = pendingFlips;
						break;
					case 107:
						Assets.data[pos] = rowDelta;
						break;
					case 108:
						Assets.data[pos] = animPhase;
						break;
					case 109:
						Assets.data[pos] = action;
						break;
					case 110:
						Assets.data[pos] = (byte) (deckHomeX != deckX ? 1 : 0);
						break;
				}
				if (pos >= 115)
					break;
			}
			for (short pos = 380; pos < bufferLength; pos++) {
				switch (pos) {
					case 380:
						Assets.data[pos] = cursor;
						break;
					case 381:
						Assets.data[pos] = (passPending ? (byte) 1 : (byte) 0);
						break;
					case 382:
						Assets.data[pos] = pageTotal;
						break;
					case 383:
						Assets.data[pos] = pageTotal;
						break;
					case 384:
						Assets.data[pos] = (byte) (cardPlayed ? 1 : 0);
						break;
					case 385:
						Assets.data[pos] = (byte) (awaitingInput ? 1 : 0);
						break;
					case 388:
						Assets.data[pos] = leftAvatar;
						break;
					case 389:
						Assets.data[pos] = rightAvatar;
						break;
					case 390:
						Assets.data[pos] = extraIndex;
						break;
					case 392:
						Assets.data[pos] = chapter;
						break;
					case 393:
						Assets.data[pos] = opponentSide;
						break;
				}
				if (pos >= 395)
					break;
			}

			for (short pos = 406; pos < bufferLength; pos++) {
				switch (pos) {
					case 406:
						Assets.data[pos] = playerCount;
						break;
					case 407:
						Assets.data[pos] = cardOrder[0];
						break;
					case 408:
						Assets.data[pos] = cardOrder[1];
						break;
					case 409:
						Assets.data[pos] = cardOrder[2];
						break;
					case 410:
						Assets.data[pos] = cardOrder[3];
						break;

				}
				if (pos == 410)
					break;
			}
		}
	}

	public final void drawPile(boolean flag, short x, short y,
			short h, short pos, Graphics g) {
		short w = getMenuX();
		g.setClip(x, y, w, h);
		if (pos < joinedLayout[3][14]) {
			pos = joinedLayout[3][14];
		}
		// Keeps pos at least one frame-height below the top and two frame-heights above the bottom
		// edge.
		if (pos > screenHeight - joinedLayout[3][14] * 2) {
			pos = (short) (screenHeight - joinedLayout[3][14] * 2);
		}
		if (alphaEffects)
			fillRectAlpha(g, x, y, w, h, 0, 75);
		else {
			g.setColor(0);
			g.fillRect(x, y, w, h);
		}
		drawFrameAt((short) (x + 1), (short) ((y + h) - joinedLayout[3][13]), (byte) 13, frameImage, joinedLayout, g);
		drawFrameAt((short) (x + 1), y, (byte) 14, frameImage, joinedLayout, g);
		if (flag)
			drawFrameAt((short) (x + 1), pos, (byte) 6, frameImage, joinedLayout, g);
	}

	private void markRedraw() {
		passPending = true;

		awaitingInput = true;
	}

	/**
	 * Bubble sort in ascending order, with n-1 full passes. The byte indexes limit it to arrays of
	 * at most 128 elements.
	 */
	public static void sortBytes(byte[] array) {
		for (byte i = 0; i < array.length - 1; i++) {
			for (byte j = 0; j < array.length - 1; j++) {
				if (array[j] > array[j + 1]) {
					byte temp = array[j];
					array[j] = array[j + 1];
					array[j + 1] = temp;
				}
			}
		}
	}

	public final void sortByRank(byte[] array) {
		for (byte i = 0; i < array.length - 1; i++) {
			for (byte j = 0; j < array.length - 1; j++) {
				if (cardRules[7][array[j]] > cardRules[7][array[j + 1]]) {
					byte temp = array[j];
					array[j] = array[j + 1];
					array[j + 1] = temp;
				}
			}
		}
	}

	/**
	 * Stable reorder of the nonzero tail of array, by the rank order listed in the steps, with
	 * mode 1 swapping some ranks. Zero entries mark empty slots before start.
	 */
	public final void arrangeCards(byte[] array, byte mode) {
		boolean[] free = new boolean[array.length];
		byte start = (byte) array.length;
		for (byte i = 0; i < array.length; i++) {
			if (array[i] == 0) {
				free[i] = false;
			} else {
				if (start > i) {
					start = i;
				}
				free[i] = true;
			}
		}
		byte[] sorted = new byte[array.length - start];
		byte placed = 0;
		int rank = 0, suit = 0;
		int step;
		byte count = 0;
		// a step is repeated until no more cards of its rank are found
		for (step = 0; step < 10;) {
			switch (step) {
				case 0:
					rank = 8;
					suit = 4;
					break;
				case 1:
					rank = (mode == 1 ? 1 : 9);
					suit = 0;
					break;
				case 2:
					rank = (mode == 1 ? 2 : 5);
					suit = 0;
					break;
				case 3:
					rank = 7;
					suit = 0;
					break;
				case 4:
					rank = 8;
					suit = 0;
					break;
				case 5:
					rank = 3;
					suit = 0;
					break;
				case 6:
					rank = (mode == 1 ? 9 : 1);
					suit = 0;
					break;
				case 7:
					rank = (mode == 1 ? 5 : 2);
					suit = 0;
					break;
				case 8:
					rank = 4;
					suit = 0;
					break;
				case 9:
					rank = 6;
					suit = 0;
					break;
			}
			byte found;
			if ((found = findCardIndex(array, free, start, (byte) rank, (byte) suit)) != -1) {
				free[found] = false;
				sorted[placed] = array[found];
				placed++;
				count++;
			} else {
				// When a rank matched more than one card, that block is rotated to the front of
				// sorted. Steps 8 and 9 are never passPending.
				if (count > 1 && !(step == 8 || step == 9) && placed != count) {
					byte[] block = new byte[count];
					for (byte k = count; k > 0; k--) {
						block[k - 1] = sorted[placed - k];
						sorted[placed - k] = 0;
					}
					for (byte k = 0; k < placed - count; k++) {
						sorted[placed - 1 - k] = sorted[placed - 1 - k - count];
					}
					for (byte k = 0; k < count; k++) {
						sorted[k] = block[k];
					}
				}
				count = 0;
				step++;
			}
		}
		for (byte k = 0; k < sorted.length; k++) {
			array[start + k] = sorted[k];
		}
		for (byte idx = start; idx < array.length; idx++) {
			if (cardRules[3][array[idx]] == 1
					&& cardRules[8][history[history.length - 1]] == cardRules[8][array[idx]]) {
				for (byte i = start; i < array.length; i++) {
					if (cardRules[8][array[i]] == cardRules[8][array[idx]]
							&& cardRules[3][array[i]] != 1) {
						// Writes to start - 1, which requires at least one empty slot before the
						// first card.
						array[start - 1] = array[idx];
						array[idx] = 0;
						for (byte m = idx; m >= start; m--) {
							array[m] = array[m - 1];
						}
						array[start - 1] = 0;
						return;
					}
				}
			}
		}
	}

	private String[] wrapText(String in) {
		// The array holds in.length() * scaleTable[5] / 65536 lines, rounded down. More wrapped
		// lines than that throw an ArrayIndexOutOfBoundsException.
		String[] lines = new String[(in.length() * scaleTable[5]) >> 16];
		String segment = "";
		byte count = 0;
		for (short i = 0; i < in.length(); i++) {
			// A '#' ends a segment and is dropped. The last character also ends the final segment
			// but is kept, so text without a trailing '#' is still wrapped.
			if (!(in.charAt(i) == '#' || i == in.length() - 1)) {
				segment += (in.charAt(i));
			} else {
				if (in.charAt(i) != '#')
					segment += (in.charAt(i));
				// This compares references, not contents. Both empty strings are literals, so it
				// skips a segment only while segment is still the constant it was reset to.
				if (segment != "") {
					String[] wrapped = Assets.textUtil.wrapLines(segment, font, screenWidth - cardWidth, true);
					for (byte j = 0; j < wrapped.length; j++) {
						lines[count] = wrapped[j];
						count++;
					}
					segment = "";
				}
			}
		}
		String[] result;
		result = new String[count];
		for (byte b = 0; b < count; b++) {
			result[b] = lines[b];
		}
		return result;
	}

}
