import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable
{
    final int screenHeight;
    String currentText;
    static boolean bonusVisible;
    final int screenWidth = getWidth();
    static boolean transitioning;
    short state;
    byte speed;
    short slideX;
    boolean finished;
    boolean actionPending;
    boolean dirty;
    short[][] frameMetrics;
    boolean firstRun;
    boolean active2;
    short[][] cellSizes;
    boolean active3;
    boolean active4;
    String[][] textTable;
    boolean blocked;
    boolean active;
    boolean demoMode;
    boolean queuedEnter;
    byte bgIndex;
    boolean queuedBack;
    boolean queuedNext;
    boolean choosing;
    byte focusIndex;
    byte lastState;
    boolean dialogOpen;
    boolean autoRepeat;
    boolean busy;
    byte difficulty;
    boolean bonusReady;
    boolean exiting;
    byte cardChoice;
    byte delay;
    byte delay2;
    byte[] handOrder;
    byte selectedIndex;
    byte baseLevel;
    byte bonus;
    byte difficulty2;
    byte cols;
    short cellHeight;
    Image backImage;
    byte fontSize;
    Image overlayImage;
    Image frameImage;
    Image boxImage;
    byte screenOffset;
    int pendingKey;
    byte bonusTimer;
    boolean leftOpen;
    byte redoCount;
    boolean queuedB;
    byte slotCount;
    Image logoImage;
    short stepSize;
    byte[][] grid;
    CardPile[] players;
    MenuView menu;
    byte introTimer;
    byte introDuration;
    byte bonusLevel;
    byte selectedIndex2;
    byte bottomIndex;
    byte hintIndex;
    byte idleCount;
    byte dialogStep;
    boolean charged;
    boolean altLogo;
    byte[] history;
    Settings gameStorage;
    boolean hasGrid;
    short[][] cardValues;
    byte[][] cardTimers;
    static boolean firstLaunch; // music enabled
    byte currentPlayer;
    String[] messages;
    String message; // text shown in preloader
    int pressCount;
    long elapsedMs;
    short exitDelay;
    byte flashTimer;
    byte fadeTimer;
    byte dragFlag;
    byte moveState;
    byte pressFlag;
    byte bonusState;
    byte redrawFlag;
    final int listWidth;
    byte alertLevel;
    int selectedId;
    byte battlePhase;
    byte value;
    static boolean vibrate;
    static boolean canSave; // vibration enabled
    short cellWidth;
    short currentX;
    short currentY;
    static int dragStartX;
    static int dragX;
    short areaHeight;
    static int lastWidth;
    static int dragY;

    private final void handleCancel()
    {
        // slideX is set to the negative offset at the start, so a slide animation begins
        // off-screen.
        slideX = (short) -screenOffset;
        exiting = true;
        dialogStep = 0;

        switch (state) {
        case 0:
            String selection = menu.cancel();

            // Strings are compared by reference, not by content. This only matches when the menu
            // returns the same interned literal.
            if (selection == "SelectedEnter") {
                handleActivate();
            }

            break;
        case 2:
            if ((!dialogOpen && difficulty == 0) || currentPlayer != 0) {
                if (menu == null && selectedIndex == -1) {
                    saveSnapshot((byte) 2);
                    openScreen("st0");
                    busy = false;
                }

                break;
            }

            if (dialogOpen) {
                // exit from dialog
                dialogOpen = false;

                delay = 0;
            }

            if (difficulty != 0) {
                if (menu == null) {
                    busy = true;
                }

                handleActivate();
            }

            break;
        case 3:
            if (menu == null) {
                busy = true;
                handleActivate();
            }

            break;
        case 4:
            if (value > 1) {
                saveSnapshot((byte) 2);
                openScreen("st0");
                busy = false;
            } else {
                busy = true;
            }

            if (menu == null) {
                busy = true;
                handleActivate();
            }

            break;
        case 6:
            exiting = true;

            applyPending();

            delay = 0;
            settleRound();

            // Falls through into case 5 on purpose: after settling, the round is finished just as
            // cancel in state 5 would do it.
            state = 3;
        case 5:
            exiting = true;

            if (menu == null) {
                busy = true;
            }

            finishRound();

            break;
        case 7:
            handleActivate();
            busy = true;
            break;
        case 8:
            openScreen("st1");
            menu.state = 1;
            menu.selected = 0;

            break;
        case 10:
            handleActivate();

            break;
        default:
            break;
        }

        // A pending busy state holds input off for two ticks.
        if (busy) {
            exitDelay = 2;
        }
    }

    private final void handleActivate()
    {
        exiting = false;
        dialogStep = 0;

        switch (state) {
        case 8:
            // In state 8, activate behaves exactly like cancel.
            handleCancel();

            break;
        case 0:
            exiting = true;

            String selection = menu.activate();

            if (selection == "restart") {
                slideX = (short) -screenOffset;

                state = 1;

                menu = null;
                bonusReady = false;

                // The last row of cardValues is not cleared by a restart.
                for (byte i = 0; i < cardValues.length - 1; i++) {
                    for (byte a = 0; a < cardValues[0].length; a++) {
                        cardValues[i][a] = 0;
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
                clearState();
                menu = null;
                openScreen("st1");
                menu.state = 1;
                return;
            }
            if (active3 && selection == "continue") {
                selection = "start_game";
            }
            if (selection == "continue") {
                // Continue is only allowed when this data byte equals 31. Otherwise activation is
                // ignored.
                if (Resources.data[16] != 31)
                    return;

                bonusReady = true;
                selection = "start_game";
                clearState();
            }

            if (selection == "start_game") {
                slideX = (short) -screenOffset;

                state = 1;

                if (players != null) {
                    players = null;
                }

                break;
            }

            if (selection == "end") {
                onTick();
                firstRun = false;

                state = 9;
            }

            if (selection == "interface_on_of") {
                demoMode = !demoMode;
                setPaused(true);
            }

            if (selection.startsWith("strip_on_of")) {
                cycleBackground(selection, true);
            }

            if (selection == "muz_on_of" || selection == "muz_on_of_m") {
                firstLaunch = !firstLaunch;

                if (!firstLaunch) {
                    stopMusic();
                } else if (selection == "muz_on_of_m") {
                    restoreLevel();
                }
            }

            if (selection == "vibrator_on_of") {
                canSave = !canSave;
                if (canSave) {
                    vibrateOnce();
                }
            }

            if (selection == "graph++") {
                difficulty2++;
                // Wraps through 0..cols-1. handlePrev wraps the same range backwards.
                if (difficulty2 >= cols)
                    difficulty2 = 0;
                saveStats();
            }
            if (selection == "dialog_on_of") {
                active4 = !active4;

                return;
            }

            break;
        case 2:
            exiting = true;
            if (currentPlayer != 0) {
                if (delay != 0) {
                    delay = 0;
                    // A negative elapsed time, together with delay 0, makes the opponent's wait
                    // end at once.
                    elapsedMs = -10;
                }

                return;
            }
            if (dialogOpen) {
                dialogOpen = false;
                selectedIndex = currentPlayer;

                delay = 0;
            } else if (difficulty != 0) {
                for (byte i = 1; i < grid[0].length; i++) {
                    if (grid[4][i] == 1 && grid[8][i] == difficulty) {
                        // The last history slot gets the highest card index that matches the
                        // chosen group. A later match overwrites an earlier one.
                        history[history.length - 1] = i;
                    }
                }

                difficulty = 0;

                idleCount = 0;
                finished = false;
                delay = 0;
                advanceTurn2();
                charged = false;
            } else if (difficulty == 0 && !dialogOpen && currentPlayer == 0 && idleCount < 8 && focusIndex == -1) {

                if (players[0].skipped && hasEnemies()) {
                    return;
                }

                players[0].autoAdvance();
            }

            break;
        case 6:
            exiting = true;
            applyPending();
            delay = 0;
            settleRound();

            if (active3) {
                actionPending = true;

                GameClock.restart();
                GameClock.countdown = 7L;
            }

            state = 3;

            break;
        case 3:
            // Falls through, so activation in state 3 moves to state 5 and finishes the round in
            // the same call.
            state = 5;
        case 5:
            exiting = true;
            finishRound();

            break;
        case 7:
            exiting = true;
            cardChoice = 0;

            state = 2;
            messages = null;
            hintIndex = -1;

            break;
        case 10:
            exiting = true;
            state = 0;
            messages = null;
            break;
        }
    }

    private final void handlePrev()
    {
        exiting = false;

        switch (state) {
        case 7:
        case 10:
            if (bottomIndex == 1) {
                handleActivate();
            } else {
                cardChoice--;

                if (messages == null) {
                    handleActivate();
                } else {
                    // This keeps cardChoice at 1 or above. If it was 1 and is decremented to 0, it
                    // is raised back to 1.
                    cardChoice = (byte) (cardChoice < 1 ? cardChoice + 1 : cardChoice);
                }
            }

            exiting = true;

            break;
        case 2:
            if (dialogOpen && currentPlayer == 0) {
                dialogOpen = false;
            } else {
                if (difficulty != 0 && currentPlayer == 0) {
                    difficulty--;

                    if (difficulty < 1) {
                        // difficulty cycles through 1..4. 0 means no choice is open.
                        difficulty = 4;
                    }
                } else {
                    players[currentPlayer].moveCursor((byte) -1);
                }
            }

            if (currentPlayer != 0) {
                if (delay != 0) {
                    delay = 0;
                    elapsedMs = -10;
                }

                return;
            }

            break;
        case 6:
            if (players[selectedIndex2].stepCount == 0) {
                updateState();

                break;
            }

            if (players[selectedIndex2].isSingle()) {
                players[selectedIndex2].skipped = false;
            }

            if (players[selectedIndex2].isCursorAtTop()) {
                break;
            }

            players[selectedIndex2].moveCursor((byte) -1);

            break;
        case 0:
            String selection = menu.adjustLeft();

            if (selection.startsWith("strip_on_of")) {
                cycleBackground(selection, true);
            }

            if (selection == "ClicExit") {
                handleCancel();
            }
            if (selection == "ClicFire") {
                handleActivate();
            }

            if (selection == "graph--") {
                difficulty2--;
                if (difficulty2 < 0)
                    difficulty2 = (byte) (cols - 1);
                saveStats();

                return;
            }
        // The graph-- branch returns before this point. Other selections fall into default and do
        // nothing more.
        default:
            break;
        }
    }

    private void tickTimers()
    {
        // The pending key is captured before the synthetic key pulses, so any change they cause
        // can be detected at the end.
        int after = this.pendingKey;

        // Each touch flag works as a two-tick pulse. Setting it to 1 presses the mapped key on the
        // next tick (value 2), and the tick after that releases it and resets the flag to 0. A
        // flag left at 1 therefore produces exactly one press and one release.
        if (lastState > 0) {
            lastState++;

            if (lastState == 2) {
                mapKey(42);
            } else {
                releaseKey();

                lastState = 0;
            }
        }
        if (dragFlag > 0) {
            dragFlag++;

            if (dragFlag == 2) {
                mapKey(-3);
            } else {
                releaseKey();

                dragFlag = 0;
            }
        }

        if (moveState > 0) {
            moveState++;

            if (moveState == 2) {
                mapKey(-4);
            } else {
                releaseKey();

                moveState = 0;
            }
        }

        if (flashTimer > 0) {
            flashTimer++;

            if (flashTimer == 2) {
                mapKey(48);
            } else {
                releaseKey();

                flashTimer = 0;
            }
        }

        if (pressFlag > 0) {
            pressFlag++;

            if (pressFlag == 2) {
                mapKey(-1);
            } else {
                releaseKey();

                pressFlag = 0;
            }
        }

        if (fadeTimer > 0) {
            fadeTimer++;

            if (fadeTimer == 2) {
                mapKey(-2);
            } else {
                releaseKey();

                fadeTimer = 0;
            }
        }

        if (redrawFlag > 0) {
            redrawFlag++;

            if (redrawFlag == 2) {
                mapKey(-6);
            } else {
                releaseKey();

                redrawFlag = 0;
            }
        }

        if (bonusState > 0) {
            bonusState++;

            if (bonusState == 2) {
                mapKey(-7);
            } else {
                releaseKey();

                bonusState = 0;
            }
        }

        if (after != this.pendingKey) {
            // This is set only when a synthetic key changed pendingKey during this tick.
            vibrate = true;
        }

        processInput();
    }

    private void updateHitZones()
    {
        // While alertLevel is positive, touches are swallowed: flags are cleared and the counter
        // drops by one per call.
        if (alertLevel > 0) {
            alertLevel--;
            clearFlags();

            return;
        }

        // The bottom band, 1.5 item spans high, is excluded. A touch there leaves selectedId at
        // -1.
        if (contains(0, 0, screenWidth, screenHeight - (MenuView.itemSpan * 3 >> 1))) {
            selectedId = lastWidth;
        } else {
            selectedId = -1;
        }

        if (state == 2 && difficulty == 0 && !dialogOpen) {
            int left = currentY - (bgIndex == 0 ? cellWidth : 0);
            int right = currentX + cellWidth + (bgIndex == 0 ? cellWidth : 0);

            int barY = areaHeight - CardPile.smoothedValue() - screenOffset;

            // overlapping zones meet in the middle
            if (left <= right) {
                int sum = left + right;

                left = sum >> 1;
                right = left;
            }

            if (inBand(left, barY, screenWidth - left, cellHeight + screenOffset)) {
                fadeTimer = 1;
            }

            int headerHeight = MenuView.itemSpan;

            if (inBand(0, barY, right, cellHeight + screenOffset)
                    || inBand(0, headerHeight, screenWidth - MenuView.itemSpan, barY - headerHeight)) {
                pressFlag = 1;
            }

            if (inBand(0, 0, screenWidth - MenuView.itemSpan, headerHeight)) {
                lastState = 1;
            }

            if (!contains(0, 0, screenWidth, screenHeight)) {
                dirty = false;
            }

            if (touchedIn(0, barY, screenWidth, cellHeight + screenOffset)
                    || touchedIn(0, headerHeight, screenWidth - MenuView.itemSpan, barY - headerHeight)) {
                dirty = true;
            }

            // A vertical drag longer than listWidth that is more vertical than horizontal becomes
            // one step. A positive delta pulses the same key as the left zone (pressFlag), a
            // negative one pulses fadeTimer. dirty is cleared so the drag fires only once.
            if (dirty && Math.abs(dragY - lastWidth) > listWidth) {
                int delta = dragY - lastWidth;
                int otherDelta = 0;

                if (Math.abs(otherDelta = dragX - dragStartX) < Math.abs(delta)) {
                    if (delta > 0) {
                        pressFlag = 1;
                        dirty = false;
                    } else if (delta < 0) {
                        fadeTimer = 1;
                        dirty = false;
                    }
                }
            }
        } else {
            // Outside an idle play screen, any half-started drag is dropped.
            dirty = false;
        }

        if (menu != null && menu.state == 30) {
            if (inBand(0, 0, screenWidth, screenHeight)) {
                redrawFlag = 1;
            }
        }
    }

    private final void handleNext()
    {
        exiting = false;

        switch (state) {
        case 0:
            String selection = menu.adjustRight();

            if (selection.startsWith("strip_on_of")) {
                cycleBackground(selection, true);
            }

            if (selection == "ClicFire") {
                handleActivate();
            }

            break;
        case 2:
            if (dialogOpen && currentPlayer == 0) {
                dialogOpen = false;
            } else {
                if (difficulty != 0 && currentPlayer == 0) {
                    difficulty++;

                    if (difficulty > 4) {
                        difficulty = 1;
                    }
                } else {
                    players[currentPlayer].moveCursor((byte) 1);
                }
            }

            if (currentPlayer != 0) {
                if (delay != 0) {
                    delay = 0;
                    elapsedMs = -10;
                }

                return;
            }

            break;
        case 6:
            if (players[selectedIndex2].stepCount == 0) {
                updateState();

                break;
            }

            if (players[selectedIndex2].isSingle()) {
                players[selectedIndex2].skipped = false;
            }

            if (players[selectedIndex2].isCursorAtBottom()) {
                break;
            }

            players[selectedIndex2].moveCursor((byte) 1);

            break;
        case 7:
        case 10:
            if (bottomIndex == 1) {
                handleActivate();
            } else {
                cardChoice++;

                if (messages == null) {
                    handleActivate();
                } else {
                    // This keeps cardChoice at bottomIndex or below, mirroring the lower bound in
                    // handlePrev.
                    cardChoice = (byte) (cardChoice > bottomIndex ? cardChoice - 1 : cardChoice);
                }
            }

            exiting = true;

            break;
        default:
            break;
        }
    }

    private final void toggleGrid()
    {
        // Toggling only applies on the active play screen. The switch inside only ever sees state
        // 2.
        if (!active || state != 2) {
            return;
        }

        exiting = true;

        switch (state) {
        case 2:
            hasGrid = !hasGrid;

            for (byte i = 0; i < players.length; i++) {
                players[i].shiftEnds();
            }

            break;
        default:
            break;
        }
    }

    private final void handleBack()
    {
        exiting = false;

        switch (state) {
        case 2:
            if ((dialogOpen || difficulty != 0) && currentPlayer == 0) {
                if (dialogOpen) {
                    dialogOpen = false;

                    break;
                }

                if (difficulty != 0) {
                    handlePrev();
                }
            } else {
                if (difficulty == 0) {
                    players[currentPlayer].flushWait();
                }
            }

            break;
        case 7:
            handleActivate();
            exiting = true;
            break;
        case 6:
            byte tries = 0;

            do {
                selectedIndex2--;

                if (players[0].skipped) {
                    players[0].skipped = false;
                }

                if (selectedIndex2 < 0) {
                    selectedIndex2 = (byte) (players.length - 1);
                }

                tries++;
            } while (players[selectedIndex2].stepCount == 0 && tries < 8);

            break;
        case 0:
            menu.selectPrev();

            break;
        case 10:
            // Falls into default on purpose: nothing else happens after activation.
            handleActivate();
        default:
            break;
        }
    }

    private void settleFrames()
    {
        introTimer = introDuration;

        choosing = true;

        // Five frames are drawn about 16 ms apart with choosing set. Any exception in a frame is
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

        choosing = false;
    }

    public final byte decodeTile(byte[] indexes, boolean[] flags, byte start, byte mask, byte group)
    {
        for (byte k = start; k < indexes.length; k++) {
            // Returns the first position from start whose card matches the mask (row 7) and the
            // group (row 8); 0 means "any". When flags is given, the position must also be
            // flagged. Returns -1 if nothing matches.
            if ((flags != null && flags[k]) && (mask == 0 || grid[7][indexes[k]] == mask)
                    && (group == 0 || grid[8][indexes[k]] == group)) {
                return k;
            }

            if (flags == null && (mask == 0 || grid[7][indexes[k]] == mask)
                    && (group == 0 || grid[8][indexes[k]] == group)) {
                return k;
            }
        }

        return -1;
    }

    private void cycleSelection()
    {
        // When enemies exist, the index has gone up by 10. Otherwise it has gone down by 100 in
        // total.
        selectedIndex += 10;

        if (hasEnemies()) {
            return;
        }

        selectedIndex -= 110;
    }

    private void settleRound()
    {
        clearDelta();

        for (byte a = 0; a < players.length; a++) {
            cardTimers[0][a] = 0;
            cardTimers[1][a] = 0;
            cardTimers[2][a] = 0;
            cardTimers[3][a] = 0;
        }

        for (byte a = 0; a < players.length; a++) {
            // Any total above 120 from the last round resets rows 0..2 for every player before the
            // new scores are added.
            if (cardValues[2][a] > 120) {
                for (byte i = 0; i < players.length; i++) {
                    cardValues[0][i] = 0;
                    cardValues[1][i] = 0;
                    cardValues[2][i] = 0;
                }

                break;
            }
        }

        for (byte a = 0; a < players.length; a++) {
            if (cardValues[3][a] >= 120) {
                for (byte j = 0; j < players.length; j++) {
                    cardValues[3][j] = 0;
                }

                break;
            }
        }

        for (byte a = 0; a < players.length; a++) {
            cardValues[1][a] = 0;
        }

        if (bonusLevel < 0) {
            // A negative bonusLevel adds its size to the selected player's round value.
            cardValues[1][selectedIndex] -= bonusLevel;
        }

        // This walks history from the end while the entries have a nonzero row-6 value,
        // subtracting up to bonusLevel of them.
        for (byte a = (byte) (history.length - 1); a >= 0 && grid[6][history[a]] != 0 && bonusLevel > 0; a--) {
            bonusLevel--;
            cardValues[1][selectedIndex] -= grid[6][history[a]];
        }

        bonusLevel = 0;

        for (byte a = 0; a < players.length; a++) {
            short profit = players[a].totalValue();

            cardValues[0][a] = cardValues[2][a];
            cardValues[1][a] += players[a].totalValue();

            if (profit != 0 || cardValues[1][a] != 0) {
                cardTimers[1][a] = 1;
            }

            cardValues[2][a] = (short) (cardValues[0][a] + cardValues[1][a]);

            // Exactly 120 wraps back to 0 and is flagged in timers row 0. Above 120 is flagged in
            // row 2 as a bust.
            if (cardValues[2][a] == 120) {
                cardValues[2][a] = 0;
                cardTimers[0][a] = 1;
            }

            if (cardValues[2][a] > 120) {
                cardTimers[2][a] = 1;
            }
        }

        for (byte a = 0; a < players.length; a++) {
            if (cardValues[2][a] > 120) {
                setStage(cardValues[2][0]);

                break;
            }
        }

        for (byte a = 0; a < players.length; a++) {
            if (cardTimers[2][a] > 0) {
                for (byte i = 0; i < players.length; i++) {
                    cardTimers[0][i] = 0;
                    cardTimers[1][i] = 0;

                    if (cardTimers[2][i] == 0) {
                        cardTimers[3][i] = 1;
                    }
                }

                break;
            }
        }

        if (battlePhase == 1) {
            short maximum = 0;
            int minimum = 0;

            for (byte a = 0; a < players.length; a++) {
                if (cardValues[2][a] > 120) {
                    minimum++;

                    if (maximum < cardValues[2][a]) {
                        maximum = cardValues[2][a];
                    }
                }
            }

            if (minimum > 1) {
                for (byte a = 0; a < players.length; a++) {
                    // In battle phase 1 with several players above 120, only those holding the
                    // highest total keep their row-2 flag.
                    if (cardValues[2][a] < maximum) {
                        cardTimers[2][a] = 0;
                        cardTimers[3][a] = 1;
                    }
                }
            }
        }

        short result = 0;

        for (byte a = 0; a < players.length; a++) {
            if (cardValues[2][a] > 120 && cardValues[2][a] > result) {
                result = cardValues[2][a];
            }
        }

        if (result != 0) {
            if (players.length == 2) {
                if (cardValues[2][0] <= 120) {
                    // scaleByte(100) acts as a roll here. Both bounds keep bonus within
                    // 1..slotCount*2.
                    if (scaleByte((byte) 100) < (80 - (baseLevel * 8)) && bonus < (slotCount * 2)) {
                        bonus++;
                    }
                }
                if (cardValues[2][0] > 120) {
                    if (scaleByte((byte) 100) < (80 - (baseLevel * 8)) && bonus > 1) {
                        bonus--;
                    }
                }
            }
            if (players.length == 4) {
                if (cardValues[2][0] <= 120) {
                    if (scaleByte((byte) 100) < baseLevel * 10 && bonus < (slotCount * 2)) {
                        bonus--;
                    }
                }
                if (cardValues[2][0] > 120) {
                    if (scaleByte((byte) 100) < baseLevel * 10 && bonus > 1) {
                        bonus++;
                    }
                }
            }
            for (byte a = 1; a < players.length; a++) {
                if (cardValues[2][0] <= 120 && cardValues[2][a] > 120) {
                    if (handOrder[a] == 1 && bonusTimer < slotCount - 1) {
                        if (bonus < slotCount * 2) {
                            bonus++;
                        }

                        if (bonusTimer < slotCount - 1) {
                            bonusTimer++;
                            leftOpen = true;
                        }
                    }

                    if (handOrder[a] == 2 && redoCount < slotCount - 1) {
                        if (bonus < slotCount * 2) {
                            bonus++;
                        }

                        if (redoCount < slotCount - 1) {
                            redoCount++;
                            queuedB = true;
                        }
                    }

                    if (players.length > 3) { // 4
                        if (a == 3 && bonus < (slotCount * 2)) {
                            bonus++;
                        }
                    }
                }

                if (cardValues[2][0] > 120 && cardValues[2][a] <= 120) {
                    if (a == 1 && bonus > 1) {
                        bonus--;
                    }

                    if (players.length > 2) {
                        if (a == 2 && bonus > 1) {
                            bonus--;
                        }
                    }

                    if (players.length > 3) { // 4
                        if (a == 3 && bonus > 1) {
                            bonus--;
                        }
                    }
                }
            }

            // baseLevel is capped at 10, which keeps 80 - baseLevel*8 at 0 or above and
            // baseLevel*10 at 100 or below.
            baseLevel = (bonus < 11 ? bonus : 10);

            for (byte a = 0; a < players.length; a++) {
                if (cardValues[2][a] < 120) {
                    if (battlePhase == 0) {
                        cardTimers[3][a]++;
                    }
                }
            }
        }

        for (byte a = 1; a < players.length; a++) {
            // Every opponent (index 1 and up) takes the new level. Player 0 is left unchanged.
            players[a].difficulty = baseLevel;
        }

        clearState();
    }

    private short getScrollOffset()
    {
        // Entry 30 of rows 3 and 5 supplies the fixed part of the offset.
        return (short) (cellSizes[3][30] + cellSizes[5][30] + screenOffset);
    }

    public final boolean isInRange(byte shift, byte i)
    {
        if (grid[7][i] == grid[7][shift]) {
            return true;
        }

        // Outside the same-mask case, a match by group or a card with row 4 equal to 1 counts only
        // when the current player has no last card, or when the focused recent card has row 3
        // equal to 1.
        if (players[currentPlayer].lastCard == 0
                || (focusIndex > -1 && currentPlayer == 0 && grid[3][getRecent((byte) 0)] == 1)) {
            if (grid[8][i] == grid[8][shift]) {
                return true;
            }

            if (grid[4][i] == 1) {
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
                    logoImage = gameStorage.loadImage(logoName, true);
                    boxImage = Resources.loadImage(boxName);
                    loading = false;
                } catch (Exception e) {
                    // If an image fails to load, the intro animation is abandoned and firstRun is
                    // cleared. The preloader stage below still runs.
                    firstRun = false;

                    return;
                }
            }

            long start = System.currentTimeMillis();
            long now = start;

            // The time budget per frame is spread over the steps still left. For example, with a
            // width of 240 and stepSize 0, that is 60 steps of 50 ms each. If stepSize already
            // equals width/4, this divides by zero; the outer catch then skips the whole
            // animation.
            int frameTime = 3000 / ((screenWidth >> 2) - stepSize);

            while (stepSize < (screenWidth >> 2)) {
                runFrame();
                stepSize++;

                // The sleep only covers the gap between the time elapsed since start and one
                // frame's budget. After the first frame, elapsed time usually exceeds frameTime,
                // so later frames run without sleeping.
                if ((now = System.currentTimeMillis()) - start < frameTime) {
                    try {
                        Thread.sleep(frameTime - (now - start));
                    } catch (Exception ex) {
                    }
                }
            }

            // This jumps to the full width once the quarter-width animation is done, so later
            // drawing sees the logo as fully revealed.
            stepSize = (short) screenWidth;

            boxImage = null;
        } catch (Exception e) {
        }

        try {
            logoImage = null;
            boolean loading = true;
            String PngPreloader = null;

            if (altLogo) {
                PngPreloader = "/or1.png";
            } else {
                PngPreloader = "/or.png";
            }

            while (loading) {
                try {
                    logoImage = Resources.loadRawImage(PngPreloader);
                    logoImage = gameStorage.convert(logoImage);

                    loading = false;
                } catch (Exception ex) {
                    // A load failure still ends the loop. logoImage then stays null, so the
                    // preloader text stage is skipped.
                    loading = false;
                }
            }

            if (logoImage != null) {
                pressCount = 0;

                message = "";

                try {
                    message = Resources.pack.readStrings("tp.png")[0][useAltText() ? 1
                            : 0];
                } catch (Exception e) {
                    message = "";
                }

                if (message.length() > 0) {
                    pendingKey = 0;

                    // wait for key 5 while the text is shown
                    do {
                        pressCount++;

                        if (pressCount >= 10) {
                            pressCount = 0;
                        }

                        Thread.sleep(20);

                        // Key code 53 is the character '5'. The loop only ends when pendingKey
                        // becomes 53 or message is emptied elsewhere. pressCount cycles 0..9 as a
                        // blink counter for the drawing code.
                        runFrame();
                    } while (pendingKey != 53 && message.length() > 0);
                } else {
                    runFrame();

                    // If there is no text, the preloader image is shown for a fixed two seconds
                    // instead of waiting for a key.
                    Thread.sleep(2000);
                }
            }
        } catch (Exception e) {
            // Any failure, including an interrupted sleep, ends the preloader and clears firstRun.
            firstRun = false;
        }

        logoImage = null;
    }

    private void loadCellSizes()
    {
        byte[] byteValue = Resources.pack.readBytes("cc.png", -1);
        int pointer = 0;

        cellSizes = new short[6][byteValue.length / 6];

        for (int i = 0; i < cellSizes[0].length; i++) {
            // Each record in the table is six bytes, stored row by row: byte j of record i goes to
            // cellSizes[j][i]. Trailing bytes that do not fill a whole record are dropped by the
            // length / 6 sizing.
            for (int j = 0; j < 6 && pointer < byteValue.length; j++, pointer++) {
                cellSizes[j][i] = byteValue[pointer];

                // the first four rows hold unsigned bytes
                if (cellSizes[j][i] < 0 && j < 4) {
                    // A Java byte is signed, so raw 0x80..0xFF reads as -128..-1; adding 256
                    // restores 128..255 (for example -56 becomes 200). Rows 4 and 5 keep the
                    // signed value, so they can hold negative offsets.
                    cellSizes[j][i] += 256;
                }
            }
        }
    }

    private void loadFrameMetrics()
    {
        byte[] byteValue = Resources.pack.readBytes("cc0.png", -1);
        int pointer = 0;

        frameMetrics = new short[6][byteValue.length / 6];

        for (int i = 0; i < frameMetrics[0].length; i++) {
            for (int j = 0; j < 6 && pointer < byteValue.length; j++, pointer++) {
                // Unlike loadCellSizes, every row here keeps the signed byte value, so any entry
                // from 0x80 up reads as negative.
                frameMetrics[j][i] = byteValue[pointer];
            }
        }
    }
}
