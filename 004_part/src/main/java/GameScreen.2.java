/*
 * Loads the card tables, saved settings, menu texts and images at startup, builds the table over
 * several frames, and paints the backdrop behind play. loadAssets needs renderer, which
 * initRenderer creates, and it sizes scaleTable, whose 16.16 reciprocals later turn divisions into
 * a multiply and a shift. updateAnimation is called once per frame and moves loadStep through
 * layout, panel creation, round reset, the opening and the round advance, then sets state. Values
 * are read from fixed offsets of ResourceLoader.saveData; several blocks are read only when a 31
 * marker byte comes before them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This file is one section of the GameScreen class, which is split over several files.
// It covers loading the tile, cell, text and image data, the layout and painting of the
// panels and background, and reading the saved data. Members used here and declared elsewhere:
//   void setupTable()
//   void advanceRound()
//   void runOpeningSequence()
//   void loadMetrics()
//   void prepareLayout()
//   void layoutDeckAndPile()
//   void loadRatings(byte[] data, int count)
//   byte randomByte(byte limit)
//   String[] splitLines(String text)
public final class GameScreen extends BaseCanvas implements Runnable {

	/**
	 * Field initializers run in textual order, so screenWidth is set before sizeMode reads it.
	 */
	final int screenWidth = getWidth();

	final int screenHeight = getHeight();

	/**
	 * For example, a 240-pixel-wide screen falls in bucket 3 and a 175-pixel one in bucket 1.
	 */
	final int sizeMode = screenWidth < 176 ? 1 : screenWidth < 240 ? 2 : screenWidth < 360 ? 3 : 4;

	static boolean effectsOn = true;

	boolean fourKingsRule;

	TextRenderer font;

	OptionsPanel renderer;

	int footerSpace;

	byte padding;

	/**
	 * Filled by loadMetrics. In layoutPanels, row 2 entries feed x positions and row 3 entries
	 * feed y positions.
	 */
	short[][] metrics;

	/**
	 * Six rows, filled column by column by loadBackFrames.
	 */
	short[][] backFrames;

	short cardXSpan;

	short itemHeight;

	short state;

	short tableSize;

	Hero menu;

	/**
	 * Entry i holds 65536 / i, so (x * scaleTable[i]) >> 16 is x divided by i, rounded down. Entry
	 * 0 stays 0.
	 */
	static int[] scaleTable;

	Image background;

	byte pendingAction;

	Image spriteSheet;

	Image bannerImage;

	Image backImage;

	Image borderImage;

	Image backgroundImage;

	static boolean pointerSupported;

	String[] lines;

	byte checkpoint;

	byte[] pile;

	byte lastLandedIndex;

	byte cursor;

	boolean newGame;

	byte fannedCards;

	Unit[] effects;

	boolean turnPassed;

	/**
	 * Nine rows by 37 columns. loadCardRules fills rows 1..8 at columns 1..36, resetRound clears
	 * row 0, and readSaveData section 2 refills row 0.
	 */
	byte[][] cardState;

	boolean armed;

	byte dealer;

	byte coinCount;

	byte comboCount;

	byte resumeState;

	boolean gameOver;

	boolean closeDialogShown;

	byte leftPicture;

	byte rightPicture;

	byte opponentSide;

	byte suitChoice;

	byte suitCardRank;

	byte actionCount;

	byte spriteSpeed;

	byte encounterStep;

	short[][] scores;

	byte[][] scoreFlags;

	boolean cancelled;

	byte playerCount;

	Unit2[] players;

	boolean altArt;

	boolean dialogsOn;

	byte baseLevel;

	byte textPageCount;

	byte bgIndex;

	byte backgroundRetries;

	boolean interfaceOn;

	byte targetPlayer;

	byte pendingDeals;

	byte pendingDraws;

	boolean hasBackground;

	byte combo2;

	boolean hasBlocks;

	boolean backgroundComposed;

	static boolean vibrationEnabled;

	short[][] itemStates;

	byte gameMode;

	byte pictureSide;

	/**
	 * readSaveData section 1 writes four entries, and layoutPanels in mode 1 reads one entry per
	 * panel.
	 */
	byte handOrder[];

	/**
	 * Upper bound for every loop in readSaveData.
	 */
	static int dataSize;

	boolean loopRunning;

	boolean waitingForCard;

	String[][] startMenuTexts;

	String[][] gameMenuTexts;

	byte deckCount;

	byte closingPlayer;

	byte startCell;

	boolean resumed;

	byte loadPercent;

	byte loadStep;

	long lastFrameTime;

	boolean leftPicturePending;

	boolean rightPicturePending;

	String hintText;

	byte pendingCount;

	byte currentPlayer;

	boolean turnHeld;

	byte cardsThisTurn;

	byte selectedCard;

	boolean cardPlayed;

	byte aiBonus;

	byte slideStep;

	byte playerOption;

	boolean paused;

	boolean soundOn;

	boolean vibrationOn;

	boolean redrawPending;

	boolean menuVisible;

	static int tickCount;


	/**
	 * Byte j lands in row j % 6, column j / 6. width rounds down, so trailing bytes are dropped:
	 * 20 bytes give width 3, and only 18 are read.
	 */
	private void loadBackFrames() {
		byte data[] = ResourceLoader.files.readBytes("cc0.png", -1);
		int width = data.length / 6;
		backFrames = new short[6][width];
		int j = 0;
		for (int i = 0; i < width; i++) {
			for (int k = 0; k < 6 && j < data.length; k++) {
				// The cast keeps the sign, so file bytes above 127 become negative values.
				backFrames[k][i] = (short) data[j++];
			}
		}
	}


	/**
	 * Starts from the defaults in "rul.png". Only when saveData[260] holds the 31 marker does it
	 * replace rows 1..6 with saved rows, which begin at offset 263, and take the flag from offset
	 * 261. cardState must already be allocated.
	 */
	private void loadRules() {
		loadCardRules();
		if (ResourceLoader.saveData[260] == 31) {
			readRuleRows((short) 262);
			fourKingsRule = ResourceLoader.saveData[261] == 1;
		}
	}

	byte phase;

	String linkText;

	boolean cursorActive;

	String[][] dialogLines;

	String[][] optionLabels;

	String[][] labels;

	/**
	 * The table is loaded once. Any exception leaves labels null and is ignored, so startup goes
	 * on.
	 */
	private void loadHintPhrases() {
		try {
			if (labels == null) {
				labels = ResourceLoader.files.readTable("rr.png");
			}
		} catch (Exception err) {
		}
	}


	/**
	 * Each eight-byte record fills column i + 1 of rows 1..8, so record 0 fills column 1. The file
	 * can hold at most 36 records for the 37-column array. fourKingsRule is reset to true here,
	 * and loadRules may overwrite it afterwards.
	 */
	public final void loadCardRules() {
		fourKingsRule = true;
		byte rules[] = ResourceLoader.files.readBytes("rul.png", -1);
		int count = rules.length / 8;
		int k = 0;
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < 8 && k < rules.length; j++) {
				cardState[j + 1][i + 1] = rules[k++];
			}
		}
	}


	/**
	 * Has to run before loadAssets, which writes renderer.scaleTable and scales images through
	 * renderer.
	 */
	private void initRenderer() {
		font = TextRenderer.getInstance();
		font.sizeMode = sizeMode;
		renderer = new OptionsPanel(this);
		// The effectsOn flag follows the options panel's enabled state.
		effectsOn = renderer.enabled;
		// Only the narrowest width bucket gets the -1 font offset.
		if (sizeMode == 1) {
			font.offset = -1;
		}
	}

	boolean animating2;

	/**
	 * The order matters. scaleTable must exist before padding is computed, cardState must be
	 * allocated before loadRules fills it, and renderer must already exist. Each image load
	 * catches its own failures, so a missing or oversized image leaves that field unset rather
	 * than stopping startup.
	 */
	private void loadAssets() {
		dialogLines = ResourceLoader.files.readTable("lstr.png");
		optionLabels = ResourceLoader.files.readTable("opt.png");
		startMenuTexts = ResourceLoader.files.readTable("st1");
		gameMenuTexts = ResourceLoader.files.readTable("st0");
		loadHintPhrases();
		// The background file counts as present only when its size is above zero.
		hasBackground = ResourceLoader.files.size("/bgs.png") > 0;
		dealer = -1;
		deckCount = 36;
		closingPlayer = -1;
		// tableSize must be above 7, because scaleTable[7] is read below.
		scaleTable = new int[tableSize];

		// Fixed-point reciprocals (16.16) used for scaling
		for (int i = 1; i < tableSize; i++) {
			scaleTable[i] = 65536 / i;
		}

		renderer.scaleTable = scaleTable;
		loadMetrics();
		cardXSpan = metrics[2][24];
		itemHeight = metrics[3][24];
		// padding is cardXSpan / 7 by fixed point. For example, 42 gives (42 * 9362) >> 16 = 5,
		// one less than the exact 6, because the reciprocal is truncated.
		padding = (byte)((cardXSpan * scaleTable[7]) >> 16);
		cardState = new byte[9][37];
		loadRules();
		loadSettings();
		loadPlayerCount();
		loadUiTexts();

		// Any exception from the banner load or prepareLayout clears loopRunning.
		try {
			bannerImage = ResourceLoader.getImage("/nl.png");
			prepareLayout();
		} catch (Exception err) {
			loopRunning = false;
		}

		// Sets state to 0 and, for "st1", loads "bgs.png" as backgroundImage.
		openMenu("st1");

		// OutOfMemoryError is an Error, not an Exception, so the inner catch takes it and the
		// outer catch takes the rest. In both cases spriteSheet keeps its earlier value.
		try {
			try {
				spriteSheet = ResourceLoader.getImage("/c2.png");
			} catch (OutOfMemoryError e) {
			}
		} catch (Exception err) {
		}

		try {
			try {
				background = ResourceLoader.loadImage("/bg.png");
				background = renderer.scaleImage(background);
			} catch (OutOfMemoryError e) {
			}
		} catch (Exception err) {
		}

		try {
			borderImage = ResourceLoader.getImage("/c1.png");
			borderImage = renderer.scaleImage(borderImage);
		} catch (OutOfMemoryError e) {
			return;
		} catch (Exception err) {
		}
	}


	/**
	 * Progress example: on a new game, calls two to eight add 14 each and reach 98 at step 8. Step
	 * 8 clears newGame, so the last call adds 33 before the value is set to -1. With players
	 * present and no new game, the calls run steps 5 to 9 with 0, 33, 66, 99.
	 */
	private final void updateAnimation() {

		// Step is 100 / 7 = 14 while players are absent or the new-game path runs, otherwise 100 / 3 =
		// 33. loadPercent gains this each step.
		byte step = (byte)((100 * (players == null || newGame ? scaleTable[7] : scaleTable[3])) >> 16);

		// A live menu forces the full new-game sequence from the start, and the menu is dropped.
		if (menu != null) {
			newGame = true;
			loadPercent = 0;
			menu = null;
		}

		// Step 0 starts a run: the new-game path begins at step 1 for layout, the other at step 5,
		// which skips building the board and panels.
		if (loadStep == 0) {
			lastFrameTime = System.currentTimeMillis();
			loadPercent = 0;
			if (newGame) {
				loadStep = 1;
			} else {
				loadStep = 5;
			}
		} else {
			loadPercent = (byte)(loadPercent + step);
			loadStep++;
		}

		long now;

		// Keep each step at least 100 ms apart
		if ((now = System.currentTimeMillis() - lastFrameTime) != 0L && now < 100L) {
			// An elapsed time of exactly 0 ms skips the wait. Otherwise, 30 ms elapsed sleeps for
			// 70 ms.
			try {
				Thread.sleep(100L - now);
			} catch (Exception err) {
			}
		}

		// Taken after the sleep, so the next gap is measured from the end of this wait.
		lastFrameTime = System.currentTimeMillis();

		// Each call runs only one stage and returns, so the work is spread over frames. Steps 1..4
		// run only while newGame is set.
		if (newGame) {
			if (loadStep == 1) {
				// The old background is dropped before prepareLayout runs, and the banner is
				// released once layout is done.
				backgroundImage = null;
				prepareLayout();
				bannerImage = null;
				return;
			}
			if (loadStep == 2) {
				setupTable();
				return;
			}
			if (loadStep == 3) {
				// players is still null until this step, which keeps the progress step at 14.
				layoutPanels();
				return;
			}
			if (loadStep == 4) {
				loadBackFrames();
				return;
			}
		}

		if (loadStep == 5) {
			resetRound();
			return;
		}
		if (loadStep == 6) {
			runOpeningSequence();
			return;
		}
		if (loadStep == 7) {
			advanceRound();
			return;
		}
		// Marks both side pictures pending, so drawBackground composes them again on its next
		// pass.
		if (loadStep == 8) {
			resumed = false;
			newGame = false;
			leftPicturePending = true;
			rightPicturePending = true;
			return;
		}
		// A fresh game goes to state 2 and a resumed one to the saved resumeState. loadStep
		// returns to 0, so the next call starts a new run.
		if (loadStep == 9) {
			if (!resumed) {
				state = 2;
			} else {
				state = resumeState;
			}
			resumed = false;
			loadPercent = -1;
			loadStep = 0;
			loadPercent = -1;
			return;
		}
	}


	/**
	 * In mode 0, playerOption 0, 1 and 2 give 2, 3 and 4 panels. playerOption 3 gives 5, which
	 * switches to mode 1 with 4 panels. Panel 0 runs along the bottom. The others sit near the
	 * left edge, the top or the right edge, chosen by index or by handOrder.
	 */
	private void layoutPanels() {
		if (!resumed) {
			// Panel count is playerOption + 2. Above 4 it switches to mode 1 and drops by one, so 3
			// players give 4 panels.
			playerCount = (byte)(playerOption + 2);
			if (playerCount > 4) {
				if (!resumed) {
					gameMode = 1;
				}
				playerCount = (byte)(playerCount - 1);
			} else {
				if (!resumed) {
					gameMode = 0;
				}
			}
		}
		// Mode 1 and games of four or more panels never use background 0.
		if ((gameMode == 1 || playerCount >= 4) && bgIndex == 0) {
			bgIndex = 1;
		}

		// With pointerSupported, the side panels are raised by one item height plus padding.
		footerSpace = pointerSupported ? (itemHeight + padding) : 0;

		// Builds a new array on each call, replacing any earlier panels.
		players = new Unit2[playerCount];

		short left = 0;
		short right = 100;
		short top = 0;
		short bottom = 100;

		// left, right, top and bottom carry over between iterations, so a panel that matches no
		// seat branch reuses the previous panel's coordinates.
		for (byte u = 0; u < playerCount; u++) {
			if (u == 0) {
				// Three quarters of cardXSpan, rounded: 40 gives 40 - 10 = 30.
				left = (short)(cardXSpan - (short)(cardXSpan >> 2));
				right = (short)(screenWidth - cardXSpan);
				if (!pointerSupported) {
					right = (short)(right - cardXSpan);
				}
				// Example with screenWidth 240 and cardXSpan 40: right ends at 240 with pointer
				// support and at 200 without it.
				right = (short)(right + cardXSpan);
				// The first panel sits along the bottom edge. The two right adjustments cancel
				// each other when pointerSupported is set.
				top = bottom = (short)(screenHeight - itemHeight - (gapUnit * 2));

				// When animating2 is set, the first panel is built with level 0 and skips the seat
				// branches.
				if (animating2) {
					players[u] = new Unit2(left, top, right, bottom, u, (byte) 0, this);
					continue;
				}
			}

			// In mode 0 the seat follows from the panel count and index. In mode 1 it comes from
			// handOrder, which must hold at least playerCount entries.
			if ((gameMode == 0 && ((playerCount == 3 && u == 1) || (playerCount == 4 && u == 1)))
				|| gameMode == 1 && handOrder[u] == 1) {
				left = (short)(-(cardXSpan >> 1) + padding);
				right = left;
				// Starts below the taller of half of metrics[3][19] and metrics[3][11], plus
				// metrics[3][19] and twice gapUnit.
				top = (short)(Math.max(metrics[3][19] >> 1, metrics[3][11]) + metrics[3][19] + (gapUnit * 2));
				// Leaves two and a half item heights at the bottom, plus footerSpace when pointer
				// support is on.
				bottom = (short)(screenHeight - (itemHeight >> 1) * 5 - footerSpace);
			}

			if ((gameMode == 0 && ((playerCount == 2 && u == 1) || (playerCount == 4 && u == 2)))
				|| gameMode == 1 && handOrder[u] == 2) {
				// The top panel is inset on both sides by metrics[2][19] and padding, and its
				// vertical position is half an item height above the screen.
				left = (short)(metrics[2][19] * 2 + padding * 3);
				right = (short)(screenWidth - metrics[2][19] - padding * 4 - (cardXSpan >> 1));
				bottom = top = (short)(-(itemHeight >> 1));
			}

			if ((gameMode == 0 && ((playerCount == 3 && u == 2) || (playerCount == 4 && u == 3)))
				|| gameMode == 1 && handOrder[u] == 3) {
				left = (short)(screenWidth - (cardXSpan >> 1) - padding);
				right = left;
				top = (short)(Math.max(metrics[3][19] >> 1, metrics[3][11]) + metrics[3][19] + (gapUnit * 2));
				bottom = (short)(screenHeight - (itemHeight >> 1) * 5 - footerSpace);
			}

			// Panels after the first get baseLevel.
			players[u] = new Unit2(left, top, right, bottom, u, baseLevel, this);
		}

		// Runs after players is filled, since the deck and pile layout follows the panels.
		layoutDeckAndPile();
	}


	private final void drawBackground() {
		// The same background rule as in layoutPanels, extended to altArt.
		if (((gameMode == 1 || playerCount >= 4 || altArt) && bgIndex == 0)) {
			bgIndex = 1;
		}

		// Only states 2, 4 and 7, or a menu not in mode 20 or 30 and not on the "st0" screen,
		// touch the background.
		if ((state == 7 || state == 4 || state == 2) || (menu != null && menu.mode != 20
			                                                 && menu.mode != 30 && menu.resourceName != "st0")) {

			// 10 marks a play state on background 0, which is the only case where side pictures
			// are composed.
			byte backdropType = 0;
			if ((state == 7 || state == 4 || state == 2) && bgIndex == 0) {
				backdropType = 10;
			}
			// Reloads the plain image when a composed one is no longer wanted, or when none is
			// loaded and the file exists. bgIndex 0 maps to "bgs.png", and 3 maps to "bg3.png".
			if (backdropType != 10 && backgroundComposed || (backgroundImage == null && hasBackground)) {
				try {
					try {
						backgroundComposed = false;
						backgroundImage = null;
						backgroundImage = renderer.loadImage("bg"
							                                     + ((bgIndex == 0) ? "s" : ("" + bgIndex))
							                                     + ".png", true);
					} catch (OutOfMemoryError e) {
						// Clearing hasBackground stops later passes from retrying the load.
						hasBackground = false;
					}
				} catch (Exception err) {
					hasBackground = false;
				}
			}

			if (backdropType == 10) {
				// pictureSide -1 checks both sides, 1 checks only the left and 2 checks only the
				// right. Any other value, mode 1, or four or more panels leaves this false.
				boolean showPictures = false;

				if (gameMode != 1 && playerCount < 4) {
					if (pictureSide == -1) {
						showPictures = ((leftPicturePending && !altArt
							              && ResourceLoader.files.size("/l" + leftPicture + ".png") > 0)
							              || (rightPicturePending && !altArt
								                   && ResourceLoader.files.size("/l" + rightPicture + ".png")
								                      > 0));
					}
					if (pictureSide == 1) {
						showPictures = ((leftPicturePending && !altArt
							              && ResourceLoader.files.size("/l" + leftPicture + ".png") > 0));
					}
					if (pictureSide == 2) {
						showPictures = ((rightPicturePending && !altArt
							               && ResourceLoader.files.size("/l" + rightPicture + ".png") > 0));
					}
				}

				if (showPictures) {
					// Both images are released before the full-screen buffer is allocated, and
					// they are loaded again at the end.
					spriteSheet = null;
					backImage = null;
					// After an earlier composition, backgroundImage holds the composed screen, so
					// the plain image is loaded again to draw over.
					if (backgroundComposed) {
						try {
							try {
								backgroundImage = null;
								backgroundImage = renderer.loadImage("bg"
									                                     + ((bgIndex == 0)
										                                        ? "s"
										                                        : ("" + bgIndex))
									                                     + ".png", true);
							} catch (Exception err) {
								hasBackground = false;
							}
						} catch (OutOfMemoryError e) {
							hasBackground = false;
						}
					}

					// backgroundComposed marks that the composed screen has replaced the plain background,
					// so the next pass reloads the image file.
					backgroundComposed = true;
					Image img;
					try {
						try {
							img = Image.createImage(screenWidth, screenHeight);
						} catch (Exception err) {
							img = null;
						}
					} catch (OutOfMemoryError e) {
						img = null;
					}

					// Free the background and retry if the first allocation failed
					if (img == null) {
						backgroundImage = null;
						img = Image.createImage(screenWidth, screenHeight);
					}

					Graphics g = img.getGraphics();
					if (backgroundImage != null) {
						// Anchor 20 is Graphics.TOP | Graphics.LEFT. A smaller image is drawn over
						// black, so the uncovered edges are not left unset.
						if (backgroundImage.getWidth() < screenWidth
							    || backgroundImage.getHeight() < screenHeight) {
							g.setColor(0);
							g.fillRect(0, 0, screenWidth, screenHeight);
						}
						// Centered: a 200-pixel-wide image on a 240-pixel screen is drawn at x 20.
						g.drawImage(backgroundImage, (screenWidth >> 1) - (backgroundImage.getWidth()
							                                                   >> 1),
							(screenHeight >> 1) - (backgroundImage.getHeight() >> 1), 20);
					} else {
						// With no background image, the screen is filled with a solid green.
						g.setColor(23, 97, 10);
						g.fillRect(0, 0, screenWidth, screenHeight);
					}

					// The reference is released before the pictures load, and the composed buffer
					// replaces it at the end.
					backgroundImage = null;
					if (((leftPicturePending && !altArt
						     && ResourceLoader.files.size("/l" + leftPicture + ".png") > 0)
						     || (rightPicturePending && !altArt
							          && ResourceLoader.files.size("/l" + rightPicture + ".png") > 0))) {

						// The pending flag is cleared so the picture is drawn once per
						// composition. updateAnimation step 8 sets it again.
						if (pictureSide != 2) {
							leftPicturePending = false;
							Image picture = null;
							// The leftPicture index counts down to the nearest image that exists. It
							// stops at 0 even when "/l0.png" is missing, and the load below then
							// fails without effect.
							while (ResourceLoader.files.size("/l" + leftPicture + ".png")
								       <= 0 && leftPicture > 0) {
								leftPicture--;
							}
							try {
								try {
									picture = ResourceLoader.loadImage("/l" + leftPicture + ".png");
									// The left picture is aligned to the bottom-left corner.
									g.drawImage(picture, 0, screenHeight
										                         - picture.getHeight(), 20);
								} catch (OutOfMemoryError e) {
								}
							} catch (Exception err) {
							}
						}

						if (pictureSide != 1) {
							rightPicturePending = false;
							while (ResourceLoader.files.size("/l" + rightPicture + ".png")
								       <= 0 && rightPicture > 0) {
								rightPicture--;
							}
							try {
								try {
									Image picture = ResourceLoader.loadImage("/r" + rightPicture + ".png");
									// The right picture is aligned to the bottom-right corner.
									g.drawImage(picture, screenWidth - picture.getWidth(),
										screenHeight
											- picture.getHeight(), 20);
								} catch (OutOfMemoryError e) {
								}
							} catch (Exception err) {
							}
						}
					}

					// With backgroundComposed set, the next pass that leaves the picture path
					// reloads the plain file.
					backgroundImage = img;
					spriteSheet = renderer.loadScaledImage("/c2.png", false);
					backImage = renderer.loadScaledImage("/c0.png", false);
				} else {
					try {
						try {
							// Each failed reload uses up one of the backgroundRetries, and a success
							// resets the count to 5.
							if (backgroundImage == null && backgroundRetries > 0) {
								backgroundRetries--;
								backgroundImage = renderer.loadImage("bg" + ((bgIndex == 0)
									? "s"
									: ("" + bgIndex)) + ".png", true);
								backgroundImage = renderer.scaleImage(backgroundImage);
								if (backgroundImage != null) {
									backgroundRetries = 5;
								}
							}
						} catch (OutOfMemoryError e) {
							hasBackground = false;
						}
					} catch (Exception err) {
						hasBackground = false;
					}
				}
			}
		}
		// The hint is split once and then consumed, so later passes reuse lines.
		if (hintText != null) {
			lines = null;
			lines = splitLines(hintText);
			hintText = null;
		}
	}

	// Reads six rows terminated by 31; a -1 marker is followed by the value for the next cells
	private short readRuleRows(short offset) {
		// value carries over from row to row until a new -1 marker changes it.
		byte value = 0;
		for (byte row = 1; row < 7; row++) {
			for (byte card = 0; card < 37; card++) {
				// Clearing the row first means only the listed cards get a value. Example: bytes
				// -1, 2, 5, 9, 31 set cards 5 and 9 to 2, and every other card in the row to 0.
				cardState[row][card] = 0;
			}

			// Steps past the passed offset on the first row and past the previous 31 on later
			// rows.
			offset++;
			while (ResourceLoader.saveData[offset] != 31) {
				if (ResourceLoader.saveData[offset] == -1) {
					offset++;
					// A -1 followed directly by 31 leaves value unchanged, and the row then ends.
					if (ResourceLoader.saveData[offset] != 31) {
						value = ResourceLoader.saveData[offset];
						offset++;
					}
					continue;
				}
				// The card index comes from a saved byte, so it must be within 0..36.
				cardState[row][ResourceLoader.saveData[offset]] = value;
				offset++;
			}
		}
		// Points just past the last terminator. The callers here ignore it.
		return (short) (offset + 1);
	}


	private void openMenu(String resName) {
		state = 0;
		if (resName.equals("st1")) {
			backgroundImage = null;
			backgroundImage = renderer.loadImage("bgs.png", true);
		}
		// The menu gets the screen size and the resource name it shows.
		menu = new Hero((short) screenWidth, (short) screenHeight, resName, this);
	}


	private void loadPlayerCount() {
		// Without the marker, playerOption keeps its current value.
		if (ResourceLoader.saveData[370] == 31) {
			playerOption = ResourceLoader.saveData[371];
		}
	}


	private void loadSettings() {
		// Without the 31 marker, every setting here keeps its current value.
		if (ResourceLoader.saveData[360] != 31) {
			return;
		}

		dialogsOn = ResourceLoader.saveData[361] == 1;
		interfaceOn = false;
		// A value of 50 or more packs the interface flag into the background byte. The saved byte
		// is reduced in place, so a second read finds it already reduced.
		if (ResourceLoader.saveData[362] >= 50) {
			ResourceLoader.saveData[362] = (byte)(ResourceLoader.saveData[362] - 50);
			interfaceOn = true;
		}

		// Example: a stored 53 sets interfaceOn and gives bgIndex 3.
		bgIndex = ResourceLoader.saveData[362];
		if (altArt && bgIndex == 0) {
			bgIndex = 1;
		}

		vibrationEnabled = ResourceLoader.saveData[363] == 1;
		// Ratings are read from offset 411 onward.
		loadRatings(ResourceLoader.saveData, 411);
	}


	private final void applyPendingData() {
		// itemStates is applied once and then cleared, so a second call does nothing.
		if (itemStates == null) {
			return;
		}

		for (byte u = 0; u < players.length; u++) {
			players[u].applyStates(itemStates);
		}

		// itemStates[0] needs at least players.length + 1 entries, since the blocks flag sits right
		// after the per-unit entries.
		hasBlocks = (itemStates[0][players.length] == 1);
		itemStates = null;
	}

	byte gapUnit;

	// Restores fields from fixed offsets of the saved data; which ones depends on section
	private void readSaveData(byte section) {
		// The loop starts at offset 16, which matches no case, and reads offsets 17..22.
		if (section == 1) {
			for (short offset = 0x10; offset < dataSize; offset++) {
				byte value = ResourceLoader.saveData[offset];
				switch (offset) {
				case 17:
					playerOption = value;
					break;

				case 18:
					dealer = value;
					break;

				case 19:
					resumeState = value;
					break;

				case 20:
					currentPlayer = value;
					break;

				case 21:
					startCell = value;
					break;

				case 22:
					gameMode = value;
					break;
				}

				if (offset == 22) {
					break;
				}
			}
		}
		if (section == 1) {
			// Reads offsets 75..105. The score grid takes offsets 85..100.
			for (short offset = 0x4b; offset < dataSize; offset++) {
				byte value = ResourceLoader.saveData[offset];
				switch (offset) {
				case 75:
					baseLevel = value;
					break;

				case 79:
					coinCount = value;
					break;

				case 80:
					encounterStep = value;
					break;

				case 81:
					fourKingsRule = (value == 1);
					break;

				case 85:
					if (scores == null) {
						scoreFlags = new byte[4][4];
						scores = new short[4][4];
					}

					// Both loops use scores.length, so the grid is 4 by 4. In rows 0..2, each byte
					// gains 120 for each unit of byte % 5: a 7 becomes 7 + 2 * 120 = 247. Negative
					// bytes give a negative remainder and stay unchanged.
					for (int row = 0; row < scores.length; row++) {
						for (int col = 0; col < scores.length; col++) {
							scoreFlags[row][col] = 0;
							scores[row][col] = ResourceLoader.saveData[offset];

							if (row != 3) {
								for (byte k = (byte)(scores[row][col] % 5); k
									                                             > 0;
								     k = (byte)(k - 1)) {
									scores[row][col] += 120;
								}
							}
							// offset advances inside this case, so the outer loop continues after the
							// grid and stops at 0x69.
							offset++;
						}
					}
					break;
				}
				if (offset == 0x69) {
					break;
				}
			}
		}
		if (section == 2) {
			// Row 0 of cardState, columns 1..36, comes from offsets 120..155.
			byte card = 1;
			for (short offset = 120; offset < dataSize; offset++) {
				cardState[0][card] = ResourceLoader.saveData[offset];
				if (++card == 37) {
					break;
				}
			}

			// The saved rule rows start at offset 161.
			readRuleRows((short) 0xa0);

			// Reads offsets 23..75. players and pile must already exist.
			for (short offset = 23; offset < dataSize; offset++) {
				byte value = ResourceLoader.saveData[offset];
				switch (offset) {
				case 23:
					turnPassed = (value == 1);
					break;

				case 24:
					spriteSpeed = value;
					break;

				case 25:
					lastLandedIndex = value;
					break;

				case 26:
					turnHeld = (value == 1);
					break;

				case 27:
					armed = (value == 1);
					break;

				case 28:
					closeDialogShown = (value == 1);
					break;

				case 29:
					suitChoice = value;
					break;

				case 30:
					suitCardRank = value;
					break;

				case 31:
					actionCount = value;
					break;

				case 32:
					cardsThisTurn = value;
					break;

				case 33:
					fannedCards = value;
					break;

				case 50:
					// Four records of 4 bytes are read from offset 50, one per unit. Records
					// beyond players.length are skipped but still counted.
					for (byte seat = 0; seat < 4; seat++) {
						if (seat < players.length) {
							players[seat].count = ResourceLoader.saveData[offset];
							players[seat].order = ResourceLoader.saveData[offset + 1];
							players[seat].waiting =
								(ResourceLoader.saveData[offset + 2] == 1);
							players[seat].passed =
								(ResourceLoader.saveData[offset + 3] == 1);
						}
						offset += 4;
					}
					break;

				case 70:
					// The first player's record at offsets 70..72. The jump of four leads straight
					// to the stop at 75.
					players[0].row = ResourceLoader.saveData[offset + 0];
					players[0].column = ResourceLoader.saveData[offset + 1];
					players[0].value = ResourceLoader.saveData[offset + 2];
					offset += 4;
					break;

				case 35:
					// Copies pile.length bytes: a 10-byte pile takes offsets 35..44, and the loop
					// then reaches the case at 50.
					byte i;
					for (i = 0; offset < dataSize && i < pile.length;
					     offset++) {
						pile[i++] = ResourceLoader.saveData[offset];
					}
					break;
				}

				if (offset == 75) {
					break;
				}
			}
			// Reads offsets 380..395.
			for (short offset = 0x17C; offset < dataSize; offset++) {
				byte value = ResourceLoader.saveData[offset];
				switch (offset) {
				case 380:
					selectedCard = value;
					break;

				case 381:
					cancelled = (value == 1);
					break;

				case 382:
					textPageCount = value;
					break;

				case 383:
					textPageCount = value;
					break;

				case 384:
					cardPlayed = (value == 1);
					break;

				case 385:
					waitingForCard = (value == 1);
					break;

				case 388:
					leftPicture = value;
					break;

				case 389:
					rightPicture = value;
					break;

				case 390:
					checkpoint = value;
					break;

				case 392:
					aiBonus = value;
					break;

				case 393:
					opponentSide = value;
					break;
				}

				if (offset == 0x18B) {
					break;
				}
			}
		}
		if (section == 1) {
			// Reads offsets 406..410. handOrder needs at least four entries.
			for (short offset = 0x196; offset < dataSize; offset++) {
				byte value = ResourceLoader.saveData[offset];
				switch (offset) {
				case 406:
					playerCount = value;
					break;

				case 407:
					handOrder[0] = value;
					break;

				case 408:
					handOrder[1] = value;
					break;

				case 409:
					handOrder[2] = value;
					break;

				case 410:
					handOrder[3] = value;
					break;
				}

				if (offset == 0x19a) {
					break;
				}
			}
		}
		if (section == 3) {
			// Reads offsets 105..111. The byte at 108 is not used, and slideStep is set to 18.
			for (short offset = 0x69; offset < dataSize; offset++) {
				byte value = ResourceLoader.saveData[offset];
				switch (offset) {
				case 105:
					pendingDeals = value;
					break;

				case 106:
					pendingDraws = value;
					break;

				case 107:
					targetPlayer = value;
					break;

				case 108:
					slideStep = 18;
					break;

				case 109:
					pendingAction = value;
					break;
				}

				if (offset >= 0x6f) {
					return;
				}
			}
		}
	}

	static String[] uiTexts;


	/**
	 * Flattens the table row by row into one array. The counters are bytes, so the table must hold
	 * at most 127 strings. A failure leaves uiTexts unchanged.
	 */
	private static void loadUiTexts() {
		try {
			String[][] table = ResourceLoader.files.readTable("tm.png");

			byte length = 0;

			for (byte i = 0; i < table.length; i++) {
				for (byte j = 0; j < table[i].length; j++) {
					length++;
				}
			}

			uiTexts = new String[length];
			byte index = 0;

			for (byte i = 0; i < table.length; i++) {
				for (byte j = 0; j < table[i].length; j++) {
					uiTexts[index] = table[i][j];
					index++;
				}
			}
		} catch (Exception err) {
		}
	}

	byte actionCount3;

	/**
	 * Both branches reset the panels, give a fresh 10-byte pile and 37 effect slots, clear row 0
	 * of cardState, and set suitCardRank from row 7 of the last column whose row 4 is 1. A fresh
	 * round also picks a random startCell and clears the turn fields.
	 */
	private void resetRound() {
		byte i;
		if (resumed) {
			pendingCount = 0;

			for (byte ui = 0; ui < players.length; ui++) {
				players[ui].reset();
			}

			if (pile != null) {
				pile = null;
			}
			pile = new byte[10];

			if (effects != null) {
				effects = null;
			}
			effects = new Unit[37];

			for (int it = 1; it < cardState[0].length; it++) {
				cardState[0][it] = 0;
				if (cardState[4][it] == 1) {
					suitCardRank = cardState[7][it];
				}
			}
		}

		if (!resumed) {
			pendingCount = 0;
			// A fresh round always starts with dealer 0.
			dealer = 0;
			// startCell is kept at 1 or more.
			startCell = randomByte((byte) 35);
			if (startCell == 0) {
				startCell++;
			}
			suitChoice = 0;
			closeDialogShown = false;
			cardsThisTurn = 0;
			armed = false;
			fannedCards = 0;
			closingPlayer = -1;

			for (byte ui = 0; ui < players.length; ui++) {
				players[ui].reset();
			}

			if (pile != null) {
				pile = null;
			}
			pile = new byte[10];
			// lastLandedIndex is one less than the pile length, 9.
			lastLandedIndex = (byte)(pile.length - 1);

			if (effects != null) {
				effects = null;
			}
			effects = new Unit[37];

			for (i = 1; i < cardState[0].length; i = (byte)(i + 1)) {
				cardState[0][i] = 0;
				if (cardState[4][i] == 1) {
					suitCardRank = cardState[7][i];
				}
			}
		}
	}
}
