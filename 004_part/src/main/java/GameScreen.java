/*
 * GameScreen runs a card game on a MIDP canvas, and one `state` value selects how each input and
 * round event is handled. The confirm, cancel, previous, next and back handlers dispatch on that
 * state and on the human player's open dialogs. Several of them call one another, so processMenu
 * and handleCancelKey act as the shared confirm and cancel paths. Touch input becomes short
 * synthetic key pulses, so taps and drags reuse the same key handlers. settleRound folds each
 * round's points into the score table and tunes the computer opponents' level, and the loading
 * methods show a logo, a timed progress count and a wait-for-key screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    /**
     * Both screen dimensions are read once when the instance is built, and the touch zones and
     * drag threshold are computed from them.
     */
    final int screenHeight = getHeight();
    byte subState;
    String message;
    final int screenWidth = getWidth();
    /**
     * The handlers read these values: 0 a menu whose commands are processed, 2 play, 3 and 5
     * moving on to the next round, 6 stepping through players by viewedPlayer until confirm
     * settles the round, 7 and 10 paged text, and 9 set when the game ends.
     */
    short state;
    int tick;
    byte round;
    short scrollY;
    boolean ready;
    boolean suitPending;
    boolean timerStarted;
    byte selection;
    static boolean firstRun = true;
    boolean dragging;
    short[][] positions;
    boolean loopRunning;
    boolean visible;
    short[][] metrics;
    boolean demoMode;
    boolean dialogsOn;
    String[][] texts;
    boolean loaded;
    boolean debugMode;
    boolean interfaceOn;
    boolean redraw;
    byte bgIndex;
    boolean hintShown;
    boolean flushing;
    byte dealer;
    byte starKeyPulse;
    boolean closeDialogShown;
    boolean sorted;
    boolean fastMode;
    boolean animating;
    byte suitChoice;
    boolean resumed;
    boolean dirty;
    byte pageIndex;
    byte timerPhase;
    byte[] handOrder;
    static GameScreen instance;
    /**
     * Holds a player index that settleRound uses as a column of scores, or -1, which
     * handleCancelKey treats as no closing player.
     */
    byte closingPlayer;
    byte baseLevel;
    byte aiBonus;
    byte quality;
    byte playerOption;
    byte playerOptionCount;
    short itemHeight;
    Image background;
    Image cardsImage;
    byte frame;
    Image iconsImage;
    Image imgLoading;
    byte padding;
    int pressedKey;
    byte leftPicture;
    boolean leftPicturePending;
    byte rightPicture;
    boolean rightPicturePending;
    byte pictureCount;
    Image splash;
    short loadProgress;
    /**
     * Indexed as cardState[attribute][card]: the code reads rank from row 7, suit from row 8, a
     * per-card value from row 6, and 0/1 flags from rows 3 and 4.
     */
    byte[][] cardState;
    Player[] players;
    Menu menu;
    byte frameMode;
    byte nextFrameMode;
    byte mode;
    byte viewedPlayer;
    byte pageCount;
    byte highlight;
    byte cardsThisTurn;
    byte dialogFrames;
    boolean animatingCards;
    boolean altArt;
    /**
     * The last element is the top of the pile, where the suit choice writes and where settleRound
     * starts walking backward.
     */
    byte[] pile;
    ImageLoader renderer;
    boolean showStats;
    /**
     * Row 0 keeps the previous total, row 1 the change this round, row 2 the running total, and
     * row 3 a counter that persists across matches until an entry reaches 120.
     */
    short[][] scores;
    /**
     * Per-player flags set by settleRound: row 0 for a total that landed on exactly 120, row 1 for
     * a changed score, row 2 for a total over 120, and row 3 for players left behind once someone
     * went over.
     */
    byte[][] scoreFlags;
    static boolean musicOn;
    byte currentPlayer;
    String[] lines;
    String caption;
    int blinkCounter;
    long lastTime;
    /**
     * handleCancelKey drops this to 2 whenever fastMode is on.
     */
    short sleepMillis;
    byte zeroKeyPulse;
    byte downKeyPulse;
    byte leftKeyPulse;
    byte rightKeyPulse;
    byte upKeyPulse;
    byte rightSoftKeyPulse;
    byte leftSoftKeyPulse;
    /**
     * Seven pixels times a width scale of 1 to 4; for example a 200-pixel-wide screen is under 240
     * but not under 176, so the threshold is 2 * 7 = 14 pixels.
     */
    final int dragThreshold = (screenWidth < 176 ? 1 : screenWidth < 240 ? 2 : screenWidth < 360 ? 3 : 4) * 7;
    /**
     * While positive, updateTouch counts it down and discards pending key pulses instead of
     * reading the pointer.
     */
    byte cooldown;
    int tapY;
    byte gameMode;
    byte menuDepth;
    static boolean vibrateTap;
    static boolean vibrationEnabled;
    short cardXSpan;
    short pileX;
    short deckX;
    /**
     * Current pointer position, paired with pressX and pressY where the press began; updateTouch
     * compares the two to detect vertical drags.
     */
    static int pointerX;
    static int pressX;
    short deckY;
    static int pointerY;
    static int pressY;

    /**
     * Cancel resets the scroll to the top padding, then either ends at label done or breaks out of
     * confirm, which runs processMenu as if confirm had been pressed. Leaving the switch normally
     * reaches the menu check, which confirms only when no menu is open.
     */
    private final void handleCancelKey() {
        scrollY = (short) -padding;
        dirty = true;
        dialogFrames = 0;
        done: {
            confirm: {
                switch (state) {
                    case 0:
                        {
                            String command;
                            // The command is compared by reference, so only the exact string
                            // instance returned by confirmCommand matches.
                            if ((command = menu.confirmCommand()) == "SelectedEnter") {
                                break confirm;
                            }
                            break done;
                        }
                    case 2:
                        // Read as (no close dialog and no suit choice) or a computer turn: cancel
                        // then calls saveGame(2) and opens "st0", but only when no menu is open
                        // and closingPlayer is -1.
                        if (!closeDialogShown && suitChoice == 0 || currentPlayer != 0) {
                            if (menu == null && closingPlayer == -1) {
                                saveGame((byte) 2);
                                openMenu("st0");
                                fastMode = false;
                            }
                            break done;
                        }
                        // For the human player with a dialog open, cancel dismisses the
                        // close-round dialog and, if a suit choice is showing, commits it through
                        // processMenu.
                        if (closeDialogShown) {
                            closeDialogShown = false;
                            timerPhase = 0;
                        }
                        if (suitChoice != 0) {
                            if (menu == null) {
                                fastMode = true;
                            }
                            processMenu();
                        }
                        break done;
                    case 3:
                        break;
                    case 4:
                        // With menuDepth above 1 the game is saved and "st0" opened; either way
                        // the switch is left and the menu check below decides whether confirm
                        // runs.
                        if (menuDepth > 1) {
                            saveGame((byte) 2);
                            openMenu("st0");
                            fastMode = false;
                            break;
                        }
                        fastMode = true;
                        break;
                    // State 6 settles the round, sets state 3 and then falls through into case 5,
                    // so the next round starts in the same key press.
                    case 6:
                        dirty = true;
                        applyPendingData();
                        timerPhase = 0;
                        settleRound();
                        state = 3;
                    case 5:
                        dirty = true;
                        if (menu == null) {
                            fastMode = true;
                        }
                        nextRound();
                        break done;
                    case 7:
                        processMenu();
                        fastMode = true;
                        break done;
                    // State 8 opens "st1" at head 1 and cursor 0 instead of confirming.
                    case 8:
                        openMenu("st1");
                        menu.head = 1;
                        menu.cursor = 0;
                        break done;
                    case 10:
                        break confirm;
                    default:
                        break done;
                }
                // states 3 and 4 confirm only while no menu is open
                if (menu != null) {
                    break done;
                }
                fastMode = true;
            }
            processMenu();
        }
        // Fast mode shortens the frame sleep to 2 ms.
        if (fastMode) {
            sleepMillis = 2;
        }
    }

    /**
     * Confirm handling. Most states finish here, while state 8 hands back to handleCancelKey,
     * which itself calls processMenu on its confirm path.
     */
    private final void processMenu() {
        dirty = false;
        dialogFrames = 0;
        switch (state) {
            case 0:
                {
                    dirty = true;
                    String command;
                    // Menu commands are checked by reference. Several checks below have no return,
                    // so one command passes through later tests that do not match it.
                    if ((command = menu.selectCommand()) == "exit_menu") {
                        state = 2;
                        menu = null;
                        return;
                    }
                    if (command == "open_start_menu") {
                        clearState();
                        menu = null;
                        openMenu("st1");
                        menu.head = 1;
                        return;
                    }
                    // Restart zeroes every score row except the last, so the persistent counter
                    // row survives.
                    if (command == "restart") {
                        scrollY = (short) -padding;
                        state = 1;
                        menu = null;
                        resumed = false;
                        for (byte row = 0; row < scores.length - 1; row++) {
                            for (byte col = 0; col < scores[0].length; col++) {
                                scores[row][col] = 0;
                            }
                        }
                        return;
                    }
                    // In demo mode continue is treated as a fresh start.
                    if (demoMode && command == "continue") {
                        command = "start_game";
                    }
                    if (command == "continue") {
                        // Continuing needs the save byte at index 16 to equal 31; otherwise the
                        // command is ignored and the menu stays open.
                        if (Res.saveData[16] != 31) {
                            return;
                        }
                        resumed = true;
                        command = "start_game";
                        clearState();
                    }
                    // Starting sets state 1, and an existing players array is dropped first.
                    if (command == "start_game") {
                        scrollY = (short) -padding;
                        state = 1;
                        if (players != null) {
                            players = null;
                            return;
                        }
                        break;
                    }
                    // End saves settings, stops the game loop and sets state 9, then falls through
                    // the remaining command tests, none of which match it.
                    if (command == "end") {
                        saveSettings();
                        loopRunning = false;
                        state = 9;
                    }
                    if (command == "interface_on_of") {
                        interfaceOn = !interfaceOn;
                        runFrame(true);
                    }
                    if (command.startsWith("strip_on_of")) {
                        changeBackground(command, true);
                    }
                    // Both music commands toggle musicOn. Turning music off always stops it, but
                    // only the "_m" variant starts playback when turning it on.
                    if (command == "muz_on_of" || command == "muz_on_of_m") {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopMusic();
                        } else if (command == "muz_on_of_m") {
                            playMusic();
                        }
                    }
                    if (command == "vibrator_on_of") {
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            vibrate();
                        }
                    }
                    // graph++ wraps: with playerOptionCount 3 the option steps 0, 1, 2, 0, and
                    // each change is saved.
                    if (command == "graph++") {
                        playerOption++;
                        if (playerOption >= playerOptionCount) {
                            playerOption = 0;
                        }
                        savePlayerOption();
                    }
                    if (command == "dialog_on_of") {
                        dialogsOn = !dialogsOn;
                        return;
                    }
                    break;
                }
            // In play, confirm on the human turn first closes the close-round dialog and records
            // the human as closingPlayer.
            case 2:
                dirty = true;
                if (currentPlayer == 0) {
                    if (closeDialogShown) {
                        closeDialogShown = false;
                        closingPlayer = currentPlayer;
                        timerPhase = 0;
                        break;
                    }
                    // A pending suit choice is committed: the matching card goes on the pile top,
                    // the turn counters and flags are cleared, and finishTurn ends the turn.
                    if (suitChoice != 0) {
                        for (byte card = 1; card < cardState[0].length; card++) {
                            // This puts into the last pile slot a card whose row-4 flag is 1 and
                            // whose row-8 value equals the chosen suit; if several match, the
                            // last one found wins.
                            if (cardState[4][card] == 1 && cardState[8][card] == suitChoice) {
                                pile[pile.length - 1] = card;
                            }
                        }
                        suitChoice = 0;
                        cardsThisTurn = 0;
                        suitPending = false;
                        timerPhase = 0;
                        finishTurn();
                        animatingCards = false;
                        break;
                    }
                    // The human player plays only when no suit choice or close-round dialog is open,
                    // cardsThisTurn is below 8, dealer is -1, and either selection
                    // is off or no cards are in flight.
                    if (suitChoice == 0 && !closeDialogShown && currentPlayer == 0 && cardsThisTurn < 8 && dealer == -1 && (!players[0].selecting || !hasCardsInFlight())) {
                        players[0].play();
                    }
                    return;
                }
                // On a computer turn, confirm only cuts a running timer phase short, using the
                // same reset as the previous and next keys.
                if (timerPhase != 0) {
                    timerPhase = 0;
                    lastTime = -10L;
                }
                return;
            // State 3 becomes state 5 and falls through, so the next round begins at once.
            case 3:
                state = 5;
            case 5:
                dirty = true;
                nextRound();
                return;
            case 6:
                dirty = true;
                applyPendingData();
                timerPhase = 0;
                settleRound();
                // After settling, demo mode restarts GameTimer with interval 7.
                if (demoMode) {
                    timerStarted = true;
                    GameTimer.reset();
                    GameTimer.interval = 7L;
                }
                state = 3;
                return;
            // Closing the paged text returns to play at page 0 with no highlight.
            case 7:
                dirty = true;
                pageIndex = 0;
                state = 2;
                lines = null;
                highlight = -1;
                return;
            case 8:
                handleCancelKey();
                return;
            // Returns to menu state 0 and drops the loaded lines.
            case 10:
                dirty = true;
                state = 0;
                lines = null;
                break;
            default:
                break;
        }
    }

    /**
     * Previous key: in menus it steps backward and may trigger exit, confirm or a graphics option;
     * in play it moves the suit choice or the hand cursor; in paged views it turns back a page.
     */
    private final void handlePrevKey() {
        dirty = false;
        switch (state) {
            case 0:
                {
                    String command;
                    if ((command = menu.prevCommand()).startsWith("strip_on_of")) {
                        changeBackground(command, true);
                    }
                    if (command == "ClicExit") {
                        handleCancelKey();
                    }
                    if (command == "ClicFire") {
                        processMenu();
                    }
                    // graph-- wraps the other way: from 0 it jumps to playerOptionCount - 1, and
                    // the new value is saved.
                    if (command == "graph--") {
                        playerOption--;
                        if (playerOption < 0) {
                            playerOption = (byte) (playerOptionCount - 1);
                        }
                        savePlayerOption();
                        return;
                    }
                    break;
                }
            case 2:
                // A visible close dialog on the human turn is simply dismissed.
                if (closeDialogShown && currentPlayer == 0) {
                    closeDialogShown = false;
                } else if (suitChoice != 0 && currentPlayer == 0) {
                    suitChoice--;
                    // The suit choice cycles through 1 to 4: stepping back from 1 wraps to 4,
                    // and handleNextKey wraps 4 forward to 1.
                    if (suitChoice < 1) {
                        suitChoice = 4;
                    }
                } else {
                    players[currentPlayer].moveCursor((byte) -1);
                }
                // On a computer turn any direction press also resets a running timer phase.
                if (currentPlayer != 0) {
                    if (timerPhase != 0) {
                        timerPhase = 0;
                        lastTime = -10L;
                    }
                    return;
                }
                break;
            // While stepping through players, a type 0 player closes the view. Otherwise selection
            // is dropped and the cursor moves back unless it is already at the first position.
            case 6:
                if (players[viewedPlayer].type == 0) {
                    closeView();
                    return;
                }
                if (players[viewedPlayer].isSelecting()) {
                    players[viewedPlayer].selecting = false;
                }
                if (!players[viewedPlayer].atFirst()) {
                    players[viewedPlayer].moveCursor((byte) -1);
                }
                return;
            case 7:
            case 10:
                // A single page is closed by any direction key.
                if (pageCount == 1) {
                    processMenu();
                } else {
                    // The page index runs from 1 to pageCount. Going below 1 is undone, and if no
                    // lines are loaded the view is closed through processMenu.
                    pageIndex--;
                    if (lines == null) {
                        processMenu();
                    } else if (pageIndex < 1) {
                        pageIndex++;
                    }
                }
                dirty = true;
                break;
            default:
                break;
        }
    }

    /**
     * Each key pulse counter is a two-step pulse. A trigger sets it to 1; on the next call it becomes
     * 2 and presses its key code; on the call after that the key is released and the counter is
     * cleared. This turns a touch gesture into one synthetic key press and release.
     */
    private void updateKeyPulses() {
        // The key code before this pass is kept, so a change made by any pulse can be detected at
        // the end.
        int keyBefore = pressedKey;
        if (starKeyPulse > 0) {
            starKeyPulse++;
            if (starKeyPulse == 2) {
                setKeyCode(Canvas.KEY_STAR);
            } else {
                releaseKey();
                starKeyPulse = 0;
            }
        }
        if (leftKeyPulse > 0) {
            leftKeyPulse++;
            if (leftKeyPulse == 2) {
                // Each direction and soft-key pulse sends its own negative key code: -3 for left,
                // -4 right, -1 up, -2 down, and -6 and -7 for the soft keys.
                setKeyCode(-3);
            } else {
                releaseKey();
                leftKeyPulse = 0;
            }
        }
        if (rightKeyPulse > 0) {
            rightKeyPulse++;
            if (rightKeyPulse == 2) {
                setKeyCode(-4);
            } else {
                releaseKey();
                rightKeyPulse = 0;
            }
        }
        if (zeroKeyPulse > 0) {
            zeroKeyPulse++;
            if (zeroKeyPulse == 2) {
                setKeyCode(Canvas.KEY_NUM0);
            } else {
                releaseKey();
                zeroKeyPulse = 0;
            }
        }
        if (upKeyPulse > 0) {
            upKeyPulse++;
            if (upKeyPulse == 2) {
                setKeyCode(-1);
            } else {
                releaseKey();
                upKeyPulse = 0;
            }
        }
        if (downKeyPulse > 0) {
            downKeyPulse++;
            if (downKeyPulse == 2) {
                setKeyCode(-2);
            } else {
                releaseKey();
                downKeyPulse = 0;
            }
        }
        if (leftSoftKeyPulse > 0) {
            leftSoftKeyPulse++;
            if (leftSoftKeyPulse == 2) {
                setKeyCode(-6);
            } else {
                releaseKey();
                leftSoftKeyPulse = 0;
            }
        }
        if (rightSoftKeyPulse > 0) {
            rightSoftKeyPulse++;
            if (rightSoftKeyPulse == 2) {
                setKeyCode(-7);
            } else {
                releaseKey();
                rightSoftKeyPulse = 0;
            }
        }
        // If any synthetic press changed pressedKey during this pass, vibrateTap is set.
        if (keyBefore != pressedKey) {
            vibrateTap = true;
        }
        // runVibration runs on every pass, whether or not a pulse fired.
        runVibration();
    }

    /**
     * Touch polling maps taps and drags onto the pulse counters, which updateKeyPulses turns into
     * key presses on later passes.
     */
    private void updateTouch() {
        if (cooldown > 0) {
            cooldown--;
            clearKeyPulses();
            return;
        }
        // tapY records the pointer only above a bottom strip one and a half menu lines high; for
        // example, with lineHeight 20 the lowest 30 pixels give -1.
        if (isPointerIn(0, 0, screenWidth, screenHeight - (Menu.lineHeight * 3 >> 1))) {
            tapY = pointerY;
        } else {
            tapY = -1;
        }
        // Card zones and drags apply only in play state 2 with no suit choice or close dialog
        // open.
        if (state != 2 || suitChoice != 0 || closeDialogShown) {
            dragging = false;
        } else {
            // When bgIndex is 0, the deck zone reaches one card span further left and the pile
            // zone one span further right.
            int deckZoneLeft = deckX - (bgIndex == 0 ? cardXSpan : 0);
            int pileZoneRight = pileX + cardXSpan + (bgIndex == 0 ? cardXSpan : 0);
            // topY is the top of the hand row, one hand height plus padding above the deck.
            int topY = deckY - Player.handHeight() - padding;
            // overlapping zones meet in the middle
            if (deckZoneLeft <= pileZoneRight) {
                // When the zones overlap, both bounds move to their midpoint, so a tap never falls
                // into both zones. For example, deckZoneLeft = 100 and pileZoneRight = 140 both become 120.
                pileZoneRight = deckZoneLeft = pileZoneRight + deckZoneLeft >> 1;
            }
            // A tap in the hand row from the deck bound to the right edge presses down.
            if (isTapped(deckZoneLeft, topY, screenWidth - deckZoneLeft, itemHeight + padding)) {
                downKeyPulse = 1;
            }
            int topBand = Menu.lineHeight;
            // A tap in the hand row left of the pile bound, or in the band between the top line
            // and the hand row (minus a right column one line wide), presses up.
            if (isTapped(0, topY, pileZoneRight, itemHeight + padding) || isTapped(0, topBand, screenWidth - Menu.lineHeight, topY - topBand)) {
                upKeyPulse = 1;
            }
            // A tap on the top line, except its right corner, presses star.
            if (isTapped(0, 0, screenWidth - Menu.lineHeight, topBand)) {
                starKeyPulse = 1;
            }
            if (!isPointerIn(0, 0, screenWidth, screenHeight)) {
                dragging = false;
            }
            // A press that began in the hand row or the middle band starts a drag.
            if (isPressStartIn(0, topY, screenWidth, itemHeight + padding) || isPressStartIn(0, topBand, screenWidth - Menu.lineHeight, topY - topBand)) {
                dragging = true;
            }
            // A drag turns into a vertical step only after it travels more than dragThreshold along
            // Y and moves more vertically than horizontally. Dragging toward smaller Y triggers
            // upKeyPulse, toward larger Y triggers downKeyPulse, and the drag then ends.
            if (dragging && Math.abs(pressY - pointerY) > dragThreshold) {
                // For example, with pressY 200, pointerY 180, pressX 100, pointerX 105 and
                // threshold 14: 20 exceeds 14, |-5| is below 20, and dy = 20 is positive, so this
                // is an up step.
                int dy = pressY - pointerY;
                int dx = pressX - pointerX;
                if (Math.abs(dx) < Math.abs(dy)) {
                    if (dy > 0) {
                        upKeyPulse = 1;
                        dragging = false;
                    } else if (dy < 0) {
                        downKeyPulse = 1;
                        dragging = false;
                    }
                }
            }
        }
        // Menu head 30 takes a double tap anywhere on the screen as a left soft key press.
        if (menu != null && menu.head == 30 && isTapped(0, 0, screenWidth, screenHeight)) {
            leftSoftKeyPulse = 1;
        }
    }

    /**
     * Next key mirrors handlePrevKey in the opposite direction and recognises fewer menu commands.
     */
    private final void handleNextKey() {
        dirty = false;
        switch (state) {
            case 0:
                {
                    String command;
                    if ((command = menu.nextCommand()).startsWith("strip_on_of")) {
                        changeBackground(command, true);
                    }
                    if (command == "ClicFire") {
                        processMenu();
                        return;
                    }
                    break;
                }
            case 2:
                if (closeDialogShown && currentPlayer == 0) {
                    closeDialogShown = false;
                } else if (suitChoice != 0 && currentPlayer == 0) {
                    // Stepping past suit 4 wraps back to 1.
                    suitChoice++;
                    if (suitChoice > 4) {
                        suitChoice = 1;
                    }
                } else {
                    players[currentPlayer].moveCursor((byte) 1);
                }
                if (currentPlayer != 0) {
                    if (timerPhase != 0) {
                        timerPhase = 0;
                        lastTime = -10L;
                    }
                    return;
                }
                break;
            case 6:
                if (players[viewedPlayer].type == 0) {
                    closeView();
                    return;
                }
                if (players[viewedPlayer].isSelecting()) {
                    players[viewedPlayer].selecting = false;
                }
                // The cursor moves forward unless it is already at the last position.
                if (!players[viewedPlayer].atLast()) {
                    players[viewedPlayer].moveCursor((byte) 1);
                }
                return;
            case 7:
            case 10:
                if (pageCount == 1) {
                    processMenu();
                } else {
                    // Going past pageCount is undone; for example, with pageCount 3 page 3 stays
                    // 3.
                    pageIndex++;
                    if (lines == null) {
                        processMenu();
                    } else if (pageIndex > pageCount) {
                        pageIndex--;
                    }
                }
                dirty = true;
                break;
            default:
                break;
        }
    }

    /**
     * The guard leaves only state 2 to reach the switch, where showStats flips and every player
     * toggles its view.
     */
    private final void toggleStatsView() {
        // Statistics can only be switched in state 2 and in debug mode.
        if (!debugMode || state != 2) {
            return;
        }
        dirty = true;
        switch (state) {
            case 2:
                showStats = !showStats;
                for (byte b = 0; b < players.length; b++) {
                    players[b].toggleView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Back key: in a menu it steps the menu back, and in paged text it closes the view through
     * processMenu.
     */
    private final void handleBackKey() {
        dirty = false;
        switch (state) {
            case 0:
                menu.back();
                return;
            case 2:
                // Outside the human player's suit choice or close-round dialog, Back means pass, but only
                // when no suit choice is pending.
                if (!closeDialogShown && suitChoice == 0 || currentPlayer != 0) {
                    if (suitChoice == 0) {
                        players[currentPlayer].pass();
                        return;
                    }
                    break;
                }
                // With the human close dialog open, back only closes it; with a suit choice open
                // it steps the suit back like the previous key.
                if (closeDialogShown) {
                    closeDialogShown = false;
                    break;
                }
                if (suitChoice != 0) {
                    handlePrevKey();
                }
                return;
            case 6:
                {
                    // At most 8 steps are taken, and each step clears player 0's selection. For
                    // example, with 3 players and player 0 viewed, one step wraps to player 2.
                    byte steps = 0;
                    // step back to the previous player that has a view
                    do {
                        viewedPlayer--;
                        if (players[0].selecting) {
                            players[0].selecting = false;
                        }
                        if (viewedPlayer < 0) {
                            viewedPlayer = (byte) (players.length - 1);
                        }
                        steps++;
                        if (players[viewedPlayer].type != 0) {
                            return;
                        }
                    } while (steps < 8);
                    return;
                }
            case 7:
                processMenu();
                dirty = true;
                return;
            case 10:
                processMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Switches to nextFrameMode, then waits five frames with a 16 ms sleep after each, with
     * flushing raised meanwhile. Exceptions from waiting or sleeping are caught inside the loop,
     * so all five iterations run.
     */
    private void flushFrames() {
        frameMode = nextFrameMode;
        flushing = true;
        for (int i = 0; i < 5; i++) {
            try {
                waitFrame();
                try {
                    Thread.sleep(16L);
                } catch (Exception e) {}
            } catch (Exception e) {}
        }
        flushing = false;
    }

    /**
     * Returns the first index at or after start whose card matches rank in row 7 and suit in row 8,
     * where 0 means "any" for either. When mask is given, the index must also be set in the mask.
     * Returns -1 if nothing matches.
     */
    public final byte findMatch(byte[] cards, boolean[] mask, byte start, byte rank, byte suit) {
        for (byte i = start; i < cards.length; i++) {
            // cards holds card numbers used as columns of cardState. With a mask, an index whose
            // mask entry is false is skipped, because the unmasked test below applies only when
            // mask is null.
            if (mask != null && mask[i] && (rank == 0 || cardState[7][cards[i]] == rank) && (suit == 0 || cardState[8][cards[i]] == suit)) {
                return i;
            }
            if (mask == null && (rank == 0 || cardState[7][cards[i]] == rank) && (suit == 0 || cardState[8][cards[i]] == suit)) {
                return i;
            }
        }
        return -1;
    }

    private void stepRoundEnd() {
        // While cards are in flight, the 10 added stays. Otherwise the net change is 10 - 110
        // = -100.
        closingPlayer += 10;
        if (hasCardsInFlight()) {
            return;
        }
        closingPlayer -= 110;
    }

    /**
     * Settlement first clears last round's flags and resets tables that crossed their limits. It
     * then applies the pile adjustment for closingPlayer, adds each player's round points and sets
     * the flags. Finally it moves aiBonus and baseLevel according to who went over 120.
     */
    private void settleRound() {
        clearScoreDelta();
        for (byte i = 0; i < players.length; i++) {
            scoreFlags[0][i] = 0;
            scoreFlags[1][i] = 0;
            scoreFlags[2][i] = 0;
            scoreFlags[3][i] = 0;
        }
        // A total over 120 left from the previous settle means a match ended, so rows 0 to 2
        // restart at zero for everyone.
        for (byte i = 0; i < players.length; i++) {
            if (scores[2][i] > 120) {
                for (byte j = 0; j < players.length; j++) {
                    scores[0][j] = 0;
                    scores[1][j] = 0;
                    scores[2][j] = 0;
                }
                break;
            }
        }
        // Row 3 is cleared for all players once any entry reaches 120.
        for (byte i = 0; i < players.length; i++) {
            if (scores[3][i] >= 120) {
                for (byte j = 0; j < players.length; j++) {
                    scores[3][j] = 0;
                }
                break;
            }
        }
        for (byte i = 0; i < players.length; i++) {
            scores[1][i] = 0;
        }
        if (mode < 0) {
            // A negative mode is added to closingPlayer's round delta as a positive amount,
            // since subtracting a negative value adds it.
            scores[1][closingPlayer] -= mode;
        }
        // The loop walks back from the top of the pile while cards have a non-zero row-6 value, at
        // most mode cards. It subtracts each card's value from closingPlayer's delta, and mode
        // is reset afterwards.
        for (byte i = (byte) (pile.length - 1); i >= 0 && cardState[6][pile[i]] != 0 && mode > 0; i--) {
            mode--;
            scores[1][closingPlayer] -= cardState[6][pile[i]];
        }
        mode = 0;
        for (byte i = 0; i < players.length; i++) {
            short points = players[i].roundPoints();
            // Row 0 takes the previous total, row 1 adds the round points to any pile adjustment,
            // and row 2 becomes their sum.
            scores[0][i] = scores[2][i];
            scores[1][i] += players[i].roundPoints();
            if (points != 0 || scores[1][i] != 0) {
                scoreFlags[1][i] = 1;
            }
            scores[2][i] = (short) (scores[0][i] + scores[1][i]);
            // Landing on exactly 120 resets that total; for example, 100 plus 20 gives 120, which
            // becomes 0 with flag row 0 set.
            if (scores[2][i] == 120) {
                scores[2][i] = 0;
                scoreFlags[0][i] = 1;
            }
            if (scores[2][i] > 120) {
                scoreFlags[2][i] = 1;
            }
        }
        // updateRating receives player 0's total whenever any player is over 120.
        for (byte i = 0; i < players.length; i++) {
            if (scores[2][i] > 120) {
                updateRating(scores[2][0]);
                break;
            }
        }
        // Once anyone is over 120, the exact-120 and changed flags are cleared for all players and
        // every player not over is marked in row 3.
        for (byte i = 0; i < players.length; i++) {
            if (scoreFlags[2][i] > 0) {
                for (byte j = 0; j < players.length; j++) {
                    scoreFlags[0][j] = 0;
                    scoreFlags[1][j] = 0;
                    if (scoreFlags[2][j] == 0) {
                        scoreFlags[3][j] = 1;
                    }
                }
                break;
            }
        }
        if (gameMode == 1) {
            // maxLimit ends as the highest total over 120 and total as the number of such players.
            // For example, totals 130, 125 and 90 give total 2 and maxLimit 130, so the player on
            // 125 moves to row 3.
            short maxLimit = 0;
            int total = 0;
            for (byte i = 0; i < players.length; i++) {
                if (scores[2][i] > 120) {
                    total++;
                    if (maxLimit < scores[2][i]) {
                        maxLimit = scores[2][i];
                    }
                }
            }
            // With gameMode 1, when more than one player went over 120, only the highest such total
            // keeps the over flag. The others are moved to flag row 3.
            if (total > 1) {
                for (byte i = 0; i < players.length; i++) {
                    if (scores[2][i] < maxLimit) {
                        scoreFlags[2][i] = 0;
                        scoreFlags[3][i] = 1;
                    }
                }
            }
        }
        // maxScore stays 0 unless someone is over 120, so the level adjustments below run only
        // when a match has ended.
        short maxScore = 0;
        for (byte i = 0; i < players.length; i++) {
            if (scores[2][i] > 120 && scores[2][i] > maxScore) {
                maxScore = scores[2][i];
            }
        }
        if (maxScore != 0) {
            if (players.length == 2) {
                // With 2 players, aiBonus rises while player 0 is still at or below 120 and falls
                // once player 0 has gone over. The chance of a change is 80 - 8 * baseLevel
                // percent.
                if (scores[2][0] <= 120 && randomByte((byte) 100) < 80 - baseLevel * 8 && aiBonus < pictureCount * 2) {
                    aiBonus++;
                }
                if (scores[2][0] > 120 && randomByte((byte) 100) < 80 - baseLevel * 8 && aiBonus > 1) {
                    aiBonus--;
                }
            }
            if (players.length == 4) {
                // With 4 players, the direction is reversed and the chance is 10 * baseLevel
                // percent.
                if (scores[2][0] <= 120 && randomByte((byte) 100) < baseLevel * 10 && aiBonus > 1) {
                    aiBonus--;
                }
                if (scores[2][0] > 120 && randomByte((byte) 100) < baseLevel * 10 && aiBonus < pictureCount * 2) {
                    aiBonus++;
                }
            }
            // For each opponent that went over while player 0 did not, aiBonus rises toward its
            // cap. The opponent at handOrder 1 or 2 also advances the left or right picture,
            // marked pending, up to pictureCount - 1. In a 4-player game, opponent 3 only raises
            // aiBonus.
            for (byte i = 1; i < players.length; i++) {
                if (scores[2][0] <= 120 && scores[2][i] > 120) {
                    if (handOrder[i] == 1 && leftPicture < pictureCount - 1) {
                        if (aiBonus < pictureCount * 2) {
                            aiBonus++;
                        }
                        if (leftPicture < pictureCount - 1) {
                            leftPicture++;
                            leftPicturePending = true;
                        }
                    }
                    if (handOrder[i] == 2 && rightPicture < pictureCount - 1) {
                        if (aiBonus < pictureCount * 2) {
                            aiBonus++;
                        }
                        if (rightPicture < pictureCount - 1) {
                            rightPicture++;
                            rightPicturePending = true;
                        }
                    }
                    if (players.length > 3 && i == 3 && aiBonus < pictureCount * 2) {
                        aiBonus++;
                    }
                }
                // Each opponent still at or below 120 when player 0 went over lowers aiBonus by
                // one, never below 1 here.
                if (scores[2][0] > 120 && scores[2][i] <= 120) {
                    if (i == 1 && aiBonus > 1) {
                        aiBonus--;
                    }
                    if (players.length > 2 && i == 2 && aiBonus > 1) {
                        aiBonus--;
                    }
                    if (players.length > 3 && i == 3 && aiBonus > 1) {
                        aiBonus--;
                    }
                }
            }
            // baseLevel follows aiBonus but is capped at 10.
            baseLevel = aiBonus < 11 ? aiBonus : (byte) 10;
            for (byte i = 0; i < players.length; i++) {
                // With gameMode 0, every player still below 120 gains a point in the persistent row 3,
                // which is cleared once any entry reaches 120.
                if (scores[2][i] < 120 && gameMode == 0) {
                    scores[3][i]++;
                }
            }
        }
        // Every opponent's teamNumber takes the new baseLevel, even in rounds where no one went
        // over.
        for (byte i = 1; i < players.length; i++) {
            players[i].teamNumber = baseLevel;
        }
        clearState();
    }

    /**
     * Adds column 30 of metrics rows 3 and 5 to padding, so loadMetrics must have read at least 31
     * records.
     */
    private short sumOffsets() {
        return (short) (metrics[3][30] + metrics[5][30] + padding);
    }

    /**
     * source and target are card numbers used as columns of cardState.
     */
    public final boolean canTarget(byte source, byte target) {
        if (cardState[7][target] == cardState[7][source]) {
            return true;
        }
        // A matching row-7 value is always enough. Matching on row 8, or a card whose row-4 flag
        // is 1, is allowed only when the current player's rang is 0, or when dealer is above -1, the
        // human player is current and the top stack card's row-3 flag is 1.
        if (players[currentPlayer].rang == 0 || dealer > -1 && currentPlayer == 0 && cardState[3][getFromStack((byte) 0)] == 1) {
            if (cardState[8][target] == cardState[8][source]) {
                return true;
            }
            if (cardState[4][target] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loading runs in two phases. First a logo with a progress count stepped to a quarter of the
     * screen width over about 3 seconds, then a preloader picture that waits for key 5 or shows
     * for 2 seconds. A failed logo load stops the game loop.
     */
    private final void loadResources() {
        try {
            splash = null;
            boolean loading = true;
            String logoName = "lz";
            while (loading) {
                try {
                    splash = renderer.load(logoName, true);
                    imgLoading = Res.loadPacked("ld.png");
                    loading = false;
                } catch (Exception e) {
                    loopRunning = false;
                    return;
                }
            }
            long start = System.currentTimeMillis();
            // The 3000 ms budget is split over the remaining steps; for example, width 240 gives
            // 60 steps, and from progress 0 each step gets 3000 / 60 = 50 ms.
            int interval = 3000 / ((screenWidth >> 2) - loadProgress);
            while (loadProgress < screenWidth >> 2) {
                waitFrame();
                loadProgress++;
                long now;
                // Only the part of the interval not already used by the frame is slept, measured
                // from the start of each step.
                if ((now = System.currentTimeMillis()) - start < interval) {
                    try {
                        Thread.sleep(interval - (now - start));
                    } catch (Exception e) {}
                }
                start = System.currentTimeMillis();
            }
            // Setting progress to the full width marks the count finished, and the loading image
            // is released.
            loadProgress = (short) screenWidth;
            imgLoading = null;
        } catch (Exception e) {}
        try {
            splash = null;
            boolean loading = true;
            // altArt selects the alternative preloader image.
            String preloaderPath = altArt ? "/or1.png" : "/or.png";
            while (loading) {
                try {
                    splash = Res.loadImage(preloaderPath);
                    splash = renderer.process(splash);
                    loading = false;
                } catch (Exception e) {
                    // A failed preloader load leaves splash null, so the wait below is skipped.
                    loading = false;
                }
            }
            if (splash != null) {
                blinkCounter = 0;
                caption = "";
                try {
                    // The caption comes from the first row of the "tp.png" table: column 1 when
                    // pointer events are supported, else column 0. Any failure gives an empty
                    // caption.
                    caption = Res.pack.readTable("tp.png")[0][checkPointerEvents() ? 1 : 0];
                } catch (Exception e) {
                    caption = "";
                }
                if (caption.length() > 0) {
                    pressedKey = 0;
                    // wait for key 5
                    do {
                        // blinkCounter cycles through 0 to 9, one step per 20 ms sleep plus a
                        // frame.
                        blinkCounter++;
                        if (blinkCounter >= 10) {
                            blinkCounter = 0;
                        }
                        Thread.sleep(20L);
                        waitFrame();
                    } while (pressedKey != Canvas.KEY_NUM5 && caption.length() > 0);
                } else {
                    waitFrame();
                    Thread.sleep(2000L);
                }
            }
        } catch (Exception e) {
            // A failure in this phase stops the game loop, and splash is cleared afterwards in
            // either case.
            loopRunning = false;
        }
        splash = null;
    }

    /**
     * "cc.png" is read from the pack as raw bytes and split into 6-field records.
     */
    private void loadMetrics() {
        byte[] data = Res.pack.readBytes("cc.png", -1);
        // Each record has 6 bytes, and any trailing bytes beyond a full record are ignored. Row j
        // of metrics holds field j of every record.
        int count = data.length / 6;
        metrics = new short[6][count];
        int pos = 0;
        for (int i = 0; i < count; i++) {
            int j = 0;
            for (; j < 6 && pos < data.length; pos++, j++) {
                // For example, a stored byte read as -56 becomes 200 in rows 0 to 3 but stays -56
                // in rows 4 and 5.
                metrics[j][i] = (short) data[pos];
                // the first four rows are unsigned
                if (metrics[j][i] < 0 && j < 4) {
                    metrics[j][i] += 256;
                }
            }
        }
    }
}
