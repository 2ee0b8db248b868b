/*
 * Drives the screen of a card game. The state field picks what each key does: 0 is the menu, 2 is
 * play, 3 and 5 end a round, 6 reviews hands, and 7 and 10 page through text. fire, moveUp,
 * moveDown and handleCancel switch on state and change it, the menu, dialogs or the current
 * player's selection. Touch input is turned into the same keys: updateGestures arms per-key frame
 * counters from taps and vertical drags, and updateTimers presses each armed key for one pass and
 * releases it on the next. settleRound folds round points into a scores table with a limit of 120
 * and moves chapter and baseLevel, which become the opponents' difficulty. Layout, frame metrics
 * and card rules come from archive byte tables, which the matching and scoring code indexes by row
 * and card.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    /**
     * Read once when the object is built, so a later change in canvas size is not seen through
     * this field.
     */
    final int screenHeight = getHeight();
    int defaultKey;
    static boolean suspended;
    final int screenWidth = getWidth();
    /**
     * Screen mode that fire, moveUp, moveDown and handleCancel switch on.
     */
    short state;
    int fadeDirection;
    byte menuMode;
    byte subMode;
    short bannerX;
    boolean dirty2;
    boolean syncPending;
    static boolean alphaEffects = true;
    boolean dragging;
    short[][] frameMetrics;
    boolean running;
    boolean waitingForCard;
    short[][] layout;
    boolean connected;
    boolean dialogsOn;
    String[][] rulesText;
    boolean paintPending;
    boolean hintsAllowed;
    boolean interfaceOn;
    boolean avatarSelection;
    byte bgIndex;
    boolean introShown;
    boolean resuming;
    boolean dimming;
    byte openingPlayer;
    byte selectedOption;
    byte starKeyPulse;
    boolean closeDialogOpen;
    boolean pauseRequested;
    boolean rulesEnabled;
    boolean gameFinished;
    /**
     * 0 while no suit is being chosen, otherwise 1 to 4; moveUp and moveDown cycle it, and fire
     * confirms it.
     */
    byte chosenSuit;
    boolean clearMoves;
    boolean handled;
    byte textPage;
    byte waitFrames;
    byte[] cardOrder;
    static GameScreen instance;
    byte closingPlayer;
    byte baseLevel;
    byte chapter;
    byte baseDifficulty;
    byte playerOption;
    byte playerOptionCount;
    short cellHeight;
    Image backgroundImage;
    Image panelTile;
    byte backgroundRetries;
    Image cardBack;
    Image loadingImage;
    byte margin;
    /**
     * Last key code seen; showSplash clears it and then waits until it holds KEY_NUM5.
     */
    int pressedKey;
    byte leftAvatar;
    boolean leftAvatarChanged;
    byte rightAvatar;
    boolean rightAvatarChanged;
    byte avatarCount;
    Image logoImage;
    short splashWidth;
    /**
     * Per-card table indexed [row][card]. Row 7 is compared as the rank and row 8 as the suit by
     * findCardIndex, and matchesCard makes the same comparisons.
     */
    byte[][] cardRules;
    TextRenderer font;
    Player[] players;
    Menu menu;
    byte lastState;
    byte nextState;
    byte extraIndex;
    byte shownHand;
    byte pageTotal;
    byte cursorTarget;
    byte moveTimer;
    byte repeatCount;
    boolean hasCredits;
    boolean altTheme;
    /**
     * fire overwrites the last entry when a suit is confirmed, and settleRound walks it backwards
     * from the end.
     */
    byte[] history;
    ImageLoader imageLoader;
    boolean showHints;
    /**
     * Rows as settleRound uses them: 0 is the total before this round, 1 is this round's points, 2
     * is the running total and 3 counts rounds under 120; there is one column per player.
     */
    short[][] scores;
    /**
     * Per-player flags set by settleRound: row 0 means the total hit exactly 120, row 1 means the
     * player scored this round, row 2 means the total passed 120, and row 3 means the player
     * stayed under while someone passed.
     */
    byte[][] scoreMarks;
    /**
     * Size class from screen width: 1 below 176, 2 below 240, 3 below 360, else 4; a
     * 200-pixel-wide screen gives 2.
     */
    final int startMode = screenWidth < 176 ? 1 : screenWidth < 240 ? 2 : screenWidth < 360 ? 3 : 4;
    static boolean musicEnabled;
    byte activePlayer;
    String[] messages;
    String message;
    int blinkFrame;
    long touchTime;
    /**
     * Touch-driven key counters: 0 is idle, updateGestures sets 1, and updateTimers steps the
     * counter on and resets it.
     */
    byte zeroKeyFrames;
    byte downKeyFrames;
    byte leftKeyFrames;
    byte rightKeyFrames;
    byte upKeyFrames;
    byte rightSoftFrames;
    byte leftSoftFrames;
    /**
     * Minimum vertical drag in pixels, 7 per size class, so 21 when startMode is 3.
     */
    final int dragThreshold = startMode * 7;
    byte gestureCooldown;
    int hoverSlot;
    byte eliminationMode;
    static boolean softKeyC;
    static boolean vibrationOn;
    short cardWidth;
    short pileX;
    short deckX;
    /**
     * The current pointer position and the position where the press began; updateGestures compares
     * the two to detect drags.
     */
    static int pointerX;
    static int pressX;
    short pileY;
    static int pointerY;
    static int pressY;

    /**
     * Acts on the select key for the current state. handled is cleared first and set by each state
     * that consumes the key, and repeatCount is reset on every press.
     */
    private final void fire() {
        handled = false;
        repeatCount = 0;
        switch (state) {
            case 0:
                {
                    handled = true;
                    String action;
                    // Actions are compared with == against string literals, so a match needs
                    // menu.select to return those same literal objects.
                    if ((action = menu.select()) == "exit_menu") {
                        state = 2;
                        menu = null;
                        return;
                    }
                    // menu is dropped before openScreen, and screenId is written on menu right
                    // after, so openScreen is expected to assign a new menu.
                    if (action == "open_start_menu") {
                        reset();
                        menu = null;
                        openScreen("st1");
                        menu.screenId = 1;
                        return;
                    }
                    if (action == "restart") {
                        bannerX = (short) -margin;
                        state = 1;
                        menu = null;
                        clearMoves = false;
                        // The last row of scores is skipped, so the per-player values kept in
                        // that row survive a restart.
                        for (byte i = 0; i < scores.length - 1; i++) {
                            for (byte j = 0; j < scores[0].length; j++) {
                                scores[i][j] = 0;
                            }
                        }
                        return;
                    }
                    // In a connected session continue is treated as a new game, skipping the
                    // saved-data check below.
                    if (connected && action == "continue") {
                        action = "start_game";
                    }
                    if (action == "continue") {
                        // Continue goes ahead only when save byte 16 holds 31; otherwise the key
                        // counts as handled and nothing else changes.
                        if (Resources.saveData[16] != 31) {
                            return;
                        }
                        // clearMoves marks the game as continued, and reset runs before control
                        // falls into the start_game branch with state set to 1.
                        clearMoves = true;
                        action = "start_game";
                        reset();
                    }
                    if (action == "start_game") {
                        bannerX = (short) -margin;
                        state = 1;
                        // Existing players are dropped and the method returns; with none, break
                        // leaves the switch with state already at 1.
                        if (players != null) {
                            players = null;
                            return;
                        }
                        break;
                    }
                    // end saves progress, clears running and sets state 9; the later checks still
                    // run but match nothing.
                    if (action == "end") {
                        saveProgress();
                        running = false;
                        state = 9;
                    }
                    if (action == "interface_on_of") {
                        interfaceOn = !interfaceOn;
                        step(true);
                    }
                    // The whole action string goes to changeBackground, so every action sharing
                    // this prefix reaches it.
                    if (action.startsWith("strip_on_of")) {
                        changeBackground(action, true);
                    }
                    // Both names switch music off the same way; only the _m variant resumes music
                    // when switching on.
                    if (action == "muz_on_of" || action == "muz_on_of_m") {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopSound();
                        } else if (action == "muz_on_of_m") {
                            resumeMusic();
                        }
                    }
                    if (action == "vibrator_on_of") {
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            pulseVibration();
                        }
                    }
                    if (action == "graph++") {
                        // The players option wraps around: with playerOptionCount 3 it cycles 0, 1, 2, 0.
                        playerOption++;
                        if (playerOption >= playerOptionCount) {
                            playerOption = 0;
                        }
                        // The option is saved on every change.
                        savePlayerOption();
                    }
                    if (action == "dialog_on_of") {
                        dialogsOn = !dialogsOn;
                        return;
                    }
                    break;
                }
            case 2:
                handled = true;
                // Only player 0's turn takes the key for play; on an opponent's turn it only ends
                // a pending wait.
                if (activePlayer == 0) {
                    if (closeDialogOpen) {
                        closeDialogOpen = false;
                        // closingPlayer is set to activePlayer, which is 0 on this path.
                        closingPlayer = activePlayer;
                        waitFrames = 0;
                        break;
                    }
                    // Confirming a suit scans cards whose row-4 flag is 1 and whose suit equals
                    // chosenSuit. Each match overwrites the final history entry, so the last match
                    // wins, and then the turn passes.
                    if (chosenSuit != 0) {
                        // Index 0 of cardRules columns is unused, so the scan starts at 1.
                        for (byte card = 1; card < cardRules[0].length; card++) {
                            if (cardRules[4][card] == 1 && cardRules[8][card] == chosenSuit) {
                                history[history.length - 1] = card;
                            }
                        }
                        chosenSuit = 0;
                        moveTimer = 0;
                        dirty2 = false;
                        waitFrames = 0;
                        nextTurn();
                        hasCredits = false;
                        break;
                    }
                    // moveTimer must be under 8 and openingPlayer must be -1 before player 0
                    // plays; a highlighted player 0 plays only when hasPieces returns false.
                    if (chosenSuit == 0 && !closeDialogOpen && activePlayer == 0 && moveTimer < 8 && openingPlayer == -1 && (!players[0].highlighted || !hasPieces())) {
                        players[0].play();
                    }
                    return;
                }
                // A pending wait ends at once, and touchTime is set to -10 at the same time.
                if (waitFrames != 0) {
                    waitFrames = 0;
                    touchTime = -10L;
                }
                return;
            case 3:
                // State 3 becomes 5 and falls through, so both finish the round through
                // finishRound.
                state = 5;
            case 5:
                handled = true;
                finishRound();
                return;
            case 6:
                // Confirming the hand review settles the scores and moves to state 3. In a
                // connected session it also marks a sync as pending and sets a delay of 7.
                handled = true;
                applyTileData();
                waitFrames = 0;
                settleRound();
                if (connected) {
                    syncPending = true;
                    Session.sync();
                    Session.delay = 7L;
                }
                state = 3;
                return;
            case 7:
                handled = true;
                // Closing the text pages returns to play, clears messages and sets the cursor
                // target to -1.
                textPage = 0;
                state = 2;
                messages = null;
                cursorTarget = -1;
                return;
            case 8:
                handleStateChange();
                return;
            case 10:
                handled = true;
                state = 0;
                messages = null;
                break;
            default:
                break;
        }
    }

    /**
     * Handles the up key for each state: it moves the menu and acts on the returned action,
     * changes the dialog, suit or selection in play, moves within the shown hand in state 6, and
     * pages back in states 7 and 10.
     */
    private final void moveUp() {
        handled = false;
        switch (state) {
            case 0:
                {
                    String action;
                    if ((action = menu.moveUp()).startsWith("strip_on_of")) {
                        changeBackground(action, true);
                    }
                    // A menu move can return ClicExit or ClicFire, which go to handleStateChange
                    // or fire as if that key had been pressed.
                    if (action == "ClicExit") {
                        handleStateChange();
                    }
                    if (action == "ClicFire") {
                        fire();
                    }
                    if (action == "graph--") {
                        // playerOption is saved after the wrap and the method returns.
                        playerOption--;
                        if (playerOption < 0) {
                            // Wraps downward: with playerOptionCount 3, going down from 0 gives 2.
                            playerOption = (byte) (playerOptionCount - 1);
                        }
                        savePlayerOption();
                        return;
                    }
                    break;
                }
            case 2:
                // On player 0's turn up first dismisses the close dialog, then steps the suit, and
                // only otherwise moves the selection; on an opponent's turn it moves that player's
                // selection.
                if (closeDialogOpen && activePlayer == 0) {
                    closeDialogOpen = false;
                } else if (chosenSuit != 0 && activePlayer == 0) {
                    chosenSuit--;
                    if (chosenSuit < 1) {
                        // chosenSuit cycles between 1 and 4; 0 is kept to mean that nothing
                        // is being chosen.
                        chosenSuit = 4;
                    }
                } else {
                    players[activePlayer].moveSelection((byte) -1);
                }
                // On an opponent's turn the key also ends a pending wait, as fire does.
                if (activePlayer != 0) {
                    if (waitFrames != 0) {
                        waitFrames = 0;
                        touchTime = -10L;
                    }
                    return;
                }
                break;
            case 6:
                // An empty shown hand goes to updateState2 instead of moving.
                if (players[shownHand].handSize == 0) {
                    updateState2();
                    return;
                }
                // An expanded hand is collapsed by clearing highlighted, and the selection moves
                // only when it is not already first.
                if (players[shownHand].isExpanded()) {
                    players[shownHand].highlighted = false;
                }
                if (!players[shownHand].atFirst()) {
                    players[shownHand].moveSelection((byte) -1);
                }
                return;
            case 7:
            case 10:
                // With a single page any key closes the text. Otherwise textPage drops but stays
                // at 1 or more: from 1 it goes to 0 and back to 1. With no messages the key closes
                // the text through fire.
                if (pageTotal == 1) {
                    fire();
                } else {
                    textPage--;
                    if (messages == null) {
                        fire();
                    } else if (textPage < 1) {
                        textPage++;
                    }
                }
                handled = true;
                break;
            default:
                break;
        }
    }

    // Each touch-triggered key is pressed on its first frame and released on the next.
    private void updateTimers() {
        // Kept so that a change in pressedKey during this pass can be detected afterwards.
        int previousKey = this.pressedKey;
        // Example: a counter at 1 becomes 2 and presses its key; on the next pass it becomes 3,
        // releases the key and resets to 0, so one tap spans two passes.
        if (starKeyPulse > 0) {
            starKeyPulse++;
            if (starKeyPulse == 2) {
                setKey(Canvas.KEY_STAR);
            } else {
                releaseKey();
                starKeyPulse = 0;
            }
        }
        if (leftKeyFrames > 0) {
            leftKeyFrames++;
            if (leftKeyFrames == 2) {
                setKey(-3);
            } else {
                releaseKey();
                leftKeyFrames = 0;
            }
        }
        if (rightKeyFrames > 0) {
            rightKeyFrames++;
            if (rightKeyFrames == 2) {
                setKey(-4);
            } else {
                releaseKey();
                rightKeyFrames = 0;
            }
        }
        if (zeroKeyFrames > 0) {
            zeroKeyFrames++;
            if (zeroKeyFrames == 2) {
                setKey(Canvas.KEY_NUM0);
            } else {
                releaseKey();
                zeroKeyFrames = 0;
            }
        }
        if (upKeyFrames > 0) {
            upKeyFrames++;
            if (upKeyFrames == 2) {
                setKey(-1);
            } else {
                releaseKey();
                upKeyFrames = 0;
            }
        }
        if (downKeyFrames > 0) {
            downKeyFrames++;
            if (downKeyFrames == 2) {
                setKey(-2);
            } else {
                releaseKey();
                downKeyFrames = 0;
            }
        }
        if (leftSoftFrames > 0) {
            leftSoftFrames++;
            if (leftSoftFrames == 2) {
                setKey(-6);
            } else {
                releaseKey();
                leftSoftFrames = 0;
            }
        }
        if (rightSoftFrames > 0) {
            rightSoftFrames++;
            if (rightSoftFrames == 2) {
                setKey(-7);
            } else {
                releaseKey();
                rightSoftFrames = 0;
            }
        }
        // softKeyC records that the held key changed during this pass; sendSoftKey runs after it.
        if (previousKey != this.pressedKey) {
            softKeyC = true;
        }
        sendSoftKey();
    }

    private void updateGestures() {
        // While the cooldown lasts, touch flags are closeDialogOpen so that input after a gesture is
        // ignored.
        if (gestureCooldown > 0) {
            gestureCooldown--;
            resetFlags();
            return;
        }
        // The bottom 1.5 bar heights are excluded: with barSize 20 the bottom 30 pixels give
        // hoverSlot -1, and a press elsewhere records its y.
        if (isPressedIn(0, 0, screenWidth, screenHeight - (Menu.barSize * 3 >> 1))) {
            hoverSlot = pointerY;
        } else {
            hoverSlot = -1;
        }
        if (state == 2 && chosenSuit == 0 && !closeDialogOpen) {
            // The tap zones border the deck and the pile; with bgIndex 0 each side is widened by
            // one card width.
            int leftX = deckX - (bgIndex == 0 ? cardWidth : (short) 0);
            int rightX = pileX + cardWidth + (bgIndex == 0 ? cardWidth : (short) 0);
            int topY = pileY - Player.cardHeight() - margin;
            // When leftX is not past rightX, both become their midpoint, so the down and up zones
            // meet there: leftX 40 and rightX 100 give 70.
            if (leftX <= rightX) {
                rightX = leftX = rightX + leftX >> 1;
            }
            // A tap in the card row right of leftX arms the down key.
            if (isTappedIn(leftX, topY, screenWidth - leftX, cellHeight + margin)) {
                downKeyFrames = 1;
            }
            int barSize = Menu.barSize;
            // A tap in the card row left of rightX, or between the top bar and the card row, arms
            // the up key.
            if (isTappedIn(0, topY, rightX, cellHeight + margin) || isTappedIn(0, barSize, screenWidth - Menu.barSize, topY - barSize)) {
                upKeyFrames = 1;
            }
            // A tap on the top bar, apart from its right corner of barSize width, arms the star
            // key.
            if (isTappedIn(0, 0, screenWidth - Menu.barSize, barSize)) {
                starKeyPulse = 1;
            }
            // The drag ends as soon as nothing on the screen is pressed.
            if (!isPressedIn(0, 0, screenWidth, screenHeight)) {
                dragging = false;
            }
            if (isPressStartedIn(0, topY, screenWidth, cellHeight + margin) || isPressStartedIn(0, barSize, screenWidth - Menu.barSize, topY - barSize)) {
                dragging = true;
            }
            // Example: with threshold 21, a press at y 200 and the pointer now at y 170 give dy 30
            // and dx 5, so up is armed. Clearing dragging makes one drag give one key.
            if (dragging && Math.abs(pressY - pointerY) > dragThreshold) {
                int dy = pressY - pointerY;
                int dx;
                if (Math.abs(dx = pressX - pointerX) < Math.abs(dy)) {
                    if (dy > 0) {
                        upKeyFrames = 1;
                        dragging = false;
                    } else if (dy < 0) {
                        downKeyFrames = 1;
                        dragging = false;
                    }
                }
            }
        } else {
            dragging = false;
        }
        // On menu screen 30 any tap arms the left soft key counter.
        if (menu != null && menu.screenId == 30 && isTappedIn(0, 0, screenWidth, screenHeight)) {
            leftSoftFrames = 1;
        }
    }

    /**
     * Handles the down key as moveUp handles up: it moves the menu, steps the suit from 4 back to
     * 1, moves the selection by +1, and pages forward.
     */
    private final void moveDown() {
        handled = false;
        switch (state) {
            case 0:
                {
                    String action;
                    if ((action = menu.moveDown()).startsWith("strip_on_of")) {
                        changeBackground(action, true);
                    }
                    if (action == "ClicFire") {
                        fire();
                        return;
                    }
                    break;
                }
            case 2:
                if (closeDialogOpen && activePlayer == 0) {
                    closeDialogOpen = false;
                } else if (chosenSuit != 0 && activePlayer == 0) {
                    chosenSuit++;
                    if (chosenSuit > 4) {
                        chosenSuit = 1;
                    }
                } else {
                    players[activePlayer].moveSelection((byte) 1);
                }
                if (activePlayer != 0) {
                    if (waitFrames != 0) {
                        waitFrames = 0;
                        touchTime = -10L;
                    }
                    return;
                }
                break;
            case 6:
                if (players[shownHand].handSize == 0) {
                    updateState2();
                    return;
                }
                if (players[shownHand].isExpanded()) {
                    players[shownHand].highlighted = false;
                }
                // The selection moves only when it is not already last in the shown hand.
                if (!players[shownHand].atLast()) {
                    players[shownHand].moveSelection((byte) 1);
                }
                return;
            case 7:
            case 10:
                if (pageTotal == 1) {
                    fire();
                } else {
                    // textPage is kept at pageTotal or below: from pageTotal it goes one past and
                    // back.
                    textPage++;
                    if (messages == null) {
                        fire();
                    } else if (textPage > pageTotal) {
                        textPage--;
                    }
                }
                handled = true;
                break;
            default:
                break;
        }
    }

    /**
     * Only acts during play with hints allowed; after the flag flips, every player refreshes its
     * hints.
     */
    private final void toggleHints() {
        if (hintsAllowed && state == 2) {
            handled = true;
            switch (state) {
                case 2:
                    showHints = !showHints;
                    for (byte i = 0; i < players.length; i++) {
                        players[i].refreshHints();
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    private final void handleCancel() {
        handled = false;
        switch (state) {
            case 0:
                menu.back();
                return;
            case 2:
                // This branch covers player 0 with no dialog and no suit choice, and any
                // opponent's turn. With no suit choice the current player's action is cancelled;
                // an opponent's turn with a suit choice does nothing.
                if (!closeDialogOpen && chosenSuit == 0 || activePlayer != 0) {
                    if (chosenSuit == 0) {
                        players[activePlayer].cancelAction();
                        return;
                    }
                    break;
                }
                // Otherwise a close dialog is dismissed first, and a suit choice is stepped back
                // by moveUp, which lowers chosenSuit by one.
                if (closeDialogOpen) {
                    closeDialogOpen = false;
                    break;
                }
                if (chosenSuit != 0) {
                    moveUp();
                }
                return;
            case 6:
                {
                    // Step back to the previous player that still holds cards.
                    byte steps = 0;
                    // shownHand wraps from 0 to players.length - 1, and the loop stops at the
                    // first hand with cards or after 8 steps. Player 0's highlight is cleared on
                    // each step.
                    do {
                        shownHand--;
                        if (players[0].highlighted) {
                            players[0].highlighted = false;
                        }
                        if (shownHand < 0) {
                            shownHand = (byte) (players.length - 1);
                        }
                        steps++;
                        if (players[shownHand].handSize != 0) {
                            return;
                        }
                    } while (steps < 8);
                    return;
                }
            case 7:
                fire();
                handled = true;
                return;
            case 10:
                fire();
                break;
            default:
                break;
        }
    }

    /**
     * Runs 5 frames about 16 ms apart, with dimming set so that other code can tell a transition is
     * running.
     */
    private void runTransition() {
        lastState = nextState;
        dimming = true;
        // Exceptions from frameDelay or sleep are swallowed each time, so all five frames run and
        // dimming is cleared afterwards.
        for (int i = 0; i < 5; i++) {
            try {
                frameDelay();
                try {
                    Thread.sleep(16L);
                } catch (Exception ex) {}
            } catch (Exception ex) {}
        }
        dimming = false;
    }

    /**
     * Returns the first position at or after from whose card matches rank and suit, where 0
     * matches anything. When flags is given, only flagged positions count. Returns -1 when nothing
     * matches.
     */
    public final byte findCardIndex(byte[] data, boolean[] flags, byte from, byte rank, byte suit) {
        for (byte i = from; i < data.length; i++) {
            // Both tests check the same match; a flags array only adds the flags[i] requirement.
            // Entries of data index cardRules columns, so each must be a valid card number.
            if (flags != null && flags[i] && (rank == 0 || cardRules[7][data[i]] == rank) && (suit == 0 || cardRules[8][data[i]] == suit)) {
                return i;
            }
            if (flags == null && (rank == 0 || cardRules[7][data[i]] == rank) && (suit == 0 || cardRules[8][data[i]] == suit)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * closingPlayer rises by 10, and when hasPieces is false it then drops by 110, a net -100: 2
     * gives 12, then -98.
     */
    private void adjustCursor() {
        closingPlayer += 10;
        if (hasPieces()) {
            return;
        }
        closingPlayer -= 110;
    }

    private void settleRound() {
        // After clearResult, all four mark rows are zeroed for every player before any scoring.
        clearResult();
        for (byte i = 0; i < players.length; i++) {
            scoreMarks[0][i] = 0;
            scoreMarks[1][i] = 0;
            scoreMarks[2][i] = 0;
            scoreMarks[3][i] = 0;
        }
        // Once any total has passed 120, the first three score rows are closeDialogOpen before this round
        // is added.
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
        // Row 3 is zeroed for everyone once any entry in it reaches 120.
        for (byte i = 0; i < players.length; i++) {
            if (scores[3][i] >= 120) {
                for (byte j = 0; j < players.length; j++) {
                    scores[3][j] = 0;
                }
                break;
            }
        }
        // Row 1 is rebuilt from zero for this round.
        for (byte i = 0; i < players.length; i++) {
            scores[1][i] = 0;
        }
        // A negative extraIndex adds its size to the closing player's round points: -3 adds 3.
        if (extraIndex < 0) {
            scores[1][closingPlayer] -= extraIndex;
        }
        // A positive extraIndex walks history from the end. Each trailing card with a nonzero
        // row-6 value subtracts that value, up to extraIndex cards, and the walk stops at the
        // first zero value. Example: 2 cards worth 10 and 5 subtract 15.
        for (byte i = (byte) (history.length - 1); i >= 0 && cardRules[6][history[i]] != 0 && extraIndex > 0; i--) {
            extraIndex--;
            scores[1][closingPlayer] -= cardRules[6][history[i]];
        }
        // extraIndex is used up here, so the next round starts from 0.
        extraIndex = 0;
        for (byte i = 0; i < players.length; i++) {
            // offset holds one roundPoints result for the mark test, and row 1 adds the result of
            // a second call.
            short offset = players[i].roundPoints();
            // Row 0 keeps the total from before the round, and row 2 becomes that plus the round
            // points: 100 plus 25 gives 125, which is marked as over.
            scores[0][i] = scores[2][i];
            scores[1][i] += players[i].roundPoints();
            if (offset != 0 || scores[1][i] != 0) {
                scoreMarks[1][i] = 1;
            }
            scores[2][i] = (short) (scores[0][i] + scores[1][i]);
            // A total of exactly 120 resets to 0 and is marked in scoreMarks row 0.
            if (scores[2][i] == 120) {
                scores[2][i] = 0;
                scoreMarks[0][i] = 1;
            }
            if (scores[2][i] > 120) {
                scoreMarks[2][i] = 1;
            }
        }
        // applyScore runs once, with player 0's total, when anyone is over 120.
        for (byte i = 0; i < players.length; i++) {
            if (scores[2][i] > 120) {
                applyScore(scores[2][0]);
                break;
            }
        }
        // Once any player has passed 120, round marks are closeDialogOpen and every player still under the
        // limit is marked in row 3.
        for (byte i = 0; i < players.length; i++) {
            if (scoreMarks[2][i] > 0) {
                for (byte j = 0; j < players.length; j++) {
                    scoreMarks[0][j] = 0;
                    scoreMarks[1][j] = 0;
                    if (scoreMarks[2][j] == 0) {
                        scoreMarks[3][j] = 1;
                    }
                }
                break;
            }
        }
        if (eliminationMode == 1) {
            short pos = 0;
            int v = 0;
            // pos ends as the highest total over 120 and v counts the players over it. Totals of
            // 130 and 125 give pos 130 and v 2, so the 125 player moves to row 3.
            for (byte i = 0; i < players.length; i++) {
                if (scores[2][i] > 120) {
                    v++;
                    if (pos < scores[2][i]) {
                        pos = scores[2][i];
                    }
                }
            }
            // In elimination mode with several players over 120, only those tied for the highest
            // total stay marked as over.
            if (v > 1) {
                for (byte i = 0; i < players.length; i++) {
                    if (scores[2][i] < pos) {
                        scoreMarks[2][i] = 0;
                        scoreMarks[3][i] = 1;
                    }
                }
            }
        }
        // pos is the highest total over 120, or 0 when nobody passed it; the chapter, level and
        // row-3 updates below run only in the first case.
        short pos = 0;
        for (byte i = 0; i < players.length; i++) {
            if (scores[2][i] > 120 && scores[2][i] > pos) {
                pos = scores[2][i];
            }
        }
        if (pos != 0) {
            //p1 vs p2
            if (players.length == 2) {
                // In two-player games chapter changes at random, with a chance that falls as
                // baseLevel rises: 80% at 0 and 0% at 10.
                if (scores[2][0] <= 120 && nextRandomByte((byte) 100) < 80 - baseLevel * 8 && chapter < avatarCount * 2) {
                    chapter++;
                }
                if (scores[2][0] > 120 && nextRandomByte((byte) 100) < 80 - baseLevel * 8 && chapter > 1) {
                    chapter--;
                }
            }
            //p1 vs all
            if (players.length == 4) {
                // In four-player games a player 0 loss raises chapter and a win lowers it, with a
                // chance of baseLevel times 10 percent.
                if (scores[2][0] <= 120 && nextRandomByte((byte) 100) < baseLevel * 10 && chapter > 1) {
                    chapter--;
                }
                if (scores[2][0] > 120 && nextRandomByte((byte) 100) < baseLevel * 10 && chapter < avatarCount * 2) {
                    chapter++;
                }
            }
            // Each opponent is compared with player 0, and its outcome may move chapter again on
            // top of the random step above.
            for (byte i = 1; i < players.length; i++) {
                if (scores[2][0] <= 120 && scores[2][i] > 120) {
                    // Beating the opponent with order 1 or 2 unlocks its next level, up to avatarCount
                    // - 1, and sets the matching unlock flag.
                    if (cardOrder[i] == 1 && leftAvatar < avatarCount - 1) {
                        if (chapter < avatarCount * 2) {
                            chapter++;
                        }
                        if (leftAvatar < avatarCount - 1) {
                            leftAvatar++;
                            leftAvatarChanged = true;
                        }
                    }
                    if (cardOrder[i] == 2 && rightAvatar < avatarCount - 1) {
                        if (chapter < avatarCount * 2) {
                            chapter++;
                        }
                        if (rightAvatar < avatarCount - 1) {
                            rightAvatar++;
                            rightAvatarChanged = true;
                        }
                    }
                    // In a four-player game, opponent 3 going over while player 0 stays under adds
                    // one more chapter.
                    if (players.length > 3 && i == 3 && chapter < avatarCount * 2) {
                        chapter++;
                    }
                }
                // Player 0 going over while an opponent stays under lowers chapter by one for each
                // such opponent, never below 1.
                if (scores[2][0] > 120 && scores[2][i] <= 120) {
                    if (i == 1 && chapter > 1) {
                        chapter--;
                    }
                    if (players.length > 2 && i == 2 && chapter > 1) {
                        chapter--;
                    }
                    if (players.length > 3 && i == 3 && chapter > 1) {
                        chapter--;
                    }
                }
            }
            // baseLevel follows chapter but is capped at 10: chapter 14 gives 10.
            baseLevel = chapter < 11 ? chapter : (byte) 10;
            for (byte i = 0; i < players.length; i++) {
                // Outside elimination mode, row 3 counts rounds that stayed under 120 for each player.
                if (scores[2][i] < 120 && eliminationMode == 0) {
                    scores[3][i]++;
                }
            }
        }
        // Every opponent takes baseLevel as its difficulty, whether or not anyone passed 120, and
        // reset runs last.
        for (byte i = 1; i < players.length; i++) {
            players[i].difficulty = baseLevel;
        }
        reset();
    }

    /**
     * Sum of rows 3 and 5 of layout column 30 plus margin: 200 plus 40 plus 4 gives 244.
     */
    private short layoutBottom() {
        return (short) (layout[3][30] + layout[5][30] + margin);
    }

    /**
     * Tells whether card second may follow card first, using the rank and suit rows of cardRules
     * and its row-4 flag.
     */
    public final boolean matchesCard(byte first, byte second) {
        // Cards of the same rank always match.
        if (cardRules[7][second] == cardRules[7][first]) {
            return true;
        }
        // Suit match and the row-4 card rule apply only when no draw is pending, or when player 0
        // is choosing and the top card has its row-3 flag set.
        if (players[activePlayer].pendingDraw == 0 || openingPlayer > -1 && activePlayer == 0 && cardRules[3][valueAt((byte) 0)] == 1) {
            if (cardRules[8][second] == cardRules[8][first]) {
                return true;
            }
            if (cardRules[4][second] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows two splash phases. The first grows splashWidth by one per frame up to a quarter of the
     * screen width over about three seconds. The second shows a logo chosen by theme, then waits
     * for key 5 while a prompt blinks, or waits two seconds when there is no prompt text.
     */
    private final void showSplash() {
        try {
            logoImage = null;
            int loading = 1;
            String name = "lz";
            // This loop runs once: success clears loading, and failure clears running and leaves
            // the method.
            while (loading != 0) {
                try {
                    logoImage = imageLoader.load(name, true);
                    loadingImage = Resources.loadImage("ld.png");
                    loading = 0;
                } catch (Exception ex) {
                    running = false;
                    return;
                }
            }
            long start = System.currentTimeMillis();
            // The growth is spread over 3000 ms: width 240 with splashWidth 0 gives 60 steps of 50
            // ms each.
            int stepDelay = 3000 / ((screenWidth >> 2) - splashWidth);
            while (splashWidth < screenWidth >> 2) {
                frameDelay();
                splashWidth++;
                long now;
                // Only the time left of stepDelay is slept, so slow frames add no further delay.
                if ((now = System.currentTimeMillis()) - start < stepDelay) {
                    try {
                        Thread.sleep(stepDelay - (now - start));
                    } catch (Exception ex) {}
                }
                start = System.currentTimeMillis();
            }
            splashWidth = (short) screenWidth;
            loadingImage = null;
        } catch (Exception ex) {}
        try {
            logoImage = null;
            int loading = 1;
            // If createImage fails, logoImage stays null and the prompt wait is skipped.
            String path = altTheme ? "/or1.png" : "/or.png";
            while (loading != 0) {
                try {
                    logoImage = Resources.createImage(path);
                    logoImage = imageLoader.prepare(logoImage);
                    loading = 0;
                } catch (Exception ex) {
                    loading = 0;
                }
            }
            if (logoImage != null) {
                blinkFrame = 0;
                message = "";
                try {
                    // The prompt is row 0 of the tp.png strings, with the column picked by
                    // useAltText; any failure leaves it empty.
                    message = Resources.archive.readStrings("tp.png")[0][useAltText() ? 1 : 0];
                } catch (Exception ex) {
                    message = "";
                }
                if (message.length() > 0) {
                    // Wait for key 5 while the prompt blinks.
                    pressedKey = 0;
                    do {
                        blinkFrame++;
                        if (blinkFrame >= 10) {
                            blinkFrame = 0;
                        }
                        Thread.sleep(20L);
                        frameDelay();
                    } while (pressedKey != Canvas.KEY_NUM5 && message.length() > 0);
                } else {
                    frameDelay();
                    Thread.sleep(2000L);
                }
            }
        } catch (Exception ex) {
            // Any exception in the second phase, including an interrupted sleep, clears running.
            running = false;
        }
        // logoImage is released on every path through the second phase.
        logoImage = null;
    }

    /**
     * Reads cc.png in groups of 6 bytes, one layout column per group, filled row by row: 12 bytes
     * give 2 columns, and trailing bytes short of a full group are ignored.
     */
    private void loadLayout() {
        byte[] data;
        int count = (data = Resources.archive.readBytes("cc.png", -1)).length / 6;
        layout = new short[6][count];
        int pos = 0;
        for (int col = 0; col < count; col++) {
            int row = 0;
            for (; row < 6 && pos < data.length; pos++, row++) {
                layout[row][col] = (short) data[pos];
                // The first four rows are stored as unsigned bytes.
                if (layout[row][col] < 0 && row < 4) {
                    // For example, a byte of -56 becomes 200 in rows 0 to 3, while rows 4 and 5
                    // keep signed values such as -56.
                    layout[row][col] += 256;
                }
            }
        }
    }

    /**
     * Uses the same 6-byte column format from cc0.png, but every row stays signed, from -128 to
     * 127.
     */
    private void loadBaseLayout() {
        byte[] data;
        int count = (data = Resources.archive.readBytes("cc0.png", -1)).length / 6;
        frameMetrics = new short[6][count];
        int pos = 0;
        for (int col = 0; col < count; col++) {
            int row = 0;
            for (; row < 6 && pos < data.length; pos++, row++) {
                frameMetrics[row][col] = (short) data[pos];
            }
        }
    }

    /**
     * Rules are loaded from the archive first. When save byte 260 holds 31, setting 262 is loaded
     * and byte 261 decides rulesEnabled, replacing the true that loadRules set.
     */
    private void initRules() {
        loadRules();
        if (Resources.saveData[260] == 31) {
            loadSetting((short) 262);
            rulesEnabled = Resources.saveData[261] == 1;
        }
    }

    /**
     * The strings are read only once. A failure leaves rulesText null and is ignored, so a later
     * call tries again.
     */
    private void loadRulesText() {
        try {
            if (rulesText == null) {
                rulesText = Resources.archive.readStrings("rr.png");
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void loadRules() {
        rulesEnabled = true;
        byte[] data;
        // Each card has 8 bytes, filling rows 1 to 8 of its column. Column 0 and row 0 are never
        // written here, so cardRules needs at least 9 rows and count + 1 columns.
        int count = (data = Resources.archive.readBytes("rul.png", -1)).length / 8;
        int pos = 0;
        for (int card = 0; card < count; card++) {
            int row = 0;
            for (; row < 8 && pos < data.length; pos++, row++) {
                // Bytes are copied signed, and file card 0 lands in column 1: bytes 8 to 15 fill
                // rows 1 to 8 of column 2.
                cardRules[row + 1][card + 1] = data[pos];
            }
        }
    }

    /**
     * Sets the text renderer's mode to the size class and creates the image loader. alphaEffects
     * follows the loader's supported flag, and the smallest class sets the font direction to -1.
     */
    private void initRenderer() {
        font = TextRenderer.getInstance();
        font.mode = startMode;
        imageLoader = new ImageLoader(this);
        alphaEffects = imageLoader.supported;
        if (startMode == 1) {
            font.direction = -1;
        }
    }
}
