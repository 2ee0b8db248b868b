/*
 * Holds the state of a turn-based card game screen and drives one table: players, dealt and played
 * cards, per-seat scores, dialogs and pointer flags, all as fields shared by every method. The
 * constructor sets defaults, picks a size class from the screen width and creates the game thread
 * without starting it. playCard launches a card sprite into a free slot and records the unit in a
 * short history that drawChoiceDialog later reads. Each call to drawChoiceDialog draws a
 * suit-choice or closing prompt over the table and advances it by one frame. updateState2 and
 * handleStateChange turn back and confirm actions into changes of state, waitFrames, chosenSuit,
 * closeDialogOpen and handled, and finishRound removes a player and compacts the seat arrays. The
 * debug handlers act only in state 2 and auto-play a card for the seat they name.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	final int screenHeight;
	int defaultKey;
	byte swipeCooldown;
	String statusText;
	static boolean pointerActive;
	final int screenWidth = getWidth();
	static boolean pointerReleased;
	/**
	 * Screen state that updateState2 and handleStateChange switch on; -1 at start, 2 is play where
	 * dialogs and debug keys act, and finishRound sets 8 when the game ends with a wrapped
	 * message.
	 */
	short state;
	short savedState;
	int counter;
	int fadeDirection;
	byte activeMode;
	byte actionMode;
	short bannerX;
	boolean inputBlocked;
	boolean paused;
	boolean quitting;
	byte animationStep;
	static boolean alphaEffects = true;
	boolean swipeArmed;
	short[][] frameMetrics;
	boolean firstFrame;
	boolean awaitingInput;
	short[][] spriteFrames;
	boolean restricted;
	boolean dialogsOn;
	String[][] optionLabels;
	boolean linkEnabled;
	boolean debugMode;
	boolean interfaceOn;
	boolean avatarSelection;
	byte bgIndex;
	boolean confirmed;
	boolean showIntro;
	boolean dimming;
	byte openingPlayer;
	byte maxBonus;
	byte starKeyPulse;
	boolean showTutorial;
	boolean restartPending;
	boolean suspended;
	boolean resumed;
	boolean closeDialogOpen;
	boolean keepTurn;
	boolean allowUndo;
	boolean showScore;
	/**
	 * While above zero, each drawChoiceDialog frame lowers it by one and, in state 2, sets
	 * inputBlocked again.
	 */
	byte countdown;
	boolean fastForward;
	byte hintIndex;
	boolean showCursor;
	/**
	 * Suit under choice; 0 means no suit dialog, and any other value is matched against row 8 of
	 * cardRules.
	 */
	byte chosenSuit;
	boolean firstTurn;
	boolean menuOpen;
	boolean handled;
	boolean exitRequested;
	byte textPage;
	/**
	 * Frames a computer's dialog waits; each drawChoiceDialog call sleeps sleepDelay and lowers it
	 * by one, and the computer acts only once it reaches zero.
	 */
	byte waitFrames;
	byte suitCardRank;
	boolean singlePanelMode;
	/**
	 * Per-seat value that finishRound sets to -1 for a removed seat; the closing prompt draws
	 * sprite frame 19 plus this value, and the avatar keys compare seat 1's entry with 1 or 2.
	 */
	byte[] cardOrder;
	Graphics bufferGraphics;
	/**
	 * Set to the most recently constructed screen at the end of the constructor.
	 */
	static GameScreen instance;
	/**
	 * handleStateChange opens the state-2 menu only while this is -1; it is set to the active seat
	 * by the debug select key or by a computer that confirms the closing prompt while keepTurn is
	 * set.
	 */
	byte closingPlayer;
	static int cellSeed;
	int scrollOffset;
	boolean tableHidden;
	byte baseLevel;
	byte chapter;
	byte baseDifficulty;
	byte playerOption;
	byte playerOptionCount;
	byte borderWidth;
	short cardHeight;
	Image panelBorder;
	Image panelTile;
	Image backgroundImage;
	byte retryCount;
	Image cardBack;
	Image spriteSheet;
	Image footerImage;
	Image imgNotice;
	short[] frameOffsets;
	static short[] scoreTable = null;
	byte margin;
	boolean dragging;
	boolean pressed;
	int pendingKey;
	boolean keyRepeat;
	boolean longPress;
	static int soundLimit;
	static int bufferLength;
	byte leftAvatar;
	boolean leftAvatarChanged;
	byte rightAvatar;
	boolean rightAvatarChanged;
	byte avatarCount;
	byte loadProgress;
	byte loadStep;
	Image logoImage;
	short splashWidth;
	/**
	 * Per-card rule rows indexed as [row][card]: playCard writes 5 into row 0, row 8 holds the
	 * suit matched with chosenSuit, and row 4 equal to 1 picks the card a computer shows.
	 */
	byte[][] cardRules;
	boolean turnPassed;
	/**
	 * Read as 16.16 fixed-point factors: a value multiplied by an entry and shifted right by 16
	 * gives that fraction of the value.
	 */
	static int[] scaleTable;
	short hintDelay;
	private Random random;
	CardSprite[] cardSprites;
	TextRenderer font;
	MenuItem[] players;
	Banner menu;
	byte menuTop;
	byte introTimer;
	byte introDuration;
	byte cardsLeft;
	byte scrollStep;
	byte shownHand;
	byte playerCount;
	byte hintStep;
	byte pendingMove;
	byte movesMade;
	byte fannedCards;
	byte dialogFrames;
	static String saveStoreName;
	boolean gameStarted;
	boolean paintPending;
	/**
	 * Units played most recently, newest at the last index; a 0 in the last slot lets the next
	 * play write there without shifting.
	 */
	byte[] history;
	byte lastPlayed;
	/**
	 * playCard lowers it only while it is above zero, so the -1 set by reset is left alone.
	 */
	byte lastCard;
	static boolean keyHeld;
	ImageLoader imageLoader;
	boolean deckEmpty;
	/**
	 * Per-seat score rows: rows 0 to 2 are cleared at each elimination, row 2 is the total tested
	 * against 120, and row 3 counts the eliminations a seat has survived.
	 */
	short[][] scores;
	byte[][] playedCards;
	static boolean pointerInit;
	static boolean pressArmed;
	static boolean releaseArmed;
	static boolean dragArmed;
	boolean cardPlayed;
	byte loadStage;
	byte bankA;
	byte bankB;
	short deckHomeX;
	short pileHomeX;
	int roundScore;
	String scoreText;
	static byte[][] cardLookup;
	Image backBuffer;
	int paintMode;
	short[] tileSlots;
	static boolean pointerSupported;
	short[][] unitPositions;
	final int startMode;
	boolean frameDirty;
	static int pointerYOffset;
	static boolean musicEnabled;
	byte cardSpeed;
	byte activePlayer;
	boolean hasBg;
	String[][] stateLabelsA;
	String hintText;
	String[] messages;
	String message;
	int messageTimer;
	byte levelCount;
	String[][] stateLabelsB;
	String[][] optionsLabels;
	String[][] headers;
	static String[] texts;
	Thread gameThread;
	long frameStart;
	long currentTime;
	long pauseTime;
	long lastFrameTime;
	static long pressTime;
	static long releaseTime;
	short sleepDelay;
	short defaultSleepDelay;
	byte hitTop;
	byte hitRight;
	byte hitCenter;
	byte hitTopRight;
	byte hitLeft;
	byte hitBottom;
	byte hitBottomRight;
	int hoverSlot;
	Image[] bannerImages;
	final int dragThreshold;
	byte cursorFrame;
	int recommendedKey;
	byte eliminationMode;
	byte menuLevel;
	byte cursorCol;
	byte cursorRow;
	byte animPhase;
	byte cursorTarget;
	static boolean vibrateMedium;
	static boolean vibrateShort;
	static boolean vibrate;
	static boolean vibrateStrong;
	static boolean vibrationEnabled;
	short cardWidth;
	short pileX;
	short deckX;
	byte hintCount;
	static int pressX;
	static int pressY;
	short pileY;
	short deckY;
	static int pointerX;
	static int pointerY;

	static {
		cellSeed = 1;
		cardLookup = null;
		bufferLength = 712;
		saveStoreName = "bkg1";
		pointerSupported = false;
		soundLimit = 1;
		musicEnabled = true;
		vibrationEnabled = true;
		pointerActive = false;
		pointerReleased = false;
		keyHeld = false;
		dragArmed = false;
		pressArmed = false;
		releaseArmed = false;
		pointerInit = false;
	}

	/**
	 * screenWidth is already set by its field initializer when this body runs, so startMode and
	 * dragThreshold can use it; the thread is created here but started elsewhere.
	 */
	public GameScreen() {
		screenHeight = getHeight();
		random = new Random();
		roundScore = 100000;
		scoreText = "";
		suspended = false;
		resumed = false;
		counter = 0;
		fadeDirection = 0;
		debugMode = false;
		dimming = false;
		hoverSlot = -1;
		hasBg = true;
		paintMode = -1;
		backBuffer = null;
		bufferGraphics = null;
		bannerX = 10;
		frameDirty = false;
		swipeCooldown = 0;
		dialogFrames = 0;
		loadStage = 0;
		loadProgress = 0;
		loadStep = 0;
		showIntro = true;
		introTimer = 0;
		introDuration = 7;
		lastFrameTime = 0L;
		firstFrame = true;
		handled = false;
		pauseTime = 0L;
		retryCount = 5;
		int[] wordsFirst = {1296389185, 759778886, 793592142, 1229342035, 1412320582};
		int[] wordsSecond = {1399874915, 1768319331, 1635019119, 1845493760};
		int[] wordsThird = {1296647248, 758263344};
		(new int[1])[0] = 1684368640;
		(new int[1])[0] = 1819934720;
		restricted = false;
		// size class of the screen, from small to large
		startMode = screenWidth < 176 ? 1 : screenWidth < 240 ? 2 : screenWidth < 360 ? 3 : 4;
		paintPending = false;
		quitting = false;
		message = "";
		messageTimer = 0;
		countdown = 0;
		levelCount = 1;
		chapter = 0;
		leftAvatarChanged = false;
		rightAvatarChanged = false;
		leftAvatar = 0;
		rightAvatar = 0;
		avatarCount = 7;
		bgIndex = 0;
		interfaceOn = true;
		scrollStep = 0;
		showScore = true;
		linkEnabled = true;
		eliminationMode = -1;
		hintCount = 0;
		inputBlocked = true;
		pendingMove = -1;
		restartPending = false;
		firstTurn = true;
		hintStep = 0;
		textPage = 1;
		cardPlayed = false;
		awaitingInput = false;
		maxBonus = 10;
		defaultSleepDelay = 50;
		// sleepDelay is the sleep in milliseconds used while waitFrames runs down.
		sleepDelay = defaultSleepDelay;
		fastForward = false;
		showTutorial = true;
		menuOpen = false;
		bankA = 0;
		bankB = 0;
		baseDifficulty = 0;
		baseLevel = baseDifficulty;
		animationStep = 0;
		margin = 1;
		showCursor = true;
		singlePanelMode = true;
		deckEmpty = false;
		playerCount = 0;
		turnPassed = false;
		cardSpeed = 5;
		playerOption = 1;
		playerOptionCount = 4;
		dialogsOn = true;
		paused = false;
		closeDialogOpen = false;
		allowUndo = true;
		keepTurn = false;
		chosenSuit = 0;
		waitFrames = 0;
		gameStarted = false;
		hintIndex = 0;
		state = -1;
		hintDelay = 300;
		splashWidth = 2;
		frameOffsets = null;
		cursorCol = 0;
		cursorRow = 0;
		cursorTarget = -1;
		animPhase = 0;
		menuLevel = 0;
		hintText = null;
		exitRequested = false;
		borderWidth = 1;
		lastPlayed = -1;
		tableHidden = false;
		avatarSelection = false;
		savedState = -1;
		confirmed = false;
		actionMode = -1;
		activeMode = -1;
		defaultKey = Canvas.KEY_POUND;
		pressed = false;
		dragging = false;
		pendingKey = 0;
		keyRepeat = true;
		longPress = false;
		scrollOffset = 0;
		tileSlots = null;
		swipeArmed = false;
		// The drag threshold grows with the size class, from 7 pixels for class 1 to 28 for class
		// 4.
		dragThreshold = startMode * 7;
		hitTop = 0;
		hitLeft = 0;
		hitRight = 0;
		hitBottomRight = 0;
		hitBottom = 0;
		hitCenter = 0;
		hitTopRight = 0;
		starKeyPulse = 0;
		recommendedKey = -1;
		cursorFrame = 0;
		gameThread = new Thread(this);
		instance = this;
	}

	/**
	 * Creates the sprite in the first null slot of cardSprites, moving from (left, top) to the
	 * pile raised by the hand offset. If every slot is taken, no sprite is made and history is
	 * left unchanged, but the first-turn hint for seat 0 is still built.
	 */
	public final void playCard(short left, short top, byte unit, byte type) {
		// Type 0 cards start higher by layoutBottom and a quarter tile further left while
		// dialogsOn is set.
		if (type == 0 && dialogsOn) {
			top -= layoutBottom();
			left -= (short) (cardWidth >> 2);
		}
		byte slot = 0;
		while (slot < cardSprites.length) {
			if (cardSprites[slot] != null) {
				slot++;
				continue;
			}
			cardSprites[slot] = new CardSprite(false, left, top, pileX, (short) (pileY - MenuItem.handOffset()), unit, cardSpeed, type, this, false, true);
			// keep the most recent cards, dropping the oldest when full
			if (history[history.length - 1] != 0) {
				for (byte i = 1; i < history.length; i++) {
					history[i - 1] = history[i];
				}
			}
			history[history.length - 1] = unit;
			cardRules[0][unit] = 5;
			if (lastCard > 0) {
				lastCard--;
			}
			break;
		}
		if (firstTurn && activePlayer == 0) {
			textPage = 1;
			buildHint((byte) 1);
		}
	}

	/**
	 * Rebuilds frameOffsets from the notice image height only once that image is loaded; otherwise
	 * the previous offsets, null at first, are kept.
	 */
	final void layoutSlots() {
		if (imgNotice != null) {
			frameOffsets = imageLoader.makeOffsets(imgNotice.getHeight());
		}
	}

	/**
	 * The clip is set to the panel first, so tiles and border images are cut off at its edges.
	 * Style 10 draws no background tile, only a translucent yellow wash when alpha is supported.
	 * Other styles draw the tile image, or solid green without one. The top corner frames 12 and
	 * 11 are drawn for every style, while the bottom corners depend on the style: 10 and 9 for
	 * styles 0 and 10, 18 and 17 for style 1, and 10 with 17 for style 2.
	 */
	public final void drawPanel(short x, short y, short width, short height, byte style, Graphics graphics) {
		graphics.setClip(x, y, width, height);
		if (style != 10) {
			if (panelTile != null) {
				if (panelTile.getWidth() < width || panelTile.getHeight() < height) {
					// tile the background across the panel
					for (short tileX = x; tileX - x < width; tileX += panelTile.getWidth()) {
						for (short tileY = y; tileY - y < height; tileY += panelTile.getHeight()) {
							graphics.drawImage(panelTile, tileX, tileY, 20);
						}
					}
				} else {
					graphics.drawImage(panelTile, x, y, 20);
				}
			} else {
				graphics.setColor(23, 97, 10);
				graphics.fillRect(x, y, width, height);
			}
		} else if (imageLoader.alphaSupported) {
			fillRectAlpha(graphics, x, y, width, height, 16776960, 75);
		}
		graphics.setColor(16752128);
		graphics.drawRect(x, y, width - 1, height - 1);
		if (panelBorder != null) {
			// The border image is centred on the panel and drawn along the top edge and along the
			// bottom edge; a 120-wide border on a 100-wide panel starts 10 pixels left of x.
			graphics.drawImage(panelBorder, x - (panelBorder.getWidth() - width >> 1), y, 20);
			graphics.drawImage(panelBorder, x - (panelBorder.getWidth() - width >> 1), y + height - 1, 20);
		}
		if (style == 0 || style == 10) {
			drawFrameAt((short) (x + 1), (short) (y + height - spriteFrames[3][10] - 1), (byte) 10, spriteSheet, spriteFrames, graphics);
			drawFrameAt((short) (x + width - spriteFrames[2][9] - 1), (short) (y + height - spriteFrames[3][9] - 1), (byte) 9, spriteSheet, spriteFrames, graphics);
		}
		if (style == 1) {
			drawFrameAt(x, (short) (y + height - spriteFrames[3][18]), (byte) 18, spriteSheet, spriteFrames, graphics);
			drawFrameAt((short) (x + width - spriteFrames[2][17]), (short) (y + height - spriteFrames[3][17]), (byte) 17, spriteSheet, spriteFrames, graphics);
		}
		if (style == 2) {
			drawFrameAt((short) (x + 1), (short) (y + height - spriteFrames[3][10] - 1), (byte) 10, spriteSheet, spriteFrames, graphics);
			drawFrameAt((short) (x + width - spriteFrames[2][17]), (short) (y + height - spriteFrames[3][17]), (byte) 17, spriteSheet, spriteFrames, graphics);
		}
		drawFrameAt((short) (x + 1), (short) (y + 1), (byte) 12, spriteSheet, spriteFrames, graphics);
		drawFrameAt((short) (x + width - spriteFrames[2][11] - 1), (short) (y + 1), (byte) 11, spriteSheet, spriteFrames, graphics);
	}

	/**
	 * Same as the styled version with style 0.
	 */
	public final void drawPanel(short x, short y, short width, short height, Graphics graphics) {
		drawPanel(x, y, width, height, (byte) 0, graphics);
	}

	/**
	 * Returns false with nothing drawn only when a computer's chosen suit already matches the suit
	 * of the newest history card and no closing prompt is open; in that case chosenSuit and
	 * waitFrames are cleared. In every other case it draws the dim layer and panel, runs one frame
	 * of the open prompt and returns true.
	 */
	private final boolean drawChoiceDialog(Graphics graphics) {
		if (countdown > 0) {
			countdown--;
			if (state == 2) {
				inputBlocked = true;
			}
		} else {
			countdown = 0;
		}
		if (chosenSuit != 0 && !closeDialogOpen && activePlayer != 0 && cardRules[8][history[history.length - 1]] == chosenSuit) {
			waitFrames = 0;
			chosenSuit = 0;
			return false;
		}
		// The shift applies to the whole difference, so the panel is centred vertically. Example:
		// height 320, cardHeight 40, margin 1, no frame term and a computer player give
		// (320-40-9)>>1 = 135, and the panel height below is 320-270 = 50.
		short top = (short) (screenHeight - cardHeight - margin * 9 - (spriteFrames[4][4] == 31 ? 0 : spriteFrames[3][18] >> 1) - font.getHeight() * (players[activePlayer].isComputer ? 0 : 1) >> 1);
		// Using twice the top offset as the margin leaves equal space above and below the panel.
		short height = (short) (screenHeight - top * 2);
		short width = (short) screenWidth;
		if (chosenSuit != 0 || closeDialogOpen) {
			if (chosenSuit != 0 && !closeDialogOpen) {
				if (!players[activePlayer].isComputer) {
					// A human picks from four cards, so the panel fits four card widths plus 18
					// margins, but never more than the screen width.
					width = (short) Math.min(screenWidth, cardWidth * 4 + margin * 13 + margin * 5);
				} else {
					String text = texts[1];
					width = (short) Math.min(screenWidth, cardWidth + margin * 6 + font.stringWidth(text) + margin * 5);
				}
			}
			if (closeDialogOpen) {
				String prompt = texts[2];
				String text;
				if (!players[activePlayer].isComputer) {
					text = new StringBuffer().append(prompt).append(texts[13]).toString();
				} else {
					text = new StringBuffer().append(prompt).append(texts[14]).toString();
				}
				width = (short) Math.min(screenWidth, cardWidth + margin * 4 + font.stringWidth(text) + margin * 5);
			}
		}
		// Centres the panel horizontally; with a full-width panel left is 0.
		short left = (short) (screenWidth - width >> 1);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (imageLoader.alphaSupported) {
			fillRectAlpha(graphics, 0, 0, screenWidth, screenHeight, 0, 65);
		}
		// Style 1 gives the human closing prompt its own bottom corner frames.
		drawPanel(left, top, width, height, (byte) (closeDialogOpen && activePlayer == 0 ? 1 : 0), graphics);
		if ((chosenSuit != 0 || closeDialogOpen) && !hasPieces()) {
			if (chosenSuit != 0 && !closeDialogOpen) {
				String title = texts[0];
				if (players[activePlayer].isComputer) {
					title = "";
				}
				// The spare height left after the title and one card row is scaled by
				// scaleTable[5]; an entry of 32768 would give half of it.
				short gap = (short) ((height - font.getHeight() - cardHeight) * scaleTable[5] >> 16);
				short textY = (short) (top + (gap >> 1) + gap);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				font.drawString(graphics, title, (short) (left + (width - font.stringWidth(title) >> 1)), textY, 20);
				short cardY = (short) (textY + (gap + font.getHeight()));
				short cardGap = (short) ((width - cardWidth * 4) * scaleTable[7] >> 16);
				// Centres the row of four cards with three gaps between them: (width - 4w - 7g)/2
				// + 2g equals (width - 4w - 3g)/2.
				short cardX = (short) (left + (width - cardWidth * 4 - cardGap * 7 >> 1) + cardGap * 2);
				if (!players[activePlayer].isComputer) {
					// left edge of the touch area of the next card, -1 when the pointer is outside the panel
					int hitLeftEdge = -1;
					if (pointerActive && pointerY >= top && pointerY <= top + height) {
						hitLeftEdge = 0;
					}
					// Cards for this seat are every ninth index starting at suitCardRank.
					for (byte card = suitCardRank; card < cardRules[0].length; card += 9) {
						if (chosenSuit == cardRules[8][card]) {
							graphics.setClip(0, 0, screenWidth, screenHeight);
							graphics.setColor(16752128);
							graphics.drawRect(cardX - margin, cardY - margin, cardWidth + margin * 2, cardHeight + margin * 2);
						}
						drawSpriteAt(true, card == activePlayer, cardX, cardY, card, graphics);
						cardX += cardGap + cardWidth;
						if (hitLeftEdge >= 0) {
							// Each card's touch column runs from the previous boundary to the
							// middle of the gap after the card, and the first starts at the
							// screen's left edge. A press in it only updates chosenSuit, while a
							// tap also sets hitBottomRight to 1.
							int hitRightEdge = cardX - (cardGap >> 1);
							if (isPressedIn(hitLeftEdge, cardY, hitRightEdge - hitLeftEdge, height)) {
								chosenSuit = cardRules[8][card];
							}
							if (isTappedIn(hitLeftEdge, cardY, hitRightEdge - hitLeftEdge, height)) {
								chosenSuit = cardRules[8][card];
								hitBottomRight = 1;
							}
							hitLeftEdge = hitRightEdge;
						}
					}
				} else {
					// Shows the first card of the chosen suit whose row-4 entry is 1, or card 0 if
					// none matches.
					byte shownCard = 0;
					for (byte i = 0; i < cardRules[0].length; i++) {
						if (cardRules[8][i] == chosenSuit && cardRules[4][i] == 1) {
							shownCard = i;
							break;
						}
					}
					String text = texts[1];
					drawSpriteAt(true, true, (short) (left + (width - font.stringWidth(text) - cardWidth - margin >> 1)), (short) ((screenHeight >> 1) - (cardHeight >> 1)), shownCard,
							graphics);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					font.drawString(graphics, text, (short) (left + (width - font.stringWidth(text) - cardWidth - margin >> 1) + margin + cardWidth),
							(short) ((screenHeight >> 1) - (font.getHeight() >> 1)), 20);
					if (waitFrames > 0) {
						try {
							// This blocks the calling thread for sleepDelay milliseconds on
							// each frame until waitFrames reaches zero; fastForward lowers the delay
							// to 2.
							Thread.sleep(sleepDelay);
						} catch (Exception ignored) {}
						waitFrames--;
					} else if (players[activePlayer].isComputer && chosenSuit != 0) {
						// Every matching card is written in turn, so the last index from 1 upward
						// whose row 4 is 1 and whose suit matches ends in the newest history slot.
						for (byte i = 1; i < cardRules[0].length; i++) {
							if (cardRules[4][i] == 1 && cardRules[8][i] == chosenSuit) {
								history[history.length - 1] = i;
							}
						}
						chosenSuit = 0;
						inputBlocked = true;
						handled = true;
					}
				}
			} else if (closeDialogOpen) {
				// Starting a press on the left half sets hitBottomRight and on the right half sets
				// hitBottom; both can be read by the code that handles the prompt.
				if (isPressStartedIn(0, 0, screenWidth >> 1, screenHeight)) {
					hitBottomRight = 1;
				}
				if (isPressStartedIn(screenWidth >> 1, 0, screenWidth >> 1, screenHeight)) {
					hitBottom = 1;
				}
				String prompt = texts[2];
				String text;
				if (!players[activePlayer].isComputer) {
					text = new StringBuffer().append(prompt).append(texts[13]).toString();
				} else {
					text = new StringBuffer().append(prompt).append(texts[14]).toString();
				}
				if (players[activePlayer].isComputer) {
					// For a computer the seat's avatar frame is drawn left of the text, and the
					// text below is moved right by that frame's width plus one margin so the pair
					// stays centred.
					drawFrameAt((short) (left + (width - font.stringWidth(text) - spriteFrames[2][19] - margin >> 1)), (short) ((screenHeight >> 1) - (spriteFrames[3][19] >> 1)),
							(byte) (19 + cardOrder[activePlayer]), spriteSheet, spriteFrames, graphics);
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				font.drawString(graphics, text,
						(short) (left + ((width - font.stringWidth(text) - (players[activePlayer].isComputer ? spriteFrames[2][19] : (short) 0) - margin >> 1)
						+ (players[activePlayer].isComputer ? 1 : 0) * margin + (players[activePlayer].isComputer ? spriteFrames[2][19] : (short) 0))),
						(short) ((screenHeight >> 1) - (font.getHeight() >> 1)), 20);
				if (waitFrames > 0) {
					try {
						Thread.sleep(sleepDelay);
					} catch (Exception ignored) {}
					waitFrames--;
				} else if (players[activePlayer].isComputer && closeDialogOpen) {
					handled = true;
					if (keepTurn) {
						closingPlayer = activePlayer;
					}
					closeDialogOpen = false;
					confirmed = true;
				}
			}
		}
		// At most 7 pulseVibration calls happen while the prompt stays open; handleStateChange resets
		// dialogFrames.
		if (closeDialogOpen && dialogFrames < 7) {
			dialogFrames++;
			pulseVibration();
		}
		return true;
	}

	/**
	 * Drops the per-round arrays; setting lastCard to -1 keeps playCard from counting it down.
	 */
	private void reset() {
		messages = null;
		cardSprites = null;
		history = null;
		lastCard = -1;
	}

	private final void finishRound() {
		// Units are only eliminated in eliminationMode 1, and only when at least one unit's total is
		// above 120.
		if (eliminationMode == 1) {
			// If seat 1's skill is still 0, every computer seat from index 1 gains one skill level
			// first.
			if (players[1].skill == 0) {
				for (byte i = 1; i < players.length; i++) {
					players[i].skill++;
				}
			}
			// Example: totals [90, 130, 150] give highest 150, so seat 2 is removed and seats 0
			// and 1 gain one on row 3; totals all at or below 120 leave highest at 0 and nobody is
			// removed.
			short highest = 0;
			for (byte i = 0; i < players.length; i++) {
				if (scores[2][i] > 120 && highest < scores[2][i]) {
					highest = scores[2][i];
				}
			}
			if (highest != 0) {
				// drop the single unit with the highest total
				for (byte i = 0; i < players.length; i++) {
					// Setting highest to -1 after the first match means only one unit is removed,
					// even on a tie. Every other unit has its scores[3] count increased.
					if (scores[2][i] == highest && highest != -1) {
						cardOrder[i] = -1;
						players[i] = null;
						highest = -1;
						scores[3][i] = 0;
					} else {
						scores[3][i]++;
					}
					scores[0][i] = 0;
					scores[1][i] = 0;
					scores[2][i] = 0;
				}
				// The human seat is index 0; if it was removed the game ends with texts[9] when
				// the table had more than three seats and texts[10] otherwise, and players still
				// holds the null entry.
				if (players[0] == null) {
					if (players.length > 3) {
						Resources.settings[16] = 0;
						messages = Resources.textWrapper.wrapText(texts[9], font, screenWidth - cardWidth, true);
					} else {
						Resources.settings[16] = 0;
						messages = Resources.textWrapper.wrapText(texts[10], font, screenWidth - cardWidth, true);
					}
					state = 8;
					textPage = 1;
					return;
				}
				// Exactly one unit was removed, so the survivors fit in length-1. Indices,
				// cardOrder and scores[3] are compacted in step.
				MenuItem[] survivors = new MenuItem[players.length - 1];
				short removed = 0;
				for (byte i = 0; i < players.length; i++) {
					if (players[i] == null) {
						removed++;
					} else {
						survivors[i - removed] = players[i];
						survivors[i - removed].setIndex((byte) (i - removed));
						cardOrder[i - removed] = cardOrder[i];
						scores[3][i - removed] = scores[3][i];
					}
				}
				players = null;
				players = survivors;
				// Each elimination raises the computers' level by 3 up to 10; a baseLevel of 9
				// becomes 10.
				baseLevel += 3;
				if (baseLevel > 10) {
					baseLevel = 10;
				}
				for (byte i = 1; i < players.length; i++) {
					players[i].skill = baseLevel;
				}
				playerCount = (byte) players.length;
				// With fewer than two players left, the game also ends at state 8.
				if (players.length < 2) {
					Resources.settings[16] = 0;
					messages = Resources.textWrapper.wrapText(texts[11], font, screenWidth - cardWidth, true);
					state = 8;
					textPage = 1;
					return;
				}
				nextTurn();
			}
		}
		// This is also reached when nobody was removed or eliminationMode is not 1.
		loadStep = 0;
		state = 1;
	}

	/**
	 * Auto-plays for seat 0 in debug mode; countAvailable runs first and can change state, which
	 * is why state is tested again before choosing a card.
	 */
	private final void checkAutoAction() {
		if (debugMode && state == 2) {
			countAvailable();
			if (state == 2 && openingPlayer == -1 && cardsLeft >= 5) {
				byte card;
				if ((card = chooseCard((byte) 0)) != -1) {
					dealCard(true, card, (byte) 0);
				}
				return;
			}
			return;
		}
	}

	/**
	 * In debug mode this auto-plays for seat 1 before the avatar step.
	 */
	private final void scrollLeft() {
		if (state != 2) {
			return;
		}
		if (debugMode) {
			countAvailable();
			// Auto-play needs state 2, no opening player and at least 5 cards left; otherwise the
			// rotation below is skipped too.
			if (state != 2 || openingPlayer != -1 || cardsLeft < 5) {
				return;
			}
			byte card;
			if ((card = chooseCard((byte) 1)) != -1) {
				dealCard(true, card, (byte) 1);
			}
		}
		// The left avatar cycles only in eliminationMode 0 with three players, or with fewer when
		// seat 1's cardOrder is 1.
		if (avatarSelection && (playerCount == 3 || playerCount < 3 && cardOrder[1] == 1) && eliminationMode == 0) {
			leftAvatarChanged = true;
			leftAvatar++;
			// leftAvatar wraps back to 0 at avatarCount, so it stays in 0..avatarCount-1.
			if (leftAvatar == avatarCount) {
				leftAvatar = 0;
			}
		}
	}

	/**
	 * Mirror of scrollLeft for seat 2, cycling the right avatar when seat 1's cardOrder is 2.
	 */
	private final void scrollRight() {
		if (state != 2) {
			return;
		}
		if (debugMode) {
			countAvailable();
			if (state != 2 || openingPlayer != -1 || cardsLeft < 5) {
				return;
			}
			byte card;
			if ((card = chooseCard((byte) 2)) != -1) {
				dealCard(true, card, (byte) 2);
			}
		}
		if (avatarSelection && (playerCount == 3 || playerCount < 3 && cardOrder[1] == 2) && eliminationMode == 0) {
			rightAvatarChanged = true;
			rightAvatar++;
			// rightAvatar wraps back to 0 at avatarCount, so it stays in 0..avatarCount-1.
			if (rightAvatar == avatarCount) {
				rightAvatar = 0;
			}
		}
	}

	/**
	 * Debug shortcut that records the active seat as closingPlayer, which stops handleStateChange
	 * from opening the state-2 menu.
	 */
	private final void selectCurrent() {
		if (debugMode && state == 2) {
			handled = true;
			closingPlayer = activePlayer;
			return;
		}
	}

	/**
	 * Debug key that steps chapter and sets the new level on every remaining computer seat.
	 */
	private final void cycleRank() {
		if (debugMode && state == 2) {
			handled = true;
			if (chapter < 10) {
				chapter++;
			} else {
				chapter = 0;
			}
			// chapter cycles 0..10, and baseLevel follows it, capped at 10. Null seats are
			// skipped.
			baseLevel = chapter < 11 ? chapter : (byte) 10;
			for (byte i = 1; i < players.length; i++) {
				if (players[i] != null) {
					players[i].skill = baseLevel;
				}
			}
			return;
		}
	}

	/**
	 * Back action: what it does depends on state, and it clears handled first.
	 */
	private final void updateState2() {
		handled = false;
		switch (state) {
			case 0:
				menu.back();
				return;
			case 2:
				// Since && binds before ||, this branch is taken when no prompt and no suit are
				// open, or on any computer turn; a computer turn with a suit chosen does nothing
				// here.
				if (!closeDialogOpen && chosenSuit == 0 || activePlayer != 0) {
					if (chosenSuit == 0) {
						awaitingInput = false;
						handled = true;
						players[activePlayer].undoSelection();
						return;
					}
					break;
				}
				// On a human turn the closing prompt is dismissed before any suit choice is
				// cancelled.
				if (closeDialogOpen) {
					closeDialogOpen = false;
					break;
				}
				if (chosenSuit != 0) {
					handleCancel();
				}
				return;
			case 6:
				{
					// move on to the next unit that has points, at most 8 steps
					byte steps = 0;
					// The search steps to the next unit with points, wrapping to 0 past the last
					// index. After 8 steps it gives up and leaves shownHand on whatever unit it
					// reached, even one with zero points.
					do {
						shownHand++;
						// Seat 0's selection is cleared on every step of the search.
						if (players[0].selected) {
							players[0].selected = false;
						}
						if (shownHand > players.length - 1) {
							shownHand = 0;
						}
						steps++;
						if (players[shownHand].points != 0) {
							return;
						}
					} while (steps < 8);
					return;
				}
			case 7:
				fire();
				handled = true;
				return;
			// Unlike case 7, handled stays false here because it was cleared on entry.
			case 10:
				fire();
				break;
			default:
				break;
		}
	}

	/**
	 * Sets the banner just off the left edge, marks the action handled and restarts the
	 * closing-prompt vibration count before dispatching on state.
	 */
	private final void handleStateChange() {
		bannerX = (short) -margin;
		handled = true;
		dialogFrames = 0;
		// Inside these labelled blocks, "break finish" goes on to fire, while "break done"
		// skips it. Cases 3, 4 and 10 reach fire only when no menu is open (case 10 always
		// does).
		done: {
			finish: {
				switch (state) {
					case 0:
						{
							if (menu.getSelection() == "SelectedEnter") {
								break finish;
							}
							break done;
						}
					case 2:
						// Uses the same test as updateState2: with no prompt, or on a computer
						// turn, a snapshot is written and the "st0" screen opened only when no
						// menu is up and closingPlayer is -1.
						if (!closeDialogOpen && chosenSuit == 0 || activePlayer != 0) {
							if (menu == null && closingPlayer == -1) {
								writeSnapshot((byte) 2);
								openScreen("st0");
								fastForward = false;
							}
							break done;
						}
						// On a human turn the confirm closes the prompt at once and, with a suit
						// chosen, fires, fast-forwarding when no menu is open.
						if (closeDialogOpen) {
							closeDialogOpen = false;
							waitFrames = 0;
						}
						if (chosenSuit != 0) {
							if (menu == null) {
								fastForward = true;
							}
							fire();
						}
						break done;
					case 3:
						break;
					case 4:
						// Once animPhase passes 1 the menu opens instead of fast-forwarding; both
						// paths then reach the menu test below.
						if (animPhase > 1) {
							writeSnapshot((byte) 2);
							openScreen("st0");
							fastForward = false;
							break;
						}
						fastForward = true;
						break;
					// This case deliberately falls into case 5, so a turn is prepared and players
					// are pruned in the same call.
					case 6:
						handled = true;
						applyTileData();
						waitFrames = 0;
						settleRound();
						state = 3;
						// falls through
					case 5:
						handled = true;
						if (menu == null) {
							fastForward = true;
						}
						finishRound();
						break done;
					case 7:
						fire();
						fastForward = true;
						break done;
					// The menu fields are set after openScreen("st1"), so the game-over screen
					// starts in mode 1 with the cursor on its first entry.
					case 8:
						openScreen("st1");
						menu.mode = 1;
						menu.cursor = 0;
						break done;
					case 10:
						break finish;
					default:
						break done;
				}
				if (menu != null) {
					break done;
				}
				fastForward = true;
			}
			fire();
		}
		// fastForward shortens the per-frame sleep from its starting value of 50 to 2.
		if (fastForward) {
			sleepDelay = 2;
		}
	}
}
