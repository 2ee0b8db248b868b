import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    // === Screen Dimensions ===
    final int screenHeight;
    final int screenWidth = getWidth();
    short areaHeight;

    // === Layout ===
    byte margin;
    short cellWidth;
    short cellHeight;

    // === Singleton ===
    static GameScreen instance;
    static int frameCount;

    // === Game Configuration ===
    short[][] frameMetrics;
    short[][] backFrames;
    byte initialCount;
    byte difficulty;
    byte playerCount;
    byte baseLevel;
    byte difficultyMode;
    byte difficulty2;
    byte battlePhase;
    byte delay;
    byte step;
    byte shakeTimer;
    byte roundCount;

    // === Sprite State ===
    short sleepMillis;

    // === Game State ===
    short state;
    byte currentPlayer;
    boolean charged;
    int pendingKey;
    boolean roundEnded;
    boolean frameHold;
    byte setupSteps;
    byte introDelay;
    byte repaintTicks;
    boolean needsRedraw;
    boolean noticePending;

    // === Turn Flags ===
    boolean demoMode;
    boolean resetPending;
    boolean finished;
    boolean flashing;
    boolean hardMode;
    boolean busy;
    boolean hintShown;
    boolean autoRepeat;
    boolean autoPlay;
    boolean drawPending;
    boolean playPending;
    boolean restartMusic;
    boolean musicRestarted;

    // === UI Rendering ===
    static boolean paused;
    static boolean bonusVisible;
    Image cardFront;
    Image cardBack;
    Image[] bonusImages;
    short slideX;
    TextRenderer font;
    Settings settings;

    // === Timing ===
    long frameStart;
    long elapsed;

    // === Player Data ===
    byte[] handOrder;
    CardPile[] players;
    byte choice;

    // === Card Counting ===
    short[][] cardValues;
    byte[][] cardTimers;
    boolean hasGrid;
    short[][] pendingData;

    // === Game Logic Flags ===
    byte redoCount;
    boolean leftOpen;
    boolean queuedB;
    byte bonusTimer;

    // === Bonus System ===
    byte bonusState;
    boolean bonusGiven;
    byte bonus;
    boolean bonusReady;
    Sprite[] effects;

    byte[] history;
    byte emptyCount;
    byte idleCount;

    // === Overlay/Localization ===
    String[] messages;

    // === Menu State ===
    boolean dialogOpen;
    byte cardChoice;
    byte selectedIndex;
    byte deckIndex;
    byte focusIndex;

    // === UI State ===
    boolean autoAdvance;
    boolean active3;

    // === Grid & Buffer ===
    byte[][] grid;
    static byte[][] bufferTable;
    static short[] cache = null;

    private void prepareBoard() {
        if (this.bonusReady) {
            if (this.focusIndex > -1) {
                boolean[] unvisited = new boolean[37];
                for (byte i = 0; i < unvisited.length; i = (byte) (i + 1)) {
                    unvisited[i] = true;
                }
                byte cell = this.deckIndex;
                this.pendingData = null;
                byte idleRounds = 0;
                // Starts scanning with the player after focusIndex, wrapping to player 0 past the
                // last seat.
                this.currentPlayer = (byte) ((this.focusIndex + 1 < this.players.length) ? (this.focusIndex + 1) : 0);
                // walk the board until five full passes bring no new card for the current player
                do {
                    // A cell is taken once only, and only when grid row 0 holds the current
                    // player's number plus one; advanceTurn2 may move currentPlayer, so later
                    // cells are matched against whoever is current by then.
                    if (unvisited[cell] && this.grid[0][cell] == this.currentPlayer + 1) {
                        unvisited[cell] = false;
                        this.spawnSprite(true, cell, this.currentPlayer);
                        this.advanceTurn2();
                        idleRounds = 0;
                    }
                    // Cells run 1 to 36; index 0 is never revisited after a wrap, and each wrap
                    // counts as one pass.
                    if (++cell == 37) {
                        cell = 1;
                        ++idleRounds;
                    }
                } while (idleRounds <= 5);
            } else {
                // Sized for 36 board cells, so one player can own every cell without overflow;
                // unused slots stay zero.
                byte[] cards = new byte[36];
                for (byte player = 0; player < this.players.length; player = (byte) (player + 1)) {
                    byte count = 0;
                    for (byte i = 0; i < cards.length; i = (byte) (i + 1)) {
                        cards[i] = 0;
                    }
                    for (byte cell = 1; cell < this.grid[0].length; cell = (byte) (cell + 1)) {
                        // Row 0 stores owner as player index plus one, with zero meaning an empty
                        // cell.
                        if (this.grid[0][cell] == player + 1) {
                            cards[count] = cell;
                            ++count;
                        }
                    }
                    this.players[player].setCards(cards);
                }
                if (this.state == 4) {
                    readSection((byte) 3);
                }

                // emptyCount counts unowned cells 1 to 36 and is later checked against 1 in
                // updateLogic to decide waiting.
                this.emptyCount = 0;
                for (byte cell = 1; cell < 37; cell = (byte) (cell + 1)) {
                    if (this.grid[0][cell] == 0) {
                        ++this.emptyCount;
                    }
                }
            }
        }
        if (!this.bonusReady) {
            // Advances players.length - 1 times, which with one turn per call moves through every
            // other seat once before focus is set.
            for (byte i = 1; i < this.players.length; ++i) {
                this.advanceTurn2();
            }
            this.focusIndex = this.currentPlayer;
            if (this.autoAdvance) {
                this.cardChoice = 1;
                this.buildText((byte) 10);
            }
        }
    }

    private void initialize() {
        this.choice = -1;
        this.handOrder = new byte[4];

        if (!this.bonusReady) {
            for (byte i = 0; i < 4; i = (byte) (i + 1)) {
                this.handOrder[i] = i;
            }
            this.baseLevel = this.initialCount;
            this.cardValues = new short[4][4];
            this.cardTimers = new byte[4][4];
            this.hasGrid = false;
            if (!this.bonusReady) {
                // difficulty2 0, 1 and 2 give 2, 3 and 4 players; 3 would give 5, which is cut
                // back to 4 and sets battlePhase 1.
                this.playerCount = (byte) (this.difficulty2 + 2);
                if (this.playerCount > 4) {
                    if (!this.bonusReady) {
                        this.battlePhase = 1;
                    }
                    --this.playerCount;
                } else if (!this.bonusReady) {
                    this.battlePhase = 0;
                }
            }
            if (this.playerCount == 2) {
                // Two-player games pick seat layout 1 or 2 with roughly even odds from
                // scaleByte(100).
                this.difficultyMode = (byte) ((this.scaleByte((byte) 100) < 50) ? 1 : 2);
                this.handOrder[1] = this.difficultyMode;
            }
            this.bonus = 0;
            // leftOpen and queuedB must match playerCount and handOrder[1]; the same rules repeat
            // on the restore branch so both paths leave them alike.
            if (this.playerCount == 3) {
                this.leftOpen = true;
                this.queuedB = true;
            } else if (this.playerCount == 2) {
                if (this.handOrder[1] == 1) {
                    this.leftOpen = true;
                    this.choice = 1;
                }
                if (this.handOrder[1] == 2) {
                    this.queuedB = true;
                    this.choice = 2;
                }
            }
            this.bonusTimer = 0;
            this.redoCount = 0;
            this.currentPlayer = 0;
        } else {
            this.hasGrid = false;
            // Restore path: readSection fills playerCount and handOrder before the flags below are
            // derived from them.
            this.readSection((byte) 1);
            if (this.playerCount == 3) {
                this.leftOpen = true;
                this.queuedB = true;
            } else if (this.playerCount == 2) {
                if (this.handOrder[1] == 1) {
                    this.leftOpen = true;
                    this.choice = 1;
                }
                if (this.handOrder[1] == 2) {
                    this.queuedB = true;
                    this.choice = 2;
                }
            }
        }

        // A failed load leaves cardBack unchanged; drawDirection relies on it being set.
        try {
            this.cardBack = ImageLoader.load("/c0.png");
        } catch (Exception ex) {
        }
    }

    private final void waitFrame(boolean throttle, long lastFrameTime) {
        if (throttle) {
            long target;
            // A zero lastFrameTime gets the longer 100 ms budget; every later frame aims for 77
            // ms.
            if (lastFrameTime == 0L) {
                target = 100L;
            } else {
                target = 77L;
            }
            // In state 2 the first throttled frame after bonusGiven was cleared gets 100 ms extra,
            // and every frame after that shrinks to a 10 ms budget until bonusGiven is cleared
            // again.
            if (this.state == 2) {
                if (!this.bonusGiven) {
                    this.bonusGiven = true;
                    target += 100L;
                } else {
                    target = 10L;
                }
            }
            if (this.elapsed - this.frameStart < target) {
                try {
                    // Remaining budget in 8 ms slices, e.g. target 77 with 21 ms already spent
                    // leaves 56 >> 3 = 7 sleeps; a partial slice is dropped.
                    long steps = target - (this.elapsed - this.frameStart) >> 3;
                    for (int i = 0; i < steps; i++) {
                        Thread.sleep(8L);
                        // Any non-zero pendingKey keeps the wait going; once pendingKey reads zero
                        // during a slice the rest of the frame budget is skipped.
                        if (this.pendingKey == 0) {
                            return;
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    private boolean hasEnemies() {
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
        // The notice opens only once per round and only after the first round.
        if (this.state == 4 && noticePending && roundCount > 1) {
            setPhase((byte) 2);
            openScreen("st0");
            noticePending = false;
            return;
        }
        // State 5 waits sleepMillis * 7 ms before ending the round so the final play stays
        // visible.
        if (this.state == 5) {
            if (players[0].emptied) {
                try {
                    Thread.sleep(sleepMillis * 7);
                } catch (Exception ex) {}
                roundEnded = true;
                finishRound();
            }
            return;
        }
        if (this.state == 2) {
            if (history == null) {
                return;
            }
            if (!dialogOpen && difficulty == 0) {
                if (repaintTicks > 0) {
                    repaintTicks--;
                    needsRedraw = true;
                } else {
                    repaintTicks = 0;
                }
                if (noticePending && selectedIndex == -1) {
                    noticePending = false;
                    showNotice();
                }
                // Values below -50 mark a paused selection; adding 100 later restores it to its
                // real range.
                if (selectedIndex < -50) {
                    stopSound();
                    short savedState = this.state;
                    this.state = 20;
                    int showSaved = 1;
                    // blink the screen for at least a second until key 5 is pressed
                    for (long waited = 0L; waited <= 1000L || pendingKey != 53; waited += 500L) {
                        if (showSaved != 0) {
                            this.state = savedState;
                        } else {
                            this.state = 20;
                        }
                        showSaved = showSaved == 0 ? 1 : 0;
                        renderFrame();
                        try {
                            Thread.sleep(500L);
                        } catch (Exception ex) {}
                    }
                    // Restores the saved state before switching to 6 so nothing sees the blink
                    // state 20 afterwards.
                    this.state = savedState;
                    pendingKey = 0;
                    selectedIndex += 100;
                    this.state = 6;
                    setupSteps = 1;
                    introDelay = 20;
                    step = 0;
                    if (restartMusic) {
                        musicRestarted = true;
                        // Music restart happens only when requested, and musicRestarted records
                        // that it ran.
                        Engine.reset();
                        Engine.timer = 7L;
                    }
                    return;
                }
                // While any effect sprite is alive, no turn logic runs so animations finish first.
                if (hasEnemies()) {
                    return;
                }
                if (drawPending && !active3 && messages == null) {
                    drawPending = false;
                    if (currentPlayer == 0) {
                        players[0].refreshCursor();
                        if (players[0].skipped) {
                            handleDraw();
                            // The human waits when no empty cells remain or the summary state was
                            // entered during the draw.
                            if (emptyCount < 1 || this.state == 4) {
                                players[0].waiting = true;
                            }
                        }
                        return;
                    }
                }
                if (playPending) {
                    playPending = false;
                    if (currentPlayer == 0) {
                        players[0].refreshCursor();
                        if (players[0].skipped) {
                            handlePlay();
                        }
                        return;
                    }
                }
                // A focused player ends the turn first; focusIndex is reset to -1 so this runs
                // once.
                if (focusIndex > -1) {
                    players[currentPlayer].waiting = true;
                    players[currentPlayer].endTurn();
                    applyScore(players[0].score);
                    if (currentPlayer == 0) {
                        players[0].refreshCursor();
                        if (currentPlayer == 0 && players[0].skipped) {
                            handlePlay();
                        }
                    }
                    focusIndex = -1;
                    return;
                }
                if (selectedIndex > -1) {
                    players[0].skipped = true;
                    if (selectedIndex < 5) {
                        advanceAi();
                        idleCount = 0;
                    }
                    // advanceAi can end the game; returning here avoids touching selection after
                    // the summary begins.
                    if (this.state == 4) {
                        return;
                    }
                    updateSelection();
                }
                if (charged && selectedIndex == -1) {
                    advanceTurn2();
                    charged = false;
                }
                if (!players[currentPlayer].waiting && selectedIndex == -1) {
                    try {
                        // The human seat sleeps 10 ms, AI seats sleep sleepMillis, to pace visible
                        // moves.
                        Thread.sleep(currentPlayer == 0 ? (short) 10 : sleepMillis);
                    } catch (Exception ex) {}
                    if (autoPlay) {
                        advanceAi();
                        idleCount = 0;
                    }
                    if (this.state == 4) {
                        return;
                    }
                }
                if (drawPending && currentPlayer == 0) {
                    // A flagged top card opens text 1 instead of drawing; the draw stays pending
                    // until messages close.
                    if (messages == null && grid[1][historyAt((byte) 0)] == 1) {
                        cardChoice = 1;
                        buildText((byte) 1);
                        return;
                    }
                    drawPending = false;
                    if (currentPlayer == 0) {
                        players[0].refreshCursor();
                        if (players[0].skipped) {
                            handleDraw();
                        }
                    }
                    if (currentPlayer == 0) {
                        return;
                    }
                }
                if (playPending && currentPlayer == 0) {
                    playPending = false;
                    players[0].refreshCursor();
                    if (players[0].skipped) {
                        handlePlay();
                    }
                    return;
                }
                if (selectedIndex == -1 && difficulty == 0 && !dialogOpen) {
                    if (hasEnemies()) {
                        return;
                    }
                    players[currentPlayer].takeTurn();
                    if (this.state == 4) {
                        return;
                    }
                }
                return;
            }
            return;
        }
        if (this.state == 4) {
            updateSummary();
            return;
        }
        if (this.state == 6) {
            // Each setupSteps unit prepares and deals once; play starts only after introDelay
            // reaches zero, then state becomes 3.
            if (setupSteps > 0) {
                setupSteps--;
                prepareLevel();
                dealCards();
            }
            if (introDelay > 0) {
                return;
            }
            startPlay();
            this.state = 3;
            return;
        }
        if (this.state == 7 && frameHold) {
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {}
            frameHold = false;
        }
    }

    public final byte historyAt(byte back) {
        if (this.history == null) {
            return 0;
        }
        // back 0 is the newest entry; a back at or beyond the history length throws.
        return this.history[this.history.length - 1 - back];
    }

    private static void initStatics() {
        if (cache == null) {
            cache = new short[4];
        }
        if (bufferTable == null) {
            bufferTable = new byte[4][6];
        }
    }

    public final void advanceTurn2() {
        byte previousPlayer = this.currentPlayer;

        // A top card flagged 1 in grid row 3 keeps the same player's turn.
        if (this.history == null || this.grid[3][this.history[this.history.length - 1]] != 1) {
            // The first time updateTrickState reports true, charged is set and the turn stays; on
            // the next call charged forces the move on.
            if (this.charged || !this.updateTrickState()) {
                this.currentPlayer++;
                // Seat count falls back to playerCount before players exists.
                if (this.currentPlayer >= (this.players == null ? (int) this.playerCount : this.players.length)) {
                    this.currentPlayer = 0;
                }
                this.autoPlay = true;
            } else {
                this.charged = true;
            }
        }
        if (this.players != null) {
            // The new current seat starts its turn with no last card and not waiting.
            this.players[this.currentPlayer].lastCard = 0;
            this.players[this.currentPlayer].waiting = false;
            if (this.currentPlayer == 0) {
                players[0].refreshCursor();
            }

            // Prompt 0 means the turn just came round; prompt 1 means the human plays again.
            if (this.autoAdvance && this.currentPlayer == 0 && this.focusIndex == -1 && this.difficulty == 0 && !this.dialogOpen) {
                if (previousPlayer != this.currentPlayer) {
                    this.cardChoice = 1;
                    this.buildText((byte) 0);
                } else {
                    this.cardChoice = 1;
                    this.buildText((byte) 1);
                }
            }

            if (this.currentPlayer == 0 && previousPlayer == this.currentPlayer && selectedIndex == -1) {
                if (this.dialogOpen || this.difficulty > 0) {
                    players[0].skipped = true;
                } else if (this.grid[3][this.history[this.history.length - 1]] == 1) {
                    players[0].refreshCursor();
                    if (players[0].skipped) {
                        // markDirty runs only when the loop reaches the last effect without
                        // finding a live one in range of the top card; an empty effects array
                        // never marks.
                        for (byte i = 0; i < this.effects.length; i = (byte) (i + 1)) {
                            if (this.effects[i] != null && !this.effects[i].done && this.isInRange(this.history[this.history.length - 1], this.effects[i].cell)) {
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
            } else if (this.currentPlayer == 0 && previousPlayer != this.currentPlayer && focusIndex == -1 && selectedIndex == -1) {
                players[0].refreshCursor();
                // The human is skipped only when idle, active3 is set and the top card is flagged
                // in grid row 2.
                if (idleCount > 0 && active3 && grid[2][history[history.length - 1]] == 1) {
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

    private void drawBonus(final Graphics graphics) {

        if ((!bonusVisible)) return;

        final int max = Math.max(bonusImages[0].getHeight(), MenuView.itemSpan);
        int y = screenHeight >> 1;
        final int bottomBar = CardPile.smoothedValue();
        // Keeps the bonus image above the bottom bar plus two margins, moving it up when centred
        // placement would overlap.
        if (y + (max >> 1) + this.margin * 2 >= areaHeight - bottomBar) {
            y = areaHeight - bottomBar - (max >> 1) * 2 - this.margin * 2;
        }

        final Image[] images = bonusImages;
        if (images != null && images[0] != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            // slide the bonus image in from the right edge
            if (this.slideX < images[0].getWidth()) {
                // Slides in by margin pixels per frame, clamped to the image width.
                this.slideX += this.margin;
                if (this.slideX >= images[0].getWidth()) {
                    this.slideX = (short) images[0].getWidth();
                }

                graphics.drawImage(images[0], screenWidth - this.slideX, y, 6);

                graphics.drawImage(images[0], screenWidth - this.slideX, y, 6);

            }
            graphics.drawImage(images[0], screenWidth - this.slideX, y, 6);
        }
        // A touch on the square of side itemSpan at the right edge arms bonusState 1.
        if (contains(screenWidth - MenuView.itemSpan, y - (MenuView.itemSpan >> 1), MenuView.itemSpan, MenuView.itemSpan)) {
            this.bonusState = 1;
        }
    }

    public final void drawCell(final int clipTop, final int clipBottom, final int clipLeft, final int clipRight, boolean faceUp, final boolean highlighted, final int x, final int y, final int card, final Graphics graphics) {
        final int clipWidth = clipRight - clipLeft;
        final int clipHeight = clipBottom - clipTop;
        // cards above 40 are special cards shown with an "x" label
        boolean special = false;
        // Card 0 means no card and draws nothing; cards 41 to 44 pick their suit only from the
        // card number.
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
                // Suit codes 1 to 4 in grid row 8 map to frames 6, 4, 5, 7; any other value maps
                // to 32.
                suitFrame = (byte) ((this.grid[8][card] == 1) ? 6 : ((this.grid[8][card] == 2) ? 4 : ((this.grid[8][card] == 3) ? 5 : ((this.grid[8][card] == 4) ? 7 : 32))));
                // Rank frame is the rank in grid row 7 plus 7, moved up 9 more for suit codes 3
                // and 4.
                rankFrame = (byte) (this.grid[7][card] + 7);
                if (this.grid[8][card] > 2) {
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
            // Card art frames start at 24 in frameMetrics: 24 is highlighted back, 25 plain back,
            // 27 the face.
            final byte suitSprite = (byte) (suitFrame + 24);
            final byte rankSprite = (byte) (rankFrame + 24);
            this.settings.drawFrame(27, x, y, this.frameMetrics, this.cardFront, 1, clipLeft, clipTop, clipWidth, clipHeight);
            if (!special) {
                this.settings.drawFrame(rankSprite, x, y, this.frameMetrics, this.cardFront, 1, clipLeft, clipTop, clipWidth, clipHeight);
                // The second rank sits in the bottom-right corner, offset by the frame size plus
                // twice its inset.
                this.settings.drawFrame(rankSprite, x + this.cellWidth - this.frameMetrics[2][rankSprite] - this.frameMetrics[4][rankSprite] * 2, y + this.cellHeight - this.frameMetrics[3][rankSprite] - this.frameMetrics[5][rankSprite] * 2, this.frameMetrics, this.cardFront, 1, clipLeft, clipTop, clipWidth, clipHeight);
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                font.drawString(graphics, "x", x + this.frameMetrics[4][34], y + this.frameMetrics[5][34], 20);
                font.drawString(graphics, "x", (short) (x + this.cellWidth - font.stringWidth("x") - this.frameMetrics[4][34]), (short) (y + this.cellHeight - font.lineHeight() - this.frameMetrics[5][34]), 20);
            }
            // Suit marks go bottom-left and top-right, mirroring the rank positions.
            this.settings.drawFrame(suitSprite, x, y + this.cellHeight - this.frameMetrics[3][suitSprite] - this.frameMetrics[5][suitSprite] * 2, this.frameMetrics, this.cardFront, 1, clipLeft, clipTop, clipWidth, clipHeight);
            this.settings.drawFrame(suitSprite, x + this.cellWidth - this.frameMetrics[2][suitSprite] - this.frameMetrics[4][suitSprite] * 2, y, this.frameMetrics, this.cardFront, 1, clipLeft, clipTop, clipWidth, clipHeight);
            return;
        }
        if (highlighted) {
            this.settings.drawFrame(24, x, y, this.frameMetrics, this.cardFront, 1, clipLeft, clipTop, clipWidth, clipHeight);
            return;
        }
        this.settings.drawFrame(25, x, y, this.frameMetrics, this.cardFront, 1, clipLeft, clipTop, clipWidth, clipHeight);
    }

    /**
     * Same layout as drawCell but clipped only vertically by clipTop and clipBottom.
     */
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
                suitFrame = (byte) ((this.grid[8][card] == 1) ? 6 : ((this.grid[8][card] == 2) ? 4 : ((this.grid[8][card] == 3) ? 5 : ((this.grid[8][card] == 4) ? 7 : 32))));
                rankFrame = (byte) (this.grid[7][card] + 7);
                if (this.grid[8][card] > 2) {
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

            this.drawSprite(clipTop, clipBottom, x, y, (byte) 27, this.cardFront, this.frameMetrics, graphics);
            if (!special) {
                this.drawSprite(clipTop, clipBottom, x, y, rankSprite, this.cardFront, this.frameMetrics, graphics);

                this.drawSprite(clipTop, clipBottom, (short) (x + this.cellWidth - this.frameMetrics[2][rankSprite] - this.frameMetrics[4][rankSprite] * 2), (short) (y + this.cellHeight - this.frameMetrics[3][rankSprite] - this.frameMetrics[5][rankSprite] * 2), rankSprite, this.cardFront, this.frameMetrics, graphics);
            }
            else {
                graphics.setClip(0, clipTop, screenWidth, clipBottom - clipTop);

                this.font.drawString(graphics, "x", x + this.frameMetrics[4][34], y + this.frameMetrics[5][34], 20);

                this.font.drawString(graphics, "x", (short) (x + this.cellWidth - this.font.stringWidth("x") - this.frameMetrics[4][34]), (short) (y + this.cellHeight - this.font.lineHeight() - this.frameMetrics[5][34]), 20);
            }
            this.drawSprite(clipTop, clipBottom, x, (short) (y + this.cellHeight - this.frameMetrics[3][suitSprite] - this.frameMetrics[5][suitSprite] * 2), suitSprite, this.cardFront, this.frameMetrics, graphics);

            this.drawSprite(clipTop, clipBottom, (short) (x + this.cellWidth - this.frameMetrics[2][suitSprite] - this.frameMetrics[4][suitSprite] * 2), y, suitSprite, this.cardFront, this.frameMetrics, graphics);

        }
        else if (highlighted) {
            this.drawSprite(clipTop, clipBottom, x, y, (byte) 24, this.cardFront, this.frameMetrics, graphics);
        }
        else {
            this.drawSprite(clipTop, clipBottom, x, y, (byte) 25, this.cardFront, this.frameMetrics, graphics);
        }
    }

    public final void drawCellNoClip(final boolean faceUp, final boolean highlighted, final short x, final short y, final byte card, final Graphics graphics) {
        this.drawCellAt((short) -1, (short) -1, faceUp, highlighted, x, y, card, graphics);
    }

    // draws one frame of a sprite sheet, clipped vertically to clipTop..clipBottom (-1 for no limit)
    public final void drawSprite(final short clipTop, final short clipBottom, final short x, final short y, final byte frame, final Image image, final short[][] metrics, final Graphics graphics) {
        // Rows 4 and 5 hold the frame's draw offset, rows 2 and 3 its size, rows 0 and 1 its
        // position in the sheet.
        final short left = (short) (x + metrics[4][frame]);
        final short top = (short) (y + metrics[5][frame]);
        // Frames wholly off screen are skipped.
        if (left <= screenWidth && top <= screenHeight && left + metrics[2][frame] >= 0 && top + metrics[3][frame] >= 0) {
            short drawTop = top;
            short drawHeight = metrics[3][frame];
            // Trims the part above clipTop; -1 disables either edge.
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
            // Draws the whole sheet shifted so only the clipped frame region shows.
            graphics.drawImage(image, left - metrics[0][frame], top - metrics[1][frame], 20);
        }
    }

    public final void drawSpriteNoClip(final short x, final short y, final byte frame, final Image image, final short[][] metrics, final Graphics graphics) {
        this.drawSprite((short) -1, (short) -1, x, y, frame, image, metrics, graphics);
    }

    public final void drawDirection(final byte offset, final byte direction, final short x, final short y, final Graphics graphics) {
        byte frame = 0;
        // Direction 1 counts frames 0 up, 2 counts from 6 up, 3 counts down from 5, 4 counts down
        // from 11; other directions use frame 0.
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
        // Offsets outside the 12 back frames draw nothing.
        if (frame > 11 || frame < 0) {
            return;
        }
        this.drawSprite((short) -1, (short) -1, x, y, frame, this.cardBack, this.backFrames, graphics);
    }
}
