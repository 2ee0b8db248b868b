import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	final int screenHeight;
	int defaultKey;
	static boolean bonusVisible;
	final int screenWidth = getWidth();
	static boolean globalFlag;
	int fadeAlpha;
	int animMode;
	static boolean musicOn = true;
	short[][] headings;
	String[][] sValues;
	byte bgIndex;
	byte levelVersion;
	byte menuState;
	boolean gameReady;
	byte strongPlayer;
	int frameCounter;
	boolean repaintPending;
	byte modeIndex;
	byte subMode;
	byte pageIndex;
	byte stepIndex;
	byte bannerWidth;
	short cellHeight;
	Image splashImage;
	Image backdrop;
	Image banner;
	short[] bannerOffsets;
	static short[] configValues = null;
	byte border;
	boolean keyRepeat;
	boolean isHolding;
	int pendingKey;
	boolean accepting;
	boolean actionQueued;
	byte[][] cardInfo;
	MovingCard[] movingCards;
	Player[] players;
	Level currentLevel;
	byte introTimer;
	byte introDuration;
	byte cardsLeft;
	byte selectedCard;
	byte cardCount;
	boolean NOT_DEMO_VERSION;
	Settings settings;
	boolean comboMode;
	short damage;
	short bonus2;
	static byte[][] encodedStrings;
	boolean textChanged;
	byte moveMode;
	byte currentPlayer;
	String messageText;
	String[] MESSAGES;
	Thread loopThread;
	byte bonusState;
	byte leftState;
	byte downState;
	byte fireState;
	byte redrawFlag;
	byte upState;
	byte rightState;
	Image[] fadeImages;
	byte VISUAL_DEFAULT;
	short cellWidth;
	short currentX;
	short currentY;
	short offset_y;
	short MESSAGE_SIZE;

	public final void buildText(byte mode) {
		if (strongPlayer != -1) {
			return;
		}
		if (sValues == null) {
			return;
		}
		String newText = "";
		byte k = 0;
		byte l = 0;
		int index = 0;
		if (mode == 10) {
			newText = sValues[11][0];
			newText = newText + sValues[0][5];
			newText = newText + sValues[0][0] + sValues[0][5];
			if (VISUAL_DEFAULT == 1) {
				newText = newText + sValues[12][0];
			} else {
				newText = newText + sValues[13][0];
			}
			newText = newText + sValues[0][5];
			if (screenWidth > 170) {
				newText = newText + sValues[0][0] + sValues[0][5];
			}
			newText = newText + sValues[14][0];
		} else if (((players[0].handSize != 0) && (players[0].hand[players[0].hand.length - 1] != 0)) || (cardInfo[3][getRecent((byte) 0)] != 0)) {
			if (selectedCard > -1) {
				if (selectedCard > 0) {
					byte card = selectedCard;
					String cardText = newText + sValues[0][6] + sValues[2][cardInfo[7][card] - 1]
							+ sValues[1][cardInfo[8][card] - 1] + sValues[0][6];
					cardText = cardText + sValues[0][5];
				}
				newText = sValues[4][0];
			} else {
				byte i = getRecent((byte) 0);
				if (mode == 0) {
					// 100 marks that no single leading card is named
					if ((cardInfo[1][i] != 0) || (cardInfo[2][i] != 0)) {
						i = 100;
					}
					if ((i != 100) && (cardInfo[7][i] == 8)) {
						byte j = 1;
						// Skips recent cards whose cardInfo[1] and cardInfo[2] are both zero and
						// takes k and l from the first card that has either.
						while ((j < cardCount) && (cardInfo[7][i] == 8) && comboMode) {
							byte i1 = getRecent(j);
							if ((cardInfo[1][i1] == 0) && (cardInfo[2][i1] == 0)) {
								i = 100;
								j++;
								continue;
							}
							newText = newText + sValues[0][6] + sValues[2][cardInfo[7][i1] - 1]
									+ sValues[1][cardInfo[8][i1] - 1] + sValues[0][6];
							newText = newText + sValues[0][2] + sValues[0][0];
							k = cardInfo[1][i1];
							l = cardInfo[2][i1];
							break;
						}
					} else if (i == 100) {
						for (byte j = 0; (j < cardCount) && comboMode; j++) {
							byte i1 = getRecent(j);
							newText = newText + sValues[0][6] + sValues[2][cardInfo[7][i1] - 1]
									+ sValues[1][cardInfo[8][i1] - 1] + sValues[0][6];
							// Adds this card's cardInfo[1] to k; cardInfo[2] is added to l only
							// while the running k is zero or l is still zero.
							if (((k += cardInfo[1][i1]) == 0) || (l == 0)) {
								l += cardInfo[2][i1];
							}
							// Stops at the last counted card or when the next card's cardInfo[7]
							// differs, so only the leading run with equal cardInfo[7] is listed.
							if ((cardInfo[7][i1] != cardInfo[7][getRecent((byte) (j + 1))]) || (j >= cardCount - 1)) {
								newText = newText + sValues[0][2] + sValues[0][5];
								break;
							}
							newText = newText + sValues[0][1] + sValues[0][0];
						}
					}
					byte first = getRecent((byte) 0);

					if ((k == 0) && (l == 0)) {
						players[currentPlayer].checkMoves();
						if (players[currentPlayer].hasMove) {
							newText = newText + sValues[5][0];
							newText = newText + sValues[0][0];
							newText = newText + sValues[5][1];
						} else {
							newText = newText + sValues[6][0];
							newText = newText + sValues[0][5];
							newText = newText + sValues[0][6];
							newText = newText + sValues[2][(cardInfo[7][first] - 1)];
							newText = newText + sValues[0][6];
							if (!players[currentPlayer].waiting) {
								newText = newText + sValues[6][1];
								newText = newText + sValues[0][0];
								newText = newText + sValues[0][6];
								newText = newText + sValues[1][(cardInfo[8][first] - 1)];
								newText = newText + sValues[0][6];
								newText = newText + sValues[6][1];
								newText = newText + sValues[0][0];
							}
							// Skips the suffix when cardInfo[4][6] is 1 and the card's cardInfo[7]
							// is 6, or when cardInfo[4][6] is not 1 and cardInfo[7] is 7.
							if (((cardInfo[4][6] != 1) || (cardInfo[7][first] != 6)) && ((cardInfo[4][6] == 1) || (cardInfo[7][first] != 7))) {
								newText = newText + (cardInfo[4][6] == 1 ? sValues[6][2] : sValues[6][4]);
								newText = newText + sValues[0][0];
							}
							newText = newText + sValues[6][3];
						}
					} else {
						if (k > 0) {
							newText = newText + sValues[3][0];
							newText = newText + sValues[0][0];
							newText = newText + k;
							newText = newText + sValues[0][0];
							// Picks one of three word forms by count: 1, 2 to 4, and 5 or more.
							if (k == 1) {
								newText = newText + sValues[3][1];
							} else if (k < 5) {
								newText = newText + sValues[3][2];
							} else if (k >= 5) {
								newText = newText + sValues[3][3];
							}
						}
						if (l != 0) {
							if (k > 0) {
								newText = newText + sValues[0][3];
							}
							newText = newText + sValues[0][5];
							newText = newText + sValues[4][0];
							if (l > 1) {
								newText = newText + sValues[0][0];
								newText = newText + l;
								newText = newText + sValues[0][0];
								if (l == 1) {
									newText = newText + sValues[4][1];
								} else if (l > 1) {
									newText = newText + sValues[4][2];
								}
							}
						} else if (k == 0) {
							byte card = getRecent((byte) 0);
							if (k > 0) {
								newText = newText + sValues[0][5];
								if (headings[4][4] != 31) {
									newText = newText + sValues[0][0];
									newText = newText + sValues[0][5];
								}
							}
							newText = newText + sValues[6][0];
							newText = newText + sValues[0][5];
							newText = newText + sValues[0][6];
							newText = newText + sValues[2][(cardInfo[7][card] - 1)];
							newText = newText + sValues[0][6];
							if (!players[currentPlayer].waiting) {
								newText = newText + sValues[6][1];
								newText = newText + sValues[0][0];
								newText = newText + sValues[0][6];
								newText = newText + sValues[1][(cardInfo[8][card] - 1)];
								newText = newText + sValues[0][6];
								newText = newText + sValues[6][1];
							}
							if (((cardInfo[4][6] != 1) || (cardInfo[7][card] != 6)) && ((cardInfo[4][6] == 1) || (cardInfo[7][card] != 7))) {
								newText = newText + (cardInfo[4][6] == 1 ? sValues[6][2] : sValues[6][4]);
								newText = newText + sValues[0][0];
							}
							newText = newText + sValues[0][0];
							newText = newText + sValues[6][3];
						}
					}
				} else if ((mode != 1) && (mode != 2)) {
					if (mode == 3) {
						// The loop has no count bound; it stops only at the first recent card
						// whose cardInfo[7] differs from the leading card's, so it relies on
						// getRecent returning such a card before the indices run out.
						for (byte j = 0; cardInfo[7][getRecent(j)] == cardInfo[7][getRecent((byte) 0)]; j++) {
							byte i1 = getRecent(j);
							// Reference comparison with the literal: true once anything was
							// appended, so a separator goes before each card after the first.
							if (newText != "") {
								newText = newText + sValues[0][3];
								newText = newText + sValues[0][0];
							}
							newText = newText + sValues[0][6];
							newText = newText + sValues[2][(cardInfo[7][i1] - 1)];
							newText = newText + sValues[1][(cardInfo[8][i1] - 1)];
							newText = newText + sValues[0][6];
						}
						newText = newText + sValues[0][2];
						newText = newText + sValues[0][5];
						newText = newText + sValues[8][0];
					}
				} else {
					byte i1 = getRecent((byte) 0);
					if ((cardInfo[3][i1] != 0) || ((cardInfo[4][i1] != 0) && comboMode)) {
						newText = newText + sValues[0][6];
						newText = newText + sValues[2][(cardInfo[7][i1] - 1)];
						newText = newText + sValues[1][(cardInfo[8][i1] - 1)];
						newText = newText + sValues[0][6];
						newText = newText + sValues[0][2];
						newText = newText + sValues[0][5];
					}
					players[0].checkMoves();
					if ((cardInfo[4][i1] == 1) && comboMode) {
						if ((!players[0].hasMove) && (mode != 2)) {
							newText = newText + sValues[0][5];
							newText = newText + sValues[6][0];
							newText = newText + sValues[0][5];
							newText = newText + sValues[0][6];
							newText = newText + sValues[2][(cardInfo[7][i1] - 1)];
							newText = newText + sValues[0][6];
							newText = newText + sValues[0][0];
							newText = newText + sValues[5][3];
							newText = newText + sValues[0][0];
							newText = newText + sValues[5][2];
						} else {
							newText = newText + sValues[9][0];
						}
					} else {
						if (cardInfo[3][i1] == 1) {
							newText = newText + sValues[7][0];
						}
						if (cardInfo[3][i1] == 1) {
							newText = newText + sValues[0][5];
							if (screenWidth >= 170) {
								newText = newText + sValues[0][0];
								newText = newText + sValues[0][5];
							}
						}
						if (players[0].hasMove) {
							newText = newText + sValues[5][0];
							newText = newText + sValues[0][0];
							if ((players[currentPlayer].waiting) && ((cardInfo[3][i1] != 1) || (!comboMode)) && ((levelVersion <= -1) || (currentPlayer != 0) || (cardInfo[3][getRecent((byte) 0)] != 1))) {
								newText = newText + sValues[5][2];
							} else {
								newText = newText + sValues[5][1];
							}
						} else {
							newText = newText + sValues[6][0];
							newText = newText + sValues[0][5];
							newText = newText + sValues[0][6];
							newText = newText + sValues[2][(cardInfo[7][i1] - 1)];
							newText = newText + sValues[0][6];

							if ((players[currentPlayer].lastCard == 0) || ((levelVersion > -1) && (currentPlayer == 0) && (cardInfo[3][getRecent((byte) 0)] == 1))) {
								newText = newText + sValues[6][1];
								newText = newText + sValues[0][0];
								newText = newText + sValues[0][6];
								newText = newText + sValues[1][(cardInfo[8][i1] - 1)];
								newText = newText + sValues[0][6];
								if (((cardInfo[4][6] != 1) || (cardInfo[7][i1] != 6)) && ((cardInfo[4][6] == 1) || (cardInfo[7][i1] != 7))) {
									newText = newText + sValues[6][1];
									newText = newText + sValues[0][0];
									newText = newText + (cardInfo[4][6] == 1 ? sValues[6][2] : sValues[6][4]);
								}
							}
							if ((players[currentPlayer].waiting) && ((cardInfo[3][i1] != 1) || (!comboMode)) && ((levelVersion <= -1) || (currentPlayer != 0) || (cardInfo[3][getRecent((byte) 0)] != 1))) {
								newText = newText + sValues[0][0];
								newText = newText + sValues[5][3];
								newText = newText + sValues[0][0];
								newText = newText + sValues[5][2];
							} else {
								newText = newText + sValues[0][0];
								newText = newText + sValues[6][3];
							}
						}
					}
				}
			}
		} else {
			newText = sValues[10][0];
		}

		// Appends the closing text only when cards are in play, no card on the pile has a nonzero
		// cardInfo[3] entry, and either the current player's hand is empty or strongPlayer is set.
		if ((((players[0].handSize != 0) && (players[0].hand[players[0].hand.length - 1] != 0)) || (cardInfo[3][getRecent((byte) 0)] != 0)) && ((players[currentPlayer].handSize == 0) || (strongPlayer != -1)) && (cardInfo[3][getRecent((byte) 0)] == 0)) {
			// Reference comparison against the literal, so it depends on newText still being the
			// same interned empty literal it was set to; any concatenation, even of empty parts,
			// yields a new object and counts as non-empty.
			if (newText != "") {
				newText = newText + sValues[0][5];
				newText = newText + sValues[0][0];
				newText = newText + sValues[0][5];
			}
			newText = newText + sValues[10][0];
		}
		messageText = newText;
		if (MESSAGES == null) {
			MESSAGES = new String[1];
			MESSAGES[0] = "!";
		}
		textChanged = true;
	}

	private void layoutPanels() {
		// Space left above the panels: screen height minus two cell rows, three borders, the
		// banner and half a border. For example 208 - 2*40 - 3*4 - 16 - 2 = 98.
		MESSAGE_SIZE = (short) (screenHeight - cellHeight * 2 - 3 * border - bannerWidth - (border >> 1));
		offset_y = MESSAGE_SIZE;

		if (bgIndex == 0) {
			currentX = (short) (border >> 1);
			// With bgIndex 0 the two panels sit at opposite edges, half a border in; otherwise
			// currentY is at 5/8 of the width, e.g. 120 + 30 = 150 for a width of 240, and
			// currentX one cell and one border to its left.
			currentY = (short) (screenWidth - cellWidth - (border >> 1));
		} else {
			currentY = (short) ((screenWidth >> 1) + (screenWidth >> 3));
			currentX = (short) (currentY - cellWidth - border);
		}

		bonus2 = currentY;
		damage = currentX;
	}

	/**
	 * Uses the first free slot. If every slot is busy, nothing happens and cardsLeft is unchanged.
	 * An out-of-range player index returns before anything is changed.
	 */
	public final void launchCard(boolean faceUp, byte cardIndex, byte playerIndex) {
		for (byte slot = 0; slot < movingCards.length; slot++) {
			if (movingCards[slot] == null) {
				if (playerIndex >= players.length) {
					return;
				}
				// The card starts at currentY, one card height above MESSAGE_SIZE, and flies to
				// the player's target position.
				movingCards[slot] = new MovingCard(faceUp, currentY, (short) (MESSAGE_SIZE - Player.cardHeight()),
						players[playerIndex].targetX(), players[playerIndex].targetY(), cardIndex, moveMode,
						playerIndex, this, true, false);
				if (cardInfo[0][cardIndex] != (byte) (playerIndex + 1)) {
					cardInfo[0][cardIndex] = (byte) (playerIndex + 1);
				}
				cardsLeft--;
				return;
			}
		}
	}

	/**
	 * Counts field entries 1 to 36 that have no owner, plus cards still in flight whose fieldIndex
	 * is positive, so cards being dealt are still counted.
	 */
	public final void countFreeSlots() {
		cardsLeft = 0;
		for (byte i = 1; i < 37; i++) {
			if (cardInfo[0][i] == 0) {
				cardsLeft++;
			}
		}

		for (byte j = 0; j < movingCards.length; j++) {
			if ((movingCards[j] != null) && (!movingCards[j].done) && (movingCards[j].fieldIndex > 0)) {
				cardsLeft++;
			}
		}
	}

	public final void paintBackground(Graphics graphics, byte mode) {
		// While the intro is running with music on, the background is not drawn.
		if ((introTimer < introDuration) && (introTimer != 0) && musicOn) {
			return;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (backdrop != null) {
			if (mode == 10) {
				graphics.drawImage(backdrop, 0, 0, 20);
			} else {
				// A backdrop smaller than the screen is centred on black so no stale pixels show
				// around it.
				if ((backdrop.getWidth() < screenWidth)
						|| (backdrop.getHeight() < screenHeight)) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
				}
				graphics.drawImage(backdrop,
						(screenWidth >> 1) - (backdrop.getWidth() >> 1),
						(screenHeight >> 1) - (backdrop.getHeight() >> 1), 20);
			}
		} else {
			graphics.setColor(0x17610a);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}

		if (animMode != 0) {
			if (settings.transparencyEnabled) {
				// A magnitude above 1 requests a new fade: negative starts fully opaque and fades
				// out, positive starts clear and fades in, then the step is reduced to plus or
				// minus one.
				if (Math.abs(animMode) > 1) {
					if (animMode < 0) {
						fadeAlpha = 255;
					} else {
						fadeAlpha = 0;
					}
					animMode = 1 * (animMode < 0 ? -1 : 1);
				}
				// Steps of 60 reach the 0 or 255 limit in about five frames, then the clamp ends
				// the animation.
				fadeAlpha += 60 * animMode;
				if (fadeAlpha >= 255) {
					fadeAlpha = 255;
					animMode = 0;
				}
				if (fadeAlpha <= 0) {
					fadeAlpha = 0;
					animMode = 0;
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawFadeRect(graphics, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
			} else {
				animMode = 0;
				return;
			}
		}
	}

	public final void paintBanner(Graphics graphics, byte mode) {
		// With music off the intro wait is skipped by jumping the timer straight to its end.
		if ((!musicOn) && (introTimer > 0)) {
			introTimer = introDuration;
		}
		if (introTimer < introDuration) {
			return;
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		if ((mode == 0) && (currentLevel.cornerImage != null)) {
			graphics.drawImage(currentLevel.cornerImage,
					currentLevel.extraOffset == 0 ? (screenWidth - currentLevel.cornerImage.getWidth())
					: 0, screenHeight - currentLevel.cornerImage.getHeight(), 20);
		}

		if ((mode == 0) && (bannerOffsets != null)) {
			// Advances the banner offsets before they are read, so the banner slides one step each
			// frame.
			Settings.advance(bannerOffsets);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if (settings.transparencyEnabled) {
				drawFadeRect(graphics, 0, screenHeight + bannerOffsets[0]
						- banner.getHeight(), screenWidth, banner.getHeight(),
						0xffff00, 75);
			}
			graphics.drawImage(banner, (screenWidth >> 1) - (banner.getWidth() >> 1),
					screenHeight + bannerOffsets[0] - banner.getHeight(), 20);
		}
	}

	private final void detectPointer() {
		bonusVisible = (hasPointerEvents()) && (hasPointerMotionEvents());
	}

	private void loadPages() {
		fadeImages = new Image[1];
		for (int i = 0; i < 1; i++) {
			{
				try {
					fadeImages[0] = ImageLoader.load("p" + 0
							+ ".png");
				} catch (Exception e) {
				}
			}
		}
	}

	private void clearFlags() {

		if (bonusState == 1) {
			bonusState = 0;
		}
		if (redrawFlag == 1) {
			redrawFlag = 0;
		}
		if (leftState == 1) {
			leftState = 0;
		}
		if (rightState == 1) {
			rightState = 0;
		}
		if (upState == 1) {
			upState = 0;
		}
		if (downState == 1) {
			downState = 0;
		}
		if (fireState == 1) {
			fireState = 0;
		}
		if (menuState == 1) {
			menuState = 0;
		}
	}

	final void resetScroll() {
		short i = 0;
		short j = 0;
		try {
			// Top and bottom margins are equal; if the headings lookup fails, both stay 0 and the
			// full height is used.
			i = j = headings[3][10];
		} catch (Exception e) {
		}

		try {
			IntroScreen.setArea(i, screenHeight - i - j);
		} catch (Exception e) {
		}

		IntroScreen.setContent(null);
	}

	final void resetScrollImage() {
		short i = 0;
		short j = 0;
		try {
			i = j = headings[3][10];
		} catch (Exception e) {
		}
		try {
			IntroScreen.setArea(i, screenHeight - i - j);
		} catch (Exception e) {
		}

		IntroScreen.setImage((Image) null);
	}

	public final short currentValue() {
		return (short) (screenWidth - (screenWidth
				- headings[2][6] - 1));
	}

	private static boolean charsEqualIgnoreCase(char a, char b,
			boolean ignoreCase) {
		if (a == b) {
			return true;
		} else if (ignoreCase) {
			// Matches case only for ASCII Latin and the basic Cyrillic block from U+0410 to
			// U+044F; U+0401 and U+0451 and all other letters must be equal to match.
			if ((a >= 'A') && (a <= 'Z') && (b >= 'a') && (b <= 'z') && (a - 'A' == b - 'a')) {
				return true;
			}
			if ((a >= 'a') && (a <= 'z') && (b >= 'A') && (b <= 'Z') && (a - 'a' == b - 'A')) {
				return true;
			}
			if ((a >= '\u0410') && (a <= '\u042f') && (b >= '\u0430') && (b <= '\u044f') && ((a - '\u0410') == (b - '\u0430'))) {
				return true;
			}
			if ((a >= '\u0430') && (a <= '\u044f') && (b >= '\u0410') && (b <= '\u042f') && ((a - '\u0430') == (b - '\u0410'))) {
				return true;
			}
		}
		return false;
	}

	private final void loadCustomBackground() {
		NOT_DEMO_VERSION = false;
		try {
			byte data[];
			// Any read failure or an empty resource leaves the flag false.
			if ((((data = ImageLoader.resources.readBytes("nostrp.png", -1)).length) > 0) && (data[0] != 0) && (data[0] > 32)) {
				NOT_DEMO_VERSION = true;
			}
		} catch (Exception e) {
		}
		// With the flag set, background 0 is replaced by 1.
		if ((NOT_DEMO_VERSION) && (bgIndex == 0)) {
			bgIndex = 1;
		}
	}

	final void drawFadeRect(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
		// The alpha argument is not used; with transparency on the fill goes through
		// fillTranslucent, otherwise an opaque rectangle is drawn.
		if (settings.transparencyEnabled) {
			BaseCanvas.fillTranslucent(graphics, x, y, width, height, color);
			return;
		}
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	final void startGame() {
		Display.getDisplay(NET_Lizard.instance).setCurrent(this);
		loopThread.start();
	}

	public final void hideNotify() {
		// The game is suspended before the superclass is told it is hidden.
		suspendGame();
		super.hideNotify();
	}

	static final String MENU_DEPLOY(int i) {
		initStatics();
		// The string table is offset by one, so index i reads entry i+1.
		return Settings.decode(encodedStrings[i + 1]);
	}

	static final int FLIP_ITEMS(int i) {
		initStatics();
		return configValues[i];
	}

	protected final void keyPressed(int keyCode) {
		int key = BaseCanvas.mapKeyCode(keyCode);
		// Engine and IntroScreen can consume the key first; only unhandled keys reach the game.
		if (Engine.handleKey(key)) {
			return;
		}
		if (IntroScreen.handleKey(key)) {
			return;
		}
		mapKey(key);
	}

	private void mapKey(int key) {
		// Negative codes for the directions and fire are turned into the matching number keys; -7
		// becomes defaultKey.
		if (key == -1) {
			key = KEY_NUM2;
		}
		if (key == -2) {
			key = KEY_NUM8;
		}
		if (key == -3) {
			key = KEY_NUM4;
		}
		if (key == -4) {
			key = KEY_NUM6;
		}
		if ((key == -6) || (key == -5)) {
			key = KEY_NUM5;
		}
		if (key == -7) {
			key = defaultKey;
		}

		// Star, zero and defaultKey are taken as single presses; all other keys are treated as
		// held.
		if ((key != KEY_STAR) && (key != defaultKey)
				&& (key != KEY_NUM0)) {
			isHolding = true;
			keyRepeat = false;
		} else {
			keyRepeat = true;
			isHolding = false;
		}
		accepting = false;
		pendingKey = key;
	}

	protected final void keyReleased(int keyCode) {
		BaseCanvas.mapKeyCode(keyCode);
		if (Engine.handleRelease()) {
			return;
		}
		if (IntroScreen.handleRelease()) {
			return;
		}
		releaseKey();
	}

	private void releaseKey() {
		// If keys are currently being accepted, a release just drops the pending key; otherwise
		// the release queues the action.
		if (accepting) {
			pendingKey = 0;
			return;
		}
		actionQueued = true;
	}
}
