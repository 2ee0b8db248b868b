/*
 * Runs a card game on a MIDP canvas. run() sets up the font, settings, pointer support and
 * resources, then loops: it reads the pending key, calls updateLogic, repaints through runFrame
 * and refreshes the background. The state field decides both what paintScreen draws and how
 * handleFire, handleLeft, handleRight, handleUp, handleDown and handlePound react. cardState is a
 * 9 by 37 byte table. Its row 0 records who holds each card (seat + 1, or 5 on the pile), and rows
 * 1 to 8 hold per-card rule values. Touches become key pulses that updateKeyPulses replays through
 * mapKey, and saved games and options live at fixed offsets of Resources.data.
 */
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {
  /**
   * Screen height, read once in the constructor. All layout is computed from it and from
   * screenWidth, so a later size change is not picked up.
   */
  final int screenHeight;
  /**
   * Key code that mapKey substitutes for -7. The constructor sets it to KEY_POUND, so that code
   * reaches handlePound.
   */
  int defaultKey;
  /**
   * Frames drawTextPage waits before it accepts another horizontal swipe. Each page turn by swipe
   * sets it to 4, and each later frame with the pointer over the text lowers it by one.
   */
  byte swipeCooldown;
  /**
   * Text read from Engine.readText in run. linkEnabled is true exactly when this is not null.
   */
  String linkText;
  /**
   * Set by detectPointer only when the canvas reports both pointer and pointer-motion events. It
   * enables the tap zones, the menu button and the extra footer space reserved in buildPanels.
   */
  static boolean touchInput;
  final int screenWidth = getWidth();
  /**
   * Set from a press until the release. A release in a later frame clears it at once; a release in
   * the same frame as its press leaves it for resetFlags to clear. isPointerIn and isPressStartIn
   * test it.
   */
  static boolean pointerDown;
  /**
   * Screen state shared by painting, logic and input. -1 is the splash, 0 a menu, 10 a full-screen
   * text, 1 the loading steps, 2 play, 3 the score board, 4 the reshuffle, 5 the step after the
   * board, 6 the hand summary, 7 hint text over play, 8 the end-of-game text, 9 quitting, and 20
   * the alternate frame of the round-end blink.
   */
  short state;
  /**
   * When not -1, paintBuffered paints the screen a second time with state set to this value.
   * showFrame sets it for a single frame and resets it afterwards.
   */
  short stateToRestore;
  /**
   * Alpha of the black overlay that paintBackground draws while fadeDirection is nonzero. A
   * direction of 2 or -2 first resets the level to 0 or 255, and the level then moves by 60 per
   * frame.
   */
  int fadeLevel;
  int fadeDirection;
  /**
   * Progress through the #, 2, 5 key sequence that handleKey watches to switch debugMode off; -1
   * means the sequence has not started.
   */
  byte debugOffSequence;
  /**
   * Progress through the #, 8, 5 sequence that switches debugMode on; -1 means the sequence has
   * not started.
   */
  byte debugOnSequence;
  /**
   * How many pixels of the menu button image drawMenuButton has slid in from the right edge.
   * handlePound and the menu's start and restart choices set it to -margin, so the slide plays
   * again.
   */
  short slideX;
  /**
   * run clears this on its next pass unless # is pending, and discards whatever key was pending at
   * that moment. drawCardDialog and updateLogic set it on every play frame while repaintFrames
   * counts down.
   */
  boolean inputBlocked;
  /**
   * updateTrickState looks for a declaration only while this is set, and clears it when it looks.
   */
  boolean closeCheckPending;
  /**
   * Set when a restricted session ends a round. The run loop then drops the pending key, blocks
   * touches for three frames and clears this flag.
   */
  boolean quitting;
  /**
   * Frame counter shared by drawTextPage, where it drives the arrow swing, and by the hand
   * summary, where value 1 triggers setup and 12 the automatic close. The round-end code resets it
   * to 0 before the summary.
   */
  byte frame;
  /**
   * Copy of settings.effectsEnabled taken at start-up. Text pages, the scroll bar and the intro
   * timing choose between translucent and solid drawing with it.
   */
  static boolean alphaEffects = true;
  /**
   * Set when a press starts on the card row or on the table area in play. It is cleared once a
   * vertical drag has fired one step or the pointer leaves the screen, so a long drag fires only
   * one key pulse.
   */
  boolean swipeArmed;
  /**
   * Six rows per frame, read from cc0.png in the same layout as spriteMetrics. Only drawDirection
   * uses it, with cardBack as the sheet.
   */
  short[][] frameMetrics;
  /**
   * Main loop flag. Clearing it ends run, which then saves Resources.data and exits.
   */
  boolean running;
  /**
   * Set together with restartPending by markDirty. updateLogic reacts by refreshing the human's
   * cursor and, when the hand is skipped, calling handleDown.
   */
  boolean waitingForCard;
  /**
   * Per-frame sprite table from cc.png. Rows 0 and 1 give the frame's position in the sheet, rows
   * 2 and 3 its width and height, and rows 4 and 5 a drawing offset, exactly as drawSprite applies
   * them.
   */
  short[][] spriteMetrics;
  /**
   * Read from Engine in run. When set, the continue item starts a new game instead, keepTurn
   * starts true, and the end of a round sets quitting and resets Engine.
   */
  boolean restricted;
  /**
   * Menu option that run copies into autoAdvance on every pass. It also makes playCard start a
   * card from the human's hand a little higher and further left.
   */
  boolean dialogsOn;
  /**
   * Table of text pieces from rr.png that buildText joins into hints. While it is null, buildText
   * does nothing.
   */
  String[][] hintTexts;
  boolean linkEnabled;
  boolean debugMode;
  /**
   * When set, play draws the orange frame, the corner sprites and the border images. saveSettings
   * stores it in byte 362 as bgIndex + 50.
   */
  boolean interfaceOn;
  /**
   * Set when the debug-off key sequence completes. Keys 1 and 3 then cycle the left and right
   * opponent pictures.
   */
  boolean avatarSelection;
  /**
   * Background choice. 0 uses the bgs background composed with side pictures, plus the mirrored
   * deck and pile layout; 1 and up load bg<n>.png. Elimination games, four-seat games and altArt
   * never keep 0.
   */
  byte bgIndex;
  /**
   * Set when an automatic seat's declaration dialog finishes. While set, paintScreen draws
   * nothing, and the next handleKey call that has a key pending only clears it.
   */
  boolean actionPending;
  /**
   * tick runs setup steps 1 to 4 only while this is set. Step 8 clears it, so later rounds start
   * at step 5.
   */
  boolean firstRun;
  /**
   * Set while settleFrames paints; paintScreen then draws only a dark overlay.
   */
  boolean dimming;
  /**
   * Seat that dealt, kept while the deal and opening play are pending. updateLogic sets it to -1
   * after the opening play, and many checks treat -1 as normal play.
   */
  byte dealer;
  /**
   * Card index where the deal scan starts. It is random in 1 to 34 for a new round and restored
   * from offset 21 on resume.
   */
  byte startCell;
  /**
   * Touch-to-key pulse. Touch code sets it to 1; updateKeyPulses turns the next value, 2, into a
   * press of KEY_STAR and the value after that into a release. Every other *KeyPulse field works
   * the same way with its own key code.
   */
  byte starKeyPulse;
  boolean userPlays;
  /**
   * Set by markDirty. On the human's turn updateLogic consumes it by refreshing the cursor and,
   * when the hand is skipped, calling handleUp.
   */
  boolean restartPending;
  /**
   * True while backgroundImage holds a screen-sized image composed with side pictures.
   * drawBackground uses it to reload the plain file on screens that do not compose.
   */
  boolean backgroundComposed;
  /**
   * True when /bgs.png probes as present. It is cleared after a background load fails.
   */
  boolean hasBackgrounds;
  /**
   * True while the declaration dialog is up for the current seat. saveGame stores it at offset 28.
   */
  boolean closeDialogShown;
  /**
   * Set when an automatic seat decides to declare. drawCardDialog then records that seat as
   * closingPlayer.
   */
  boolean keepTurn;
  /**
   * Rule switch for the declaration check in updateTrickState. It is saved both with the options,
   * at 261, and with the game, at 81.
   */
  boolean fourKingsRule;
  boolean quitEnabled;
  /**
   * Frames during which play ignores keys after a dialog opens. updateTrickState sets it to 2.
   */
  byte repaintFrames;
  /**
   * Set by # presses to hurry play. handlePound then drops sleepMillis to 2, and run restores the
   * default once no dialog, menu or declaration is pending.
   */
  boolean fastMode;
  /**
   * Number of cursor nudges that state 6 still has to make before the summary waits for input.
   */
  byte setupSteps;
  boolean showCursor;
  /**
   * Pending suit, 1 to 4, after a card flagged in cardState row 4; 0 means no choice is open.
   * drawCardDialog shows the choice, and confirming it writes the matching row-4 card into the top
   * of history.
   */
  byte suitChoice;
  /**
   * Mirror of dialogsOn, updated on each loop pass. When set, hint texts are built and play
   * switches to state 7 to show them.
   */
  boolean autoAdvance;
  /**
   * True while a saved game is restored through tick. readSection, resetRound, dealCards and
   * prepareBoard take their restore branches while it is set.
   */
  boolean resumed;
  /**
   * Set by handlers when the screen changed. run uses it to stop a held key from repeating until
   * the key is released.
   */
  boolean refresh;
  /**
   * Used only by waitFrame in play. It is cleared on passes with no pending key and set on the
   * first throttled frame after that.
   */
  boolean saved;
  /**
   * 1-based page of messages on screen. 0 means run does not switch play to the text page.
   */
  byte textPage;
  /**
   * Countdown for automatic dialogs and the hand summary. drawCardDialog sleeps one sleepMillis
   * per unit while it counts down.
   */
  byte delay;
  /**
   * Rank of the row-4 card found by resetRound. drawCardDialog uses it as the first card index and
   * steps by 9, which gives one candidate per block of nine cards.
   */
  byte suitCardRank;
  /**
   * When set, buildPanels creates seat 0's CardPile with level 0 and skips the side placement
   * checks for it.
   */
  boolean singlePanelMode;
  /**
   * Original position of each seat. It picks the face sprite, 19 + value, and in elimination games
   * the side that buildPanels uses. A removed seat gets -1.
   */
  byte[] handOrder;
  Graphics bufferGraphics;
  /**
   * Screen built last, used by the static resetFlags to reach updateHitZones.
   */
  static GameScreen instance;
  /**
   * Seat that declared, or -1. During the round end stepRoundEnd shifts it, so a value below -50
   * means the end blink is due; updateLogic then adds 100 back.
   */
  byte closingPlayer;
  static int firstLevelIndex;
  /**
   * Space kept below the side columns: cellHeight + margin with touch input, 0 otherwise.
   */
  int footerSpace;
  /**
   * Toggled by * in play when bgIndex is 0. paintScreen then shows only the background.
   */
  boolean tableHidden;
  /**
   * Difficulty given to computer seats, 0 to 10. settleRound derives it from aiBonus, and each
   * elimination adds 3 to it.
   */
  byte baseLevel;
  /**
   * Running difficulty score that settleRound adjusts after a decided round. baseLevel is this
   * value capped at 10.
   */
  byte aiBonus;
  byte startAiLevel;
  /**
   * Menu choice from 0 to maxOpponents - 1. A new game gets playerOption + 2 seats, and 5 seats
   * become 4 in elimination mode.
   */
  byte playerOption;
  byte maxOpponents;
  byte borderWidth;
  short cellHeight;
  Image borderImage;
  Image panelTile;
  Image backgroundImage;
  /**
   * Attempts left to load the plain background after failures. A successful load resets it to 5.
   */
  byte backgroundRetries;
  Image cardBack;
  Image spriteSheet;
  Image loadingImage;
  Image bannerImage;
  /**
   * Shade values from settings.createShades. paintBanner steps them every frame, and element 0 is
   * the vertical offset of the banner.
   */
  short[] bannerTween;
  static short[] ratings = null;
  byte margin;
  boolean singlePress;
  boolean repeatPress;
  /**
   * Single key slot. mapKey writes it from key events and touch pulses, handleKey reads it, and 0
   * means no key.
   */
  int pendingKey;
  /**
   * False from mapKey until handleKey has run. releaseKey uses it to decide whether to clear
   * pendingKey now or after the key is handled.
   */
  boolean keyHandled;
  /**
   * Set when a key was released before it was handled. handleQueuedKey then clears pendingKey
   * after that one handling.
   */
  boolean releasePending;
  static int menuTrack;
  static int dataLength;
  /**
   * Index of the left side picture l<n>.png. leftPicturePending asks drawBackground to compose the
   * background again with it.
   */
  byte leftPicture;
  boolean leftPicturePending;
  byte rightPicture;
  boolean rightPicturePending;
  byte avatarCount;
  byte loadProgress;
  byte loadStep;
  Image logoImage;
  /**
   * Grows from 2 during loadAssets while the loading bar is drawn. It is then set to screenWidth,
   * which switches the splash to the centred logo.
   */
  short splashWidth;
  /**
   * 9 rows by 37 cards. Card 0 is a blank entry, so real cards are 1 to 36 and drawing card 0 does
   * nothing.
   */
  byte[][] cardState;
  boolean turnPassed;
  /**
   * scaleTable[k] is 65536 / k, so x * scaleTable[k] >> 16 divides by k without a division, and
   * index 0 stays 0. Because 65536 / k is rounded down, a quotient can fall one short: 28 * 9362
   * >> 16 gives 3, not 4.
   */
  static int[] scaleTable;
  /**
   * Length of scaleTable, so divisors up to 299 are available.
   */
  short tableSize;
  private Random random;
  /**
   * 37 slots for cards in flight, null when free. paintScreen frees a slot once its effect's
   * update returns false.
   */
  MoveEffect[] effects;
  TextRenderer font;
  CardPile[] players;
  MenuView menu;
  /**
   * Extra cards drawn beside the pile for a short collapse; paintScreen halves it or lowers it by
   * one every frame.
   */
  byte collapsingCards;
  byte introTimer;
  byte introDuration;
  /**
   * Cards still in the deck. countDeckCards recounts it, and launchCard lowers it by one per card
   * sent.
   */
  byte deckCount;
  /**
   * Between collectMatches and the round end, the number of cards in the closing turn. resolveMove
   * turns it into minus their row-6 points.
   */
  byte bonusLevel;
  /**
   * Seat whose hand the summary cursor is on.
   */
  byte shownHand;
  byte playerCount;
  byte textPageCount;
  /**
   * Set by collectMatches when the last seat passes over equal cards. buildText uses the short
   * text while it is above -1.
   */
  byte selectedCard;
  /**
   * Cards the current seat has put on the pile this turn. collectMatches walks that many of the
   * newest history entries and then resets it.
   */
  byte cardsThisTurn;
  /**
   * Number of history cards fanned beside the top of the pile. paintScreen caps it by the cards
   * left behind those in flight.
   */
  byte fannedCards;
  /**
   * Frames the declaration dialog has been open, capped at 7. It limits the short vibration to the
   * first frames.
   */
  byte dialogFrames;
  static String saveStoreName;
  boolean turnHeld;
  boolean altArt;
  /**
   * Last ten cards to reach the pile, newest at the end. A 0 entry is an empty slot.
   */
  byte[] history;
  /**
   * Which side pictures a two-player game shows: -1 both, 1 left only, 2 right only.
   */
  byte sideMode;
  /**
   * History index that playCard counts down. It is saved at offset 25 and set to -1 by clearRound.
   */
  byte lastLandedIndex;
  static boolean pressCancelled;
  Settings settings;
  boolean handsFaceUp;
  /**
   * Four score rows per seat. Row 0 is the previous total, row 1 the points of this round, row 2
   * the new total, and row 3 a counter kept across rounds.
   */
  short[][] scores;
  /**
   * Blink timers matching scores. drawBoard shows a cell while its value is below 3; values 1 to 3
   * advance each frame and wrap to 1.
   */
  byte[][] scoreFlags;
  static boolean pointerTracked;
  /**
   * True only during the frame in which a press arrived; resetFlags clears it after each frame.
   */
  static boolean justPressed;
  static boolean justReleased;
  /**
   * Set by a release that came in the same frame as its press. resetFlags then clears pointerDown.
   */
  static boolean releaseReady;
  boolean cardPlayed;
  /**
   * State saved at offset 19. It is restored as the state to enter once a resumed game has loaded.
   */
  byte resumeState;
  /**
   * Saved and restored at offsets 79 and 80.
   */
  byte dragColumn;
  byte dragRow;
  /**
   * Deck and pile positions from layoutDeckAndPile. stepReshuffle moves the deck and pile back to
   * them.
   */
  short deckHomeX;
  short pileHomeX;
  /**
   * Rating change shown on the score board; 100000 means no message.
   */
  int ratingDelta;
  String ratingFormula;
  /**
   * One 6-byte date entry per rating stage, written by updateRating.
   */
  static byte[][] ratingDates;
  Image backBuffer;
  /**
   * -1 until paint decides, then 0 to paint directly or 1 to paint through backBuffer.
   */
  int bufferMode;
  short[] bounceOffset;
  static boolean hasPointerEvents;
  /**
   * Shared array, 5 rows by seats + 1, built on the summary's first frame. pushState and loadState
   * use it, and row 0's last column keeps the previous handsFaceUp.
   */
  short[][] savedLayout;
  final int fontMode;
  boolean textReady;
  /**
   * Correction added to raw pointer y. It is kept between events so adjusted coordinates stay on
   * the screen.
   */
  static int pointerYOffset;
  static boolean musicEnabled;
  /**
   * Speed given to every MoveEffect; it is saved at offset 24.
   */
  byte spriteSpeed;
  /**
   * Seat whose turn it is, 0 being the human.
   */
  byte currentPlayer;
  boolean showTitle;
  String[][] labels;
  String popupText;
  /**
   * Current text lines for drawTextPage. buildText puts a one-line "!" placeholder here until
   * drawBackground splits the real text.
   */
  String[] messages;
  String message;
  /**
   * Cycles 0 to 9 while the splash prompt waits. The prompt is drawn only on values up to 5.
   */
  int blinkCounter;
  /**
   * Side chosen for the opponent in a two-player game, 1 or 2. It is saved at offset 393.
   */
  byte opponentSide;
  String[][] optionLabels;
  String[][] gameMenuLabels;
  String[][] startMenuLabels;
  /**
   * Every string from tm.png in one list, row by row. The code reads it at fixed indices.
   */
  static String[] texts;
  Thread thread;
  /**
   * Set at the start of each runFrame; elapsed is set at its end.
   */
  long frameStart;
  long elapsed;
  /**
   * At start-up, the time the splash began. run turns it into the time still missing from 2.5
   * seconds; later passes use it as extra sleep.
   */
  long pauseTime;
  long elapsedTime;
  /**
   * Times of the last press and release. isTapped allows at most 410 ms between them.
   */
  static long pressTime;
  static long releaseTime;
  /**
   * Sleep used by automatic turns and dialogs. # drops it to 2, and run restores
   * defaultSleepDelay.
   */
  short sleepMillis;
  short defaultSleepDelay;
  byte zeroKeyPulse;
  byte downKeyPulse;
  byte leftKeyPulse;
  byte rightKeyPulse;
  byte upKeyPulse;
  byte rightSoftKeyPulse;
  byte leftSoftKeyPulse;
  /**
   * -1 until isFlyBuild has decided, then 0 or 1.
   */
  int flyBuildState;
  Image[] menuButtonImages;
  /**
   * fontMode * 7 pixels, e.g. 21 on a 240-pixel-wide screen, where fontMode is 3.
   */
  final int dragThreshold;
  /**
   * Frames during which updateHitZones swallows touches.
   */
  byte touchBlockFrames;
  /**
   * y of the pointer in the area above the bottom band, or -1 outside it.
   */
  int tapY;
  /**
   * 0 for a normal game and 1 for elimination, where the seat over 120 drops out; -1 before the
   * first setup.
   */
  byte eliminationMode;
  /**
   * Kind of queued outcome that resolveMove applies, 1 to 4.
   */
  byte actionType;
  /**
   * Draws and turn passes queued while the deck is being reshuffled. resolveMove applies them.
   */
  byte pendingDraws;
  byte pendingTurns;
  byte reshuffleStep;
  /**
   * Seat that receives queued draws, or -1.
   */
  byte drawTarget;
  /**
   * Vibration requests read by stopVibration. The strongest flag that is set chooses the length.
   */
  static boolean vibrateMedium;
  static boolean vibrateShort;
  static boolean vibrate;
  static boolean vibrateStrong;
  /**
   * Options flag saved at byte 363. cancelVibration and stopVibration vibrate only while it is
   * set.
   */
  static boolean vibrationEnabled;
  short cellWidth;
  short pileX;
  short deckX;
  /**
   * Drawn depth of the deck stack in pixels, computed as the stack is drawn.
   */
  byte deckDepth;
  /**
   * Current pointer position, adjusted by pointerYOffset.
   */
  static int pointerX;
  /**
   * Where the current touch started.
   */
  static int pressX;
  short pileY;
  short deckY;
  static int pointerY;
  static int pressY;
  // read by CardPile: seat 0 sorts its hand and draws or passes by itself when set
  boolean userAutoPlay;
  // cleared while MenuView shows a text page
  boolean showHud = true;

  static {
    firstLevelIndex = 1;
    ratingDates = null;
    // Upper bound of every loop over fixed offsets in Resources.data.
    dataLength = 712;
    saveStoreName = "bkg1";
    hasPointerEvents = false;
    menuTrack = 1;
    musicEnabled = true;
    vibrationEnabled = true;
    touchInput = false;
    pointerDown = false;
    pressCancelled = false;
    releaseReady = false;
    justPressed = false;
    justReleased = false;
    pointerTracked = false;
  }

  /**
   * Sets the defaults for a new session. The thread is created here but started only by startGame,
   * and instance is set last so the static helpers reach a fully built screen.
   */
  public GameScreen() {
    screenHeight = getHeight();
    random = new Random();
    ratingDelta = 100000;
    ratingFormula = "";
    backgroundComposed = false;
    hasBackgrounds = false;
    fadeLevel = 0;
    fadeDirection = 0;
    debugMode = false;
    dimming = false;
    // -1 leaves the build test to the first call of isFlyBuild.
    flyBuildState = -1;
    showTitle = true;
    // -1 leaves the buffering decision to the first call of paint.
    bufferMode = -1;
    backBuffer = null;
    bufferGraphics = null;
    slideX = 10;
    textReady = false;
    swipeCooldown = 0;
    dialogFrames = 0;
    resumeState = 0;
    loadProgress = 0;
    loadStep = 0;
    firstRun = true;
    introTimer = 0;
    introDuration = 7;
    elapsedTime = 0L;
    running = true;
    refresh = false;
    pauseTime = 0L;
    backgroundRetries = 5;
    int[] packedWords = {1296389185, 759778886, 793592142, 1229342035, 1412320582};
    int[] packedWordsTail = {1399874915, 1768319331, 1635019119, 1845493760};
    int[] packedWordsShort = {1296647248, 758263344};
    (new int[1])[0] = 1684368640;
    (new int[1])[0] = 1819934720;
    restricted = false;
    // 1 to 4 depending on the screen width
    fontMode = screenWidth < 176 ? 1 : screenWidth < 240 ? 2 : screenWidth < 360 ? 3 : 4;
    altArt = false;
    quitting = false;
    message = "";
    blinkCounter = 0;
    repaintFrames = 0;
    opponentSide = 1;
    aiBonus = 0;
    leftPicturePending = false;
    rightPicturePending = false;
    leftPicture = 0;
    rightPicture = 0;
    avatarCount = 7;
    bgIndex = 0;
    interfaceOn = true;
    bonusLevel = 0;
    quitEnabled = true;
    linkEnabled = true;
    eliminationMode = -1;
    deckDepth = 0;
    // Starts true so run discards whatever key is pending on its first pass.
    inputBlocked = true;
    selectedCard = -1;
    restartPending = false;
    autoAdvance = true;
    textPageCount = 0;
    textPage = 1;
    cardPlayed = false;
    waitingForCard = false;
    startCell = 10;
    defaultSleepDelay = 50;
    sleepMillis = defaultSleepDelay;
    fastMode = false;
    userPlays = true;
    resumed = false;
    dragColumn = 0;
    dragRow = 0;
    startAiLevel = 0;
    baseLevel = startAiLevel;
    frame = 0;
    margin = 1;
    showCursor = true;
    singlePanelMode = true;
    handsFaceUp = false;
    playerCount = 0;
    turnPassed = false;
    spriteSpeed = 5;
    playerOption = 1;
    maxOpponents = 4;
    dialogsOn = true;
    closeCheckPending = false;
    closeDialogShown = false;
    fourKingsRule = true;
    keepTurn = false;
    suitChoice = 0;
    delay = 0;
    turnHeld = false;
    setupSteps = 0;
    // -1 is the splash, which paintScreen draws while loadAssets runs.
    state = -1;
    tableSize = 300;
    splashWidth = 2;
    bannerTween = null;
    pendingDraws = 0;
    pendingTurns = 0;
    drawTarget = -1;
    reshuffleStep = 0;
    actionType = 0;
    popupText = null;
    saved = false;
    borderWidth = 1;
    sideMode = -1;
    tableHidden = false;
    avatarSelection = false;
    stateToRestore = -1;
    actionPending = false;
    debugOnSequence = -1;
    debugOffSequence = -1;
    defaultKey = KEY_POUND;
    repeatPress = false;
    singlePress = false;
    pendingKey = 0;
    keyHandled = true;
    releasePending = false;
    footerSpace = 0;
    bounceOffset = null;
    swipeArmed = false;
    // Example: a 240-pixel screen gives fontMode 3 and a drag threshold of 21 pixels.
    dragThreshold = fontMode * 7;
    zeroKeyPulse = 0;
    upKeyPulse = 0;
    downKeyPulse = 0;
    leftSoftKeyPulse = 0;
    rightSoftKeyPulse = 0;
    leftKeyPulse = 0;
    rightKeyPulse = 0;
    starKeyPulse = 0;
    tapY = -1;
    touchBlockFrames = 0;
    // The thread runs run() and is started once by startGame.
    thread = new Thread(this);
    instance = this;
  }

  /**
   * Sends a card from a hand position to the pile. The first free effects slot gets a MoveEffect
   * aimed at the pile, the card is added to history, and cardState row 0 marks it with 5. When
   * every slot is busy the card is neither animated nor recorded, but the hint text for the human
   * is still rebuilt.
   */
  public final void playCard(short x, short y, byte card, byte origin) {
    // Only cards coming from origin 0 with dialogsOn set get this shift: up by the card offset
    // and left by a quarter of a cell.
    if (origin == 0 && dialogsOn) {
      // cardRaiseOffset is the height plus vertical offset of sprite 30 and a margin, so the card
      // starts clear of the hand row.
      y -= cardRaiseOffset();
      x -= cellWidth >> 2;
    }
    byte slot = 0;
    while (slot < effects.length) {
      if (effects[slot] != null) {
        slot++;
        continue;
      }
      // The target y subtracts CardPile.smoothedValue(), the same offset paintScreen applies when
      // it draws the pile, so the card lands where the pile is shown.
      effects[slot] = new MoveEffect(false, x, y, pileX, (short) (pileY - CardPile.smoothedValue()), card, spriteSpeed, origin, this, false, true);
      // the history keeps the most recent card in its last slot
      if (history[history.length - 1] != 0) {
        for (byte i = 1; i < history.length; i++) {
          history[i - 1] = history[i];
        }
      }
      history[history.length - 1] = card;
      // The pile counter in paintScreen and the reshuffle in stepReshuffle both look for this
      // value 5.
      cardState[0][card] = 5;
      // A negative lastLandedIndex is left as is, so the count never goes below zero through this
      // path.
      if (lastLandedIndex > 0) {
        lastLandedIndex--;
      }
      break;
    }
    // The hint is rebuilt in mode 1 on every play during the human's turn.
    if (autoAdvance && currentPlayer == 0) {
      textPage = 1;
      buildText((byte) 1);
    }
  }

  final void createBannerTween() {
    if (bannerImage != null) {
      // Shade rows are built only when the shade image exists; otherwise bannerTween keeps its
      // previous value.
      bannerTween = settings.createShades(bannerImage.getHeight());
    }
  }

  /**
   * Paints a framed panel: a fill, an orange outline, border images centred on the top and bottom
   * edges, and corner sprites chosen by style. Style 10 replaces the fill with translucent yellow
   * when effects are on and draws no fill when they are off. The clip is changed and not restored.
   */
  public final void drawPanel(short x, short y, short width, short height, byte style, Graphics graphics) {
    graphics.setClip(x, y, width, height);
    if (style != 10) {
      if (panelTile != null) {
        // tile the image when it is smaller than the panel
        if (panelTile.getWidth() < width || panelTile.getHeight() < height) {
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
    } else if (settings.effectsEnabled) {
      drawFadeRect(graphics, x, y, width, height, 16776960, 75);
    }
    graphics.setColor(16752128);
    graphics.drawRect(x, y, width - 1, height - 1);
    if (borderImage != null) {
      graphics.drawImage(borderImage, x - (borderImage.getWidth() - width >> 1), y, 20);
      graphics.drawImage(borderImage, x - (borderImage.getWidth() - width >> 1), y + height - 1, 20);
    }
    if (style == 0 || style == 10) {
      drawSpriteNoClip((short) (x + 1), (short) (y + height - spriteMetrics[3][10] - 1), (byte) 10, spriteSheet, spriteMetrics, graphics);
      drawSpriteNoClip((short) (x + width - spriteMetrics[2][9] - 1), (short) (y + height - spriteMetrics[3][9] - 1), (byte) 9, spriteSheet, spriteMetrics, graphics);
    }
    if (style == 1) {
      drawSpriteNoClip(x, (short) (y + height - spriteMetrics[3][18]), (byte) 18, spriteSheet, spriteMetrics, graphics);
      drawSpriteNoClip((short) (x + width - spriteMetrics[2][17]), (short) (y + height - spriteMetrics[3][17]), (byte) 17, spriteSheet, spriteMetrics, graphics);
    }
    if (style == 2) {
      drawSpriteNoClip((short) (x + 1), (short) (y + height - spriteMetrics[3][10] - 1), (byte) 10, spriteSheet, spriteMetrics, graphics);
      drawSpriteNoClip((short) (x + width - spriteMetrics[2][17]), (short) (y + height - spriteMetrics[3][17]), (byte) 17, spriteSheet, spriteMetrics, graphics);
    }
    drawSpriteNoClip((short) (x + 1), (short) (y + 1), (byte) 12, spriteSheet, spriteMetrics, graphics);
    drawSpriteNoClip((short) (x + width - spriteMetrics[2][11] - 1), (short) (y + 1), (byte) 11, spriteSheet, spriteMetrics, graphics);
  }

  public final void drawDefaultPanel(short x, short y, short width, short height, Graphics graphics) {
    drawPanel(x, y, width, height, (byte) 0, graphics);
  }

  private final boolean drawCardDialog(Graphics graphics) {
    // While repaintFrames counts down during state 2, inputBlocked is set every frame.
    if (repaintFrames > 0) {
      repaintFrames--;
      if (state == 2) {
        inputBlocked = true;
      }
    } else {
      repaintFrames = 0;
    }
    int count = 0;
    if (suitChoice != 0 && !closeDialogShown && currentPlayer != 0 && cardState[8][history[history.length - 1]] == suitChoice) {
      delay = 0;
      suitChoice = 0;
      return false;
    }
    short top = (short) (screenHeight - cellHeight - margin * 9 - (spriteMetrics[4][4] == 31 ? 0 : spriteMetrics[3][18] >> 1) - font.getHeight() * (players[currentPlayer].active ? 0 : 1) >> 1);
    int column = 0;
    short height = (short) (screenHeight - top * 2);
    short width = (short) screenWidth;
    if (suitChoice != 0 || closeDialogShown) {
      if (suitChoice != 0 && !closeDialogShown) {
        if (!players[currentPlayer].active) {
          width = (short) Math.min(screenWidth, cellWidth * 4 + margin * 13 + margin * 5);
        } else {
          width = (short) Math.min(screenWidth, cellWidth + margin * 6 + font.stringWidth(texts[1]) + margin * 5);
        }
      }
      if (closeDialogShown) {
        String prefix = texts[2];
        String label;
        if (!players[currentPlayer].active) {
          label = new StringBuffer().append(prefix).append(texts[13]).toString();
        } else {
          label = new StringBuffer().append(prefix).append(texts[14]).toString();
        }
        width = (short) Math.min(screenWidth, cellWidth + margin * 4 + font.stringWidth(label) + margin * 5);
      }
    }
    short left = (short) (screenWidth - width >> 1);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (settings.effectsEnabled) {
      drawFadeRect(graphics, 0, 0, screenWidth, screenHeight, 0, 65);
    }
    drawDialogFrame:
    {
      drawPanel(left, top, width, height, (byte) (closeDialogShown && currentPlayer == 0 ? 1 : 0), graphics);
    }
    if ((suitChoice != 0 || closeDialogShown) && !hasCardsInFlight()) {
      if (suitChoice != 0 && !closeDialogShown) {
        String title = texts[0];
        if (players[currentPlayer].active) {
          title = "";
        }
        // ratios hold 16.16 fixed-point factors
        short gap = (short) ((height - font.getHeight() - cellHeight) * scaleTable[5] >> 16);
        short textY = (short) (top + (gap >> 1) + gap);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        font.drawString(graphics, title, (short) (left + (width - font.stringWidth(title) >> 1)), textY, 20);
        short cardY = (short) (textY + (gap + font.getHeight()));
        short spacing = (short) ((width - cellWidth * 4) * scaleTable[7] >> 16);
        short cardX = (short) (left + (width - cellWidth * 4 - spacing * 7 >> 1) + spacing * 2);
        if (!players[currentPlayer].active) {
          int hitLeft = -1;
          if (touchInput && pressY >= top && pressY <= top + height) {
            hitLeft = 0;
          }
          // Slots are visited in steps of 9 from suitCardRank, one candidate card per type.
          for (byte slot = this.suitCardRank; slot < cardState[0].length; slot += 9) {
            if (suitChoice == cardState[8][slot]) {
              graphics.setClip(0, 0, screenWidth, screenHeight);
              graphics.setColor(16752128);
              graphics.drawRect(cardX - margin, cardY - margin, cellWidth + margin * 2, cellHeight + margin * 2);
            }
            drawCellNoClip(true, slot == currentPlayer, cardX, cardY, slot, graphics);
            cardX += spacing + cellWidth;
            if (hitLeft >= 0) {
              int hitRight = cardX - (spacing >> 1);
              if (isPointerIn(hitLeft, cardY, hitRight - hitLeft, height)) {
                suitChoice = cardState[8][slot];
              }
              if (isTapped(hitLeft, cardY, hitRight - hitLeft, height)) {
                suitChoice = cardState[8][slot];
                leftSoftKeyPulse = 1;
              }
              hitLeft = hitRight;
            }
          }
        } else {
          byte shownCard = 0;
          for (byte i = 0; i < cardState[0].length; i++) {
            if (cardState[8][i] == suitChoice && cardState[4][i] == 1) {
              shownCard = i;
              break;
            }
          }
          String label = texts[1];
          drawCellNoClip(true, true, (short) (left + (width - font.stringWidth(label) - cellWidth - margin >> 1)), (short) ((screenHeight >> 1) - (cellHeight >> 1)), shownCard,
              graphics);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          font.drawString(graphics, label, (short) (left + (width - font.stringWidth(label) - cellWidth - margin >> 1) + margin + cellWidth),
              (short) ((screenHeight >> 1) - (font.getHeight() >> 1)), 20);
          // Each pass sleeps one sleepMillis while delay counts down, which slows the
          // computer's display.
          if (delay > 0) {
            try {
              Thread.sleep(sleepMillis);
            } catch (Exception ignored) {}
            delay--;
          } else if (players[currentPlayer].active && suitChoice != 0) {
            for (byte i = 1; i < cardState[0].length; i++) {
              if (cardState[4][i] == 1 && cardState[8][i] == suitChoice) {
                history[history.length - 1] = i;
              }
            }
            suitChoice = 0;
            inputBlocked = true;
            refresh = true;
          }
        }
      } else if (closeDialogShown) {
        if (isPressStartIn(0, 0, screenWidth >> 1, screenHeight)) {
          leftSoftKeyPulse = 1;
        }
        if (isPressStartIn(screenWidth >> 1, 0, screenWidth >> 1, screenHeight)) {
          rightSoftKeyPulse = 1;
        }
        String prefix = texts[2];
        String label;
        if (!players[currentPlayer].active) {
          label = new StringBuffer().append(prefix).append(texts[13]).toString();
        } else {
          label = new StringBuffer().append(prefix).append(texts[14]).toString();
        }
        if (players[currentPlayer].active) {
          drawSpriteNoClip((short) (left + (width - font.stringWidth(label) - spriteMetrics[2][19] - margin >> 1)), (short) ((screenHeight >> 1) - (spriteMetrics[3][19] >> 1)),
              (byte) (19 + handOrder[currentPlayer]), spriteSheet, spriteMetrics, graphics);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        font.drawString(graphics, label,
            (short) (left + ((width - font.stringWidth(label) - (players[currentPlayer].active ? spriteMetrics[2][19] : (short) 0) - margin >> 1)
            + (players[currentPlayer].active ? 1 : 0) * margin + (players[currentPlayer].active ? spriteMetrics[2][19] : (short) 0))),
            (short) ((screenHeight >> 1) - (font.getHeight() >> 1)), 20);
        if (delay > 0) {
          try {
            Thread.sleep(sleepMillis);
          } catch (Exception ignored) {}
          delay--;
        } else if (players[currentPlayer].active && closeDialogShown) {
          refresh = true;
          if (keepTurn) {
            closingPlayer = currentPlayer;
          }
          closeDialogShown = false;
          actionPending = true;
        }
      }
    }
    if (closeDialogShown && dialogFrames < 7) {
      dialogFrames++;
      cancelVibration();
    }
    return true;
  }

  private void clearRound() {
    messages = null;
    effects = null;
    history = null;
    lastLandedIndex = -1;
  }

  private final void finishRound() {
    if (eliminationMode == 1) {
      if (players[1].difficulty == 0) {
        for (byte i = 1; i < players.length; i++) {
          players[i].difficulty++;
        }
      }
      short highest = 0;
      for (byte i = 0; i < players.length; i++) {
        if (scores[2][i] > 120 && highest < scores[2][i]) {
          highest = scores[2][i];
        }
      }
      if (highest != 0) {
        // the player with the highest score above 120 drops out
        for (byte i = 0; i < players.length; i++) {
          if (scores[2][i] == highest && highest != -1) {
            handOrder[i] = -1;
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
        if (players[0] == null) {
          if (players.length > 3) {
            Resources.data[16] = 0;
            messages = Resources.instance.wrapText(texts[9], font, screenWidth - cellWidth, true);
          } else {
            Resources.data[16] = 0;
            messages = Resources.instance.wrapText(texts[10], font, screenWidth - cellWidth, true);
          }
          state = 8;
          textPage = 1;
          return;
        }
        CardPile[] remaining = new CardPile[players.length - 1];
        short removed = 0;
        for (byte i = 0; i < players.length; i++) {
          if (players[i] == null) {
            removed++;
          } else {
            remaining[i - removed] = players[i];
            remaining[i - removed].setColumnIndex((byte) (i - removed));
            handOrder[i - removed] = handOrder[i];
            scores[3][i - removed] = scores[3][i];
          }
        }
        players = null;
        players = remaining;
        baseLevel += 3;
        if (baseLevel > 10) {
          baseLevel = 10;
        }
        for (byte i = 1; i < players.length; i++) {
          players[i].difficulty = baseLevel;
        }
        playerCount = (byte) players.length;
        if (players.length < 2) {
          Resources.data[16] = 0;
          messages = Resources.instance.wrapText(texts[11], font, screenWidth - cellWidth, true);
          state = 8;
          textPage = 1;
          return;
        }
        nextTurn();
      }
    }
    loadStep = 0;
    state = 1;
  }

  private final void handleKeyDeal() {
    if (debugMode && state == 2) {
      countDeckCards();
      if (state == 2 && dealer == -1 && deckCount >= 5) {
        byte card;
        if ((card = chooseCardToDraw((byte) 0)) != -1) {
          launchCard(true, card, (byte) 0);
        }
        return;
      }
      return;
    }
  }

  private final void handleKeyLeft() {
    if (state != 2) {
      return;
    }
    if (debugMode) {
      countDeckCards();
      if (state != 2 || dealer != -1 || deckCount < 5) {
        return;
      }
      byte card;
      if ((card = chooseCardToDraw((byte) 1)) != -1) {
        launchCard(true, card, (byte) 1);
      }
    }
    if (avatarSelection && (playerCount == 3 || playerCount < 3 && handOrder[1] == 1) && eliminationMode == 0) {
      leftPicturePending = true;
      leftPicture++;
      if (leftPicture == avatarCount) {
        leftPicture = 0;
      }
    }
  }

  private final void handleKeyRight() {
    if (state != 2) {
      return;
    }
    if (debugMode) {
      countDeckCards();
      if (state != 2 || dealer != -1 || deckCount < 5) {
        return;
      }
      byte card;
      if ((card = chooseCardToDraw((byte) 2)) != -1) {
        launchCard(true, card, (byte) 2);
      }
    }
    if (avatarSelection && (playerCount == 3 || playerCount < 3 && handOrder[1] == 2) && eliminationMode == 0) {
      rightPicturePending = true;
      rightPicture++;
      if (rightPicture == avatarCount) {
        rightPicture = 0;
      }
    }
  }

  private final void handleKeyClose() {
    if (debugMode && state == 2) {
      refresh = true;
      closingPlayer = currentPlayer;
      return;
    }
  }

  private final void handleKeyLevel() {
    if (debugMode && state == 2) {
      refresh = true;
      if (aiBonus < 10) {
        aiBonus++;
      } else {
        aiBonus = 0;
      }
      baseLevel = aiBonus < 11 ? aiBonus : 10;
      for (byte i = 1; i < players.length; i++) {
        if (players[i] != null) {
          players[i].difficulty = baseLevel;
        }
      }
      return;
    }
  }

  private final void handleDown() {
    refresh = false;
    switch (state) {
      case 0:
        menu.selectNext();
        return;
      case 2:
        if (!closeDialogShown && suitChoice == 0 || currentPlayer != 0) {
          if (suitChoice == 0) {
            waitingForCard = false;
            refresh = true;
            players[currentPlayer].resolveWait();
            return;
          }
          break;
        }
        if (closeDialogShown) {
          closeDialogShown = false;
          break;
        }
        if (suitChoice != 0) {
          handleUp();
        }
        return;
      case 6:
        {
          byte tries = 0;
          do {
            shownHand++;
            if (players[0].skipped) {
              players[0].skipped = false;
            }
            if (shownHand > players.length - 1) {
              shownHand = 0;
            }
            tries++;
            if (players[shownHand].cardCount != 0) {
              return;
            }
          } while (tries < 8);
          return;
        }
      case 7:
        handleFire();
        refresh = true;
        return;
      case 10:
        handleFire();
        break;
      default:
        break;
    }
  }


    private final void handlePound()
    {
        slideX = (short) -margin;
        refresh = true;
        dialogFrames = 0;

        switch (state) {
        case 0:
            if (menu.confirm() == "SelectedEnter") {
                handleFire();
            }

            break;
        case 2:
            if ((!closeDialogShown && suitChoice == 0) || currentPlayer != 0) {
                if (menu == null && closingPlayer == -1) {
                    saveGame((byte) 2);
                    openScreen("st0");
                    fastMode = false;
                }

                break;
            }

            if (closeDialogShown) {
                // exit from dialog
                closeDialogShown = false;

                delay = 0;
            }

            if (suitChoice != 0) {
                if (menu == null) {
                    fastMode = true;
                }

                handleFire();
            }

            break;
        case 3:
            if (menu == null) {
                fastMode = true;
                handleFire();
            }

            break;
        case 4:
            if (reshuffleStep > 1) {
                saveGame((byte) 2);
                openScreen("st0");
                fastMode = false;
            } else {
                fastMode = true;
            }

            if (menu == null) {
                fastMode = true;
                handleFire();
            }

            break;
        case 6:
            refresh = true;

            applySavedLayout();

            delay = 0;
            settleRound();

            state = 3;
        case 5:
            refresh = true;

            if (menu == null) {
                fastMode = true;
            }

            finishRound();

            break;
        case 7:
            handleFire();
            fastMode = true;
            break;
        case 8:
            openScreen("st1");
            menu.state = 1;
            menu.selected = 0;

            break;
        case 10:
            handleFire();

            break;
        default:
            break;
        }

        if (fastMode) {
            sleepMillis = 2;
        }
    }

    private final void handleFire()
    {
        refresh = false;
        dialogFrames = 0;

        switch (state) {
        case 8:
            handlePound();

            break;
        case 0:
            refresh = true;

            String selection = menu.activate();

            if (selection == "restart") {
                slideX = (short) -margin;

                state = 1;

                menu = null;
                resumed = false;

                // The last row of scores is not cleared by a restart. The start menu offers
                // Restart too, before any game has made the scores.
                for (byte i = 0; scores != null && i < scores.length - 1; i++) {
                    for (byte a = 0; a < scores[0].length; a++) {
                        scores[i][a] = 0;
                    }
                }

                return;
            }

            if (selection == "exit_menu") {
                state = 2;
                menu = null;
                return;
            }

            if (selection == "open_start_menu") {
                clearRound();
                menu = null;
                openScreen("st1");
                menu.state = 1;
                return;
            }
            if (restricted && selection == "continue") {
                selection = "start_game";
            }
            if (selection == "continue") {
                if (Resources.data[16] != 31)
                    return;

                resumed = true;
                selection = "start_game";
                clearRound();
            }

            if (selection == "start_game") {
                slideX = (short) -margin;

                state = 1;

                if (players != null) {
                    players = null;
                }

                break;
            }

            if (selection == "end") {
                saveSettings();
                running = false;

                state = 9;
            }

            if (selection == "interface_on_of") {
                interfaceOn = !interfaceOn;
                showFrame(true);
            }

            if (selection.startsWith("strip_on_of")) {
                cycleBackground(selection, true);
            }

            if (selection == "muz_on_of" || selection == "muz_on_of_m") {
                musicEnabled = !musicEnabled;

                if (!musicEnabled) {
                    stopMusic();
                } else if (selection == "muz_on_of_m") {
                    playMenuMusic();
                }
            }

            if (selection == "vibrator_on_of") {
                vibrationEnabled = !vibrationEnabled;
                if (vibrationEnabled) {
                    cancelVibration();
                }
            }

            if (selection == "graph++") {
                playerOption++;
                // Wraps through 0..cols-1. handleLeft wraps the same range backwards.
                if (playerOption >= maxOpponents)
                    playerOption = 0;
                savePlayerOption();
            }
            if (selection == "dialog_on_of") {
                dialogsOn = !dialogsOn;

                return;
            }

            break;
        case 2:
            refresh = true;
            if (currentPlayer != 0) {
                if (delay != 0) {
                    delay = 0;
                    frameStart = -10;
                }

                return;
            }
            if (closeDialogShown) {
                closeDialogShown = false;
                closingPlayer = currentPlayer;

                delay = 0;
            } else if (suitChoice != 0) {
                for (byte i = 1; i < cardState[0].length; i++) {
                    if (cardState[4][i] == 1 && cardState[8][i] == suitChoice) {
                        history[history.length - 1] = i;
                    }
                }

                suitChoice = 0;

                cardsThisTurn = 0;
                closeCheckPending = false;
                delay = 0;
                nextTurn();
                turnHeld = false;
            } else if (suitChoice == 0 && !closeDialogShown && currentPlayer == 0 && cardsThisTurn < 8 && dealer == -1) {

                if (players[0].skipped && hasCardsInFlight()) {
                    return;
                }

                players[0].autoAdvance();
            }

            break;
        case 6:
            refresh = true;
            applySavedLayout();
            delay = 0;
            settleRound();

            if (restricted) {
                quitting = true;

                Engine.reset();
                Engine.timer = 7L;
            }

            state = 3;

            break;
        case 3:
            state = 5;
        case 5:
            refresh = true;
            finishRound();

            break;
        case 7:
            refresh = true;
            textPage = 0;

            state = 2;
            messages = null;
            selectedCard = -1;

            break;
        case 10:
            refresh = true;
            state = 0;
            messages = null;
            break;
        }
    }

    private final void handleLeft()
    {
        refresh = false;

        switch (state) {
        case 7:
        case 10:
            if (textPageCount == 1) {
                handleFire();
            } else {
                textPage--;

                if (messages == null) {
                    handleFire();
                } else {
                    // This keeps textPage at 1 or above. If it was 1 and is decremented to 0, it
                    // is raised back to 1.
                    textPage = (byte) (textPage < 1 ? textPage + 1 : textPage);
                }
            }

            refresh = true;

            break;
        case 2:
            if (closeDialogShown && currentPlayer == 0) {
                closeDialogShown = false;
            } else {
                if (suitChoice != 0 && currentPlayer == 0) {
                    suitChoice--;

                    if (suitChoice < 1) {
                        // suitChoice cycles through 1..4. 0 means no choice is open.
                        suitChoice = 4;
                    }
                } else {
                    players[currentPlayer].moveCursor((byte) -1);
                }
            }

            if (currentPlayer != 0) {
                if (delay != 0) {
                    delay = 0;
                    frameStart = -10;
                }

                return;
            }

            break;
        case 6:
            if (players[shownHand].cardCount == 0) {
                handleDown();

                break;
            }

            if (players[shownHand].isSingle()) {
                players[shownHand].skipped = false;
            }

            if (players[shownHand].isCursorAtTop()) {
                break;
            }

            players[shownHand].moveCursor((byte) -1);

            break;
        case 0:
            String selection = menu.adjustLeft();

            if (selection.startsWith("strip_on_of")) {
                cycleBackground(selection, true);
            }

            if (selection == "ClicExit") {
                handlePound();
            }
            if (selection == "ClicFire") {
                handleFire();
            }

            if (selection == "graph--") {
                playerOption--;
                if (playerOption < 0)
                    playerOption = (byte) (maxOpponents - 1);
                savePlayerOption();

                return;
            }
        default:
            break;
        }
    }

    private void updateKeyPulses()
    {
        int after = this.pendingKey;

        if (starKeyPulse > 0) {
            starKeyPulse++;

            if (starKeyPulse == 2) {
                mapKey(KEY_STAR);
            } else {
                releaseKey();

                starKeyPulse = 0;
            }
        }
        if (leftKeyPulse > 0) {
            leftKeyPulse++;

            if (leftKeyPulse == 2) {
                mapKey(-3);
            } else {
                releaseKey();

                leftKeyPulse = 0;
            }
        }

        if (rightKeyPulse > 0) {
            rightKeyPulse++;

            if (rightKeyPulse == 2) {
                mapKey(-4);
            } else {
                releaseKey();

                rightKeyPulse = 0;
            }
        }

        if (zeroKeyPulse > 0) {
            zeroKeyPulse++;

            if (zeroKeyPulse == 2) {
                mapKey(KEY_NUM0);
            } else {
                releaseKey();

                zeroKeyPulse = 0;
            }
        }

        if (upKeyPulse > 0) {
            upKeyPulse++;

            if (upKeyPulse == 2) {
                mapKey(-1);
            } else {
                releaseKey();

                upKeyPulse = 0;
            }
        }

        if (downKeyPulse > 0) {
            downKeyPulse++;

            if (downKeyPulse == 2) {
                mapKey(-2);
            } else {
                releaseKey();

                downKeyPulse = 0;
            }
        }

        if (leftSoftKeyPulse > 0) {
            leftSoftKeyPulse++;

            if (leftSoftKeyPulse == 2) {
                mapKey(-6);
            } else {
                releaseKey();

                leftSoftKeyPulse = 0;
            }
        }

        if (rightSoftKeyPulse > 0) {
            rightSoftKeyPulse++;

            if (rightSoftKeyPulse == 2) {
                mapKey(-7);
            } else {
                releaseKey();

                rightSoftKeyPulse = 0;
            }
        }

        if (after != this.pendingKey) {
            vibrate = true;
        }

        stopVibration();
    }

    private void updateHitZones()
    {
        // While touchBlockFrames is positive, touches are swallowed: flags are cleared and the counter
        // drops by one per call.
        if (touchBlockFrames > 0) {
            touchBlockFrames--;
            clearKeyPulses();

            return;
        }

        // The bottom band, 1.5 item spans high, is excluded. A touch there leaves tapY at
        // -1.
        if (isPointerIn(0, 0, screenWidth, screenHeight - (MenuView.itemSpan * 3 >> 1))) {
            tapY = pointerY;
        } else {
            tapY = -1;
        }

        if (state == 2 && suitChoice == 0 && !closeDialogShown) {
            int left = deckX - (bgIndex == 0 ? cellWidth : 0);
            int right = pileX + cellWidth + (bgIndex == 0 ? cellWidth : 0);

            int barY = pileY - CardPile.smoothedValue() - margin;

            // overlapping zones meet in the middle
            if (left <= right) {
                left = left + right >> 1;
                right = left;
            }

            if (isTapped(left, barY, screenWidth - left, cellHeight + margin)) {
                downKeyPulse = 1;
            }

            int headerHeight = MenuView.itemSpan;

            if (isTapped(0, barY, right, cellHeight + margin)
                    || isTapped(0, headerHeight, screenWidth - MenuView.itemSpan, barY - headerHeight)) {
                upKeyPulse = 1;
            }

            if (isTapped(0, 0, screenWidth - MenuView.itemSpan, headerHeight)) {
                starKeyPulse = 1;
            }

            if (!isPointerIn(0, 0, screenWidth, screenHeight)) {
                swipeArmed = false;
            }

            if (isPressStartIn(0, barY, screenWidth, cellHeight + margin)
                    || isPressStartIn(0, headerHeight, screenWidth - MenuView.itemSpan, barY - headerHeight)) {
                swipeArmed = true;
            }

            // A vertical drag longer than dragThreshold that is more vertical than horizontal becomes
            // one step. A positive delta pulses the same key as the left zone (upKeyPulse), a
            // negative one pulses downKeyPulse. swipeArmed is cleared so the drag fires only once.
            if (swipeArmed && Math.abs(pressY - pointerY) > dragThreshold) {
                int delta = pressY - pointerY;
                int otherDelta = 0;

                if (Math.abs(otherDelta = pressX - pointerX) < Math.abs(delta)) {
                    if (delta > 0) {
                        upKeyPulse = 1;
                        swipeArmed = false;
                    } else if (delta < 0) {
                        downKeyPulse = 1;
                        swipeArmed = false;
                    }
                }
            }
        } else {
            swipeArmed = false;
        }

        if (menu != null && menu.state == 30) {
            if (isTapped(0, 0, screenWidth, screenHeight)) {
                leftSoftKeyPulse = 1;
            }
        }
    }

    private final void handleRight()
    {
        refresh = false;

        switch (state) {
        case 0:
            String selection = menu.adjustRight();

            if (selection.startsWith("strip_on_of")) {
                cycleBackground(selection, true);
            }

            if (selection == "ClicFire") {
                handleFire();
            }

            break;
        case 2:
            if (closeDialogShown && currentPlayer == 0) {
                closeDialogShown = false;
            } else {
                if (suitChoice != 0 && currentPlayer == 0) {
                    suitChoice++;

                    if (suitChoice > 4) {
                        suitChoice = 1;
                    }
                } else {
                    players[currentPlayer].moveCursor((byte) 1);
                }
            }

            if (currentPlayer != 0) {
                if (delay != 0) {
                    delay = 0;
                    frameStart = -10;
                }

                return;
            }

            break;
        case 6:
            if (players[shownHand].cardCount == 0) {
                handleDown();

                break;
            }

            if (players[shownHand].isSingle()) {
                players[shownHand].skipped = false;
            }

            if (players[shownHand].isCursorAtBottom()) {
                break;
            }

            players[shownHand].moveCursor((byte) 1);

            break;
        case 7:
        case 10:
            if (textPageCount == 1) {
                handleFire();
            } else {
                textPage++;

                if (messages == null) {
                    handleFire();
                } else {
                    // This keeps textPage at textPageCount or below, mirroring the lower bound in
                    // handleLeft.
                    textPage = (byte) (textPage > textPageCount ? textPage - 1 : textPage);
                }
            }

            refresh = true;

            break;
        default:
            break;
        }
    }

    private final void toggleHandsFaceUp()
    {
        // Toggling only applies in debugMode on the play screen. The switch inside only ever sees state
        // 2.
        if (!debugMode || state != 2) {
            return;
        }

        refresh = true;

        switch (state) {
        case 2:
            handsFaceUp = !handsFaceUp;

            for (byte i = 0; i < players.length; i++) {
                players[i].shiftEnds();
            }

            break;
        default:
            break;
        }
    }

    private final void handleUp()
    {
        refresh = false;

        switch (state) {
        case 2:
            if ((closeDialogShown || suitChoice != 0) && currentPlayer == 0) {
                if (closeDialogShown) {
                    closeDialogShown = false;

                    break;
                }

                if (suitChoice != 0) {
                    handleLeft();
                }
            } else {
                if (suitChoice == 0) {
                    players[currentPlayer].flushWait();
                }
            }

            break;
        case 7:
            handleFire();
            refresh = true;
            break;
        case 6:
            byte tries = 0;

            do {
                shownHand--;

                if (players[0].skipped) {
                    players[0].skipped = false;
                }

                if (shownHand < 0) {
                    shownHand = (byte) (players.length - 1);
                }

                tries++;
            } while (players[shownHand].cardCount == 0 && tries < 8);

            break;
        case 0:
            menu.selectPrev();

            break;
        case 10:
            handleFire();
        default:
            break;
        }
    }

    private void settleFrames()
    {
        introTimer = introDuration;

        dimming = true;

        // Five frames are drawn about 16 ms apart with dimming set. Any exception in a frame is
        // ignored, so this always finishes.
        for (int i = 0; i < 5; i++) {
            try {
                runFrame();

                try {
                    Thread.sleep(16);
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        }

        dimming = false;
    }

    public final byte findCard(byte[] cards, boolean[] flags, byte start, byte rank, byte suit)
    {
        for (byte k = start; k < cards.length; k++) {
            // Returns the first position from start whose card matches the rank (row 7) and the
            // suit (row 8); 0 means "any". When flags is given, the position must also be
            // flagged. Returns -1 if nothing matches.
            if ((flags != null && flags[k]) && (rank == 0 || cardState[7][cards[k]] == rank)
                    && (suit == 0 || cardState[8][cards[k]] == suit)) {
                return k;
            }

            if (flags == null && (rank == 0 || cardState[7][cards[k]] == rank)
                    && (suit == 0 || cardState[8][cards[k]] == suit)) {
                return k;
            }
        }

        return -1;
    }

    private void stepRoundEnd()
    {
        // When cards are in flight, the index has gone up by 10. Otherwise it has gone down by 100 in
        // total.
        closingPlayer += 10;

        if (hasCardsInFlight()) {
            return;
        }

        closingPlayer -= 110;
    }

    private void settleRound()
    {
        clearRatingDelta();

        for (byte a = 0; a < players.length; a++) {
            scoreFlags[0][a] = 0;
            scoreFlags[1][a] = 0;
            scoreFlags[2][a] = 0;
            scoreFlags[3][a] = 0;
        }

        for (byte a = 0; a < players.length; a++) {
            if (scores[2][a] > 120) {
                for (byte i = 0; i < players.length; i++) {
                    scores[0][i] = 0;
                    scores[1][i] = 0;
                    scores[2][i] = 0;
                }

                break;
            }
        }

        for (byte a = 0; a < players.length; a++) {
            if (scores[3][a] >= 120) {
                for (byte j = 0; j < players.length; j++) {
                    scores[3][j] = 0;
                }

                break;
            }
        }

        for (byte a = 0; a < players.length; a++) {
            scores[1][a] = 0;
        }

        if (bonusLevel < 0) {
            scores[1][closingPlayer] -= bonusLevel;
        }

        for (byte a = (byte) (history.length - 1); a >= 0 && cardState[6][history[a]] != 0 && bonusLevel > 0; a--) {
            bonusLevel--;
            scores[1][closingPlayer] -= cardState[6][history[a]];
        }

        bonusLevel = 0;

        for (byte a = 0; a < players.length; a++) {
            short profit = players[a].totalValue();

            scores[0][a] = scores[2][a];
            scores[1][a] += players[a].totalValue();

            if (profit != 0 || scores[1][a] != 0) {
                scoreFlags[1][a] = 1;
            }

            scores[2][a] = (short) (scores[0][a] + scores[1][a]);

            if (scores[2][a] == 120) {
                scores[2][a] = 0;
                scoreFlags[0][a] = 1;
            }

            if (scores[2][a] > 120) {
                scoreFlags[2][a] = 1;
            }
        }

        for (byte a = 0; a < players.length; a++) {
            if (scores[2][a] > 120) {
                updateRating(scores[2][0]);

                break;
            }
        }

        for (byte a = 0; a < players.length; a++) {
            if (scoreFlags[2][a] > 0) {
                for (byte i = 0; i < players.length; i++) {
                    scoreFlags[0][i] = 0;
                    scoreFlags[1][i] = 0;

                    if (scoreFlags[2][i] == 0) {
                        scoreFlags[3][i] = 1;
                    }
                }

                break;
            }
        }

        if (eliminationMode == 1) {
            short maximum = 0;
            int minimum = 0;

            for (byte a = 0; a < players.length; a++) {
                if (scores[2][a] > 120) {
                    minimum++;

                    if (maximum < scores[2][a]) {
                        maximum = scores[2][a];
                    }
                }
            }

            if (minimum > 1) {
                for (byte a = 0; a < players.length; a++) {
                    if (scores[2][a] < maximum) {
                        scoreFlags[2][a] = 0;
                        scoreFlags[3][a] = 1;
                    }
                }
            }
        }

        short result = 0;

        for (byte a = 0; a < players.length; a++) {
            if (scores[2][a] > 120 && scores[2][a] > result) {
                result = scores[2][a];
            }
        }

        if (result != 0) {
            if (players.length == 2) {
                if (scores[2][0] <= 120) {
                    // randomByte(100) acts as a roll here. Both bounds keep aiBonus within
                    // 1..avatarCount*2.
                    if (randomByte((byte) 100) < (80 - (baseLevel * 8)) && aiBonus < (avatarCount * 2)) {
                        aiBonus++;
                    }
                }
                if (scores[2][0] > 120) {
                    if (randomByte((byte) 100) < (80 - (baseLevel * 8)) && aiBonus > 1) {
                        aiBonus--;
                    }
                }
            }
            if (players.length == 4) {
                if (scores[2][0] <= 120) {
                    if (randomByte((byte) 100) < baseLevel * 10 && aiBonus > 1) {
                        aiBonus--;
                    }
                }
                if (scores[2][0] > 120) {
                    if (randomByte((byte) 100) < baseLevel * 10 && aiBonus < (avatarCount * 2)) {
                        aiBonus++;
                    }
                }
            }
            for (byte a = 1; a < players.length; a++) {
                if (scores[2][0] <= 120 && scores[2][a] > 120) {
                    if (handOrder[a] == 1 && leftPicture < avatarCount - 1) {
                        if (aiBonus < avatarCount * 2) {
                            aiBonus++;
                        }

                        if (leftPicture < avatarCount - 1) {
                            leftPicture++;
                            leftPicturePending = true;
                        }
                    }

                    if (handOrder[a] == 2 && rightPicture < avatarCount - 1) {
                        if (aiBonus < avatarCount * 2) {
                            aiBonus++;
                        }

                        if (rightPicture < avatarCount - 1) {
                            rightPicture++;
                            rightPicturePending = true;
                        }
                    }

                    if (players.length > 3) { // 4
                        if (a == 3 && aiBonus < (avatarCount * 2)) {
                            aiBonus++;
                        }
                    }
                }

                if (scores[2][0] > 120 && scores[2][a] <= 120) {
                    if (a == 1 && aiBonus > 1) {
                        aiBonus--;
                    }

                    if (players.length > 2) {
                        if (a == 2 && aiBonus > 1) {
                            aiBonus--;
                        }
                    }

                    if (players.length > 3) { // 4
                        if (a == 3 && aiBonus > 1) {
                            aiBonus--;
                        }
                    }
                }
            }

            baseLevel = (aiBonus < 11 ? aiBonus : 10);

            for (byte a = 0; a < players.length; a++) {
                if (scores[2][a] < 120) {
                    if (eliminationMode == 0) {
                        scores[3][a]++;
                    }
                }
            }
        }

        for (byte a = 1; a < players.length; a++) {
            players[a].difficulty = baseLevel;
        }

        clearRound();
    }

    private short cardRaiseOffset()
    {
        return (short) (spriteMetrics[3][30] + spriteMetrics[5][30] + margin);
    }

    public final boolean canPlayOn(byte top, byte card)
    {
        if (cardState[7][card] == cardState[7][top]) {
            return true;
        }

        // Outside the same-rank case, a match by suit or a card with row 4 equal to 1 counts only
        // when the current player has no last card, or when the focused recent card has row 3
        // equal to 1.
        if (players[currentPlayer].lastCard == 0
                || (dealer > -1 && currentPlayer == 0 && cardState[3][historyAt((byte) 0)] == 1)) {
            if (cardState[8][card] == cardState[8][top]) {
                return true;
            }

            if (cardState[4][card] == 1) {
                return true;
            }
        }

        return false;
    }

    private final void loadAssets()
    {
        try {
            logoImage = null;
            boolean loading = true;
            String logoName = "lz";
            String boxName = "ld.png";

            while (loading) {
                try {
                    logoImage = settings.loadImage(logoName, true);
                    loadingImage = Resources.loadImage(boxName);
                    loading = false;
                } catch (Exception e) {
                    running = false;

                    return;
                }
            }

            long start = System.currentTimeMillis();
            long now = start;

            // The time budget per frame is spread over the steps still left. For example, with a
            // width of 240 and splashWidth 0, that is 60 steps of 50 ms each. If splashWidth already
            // equals width/4, this divides by zero; the outer catch then skips the whole
            // animation.
            int frameTime = 3000 / ((screenWidth >> 2) - splashWidth);

            while (splashWidth < (screenWidth >> 2)) {
                runFrame();
                splashWidth++;

                // The sleep only covers the gap between the time elapsed since start and one
                // frame's budget; start then moves on to the next frame.
                if ((now = System.currentTimeMillis()) - start < frameTime) {
                    try {
                        Thread.sleep(frameTime - (now - start));
                    } catch (Exception ex) {
                    }
                }
                start = System.currentTimeMillis();
            }

            splashWidth = (short) screenWidth;

            loadingImage = null;
        } catch (Exception e) {
        }

        try {
            logoImage = null;
            boolean loading = true;
            String preloaderPath = null;

            if (altArt) {
                preloaderPath = "/or1.png";
            } else {
                preloaderPath = "/or.png";
            }

            while (loading) {
                try {
                    logoImage = Resources.loadImageWithFallback(preloaderPath);
                    logoImage = settings.scaleImage(logoImage);

                    loading = false;
                } catch (Exception ex) {
                    loading = false;
                }
            }

            if (logoImage != null) {
                blinkCounter = 0;

                message = "";

                try {
                    message = Resources.instance.splitKeyValues("tp.png")[0][checkPointerEvents() ? 1
                            : 0];
                } catch (Exception e) {
                    message = "";
                }

                if (message.length() > 0) {
                    pendingKey = 0;

                    // wait for key 5 while the text is shown
                    do {
                        blinkCounter++;

                        if (blinkCounter >= 10) {
                            blinkCounter = 0;
                        }

                        Thread.sleep(20);

                        // Key code 53 is the character '5'. The loop only ends when pendingKey
                        // becomes 53 or message is emptied elsewhere. blinkCounter cycles 0..9 as a
                        // blink counter for the drawing code.
                        runFrame();
                    } while (pendingKey != KEY_NUM5 && message.length() > 0);
                } else {
                    runFrame();

                    Thread.sleep(2000);
                }
            }
        } catch (Exception e) {
            running = false;
        }

        logoImage = null;
    }

    private void loadSpriteMetrics()
    {
        byte[] byteValue = Resources.instance.loadResource("cc.png", -1);
        int pointer = 0;

        spriteMetrics = new short[6][byteValue.length / 6];

        for (int i = 0; i < spriteMetrics[0].length; i++) {
            // Each record in the table is six bytes, stored row by row: byte j of record i goes to
            // spriteMetrics[j][i]. Trailing bytes that do not fill a whole record are dropped by the
            // length / 6 sizing.
            for (int j = 0; j < 6 && pointer < byteValue.length; j++, pointer++) {
                spriteMetrics[j][i] = byteValue[pointer];

                // the first four rows hold unsigned bytes
                if (spriteMetrics[j][i] < 0 && j < 4) {
                    spriteMetrics[j][i] += 256;
                }
            }
        }
    }

    private void loadFrameMetrics()
    {
        byte[] byteValue = Resources.instance.loadResource("cc0.png", -1);
        int pointer = 0;

        frameMetrics = new short[6][byteValue.length / 6];

        for (int i = 0; i < frameMetrics[0].length; i++) {
            for (int j = 0; j < 6 && pointer < byteValue.length; j++, pointer++) {
                // Unlike loadSpriteMetrics, every row here keeps the signed byte value, so any entry
                // from 0x80 up reads as negative.
                frameMetrics[j][i] = byteValue[pointer];
            }
        }
    }


  private void loadCardRules() {
	  loadRules();
	  // The value 31 at offset 260 marks that a saved cardState block starts at 262 with its flag at
	  // 261.
	  if (Resources.data[260] == 31)
	        {
	 readRuleRows((short) 262);
	 fourKingsRule = Resources.data[261]==1;
	        }
   }

  private void loadHintTexts(){
	  try {
	if (hintTexts == null)
	      hintTexts = Resources.instance.splitKeyValues("rr.png");
	}catch (Exception e) {
	}
  }

  public final void loadRules()
  {
	  // fourKingsRule is set here, but loadCardRules overwrites it from offset 261 when a valid block
	  // follows.
	  fourKingsRule = true;
	  byte[] rules;
	    // The file is read in 8-byte records; record i fills column i+1 of cardState rows 1 to 8, so
	    // cardState must have at least records+1 columns.
	    int records = (rules = Resources.instance.loadResource("rul.png", -1)).length / 8;
	    int n = 0;
	    for (int i = 0; i < records; i++) {
	      int j = 0;
	      for (; (j < 8) && (n < rules.length); j++) {
	    	  cardState[(j + 1)][(i + 1)] = rules[n];
	        n++;
	      }
	    }
	}

  private void initFontAndSettings()
  {
      this.font = TextRenderer.create();
      this.font.fontSize = this.fontMode;
      this.settings = new Settings(this);
      alphaEffects = this.settings.effectsEnabled;
          if (this.fontMode == 1) {
              this.font.offsetY = -1;
          }
  }

  private void loadResources()
  {
	this.labels = Resources.instance.splitKeyValues("lstr.png");
    this.optionLabels = Resources.instance.splitKeyValues("opt.png");
      this.startMenuLabels = Resources.instance.splitKeyValues("st1");
      this.gameMenuLabels = Resources.instance.splitKeyValues("st0");
        loadHintTexts();
      this.hasBackgrounds = Resources.instance.probeResourceSizeOrJpg("/bgs.png") > 0;
      this.dealer = -1;
      this.deckCount = 36;
        this.closingPlayer = -1;
          scaleTable = new int[tableSize];
          for (int k = 1; k < this.tableSize; k++) {
            scaleTable[k] = (65536 / k);
          }
          this.settings.scaleTable = scaleTable;
          loadSpriteMetrics();
          this.cellWidth = this.spriteMetrics[2][24];
          this.cellHeight = this.spriteMetrics[3][24];
          this.margin = (byte) (this.cellWidth * scaleTable[7] >> 16);
    this.cardState = new byte[9][37];
    // cardState must exist before loadCardRules and the saved-data readers write into it.
    loadCardRules();
    readOptions();
    readPlayerOption();
    loadTexts();
    try
    {
        this.bannerImage = Resources.loadImage("/nl.png");
        createBannerTween();
    }
    catch (Exception e)
    {
        this.running = false;
    }

    openScreen("st1");

    try
    {
        try
        {
            this.spriteSheet = Resources.loadImage("/c2.png");
        }
        catch (OutOfMemoryError e)
        {
        }
    }
    catch (Exception e)
    {
    }

    try
    {
        try
        {
            this.panelTile = Resources.loadImageWithFallback("/bg.png");
            this.panelTile = this.settings.scaleImage(this.panelTile);
        }
        catch (OutOfMemoryError e)
        {
        }
    }
    catch (Exception e)
    {
    }

    try
    {
    	 this.borderImage = Resources.loadImage("/c1.png");
    	 this.borderImage = this.settings.scaleImage(this.borderImage);
    }
    catch (OutOfMemoryError e)
    {
        return;
    }
    catch (Exception e)
    {
    }
  }

  // Runs one loading step per call, keeping at least 100 ms between steps
  private final void tick()
  {
      byte stepProgress = (byte) (100 * scaleTable[this.players != null && !this.firstRun ? 3 : 7] >> 16);
      if (this.menu != null)
      {
          this.firstRun = true;
          this.loadProgress = 0;
          this.menu = null;
      }
      if (this.loadStep == 0)
      {
          this.elapsedTime = System.currentTimeMillis();
          this.loadProgress = 0;
          this.loadStep = (this.firstRun ? (byte) 1 : 5);
      }
      else
      {
          this.loadProgress = (byte) (this.loadProgress + stepProgress);
          this.loadStep = (byte)( this.loadStep + 1);
      }
      long stepTime=System.currentTimeMillis() - this.elapsedTime;
      if ((stepTime != 0L) && (stepTime < 100L)) {
          try
          {
              Thread.sleep(100L - stepTime);
          }
          catch (Exception e) {
          }
       }
      this.elapsedTime = System.currentTimeMillis();
      if (this.firstRun)
      {
          if (this.loadStep == 1)
          {
              this.backgroundImage = null;
              createBannerTween();
              this.bannerImage = null;
              return;
          }
          if (this.loadStep == 2)
          {
              initialize();
              return;
          }
          if (this.loadStep == 3)
          {
              buildPanels();
              return;
          }
          if (this.loadStep == 4)
          {
              loadFrameMetrics();
              return;
          }
      }
      if (this.loadStep == 5)
      {
          resetRound();
          return;
      }
      if (this.loadStep == 6)
      {
          dealCards();
          return;
      }
      if (this.loadStep == 7)
      {
          prepareBoard();
          return;
      }
      if (this.loadStep == 8)
      {
          this.resumed = false;
          this.firstRun = false;
          this.leftPicturePending = true;
          this.rightPicturePending = true;
          return;
      }
      if (this.loadStep == 9)
      {
          if (!this.resumed) {
              this.state = 2;
          } else {
              this.state = this.resumeState;
          }
          this.resumed = false;
          this.loadProgress = -1;
          this.loadStep = 0;
          this.loadProgress = -1;
          return;
      }
  }

  private void buildPanels()
  {
      if (!this.resumed)
      {
          this.playerCount = ((byte)(this.playerOption + 2));
          if (this.playerCount > 4)
          {
              if (!this.resumed) {
                  this.eliminationMode = 1;
              }
              this.playerCount = ((byte)(this.playerCount - 1));
          }
          else
          {
              if (!this.resumed) {
                  this.eliminationMode = 0;
              }
          }
      }
      if (((this.eliminationMode == 1) || (this.playerCount >= 4)) && (this.bgIndex == 0)) {
          this.bgIndex = 1;
      }
      this.footerSpace = (touchInput ? this.cellHeight + this.margin : 0);
      this.players = new CardPile[this.playerCount];
      short startX = 0;
      short endX = 100;
      short startY = 0;
      short endY = 100;
      for (byte seat = 0; seat < this.playerCount; seat = (byte)(seat + 1))
      {
          if (seat == 0)
          {
              startX = (short)(this.cellWidth - (this.cellWidth >> 2));
              short rightEdge = (short)(this.screenWidth - this.cellWidth);
              if (!touchInput) {
                  rightEdge = (short)(rightEdge - this.cellWidth);
              }
              endX = (short)(rightEdge + this.cellWidth);
              endY = startY = (short)(this.screenHeight - this.cellHeight - this.borderWidth * 2);
              if (this.singlePanelMode)
              {
                  this.players[seat] = new CardPile(startX, startY, endX, endY, seat, (byte)0, this);
                  continue;
              }
          }
          if (((this.eliminationMode == 0) && (((this.playerCount == 3) && (seat == 1)) || ((this.playerCount == 4) && (seat == 1)))) || ((this.eliminationMode == 1) && (this.handOrder[seat] == 1)))
          {
              endX = startX = (short)(-(this.cellWidth >> 1) + this.margin);
              startY = (short)(Math.max(this.spriteMetrics[3][19] >> 1, this.spriteMetrics[3][11]) + this.spriteMetrics[3][19] + this.borderWidth * 2);
              endY = (short)(this.screenHeight - (this.cellHeight >> 1) * 5 - this.footerSpace);
          }
          if (((this.eliminationMode == 0) && (((this.playerCount == 2) && (seat == 1)) || ((this.playerCount == 4) && (seat == 2)))) || ((this.eliminationMode == 1) && (this.handOrder[seat] == 2)))
          {
              startX = (short)(this.spriteMetrics[2][19] * 2 + this.margin * 3);
              endX = (short)(this.screenWidth - this.spriteMetrics[2][19] - this.margin * 4 - (this.cellWidth >> 1));
              endY = startY = (short)-(this.cellHeight >> 1);
          }
          if (((this.eliminationMode == 0) && (((this.playerCount == 3) && (seat == 2)) || ((this.playerCount == 4) && (seat == 3)))) || ((this.eliminationMode == 1) && (this.handOrder[seat] == 3)))
          {
              endX = startX = (short)(this.screenWidth - (this.cellWidth >> 1) - this.margin);
              startY = (short)(Math.max(this.spriteMetrics[3][19] >> 1, this.spriteMetrics[3][11]) + this.spriteMetrics[3][19] + this.borderWidth * 2);
              endY = (short)(this.screenHeight - (this.cellHeight >> 1) * 5 - this.footerSpace);
          }
          this.players[seat] = new CardPile(startX, startY, endX, endY, seat, this.baseLevel, this);
      }
      layoutDeckAndPile();
   }

  private final void drawBackground()
  {
      if (((this.eliminationMode == 1) || (this.playerCount >= 4) || (this.altArt)) && (this.bgIndex == 0)) {
          this.bgIndex = 1;
      }
      if ((this.state == 7) || (this.state == 4) || (this.state == 2) || ((this.menu != null) && (this.menu.state != 20) && (this.menu.state != 30) && (this.menu.menuKind != "st0")))
      {
          int composeMarker = 0;
          if (((this.state == 7) || (this.state == 4) || (this.state == 2)) && (this.bgIndex == 0)) {
              composeMarker = 10;
          }
          if (((composeMarker != 10) && (this.backgroundComposed)) || ((this.backgroundImage == null) && (this.hasBackgrounds)))
          {
              try
              {
                  try
                  {
                      this.backgroundComposed = false;
                      this.backgroundImage = null;
                      this.backgroundImage = this.settings.loadPng("bg" + (this.bgIndex == 0 ? "s" : "" + this.bgIndex) + ".png", true);
                  }
                  catch (OutOfMemoryError e)
                  {
                      this.hasBackgrounds = false;
                  }
              }
              catch (Exception e)
              {
                  this.hasBackgrounds = false;
              }
          }
          if (composeMarker == 10)
          {
              boolean showPictures = false;
              if ((this.eliminationMode != 1) && (this.playerCount < 4))
              {
                  if (this.sideMode == -1) {
                      showPictures = ((this.leftPicturePending) && (!this.altArt) && (Resources.instance.probeResourceSizeOrJpg("/l" + this.leftPicture + ".png") > 0)) || ((this.rightPicturePending) && (!this.altArt) && (Resources.instance.probeResourceSizeOrJpg("/l" + this.rightPicture + ".png") > 0));
                  }
                  if (this.sideMode == 1) {
                      showPictures = (this.leftPicturePending) && (!this.altArt) && (Resources.instance.probeResourceSizeOrJpg("/l" + this.leftPicture + ".png") > 0);
                  }
                  if (this.sideMode == 2) {
                      showPictures = (this.rightPicturePending) && (!this.altArt) && (Resources.instance.probeResourceSizeOrJpg("/l" + this.rightPicture + ".png") > 0);
                  }
              }
              if (showPictures)
              {
                  // The chip images are dropped to free memory for the full-screen image and
                  // swipeArmed again at the end.
                  this.spriteSheet = null;
                  this.cardBack = null;
                  if (this.backgroundComposed)
                  {
                      try
                      {
                          try
                          {
                              this.backgroundImage = null;
                              this.backgroundImage = this.settings.loadPng("bg" + (this.bgIndex == 0 ? "s" : "" + this.bgIndex) + ".png", true);
                          }
                          catch (Exception e)
                          {
                              this.hasBackgrounds = false;
                          }
                      }
                      catch (OutOfMemoryError e)
                      {
                          this.hasBackgrounds = false;
                      }
                  }
                  this.backgroundComposed = true;
                  // Compose the background and side images into one screen-sized image
                  Image image;
                  try
                  {
                      try
                      {
                          image = Image.createImage(this.screenWidth, this.screenHeight);
                      }
                      catch (Exception e)
                      {
                          image = null;
                      }
                  }
                  catch (OutOfMemoryError e)
                  {
                      image = null;
                  }
                  if (image == null)
                  {
                      this.backgroundImage = null;
                      image = Image.createImage(this.screenWidth, this.screenHeight);
                  }
                  Graphics graphics = image.getGraphics();
                  if (this.backgroundImage != null)
                  {
                      if ((this.backgroundImage.getWidth() < this.screenWidth) || (this.backgroundImage.getHeight() < this.screenHeight))
                      {
                          graphics.setColor(0);
                          graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                      }
                      graphics.drawImage(this.backgroundImage, (this.screenWidth >> 1) - (
                       		      this.backgroundImage.getWidth() >> 1), (
                       		      this.screenHeight >> 1) - (
                       		      this.backgroundImage.getHeight() >> 1), 20);
                  } else {
                      graphics.setColor(23, 97, 10);
                      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  }
                  this.backgroundImage = null;
                  if (((this.leftPicturePending) && (!this.altArt) && (Resources.instance.probeResourceSizeOrJpg("/l" + this.leftPicture + ".png") > 0)) || ((this.rightPicturePending) && (!this.altArt) && (Resources.instance.probeResourceSizeOrJpg("/l" + this.rightPicture + ".png") > 0))) {
                      if (this.sideMode != 2) {
                          this.leftPicturePending = false;
                          while ((Resources.instance.probeResourceSizeOrJpg("/l" + this.leftPicture + ".png") <= 0) && (this.leftPicture > 0)) {
                              this.leftPicture = ((byte)(this.leftPicture - 1));
                          }
                          try
                          {
                              try
                              {
                                  Image picture = Resources.loadImageWithFallback("/l" + this.leftPicture + ".png");
                                  graphics.drawImage(picture, 0, this.screenHeight - picture.getHeight(), 20);
                              }
                              catch (OutOfMemoryError e) {
                              }
                          }
                          catch (Exception e)
                          {
                          }
                      }
                      if (this.sideMode != 1) {
                          this.rightPicturePending = false;
                          while ((Resources.instance.probeResourceSizeOrJpg("/l" + this.rightPicture + ".png") <= 0) && (this.rightPicture > 0)) {
                              this.rightPicture = ((byte)(this.rightPicture - 1));
                          }
                          try
                          {
                              try
                              {
                                  Image picture = Resources.loadImageWithFallback("/r" + this.rightPicture + ".png");
                                  graphics.drawImage(picture, this.screenWidth - picture.getWidth(), this.screenHeight - picture.getHeight(), 20);
                              }
                              catch (OutOfMemoryError e) {
                              }
                          }
                          catch (Exception e)
                          {
                          }
                      }
                  }
                  this.backgroundImage = image;
                  this.spriteSheet = this.settings.loadImage("/c2.png", false);
                  this.cardBack = this.settings.loadImage("/c0.png", false);
              }
              else {
                  try
                  {
                      try
                      {
                          if ((this.backgroundImage == null) && (this.backgroundRetries > 0))
                          {
                              this.backgroundRetries = ((byte)(this.backgroundRetries - 1));
                              this.backgroundImage = this.settings.loadPng("bg" + (this.bgIndex == 0 ? "s" : "" + this.bgIndex) + ".png", true);
                              this.backgroundImage = this.settings.scaleImage(this.backgroundImage);
                              if (this.backgroundImage != null) {
                                  this.backgroundRetries = 5;
                              }
                          }
                      }
                      catch (OutOfMemoryError e)
                      {
                          this.hasBackgrounds = false;
                      }
                  }
                  catch (Exception e)
                  {
                      this.hasBackgrounds = false;
                  }
              }
          }
      }
      if (this.popupText != null)
      {
          this.messages = null;
          this.messages = splitLines(this.popupText);
          this.popupText = null;
      }
  }

  // Reads six cardState rows from the saved data; -1 introduces the value for the cells that follow, 31 ends a row
  private short readRuleRows(short offset)
  {
      byte value = 0;
      for (byte col = 1; col < 7; col = (byte)(col + 1))
      {
          for (byte row = 0; row < 37; row = (byte)(row + 1)) {
              this.cardState[col][row] = 0;
          }
          offset++;
          while (Resources.data[offset] != 31) {
              if (Resources.data[offset] == -1)
              {
                  offset++;
                  if (Resources.data[offset] != 31)
                  {
                      value = Resources.data[offset];
                      offset++;
                  }
              } else {
                  this.cardState[col][Resources.data[offset]] = value;
                  offset++;
              }
          }
      }
      return (short) (offset+1);
  }

  private void openScreen(String menuKind)
  {
      this.state = 0;
        if (menuKind.equals("st1"))
      {
          this.backgroundImage = null;
          this.backgroundImage = this.settings.loadPng("bgs.png", true);
      }
      this.menu = new MenuView((short)this.screenWidth, (short)this.screenHeight, menuKind, this);
  }

  private void readPlayerOption()
  {
      if (Resources.data[370] == 31) {
          this.playerOption = Resources.data[371];
      }
  }

  private void readOptions()
  {
      if (Resources.data[360] != 31) {
          return;
      }
      this.dialogsOn = (Resources.data[361] == 1);
      this.interfaceOn = false;
      if (Resources.data[362] >= 50)
      {
          Resources.data[362] -= 50;
          this.interfaceOn = true;
      }
      this.bgIndex = Resources.data[362];
      if ((this.altArt) && (this.bgIndex == 0)) {
          this.bgIndex = 1;
      }
      vibrationEnabled = (Resources.data[363] == 1);
      readRatings(Resources.data, 411);
  }

  private final void applySavedLayout()
  {
      if (this.savedLayout == null) {
          return;
      }
      for (byte seat = 0; seat < this.players.length; seat = (byte)(seat + 1)) {
          this.players[seat].loadState(this.savedLayout);
      }
      this.handsFaceUp = (this.savedLayout[0][this.players.length] == 1);
      this.savedLayout = null;
  }

  // Restores part of a saved game from fixed offsets in the saved data
  private void readSection(byte sectionType)
  {
      if (sectionType == 1)
      {
          for (short offset = 16; offset < dataLength; offset++)
          {
              byte value = Resources.data[offset];
              switch (offset)
              {
                  case 17:
                      this.playerOption = value;
                      break;
                  case 18:
                      this.dealer = value;
                      break;
                  case 19:
                      this.resumeState = value;
                      break;
                  case 20:
                      this.currentPlayer = value;
                      break;
                  case 21:
                      this.startCell = value;
                      break;
                  case 22:
                      this.eliminationMode = value;
                      break;
                  default:
                      break;
              }
              if (offset == 22) {
                  break;
              }
          }
      }
      if (sectionType == 1)
      {
          for (short offset = 75; offset < dataLength; offset++)
          {
              byte value = Resources.data[offset];
              switch (offset)
              {
                  case 75:
                      this.baseLevel = value;
                      break;
                  case 79:
                      this.dragColumn = value;
                      break;
                  case 80:
                      this.dragRow = value;
                      break;
                  case 81:
                      this.fourKingsRule = (value == 1);
                      break;
                  case 85:
                      if (this.scores == null)
                      {
                          this.scoreFlags = new byte[4][4];
                          this.scores = new short[4][4];
                      }
                      for (byte row = 0; row < this.scores.length; row = (byte)(row + 1)) {
                          for (byte col = 0; col < this.scores.length; col = (byte)(col + 1))
                          {
                              this.scoreFlags[row][col] = 0;
                              this.scores[row][col] = (short)Resources.data[offset];
                              if (row != 3) {
                                  for (byte wraps = (byte)(this.scores[row][col] % 5); wraps > 0; wraps--) {
                                      this.scores[row][col] = (short)(this.scores[row][col] + 120);
                                  }
                              }
                              offset++;
                          }
                      }
                      break;
                  default:
                      break;
              }
              if (offset == 105) {
                  break;
              }
          }
      }
      if (sectionType == 2)
      {
          byte row = 1;
          for (short offset = 120; offset < dataLength; offset++)
          {
              // Offsets 120 to 155 fill cardState row 0, cells 1 to 36.
              this.cardState[0][row] = Resources.data[offset];
              row = (byte)(row + 1);
              if (row == 37) {
                  break;
              }
          }
          readRuleRows((short)160);
          for (short offset = 23; offset < dataLength; offset++)
          {
              byte value = Resources.data[offset];
              switch (offset)
              {
                  case 23:
                      this.turnPassed = (value == 1);
                      break;
                  case 24:
                      this.spriteSpeed = value;
                      break;
                  case 25:
                      this.lastLandedIndex = value;
                      break;
                  case 26:
                      this.turnHeld = (value == 1);
                      break;
                  case 27:
                      this.inputBlocked = (value == 1);
                      break;
                  case 28:
                      this.closeDialogShown = (value == 1);
                      break;
                  case 29:
                      this.suitChoice = value;
                      break;
                  case 30:
                      this.suitCardRank = value;
                      break;
                  case 31:
                      this.delay = value;
                      break;
                  case 32:
                      this.cardsThisTurn = value;
                      break;
                  case 33:
                      this.fannedCards = value;
                      break;
                  case 35:
                      for (byte i = 0; (offset < dataLength) && (i < this.history.length); offset++, i++) {
                          this.history[i] = Resources.data[offset];
                      }
                      break;
                  case 50:
                     for (byte seat = 0; seat < 4; seat++) {
                        if(seat < this.players.length){
                          this.players[seat].idleTicks = Resources.data[offset];
                          this.players[seat].lastCard = Resources.data[offset + 1];
                          this.players[seat].waiting = (Resources.data[(offset + 2)] == 1);
                          this.players[seat].active = (Resources.data[(offset + 3)] == 1);
                        }
                          offset += 4;
                      }
                      break;
                  case 70:
                      this.players[0].scrollStart = Resources.data[(offset + 0)];
                      this.players[0].scrollEnd = Resources.data[(offset + 1)];
                      this.players[0].cursor = Resources.data[(offset + 2)];
                      offset += 4;
                      break;
                  default:
                      break;
              }
              if (offset == 75) {
                  break;
              }
          }
          for (short offset = 380; offset < dataLength; offset++)
          {
              byte value = Resources.data[offset];
              switch (offset)
              {
                  case 380:
                      this.selectedCard = value;
                      break;
                  case 381:
                      this.restartPending = (value == 1);
                      break;
                  case 382:
                      this.textPageCount = value;
                      break;
                  // Offsets 382 and 383 both set textPageCount, so 383 wins when both are read.
                  case 383:
                      this.textPageCount = value;
                      break;
                  case 384:
                      this.cardPlayed = (value == 1);
                      break;
                  case 385:
                      this.waitingForCard = (value == 1);
                      break;
                  case 388:
                      this.leftPicture = value;
                      break;
                  case 389:
                      this.rightPicture = value;
                      break;
                  case 390:
                      this.bonusLevel = value;
                      break;
                  case 392:
                      this.aiBonus = value;
                      break;
                  case 393:
                      this.opponentSide = value;
                      break;
                  default:
                      break;
              }
              if (offset == 395) {
                  break;
              }
          }
      }
      if (sectionType == 1)
      {
          for (short offset = 406; offset < dataLength; offset++)
          {
              byte value = Resources.data[offset];
              switch (offset)
              {
                  case 406:
                      this.playerCount = value;
                      break;
                  case 407:
                      this.handOrder[0] = value;
                      break;
                  case 408:
                      this.handOrder[1] = value;
                      break;
                  case 409:
                      this.handOrder[2] = value;
                      break;
                  case 410:
                      this.handOrder[3] = value;
                      break;
                  default:
                      break;
              }
              if (offset == 410) {
                  break;
              }
          }
      }
      if (sectionType == 3)
      {
          for (short offset = 105; offset < dataLength; offset++)
          {
              byte value = Resources.data[offset];
              switch (offset)
              {
                  case 105:
                      this.pendingDraws = value;
                      break;
                  case 106:
                      this.pendingTurns = value;
                      break;
                  case 107:
                      this.drawTarget = value;
                      break;
                  case 108:
                      this.reshuffleStep = 18;
                      break;
                  case 109:
                      this.actionType = value;
                      break;
                  default:
                      break;
              }
              if (offset >= 111) {
                  return;
              }
          }
          return;
      }
  }

  private static void loadTexts()
  {
      try
      {
          String[][] names = Resources.instance.splitKeyValues("tm.png");
          byte count = 0;
          // Counts every string first so the flat array has the exact size; a read failure leaves
          // texts unchanged.
          for (byte row = 0; row < names.length; row++) for (byte col = 0; col < names[row].length; col++) count++;
          texts = new String[count];
          byte index = 0;
          for (byte row = 0; row < names.length; row++) for (byte col = 0; col < names[row].length; col++) {
	          texts[index] = names[row][col];
	          index++;
	        }
          return;
      }
      catch (Exception e) {
          return;
      }
  }

  private void resetRound()
  {
      if (this.resumed)
      {
          this.collapsingCards = 0;
          for (byte cardIdx = 0; cardIdx < this.players.length; cardIdx = (byte)(cardIdx + 1)) {
              this.players[cardIdx].reset();
          }
          if (this.history != null) {
        	  this.history = null;
          }
          this.history = new byte[10];
          if (this.effects != null) {
              this.effects = null;
          }
          this.effects = new MoveEffect[37];
          for (byte col = 1; col < this.cardState[0].length; col = (byte)(col + 1))
          {
              this.cardState[0][col] = 0;
              if (this.cardState[4][col] == 1) {
                  this.suitCardRank = this.cardState[7][col];
              }
          }
      }
      if (!this.resumed)
      {
          this.collapsingCards = 0;
          this.dealer = 0;
          // The start cell is derived from 35 by randomByte and is never 0, since cell 0 is not
          // part of the board.
          this.startCell = randomByte((byte)35);
          if (this.startCell == 0) {
              this.startCell = ((byte)(this.startCell + 1));
          }
          this.suitChoice = 0;
          this.closeDialogShown = false;
          this.cardsThisTurn = 0;
          this.inputBlocked = false;
          this.fannedCards = 0;
          this.closingPlayer = -1;
          for (byte cardIdx = 0; cardIdx < this.players.length; cardIdx = (byte)(cardIdx + 1)) {
              this.players[cardIdx].reset();
          }
          if (this.history != null) {
              this.history = null;
          }
          this.history = new byte[10];
          this.lastLandedIndex = (byte)(this.history.length - 1);
          if (this.effects != null) {
              this.effects = null;
          }
          this.effects = new MoveEffect[37];
          for (byte col = 1; col < this.cardState[0].length; col = (byte)(col + 1))
          {
              this.cardState[0][col] = 0;
              if (this.cardState[4][col] == 1) {
                  this.suitCardRank = this.cardState[7][col];
              }
          }
          return;
      }
  }

  private void dealCards()
  {
      if (this.resumed) {
          readSection((byte)2);
      }
      if (!this.resumed)
      {
          for (byte round = 0; round < 5; round = (byte)(round + 1)) {
              for (byte turn = 0; turn < this.players.length; turn = (byte)(turn + 1))
              {
                  this.cardState[0][chooseCardToDraw(this.currentPlayer)] = ((byte)(this.currentPlayer+1));
                  nextTurn();
              }
          }
          this.dealer = this.currentPlayer;
          if (this.dealer > -1)
          {
              boolean[] emptySlot = new boolean[37];
              for (byte index = 0; index < emptySlot.length; index = (byte)(index + 1)) {
                  emptySlot[index] = true;
              }
              byte col = this.startCell;
              this.savedLayout = null;
              byte idlePasses = 0;
              this.currentPlayer = ((byte)((this.dealer + 1) < this.players.length ? this.dealer + 1 : 0));
              // Keep cycling over the cells until five passes in a row place nothing
              do
              {
                  if ((emptySlot[col]) && (this.cardState[0][col] == this.currentPlayer+1))
                  {
                      emptySlot[col] = false;
                      launchCard(true, col, this.currentPlayer);
                      nextTurn();
                      idlePasses = 0;
                  }
                  col = (byte)(col + 1);
                  if (col == 37)
                  {
                      col = 1;
                      idlePasses = (byte)(idlePasses + 1);
                  }
              }
              while (idlePasses <= 5);
              return;
          }
          return;
      }
    }


    private void prepareBoard() {
        if (this.resumed) {
            if (this.dealer > -1) {
                boolean[] unvisited = new boolean[37];
                for (byte i = 0; i < unvisited.length; i = (byte) (i + 1)) {
                    unvisited[i] = true;
                }
                byte cell = this.startCell;
                this.savedLayout = null;
                byte idleRounds = 0;
                // Starts scanning with the player after dealer, wrapping to player 0 past the
                // last seat.
                this.currentPlayer = (byte) ((this.dealer + 1 < this.players.length) ? (this.dealer + 1) : 0);
                // walk the board until five full passes bring no new card for the current player
                do {
                    // A cell is taken once only, and only when cardState row 0 holds the current
                    // player's number plus one; nextTurn may move currentPlayer, so later
                    // cells are matched against whoever is current by then.
                    if (unvisited[cell] && this.cardState[0][cell] == this.currentPlayer + 1) {
                        unvisited[cell] = false;
                        this.launchCard(true, cell, this.currentPlayer);
                        this.nextTurn();
                        idleRounds = 0;
                    }
                    if (++cell == 37) {
                        cell = 1;
                        ++idleRounds;
                    }
                } while (idleRounds <= 5);
            } else {
                byte[] cards = new byte[36];
                for (byte player = 0; player < this.players.length; player = (byte) (player + 1)) {
                    byte count = 0;
                    for (byte i = 0; i < cards.length; i = (byte) (i + 1)) {
                        cards[i] = 0;
                    }
                    for (byte cell = 1; cell < this.cardState[0].length; cell = (byte) (cell + 1)) {
                        if (this.cardState[0][cell] == player + 1) {
                            cards[count] = cell;
                            ++count;
                        }
                    }
                    this.players[player].setCards(cards);
                }
                if (this.state == 4) {
                    readSection((byte) 3);
                }

                // deckCount counts unowned cells 1 to 36 and is later checked against 1 in
                // updateLogic to decide waiting.
                this.deckCount = 0;
                for (byte cell = 1; cell < 37; cell = (byte) (cell + 1)) {
                    if (this.cardState[0][cell] == 0) {
                        ++this.deckCount;
                    }
                }
            }
        }
        if (!this.resumed) {
            for (byte i = 1; i < this.players.length; ++i) {
                this.nextTurn();
            }
            this.dealer = this.currentPlayer;
            if (this.autoAdvance) {
                this.textPage = 1;
                this.buildText((byte) 10);
            }
        }
    }

    private void initialize() {
        this.sideMode = -1;
        this.handOrder = new byte[4];

        if (!this.resumed) {
            for (byte i = 0; i < 4; i = (byte) (i + 1)) {
                this.handOrder[i] = i;
            }
            this.baseLevel = this.startAiLevel;
            this.scores = new short[4][4];
            this.scoreFlags = new byte[4][4];
            this.handsFaceUp = false;
            if (!this.resumed) {
                // playerOption 0, 1 and 2 give 2, 3 and 4 players; 3 would give 5, which is cut
                // back to 4 and sets eliminationMode 1.
                this.playerCount = (byte) (this.playerOption + 2);
                if (this.playerCount > 4) {
                    if (!this.resumed) {
                        this.eliminationMode = 1;
                    }
                    --this.playerCount;
                } else if (!this.resumed) {
                    this.eliminationMode = 0;
                }
            }
            if (this.playerCount == 2) {
                // Two-player games pick seat layout 1 or 2 with roughly even odds from
                // randomByte(100).
                this.opponentSide = (byte) ((this.randomByte((byte) 100) < 50) ? 1 : 2);
                this.handOrder[1] = this.opponentSide;
            }
            this.aiBonus = 0;
            // leftPicturePending and rightPicturePending must match playerCount and handOrder[1]; the same rules repeat
            // on the restore branch so both paths leave them alike.
            if (this.playerCount == 3) {
                this.leftPicturePending = true;
                this.rightPicturePending = true;
            } else if (this.playerCount == 2) {
                if (this.handOrder[1] == 1) {
                    this.leftPicturePending = true;
                    this.sideMode = 1;
                }
                if (this.handOrder[1] == 2) {
                    this.rightPicturePending = true;
                    this.sideMode = 2;
                }
            }
            this.leftPicture = 0;
            this.rightPicture = 0;
            this.currentPlayer = 0;
        } else {
            this.handsFaceUp = false;
            this.readSection((byte) 1);
            if (this.playerCount == 3) {
                this.leftPicturePending = true;
                this.rightPicturePending = true;
            } else if (this.playerCount == 2) {
                if (this.handOrder[1] == 1) {
                    this.leftPicturePending = true;
                    this.sideMode = 1;
                }
                if (this.handOrder[1] == 2) {
                    this.rightPicturePending = true;
                    this.sideMode = 2;
                }
            }
        }

        try {
            this.cardBack = Resources.loadImage("/c0.png");
        } catch (Exception ex) {
        }
    }

    private final void waitFrame(boolean throttle, long lastFrameTime) {
        if (throttle) {
            long target;
            if (lastFrameTime == 0L) {
                target = 100L;
            } else {
                target = 77L;
            }
            // In state 2 the first throttled frame after saved was cleared gets 100 ms extra,
            // and every frame after that shrinks to a 10 ms budget until saved is cleared
            // again.
            if (this.state == 2) {
                if (!this.saved) {
                    this.saved = true;
                    target += 100L;
                } else {
                    target = 10L;
                }
            }
            if (this.elapsed - this.frameStart < target) {
                try {
                    long steps = target - (this.elapsed - this.frameStart) >> 3;
                    for (int i = 0; i < steps; i++) {
                        Thread.sleep(8L);
                        if (this.pendingKey == 0) {
                            return;
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    private boolean hasCardsInFlight() {
        if (this.effects == null) {
            return false;
        }
        for (byte i = 0; i < this.effects.length; i = (byte) (i + 1)) {
            if (this.effects[i] != null) {
                return true;
            }
        }
        return false;
    }

    private void updateLogic() {
        if (this.state == 4 && fastMode && reshuffleStep > 1) {
            saveGame((byte) 2);
            openScreen("st0");
            fastMode = false;
            return;
        }
        if (this.state == 5) {
            if (players[0].active) {
                try {
                    Thread.sleep(sleepMillis * 7);
                } catch (Exception ex) {}
                refresh = true;
                finishRound();
            }
            return;
        }
        if (this.state == 2) {
            if (history == null) {
                return;
            }
            if (!closeDialogShown && suitChoice == 0) {
                if (repaintFrames > 0) {
                    repaintFrames--;
                    inputBlocked = true;
                } else {
                    repaintFrames = 0;
                }
                if (fastMode && closingPlayer == -1) {
                    fastMode = false;
                    handlePound();
                }
                if (closingPlayer < -50) {
                    cancelVibration();
                    short savedState = this.state;
                    this.state = 20;
                    int showSaved = 1;
                    // blink the screen for at least a second until key 5 is pressed
                    for (long waited = 0L; waited <= 1000L || pendingKey != KEY_NUM5; waited += 500L) {
                        if (showSaved != 0) {
                            this.state = savedState;
                        } else {
                            this.state = 20;
                        }
                        showSaved = showSaved == 0 ? 1 : 0;
                        runFrame();
                        try {
                            Thread.sleep(500L);
                        } catch (Exception ex) {}
                    }
                    this.state = savedState;
                    pendingKey = 0;
                    closingPlayer += 100;
                    this.state = 6;
                    setupSteps = 1;
                    delay = 20;
                    frame = 0;
                    if (restricted) {
                        quitting = true;
                        Engine.reset();
                        Engine.timer = 7L;
                    }
                    return;
                }
                if (hasCardsInFlight()) {
                    return;
                }
                if (waitingForCard && !cardPlayed && messages == null) {
                    waitingForCard = false;
                    if (currentPlayer == 0) {
                        players[0].refreshCursor();
                        if (players[0].skipped) {
                            handleDown();
                            if (deckCount < 1 || this.state == 4) {
                                players[0].waiting = true;
                            }
                        }
                        return;
                    }
                }
                if (restartPending) {
                    restartPending = false;
                    if (currentPlayer == 0) {
                        players[0].refreshCursor();
                        if (players[0].skipped) {
                            handleUp();
                        }
                        return;
                    }
                }
                // A focused player ends the turn first; dealer is reset to -1 so this runs
                // once.
                if (dealer > -1) {
                    players[currentPlayer].waiting = true;
                    players[currentPlayer].playCursorCard();
                    chooseCardToDraw(players[0].difficulty);
                    if (currentPlayer == 0) {
                        players[0].refreshCursor();
                        if (currentPlayer == 0 && players[0].skipped) {
                            handleUp();
                        }
                    }
                    dealer = -1;
                    return;
                }
                if (closingPlayer > -1) {
                    players[0].skipped = true;
                    if (closingPlayer < 5) {
                        collectMatches();
                        cardsThisTurn = 0;
                    }
                    // collectMatches can end the game; returning here avoids touching selection after
                    // the summary begins.
                    if (this.state == 4) {
                        return;
                    }
                    stepRoundEnd();
                }
                if (turnHeld && closingPlayer == -1) {
                    nextTurn();
                    turnHeld = false;
                }
                if (!players[currentPlayer].waiting && closingPlayer == -1) {
                    try {
                        Thread.sleep(currentPlayer == 0 ? 10 : sleepMillis);
                    } catch (Exception ex) {}
                    if (turnPassed) {
                        collectMatches();
                        cardsThisTurn = 0;
                    }
                    if (this.state == 4) {
                        return;
                    }
                }
                if (waitingForCard && currentPlayer == 0) {
                    if (messages == null && cardState[1][historyAt((byte) 0)] == 1) {
                        textPage = 1;
                        buildText((byte) 1);
                        return;
                    }
                    waitingForCard = false;
                    if (currentPlayer == 0) {
                        players[0].refreshCursor();
                        if (players[0].skipped) {
                            handleDown();
                        }
                    }
                    if (currentPlayer == 0) {
                        return;
                    }
                }
                if (restartPending && currentPlayer == 0) {
                    restartPending = false;
                    players[0].refreshCursor();
                    if (players[0].skipped) {
                        handleUp();
                    }
                    return;
                }
                if (closingPlayer == -1 && suitChoice == 0 && !closeDialogShown) {
                    if (hasCardsInFlight()) {
                        return;
                    }
                    players[currentPlayer].autoPlay();
                    if (this.state == 4) {
                        return;
                    }
                }
                return;
            }
            return;
        }
        if (this.state == 4) {
            stepReshuffle();
            return;
        }
        if (this.state == 6) {
            // Each setupSteps unit prepares and deals once; play starts only after delay
            // reaches zero, then state becomes 3.
            if (setupSteps > 0) {
                setupSteps--;
                handleRight();
                handleLeft();
            }
            if (delay > 0) {
                return;
            }
            settleRound();
            this.state = 3;
            return;
        }
        if (this.state == 7 && textReady) {
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {}
            textReady = false;
        }
    }

    public final byte historyAt(byte back) {
        if (this.history == null) {
            return 0;
        }
        return this.history[this.history.length - 1 - back];
    }

    private static void initStatics() {
        if (ratings == null) {
            ratings = new short[4];
        }
        if (ratingDates == null) {
            ratingDates = new byte[4][6];
        }
    }

    public final void nextTurn() {
        byte previousPlayer = this.currentPlayer;

        // A top card flagged 1 in cardState row 3 keeps the same player's turn.
        if (this.history == null || this.cardState[3][this.history[this.history.length - 1]] != 1) {
            // The first time updateTrickState reports true, turnHeld is set and the turn stays; on
            // the next call turnHeld forces the move on.
            if (this.turnHeld || !this.updateTrickState()) {
                this.currentPlayer++;
                if (this.currentPlayer >= (this.players == null ? this.playerCount : this.players.length)) {
                    this.currentPlayer = 0;
                }
                this.turnPassed = true;
            } else {
                this.turnHeld = true;
            }
        }
        if (this.players != null) {
            this.players[this.currentPlayer].lastCard = 0;
            this.players[this.currentPlayer].waiting = false;
            if (this.currentPlayer == 0) {
                players[0].refreshCursor();
            }

            if (this.autoAdvance && this.currentPlayer == 0 && this.dealer == -1 && this.suitChoice == 0 && !this.closeDialogShown) {
                if (previousPlayer != this.currentPlayer) {
                    this.textPage = 1;
                    this.buildText((byte) 0);
                } else {
                    this.textPage = 1;
                    this.buildText((byte) 1);
                }
            }

            if (this.currentPlayer == 0 && previousPlayer == this.currentPlayer && closingPlayer == -1) {
                if (this.closeDialogShown || this.suitChoice > 0) {
                    players[0].skipped = true;
                } else if (this.cardState[3][this.history[this.history.length - 1]] == 1) {
                    players[0].refreshCursor();
                    if (players[0].skipped) {
                        for (byte i = 0; i < this.effects.length; i = (byte) (i + 1)) {
                            if (this.effects[i] != null && !this.effects[i].toPile && this.canPlayOn(this.history[this.history.length - 1], this.effects[i].slot)) {
                                return;
                            }
                            if (i == this.effects.length - 1) {
                                markDirty();
                            }
                        }
                    }
                    return;
                }
                return;
            } else if (this.currentPlayer == 0 && previousPlayer != this.currentPlayer && dealer == -1 && closingPlayer == -1) {
                players[0].refreshCursor();
                // The human is skipped only after playing this turn, when cardPlayed is set and the top card is flagged
                // in cardState row 2.
                if (cardsThisTurn > 0 && cardPlayed && cardState[2][history[history.length - 1]] == 1) {
                    players[0].skipped = true;
                } else {
                    players[0].refreshCursor();
                    if (players[0].skipped) {
                        markDirty();
                    }
                }
            }
        }
    }

    private void drawMenuButton(final Graphics graphics) {

        if ((!touchInput)) return;

        final int max = Math.max(menuButtonImages != null && menuButtonImages[0] != null ? menuButtonImages[0].getHeight() : 0, MenuView.itemSpan);
        int y = screenHeight >> 1;
        final int bottomBar = CardPile.smoothedValue();
        // Keeps the menu button image above the bottom bar plus two margins, moving it up when centred
        // placement would overlap.
        if (y + (max >> 1) + this.margin * 2 >= deckY - bottomBar) {
            y = deckY - bottomBar - (max >> 1) * 2 - this.margin * 2;
        }

        final Image[] images = menuButtonImages;
        if (images != null && images[0] != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            // slide the menu button image in from the right edge
            if (this.slideX < images[0].getWidth()) {
                this.slideX += this.margin;
                if (this.slideX >= images[0].getWidth()) {
                    this.slideX = (short) images[0].getWidth();
                }

                graphics.drawImage(images[0], screenWidth - this.slideX, y, 6);

                graphics.drawImage(images[0], screenWidth - this.slideX, y, 6);

            }
            graphics.drawImage(images[0], screenWidth - this.slideX, y, 6);
        }
        // A touch on the square of side itemSpan at the right edge arms rightSoftKeyPulse 1.
        if (isPointerIn(screenWidth - MenuView.itemSpan, y - (MenuView.itemSpan >> 1), MenuView.itemSpan, MenuView.itemSpan)) {
            this.rightSoftKeyPulse = 1;
        }
    }

    public final void drawCell(final int clipTop, final int clipBottom, final int clipLeft, final int clipRight, boolean faceUp, final boolean highlighted, final int x, final int y, final int card, final Graphics graphics) {
        final int clipWidth = clipRight - clipLeft;
        final int clipHeight = clipBottom - clipTop;
        // cards above 40 are special cards shown with an "x" label
        boolean special = false;
        if (card > 40) {
            special = true;
        }
        if (special) {
            faceUp = true;
        }
        if (card == 0) {
            return;
        }
        if (faceUp) {
            byte suitFrame = 0;
            byte rankFrame = 0;
            if (!special) {
                // Suit codes 1 to 4 in cardState row 8 map to frames 6, 4, 5, 7; any other value maps
                // to 32.
                suitFrame = (byte) ((this.cardState[8][card] == 1) ? 6 : ((this.cardState[8][card] == 2) ? 4 : ((this.cardState[8][card] == 3) ? 5 : ((this.cardState[8][card] == 4) ? 7 : 32))));
                // Rank frame is the rank in cardState row 7 plus 7, moved up 9 more for suit codes 3
                // and 4.
                rankFrame = (byte) (this.cardState[7][card] + 7);
                if (this.cardState[8][card] > 2) {
                    rankFrame += 9;
                }
            } else {
                switch (card) {
                    case 41: {
                        suitFrame = 6;
                        break;
                    }
                    case 42: {
                        suitFrame = 4;
                        break;
                    }
                    case 43: {
                        suitFrame = 5;
                        break;
                    }
                    case 44: {
                        suitFrame = 7;
                        break;
                    }
                }
            }
            // Card art frames start at 24 in spriteMetrics: 24 is highlighted back, 25 plain back,
            // 27 the face.
            final byte suitSprite = (byte) (suitFrame + 24);
            final byte rankSprite = (byte) (rankFrame + 24);
            this.settings.drawFrame(27, x, y, this.spriteMetrics, this.spriteSheet, 1, clipLeft, clipTop, clipWidth, clipHeight);
            if (!special) {
                this.settings.drawFrame(rankSprite, x, y, this.spriteMetrics, this.spriteSheet, 1, clipLeft, clipTop, clipWidth, clipHeight);
                this.settings.drawFrame(rankSprite, x + this.cellWidth - this.spriteMetrics[2][rankSprite] - this.spriteMetrics[4][rankSprite] * 2, y + this.cellHeight - this.spriteMetrics[3][rankSprite] - this.spriteMetrics[5][rankSprite] * 2, this.spriteMetrics, this.spriteSheet, 1, clipLeft, clipTop, clipWidth, clipHeight);
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                font.drawString(graphics, "x", x + this.spriteMetrics[4][34], y + this.spriteMetrics[5][34], 20);
                font.drawString(graphics, "x", (short) (x + this.cellWidth - font.stringWidth("x") - this.spriteMetrics[4][34]), (short) (y + this.cellHeight - font.getHeight() - this.spriteMetrics[5][34]), 20);
            }
            this.settings.drawFrame(suitSprite, x, y + this.cellHeight - this.spriteMetrics[3][suitSprite] - this.spriteMetrics[5][suitSprite] * 2, this.spriteMetrics, this.spriteSheet, 1, clipLeft, clipTop, clipWidth, clipHeight);
            this.settings.drawFrame(suitSprite, x + this.cellWidth - this.spriteMetrics[2][suitSprite] - this.spriteMetrics[4][suitSprite] * 2, y, this.spriteMetrics, this.spriteSheet, 1, clipLeft, clipTop, clipWidth, clipHeight);
            return;
        }
        if (highlighted) {
            this.settings.drawFrame(24, x, y, this.spriteMetrics, this.spriteSheet, 1, clipLeft, clipTop, clipWidth, clipHeight);
            return;
        }
        this.settings.drawFrame(25, x, y, this.spriteMetrics, this.spriteSheet, 1, clipLeft, clipTop, clipWidth, clipHeight);
    }

    public final void drawCellAt(final short clipTop, final short clipBottom, final boolean faceUp, final boolean highlighted, final short x, final short y, final byte card, final Graphics graphics) {
        boolean special = false;
        if (card > 40) {
            special = true;
        }
        boolean showFace = faceUp;
        if (special) {
            showFace = true;
        }
        if (card == 0) {
            return;
        }
        if (showFace) {
            byte suitFrame = 0;
            byte rankFrame = 0;
            if (!special) {
                suitFrame = (byte) ((this.cardState[8][card] == 1) ? 6 : ((this.cardState[8][card] == 2) ? 4 : ((this.cardState[8][card] == 3) ? 5 : ((this.cardState[8][card] == 4) ? 7 : 32))));
                rankFrame = (byte) (this.cardState[7][card] + 7);
                if (this.cardState[8][card] > 2) {
                    rankFrame += 9;
                }
            } else {
                switch (card) {
                    case 41: {
                        suitFrame = 6;
                        break;
                    }
                    case 42: {
                        suitFrame = 4;
                        break;
                    }
                    case 43: {
                        suitFrame = 5;
                        break;
                    }
                    case 44: {
                        suitFrame = 7;
                        break;
                    }
                }
            }
            final byte suitSprite = (byte) (suitFrame + 24);
            final byte rankSprite = (byte) (rankFrame + 24);

            this.drawSprite(clipTop, clipBottom, x, y, (byte) 27, this.spriteSheet, this.spriteMetrics, graphics);
            if (!special) {
                this.drawSprite(clipTop, clipBottom, x, y, rankSprite, this.spriteSheet, this.spriteMetrics, graphics);

                this.drawSprite(clipTop, clipBottom, (short) (x + this.cellWidth - this.spriteMetrics[2][rankSprite] - this.spriteMetrics[4][rankSprite] * 2), (short) (y + this.cellHeight - this.spriteMetrics[3][rankSprite] - this.spriteMetrics[5][rankSprite] * 2), rankSprite, this.spriteSheet, this.spriteMetrics, graphics);
            }
            else {
                graphics.setClip(0, clipTop == -1 ? 0 : clipTop, screenWidth, (clipBottom == -1 ? screenHeight : clipBottom) - (clipTop == -1 ? 0 : clipTop));

                this.font.drawString(graphics, "x", x + this.spriteMetrics[4][34], y + this.spriteMetrics[5][34], 20);

                this.font.drawString(graphics, "x", (short) (x + this.cellWidth - this.font.stringWidth("x") - this.spriteMetrics[4][34]), (short) (y + this.cellHeight - this.font.getHeight() - this.spriteMetrics[5][34]), 20);
            }
            this.drawSprite(clipTop, clipBottom, x, (short) (y + this.cellHeight - this.spriteMetrics[3][suitSprite] - this.spriteMetrics[5][suitSprite] * 2), suitSprite, this.spriteSheet, this.spriteMetrics, graphics);

            this.drawSprite(clipTop, clipBottom, (short) (x + this.cellWidth - this.spriteMetrics[2][suitSprite] - this.spriteMetrics[4][suitSprite] * 2), y, suitSprite, this.spriteSheet, this.spriteMetrics, graphics);

        }
        else if (highlighted) {
            this.drawSprite(clipTop, clipBottom, x, y, (byte) 24, this.spriteSheet, this.spriteMetrics, graphics);
        }
        else {
            this.drawSprite(clipTop, clipBottom, x, y, (byte) 25, this.spriteSheet, this.spriteMetrics, graphics);
        }
    }

    public final void drawCellNoClip(final boolean faceUp, final boolean highlighted, final short x, final short y, final byte card, final Graphics graphics) {
        this.drawCellAt((short) -1, (short) -1, faceUp, highlighted, x, y, card, graphics);
    }

    // draws one frame of a sprite sheet, clipped vertically to clipTop..clipBottom (-1 for no limit)
    public final void drawSprite(final short clipTop, final short clipBottom, final short x, final short y, final byte frame, final Image image, final short[][] metrics, final Graphics graphics) {
        final short left = (short) (x + metrics[4][frame]);
        final short top = (short) (y + metrics[5][frame]);
        if (left <= screenWidth && top <= screenHeight && left + metrics[2][frame] >= 0 && top + metrics[3][frame] >= 0) {
            short drawTop = top;
            short drawHeight = metrics[3][frame];
            if (clipTop != -1 && drawTop < clipTop) {
                drawHeight -= clipTop - drawTop;
                drawTop = clipTop;
            }
            if (clipBottom != -1) {
                if (drawTop > clipBottom) {
                    return;
                }
                if (drawTop + drawHeight > clipBottom) {
                    drawHeight -= drawTop + drawHeight - clipBottom;
                }
            }
            graphics.setClip(left, drawTop, metrics[2][frame], drawHeight);
            graphics.drawImage(image, left - metrics[0][frame], top - metrics[1][frame], 20);
        }
    }

    public final void drawSpriteNoClip(final short x, final short y, final byte frame, final Image image, final short[][] metrics, final Graphics graphics) {
        this.drawSprite((short) -1, (short) -1, x, y, frame, image, metrics, graphics);
    }

    public final void drawDirection(final byte offset, final byte direction, final short x, final short y, final Graphics graphics) {
        byte frame = 0;
        if (direction == 1) {
            frame = offset;
        }
        if (direction == 2) {
            frame = (byte) (6 + offset);
        }
        if (direction == 3) {
            frame = (byte) (5 - offset);
        }
        if (direction == 4) {
            frame = (byte) (11 - offset);
        }
        if (frame > 11 || frame < 0) {
            return;
        }
        this.drawSprite((short) -1, (short) -1, x, y, frame, this.cardBack, this.frameMetrics, graphics);
    }


    /**
     * Draws a paged block of text lines, with inline icons and a page bar, and turns touch input
     * into the page and close flags. textPageCount ends up holding the page count, and textPage is
     * the 1-based page being shown. State 10 uses the whole screen height; every other state uses
     * the top half.
     */
    private final void drawTextPage(Graphics g) {
        short viewH = (short) (state == 10 ? screenHeight : screenHeight >> 1);

        byte linesPerPage;
        short boxHeight;
        byte pageCount = 1;
        boolean paged = false;

        // number of lines that fit on one page
        linesPerPage = (byte) (((viewH - font.getHeight() * 3) * scaleTable[font.getHeight()]) >> 16);
        if ((boxHeight = (short) ((messages.length + 2) * font.getHeight())) > viewH) {
            // text does not fit: split it into pages
            boxHeight = viewH;

            pageCount = 1;
            for (short remaining = (short) messages.length; remaining > linesPerPage; remaining -= linesPerPage) {
                pageCount++;
            }
            paged = true;
        } else {
            pageCount = 1;
            paged = false;
            boxHeight = (short) ((messages.length + 2) * font.getHeight());

            linesPerPage += 2;
        }

        // Only state 8 darkens the area below the text box. It uses a fade when alphaEffects is set and
        // a plain black fill otherwise.
        if (state == 8) {
            // area below the text
            g.setClip(0, boxHeight, screenWidth, screenHeight -
                    boxHeight);
            if (alphaEffects) {
                drawFadeRect(g, 0, boxHeight, screenWidth, screenHeight -
                        boxHeight, 0, 20);
            } else {
                g.setColor(0);
                g.fillRect(0, boxHeight, screenWidth, screenHeight -
                        boxHeight);
            }
        }

        textPageCount = pageCount;

        drawDefaultPanel((short) 0, (short) 0,
                (short) screenWidth, boxHeight, g);
        g.setClip(0, 0,
                screenWidth, boxHeight);
        if (settings.effectsEnabled) {
            drawFadeRect(g, 0, 0,
                    screenWidth, boxHeight, 0xffff00, 65);
        }
        String pendingText = "";

        short textX;
        byte icon = 0;

        // Clamps the page to at least 1, because the message index below is computed as
        // (textPage - 1) * lines per page. There is no upper clamp here.
        if (textPage < 1) {
            textPage = 1;
        }

        for (byte row = 0; row < linesPerPage && (textPage - 1) * linesPerPage + row < messages.length; row++) {
            textX = (short) (cellWidth >> 1);

            String lineText = messages[(textPage - 1) * linesPerPage + row];

            for (byte col = 0; col < lineText.length(); col++) {
                // markup characters stand for inline icons
                if (lineText.charAt(col) == '*' || lineText.charAt(col) == '~' || lineText.charAt(col) == '&' || lineText.charAt(col) == '^') {
                    if (lineText.charAt(col) == '*') {
                        icon = 52;
                    }
                    if (lineText.charAt(col) == '~') {
                        icon = 50;
                    }
                    if (lineText.charAt(col) == '&') {
                        icon = 51;
                    }
                    if (lineText.charAt(col) == '^') {
                        icon = 53;
                    }

                    // flush the text collected so far, then draw the icon after it
                    g.setClip(0, 0, screenWidth, screenHeight);
                    font.drawString(g, pendingText, textX, (row + 1) * font.getHeight() + (font.leading >> 1), 20);
                    textX += font.stringWidth(pendingText);
                    pendingText = "";

                    drawSpriteNoClip(textX, (short) ((row + 1) * font.getHeight()), icon, spriteSheet, spriteMetrics, g);

                    // The x position moves on by the icon's width, taken from row 2 of spriteMetrics,
                    // so the text after it does not overlap.
                    textX += spriteMetrics[2][icon];
                } else {
                    pendingText = pendingText + lineText.charAt(col);
                }
            }

            // This is a reference comparison. It works because pendingText is set back to the same ""
            // literal after each flush, so it is only true when characters were added after the
            // last icon.
            if (pendingText != "") {
                g.setClip(0, 0, screenWidth, screenHeight);
                font.drawString(g, pendingText, textX, (row + 1) * font.getHeight() + (font.leading >> 1), 20);
                pendingText = "";
            }
        }

        // page indicator bar at the bottom of the text
        int barHeight = paged ? font.getHeight() * 2 : 0,
                barTapHeight = paged ? barHeight + MenuView.itemSpan : 0;

        int textTapBottom = (paged) ? (boxHeight - (barHeight >> 1) - (barTapHeight >> 1)) : (int) (boxHeight);
        if (touchInput && isTapped(0, 0, screenWidth,
                textTapBottom)) {
            leftSoftKeyPulse = 1;
        }

        if (paged) {
            // a horizontal swipe over the text turns the page
            if (pressY < boxHeight && isPointerIn(0, 0, screenWidth, boxHeight)) {
                if (swipeCooldown <= 0) {
                    int swipeX;
                    if ((swipeX = pressX - pointerX) < -dragThreshold) {
                        rightKeyPulse = 1;
                        swipeCooldown = 4;
                    }
                    if (swipeX > dragThreshold) {
                        leftKeyPulse = 1;
                        swipeCooldown = 4;
                    }
                } else {
                    swipeCooldown--;
                }
            } else {
                swipeCooldown = 0;
            }

            // tapping the left or right half of the bar turns the page
            if (isTapped(0, textTapBottom,
                    screenWidth, barTapHeight)) {
                // Here a tap on the left half sets leftKeyPulse and a tap on the right half sets
                // rightKeyPulse. This is the reverse of the swipe directions, so each tap acts like a
                // swipe toward that side.
                if (pointerX < screenWidth >> 1) {
                    leftKeyPulse = 1;
                }
                if (pointerX >= screenWidth >> 1) {
                    rightKeyPulse = 1;
                }
            }

            if (touchInput && isPressStartIn(0, textTapBottom + barTapHeight, screenWidth,
                    screenHeight - (textTapBottom + barTapHeight)
                    )) {
                leftSoftKeyPulse = 1;
            }
        } else {
            if (touchInput && isPressStartIn(0, boxHeight,
                    screenWidth, screenHeight - boxHeight)) {
                leftSoftKeyPulse = 1;
            }
        }
        if (paged) {
            if (frame > margin * 2) {
                frame = 0;
            } else {
                frame++;
            }

            // arrow offset, swinging back and forth with the frame counter
            byte arrowSwing;
            arrowSwing = (byte) (margin - (frame >> 1) * ((frame < margin) ? -1 : 1));

            g.setClip(0, boxHeight - barHeight, screenWidth, barHeight);
            if (settings.effectsEnabled) {
                drawFadeRect(g, 0, boxHeight - barHeight, screenWidth, barHeight, 0xff9e00, 65);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xff9e00);
            g.drawLine(0, boxHeight - barHeight, screenWidth, boxHeight - barHeight);
            if (borderImage != null) {
                g.drawImage(borderImage, (screenWidth >> 1) - (borderImage.getWidth() >> 1),
                        boxHeight - barHeight, 20);
            }

            short drawx, drawy;

            drawx = (short) ((screenWidth >> 1) - (font.stringWidth(textPage + "/" + pageCount) >> 1));
            drawy = (short) (boxHeight - font.getHeight() - (font.getHeight() >> 1));

            g.setClip(0, 0, screenWidth, screenHeight);
            font.drawString(g, textPage + "/" + pageCount, drawx, drawy + (font.leading >> 1), 20);

            drawx -= (short) (margin + spriteMetrics[2][7]);

            drawy += (font.getHeight() >> 1) - (spriteMetrics[3][7] >> 1);

            drawSpriteNoClip((short) (drawx - (textPage == 1 ? 0 : arrowSwing)), drawy, (byte) 7, spriteSheet, spriteMetrics, g);

            drawx += font.stringWidth(textPage + "/" + pageCount) + (short) (margin * 2 + spriteMetrics[2][7]);

            drawSpriteNoClip((short) (drawx + (pageCount == textPage ? 0 : arrowSwing)), drawy, (byte) 8, spriteSheet, spriteMetrics, g);
        }
    }

    /**
     * Draws the per-player rows with icons and scores. On frame 1 it sets up each CardPile against
     * a new shared savedLayout array. Once frame reaches 12 and the first pile is active, or the
     * round flag in savedLayout[4][0] is 1, it pauses, resets, and goes to state 3.
     */
    private final void drawItemMenu(Graphics g) {
        if ((((savedLayout == null && players[0].active)
                || (savedLayout != null && savedLayout[4][0] == 1))
                && frame == 12)) {
            try {
                Thread.sleep(sleepMillis * 3 * 4);
            } catch (Exception e) {
            }

            applySavedLayout();

            delay = 0;
            settleRound();

            state = 3;
        }
        if (frame < 12) {
            frame++;
        }

        if (frame > 1) {
            drawPanel((short) 0, (short) 0, (short) screenWidth, (short) screenHeight, (byte) 1, g);
        }

        byte rowGap, iconRowHeight;

        rowGap = (byte) (margin * 2 - borderWidth);
        // row height
        iconRowHeight = (byte) Math.max(spriteMetrics[3][19], cellHeight);

        // height of the header and footer bands
        short bandHeight = (short) (screenHeight - players.length * (iconRowHeight + rowGap) - rowGap + (rowGap >> 1) >> 1);

        if (frame > 1) {
            g.setClip(0, 0, screenWidth, screenHeight);

            if (settings.effectsEnabled) {
                drawFadeRect(g, 0, 0, screenWidth, bandHeight,
                        0, 65);
            }
            if (settings.effectsEnabled) {
                drawFadeRect(g, 0, screenHeight - bandHeight, screenWidth, bandHeight,
                        0, 65);
            }

            String title = texts[3];

            if (screenWidth > 170) {
                g.setColor(0xff9e00);
                g.drawLine(0, bandHeight, screenWidth, bandHeight);
                g.drawLine(0, screenHeight - bandHeight,
                        screenWidth, screenHeight - bandHeight);
                if (borderImage != null) {
                    g.drawImage(borderImage, (screenWidth >> 1) - (borderImage.getWidth() >> 1),
                            bandHeight, 20);
                    g.drawImage(borderImage, (screenWidth >> 1) - (borderImage.getWidth() >> 1),
                            screenHeight - bandHeight, 20);
                }
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            font.drawString(g, title, (screenWidth >> 1) - (font.stringWidth(title) >> 1),
                    (bandHeight >> 1) - (font.getHeight() >> 1), 20);
        }

        // Moves the icon down to center it when the cell is taller than the icon, and does not
        // move it otherwise. handOffset below handles the opposite case for the piles.
        byte iconOffset = (byte) (spriteMetrics[3][19] > cellHeight ? 0 : cellHeight - spriteMetrics[3][19] >> 1);
        byte i = 0;
        short rowsTop = (short) (bandHeight + borderWidth * 2);
        if (frame > 1) {
            // row icons
            short rowY = (short) (rowsTop + rowGap);
            while (i < players.length) {
                drawSpriteNoClip(rowGap, (short) (rowY + iconOffset), (byte) (19 + handOrder[i]), spriteSheet, spriteMetrics, g);
                i++;
                rowY += iconRowHeight + rowGap;
            }
        }

        byte scoreWidth = (byte) (margin * 2 + font.stringWidth("123"));
        if (frame == 1) {
            touchBlockFrames = 5;
            players[0].skipped = true;
            shownHand = 0;

            if (savedLayout != null) {
                savedLayout = null;
            }

            // The last column of row 0 holds whether handsFaceUp was set before this setup. handsFaceUp is
            // then set, so every later setup records 1.
            savedLayout = new short[5][players.length + 1];

            if (handsFaceUp) {
                savedLayout[0][players.length] = 1;
            } else {
                savedLayout[0][players.length] = 0;
            }

            handsFaceUp = true;

            byte handOffset;
            handOffset = (byte) (cellHeight > spriteMetrics[3][19] ? 0 : spriteMetrics[3][19] - cellHeight >> 1);
            byte k = 0;
            short rowY = (short) (rowsTop + rowGap);
            while (k < players.length) {
                players[k].pushState(savedLayout,
                        (short) (spriteMetrics[2][19] + rowGap * 3 + spriteMetrics[2][7]),
                        (short) (rowY + handOffset),
                        (short) (screenWidth - scoreWidth - rowGap * 2 - spriteMetrics[2][7]),
                        (short) (rowY + handOffset));
                k++;
                rowY += iconRowHeight + rowGap;
            }
        }

        byte maxLabel = 0;
        int rowsBottom = 0;

        if (frame > 1) {
            for (byte seat = 0; seat < players.length; seat++) {
                if (touchInput) {
                    int rowTop = players[seat].startY + (cellHeight >> 1) - (rowGap >> 1) - (iconRowHeight >> 1);
                    int rowHeight = rowGap + iconRowHeight;

                    // bottom of the lowest row
                    if (rowsBottom < rowTop + rowHeight) {
                        rowsBottom = rowTop + rowHeight;
                    }

                    if (isPointerIn(0, rowTop, screenWidth, iconRowHeight)) {
                        shownHand = seat;
                    }

                    // left arrow area
                    if (isPointerIn(0, rowTop, players[seat].startX, rowHeight)) {
                        leftKeyPulse = 1;
                    }

                    // right arrow area
                    if (isPointerIn(players[seat].endX, rowTop, screenWidth - players[seat].endX, rowHeight)) {
                        rightKeyPulse = 1;
                    }
                }
                players[seat].paint(g);

                // maxLabel is the largest value any row's drawLabel returns. It is shown in the prompt
                // while the first pile is not finished.
                maxLabel = (byte) Math.max(maxLabel, players[seat].drawLabel(g, (short) (screenWidth - scoreWidth), (short) (iconRowHeight >> 1)));
            }
        }

        // A tap below the lowest row sets leftSoftKeyPulse on the left half and rightSoftKeyPulse on the right.
        // rowsBottom stays 0 without touch, so then the whole screen counts.
        if (isTapped(0, rowsBottom,
                screenWidth, screenHeight - rowsBottom)) {
            if (pointerX < screenWidth >> 1) {
                leftSoftKeyPulse = 1;
            } else {
                rightSoftKeyPulse = 1;
            }
        }

        short promptGap = (short) (bandHeight - spriteMetrics[3][6] - font.getHeight() >> 1);

        if (!players[0].skipped) {
            String prompt = texts[6] + texts[7] + texts[8] + maxLabel;
            // Falls back to the shorter prompt without texts[7] when the full one would not fit
            // between the two corner sprites and their margins.
            if (font.stringWidth(prompt) > screenWidth - (spriteMetrics[2][5] + margin * 2) * 2) {
                prompt = texts[6] + texts[8] + maxLabel;
            }
            g.setClip(0, 0, screenWidth, screenHeight);

            font.drawString(g, prompt, (screenWidth >> 1) - (font.stringWidth(prompt) >> 1),
                    screenHeight - bandHeight + (promptGap < margin ? margin : promptGap), 20);
        }
    }

    /**
     * A variant of drawItemMenu laid out over panelTile, with 1-pixel gaps between rows and corner
     * sprites 17 and 18. It also adds edge touch zones that are one soft key item wide.
     */
    private final void drawFramedMenu(Graphics g) {
        // touch zones along the screen edges
        if (touchInput) {
            int zoneWidth, zoneHeight;

            zoneWidth = zoneHeight = MenuView.itemSpan;

            // bottom left corner
            if (isTapped(0, screenHeight - zoneHeight,
                    zoneWidth, zoneHeight)) {
                leftSoftKeyPulse = 1;
            }

            // bottom right corner
            if (isTapped(screenWidth - zoneWidth, screenHeight - zoneHeight,
                    zoneWidth, zoneHeight)) {
                rightSoftKeyPulse = 1;
            }

            // top edge
            if (isTapped(zoneWidth, 0,
                    screenWidth - (zoneWidth * 2), zoneHeight)) {
                upKeyPulse = 1;
            }

            // bottom edge
            if (isTapped(zoneWidth, screenHeight - zoneHeight,
                    screenWidth - (zoneWidth * 2), zoneHeight)) {
                downKeyPulse = 1;
            }

            // left edge
            if (isTapped(0, zoneHeight, zoneWidth,
                    screenHeight - (zoneHeight * 2))) {
                leftKeyPulse = 1;
            }

            // right edge
            if (isTapped(screenWidth - zoneWidth, zoneHeight, zoneWidth,
                    screenHeight - (zoneHeight * 2))) {
                rightKeyPulse = 1;
            }
        }

        if ((((savedLayout == null && players[0].active)
                || (savedLayout != null && savedLayout[4][0] == 1))
                && frame == 12)) {
            try {
                Thread.sleep(sleepMillis * 3 * 4);
            } catch (Exception e) {
            }

            applySavedLayout();

            delay = 0;
            settleRound();

            state = 3;
        }

        if (frame < 12) {
            frame++;
        }

        if (frame > 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(panelTile, 0, 0, 20);
            drawFadeRect(g, 0, screenHeight - spriteMetrics[3][17],
                    screenWidth, spriteMetrics[3][17], 0, 65);

            // frame around the screen
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xff9e00);
            g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);

            drawSpriteNoClip((short) 0,
                    (short) (screenHeight - spriteMetrics[3][18]), (byte) 18, spriteSheet, spriteMetrics, g);
            drawSpriteNoClip((short) (screenWidth - spriteMetrics[2][17]),
                    (short) (screenHeight - spriteMetrics[3][17]), (byte) 17, spriteSheet, spriteMetrics, g);
        }

        byte iconRowHeight;
        // row height
        iconRowHeight = (byte) Math.max(spriteMetrics[3][19], cellHeight);

        // height of the header above the rows
        short titleHeight = (short) Math.max(2, screenHeight - ((iconRowHeight + 1) * players.length) - spriteMetrics[3][17]);

        byte iconOffset = (byte) (spriteMetrics[3][19] > cellHeight ? 0 : cellHeight - spriteMetrics[3][19] >> 1);
        byte i = 0;

        if (frame > 1 && titleHeight >= (font.getHeight() >> 1) * 3) {
            g.setClip(0, 0,
                    screenWidth, screenHeight);
            drawFadeRect(g, 0, 0,
                    screenWidth, titleHeight, 0, 65);

            String title = texts[3];
            g.setClip(0, 0,
                    screenWidth, screenHeight);
            font.drawString(g, title,
                    (screenWidth >> 1) - (font.stringWidth(title) >> 1), (titleHeight >> 1) - (font.getHeight() >> 1),
                    20);
        }

        short rowsTop = (short) (titleHeight + 1);
        if (frame > 1) {
            // row icons
            short rowY = (short) (rowsTop + 1);
            while (i < players.length) {
                drawSpriteNoClip((short) 1, (short) (rowY + iconOffset), (byte) (19 + handOrder[i]), spriteSheet, spriteMetrics, g);
                i++;
                rowY += iconRowHeight + 1;
            }
        }

        byte scoreWidth = (byte) (margin * 2 + font.stringWidth("123"));
        if (frame == 1) {
            players[0].skipped = true;
            shownHand = 0;

            if (savedLayout != null) {
                savedLayout = null;
            }

            savedLayout = new short[5][players.length + 1];

            if (handsFaceUp) {
                savedLayout[0][players.length] = 1;
            } else {
                savedLayout[0][players.length] = 0;
            }

            handsFaceUp = true;

            byte handOffset;
            handOffset = (byte) (cellHeight > spriteMetrics[3][19] ? 0 : spriteMetrics[3][19] - cellHeight >> 1);
            byte k = 0;
            short rowY = (short) (rowsTop + 1);
            while (k < players.length) {
                players[k].pushState(
                        savedLayout,
                        (short) (spriteMetrics[2][19] + 5 + spriteMetrics[2][7]),
                        (short) (rowY + handOffset),
                        (short) (screenWidth - scoreWidth - 2 - spriteMetrics[2][7]),
                        (short) (rowY + handOffset));
                k++;
                rowY += iconRowHeight + 1;
            }
        }

        byte maxLabel = 0;
        if (frame > 1) {
            for (byte row = 0; row < players.length; row++) {
                players[row].paint(g);

                maxLabel = (byte) Math.max(maxLabel, players[row].drawLabel(g, (short) (screenWidth - scoreWidth), (short) (iconRowHeight >> 1)));
            }
        }

        String prompt;

        if (!players[0].skipped) {
            prompt = texts[6] + texts[7] + texts[8] + maxLabel;
            if (font.stringWidth(prompt) > screenWidth - (spriteMetrics[2][5] + margin * 2) * 2) {
                prompt = texts[6] + texts[8] + maxLabel;
            }
            g.setClip(0, 0, screenWidth, screenHeight);

            font.drawString(g, prompt, (screenWidth >> 1) - (font.stringWidth(prompt) >> 1),
                    screenHeight - font.getHeight() - 1, 20);
        }
    }

    /**
     * Paints the whole board each frame and also advances every scoreFlags entry it visits, so
     * calling it more often makes the value blinking run faster.
     */
    private final void drawBoard(Graphics g) {
        if (isTapped(0, 0, screenWidth, screenHeight)) leftSoftKeyPulse = 1;

        // Compact layout flag
        boolean isCompactMode = this.spriteMetrics[4][4] == 31;

        // Background panel
        {
            drawDefaultPanel((short) 0, (short) 0, (short) screenWidth, (short) screenHeight, g);
        }

        // Vertical margin: 3/16 of the screen height
        short edgeMarginY = (short) ((screenHeight >> 4) * 3);
        // Vertical gap between rows
        byte rowGap = (byte) ((screenHeight - edgeMarginY * 2 - this.spriteMetrics[3][19] - this.font.getHeight() * 4) * scaleTable[7] >> 16);
        // Height of the top and bottom bands
        short topY = (short) ((screenHeight - this.spriteMetrics[3][19] - this.font.getHeight() * 4 - rowGap * 7) >> 1);

        g.setClip(0, 0, screenWidth, screenHeight);

        // Optional fade overlay at the top and bottom bands
        if (settings.effectsEnabled) {
            drawFadeRect(g, 0, 0, screenWidth, topY, 0, 65);
        }
        if (settings.effectsEnabled) {
            drawFadeRect(g, 0, screenHeight - topY, screenWidth, topY, 0, 65);
        }

        // Title string
        String titleString;
        if (this.font.stringWidth(texts[4] + texts[5]) > screenWidth - this.spriteMetrics[2][12] * 2 - this.margin * 2) {
            titleString = texts[4]; // short form
        } else {
            titleString = texts[4] + texts[5]; // full form
        }

        // Only draw dividers if screen is wide enough
        if (screenWidth > 140) {
            g.setColor(0xFFA000);
            g.drawLine(0, topY, screenWidth, topY);
            g.drawLine(0, screenHeight - topY, screenWidth, screenHeight - topY);
            if (borderImage != null) {
                g.drawImage(borderImage, (screenWidth >> 1) - (borderImage.getWidth() >> 1), topY, 20);
                g.drawImage(borderImage, (screenWidth >> 1) - (borderImage.getWidth() >> 1), screenHeight - topY, 20);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        this.font.drawString(g, titleString,
            (screenWidth >> 1) - (this.font.stringWidth(titleString) >> 1),
            (topY >> 1) - (this.font.getHeight() >> 1), 20); // centered in top band

        int bottomLimit = 0; // bottom Y of drawn content

        // Width reserved for the row labels
        short x;
        if (isCompactMode) {
            x = (short) (this.spriteMetrics[2][19] >> 2 + this.margin);
        } else {
            // Widest of the first five label cells
            x = (short) (byte) Math.max(this.spriteMetrics[2][0],
                Math.max(this.spriteMetrics[2][1],
                    Math.max(this.spriteMetrics[2][2],
                        Math.max(this.spriteMetrics[2][3],
                            this.spriteMetrics[2][4]))));
        }

        // columnGap: horizontal gap between card columns
        byte columnGap = (byte) ((screenWidth - this.spriteMetrics[2][19] * this.players.length - x) * scaleTable[2 + this.players.length] >> 16);

        // --- Divider above the bottom band ---
        if (!isCompactMode) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFA000);
            g.drawLine(0, screenHeight - topY - (rowGap * 2 + this.font.getHeight()), screenWidth, screenHeight - topY - (rowGap * 2 + this.font.getHeight()));
            if (borderImage != null) {
                g.drawImage(borderImage, (screenWidth >> 1) - (borderImage.getWidth() >> 1), screenHeight - topY - (rowGap * 2 + this.font.getHeight()), 20);
            }

            if (settings.effectsEnabled) {
                drawFadeRect(g, 0, screenHeight - topY - (rowGap * 2 + this.font.getHeight()), screenWidth, rowGap * 2 + this.font.getHeight(), 0xFFFF00, 65);
            }
            bottomLimit = screenHeight - topY - (rowGap * 2 + this.font.getHeight()) + rowGap * 2 + this.font.getHeight();
        }

        // Left edge of the card columns
        x = (short) (x + columnGap);

        // Top Y of card rows (below title band)
        short y = (short) (topY + rowGap);
        byte n = 0;

        // One sprite per player along the top row
        for (short faceX = (short) (x + columnGap); n < this.players.length; faceX += (short) (columnGap + this.spriteMetrics[2][19])) {
            // Sprite indices 19 and up are the player faces; handOrder[n] selects the face
            // within that range.
            drawSpriteNoClip(faceX, y, (byte) (19 + this.handOrder[n]),
                spriteSheet, spriteMetrics, g);
            n++;
        }

        // Extra sprite beside the top row (full layout only)
        if (!isCompactMode) {
            drawSpriteNoClip((short) (x - this.spriteMetrics[2][4]),
                (short) (y + (this.spriteMetrics[3][19] >> 1) - (this.spriteMetrics[3][4] >> 1)), (byte) 4, spriteSheet, spriteMetrics, g);
        }

        // Top Y of the value rows (below top cards + small gap)
        short opponentPanelTopY = (short) (y + (this.spriteMetrics[3][19] + rowGap));
        // Vertical offset to center font within tile
        byte centeredVertOffset = (byte) ((this.font.getHeight() - this.spriteMetrics[3][0] >> 1) + 1);
        byte row;

        // Row label sprites to the left of value rows 0–3
        for (row = 0; row < 3 && !isCompactMode; row++) {
            drawSpriteNoClip((short) (x - this.spriteMetrics[2][3 - row]),
                (short) (opponentPanelTopY + row * (this.font.getHeight() + rowGap) + centeredVertOffset), (byte) (3 - row),
                spriteSheet, spriteMetrics, g);

            if (row == 2) {
                // Last row: extra rowGap gap between row 2 and row 3
                drawSpriteNoClip((short) (x - this.spriteMetrics[2][3 - (row + 1)]),
                    (short) (opponentPanelTopY + (row + 1) * (this.font.getHeight() + rowGap) + rowGap + centeredVertOffset), (byte) (3 - (row
                        + 1)),
                    spriteSheet, spriteMetrics, g);
            }
        }

        // Value text rows
        byte cardStep = (byte) (this.spriteMetrics[2][19] + columnGap); // horizontal step per player column
        x = (short) (x + columnGap); // left X of the first value column
        byte col;
        if (isCompactMode) {
            // Compact mode: label sprites for two rows only
            drawSpriteNoClip(columnGap, (short) (opponentPanelTopY + 0 * (this.font.getHeight() + rowGap)),
                (byte) 1, spriteSheet, spriteMetrics, g);
            drawSpriteNoClip(columnGap, (short) (opponentPanelTopY + 2 * (this.font.getHeight() + rowGap) + rowGap),
                (byte) 0, spriteSheet, spriteMetrics, g);

            col = 0;
            while (col < this.players.length) {
                if (this.scoreFlags[2][col] < 3 && this.scoreFlags[1][col] < 3) {
                    // Row 2 value, centered under the player's column
                    g.setClip(0, 0, screenWidth, screenHeight);
                    int rowY = opponentPanelTopY + 1 * (this.font.getHeight() + rowGap);
                    this.font.drawString(g, "" + this.scores[2][col],
                        (short) (x + cardStep * col + (this.spriteMetrics[2][19] >> 1) - (this.font.stringWidth("" + this.scores[2][col]) >> 1)),
                        (short) rowY, 20);
                    bottomLimit = Math.max(rowY + this.font.getHeight(), bottomLimit);
                }

                // Advance the row 2 timer
                if (this.scoreFlags[2][col] <= 0) {
                    // no timer
                } else if (this.scoreFlags[2][col] < 3) {
                    this.scoreFlags[2][col]++;
                } else {
                    this.scoreFlags[2][col] = 1;
                }

                // Advance the row 1 timer
                if (this.scoreFlags[1][col] <= 0) {
                    // no timer
                } else if (this.scoreFlags[1][col] < 3) {
                    this.scoreFlags[1][col]++;
                } else {
                    this.scoreFlags[1][col] = 1;
                }

                if (this.scoreFlags[3][col] < 3) {
                    // Row 3 value at the bottom of the compact layout
                    int rowY = opponentPanelTopY + 3 * (this.font.getHeight() + rowGap) + rowGap;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    this.font.drawString(g, "" + this.scores[3][col],
                        (short) (x + cardStep * col + (this.spriteMetrics[2][19] >> 1) - (this.font.stringWidth("" + this.scores[3][col]) >> 1)),
                        (short) rowY, 20);
                    bottomLimit = Math.max(rowY + this.font.getHeight(), bottomLimit);
                }

                // Advance the row 3 timer
                if (this.scoreFlags[3][col] <= 0) {
                    // no timer
                } else if (this.scoreFlags[3][col] < 3) {
                    this.scoreFlags[3][col]++;
                } else {
                    this.scoreFlags[3][col] = 1;
                }

                col++;
            }
        } else {
            // Full mode: per player, draw all four value rows
            col = 0;
            byte valueRow;

            while (col < this.players.length) {
                for (valueRow = 0; valueRow < 3; valueRow++) {
                    if (this.scoreFlags[valueRow][col] < 3) {
                        int rowY = opponentPanelTopY + valueRow * (this.font.getHeight() + rowGap);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        this.font.drawString(g, "" + this.scores[valueRow][col],
                            (short) (x + cardStep * col + (this.spriteMetrics[2][19] >> 1) - (this.font.stringWidth("" + this.scores[valueRow][col]) >> 1)),
                            (short) rowY, 20);
                        bottomLimit = Math.max(rowY + this.font.getHeight(), bottomLimit);
                    }

                    // Timer handling for the upper rows
                    if (this.scoreFlags[valueRow][col] <= 0) {
                        // no timer
                    } else if (this.scoreFlags[valueRow][col] < 3) {
                        this.scoreFlags[valueRow][col]++;
                    } else {
                        this.scoreFlags[valueRow][col] = 1;
                    }

                    // After row 2, also draw the last row
                    if (valueRow != 2) continue;

                    if (this.scoreFlags[valueRow + 1][col] < 3) {
                        int rowY = opponentPanelTopY + (valueRow + 1) * (this.font.getHeight() + rowGap) + rowGap;
                        g.setClip(0, 0, screenWidth, screenHeight);
                        this.font.drawString(g, "" + this.scores[valueRow + 1][col],
                            (short) (x + cardStep * col + (this.spriteMetrics[2][19] >> 1) - (this.font.stringWidth("" + this.scores[valueRow + 1][col]) >> 1)),
                            (short) rowY, 20);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        bottomLimit = Math.max(rowY + this.font.getHeight(), bottomLimit);
                    }
                    if (this.scoreFlags[valueRow + 1][col] <= 0) {
                        // no timer
                    } else if (this.scoreFlags[valueRow + 1][col] < 3) {
                        this.scoreFlags[valueRow + 1][col]++;
                    } else {
                        this.scoreFlags[valueRow + 1][col] = 1;
                    }
                }
                col++;
            }
        }

        // Gap between the two score lines, scaled from the space left below the content
        int lineGap = (screenHeight - bottomLimit - this.font.getHeight() * 2) * scaleTable[3] >> 16;

        // Two-line score message at the bottom
        g.setClip(0, 0, screenWidth, screenHeight);
        String[] scoreLines = buildRatingLines();
        if (scoreLines != null) {
            // First line: the calculation
            this.font.drawString(g, scoreLines[0],
                (screenWidth >> 1) - (this.font.stringWidth(scoreLines[0]) >> 1),
                screenHeight - (screenHeight - bottomLimit >> 1) - this.font.getHeight() - (lineGap >> 1), 20);
            // Second line: the score change
            this.font.drawString(g, scoreLines[1],
                (screenWidth >> 1) - (this.font.stringWidth(scoreLines[1]) >> 1),
                screenHeight - (screenHeight - bottomLimit >> 1) + (lineGap - (lineGap >> 1)), 20);
        }
    }
    /**
     * Reads the score table and its per-stage entries from the given buffer, in the same order
     * writeRatings writes them.
     */
    private void readRatings(byte[] data, int size) {
        settings.data = data;
        settings.dataPos = size;
        ratings = settings.readShorts();
        ratingDates = this.settings.readByteArrays();
    }

    /**
     * Writes ratings and then ratingDates; this must stay in step with the read order in readRatings.
     */
    private void writeRatings(byte[] src, int destOffset) {
        initStatics();
        settings.data = src;
        settings.dataPos = destOffset;
        settings.writeShorts(ratings);
        this.settings.writeByteArrays(ratingDates);
    }

    // 100000 marks "no score message"
    private void clearRatingDelta() {
        // buildRatingLines checks for this exact value, so no real delta may ever equal 100000.
        ratingDelta = 100000;
    }

    private String[] buildRatingLines() {
        if (ratingDelta != 100000) {
            String[] lines = new String[2];
            lines[0] = ratingFormula;
            lines[1] = texts[19] + (ratingDelta > 0 ? "+" : "") + "" + ratingDelta;
            return lines;
        }
        return null;
    }

    private void updateRating(int total) {
        initStatics();
        // For example, total 85 gives a delta of 35, shown as "120-85= 35".
        int delta = 120 - total;
        ratingFormula = "120-" + total + "= " + delta;
        // Stage slot 3 is used when eliminationMode is 1; otherwise the slot is playerCount - 2, so 2,
        // 3 and 4 players map to slots 0, 1 and 2.
        int stage = this.eliminationMode == 1 ? 3 : this.playerCount - 2;
        ratingDelta = delta;
        ratings[stage] = (short) (ratings[stage] + delta);
        if (ratings[stage] < 0) {
            ratings[stage] = 0;
        }
        if (ratings[stage] > 32000) {
            ratings[stage] = 32000;
        }
        ratingDates[stage] = settings.newEntry();
    }

    /**
     * Returns a random free slot from 1..36, where a free slot has cardState[0] equal to 0. It probes
     * upward from the random start and wraps from 36 back to 1.
     */
    private byte pickNextCard() {
        byte pickedCard = this.randomByte((byte) 36);
        while (pickedCard <= 0 || pickedCard > 36 || this.cardState[0][pickedCard] != 0) {
            // The outer condition checks the range first, so cardState[0] is never indexed with a value
            // outside 1..36.
            while (pickedCard <= 0 || pickedCard > 36) {
                pickedCard = this.randomByte((byte) 36);
            }
            byte startCard = pickedCard;
            while (this.cardState[0][pickedCard] != 0) {
                if (pickedCard < 36) {
                    pickedCard = (byte) (pickedCard + 1);
                } else {
                    pickedCard = 1;
                }
                if (pickedCard != startCard) continue;
                // Coming back to the start slot means all 36 slots are taken; the search ends with
                // -1, state 4 and reshuffleStep set to 1.
                pickedCard = -1;
                break;
            }
            if (pickedCard != -1) continue;
            this.reshuffleStep = 1;
            this.state = 4;
            return -1;
        }
        return pickedCard;
    }

    public final byte chooseCardToDraw(byte gameType) {
        if (this.deckCount < 3) {
            return this.pickNextCard();
        }
        if (gameType == 10 && this.baseLevel > 2) {
            return chooseFollowCard();
        }
        if (gameType == 0 && this.baseLevel > 1 || gameType != 0 && this.baseLevel <= 1) {
            return chooseLeadCard(gameType != 0);
        }
        return chooseDiscard(gameType == 0);
    }

    public final byte chooseFilteredCard(byte owner, byte minPoints, byte suit,
                                         byte rank, byte minDraw, byte otherPlayer, boolean anyHidden) {
        // Any exception, such as an index outside cardState, is reported as -1, the same result as
        // finding no match.
        try {
            byte[] matches = new byte[37];
            byte matchCount = 0;
            byte start;
            byte slot = start = this.randomByte((byte) 36);
            // 1. Collect matching slots from the random start to the end
            while (slot < (byte) 37) {
                // When anyHidden is set, any slot whose cardState[0] is neither 1 nor 5 also
                // matches.
                if (this.cardState[0][slot] == owner || anyHidden && this.cardState[0][slot] != 1 && anyHidden && this.cardState[0][slot] != 5) {
                    matches[matchCount] = slot;
                    ++matchCount;
                }
                ++slot;
            }
            // 2. Wrap around to the slots before the start; here otherPlayer + 1 also matches
            byte otherOwner = (byte) (otherPlayer + 1);
            byte before = 1;
            while (before < start) {
                if (this.cardState[0][before] == owner || this.cardState[0][before] == otherOwner || anyHidden && this.cardState[0][before] != 1 && anyHidden && this.cardState[0][before] != 5) {
                    matches[matchCount] = before;
                    ++matchCount;
                }
                ++before;
            }
            // 3. Keep only cards of the given suit (cardState[8])
            byte removed;
            byte idx;
            if (suit != 0) {
                // Every filter pass below compacts in place. Rejected entries are zeroed, and kept
                // ones shift left by the number that pass has rejected so far, so the
                // zero-terminated list stays contiguous.
                removed = 0;
                idx = 0;
                while (idx < (byte) 37 && matches[idx] != 0) {
                    if (this.cardState[8][matches[idx]] != suit) {
                        matches[idx] = 0;
                        ++removed;
                    } else if (removed != 0) {
                        matches[idx - removed] = matches[idx];
                        matches[idx] = 0;
                    }
                    ++idx;
                }
            }
            // 4. Keep only cards whose cardState[7] equals rank
            removed = 0;
            if (rank != 0) {
                idx = 0;
                while (idx < (byte) 37 && matches[idx] != 0) {
                    if (this.cardState[7][matches[idx]] != rank) {
                        matches[idx] = 0;
                        ++removed;
                    } else if (removed != 0) {
                        matches[idx - removed] = matches[idx];
                        matches[idx] = 0;
                    }
                    ++idx;
                }
            }
            // 5. Drop cards whose cardState[5] is below minPoints
            removed = 0;
            if (minPoints != 0) {
                idx = 0;
                while (idx < (byte) 37 && matches[idx] != 0) {
                    if (this.cardState[5][matches[idx]] < minPoints) {
                        matches[idx] = 0;
                        ++removed;
                    } else if (removed != 0) {
                        matches[idx - removed] = matches[idx];
                        matches[idx] = 0;
                    }
                    ++idx;
                }
            }
            // 6. Drop cards whose cardState[1] is below minDraw, track best cardState[1] index
            byte bestGridI = 0;
            removed = 0;
            if (minDraw != 0) {
                idx = 0;
                while (idx < (byte) 37 && matches[idx] != 0) {
                    if (this.cardState[1][matches[idx]] < minDraw) {
                        matches[idx] = 0;
                        ++removed;
                    } else {
                        if (removed != 0) {
                            matches[idx - removed] = matches[idx];
                            matches[idx] = 0;
                        }
                        if (this.cardState[1][matches[idx - removed]] > this.cardState[1][matches[bestGridI]]) {
                            bestGridI = (byte) (idx - removed);
                        }
                    }
                    ++idx;
                }
            }
            if (matches[0] == 0) {
                return -1;
            }
            return matches[bestGridI];
        } catch (Exception e) {
            return -1;
        }
    }

    // === AI strategy: card selection ===

    private byte chooseLeadCard(boolean allowProb) {
        byte errors = 0;
        byte card;
        if ((card = this.pickNextCard()) == -1) {
            return -1;
        }
        // Level of the last player
        byte targetScore = this.players[this.players.length - 1].difficulty;
        // Maximum number of redraws
        byte errLimit = (byte) (2 + (targetScore > 6 ? targetScore > 9 ? 3 : 1 : 0));
        byte roll;
        // A roll of 20 or below checks cardState[1]; the later buckets can overlap, and the first
        // branch that matches wins.
        if ((roll = this.randomByte((byte) 100)) <= 20 && (targetScore > 8 || allowProb)) {
            // Redraw while cardState[1] is at least 1
            while (this.cardState[1][card] >= 1 && errors < errLimit) {
                card = this.pickNextCard();
                ++errors;
            }
        } else if (20 + (targetScore > 7 ? -10 : 0) <= roll && roll < 40 && (targetScore > 7 || allowProb)) {
            // Redraw while cardState[2] is 1
            while (this.cardState[2][card] == 1 && errors < errLimit) {
                card = this.pickNextCard();
                ++errors;
            }
        } else if (60 + (targetScore > 7 ? -20 : 0) <= roll && roll < 80 + (targetScore > 8 ? 20 : 0) && (targetScore > 4 || allowProb)) {
            // Redraw while cardState[5] is at least 10
            while (this.cardState[5][card] >= 10 && errors < errLimit) {
                card = this.pickNextCard();
                ++errors;
            }
        } else if (40 + (targetScore > 7 ? -10 : 0) <= roll && roll < 60 && (targetScore > 5 || allowProb)) {
            // Redraw while cardState[3] is not 1
            while (this.cardState[3][card] != 1 && errors < errLimit) {
                card = this.pickNextCard();
                ++errors;
            }
        }
        return card;
    }

    private byte chooseFollowCard() {
        byte errors = 0;
        byte card;
        if ((card = this.pickNextCard()) == -1) {
            return -1;
        }
        byte targetScore = this.players[this.players.length - 1].difficulty;
        byte errLimit = (byte) (2 + (targetScore > 6 ? targetScore > 9 ? 3 : 1 : 0));
        byte roll;
        if ((roll = this.randomByte((byte) 100)) <= 55 + (targetScore > 8 ? 25 : 0) && targetScore > 4) {
            // Redraw while the card and the last played card pass canPlayOn
            while (this.canPlayOn(this.history[this.history.length - 1], card) && errors < errLimit) {
                card = this.pickNextCard();
                ++errors;
            }
        }
        return card;
    }

    private byte chooseDiscard(boolean allowProb) {
        byte errors = 0;
        byte card;
        if ((card = this.pickNextCard()) == -1) {
            return -1;
        }
        byte targetScore = this.players[this.players.length - 1].difficulty;
        byte errLimit = (byte) (2 + (targetScore > 6 ? targetScore > 9 ? 3 : 1 : 0));
        byte sel;
        if ((sel = this.randomByte((byte) 100)) > 30 && sel <= 50 + (targetScore > 8 ? targetScore > 9 ? 30 : 20 : 0) && (targetScore > 3 || allowProb)) {
            // Redraw while cardState[5] is below 5
            while (this.cardState[5][card] < 5 && errors < errLimit) {
                card = this.pickNextCard();
                ++errors;
            }
        }
        errors = 0;
        if (sel <= 20 && (targetScore > 7 || allowProb)) {
            // Redraw while cardState[1] is at most 1
            while (this.cardState[1][card] <= 1 && errors < errLimit) {
                card = this.pickNextCard();
                ++errors;
            }
        } else if (20 + (targetScore > 7 ? -10 : 0) <= sel && sel < 40 && (targetScore > 5 || allowProb)) {
            // Redraw while cardState[2] is not 1
            while (this.cardState[2][card] != 1 && errors < errLimit) {
                card = this.pickNextCard();
                ++errors;
            }
        }
        return card;
    }

    private void cycleBackground(String direction, boolean asPlayScreen) {
        // Animated transition out
        if (settings.effectsEnabled) {
            // fadeDirection 2 runs three exit frames before the background changes, and -2 runs three
            // entry frames afterwards.
            this.fadeDirection = 2;

            for (int desc = 0; desc < 3; ++desc) {
                this.showFrame(asPlayScreen);
            }

            this.fadeDirection = 0;
        }

        // forceBackground is true in demo mode, in eliminationMode 1, or with 4 or more players; in
        // those cases index 0, which means no background, is skipped.
        boolean forceBackground = !this.altArt && this.eliminationMode != 1 && this.playerCount < 4?
            false : true;

        if (direction.equals("strip_on_of-")) {
            --this.bgIndex;
            if (this.bgIndex < 0 || forceBackground && this.bgIndex <= 0) {
                this.bgIndex = 2;

                while (Resources.instance.probeResourceSizeOrJpg("bg" + this.bgIndex + ".png") > 0) {
                    this.bgIndex = (byte) (this.bgIndex + 1);
                }

                --this.bgIndex;
            }
        } else {
            this.bgIndex = (byte) (this.bgIndex + 1);
            if (Resources.instance.probeResourceSizeOrJpg("bg" + this.bgIndex + ".png") < 0) {
                if (this.bgIndex == 1) {
                    this.bgIndex = 1;
                } else {
                    this.bgIndex = 0;
                }
            }
        }

        if (forceBackground && this.bgIndex == 0) {
            this.bgIndex = 1;
        }

        if (this.bgIndex == 0) {
            backgroundImage = null; // no background image

            // With no background, fewer than 4 players and eliminationMode other than 1, both side
            // panels are marked open.
            if (this.eliminationMode != 1 && this.playerCount < 4 && this.bgIndex == 0) {
                leftPicturePending = true;
                rightPicturePending = true;
            }
        } else {
            // Reload the background and card images
            spriteSheet = null;
            cardBack = null;
            backgroundImage = null;
            backgroundImage = settings.loadPng("bg" + this.bgIndex + ".png", true);
            spriteSheet = settings.loadImage("/c2.png", false);
            cardBack = this.settings.loadImage("/c0.png", false);
        }

        // Recompute the layout
        layoutDeckAndPile();

        if (!settings.effectsEnabled) {
            this.showFrame(asPlayScreen);
        }
        if (settings.effectsEnabled) {
            this.fadeDirection = -2;

            for (int backw = 0; backw < 3; ++backw) {
                this.showFrame(asPlayScreen);
            }

            this.fadeDirection = 0;
            return;
        }
    }

    private final void runFrame() {
        this.frameStart = System.currentTimeMillis();

        this.repaint();
        this.serviceRepaints();

        this.updateKeyPulses();

        // Pause for the rest of a 77 ms frame.
        this.elapsed =  System.currentTimeMillis();
        long frameTime = this.elapsed - this.frameStart;
        long frameBudget = 77L;
        if (frameTime < frameBudget) {
            try {
                Thread.sleep(frameBudget - frameTime);
                return;
            } catch (Exception e) {
                return;
            }
        }

    }

    /**
     * The asPlayScreen flag selects the second branch. It shows one frame in state 2
     * with the state saved in stateToRestore and player 0's selection cleared, then restores the
     * state. Exceptions and OutOfMemoryError are swallowed so a transition frame cannot stop the
     * caller.
     */
    private void showFrame(boolean asPlayScreen) {
        if (!asPlayScreen) {
            try {
                try {
                    this.drawBackground();
                    this.runFrame();

                    try {
                        Thread.sleep(7L);
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
            }

        } else {
            short savedState = this.state;
            this.stateToRestore = this.state;
            this.state = 2;
            if (this.players != null && this.players[0] != null) {
                this.players[0].selectIndex = -1;
            }

            try {
                try {
                    this.drawBackground();
                    this.runFrame();

                    try {
                        Thread.sleep(7L);
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
            }

            this.state = savedState;
            this.stateToRestore = -1;
        }
    }
    /**
     * Returns true when a suit, held in suitChoice, or a declaration, held in closeDialogShown, is
     * pending for the current trick. Computer players may decide it here; a human gets touchBlockFrames
     * 5.
     */
    private boolean updateTrickState() {
        if (this.players == null) {
            return false;
        }
        // closingPlayer -1 means no player has declared yet.
        if (this.history != null && this.closingPlayer == -1) {
            if ((cardsThisTurn >= 4 || fourKingsRule &&
                cardsThisTurn >= 1) && closeCheckPending) {

                this.closeCheckPending = false;
                this.closeDialogShown = true;
                byte i;
                if (!fourKingsRule) {
                    // Without fourKingsRule, the last four history entries must all share the same cardState[7]
                    // for the dialog to stay open.
                    for (i = 2; i <= 4; ++i) {
                        if (this.cardState[7][this.history[this.history.length - i + 1]] != this.cardState[7][this.history[this.history.length - i]]) {
                            this.closeDialogShown = false;
                        }
                    }
                } else {
                    // With fourKingsRule, each of the last four entries must have a cardState[7] value of 8.
                    for (i = 1; i <= 4 && this.closeDialogShown; ++i) {
                        if (this.cardState[7][this.history[this.history.length - i]] == 8) continue;
                        this.closeDialogShown = false;
                    }
                }

                if (this.closeDialogShown) {
                    if (this.players[this.currentPlayer].active) {
                        this.keepTurn = false;
                        if (this.closeDialogShown && this.players[this.currentPlayer].totalValue() <= (this.randomByte((byte) 100) < 20 ? 10 : 0)) {
                            this.closingPlayer = this.currentPlayer;
                            this.keepTurn = true;
                        }
                        // The second condition also declares when the row 2 value plus points
                        // reaches exactly 120 and cardState[6] for slot 0 is 0.
                        if (this.closeDialogShown && this.players[0].totalValue() > 40 && this.players[this.currentPlayer].totalValue() < 15 && this.players[this.currentPlayer].difficulty > 2 && this.randomByte((byte) 100) < 40 || this.scores[2][this.currentPlayer] + this.players[this.currentPlayer].totalValue() == 120 && this.cardState[6][this.historyAt((byte) 0)] == 0) {
                            this.closingPlayer = this.currentPlayer;
                            this.keepTurn = true;
                        }
                        if (!this.keepTurn) {
                            this.closeDialogShown = false;
                        }
                    } else if (this.closeDialogShown) {
                        this.touchBlockFrames = 5;
                    }
                }

                if (this.keepTurn && this.players[this.currentPlayer].active) {
                    this.delay = 20;
                }
            }
            if (this.closingPlayer == -1) {
                if (this.players[this.currentPlayer].cardCount > 0 && this.cardsThisTurn > 0 && this.cardState[4][this.history[this.history.length - 1]] == 1) {

                    this.suitChoice = this.cardState[8][this.history[this.history.length - 1]];
                    if (this.suitChoice != 0 && this.players[this.currentPlayer].active) {
                        byte roll;
                        if ((roll = this.randomByte((byte) 100)) < 20 + (this.players[this.currentPlayer].difficulty > 7 ? this.players[this.currentPlayer].difficulty > 9 ? 40 : 60 : 5) && this.currentPlayer != 0 && this.currentPlayer != this.players.length - 1) {
                            this.suitChoice = this.players[this.currentPlayer + 1].suggestMove();
                        } else {
                            this.suitChoice = this.players[this.currentPlayer].suggestMove();
                        }
                        this.delay = 10;
                    }
                }
            }

            if (this.suitChoice != (byte)0 || this.closeDialogShown) {
                this.repaintFrames = 2;
            }
            if (this.autoAdvance && this.currentPlayer == 0 && this.suitChoice != (byte)0) {
                this.textPage = 1;
                this.buildText((byte)2);
            }
            if (this.autoAdvance && this.currentPlayer == 0 && this.closeDialogShown) {
                this.textPage = 1;
                this.buildText((byte)3);
            }
            if (this.suitChoice != (byte)0 || this.closeDialogShown) {
                return true;
            }
        }
        return false;
    }


	public static void sortBytes(byte[] data) {
		byte pass = 0;
		for (; pass < data.length - 1; ++pass) {
			byte i = 0;
			while (i < data.length - 1) {
				if (data[i] > data[i + 1]) {
					byte helper = data[i];
					data[i] = data[i + 1];
					data[i + 1] = helper;
				}
				++i;
			}
		}
	}

	private String[] splitLines(String text) {
		// The scratch array is sized from the text length scaled by a 16.16 fixed-point factor
		// (>> 16). The result is copied into an exact-size array at the end.
		String[] lines = new String[text.length() * this.scaleTable[5] >> 16];
		String segment = "";
		int i = 0;
		short k = 0;
		for (; k < text.length(); ++k) {
			if (text.charAt(k) != '#' && k != text.length() - 1)
				segment = new StringBuffer().append(segment).append(text.charAt(k)).toString();
			else {
				if (text.charAt(k) != '#')
					segment = new StringBuffer().append(segment).append(text.charAt(k)).toString();
				if (segment != "") {
					String[] wrapped = Resources.instance.wrapText(segment, font, this.screenWidth - this.cellWidth, true);
					for (byte j = 0; j < wrapped.length; ++j) {
						lines[i] = wrapped[j];
						++i;
					}
					segment = "";
				}
			}
		}
		String[] result = new String[i];
		for (byte j = 0; j < i; ++j)
			result[j] = lines[j];
		return result;
	}

	/**
	 * Reorders the nonzero tail of values, starting at the first nonzero index tailStart, over ten fixed
	 * steps. The (rank, k2) pair for steps 1, 2, 6 and 7 depends on shuffleId. Steps 0 and 4 both
	 * use rank = 8, and only step 0 uses k2 = 4.
	 */
	public final void arrangeSequence(byte[] values, byte shuffleId) {
		int i = 0;
		int k = 0;
		int j = 0;
		int rank = 0;
		int k2 = 0;
		int count = 0;
		boolean[] unusedFlags = new boolean[values.length];
		// values.length is the "none found" start value. Any nonzero entry lowers tailStart to its index.
		byte tailStart = (byte) values.length;
		for (k = 0; k < values.length; ++k) {
			if (values[k] == 0)
				unusedFlags[k] = false;
			else {
				if (tailStart > k)
					tailStart = (byte) k;
				unusedFlags[k] = true;
			}
		}
		byte[] valuesClone = new byte[values.length - tailStart];
		while (i < 10) {
			switch (i) {
			case 0:
				rank = 8;
				k2 = 4;
				break;
			case 2:
				if (shuffleId == 1) {
					rank = 2;
					k2 = 0;
				} else {
					rank = 5;
					k2 = 0;
				}
				break;
			case 4:
				rank = 8;
				k2 = 0;
				break;
			case 6:
				if (shuffleId == 1) {
					rank = 9;
					k2 = 0;
				} else {
					rank = 1;
					k2 = 0;
				}
				break;
			case 8:
				rank = 4;
				k2 = 0;
				break;
			case 5:
				rank = 3;
				k2 = 0;
				break;
			case 3:
				rank = 7;
				k2 = 0;
				break;
			case 1:
				if (shuffleId == 1) {
					rank = 1;
					k2 = 0;
				} else {
					rank = 9;
					k2 = 0;
				}
				break;
			case 9:
				rank = 6;
				k2 = 0;
				break;
			case 7:
				if (shuffleId == 1) {
					rank = 5;
					k2 = 0;
				} else {
					rank = 2;
					k2 = 0;
				}
			}
			// findCard returns an index still flagged as unused, or -1 when the current step has
			// no more matches. Each hit is cleared from unusedFlags so it is taken only once.
			if ((k = findCard(values, unusedFlags, tailStart, (byte) rank, (byte) k2)) != -1) {
				unusedFlags[k] = false;
				valuesClone[count] = values[k];
				++count;
				++j;
			} else {
				// move the run just collected to the front of the sequence
				if (j > 1 && i != 8 && i != 9 && count != j) {
					byte[] valuesImg = new byte[j];
					for (k = j; (byte) k > 0; --k) {
						valuesImg[k - 1] = valuesClone[count - k];
						valuesClone[count - k] = 0;
					}
					for (k2 = 0; (byte) k2 < count - j; ++k2)
						valuesClone[count - 1 - k2] = valuesClone[count - 1 - k2 - j];
					for (k2 = 0; (byte) k2 < j; ++k2)
						valuesClone[k2] = valuesImg[k2];
				}
				j = 0;
				++i;
			}
		}
		i = 0;
		while (i < valuesClone.length) {
			values[tailStart + i] = valuesClone[i];
			++i;
		}
		// If an entry has cardState[3] == 1 and its cardState[8] group matches the last history card, the
		// scan looks for another entry in that group. When one is found, the tail is shifted right
		// by one, slot tailStart - 1 is zeroed, and the method returns. This writes below tailStart, so tailStart must
		// be at least 1 here.
		for (k = tailStart; k < values.length; ++k) {
			if (this.cardState[3][values[k]] != 1
					|| this.cardState[8][this.history[this.history.length - 1]] != this.cardState[8][values[k]])
				continue;
			for (i = tailStart; i < values.length; ++i)
				if (this.cardState[8][values[i]] == this.cardState[8][values[k]]
						&& this.cardState[3][values[i]] != 1) {
					values[tailStart - 1] = values[k];
					values[k] = 0;
					for (k2 = k; (byte) k2 >= tailStart; --k2)
						values[k2] = values[k2 - 1];
					values[tailStart - 1] = 0;
					return;
				}
		}
	}

	/**
	 * Bubble sort of values by their cardState[7] key. The strict > keeps equal keys in their original
	 * order.
	 */
	public final void sortByRank(byte[] values) {
		byte i = 0;
		byte k = 0;
		for (i = 0; i < values.length - 1; ++i) {
			k = 0;
			while (k < values.length - 1) {
				if (this.cardState[7][values[k]] > this.cardState[7][values[k
						+ 1]]) {
					byte helper = values[k];
					values[k] = values[k + 1];
					values[k + 1] = helper;
				}
				++k;
			}
		}
	}

	private void savePlayerOption() {
		Resources.data[370] = 0x1F;
		Resources.data[371] = playerOption;
	}

	/**
	 * Options block: 0x1F marker at 260, the flag at 261, then the cardState dump from 262 onward.
	 */
	public final void saveOptions() {
		Resources.data[260] = 0x1F;
		this.writeRuleRows((short) (262));
		Resources.data[261] = (byte) (this.fourKingsRule ? 1 : 0);
	}

	/**
	 * For cardState rows 1 to 6, writes 0x1F, -1, and then one group per distinct nonzero value: the
	 * value, every column holding it, and -1. For example, a row with 2 in columns 3 and 5 adds 2,
	 * 3, 5, -1. Column 0 is never scanned. The return value is the offset just past the closing
	 * 0x1F.
	 */
	private short writeRuleRows(short offset) {
		byte j = 0;
		int row = 0;
		boolean[] pending = new boolean[37];
		byte col = 0;
		row = 1;
		while (row < 7) {
			for (col = 0; col < pending.length; ++col) {
				pending[col] = true;
			}
			Resources.data[offset] = 0x1F;
			Resources.data[offset + 1] = -1;
			offset = (short) (offset + 2);
			j = 1;
			while (j < 37) {
				if (pending[j] && this.cardState[row][j] == 0)
					pending[j] = false;
				if (pending[j] && this.cardState[row][j] != 0) {
					byte value = this.cardState[row][j];
					Resources.data[offset] = value;
					offset = (short) (offset + 1);
					for (col = j; col < 37; ++col) {
						if (pending[col] && this.cardState[row][col] == value) {
							pending[col] = false;
							Resources.data[offset] = col;
							offset = (short) (offset + 1);
						}
					}
					Resources.data[offset] = -1;
					offset = (short) (offset + 1);
				}
				++j;
			}
			++row;
		}
		Resources.data[offset] = 0x1F;
		return (short) (offset + 1);
	}

	private void saveGame(byte type) {
		if (type == 2) {
			short k = 120;
			int i = 0;
			final byte[] cArray = new byte[37];
			byte j = 0;
			for (j = 0; j < cArray.length; ++j) {
				cArray[j] = 0;
			}
			// i counts dead effects. That count is added to fannedCards at offset 33.
			for (j = 0; j < this.effects.length; ++j) {
				if (this.effects[j] != null)
					if (this.effects[j].toPile)
						++i;
					else
						cArray[this.effects[j].slot] = (byte) (this.effects[j].owner + 1);
			}
			j = 1;
			// Offsets 120 to 155 hold cardState row 0 for slots 1 to 36, with a live effect's player
			// index + 1 taking the place of the cardState value.
			for (k = 120; k < dataLength; ++k) {
				if (cArray[j] != 0)
					Resources.data[k] = cArray[j];
				else
					Resources.data[k] = this.cardState[0][j];
				++j;
				if (j == 37)
					break;
			}
			this.writeRuleRows((short) (160));
			for (k = 16; k < dataLength;) {
				switch (k) {
				case 16:
					Resources.data[k] = 0x1F;
					break;
				case 17:
					Resources.data[k] = playerOption;
					break;
				case 18:
					Resources.data[k] = dealer;
					break;
				case 19:
					Resources.data[k] = (byte) state;
					break;
				case 20:
					Resources.data[k] = currentPlayer;
					break;
				case 21:
					Resources.data[k] = startCell;
					break;
				case 22:
					Resources.data[k] = eliminationMode;
					break;
				case 23:
					Resources.data[k] = (byte) (turnPassed ? 1 : 0);
					break;
				case 24:
					Resources.data[k] = spriteSpeed;
					break;
				case 25:
					Resources.data[k] = lastLandedIndex;
					break;
				case 26:
					Resources.data[k] = (byte) (turnHeld ? 1 : 0);
					break;
				case 27:
					Resources.data[k] = (byte) (closeCheckPending ? 1 : 0);
					break;
				case 28:
					Resources.data[k] = (byte) (closeDialogShown ? 1 : 0);
					break;
				case 29:
					Resources.data[k] = suitChoice;
					break;
				case 30:
					Resources.data[k] = suitCardRank;
					break;
				case 31:
					Resources.data[k] = delay;
					break;
				case 32:
					Resources.data[k] = cardsThisTurn;
					break;
				case 33:
					Resources.data[k] = (byte) (fannedCards + i);
					break;
				case 35: {
					for (j = 0; k < dataLength && j < history.length; ++j) {
						Resources.data[k] = history[j];
						++k;
					}
					break;
				}
				case 50:
					for (j = 0; j < 4; ++j) {
						if (j < players.length) {
							Resources.data[k + 0] = players[j].idleTicks;
							Resources.data[k + 1] = players[j].lastCard;
							for (byte e = 0; e < effects.length; ++e) {
								if (effects[e] != null
										&& !effects[e].toPile
										&& effects[e].owner == j
										&& !effects[e].active) {
									Resources.data[k + 1] = 1;
								}
							}
							Resources.data[k + 2] = (byte) (players[j].waiting ? 1 : 0);
							Resources.data[k + 3] = (byte) (players[j].active ? 1 : 0);
						}
						k += 4;
					}
					break;
				case 70:
					Resources.data[k + 0] = players[0].scrollStart;
					Resources.data[k + 1] = players[0].scrollEnd;
					Resources.data[k + 2] = players[0].cursor;
					k += 4;
					// falls through
				case 75:
					Resources.data[k] = baseLevel;
					break;
				case 79:
					Resources.data[k] = dragColumn;
					break;
				case 80:
					Resources.data[k] = dragRow;
					break;
				case 81:
					Resources.data[k] = (byte) (fourKingsRule ? 1 : 0);
					break;
				// Values above 120 are reduced by 119 until they fit, so 250 becomes 131 and then
				// 12. Row 3 is stored as is. Both loops use scores.length as the bound.
				case 85:
					for (j = 0; j < scores.length; ++j) {
						for (byte col = 0; col < scores.length; ++col) {
							if (scores[j][col] > 120 && j != 3) {
								short score = scores[j][col];
								while (score > 120)
									score -= 120 - 1;
								Resources.data[k] = (byte) score;
							} else
								Resources.data[k] = (byte) scores[j][col];
							++k;
						}
					}
					break;
				case 105:
					Resources.data[k] = pendingDraws;
					break;
				case 106:
					Resources.data[k] = pendingTurns;
					break;
				case 107:
					Resources.data[k] = drawTarget;
					break;
				case 108:
					Resources.data[k] = reshuffleStep;
					break;
				case 109:
					Resources.data[k] = actionType;
					break;
				case 110:
					Resources.data[k] = (byte) (deckHomeX != deckX ? 1
							: 0);
				}
				if (k < 115)
					++k;
				else
					break;
			}
			for (k = 380; k < dataLength;) {
				switch (k) {
				case 380:
					Resources.data[k] = selectedCard;
					break;
				case 381:
					Resources.data[k] = (byte) (restartPending ? 1 : 0);
					break;
				case 382:
					Resources.data[k] = textPageCount;
					break;
				case 383:
					Resources.data[k] = textPageCount;
					break;
				case 384:
					Resources.data[k] = (byte) (cardPlayed ? 1 : 0);
					break;
				case 385:
					Resources.data[k] = (byte) (waitingForCard ? 1 : 0);
					break;
				case 388:
					Resources.data[k] = leftPicture;
					break;
				case 389:
					Resources.data[k] = rightPicture;
					break;
				case 390:
					Resources.data[k] = bonusLevel;
					break;
				case 392:
					Resources.data[k] = aiBonus;
					break;
				case 393:
					Resources.data[k] = opponentSide;
					break;
				}
				if (k < 395)
					++k;
				else
					break;
			}
			for (k = 406; k < dataLength;) {
				switch (k) {
				case 406:
					Resources.data[k] = playerCount;
					break;
				case 407:
					Resources.data[k] = handOrder[0];
					break;
				case 408:
					Resources.data[k] = handOrder[1];
					break;
				case 409:
					Resources.data[k] = handOrder[2];
					break;
				case 410:
					Resources.data[k] = handOrder[3];
				}
				if (k != 410)
					++k;
				else
					break;
			}
			return;
		}
	}

	/**
	 * Walks history backward from the newest card while cards share its cardState[7] key. It covers at
	 * most cardsThisTurn cards and then resets cardsThisTurn.
	 */
	private void collectMatches() {
		int k = 0;
		int j = 0;
		int i = 0;
		this.cardPlayed = false;
		if (this.cardsThisTurn == 0)
			return;
		this.selectedCard = -1;
		this.bonusLevel = this.cardsThisTurn;
		j = (byte) (history.length - 1);
		if ((this.cardState[1][this.history[j]] != 0)
				|| (this.cardState[7][this.history[j]] == 8
						&& this.cardState[2][35] == 1)) {
			for (i = j; this.cardState[7][this.history[j]] == this.cardState[7][this.history[i]]; --i) {
				if (!(j - i < this.cardsThisTurn))
					break;
				for (k = 0; k < this.cardState[1][this.history[i]]; ++k) {
					this.actionType = 1;
					// The target is the player after closingPlayer, wrapping to 0, or
					// currentPlayer when nothing is selected.
					byte target = (byte) ((this.closingPlayer > -1) ? (this.closingPlayer + 1 < this.players.length ? this.closingPlayer + 1
							: 0)
							: this.currentPlayer);
					byte card = this.chooseCardToDraw(target);
					if (card != -1)
						this.launchCard(true, card, target);
					else {
						if (this.drawTarget != target)
							this.drawTarget = target;
						++this.pendingDraws;
					}
				}
				// A card whose cardState[1] value is 5 ends the walk at once and skips the trailing
				// advance.
				if (this.cardState[1][this.history[i]] == 5) {
					if (this.closingPlayer == -1) {
						if (this.state == 4)
							++this.pendingTurns;
						else
							this.nextTurn();
					}
					this.cardsThisTurn = 0;
					return;
				}
			}
			if (this.cardState[2][this.history[j]] != 0 && this.closingPlayer == -1)
				this.nextTurn();
		} else {
			if (this.cardState[2][this.history[j]] != 0) {
				for (i = j; this.cardState[7][this.history[j]] == this.cardState[7][this.history[i]]; --i) {
					if (!(j - i < this.cardsThisTurn))
						break;
					if (this.closingPlayer == -1) {
						if (this.state == 4)
							++this.pendingTurns;
						else {
							if (this.cardState[7][this.history[j]] == this.cardState[7][this.history[i - 1]]) {
								if ((j - (i - 1) < this.cardsThisTurn)
										&& this.currentPlayer == this.players.length - 1)
									this.selectedCard = this.history[i];
							}
							this.nextTurn();
						}
					}
				}
			}
		}
		this.cardsThisTurn = 0;
	}

	/**
	 * Writes the 0x1F-marked block at 360. interfaceOn is folded into byte 362 by adding 50 to
	 * bgIndex. The buffer is then passed to writeRatings with the length 411.
	 */
	public final void saveSettings() {
		Resources.data[360] = 0x1F;
		Resources.data[361] = (byte)(this.dialogsOn ? 1 : 0);
		Resources.data[362] = (byte) (this.bgIndex + (this.interfaceOn ? 50 : 0));
		Resources.data[363] = (byte) (vibrationEnabled ? 1 : 0);
		writeRatings(Resources.data, 411);
	}

	public final void drawSlot(boolean drawCard, short screenX, short cardTopY, short cellH,
			short cardY, Graphics graphics) {
		short cardW = scrollBarWidth();
		graphics.setClip(screenX, cardTopY, cardW, cellH);
		if (cardY < this.spriteMetrics[3][14])
			cardY = (short) (this.spriteMetrics[3][14]);
		if (cardY > this.screenHeight - this.spriteMetrics[3][14] * 2)
			cardY = (short) (this.screenHeight - this.spriteMetrics[3][14] * 2);
		if (alphaEffects) {
			drawFadeRect(graphics, screenX, cardTopY, cardW, cellH, 0, 75);
		} else {
			graphics.setColor(0);
			graphics.fillRect(screenX, cardTopY, cardW, cellH);
		}
		drawSpriteNoClip((short) (screenX + 1),
				(short) (cardTopY + cellH - this.spriteMetrics[3][13]), (byte) 13,
				this.spriteSheet, this.spriteMetrics, graphics);
		drawSpriteNoClip((short) (screenX + 1), cardTopY, (byte) 14, this.spriteSheet,
				this.spriteMetrics, graphics);
		if (drawCard)
			drawSpriteNoClip((short) (screenX + 1), cardY, (byte) 6, this.spriteSheet,
					this.spriteMetrics, graphics);
	}

	private void markDirty() {
		this.restartPending = true;
		this.waitingForCard = true;
	}

	/**
	 * Applies the outcome queued by collectMatches according to actionType (1 to 4). drawTarget
	 * is cleared to -1 at the end, except on the early return.
	 */
	private void resolveMove() {
		int k = 0;
		int j = 0;
		if (this.closingPlayer != -1) {
			j = this.bonusLevel;
			this.bonusLevel = 0;
			for (byte pos = (byte) (this.history.length - 1); pos >= 0 && this.cardState[6][this.history[pos]] != 0; --pos) {
				if (!(j > 0))
					break;
				--j;
				this.bonusLevel -= this.cardState[6][this.history[pos]];
			}
		}
		if (this.actionType == 1) {
			for (k = 0; k < this.pendingDraws; ++k) {
				byte column = this.drawTarget;
				byte card = this.chooseCardToDraw(column);
				if (card == -1)
					break;
				this.launchCard(true, card, column);
			}
			for (k = 0; k < this.pendingTurns; ++k) {
				// selectedCard is set to 0 only for repeats after the first, and only when the last
				// player is current.
				if (!((k + 1 < this.pendingTurns) && this.currentPlayer == this.players.length - 1))
					;
				else
					this.selectedCard = 0;
				this.nextTurn();
			}
			this.pendingDraws = 0;
			this.pendingTurns = 0;
			if (this.closingPlayer > -1) {
				this.handleFire();
			}
			if (this.closingPlayer == -1 && this.suitChoice == 0
					&& !this.closeDialogShown) {
				if (this.hasCardsInFlight() || this.drawTarget == -1) {
					this.drawTarget = -1;
					return;
				}
				this.players[this.drawTarget].autoPlay();
			}
		}
		if (this.actionType == 2) {
			byte card = this.chooseCardToDraw(this.drawTarget);
			if (card != -1)
				this.launchCard(false, card,
						this.drawTarget);
			this.players[this.drawTarget].waiting = true;
		}
		if (this.actionType == 3) {
			byte card = this.chooseCardToDraw(this.drawTarget);
			if (card != -1)
				this.launchCard(true, card,
						this.drawTarget);
			if (this.drawTarget == 0 && this.currentPlayer == 0)
				this.players[0].refreshCursor();
		}
		if (this.actionType == 4) {
			byte card = this.chooseCardToDraw(this.drawTarget);
			if (card != -1)
				this.launchCard(false, card,
						this.drawTarget);
			this.players[this.drawTarget].waiting = true;
			if (this.cardState[3][this.history[this.history.length - 1]] == 1) {
				// nextTurn may set messages. It is put back to null if it was null before this
				// step.
				final boolean noMessages = messages == null;
				this.nextTurn();
				if (noMessages)
					messages = null;
				this.players[this.drawTarget].waiting = false;
			}
		}
		this.drawTarget = -1;
	}

	/**
	 * reshuffleStep drives the reshuffle animation: 1 resets, 2 to 5 slide pileX, and 6 and above move
	 * deckX toward deckHomeX. Cases 1, 18 and 25 finish the turn unless free slots remain.
	 */
	private void stepReshuffle() {
		int i = 0;
		int j = 0;
		if (this.reshuffleStep > 1 && this.reshuffleStep < 6) {
			++this.reshuffleStep;
			if (this.bgIndex != 0) {
				if (this.pileX > this.deckX - this.cellWidth
						- this.margin)
					this.pileX -= (this.deckX - this.cellWidth - this.margin)
							* this.scaleTable[4] >> 16;
				else
					this.pileX = (short) (this.deckX - this.cellWidth - this.margin);
			}
		}
		if (this.reshuffleStep >= 6) {
			++this.reshuffleStep;
			if (this.deckX < this.deckHomeX) {
				if (this.bgIndex == 0)
					this.deckX += (Math.abs(this.deckHomeX - this.deckX) * this.scaleTable[18
							- this.reshuffleStep]) >> 16;
				else {
					this.deckX += (this.deckX - this.cellWidth - this.margin)
							* this.scaleTable[12] >> 16;
					this.pileX = (short) (this.deckX - this.cellWidth - this.margin);
				}
			}
		}
		switch (this.reshuffleStep) {
		case 1:
			for (i = 0; i < this.history.length - 1; ++i) {
				this.history[i] = 0;
			}
			for (j = 0; j < this.players.length; ++j) {
				this.players[j].idleTicks = 0;
			}
			for (j = 1; j < this.cardState[0].length; ++j) {
				if (this.cardState[0][j] == 5
						&& j != this.history[this.history.length - 1])
					this.cardState[0][j] = 0;
			}
			this.reshuffleStep = 2;
			this.fannedCards = 1;
			this.deckX -= this.cellWidth + this.margin;
			if (this.bgIndex == 0) {
				this.pileX = (short) (-this.cellWidth * 4);
				this.deckX = this.pileHomeX;
			}
			countDeckCards();
			if (deckCount >= 1)
				return;
			break;
		case 7:
			if (this.bgIndex == 0)
				this.pileX = this.pileHomeX;
			return;
		case 18:
			if (deckCount >= 2)
				return;
			break;
		case 25:
			break;
		default:
			return;
		}
		this.deckX = this.deckHomeX;
		if (this.bgIndex == 0) {
			this.pileX = this.pileHomeX;
		} else
			this.pileX = (short) (this.deckX - this.cellWidth
					- this.margin);
		this.resolveMove();
		this.reshuffleStep = 0;
		this.state = 2;
	}


	public final void buildText(byte mode) {
		if (closingPlayer != -1) {
			return;
		}
		if (hintTexts == null) {
			return;
		}
		String newText = "";
		byte drawCount = 0;
		byte skipCount = 0;
		int index = 0;
		if (mode == 10) {
			newText = hintTexts[11][0];
			newText = newText + hintTexts[0][5];
			newText = newText + hintTexts[0][0] + hintTexts[0][5];
			if (eliminationMode == 1) {
				newText = newText + hintTexts[12][0];
			} else {
				newText = newText + hintTexts[13][0];
			}
			newText = newText + hintTexts[0][5];
			if (screenWidth > 170) {
				newText = newText + hintTexts[0][0] + hintTexts[0][5];
			}
			newText = newText + hintTexts[14][0];
		} else if (((players[0].cardCount != 0) && (players[0].cards[players[0].cards.length - 1] != 0)) || (cardState[3][historyAt((byte) 0)] != 0)) {
			if (selectedCard > -1) {
				if (selectedCard > 0) {
					byte card = selectedCard;
					String cardText = newText + hintTexts[0][6] + hintTexts[2][cardState[7][card] - 1]
							+ hintTexts[1][cardState[8][card] - 1] + hintTexts[0][6];
					cardText = cardText + hintTexts[0][5];
				}
				newText = hintTexts[4][0];
			} else {
				byte i = historyAt((byte) 0);
				if (mode == 0) {
					// 100 marks that no single leading card is named
					if ((cardState[1][i] != 0) || (cardState[2][i] != 0)) {
						i = 100;
					}
					if ((i != 100) && (cardState[7][i] == 8)) {
						byte j = 1;
						// Skips recent cards whose cardState[1] and cardState[2] are both zero and
						// takes drawCount and skipCount from the first card that has either.
						while ((j < cardsThisTurn) && (cardState[7][i] == 8) && cardPlayed) {
							byte playedCard = historyAt(j);
							if ((cardState[1][playedCard] == 0) && (cardState[2][playedCard] == 0)) {
								j++;
								continue;
							}
							newText = newText + hintTexts[0][6] + hintTexts[2][cardState[7][playedCard] - 1]
									+ hintTexts[1][cardState[8][playedCard] - 1] + hintTexts[0][6];
							newText = newText + hintTexts[0][2] + hintTexts[0][0];
							drawCount = cardState[1][playedCard];
							skipCount = cardState[2][playedCard];
							break;
						}
					} else if (i == 100) {
						for (byte j = 0; (j < cardsThisTurn) && cardPlayed; j++) {
							byte playedCard = historyAt(j);
							newText = newText + hintTexts[0][6] + hintTexts[2][cardState[7][playedCard] - 1]
									+ hintTexts[1][cardState[8][playedCard] - 1] + hintTexts[0][6];
							// Adds this card's cardState[1] to drawCount; cardState[2] is added to skipCount only
							// while the running drawCount is zero or skipCount is still zero.
							if (((drawCount += cardState[1][playedCard]) == 0) || (skipCount == 0)) {
								skipCount += cardState[2][playedCard];
							}
							// Stops at the last counted card or when the next card's cardState[7]
							// differs, so only the leading run with equal cardState[7] is listed.
							if ((cardState[7][playedCard] != cardState[7][historyAt((byte) (j + 1))]) || (j >= cardsThisTurn - 1)) {
								newText = newText + hintTexts[0][2] + hintTexts[0][5];
								break;
							}
							newText = newText + hintTexts[0][1] + hintTexts[0][0];
						}
					}
					byte first = historyAt((byte) 0);

					if ((drawCount == 0) && (skipCount == 0)) {
						players[currentPlayer].refreshCursor();
						if (!players[currentPlayer].skipped) {
							newText = newText + hintTexts[5][0];
							newText = newText + hintTexts[0][0];
							newText = newText + hintTexts[5][1];
						} else {
							newText = newText + hintTexts[6][0];
							newText = newText + hintTexts[0][5];
							newText = newText + hintTexts[0][6];
							newText = newText + hintTexts[2][(cardState[7][first] - 1)];
							newText = newText + hintTexts[0][6];
							if (!players[currentPlayer].waiting) {
								newText = newText + hintTexts[6][1];
								newText = newText + hintTexts[0][0];
								newText = newText + hintTexts[0][6];
								newText = newText + hintTexts[1][(cardState[8][first] - 1)];
								newText = newText + hintTexts[0][6];
								newText = newText + hintTexts[6][1];
								newText = newText + hintTexts[0][0];
							}
							// Skips the suffix when cardState[4][6] is 1 and the card's cardState[7]
							// is 6, or when cardState[4][6] is not 1 and cardState[7] is 7.
							if (((cardState[4][6] != 1) || (cardState[7][first] != 6)) && ((cardState[4][6] == 1) || (cardState[7][first] != 7))) {
								newText = newText + (cardState[4][6] == 1 ? hintTexts[6][2] : hintTexts[6][4]);
								newText = newText + hintTexts[0][0];
							}
							newText = newText + hintTexts[6][3];
						}
					} else {
						if (drawCount > 0) {
							newText = newText + hintTexts[3][0];
							newText = newText + hintTexts[0][0];
							newText = newText + drawCount;
							newText = newText + hintTexts[0][0];
							if (drawCount == 1) {
								newText = newText + hintTexts[3][1];
							} else if (drawCount < 5) {
								newText = newText + hintTexts[3][2];
							} else if (drawCount >= 5) {
								newText = newText + hintTexts[3][3];
							}
						}
						if (skipCount != 0) {
							if (drawCount > 0) {
								newText = newText + hintTexts[0][3];
							}
							newText = newText + hintTexts[0][5];
							newText = newText + hintTexts[4][0];
							if (skipCount > 0) {
								newText = newText + hintTexts[0][0];
								newText = newText + skipCount;
								newText = newText + hintTexts[0][0];
								if (skipCount == 1) {
									newText = newText + hintTexts[4][1];
								} else if (skipCount > 1) {
									newText = newText + hintTexts[4][2];
								}
							}
						} else if (drawCount == 0) {
							byte card = historyAt((byte) 0);
							if (drawCount > 0) {
								newText = newText + hintTexts[0][5];
								if (spriteMetrics[4][4] != 31) {
									newText = newText + hintTexts[0][0];
									newText = newText + hintTexts[0][5];
								}
							}
							newText = newText + hintTexts[6][0];
							newText = newText + hintTexts[0][5];
							newText = newText + hintTexts[0][6];
							newText = newText + hintTexts[2][(cardState[7][card] - 1)];
							newText = newText + hintTexts[0][6];
							if (!players[currentPlayer].waiting) {
								newText = newText + hintTexts[6][1];
								newText = newText + hintTexts[0][0];
								newText = newText + hintTexts[0][6];
								newText = newText + hintTexts[1][(cardState[8][card] - 1)];
								newText = newText + hintTexts[0][6];
								newText = newText + hintTexts[6][1];
							}
							if (((cardState[4][6] != 1) || (cardState[7][card] != 6)) && ((cardState[4][6] == 1) || (cardState[7][card] != 7))) {
								newText = newText + (cardState[4][6] == 1 ? hintTexts[6][2] : hintTexts[6][4]);
								newText = newText + hintTexts[0][0];
							}
							newText = newText + hintTexts[0][0];
							newText = newText + hintTexts[6][3];
						}
					}
				} else if ((mode != 1) && (mode != 2)) {
					if (mode == 3) {
						// The loop has no count bound; it stops only at the first recent card
						// whose cardState[7] differs from the leading card's, so it relies on
						// historyAt returning such a card before the indices run out.
						for (byte j = 0; cardState[7][historyAt(j)] == cardState[7][historyAt((byte) 0)]; j++) {
							byte playedCard = historyAt(j);
							if (newText != "") {
								newText = newText + hintTexts[0][3];
								newText = newText + hintTexts[0][0];
							}
							newText = newText + hintTexts[0][6];
							newText = newText + hintTexts[2][(cardState[7][playedCard] - 1)];
							newText = newText + hintTexts[1][(cardState[8][playedCard] - 1)];
							newText = newText + hintTexts[0][6];
						}
						newText = newText + hintTexts[0][2];
						newText = newText + hintTexts[0][5];
						newText = newText + hintTexts[8][0];
					}
				} else {
					byte playedCard = historyAt((byte) 0);
					if ((cardState[3][playedCard] != 0) || ((cardState[4][playedCard] != 0) && cardPlayed)) {
						newText = newText + hintTexts[0][6];
						newText = newText + hintTexts[2][(cardState[7][playedCard] - 1)];
						newText = newText + hintTexts[1][(cardState[8][playedCard] - 1)];
						newText = newText + hintTexts[0][6];
						newText = newText + hintTexts[0][2];
						newText = newText + hintTexts[0][5];
					}
					players[0].refreshCursor();
					if ((cardState[4][playedCard] == 1) && cardPlayed) {
						if ((players[0].skipped) && (mode != 2)) {
							newText = newText + hintTexts[0][5];
							newText = newText + hintTexts[6][0];
							newText = newText + hintTexts[0][5];
							newText = newText + hintTexts[0][6];
							newText = newText + hintTexts[2][(cardState[7][playedCard] - 1)];
							newText = newText + hintTexts[0][6];
							newText = newText + hintTexts[0][0];
							newText = newText + hintTexts[5][3];
							newText = newText + hintTexts[0][0];
							newText = newText + hintTexts[5][2];
						} else {
							newText = newText + hintTexts[9][0];
						}
					} else {
						if (cardState[3][playedCard] == 1) {
							newText = newText + hintTexts[7][0];
						}
						if (cardState[3][playedCard] == 1) {
							newText = newText + hintTexts[0][5];
							if (screenWidth >= 170) {
								newText = newText + hintTexts[0][0];
								newText = newText + hintTexts[0][5];
							}
						}
						if (!players[0].skipped) {
							newText = newText + hintTexts[5][0];
							newText = newText + hintTexts[0][0];
							if ((players[currentPlayer].waiting) && ((cardState[3][playedCard] != 1) || (!cardPlayed)) && ((dealer <= -1) || (currentPlayer != 0) || (cardState[3][historyAt((byte) 0)] != 1))) {
								newText = newText + hintTexts[5][2];
							} else {
								newText = newText + hintTexts[5][1];
							}
						} else {
							newText = newText + hintTexts[6][0];
							newText = newText + hintTexts[0][5];
							newText = newText + hintTexts[0][6];
							newText = newText + hintTexts[2][(cardState[7][playedCard] - 1)];
							newText = newText + hintTexts[0][6];

							if ((players[currentPlayer].lastCard == 0) || ((dealer > -1) && (currentPlayer == 0) && (cardState[3][historyAt((byte) 0)] == 1))) {
								newText = newText + hintTexts[6][1];
								newText = newText + hintTexts[0][0];
								newText = newText + hintTexts[0][6];
								newText = newText + hintTexts[1][(cardState[8][playedCard] - 1)];
								newText = newText + hintTexts[0][6];
								if (((cardState[4][6] != 1) || (cardState[7][playedCard] != 6)) && ((cardState[4][6] == 1) || (cardState[7][playedCard] != 7))) {
									newText = newText + hintTexts[6][1];
									newText = newText + hintTexts[0][0];
									newText = newText + (cardState[4][6] == 1 ? hintTexts[6][2] : hintTexts[6][4]);
								}
							}
							if ((players[currentPlayer].waiting) && ((cardState[3][playedCard] != 1) || (!cardPlayed)) && ((dealer <= -1) || (currentPlayer != 0) || (cardState[3][historyAt((byte) 0)] != 1))) {
								newText = newText + hintTexts[0][0];
								newText = newText + hintTexts[5][3];
								newText = newText + hintTexts[0][0];
								newText = newText + hintTexts[5][2];
							} else {
								newText = newText + hintTexts[0][0];
								newText = newText + hintTexts[6][3];
							}
						}
					}
				}
			}
		} else {
			newText = hintTexts[10][0];
		}

		// Appends the closing text only when cards are in play, no card on the pile has a nonzero
		// cardState[3] entry, and either the current player's hand is empty or closingPlayer is set.
		if ((((players[0].cardCount != 0) && (players[0].cards[players[0].cards.length - 1] != 0)) || (cardState[3][historyAt((byte) 0)] != 0)) && ((players[currentPlayer].cardCount == 0) || (closingPlayer != -1)) && (cardState[3][historyAt((byte) 0)] == 0)) {
			if (newText != "") {
				newText = newText + hintTexts[0][5];
				newText = newText + hintTexts[0][0];
				newText = newText + hintTexts[0][5];
			}
			newText = newText + hintTexts[10][0];
		}
		popupText = newText;
		if (messages == null) {
			messages = new String[1];
			messages[0] = "!";
		}
		textReady = true;
	}

	private void layoutDeckAndPile() {
		deckY = (short) (screenHeight - cellHeight * 2 - 3 * margin - borderWidth - (margin >> 1));
		pileY = deckY;

		if (bgIndex == 0) {
			pileX = (short) (margin >> 1);
			// With bgIndex 0 the two panels sit at opposite edges, half a border in; otherwise
			// deckX is at 5/8 of the width, e.g. 120 + 30 = 150 for a width of 240, and
			// pileX one cell and one border to its left.
			deckX = (short) (screenWidth - cellWidth - (margin >> 1));
		} else {
			deckX = (short) ((screenWidth >> 1) + (screenWidth >> 3));
			pileX = (short) (deckX - cellWidth - margin);
		}

		pileHomeX = pileX;
		deckHomeX = deckX;
	}

	/**
	 * Uses the first free slot. If every slot is busy, nothing happens and deckCount is unchanged.
	 * An out-of-range player index returns before anything is changed.
	 */
	public final void launchCard(boolean faceUp, byte cardIndex, byte playerIndex) {
		for (byte slot = 0; slot < effects.length; slot++) {
			if (effects[slot] == null) {
				if (playerIndex >= players.length) {
					return;
				}
				// The card starts at deckX, one card height above MESSAGE_SIZE, and flies to
				// the player's target position.
				effects[slot] = new MoveEffect(faceUp, deckX, (short) (deckY - CardPile.smoothedValue()),
						players[playerIndex].calcLeftOffset(), players[playerIndex].calcTopOffset(), cardIndex, spriteSpeed,
						playerIndex, this, true, false);
				if (cardState[0][cardIndex] != (byte) (playerIndex + 1)) {
					cardState[0][cardIndex] = (byte) (playerIndex + 1);
				}
				deckCount--;
				return;
			}
		}
	}

	/**
	 * Counts field entries 1 to 36 that have no owner, plus cards still in flight whose slot
	 * is positive, so cards being dealt are still counted.
	 */
	public final void countDeckCards() {
		deckCount = 0;
		for (byte i = 1; i < 37; i++) {
			if (cardState[0][i] == 0) {
				deckCount++;
			}
		}

		for (byte j = 0; j < effects.length; j++) {
			if ((effects[j] != null) && (!effects[j].toPile) && (effects[j].slot > 0)) {
				deckCount++;
			}
		}
	}

	public final void paintBackground(Graphics graphics, byte mode) {
		if ((introTimer < introDuration) && (introTimer != 0) && alphaEffects) {
			return;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (backgroundImage != null) {
			if (mode == 10) {
				graphics.drawImage(backgroundImage, 0, 0, 20);
			} else {
				// A backgroundImage smaller than the screen is centred on black so no stale pixels show
				// around it.
				if ((backgroundImage.getWidth() < screenWidth)
						|| (backgroundImage.getHeight() < screenHeight)) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
				}
				graphics.drawImage(backgroundImage,
						(screenWidth >> 1) - (backgroundImage.getWidth() >> 1),
						(screenHeight >> 1) - (backgroundImage.getHeight() >> 1), 20);
			}
		} else {
			graphics.setColor(0x17610a);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}

		if (fadeDirection != 0) {
			if (settings.effectsEnabled) {
				if (Math.abs(fadeDirection) > 1) {
					if (fadeDirection < 0) {
						fadeLevel = 255;
					} else {
						fadeLevel = 0;
					}
					fadeDirection = 1 * (fadeDirection < 0 ? -1 : 1);
				}
				fadeLevel += 60 * fadeDirection;
				if (fadeLevel >= 255) {
					fadeLevel = 255;
					fadeDirection = 0;
				}
				if (fadeLevel <= 0) {
					fadeLevel = 0;
					fadeDirection = 0;
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawFadeRect(graphics, 0, 0, screenWidth, screenHeight, 0, fadeLevel);
			} else {
				fadeDirection = 0;
				return;
			}
		}
	}

	public final void paintBanner(Graphics graphics, byte mode) {
		if ((!alphaEffects) && (introTimer > 0)) {
			introTimer = introDuration;
		}
		if (introTimer < introDuration) {
			return;
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		if ((mode == 0) && (menu.sideImage != null)) {
			graphics.drawImage(menu.sideImage,
					menu.extraOffset == 0 ? (screenWidth - menu.sideImage.getWidth())
					: 0, screenHeight - menu.sideImage.getHeight(), 20);
		}

		if ((mode == 0) && (bannerTween != null)) {
			Settings.step(bannerTween);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if (settings.effectsEnabled) {
				drawFadeRect(graphics, 0, screenHeight + bannerTween[0]
						- bannerImage.getHeight(), screenWidth, bannerImage.getHeight(),
						0xffff00, 75);
			}
			graphics.drawImage(bannerImage, (screenWidth >> 1) - (bannerImage.getWidth() >> 1),
					screenHeight + bannerTween[0] - bannerImage.getHeight(), 20);
		}
	}

	private final void detectPointer() {
		touchInput = (hasPointerEvents()) && (hasPointerMotionEvents());
	}

	private void loadMenuButton() {
		menuButtonImages = new Image[1];
		for (int i = 0; i < 1; i++) {
			{
				try {
					menuButtonImages[0] = Resources.loadImageWithFallback("p" + 0
							+ ".png");
				} catch (Exception e) {
				}
			}
		}
	}

	private void clearKeyPulses() {

		if (zeroKeyPulse == 1) {
			zeroKeyPulse = 0;
		}
		if (upKeyPulse == 1) {
			upKeyPulse = 0;
		}
		if (downKeyPulse == 1) {
			downKeyPulse = 0;
		}
		if (leftSoftKeyPulse == 1) {
			leftSoftKeyPulse = 0;
		}
		if (rightSoftKeyPulse == 1) {
			rightSoftKeyPulse = 0;
		}
		if (leftKeyPulse == 1) {
			leftKeyPulse = 0;
		}
		if (rightKeyPulse == 1) {
			rightKeyPulse = 0;
		}
		if (starKeyPulse == 1) {
			starKeyPulse = 0;
		}
	}

	final void clearOverlayText() {
		short i = 0;
		short j = 0;
		try {
			i = j = spriteMetrics[3][10];
		} catch (Exception e) {
		}

		try {
			IntroScreen.setArea(i, screenHeight - i - j);
		} catch (Exception e) {
		}

		IntroScreen.setContent(null);
	}

	final void clearOverlayImage() {
		short i = 0;
		short j = 0;
		try {
			i = j = spriteMetrics[3][10];
		} catch (Exception e) {
		}
		try {
			IntroScreen.setArea(i, screenHeight - i - j);
		} catch (Exception e) {
		}

		IntroScreen.setImage((Image) null);
	}

	public final short scrollBarWidth() {
		return (short) (screenWidth - (screenWidth
				- spriteMetrics[2][6] - 1));
	}

	private static boolean charsEqualIgnoreCase(char a, char b,
			boolean ignoreCase) {
		if (a == b) {
			return true;
		} else if (ignoreCase) {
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

	private final void checkAltArt() {
		altArt = false;
		try {
			byte data[];
			if ((((data = Resources.instance.loadResource("nostrp.png", -1)).length) > 0) && (data[0] != 0) && (data[0] > 32)) {
				altArt = true;
			}
		} catch (Exception e) {
		}
		if ((altArt) && (bgIndex == 0)) {
			bgIndex = 1;
		}
	}

	final void drawFadeRect(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
		// With transparency on the fill goes through fillTranslucentRect at the given alpha,
		// otherwise an opaque rectangle is drawn.
		if (settings.effectsEnabled) {
			GameCanvas.fillTranslucentRect(graphics, x, y, width, height, color, alpha);
			return;
		}
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	final void startGame() {
		Display.getDisplay(NET_Lizard.instance).setCurrent(this);
		thread.start();
	}

	public final void hideNotify() {
		stopMusic();
		super.hideNotify();
	}

	static final String MENU_DEPLOY(int i) {
		initStatics();
		return Settings.formatDate(ratingDates[i + 1]);
	}

	static final int FLIP_ITEMS(int i) {
		initStatics();
		return ratings[i];
	}

	protected final void keyPressed(int keyCode) {
		int key = GameCanvas.identity(keyCode);
		if (Engine.handleKey(key)) {
			return;
		}
		if (IntroScreen.handleKey(key)) {
			return;
		}
		mapKey(key);
	}

	private void mapKey(int key) {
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

		if ((key != KEY_STAR) && (key != defaultKey)
				&& (key != KEY_NUM0)) {
			repeatPress = true;
			singlePress = false;
		} else {
			singlePress = true;
			repeatPress = false;
		}
		keyHandled = false;
		pendingKey = key;
	}

	protected final void keyReleased(int keyCode) {
		GameCanvas.identity(keyCode);
		if (Engine.handleRelease()) {
			return;
		}
		if (IntroScreen.handleRelease()) {
			return;
		}
		releaseKey();
	}

	private void releaseKey() {
		if (keyHandled) {
			pendingKey = 0;
			return;
		}
		releasePending = true;
	}


    private final void handleKey() {
        if (pendingKey != 0 && actionPending) {
            actionPending = false;
            return;
        }
        keyHandled = true;
        int key4 = 0;
        int key6 = 0;
        int key2 = 0;
        int key8 = 0;
        int keyPound = 0;
        int key5 = 0;
        int keyStar = 0;
        int key7 = 0;
        int key9 = 0;
        int key3 = 0;
        int key1 = 0;
        int key0 = 0;
        switch (pendingKey) {
            case KEY_POUND:
                keyPound = 1;
                break;
            case KEY_STAR:
                keyStar = 1;
                break;
            case KEY_NUM0:
                key0 = 1;
                break;
            case KEY_NUM1:
                key1 = 1;
                break;
            case KEY_NUM2:
                key2 = 1;
                break;
            case KEY_NUM3:
                key3 = 1;
                break;
            case KEY_NUM4:
                key4 = 1;
                break;
            case KEY_NUM5:
                key5 = 1;
                break;
            case KEY_NUM6:
                key6 = 1;
                break;
            case KEY_NUM7:
                key7 = 1;
                break;
            case KEY_NUM8:
                key8 = 1;
                break;
            case KEY_NUM9:
                key9 = 1;
                break;
            default:
                break;
        }
        // While bgIndex is positive, star toggles interfaceOn only if no menu is open. Otherwise
        // star toggles tableHidden in state 2 while not debugMode, and any other key turns
        // tableHidden off.
        if (bgIndex > 0) {
            if (keyStar != 0 && menu == null) {
                interfaceOn = !interfaceOn;
                showFrame(false);
            }
        } else if (keyStar != 0 && state == 2 && !debugMode) {
            tableHidden = !tableHidden;
        } else if (tableHidden) {
            tableHidden = false;
        }
        if (key0 != 0 && menu == null) {
            cycleBackground("strip_on_of", false);
        }
        if (alphaEffects && introTimer < introDuration && introTimer != 0) {
            return;
        }
        // During state 2, keys are ignored while repaintFrames is above zero. They are also ignored
        // while the screen is blocked and cards are in flight, unless cardState[3] holds 1 at the index
        // historyAt gives. In those cases the sequence and per-key handlers below never run.
        if (keyPound == 0 && (state == 2 && dialogsOn && hasCardsInFlight() && cardState[3][historyAt((byte) 0)] != 1 || state == 2 && repaintFrames > 0)) {
            return;
        }
        if (menu != null) {
            // Key sequences #-2-5 and #-8-5 switch debugMode off and on; any other key resets the sequence.
            byte previousOffSequence = debugOffSequence;
            byte previousOnSequence = debugOnSequence;
            if (menu.state == 30 && menu.message == "cr") {
                if (debugOffSequence == -1) {
                    debugOffSequence = 0;
                }
                if (debugOnSequence == -1) {
                    debugOnSequence = 0;
                }
            }
            if (debugOffSequence == 0 && keyPound != 0) {
                debugOffSequence = 1;
            }
            if (debugOffSequence == 1 && key2 != 0) {
                debugOffSequence = 2;
            }
            if (debugOffSequence == 2 && key5 != 0) {
                debugOffSequence = -1;
                debugMode = false;
                avatarSelection = true;
            }
            if (debugOnSequence == 0 && keyPound != 0) {
                debugOnSequence = 1;
            }
            if (debugOnSequence == 1 && key8 != 0) {
                debugOnSequence = 2;
            }
            if (debugOnSequence == 2 && key5 != 0) {
                debugOnSequence = -1;
                debugMode = true;
                avatarSelection = false;
            }
            if (previousOffSequence == debugOffSequence) {
                debugOffSequence = -1;
            }
            if (previousOnSequence == debugOnSequence) {
                debugOnSequence = -1;
            }
        }
        if (key0 != 0) {
            handleKeyDeal();
        }
        if (key1 != 0) {
            handleKeyLeft();
        }
        if (key3 != 0) {
            handleKeyRight();
        }
        if (key7 != 0) {
            handleKeyClose();
        }
        if (key9 != 0) {
            handleKeyLevel();
        }
        if (keyStar != 0) {
            toggleHandsFaceUp();
        }
        if (keyPound != 0) {
            handlePound();
        }
        if (key6 != 0) {
            handleRight();
        }
        if (key4 != 0) {
            handleLeft();
        }
        if (key2 != 0) {
            handleUp();
        }
        if (key8 != 0) {
            handleDown();
        }
        if (key5 != 0) {
            handleFire();
        }
    }

    /**
     * pendingKey is cleared only when releasePending is set. Otherwise the same key stays pending
     * and is handled again on the next call.
     */
    private final void handleQueuedKey() {
        handleKey();
        if (releasePending) {
            pendingKey = 0;
            releasePending = false;
        }
    }

    static final int four() {
        return 4;
    }

    public static final void playMenuMusic() {
        startMusic(menuTrack, true);
    }

    /**
     * Labels for this lookup start at index 20 of texts, so id 0 reads texts[20] and id 1
     * reads texts[21].
     */
    static final String getString(int id) {
        return texts[20 + id];
    }

    /**
     * Runs once at the end of every painted frame, so tap and release flags last for exactly one
     * frame. pointerTracked survives only when no release was seen, and pointerDown is cleared only
     * once releaseReady is set.
     */
    private static void resetFlags() {
        instance.updateHitZones();
        if (justReleased) {
            pointerTracked = false;
        }
        justPressed = false;
        justReleased = false;
        pressCancelled = true;
        if (releaseReady) {
            pointerDown = false;
        }
    }

    public final void paint(Graphics g) {
        if (showTitle) {
            return;
        }
        try {
            // A negative bufferMode means "not decided yet". The choice is made once, and an
            // off-screen image is used only when isFlyBuild asks for it and the platform does
            // not already double buffer.
            if (bufferMode < 0) {
                bufferMode = 0;
                if (isFlyBuild() && !isDoubleBuffered()) {
                    bufferMode = 1;
                }
            }
            if (bufferMode > 0) {
                if (backBuffer == null) {
                    backBuffer = Image.createImage(screenWidth, screenHeight);
                }
                if (bufferGraphics == null) {
                    bufferGraphics = backBuffer.getGraphics();
                }
                paintBuffered(bufferGraphics);
                g.drawImage(backBuffer, 0, 0, 20);
                return;
            }
            paintBuffered(g);
        } catch (Exception ignored) {
        }
    }

    private void paintBuffered(Graphics g) {
        if (showTitle) {
            return;
        }
        if (settings != null) {
            settings.canvasGraphics = g;
        }
        paintScreen(g);
        // A second state may be painted on top of the current one.
        if (stateToRestore != -1) {
            short savedState = state;
            touchBlockFrames = 2;
            state = stateToRestore;
            paintScreen(g);
            state = savedState;
        }
        resetFlags();
    }

    private void paintScreen(Graphics g) {
        if (Engine.drawOverlay(g)) {
            return;
        }
        if (IntroScreen.drawIntro(g)) {
            return;
        }
        // This branch returns before anything else is drawn while dimming is set. It only fades
        // the whole screen when fading is enabled.
        CardPile.dirty = true;
        if (dimming) {
            if (settings.effectsEnabled) {
                drawFadeRect(g, 0, 0, screenWidth, screenHeight, 0, 50);
            }
            return;
        }
        if (actionPending) {
            return;
        }
        if (introTimer < introDuration && introTimer > 0) {
            introTimer++;
        }
        if (closingPlayer < -50 && isPointerIn(0, 0, screenWidth, screenHeight)) {
            leftSoftKeyPulse = 1;
        }
        switch (state) {
            case -1:
                try {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // While splashWidth is below the screen width, the loading view is shown. It
                    // places the logo at 3/8 of the height, the box image at 7/8, and the bar at
                    // 15/16. Once splashWidth reaches the width, only the centred logo and the
                    // optional message remain.
                    if (splashWidth < screenWidth) {
                        g.drawImage(logoImage, (screenWidth >> 1) - (logoImage.getWidth() >> 1), (screenHeight >> 3) * 3 - (logoImage.getHeight() >> 1), 20);
                        g.drawImage(loadingImage, (screenWidth >> 1) - (loadingImage.getWidth() >> 1), screenHeight - (screenHeight >> 3) - (loadingImage.getHeight() >> 1), 20);
                        int fromRed = 0;
                        int fromGreen = 0;
                        int fromBlue = 0;
                        int toRed = 0;
                        int toGreen = 0;
                        int toBlue = 0;
                        g.setColor(185, 185, 185);
                        // The solid middle part is 1.5 times splashWidth wide, so it starts 3/4 of
                        // splashWidth left of centre. The faded columns begin splashWidth / 2 either
                        // side of centre, overlapping its ends.
                        g.fillRect((screenWidth >> 1) - (splashWidth >> 1) - (splashWidth >> 2), screenHeight - (screenHeight >> 4), splashWidth + (splashWidth >> 1), fontMode <= 3 ? 1 : 2);
                        // Progress bar edges fade out towards both sides.
                        int stepRed = 640 / splashWidth;
                        int stepGreen = 640 / splashWidth;
                        int stepBlue = 640 / splashWidth;
                        int red = 740;
                        int green = 740;
                        int blue = 740;
                        for (short i = 0; i < splashWidth; i++) {
                            red -= stepRed;
                            green -= stepGreen;
                            blue -= stepBlue;
                            g.setColor(red >> 2, green >> 2, blue >> 2);
                            g.fillRect((screenWidth >> 1) - (splashWidth >> 1) - i - 1, screenHeight - (screenHeight >> 4), 1, fontMode <= 3 ? 1 : 2);
                            g.fillRect((screenWidth >> 1) + (splashWidth >> 1) + i, screenHeight - (screenHeight >> 4), 1, fontMode <= 3 ? 1 : 2);
                        }
                    } else {
                        g.drawImage(logoImage, (screenWidth >> 1) - (logoImage.getWidth() >> 1), (screenHeight >> 1) - (logoImage.getHeight() >> 1), 20);
                        if (message.length() > 0) {
                            // A tap anywhere clears the message, so from the next frame it is no
                            // longer drawn. It is also drawn only while blinkCounter is 5 or less.
                            if (isTapped(0, 0, screenWidth, screenHeight)) {
                                message = "";
                            }
                            if (blinkCounter <= 5) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                int textY = screenHeight / 3 * 2;
                                int padding = fontMode * 2;
                                int textHeight = font.getHeight() - font.ascent;
                                drawFadeRect(g, 0, textY - (textHeight >> 1) - padding, screenWidth, textHeight + padding * 2, 0, 120);
                                font.drawString(g, message, (screenWidth >> 1) - (font.stringWidth(message) >> 1), textY - (textHeight >> 1), 20);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                return;
            case 0:
            case 10:
                try {
                    if (state == 10 && messages != null) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        if (settings.effectsEnabled) {
                            drawFadeRect(g, 0, 0, screenWidth, screenHeight, 0, 5);
                        }
                        drawTextPage(g);
                        return;
                    }
                    if (menu != null) {
                        menu.paint(g);
                        if (menu.menuKind.equals("st0")) {
                            drawMenuButton(g);
                        }
                        break;
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 1:
                try {
                    if (loadProgress >= 0) {
                        short topHeight = (short) (screenHeight - spriteMetrics[3][6] - margin * 2 >> 1);
                        short segmentCount = (short) ((screenWidth - spriteMetrics[2][6]) * scaleTable[spriteMetrics[2][6] + borderWidth] >> 16);
                        short barX = (short) (screenWidth - (spriteMetrics[2][6] + borderWidth) * segmentCount >> 1);
                        byte bottomGap = (byte) (screenHeight - topHeight * 2 - margin * 2 - spriteMetrics[3][6]);
                        if (loadProgress == 0) {
                            drawDefaultPanel((short) 0, (short) 0, (short) screenWidth, (short) screenHeight, g);
                            drawDefaultPanel((short) 0, (short) 0, (short) screenWidth, topHeight, g);
                            drawDefaultPanel((short) 0, (short) (screenHeight - topHeight - bottomGap), (short) screenWidth, (short) (topHeight + bottomGap), g);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            if (settings.effectsEnabled) {
                                drawFadeRect(g, 0, (short) (screenHeight - topHeight - bottomGap), (short) screenWidth, (short) (topHeight - bottomGap), 0, 65);
                            }
                            if (settings.effectsEnabled) {
                                drawFadeRect(g, 0, 0, (short) screenWidth, topHeight, 0, 65);
                            }
                            String[][] strs = labels;
                            short titleY = (short) (topHeight - (topHeight * scaleTable[3] >> 16));
                            short titleX = (short) ((screenWidth >> 1) - (font.stringWidth(strs[0][0]) >> 1));
                            g.setClip(0, 0, screenWidth, screenHeight);
                            font.drawString(g, strs[0][0], titleX, titleY, 20);
                            drawSpriteNoClip((short) (titleX - (margin * 2 + spriteMetrics[2][16])), (short) (titleY + (font.getHeight() + font.ascent >> 1) + (spriteMetrics[3][16] >> 1) - spriteMetrics[3][16]), (byte) 16, spriteSheet, spriteMetrics, g);
                            drawSpriteNoClip((short) (screenWidth - (titleX - margin * 2)), (short) (titleY + (font.getHeight() + font.ascent >> 1) + (spriteMetrics[3][15] >> 1) - spriteMetrics[3][15]), (byte) 15, spriteSheet, spriteMetrics, g);
                            short progressX = (short) ((screenWidth >> 1) - (font.stringWidth("" + loadProgress + texts[12]) >> 1));
                            g.setClip(0, 0, screenWidth, screenHeight);
                            font.drawString(g, "" + loadProgress + texts[12], progressX, screenHeight - font.getHeight() - titleY, 20);
                        }
                        if (loadProgress > 0) {
                            short fillW = (short) (loadProgress * segmentCount * scaleTable[100] >> 16);
                            drawDefaultPanel((short) 0, (short) (screenHeight - topHeight - bottomGap), (short) screenWidth, (short) (topHeight + bottomGap), g);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            short textY = (short) (topHeight - (topHeight * scaleTable[3] >> 16));
                            short progressX = (short) ((screenWidth >> 1) - (font.stringWidth("" + loadProgress + texts[12]) >> 1));
                            if (settings.effectsEnabled) {
                                drawFadeRect(g, 0, (short) (screenHeight - topHeight - bottomGap), (short) screenWidth, topHeight - bottomGap, 0, 65);
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            font.drawString(g, "" + loadProgress + texts[12], progressX, screenHeight - font.getHeight() - textY, 20);
                            short segmentY = (short) (topHeight + margin);
                            // One more segment than fillW is drawn, so at least one segment shows
                            // as soon as loadProgress is positive.
                            for (byte i = 0; i < fillW + 1; i++) {
                                drawSpriteNoClip((short) (barX + i * (spriteMetrics[2][6] + borderWidth)), segmentY, (byte) 6, spriteSheet, spriteMetrics, g);
                            }
                        }
                        break;
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 2:
            case 4:
            case 7:
                {
                    players[0].paintDetailed(null);
                    int pileOffset = CardPile.smoothedValue();
                    try {
                        if (bgIndex != 0) {
                            paintBackground(g, (byte) 1);
                            if (interfaceOn) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                if (settings.effectsEnabled) {
                                    drawFadeRect(g, 0, screenHeight - cellHeight - 3 * margin - pileOffset, screenWidth, cellHeight + 3 * margin + pileOffset, 0, 75);
                                }
                                g.setColor(16752128);
                                g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                                g.setColor(16752128);
                                g.drawLine(0, 0, screenWidth, 0);
                                g.drawLine(0, 0 + screenHeight - 1, screenWidth, 0 + screenHeight - 1);
                                if (borderImage != null) {
                                    g.drawImage(borderImage, (screenWidth >> 1) - (borderImage.getWidth() >> 1), 0, 20);
                                    g.drawImage(borderImage, (screenWidth >> 1) - (borderImage.getWidth() >> 1), 0 + screenHeight - 1, 20);
                                }
                                drawSpriteNoClip((short) 1, (short) (0 + screenHeight - spriteMetrics[3][10] - 1), (byte) 10, spriteSheet, spriteMetrics, g);
                                drawSpriteNoClip((short) (0 + screenWidth - spriteMetrics[2][9] - 1), (short) (0 + screenHeight - spriteMetrics[3][9] - 1), (byte) 9, spriteSheet, spriteMetrics, g);
                                drawSpriteNoClip((short) 1, (short) 1, (byte) 12, spriteSheet, spriteMetrics, g);
                                drawSpriteNoClip((short) (0 + screenWidth - spriteMetrics[2][11] - 1), (short) 1, (byte) 11, spriteSheet, spriteMetrics, g);
                            } else {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                if (settings.effectsEnabled) {
                                    drawFadeRect(g, 0, screenHeight - cellHeight - 3 * margin - pileOffset, screenWidth, cellHeight + 3 * margin + pileOffset, 0, 75);
                                }
                            }
                        } else {
                            paintBackground(g, (byte) 10);
                            if (tableHidden) {
                                return;
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            if (settings.effectsEnabled) {
                                drawFadeRect(g, 0, screenHeight - cellHeight - 3 * margin - pileOffset, screenWidth, cellHeight + 3 * margin + pileOffset, 0, 75);
                            }
                            if (interfaceOn) {
                                g.setColor(16752128);
                                g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                                g.setColor(16752128);
                                g.drawLine(0, 0, screenWidth, 0);
                                g.drawLine(0, 0 + screenHeight - 1, screenWidth, 0 + screenHeight - 1);
                                if (borderImage != null) {
                                    g.drawImage(borderImage, (screenWidth >> 1) - (borderImage.getWidth() >> 1), 0, 20);
                                    g.drawImage(borderImage, (screenWidth >> 1) - (borderImage.getWidth() >> 1), 0 + screenHeight - 1, 20);
                                }
                            }
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(16752128);
                        g.drawLine(0, screenHeight - cellHeight - 3 * margin - pileOffset, screenWidth, screenHeight - cellHeight - 3 * margin - pileOffset);
                        if (borderImage != null) {
                            g.drawImage(borderImage, (screenWidth >> 1) - (borderImage.getWidth() >> 1), screenHeight - cellHeight - 3 * margin - pileOffset, 20);
                        }
                        // A negative deckCount means it has not been counted yet, and
                        // countDeckCards fills it in before it is used below.
                        if (deckCount < 0) {
                            countDeckCards();
                        }
                        if (state == 2 || state == 7) {
                            int x1 = 0;
                            int y1 = 0;
                            if (bgIndex != 0) {
                                byte count;
                                int spacing;
                                // Fewer than 6 cards are drawn one per card, 4 pixels apart.
                                // Larger stacks are compressed: 20 cards draw (20 >> 2) + 3 = 8
                                // images 2 pixels apart, giving deckDepth = 14. deckDepth is the stack's drawn
                                // depth and is never negative.
                                if (deckCount < 6) {
                                    count = deckCount;
                                    spacing = 4;
                                } else {
                                    spacing = 2;
                                    count = (byte) ((deckCount >> 2) + 3);
                                }
                                for (byte i = 0; i < count; i++) {
                                    drawCellNoClip(false, true, (short) (deckX + i * spacing), (short) (deckY - pileOffset), (byte) 1, g);
                                }
                                deckDepth = (byte) ((count - 1) * spacing);
                                if (deckDepth < 0) {
                                    deckDepth = 0;
                                }
                            } else {
                                deckDepth = 0;
                                if (deckCount > 0) {
                                    drawCellNoClip(false, true, deckX, (short) (deckY - pileOffset), (byte) 1, g);
                                }
                            }
                            if (deckCount > 0) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                font.drawString(g, "" + deckCount, deckX + (cellWidth >> 1) - (font.stringWidth("" + deckCount) >> 1), deckY - font.getHeight() - pileOffset, 20);
                            }
                        }
                        byte cardsInFlight = 0;
                        for (byte i = 0; i < effects.length; i++) {
                            if (effects[i] != null) {
                                if (!effects[i].update()) {
                                    effects[i] = null;
                                } else if (effects[i].toPile) {
                                    cardsInFlight++;
                                }
                            }
                        }
                        short markedCount = 0;
                        for (byte i = 0; i < cardState[0].length; i++) {
                            if (cardState[0][i] == 5) {
                                markedCount++;
                            }
                        }
                        short remaining;
                        if ((remaining = (short) (markedCount - cardsInFlight)) > 0) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            font.drawString(g, "" + remaining, pileX + (cellWidth >> 1) - (font.stringWidth("" + remaining) >> 1), pileY - font.getHeight() - pileOffset, 20);
                        }
                        if (remaining <= 1) {
                            collapsingCards = 0;
                        }
                        // The row shows no more cards than the history holds behind the ones in
                        // flight.
                        fannedCards = (byte) Math.min(fannedCards, history.length - 1 - cardsInFlight);
                        collapsingCards = (byte) Math.min(collapsingCards, history.length - 1 - cardsInFlight - fannedCards);
                        short extraOffset = 0;
                        // collapsingCards both counts the extra cards drawn and decays each frame.
                        // Above 2 it halves, otherwise it drops by one, so 8 runs 4, 2, 1, 0 over
                        // the following frames.
                        if (collapsingCards != 0) {
                            extraOffset = (short) (collapsingCards * (cellWidth >> 2));
                            for (byte i = 0; i < collapsingCards; i++) {
                                // history is read from its end. The newest fannedCards + 1 entries
                                // are shifted back past dying cards, and past the sliding ones for
                                // this loop. A zero entry means an empty slot.
                                if (history[history.length - fannedCards + i - 1 - cardsInFlight - collapsingCards] != 0) {
                                    drawCellNoClip(true, i == currentPlayer, (short) (pileX - (cellWidth >> 2) * (bgIndex == 0 ? -i : i)), (short) (pileY - pileOffset), history[history.length - fannedCards + i - 1 - cardsInFlight - collapsingCards], g);
                                }
                            }
                            if (collapsingCards > 2) {
                                collapsingCards >>= 1;
                            } else {
                                collapsingCards--;
                            }
                        }
                        for (byte i = 0; i < fannedCards + 1; i++) {
                            if (history[history.length - fannedCards + i - 1 - cardsInFlight] != 0) {
                                // When bgIndex is 0 the row grows to the right, otherwise to
                                // the left. A skipped empty entry pulls later cards back by half a
                                // card width so no gap shows.
                                drawCellNoClip(true, i == currentPlayer, (short) (pileX - ((cellWidth >> 1) * i + extraOffset) * (bgIndex == 0 ? -1 : 1)), (short) (pileY - pileOffset), history[history.length - fannedCards + i - 1 - cardsInFlight], g);
                            } else {
                                extraOffset -= (short) (cellWidth >> 1);
                            }
                        }
                        for (byte i = 0; i < players.length; i++) {
                            players[i].paint(g);
                        }
                        short specialEffectsPainted = 0;
                        for (byte i = 0; i < effects.length; i++) {
                            if (effects[i] != null) {
                                effects[i].paint(g);
                                specialEffectsPainted++;
                            }
                        }
                        if (state == 4 && reshuffleStep > 1) {
                            // reshuffleStep runs as a sequence. Steps 2 to 6 show direction frames 0
                            // to 4 when textPage is 0. Steps 7 to 17 show either direction frame
                            // (reshuffleStep - 8) >> 1, for example 12 gives 2, or a plain card. From
                            // step 18 the sound is muted and the card snaps to deckHomeX and shakes.
                            if (reshuffleStep <= 6 && reshuffleStep > 1 && bgIndex == 0) {
                                drawDirection((byte) (reshuffleStep - 2), (byte) 1, deckX, (short) (deckY - CardPile.smoothedValue()), g);
                            } else if (reshuffleStep > 6 && reshuffleStep < 18) {
                                if (bgIndex != 0) {
                                    drawDirection((byte) (reshuffleStep - 8 >> 1), (byte) 1, deckX, (short) (deckY - CardPile.smoothedValue()), g);
                                } else {
                                    drawCellNoClip(false, true, deckX, (short) (deckY - CardPile.smoothedValue()), (byte) 1, g);
                                }
                            } else if (reshuffleStep >= 18) {
                                playMusic(0);
                                if (deckX != deckHomeX) {
                                    deckX = deckHomeX;
                                }
                                for (byte i = 0; i < 3; i++) {
                                    byte shakeX = (byte) (randomByte((byte) cellHeight) - (cellHeight >> 1));
                                    byte shakeY = (byte) (randomByte((byte) cellHeight) - (cellHeight >> 1));
                                    drawCellNoClip(false, true, (short) (deckX - shakeX), (short) (deckY - shakeY - CardPile.smoothedValue()), (byte) 1, g);
                                    drawCellNoClip(false, true, deckX, (short) (deckY - CardPile.smoothedValue()), (byte) 1, g);
                                }
                            }
                        }
                        if (debugMode) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            font.drawString(g, "" + players[1].difficulty, 5, screenHeight - font.getHeight() * 2, 20);
                        }
                        // With a dialog open and nothing animating, the frame ends here without
                        // the menu button, text page or overlay being drawn.
                        if ((closeDialogShown || suitChoice != 0) && specialEffectsPainted == 0 && !drawCardDialog(g)) {
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                    if (autoAdvance && state == 7 && textPage != 0 && messages != null) {
                        drawTextPage(g);
                    }
                    if (state != 8) {
                        drawMenuButton(g);
                        return;
                    }
                    break;
                }
            case 3:
                try {
                    drawBoard(g);
                    return;
                } catch (Exception ignored) {
                    break;
                }
            case 6:
                try {
                    if (screenHeight <= cellHeight * players.length + spriteMetrics[3][11] * 2 + margin * 2) {
                        drawFramedMenu(g);
                        break;
                    }
                    drawItemMenu(g);
                } catch (Exception ignored) {
                }
                return;
            case 8:
                if (messages != null) {
                    drawTextPage(g);
                    return;
                }
                break;
            case 20:
                try {
                    String firstLine = texts[17];
                    String secondLine = texts[18];
                    int boxX = screenWidth - Math.max(font.stringWidth(firstLine), font.stringWidth(secondLine)) - spriteMetrics[2][17] * 2 - margin * 4 >> 1;
                    int boxY = screenHeight - font.getHeight() * 2 - (font.getHeight() >> 1) * 3 - margin * 2 >> 1;
                    drawDefaultPanel((short) boxX, (short) boxY, (short) (screenWidth - boxX * 2), (short) (screenHeight - boxY * 2), g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    font.drawString(g, firstLine, (screenWidth >> 1) - (font.stringWidth(firstLine) >> 1), boxY + margin + (font.getHeight() >> 1), 20);
                    font.drawString(g, secondLine, (screenWidth >> 1) - (font.stringWidth(secondLine) >> 1), boxY + font.getHeight() + margin + (font.getHeight() >> 1) * 2, 20);
                    break;
                } catch (Exception ignored) {
                    return;
                }
            default:
                break;
        }
    }


    protected final void pointerDragged(int x, int y) {
        handlePointer(x, y, false, false, true);
    }

    protected final void pointerPressed(int x, int y) {
        handlePointer(x, y, true, false, false);
    }

    protected final void pointerReleased(int x, int y) {
        handlePointer(x, y, false, true, false);
    }

    final void paintAll(Graphics graphics) {
        drawDefaultPanel((short) 0, (short) 0, (short) screenWidth, (short) screenHeight, graphics);
    }

    public final byte randomByte(byte bound) {
        int result;
        // draw until the value lies strictly between 0 and bound
        for (result = random.nextInt() % bound; result >= bound || result <= 0; result = random.nextInt() % bound) {
        }
        return (byte) result;
    }

    public final void run() {
        showTitle = false;
        initFontAndSettings();
        detectPointer();
        if (touchInput) {
            loadMenuButton();
        }
        checkAltArt();
        Engine.attach(this, font);
        restricted = Engine.readSetting(restricted);
        if (Engine.shouldQuit()) {
            NET_Lizard.exit();
            return;
        }
        linkText = Engine.readText();
        hasPointerEvents = Engine.readFlag();
        Engine.pointerSupported = checkPointerEvents();
        IntroScreen.init(this, font);
        keepTurn = restricted;
        linkEnabled = linkText != null;
        MusicPlayer.instance = null;
        pauseTime = System.currentTimeMillis();
        if (running) {
            loadAssets();
        }
        int lastKey = -1000;
        Resources.loadPending = true;
        Resources.loadData();
        if (running) {
            loadResources();
        }
        while (running) {
            // keep the start-up screen visible for at least 2.5 seconds
            if (pauseTime != 0L) {
                // pauseTime turns from a start timestamp into the time still left out of 2500 ms; after
                // 900 ms it becomes 1600. The next frame sleeps 17 ms plus that remainder, and pauseTime
                // is then cleared.
                pauseTime = System.currentTimeMillis() - pauseTime;
                if (pauseTime < 2500L) {
                    pauseTime = 2500L - pauseTime;
                } else {
                    pauseTime = 0L;
                }
            }
            while (running) {
                if (restricted && Engine.restartRequested(!quitting && menu != null && menu.menuKind.equals("st1"))) {
                    keepTurn = restricted;
                    menu = null;
                    clearRound();
                    menu = null;
                    openScreen("st1");
                    menu.state = 1;
                    pendingKey = 0;
                    touchBlockFrames = 3;
                    break;
                }
                if (Engine.isRepaintOnly()) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(7L);
                    } catch (Exception e) {
                    }
                    continue;
                }
                try {
                    Thread.sleep(1L);
                } catch (Exception e) {
                }
                if (dialogsOn && autoAdvance != dialogsOn) {
                }
                autoAdvance = dialogsOn;
                if (state == 1) {
                    tick();
                }
                try {
                    if (loadProgress > 5) {
                        pauseTime = 120L;
                    }
                    Thread.sleep(17L + pauseTime);
                    pauseTime = 0L;
                } catch (Exception e) {
                }
                boolean keyHeld = false;
                // While blocked, input is dropped until pendingKey equals 35. The first frame with
                // any other key clears the block and discards that key.
                if (inputBlocked && pendingKey != KEY_POUND) {
                    inputBlocked = false;
                    refresh = false;
                    pendingKey = 0;
                } else if (pendingKey != 0) {
                    if (singlePress || repeatPress) {
                        handleQueuedKey();
                        singlePress = false;
                    }
                    keyHeld = true;
                } else {
                    saved = false;
                }
                // With refresh set, a held key sets repeatPress only once it is let go, so
                // handleQueuedKey runs on repeat only when repeatPress is set again. lastKey is reset
                // to -1000 so the next key always counts as new.
                if (refresh) {
                    if (keyHeld) {
                        if (pendingKey == lastKey) {
                            repeatPress = false;
                        } else {
                            lastKey = pendingKey;
                            repeatPress = false;
                        }
                    } else {
                        repeatPress = true;
                        lastKey = -1000;
                    }
                }
                if (Engine.isSuspended()) {
                    continue;
                }
                if (quitting) {
                    touchBlockFrames = 3;
                    pendingKey = 0;
                }
                quitting = false;
                // The frame sleep goes back to its default only when no menu is open, no player has closed
                // the round, and either neither the close dialog nor a suit choice is open or it is not player 0's turn.
                if (sleepMillis != defaultSleepDelay && (!closeDialogShown && suitChoice == 0 || currentPlayer != 0) && menu == null && closingPlayer == -1) {
                    sleepMillis = defaultSleepDelay;
                }
                if (autoAdvance && state == 2 && textPage != 0 && messages != null) {
                    state = 7;
                }
                updateLogic();
                if (introTimer < introDuration) {
                    settleFrames();
                }
                runFrame();
                if (showCursor || state == 2) {
                    waitFrame(keyHeld, 0L);
                }
                drawBackground();
            }
        }
        shutdownMusic();
        Resources.savePending = true;
        Resources.saveData();
        NET_Lizard.exit();
    }

    /**
     * This checks whether part appears in text, comparing through charsEqualIgnoreCase with the given flag.
     * After a mismatch the scan goes on from the next character without stepping back, so a
     * partial match that overlaps a real one can be missed. A null argument returns false.
     */
    private static boolean containsText(String text, String part, boolean flag) {
        if (text != null && part != null) {
            if (text.length() < part.length()) {
                return false;
            }
            int matched = 0;
            for (int i = 0; i < text.length() && matched < part.length(); i++) {
                if (charsEqualIgnoreCase(text.charAt(i), part.charAt(matched), flag)) {
                    matched++;
                    if (matched >= part.length()) {
                        return true;
                    }
                } else {
                    matched = 0;
                }
            }
            return false;
        }
        return false;
    }

    public final void showNotify() {
        super.showNotify();
        try {
            runFrame();
        } catch (Exception e) {
        }
    }

    private static void startMusic(int track, boolean force) {
        // Without force, a track at or above menuTrack is ignored. With force, menuTrack is
        // played instead of the given track.
        if (!force && track >= menuTrack) {
            return;
        }
        if (musicEnabled) {
            if (MusicPlayer.instance == null) {
                MusicPlayer.init(NET_Lizard.game);
            }
            if (force) {
                track = menuTrack;
            }
            MusicPlayer.requestPlay(track);
        }
    }

    public static final void playMusic(int track) {
        if (!musicEnabled) {
            return;
        }
        startMusic(track, false);
    }

    private static void shutdownMusic() {
        MusicPlayer.shutdown();
    }

    private static void stopMusic() {
        MusicPlayer.stopAllPlayers();
    }

    private boolean isFlyBuild() {
        // the result is computed once and cached
        if (flyBuildState < 0) {
            flyBuildState = 0;
            if (containsText("MIDP2.0_240x320pck", "Fly", false)) {
                flyBuildState = 1;
            }
        }
        if (flyBuildState > 0) {
            return true;
        }
        return false;
    }

    static final boolean isPointerInClipped(int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
        // The clipped form also tests the pointer against the clip's four edges.
        if (pointerDown && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h && pointerX >= clipX
                && pointerX <= clipX + clipW && pointerY <= clipY + clipH && pointerY >= clipY) {
            return true;
        }
        return false;
    }

    static final boolean isPointerIn(int x, int y, int w, int h) {
        if (pointerDown && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h) {
            return true;
        }
        return false;
    }

    static final boolean isTappedInClipped(int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
        if (justReleased && pressX >= x && pressX < x + w && pressY >= y && pressY < y + h && pointerX >= x
                && pointerX < x + w && pointerY >= y && pointerY < y + h && Math.abs(pointerX - pressX) <= 10
                && Math.abs(pointerY - pressY) <= 10 && releaseTime - pressTime <= 410L && pointerX >= clipX
                && pointerX <= clipX + clipW && pointerY <= clipY + clipH && pointerY >= clipY) {
            return true;
        }
        return false;
    }

    static final boolean isTapped(int x, int y, int w, int h) {
        if (justReleased && pressX >= x && pressX < x + w && pressY >= y && pressY < y + h && pointerX >= x
                && pointerX < x + w && pointerY >= y && pointerY < y + h && Math.abs(pointerX - pressX) <= 10
                && Math.abs(pointerY - pressY) <= 10 && releaseTime - pressTime <= 410L) {
            return true;
        }
        return false;
    }

    static final boolean isPressStartInClipped(int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
        if (pointerDown && justPressed && pressX >= x && pressX < x + w && pressY >= y && pressY < y + h
                && pointerX >= clipX && pointerX <= clipX + clipW && pointerY <= clipY + clipH && pointerY >= clipY) {
            return true;
        }
        return false;
    }

    static final boolean isPressStartIn(int x, int y, int w, int h) {
        if (pointerDown && justPressed && pressX >= x && pressX < x + w && pressY >= y && pressY < y + h) {
            return true;
        }
        return false;
    }

    private boolean checkPointerEvents() {
        try {
            return hasPointerEvents();
        } catch (Exception e) {
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    private static final void handlePointer(int x, int y, boolean pressed, boolean released, boolean dragged) {
        if (pressed || dragged) {
            if (!pointerTracked) {
                pressed = true;
            }
            pointerTracked = true;
            pointerX = x;
            pointerY = y + pointerYOffset;
            // shift the offset so the adjusted y stays on the screen
            if (pointerY < 0) {
                pointerYOffset += -pointerY;
                pointerY = y + pointerYOffset;
            }
            try {
                int maxY;
                // NET_Lizard.game may not be ready yet, so the clamp is skipped on any
                // exception, and also when the height is 1 or less.
                if ((maxY = NET_Lizard.game.screenHeight - 1) > 0 && pointerY > maxY) {
                    pointerYOffset -= pointerY - maxY;
                    pointerY = y + pointerYOffset;
                }
            } catch (Exception e) {
            }
            if (pressed) {
                pointerDown = true;
                pressCancelled = false;
                releaseReady = false;
                justPressed = true;
            }
            if (pressed) {
                pressX = pointerX;
                pressY = pointerY;
                pressTime = System.currentTimeMillis();
            }
        }
        if (released) {
            justReleased = true;
            releaseTime = System.currentTimeMillis();
            // A cancelled press is released without setting releaseReady, but justReleased and
            // releaseTime are still updated.
            if (pressCancelled) {
                pointerDown = false;
                return;
            }
            releaseReady = true;
        }
    }

    private static void cancelVibration() {
        if (vibrationEnabled) {
            try {
                MusicPlayer.vibrateShort();
            } catch (Exception e) {
            }
        }
    }

    private void stopVibration() {
        // The pending vibration runs only when isGameHidden returns false and some vibration flag
        // is set. The strongest flag decides the length: 36, 77 or 130 ms. All flags are cleared
        // whether or not vibration is enabled.
        if (!settings.isGameHidden() && (vibrate || vibrateShort || vibrateMedium || vibrateStrong)) {
            int duration = 36;
            if (vibrateMedium) {
                duration = 77;
            }
            if (vibrateStrong) {
                duration = 130;
            }
            if (vibrationEnabled) {
                try {
                    MusicPlayer.vibrate(duration);
                } catch (Exception e) {
                }
            }
            vibrateStrong = false;
            vibrateMedium = false;
            vibrateShort = false;
            vibrate = false;
        }
    }
}
