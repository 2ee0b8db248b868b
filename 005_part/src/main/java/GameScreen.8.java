/*
 * Runs the game screen's MIDP canvas: it turns one pending keypad code into actions and paints one
 * of several screens chosen by state. Input goes through finishInput, which calls
 * processComboInput. That method decodes pendingKey into a single key flag, checks the intro and
 * dialog gates, follows the two hidden '#' key sequences while a menu is open, and then dispatches
 * the key to its action. paint picks direct or back-buffered drawing once and hands the target to
 * paintLayers. paintLayers draws the base state, then overlayState by swapping it into state, and
 * finally clears the per-frame pointer flags through clearInputFlags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    //============== FIELDS ==============

    final int height = getHeight();
    byte screenMode;
    static boolean firstRun;
    final int width = getWidth();
    static boolean dragging;
    /**
     * Selects the paintScreen branch: -1 splash, 0 and 10 menu or text page, 1 progress screen, 2,
     * 4 and 7 table, 3 paintTable, 6 player list, 8 text page, 20 two-line dialog. Any other value
     * paints nothing.
     */
    short state;
    /**
     * -1 means no overlay. Any other value is painted by paintLayers as a second state on top of
     * state.
     */
    short overlayState;
    int fadeDirection;
    /**
     * Progress through the '#', '2', '5' sequence: -1 idle, 0 armed, 1 after '#', 2 after '2'.
     */
    byte avatarCodeStep;
    /**
     * Same steps as avatarCodeStep, but for the '#', '8', '5' sequence.
     */
    byte debugCodeStep;
    short cursorPos;
    boolean busy;
    boolean ready;
    boolean shown;
    byte turnIndex;
    static boolean alphaEffects = true;
    boolean visible;
    short[][] layout;
    boolean expanded;
    /**
     * Row 2 is read as sprite widths (subtracted from x positions) and row 3 as sprite heights
     * (subtracted from y positions), indexed by sprite number.
     */
    short[][] spriteFrames;
    boolean active;
    boolean dialogsOn;
    String[][] hintTexts;
    boolean debugMode;
    boolean interfaceOn;
    boolean avatarSelection;
    byte bgIndex;
    boolean actionPending;
    boolean fastMode;
    boolean closeDialogOpen;
    byte countdown;
    boolean locked;
    byte chosenSuit;
    boolean firstTurn;
    byte textPage;
    Graphics graphics;
    /**
     * Static handle used by clearInputFlags, which has no receiver of its own, to reach pollInput.
     */
    static GameScreen instance;
    byte closingPlayer;
    boolean tableHidden;
    byte stepIndex;
    byte stepCount;
    byte borderSize;
    short cardHeight;
    Image frameImage;
    Image backgroundImage;
    Image spriteSheet;
    Image footerImage;
    byte cardOffset;
    /**
     * Key code read by processComboInput. finishInput resets it to 0 only once inputWasUsed is
     * set, so an unused key is seen again on the next call.
     */
    int pendingKey;
    boolean keyHandled;
    boolean inputWasUsed;
    static int soundLimit;
    byte progressLevel;
    Image splashImage;
    /**
     * Below the screen width the splash shows a loading bar of this many gradient columns per
     * side. At or above the width the plain centred splash is drawn.
     */
    short splashWidth;
    byte[][] cardRules;
    /**
     * Read as 16.16 fixed-point factors: each product with an entry is shifted right by 16.
     */
    static int[] scaleTable;
    /**
     * Moving sprites on the table. A slot is set to null once its update() returns false.
     */
    CellObject[] cardSprites;
    BitmapFont font;
    MenuItem[] players;
    MenuScreen menu;
    /**
     * Number of cards drawn at quarter-card spacing behind the fan. Each table frame halves it
     * above 2 and otherwise decrements it, e.g. 8, 4, 2, 1, 0.
     */
    byte collapsingCards;
    /**
     * 0 means the deal has not started. paintScreen raises it by one per frame until it reaches
     * introDuration, and keys are ignored in between.
     */
    byte introTimer;
    byte introDuration;
    /**
     * A negative value makes the table paint call countAvailable before drawing the deck.
     */
    byte cardsLeft;
    byte fannedCards;
    /**
     * The table reads the pile from the end of this array. A 0 entry is treated as empty and is
     * not drawn.
     */
    byte[] history;
    static boolean dragStarted;
    RenderContext context;
    static boolean pointerInit;
    static boolean pressArmed;
    static boolean releaseArmed;
    static boolean dragArmed;
    short deckHomeX;
    Image backBuffer;
    /**
     * Negative means undecided. paint then sets it to 1 (back buffer) only when isFlyDevice() is
     * true and the canvas is not double-buffered, and to 0 (direct drawing) otherwise.
     */
    int bufferMode;
    /**
     * Size class from the screen width: under 176 gives 1, under 240 gives 2, under 360 gives 3,
     * else 4. For example, a 200-pixel-wide screen gives 2. It sets the loading-bar thickness and
     * the message padding.
     */
    final int startMode = width < 176 ? 1 : width < 240 ? 2 : width < 360 ? 3 : 4;
    byte activePlayer;
    boolean abortGame;
    String[][] messages;
    String[] textLines;
    String message;
    int blinkFrame;
    static String[] texts;
    byte pointerHit;
    byte layerIndex;
    byte animPhase;
    short cardWidth;
    short pileX;
    short deckX;
    byte stackWidth;
    short pileY;
    short deckY;

    //============== INPUT PROCESSING ==============

    private final void processComboInput() {
        // A key that arrives while actionPending is set only clears that flag. pendingKey is left
        // in place, so finishInput keeps it for the next call unless inputWasUsed is set.
        if (pendingKey != 0 && actionPending) {
            actionPending = false;
            return;
        }
        keyHandled = true;
        // The switch below sets at most one of these flags, so each call acts on a single key. An
        // unrecognised code leaves all of them false, and only the tableHidden reset can still
        // happen.
        boolean key4 = false, key6 = false, key2 = false, key8 = false;
        boolean poundPressed = false, key5 = false, starPressed = false, key7 = false;
        boolean key9 = false, key3 = false, key1 = false, key0 = false;

        // key codes: '#', '*', '0'..'9'
        switch (pendingKey) {
            case Canvas.KEY_POUND:
                poundPressed = true;
                break;
            case Canvas.KEY_STAR:
                starPressed = true;
                break;
            case Canvas.KEY_NUM0:
                key0 = true;
                break;
            case Canvas.KEY_NUM1:
                key1 = true;
                break;
            case Canvas.KEY_NUM2:
                key2 = true;
                break;
            case Canvas.KEY_NUM3:
                key3 = true;
                break;
            case Canvas.KEY_NUM4:
                key4 = true;
                break;
            case Canvas.KEY_NUM5:
                key5 = true;
                break;
            case Canvas.KEY_NUM6:
                key6 = true;
                break;
            case Canvas.KEY_NUM7:
                key7 = true;
                break;
            case Canvas.KEY_NUM8:
                key8 = true;
                break;
            case Canvas.KEY_NUM9:
                key9 = true;
                break;
            default:
                break;
        }

        // With a background index above 0, '*' toggles interfaceOn when no menu is open. With
        // index 0, '*' in state 2 without debugMode toggles tableHidden, and any other key brings
        // a hidden table back.
        if (bgIndex > 0) {
            if (starPressed && menu == null) {
                interfaceOn = !interfaceOn;
                step(false);
            }
        } else if (starPressed && state == 2 && !debugMode) {
            tableHidden = !tableHidden;
        } else if (tableHidden) {
            tableHidden = false;
        }

        // This runs before the intro gate, so '0' still reaches changeBackground while cards are
        // dealing. It later also reaches checkAutoAction if the gates pass.
        if (key0 && menu == null) {
            changeBackground("strip_on_of", false);
        }

        // While cards are still moving in (introTimer behind introDuration and already started), all
        // key actions below are ignored.
        if (alphaEffects && introTimer < introDuration && introTimer != 0) {
            return;
        }

        // '#' always passes this gate. In state 2 every other key is dropped while countdown is
        // positive, or while dialogsOn and hasPieces() hold and cardRules[3] at valueAt(0) is not
        // 1.
        if (!poundPressed && (state == 2 && dialogsOn && hasPieces() && cardRules[3][valueAt((byte) 0)] != 1 || state == 2 && countdown > 0)) {
            return;
        }

        // An open menu with type 30 and key "cr" re-arms any idle sequence to step 0. A step that
        // this key did not advance falls back to -1. For example, '#' then '3' leaves step 1
        // unchanged and cancels it, and '#' then '2' advances the avatar step while the debug step
        // resets.
        if (menu != null) {
            byte avatarStepBefore = avatarCodeStep;
            byte debugStepBefore = debugCodeStep;
            if (menu.type == 30 && menu.key == "cr") {
                if (avatarCodeStep == -1) {
                    avatarCodeStep = 0;
                }
                if (debugCodeStep == -1) {
                    debugCodeStep = 0;
                }
            }
            // sequence '#', '2', '5'
            if (avatarCodeStep == 0 && poundPressed) {
                avatarCodeStep = 1;
            }
            if (avatarCodeStep == 1 && key2) {
                avatarCodeStep = 2;
            }
            if (avatarCodeStep == 2 && key5) {
                avatarCodeStep = -1;
                // Completing either sequence sets avatarSelection and debugMode to opposite
                // values, so the last completed sequence wins.
                debugMode = false;
                avatarSelection = true;
            }
            // sequence '#', '8', '5'
            if (debugCodeStep == 0 && poundPressed) {
                debugCodeStep = 1;
            }
            if (debugCodeStep == 1 && key8) {
                debugCodeStep = 2;
            }
            if (debugCodeStep == 2 && key5) {
                debugCodeStep = -1;
                debugMode = true;
                avatarSelection = false;
            }
            if (avatarStepBefore == avatarCodeStep) {
                avatarCodeStep = -1;
            }
            if (debugStepBefore == debugCodeStep) {
                debugCodeStep = -1;
            }
        }

        // Dispatch runs whether or not a menu is open. Because only one flag can be set, at most
        // one of these actions runs per call. '*' and '0' may already have done their toggle or
        // background change above.
        if (key0) {
            checkAutoAction();
        }
        if (key1) {
            scrollLeft();
        }
        if (key3) {
            scrollRight();
        }
        if (key7) {
            selectCurrent();
        }
        if (key9) {
            cycleRank();
        }
        if (starPressed) {
            toggleHints();
        }
        if (poundPressed) {
            handleStateChange();
        }
        if (key6) {
            moveDown();
        }
        if (key4) {
            moveUp();
        }
        if (key2) {
            handleCancel();
        }
        if (key8) {
            updateState2();
        }
        if (key5) {
            fire();
        }
    }

    /**
     * pendingKey is kept for the next call unless the handling marked it as used.
     */
    private final void finishInput() {
        processComboInput();
        if (inputWasUsed) {
            // Both values are cleared together, so a used key is not replayed and the next key
            // starts with inputWasUsed false.
            pendingKey = 0;
            inputWasUsed = false;
        }
    }

    //============== PUBLIC API ==============

    static final int getMenuCount() {
        // Fixed count of 4, independent of any state.
        return 4;
    }

    public static final void resumeMusic() {
        // Restarts sound at the current soundLimit with the flag set to true.
        startSound(soundLimit, true);
    }

    static final String formatStatus(int index) {
        // Index 0 maps to texts[20]. There is no range check, so an index past the end of texts
        // throws ArrayIndexOutOfBoundsException.
        return texts[20 + index];
    }

    //============== INPUT PUMP ==============

    private static void clearInputFlags() {
        // Input is polled before the flags are reset, so pollInput still sees this frame's press
        // and release flags. A press or release therefore counts for one painted frame.
        instance.pollInput();
        if (releaseArmed) {
            pointerInit = false;
        }
        pressArmed = false;
        releaseArmed = false;
        // After every paint, dragStarted is true again, and dragging ends only when dragArmed was
        // set.
        dragStarted = true;
        if (dragArmed) {
            dragging = false;
        }
    }

    //============== PAINT ==============

    public final void paint(Graphics g) {
        // With abortGame set, nothing is drawn and clearInputFlags is not reached, so the pointer
        // flags are left as they were.
        if (abortGame) {
            return;
        }
        try {
            // The buffering choice is made only once, on the first paint where bufferMode is
            // negative.
            if (bufferMode < 0) {
                bufferMode = 0;
                if (isFlyDevice() && !isDoubleBuffered()) {
                    bufferMode = 1;
                }
            }
            if (bufferMode > 0) {
                // The off-screen image is created once at the canvas size and its Graphics is
                // cached. Later frames reuse both and copy them to the screen with anchor 20 (TOP
                // | LEFT).
                if (backBuffer == null) {
                    backBuffer = Image.createImage(this.width, this.height);
                }
                if (graphics == null) {
                    graphics = backBuffer.getGraphics();
                }
                paintLayers(graphics);
                g.drawImage(backBuffer, 0, 0, 20);
                return;
            }
            paintLayers(g);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void paintLayers(Graphics g) {
        if (abortGame) {
            return;
        }
        if (context != null) {
            // Helpers that draw through context then target the same surface, either the back
            // buffer or the screen.
            context.graphics = g;
        }
        paintScreen(g);
        if (overlayState != -1) {
            // The overlay is drawn by the same paintScreen code. state is swapped for overlayState
            // and layerIndex set to 2, and afterwards state is restored for input and the next
            // frame.
            short savedState = state;
            layerIndex = 2;
            state = overlayState;
            paintScreen(g);
            state = savedState;
        }
        clearInputFlags();
    }

    // ================================================================
    //  paintScreen — large switch on game state
    // ================================================================

    private void paintScreen(Graphics g) {
        // Either external overlay can claim the whole frame by returning true, which skips every
        // state below.
        if (Game.paintOverlay(g)) return;
        if (ScreenManager.paintOverlay(g)) return;

        MenuItem.redraw = true;

        if (fastMode) {
            // In fastMode only a full-screen fillRectAlpha wash is drawn, and only when alpha is
            // enabled.
            if (context.alphaEnabled) fillRectAlpha(g, 0, 0, width, height, 0, 50);
            return;
        }

        // While an action is pending, the frame is left undrawn and the intro counter is not
        // advanced.
        if (actionPending) return;

        // This advances the card-deal counter one step per painted frame until it catches up with
        // introDuration.
        if (introTimer < introDuration && introTimer > 0) introTimer++;

        // Once closingPlayer is below -50, a touch anywhere on the screen is recorded as a hit.
        if (closingPlayer < -50 && isPressedIn(0, 0, width, height)) pointerHit = 1;

        switch (state) {
            // ---- Loading splash (state -1) ----
            case -1: {
                try {
                    int sw = width, sh = height;
                    g.setClip(0, 0, sw, sh);
                    g.setColor(0);
                    g.fillRect(0, 0, sw, sh);

                    // Everything in this branch is inside the try, so a missing splash or footer
                    // image ends the frame silently.
                    int imgW = splashImage.getWidth(), imgH = splashImage.getHeight();

                    // While splashWidth is below the screen width, the splash shows a loading bar. Once
                    // it reaches the width, the plain centred splash is drawn.
                    if (splashWidth < sw) {
                        // The splash is centred on 3/8 of the height and the footer on 7/8. For
                        // example, sh = 320 gives centres at y 120 and 280 and the bar at y 300.
                        g.drawImage(splashImage, (sw >> 1) - (imgW >> 1),
                                (sh >> 3) * 3 - (imgH >> 1), 20);
                        g.drawImage(footerImage, (sw >> 1) - (footerImage.getWidth() >> 1),
                                sh - (sh >> 3) - (footerImage.getHeight() >> 1), 20);

                        int centerX = sw >> 1;
                        int barY = sh - (sh >> 4);
                        // The bar is 1 pixel thick for size classes 1 to 3 and 2 pixels for class
                        // 4.
                        int barH = startMode <= 3 ? 1 : 2;

                        g.setColor(185, 185, 185);
                        // The grey base spans 0.75 × splashWidth each side of the centre. For
                        // example, splashWidth 64 with centerX 120 gives x 72 to 168.
                        g.fillRect(centerX - (splashWidth >> 1) - (splashWidth >> 2), barY,
                                splashWidth + (splashWidth >> 1), barH);

                        // Each column darkens by 640/splashWidth, so 640 is spent across the whole bar.
                        // For example, splashWidth = 64 gives a step of 10, and the colour runs from
                        // 730>>2 = 182 down to 100>>2 = 25. A splashWidth of 0 throws, and the catch
                        // below ends the frame.
                        int step = 640 / splashWidth, cr = 740, cg = 740, cb = 740;
                        // Columns grow outwards from the inner edges at centerX ± splashWidth/2.
                        // With splashWidth 64 and centerX 120, the left columns run from 87 down
                        // to 24 and the right columns from 152 to 215. The middle 88 to 151 stays
                        // plain grey.
                        for (short i = 0; i < splashWidth; i++) {
                            cr -= step;
                            cg -= step;
                            cb -= step;
                            g.setColor(cr >> 2, cg >> 2, cb >> 2);
                            g.fillRect(centerX - (splashWidth >> 1) - i - 1, barY, 1, barH);
                            g.fillRect(centerX + (splashWidth >> 1) + i, barY, 1, barH);
                        }
                        return;
                    }

                    g.drawImage(splashImage, (sw >> 1) - (imgW >> 1), (sh >> 1) - (imgH >> 1), 20);

                    if (message.length() > 0) {
                        // A double tap anywhere dismisses the message message for good.
                        if (isTappedIn(0, 0, width, height)) {
                            message = "";
                        }
                        // The message is drawn only on frames where blinkFrame is at most 5, which
                        // makes it blink.
                        if (blinkFrame <= 5) {
                            g.setClip(0, 0, sw, sh);
                            int textY = sh / 3 * 2;
                            int pad = startMode * 2;
                            // The strip height is the font height minus its baseline, padded by
                            // startMode * 2 above and below, on 2/3 of the screen height.
                            int lineH = font.getHeight() - font.baseline;
                            fillRectAlpha(g, 0, textY - (lineH >> 1) - pad, sw, lineH + pad * 2, 0, 120);
                            font.drawString(g, message, (sw >> 1) - (font.stringWidth(message) >> 1),
                                    textY - (lineH >> 1), 20);
                        }
                    }
                } catch (Exception e) {
                }
                return;
            }

            case 0:
            case 10: {
                try {
                    int sw = width, sh = height;
                    // State 10 with text loaded shows the text page over a faint full-screen wash
                    // and skips the menu.
                    if (state == 10 && textLines != null) {
                        g.setClip(0, 0, sw, sh);
                        if (context.alphaEnabled) fillRectAlpha(g, 0, 0, sw, sh, 0, 5);
                        drawTextPage(g);
                        return;
                    }
                    if (menu != null) {
                        menu.draw(g);
                        // Only the menu named "st0" gets the banner. With no menu, the frame is
                        // left undrawn.
                        if (menu.name.equals("st0")) {
                            drawBanner(g);
                        }
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }
                break;
            }

            case 1: {
                try {
                    int sw = width, sh = height;
                    // A negative progressLevel draws nothing. Level 0 draws the title layout, and
                    // positive levels draw the row of cells.
                    if (progressLevel < 0) return;

                    // margin is half of the height left after the sprite 6 height and two
                    // cardOffset gaps.
                    int margin = (sh - spriteFrames[3][6] - cardOffset * 2) >> 1;
                    // Cells that fit beside one sprite-6 width, computed as a fixed-point product
                    // with the scaleTable entry for the cell pitch (sprite-6 width plus
                    // borderSize).
                    short rowW = (short) (((sw - spriteFrames[2][6])
                            * scaleTable[spriteFrames[2][6] + borderSize]) >> 16);
                    // The row is centred: half of the width not covered by rowW cells of sprite-6
                    // width plus borderSize spacing.
                    short startX = (short) ((sw - (spriteFrames[2][6] + borderSize) * rowW) >> 1);
                    // Recovers the pixel lost when margin was halved. For example, sh 320, sprite
                    // height 40 and cardOffset 4 give margin 136 and gapH 0, while sh 321 gives
                    // margin 136 and gapH 1.
                    byte gapH = (byte) (sh - (margin << 1) - (cardOffset << 1) - spriteFrames[3][6]);

                    if (progressLevel == 0) {
                        // A full panel, then top and bottom band panels. The bottom band absorbs
                        // gapH.
                        drawPanel((short) 0, (short) 0, (short) sw, (short) sh, g);
                        drawPanel((short) 0, (short) 0, (short) sw, (short) margin, g);
                        drawPanel((short) 0, (short) (sh - margin - gapH), (short) sw,
                                (short) (margin + gapH), g);
                        g.setClip(0, 0, sw, sh);
                        if (context.alphaEnabled) {
                            fillRectAlpha(g, 0, sh - margin - gapH, sw,
                                    margin - gapH, 0, 65);
                        }
                        if (context.alphaEnabled) fillRectAlpha(g, 0, 0, sw, margin, 0, 65);

                        String[][] msgs = this.messages;
                        // The title sits a scaleTable[3] fraction of the margin above the margin
                        // line. The round text uses the same distance from the bottom.
                        short textY = (short) (margin - ((margin * scaleTable[3]) >> 16));
                        short textX = (short) ((sw >> 1) - (font.stringWidth(msgs[0][0]) >> 1));
                        g.setClip(0, 0, sw, sh);
                        font.drawString(g, msgs[0][0], textX, textY, 20);

                        // Sprite 16 ends 2 × cardOffset left of the title's left edge. Its
                        // vertical centre is aligned about (font height + baseline)/2 below the
                        // text top.
                        drawFrameAt((short) (textX - (cardOffset * 2
                                + spriteFrames[2][16])),
                                (short) (textY + ((font.getHeight() + font.baseline) >> 1)
                                        + (spriteFrames[3][16] >> 1) - spriteFrames[3][16]),
                                (byte) 16, spriteSheet, spriteFrames, g);
                        // Mirrors sprite 16: the title's right edge is sw - textX, so sprite 15
                        // starts 2 × cardOffset to its right.
                        drawFrameAt((short) (sw - (textX - cardOffset * 2)),
                                (short) (textY + ((font.getHeight() + font.baseline) >> 1)
                                        + (spriteFrames[3][15] >> 1) - spriteFrames[3][15]),
                                (byte) 15, spriteSheet, spriteFrames, g);

                        int tableW = sw, tableH = sh;
                        short roundTextX = (short) ((tableW >> 1)
                                - (font.stringWidth(progressLevel + texts[12]) >> 1));
                        g.setClip(0, 0, sw, sh);
                        font.drawString(g, progressLevel + texts[12], roundTextX,
                                tableH - font.getHeight() - textY, 20);
                    }

                    if (progressLevel > 0) {
                        // The number of cardHeight sprites grows with progressLevel. It is again a
                        // 16.16 fixed-point scale, truncated to a short.
                        short scoreRowW = (short) ((progressLevel * rowW
                                * scaleTable[100]) >> 16);
                        drawPanel((short) 0, (short) (sh - margin - gapH), (short) sw,
                                (short) (margin + gapH), g);
                        g.setClip(0, 0, sw, sh);
                        short textY = (short) (margin - ((margin * scaleTable[3]) >> 16));
                        int tableW = sw, tableH = sh;
                        short roundTextX = (short) ((tableW >> 1)
                                - (font.stringWidth(progressLevel + texts[12]) >> 1));
                        if (context.alphaEnabled) {
                            fillRectAlpha(g, 0, sh - margin - gapH, sw,
                                    margin - gapH, 0, 65);
                        }
                        g.setClip(0, 0, sw, sh);
                        font.drawString(g, progressLevel + texts[12], roundTextX,
                                tableH - font.getHeight() - textY, 20);

                        short scoreY = (short) (margin + cardOffset);
                        // Draws scoreRowW + 1 cells from startX, each one sprite-6 width plus
                        // borderSize apart.
                        for (byte i = 0; i < scoreRowW + 1; i++) {
                            drawFrameAt((short) (startX + i * (spriteFrames[2][6] + borderSize)),
                                    scoreY, (byte) 6, spriteSheet, spriteFrames, g);
                        }
                    }
                } catch (Exception ex) {
                    return;
                }
                break;
            }

            case 2:
            case 4:
            case 7: {
                // paintH, taken from MenuItem.offsetY(), lifts every table element and the bottom
                // strip by the same amount.
                players[0].reset(null);
                int paintH = MenuItem.offsetY();
                int sw = width, sh = height;

                try {
                    // A non-zero background index uses frame 1 and draws the border with four
                    // corner sprites when interfaceOn is set. Index 0 uses frame 10 and draws the
                    // border without corner sprites.
                    if (bgIndex != 0) {
                        paintFrame(g, (byte) 1);
                        if (interfaceOn) {
                            g.setClip(0, 0, sw, sh);
                            if (context.alphaEnabled) {
                                fillRectAlpha(g, 0,
                                        sh - cardHeight - cardOffset * 3 - paintH, sw,
                                        cardHeight + cardOffset * 3 + paintH, 0, 75);
                            }
                            g.setColor(16752128);
                            g.drawRect(0, 0, sw - 1, sh - 1);
                            g.setColor(16752128);
                            g.drawLine(0, 0, sw, 0);
                            int botY = 0 + sh - 1;
                            g.drawLine(0, 0 + sh - 1, sw, botY);
                            if (frameImage != null) {
                                int midX = (sw >> 1);
                                g.drawImage(frameImage,
                                        midX - (frameImage.getWidth() >> 1), 0, 20);
                                g.drawImage(frameImage,
                                        midX - (frameImage.getWidth() >> 1),
                                        0 + sh - 1, 20);
                            }
                            // Corners: sprite 10 bottom-left, 9 bottom-right, 12 top-left and 11
                            // top-right, each inset by 1 pixel from the edge.
                            drawFrameAt((short) 1,
                                    (short) (0 + sh - spriteFrames[3][10] - 1), (byte) 10,
                                    spriteSheet, spriteFrames, g);
                            drawFrameAt((short) (0 + sw - spriteFrames[2][9] - 1),
                                    (short) (0 + sh - spriteFrames[3][9] - 1), (byte) 9,
                                    spriteSheet, spriteFrames, g);
                            drawFrameAt((short) 1, (short) 1, (byte) 12, spriteSheet, spriteFrames, g);
                            drawFrameAt((short) (0 + sw - spriteFrames[2][11] - 1),
                                    (short) 1, (byte) 11, spriteSheet, spriteFrames, g);
                        } else {
                            g.setClip(0, 0, sw, sh);
                            if (context.alphaEnabled) {
                                fillRectAlpha(g, 0,
                                        sh - cardHeight - cardOffset * 3 - paintH, sw,
                                        cardHeight + cardOffset * 3 + paintH, 0, 75);
                            }
                        }
                    } else {
                        paintFrame(g, (byte) 10);
                        // With bgIndex 0, tableHidden hides the whole table for this frame.
                        if (!tableHidden) {
                            g.setClip(0, 0, sw, sh);
                            if (context.alphaEnabled) {
                                fillRectAlpha(g, 0,
                                        sh - cardHeight - cardOffset * 3 - paintH, sw,
                                        cardHeight + cardOffset * 3 + paintH, 0, 75);
                            }
                            if (interfaceOn) {
                                g.setColor(16752128);
                                g.drawRect(0, 0, sw - 1, sh - 1);
                                g.setColor(16752128);
                                g.drawLine(0, 0, sw, 0);
                                int botY = 0 + sh - 1;
                                g.drawLine(0, 0 + sh - 1, sw, botY);
                                if (frameImage != null) {
                                    int midX = (sw >> 1);
                                    g.drawImage(frameImage,
                                            midX - (frameImage.getWidth() >> 1), 0, 20);
                                    g.drawImage(frameImage,
                                            midX - (frameImage.getWidth() >> 1),
                                            0 + sh - 1, 20);
                                }
                            }
                        } else {
                            // A hidden table returns right after the background, so the strip,
                            // cards, players and banner are all skipped.
                            return;
                        }
                    }

                    g.setClip(0, 0, sw, sh);
                    g.setColor(16752128);
                    // The strip's top edge is cardHeight + 3 × cardOffset + paintH above the
                    // bottom, matching the dark wash drawn earlier.
                    int topLineY = sh - cardHeight - cardOffset * 3 - paintH;
                    g.drawLine(0, topLineY, sw, topLineY);
                    if (frameImage != null) {
                        g.drawImage(frameImage,
                                (sw >> 1) - (frameImage.getWidth() >> 1),
                                sh - cardHeight - cardOffset * 3 - paintH, 20);
                    }

                    // A negative cardsLeft means the count is stale. It is recomputed before
                    // the stack is drawn.
                    if (cardsLeft < 0) {
                        countAvailable();
                    }

                    if (state == 2 || state == 7) {
                        if (bgIndex != 0) {
                            byte segCount;
                            int ox;
                            // Under 6 cards, one sprite is drawn per card, 4 pixels apart.
                            // Otherwise (cardsLeft >> 2) + 3 sprites are drawn 2 pixels apart. For
                            // example, 20 cards give 8 sprites and a stackWidth of 14. With 0
                            // cards the width would be -4 and is clamped to 0.
                            if (cardsLeft < 6) {
                                ox = 4;
                                segCount = cardsLeft;
                            } else {
                                ox = 2;
                                segCount = (byte) ((cardsLeft >> 2) + 3);
                            }
                            for (byte i = 0; i < segCount; i++) {
                                drawSpriteAt(false, true,
                                        (short) (deckX + i * ox),
                                        (short) (deckY - paintH), (byte) 1, g);
                            }
                            stackWidth = (byte) ((segCount - 1) * ox);
                            if (stackWidth < 0) {
                                stackWidth = 0;
                            }
                        } else {
                            stackWidth = 0;
                            if (cardsLeft > 0) {
                                drawSpriteAt(false, true, deckX,
                                        (short) (deckY - paintH), (byte) 1, g);
                            }
                        }
                        if (cardsLeft > 0) {
                            g.setClip(0, 0, sw, sh);
                            // The count is centred over the card width, one font height above the
                            // deck.
                            font.drawString(g, "" + cardsLeft,
                                    deckX + (cardWidth >> 1)
                                    - (font.stringWidth("" + cardsLeft) >> 1),
                                    deckY - font.getHeight() - paintH, 20);
                        }
                    }

                    short cardCount = 0;
                    for (byte i = 0; i < cardSprites.length; i++) {
                        if (cardSprites[i] != null) {
                            // Finished sprites are dropped here, before counting. Only sprites
                            // still moving and marked counted reduce the pile figure below.
                            if (!cardSprites[i].update()) {
                                cardSprites[i] = null;
                            } else if (cardSprites[i].counted) {
                                cardCount++;
                            }
                        }
                    }

                    short remaining = 0;
                    // Counts cardRules[0] entries equal to 5, then subtracts the cards still in
                    // flight, so the label shows only landed cards.
                    for (byte i = 0; i < cardRules[0].length; i++) {
                        if (cardRules[0][i] == 5) {
                            remaining++;
                        }
                    }
                    remaining = (short) (remaining - cardCount);
                    if (remaining > 0) {
                        g.setClip(0, 0, sw, sh);
                        font.drawString(g, "" + remaining,
                                pileX + (cardWidth >> 1)
                                - (font.stringWidth("" + remaining) >> 1),
                                pileY - font.getHeight() - paintH, 20);
                    }

                    if (remaining <= 1) {
                        collapsingCards = 0;
                    }

                    short tickSpacing = 0;
                    if (collapsingCards != 0) {
                        // tickSpacing is computed before the collapse shrinks, so the fan below is
                        // pushed out by the full collapsing width of this frame.
                        tickSpacing = (short) (collapsingCards * (cardWidth >> 2));
                        for (byte i = 0; i < collapsingCards; i++) {
                            // Hand cards are read from the end of history, skipping the cards in
                            // flight and the cards being spread.
                            if (history[history.length - fannedCards + i
                                    - 1 - cardCount - collapsingCards] != 0) {
                                // With background index 0 these cards step right from pileX by a
                                // quarter card each. Otherwise they step left.
                                drawSpriteAt(true, i == activePlayer,
                                        (short) (pileX - (cardWidth >> 2)
                                        * (bgIndex == 0 ? -i : i)),
                                        (short) (pileY - paintH),
                                        history[history.length - fannedCards + i
                                                - 1 - cardCount - collapsingCards], g);
                            }
                        }
                        if (collapsingCards > 2) {
                            collapsingCards = (byte) (collapsingCards >> 1);
                        } else {
                            collapsingCards--;
                        }
                    }

                    // For example, with history length 52, fannedCards 2 and cardCount 1, slots 48
                    // to 50 are fanned and collapsing slots 46 and 47 sit just below them.
                    for (byte i = 0; i < fannedCards + 1; i++) {
                        if (history[history.length - fannedCards + i - 1 - cardCount] != 0) {
                            drawSpriteAt(true, i == activePlayer,
                                    (short) (pileX - (tickSpacing
                                            + (cardWidth >> 1) * i)
                                    * (bgIndex == 0 ? -1 : 1)),
                                    (short) (pileY - paintH),
                                    history[history.length - fannedCards + i - 1 - cardCount], g);
                        } else {
                            // An empty slot pulls the following cards back by half a card, so the
                            // fan has no gap.
                            tickSpacing = (short) (tickSpacing - (cardWidth >> 1));
                        }
                    }

                    for (byte i = 0; i < players.length; i++) {
                        players[i].draw(g);
                    }

                    short unitDrawn = 0;
                    // unitDrawn counts the surviving moving sprites. The result dialog below waits
                    // until it is zero.
                    for (byte i = 0; i < cardSprites.length; i++) {
                        if (cardSprites[i] != null) {
                            cardSprites[i].draw(g);
                            unitDrawn++;
                        }
                    }

                    if (state == 4 && animPhase > 1) {
                        // Phases 2 to 6 with background index 0 show card frames 0 to 4. Phases 7
                        // to 17 use (animPhase - 8) >> 1, e.g. phase 12 gives frame 2, or a plain
                        // back with index 0. Phases 2 to 6 with a non-zero index draw nothing
                        // here.
                        if (animPhase <= 6 && animPhase > 1 && bgIndex == 0) {
                            drawCard((byte) (animPhase - 2), (byte) 1,
                                    deckX, (short) (deckY - MenuItem.offsetY()), g);
                        } else if (animPhase > 6 && animPhase < 18) {
                            if (bgIndex != 0) {
                                drawCard((byte) (animPhase - 8 >> 1),
                                        (byte) 1, deckX,
                                        (short) (deckY - MenuItem.offsetY()), g);
                            } else {
                                drawSpriteAt(false, true, deckX,
                                        (short) (deckY - MenuItem.offsetY()),
                                        (byte) 1, g);
                            }
                        } else if (animPhase >= 18) {
                            // From phase 18 on, every painted frame plays sound 0, snaps the deck
                            // back to deckHomeX, and scatters three backs within about ±
                            // cardHeight/2 of the deck, each with a back redrawn at the deck.
                            playSound(0);
                            if (deckX != deckHomeX) {
                                deckX = deckHomeX;
                            }
                            for (byte i = 0; i < 3; i++) {
                                byte dx = (byte) (nextRandomByte((byte) cardHeight) - (cardHeight >> 1));
                                byte dy = (byte) (nextRandomByte((byte) cardHeight) - (cardHeight >> 1));
                                drawSpriteAt(false, true, (short) (deckX - dx),
                                        (short) (deckY - dy - MenuItem.offsetY()),
                                        (byte) 1, g);
                                drawSpriteAt(false, true, deckX,
                                        (short) (deckY - MenuItem.offsetY()), (byte) 1, g);
                            }
                        }
                    }

                    if (debugMode) {
                        g.setClip(0, 0, sw, sh);
                        // Debug mode prints players[1].value near the bottom-left corner.
                        font.drawString(g, "" + players[1].value, 5,
                                sh - (font.getHeight() << 1), 20);
                    }

                    // The result is painted only after every moving object has landed. If
                    // drawChoiceDialog returns false, the banner is skipped too.
                    if ((closeDialogOpen || chosenSuit != 0) && unitDrawn == 0 && !drawChoiceDialog(g)) {
                        return;
                    }

                } catch (Exception ex) {
                }

                // Runs even after an exception in the table drawing. It shows the text page over
                // state 7 on the first turn when a page is set.
                if (firstTurn && state == 7 && textPage != 0 && textLines != null) {
                    drawTextPage(g);
                }
                if (state != 8) {
                    drawBanner(g);
                    return;
                }
                break;
            }

            case 3: {
                try {
                    // paintTable draws the whole of state 3. Any exception ends the frame.
                    paintTable(g);
                    return;
                } catch (Exception ex) {
                    return;
                }
            }

            case 6: {
                try {
                    int itemH = cardHeight;
                    int extra = spriteFrames[3][11] << 1;
                    int pad = cardOffset << 1;
                    // If the full list of players does not fit the height, with room for the frame
                    // corners and padding, the compact menu is used instead.
                    if (height <= itemH * players.length + extra + pad) {
                        drawCompactMenu(g);
                        return;
                    }
                    drawMenuList(g);
                    return;
                } catch (Exception ex) {
                    return;
                }
            }

            case 8: {
                // Without textLines, state 8 paints nothing.
                if (textLines != null) {
                    drawTextPage(g);
                    return;
                }
                break;
            }

            case 20: {
                try {
                    String line1 = texts[17];
                    String line2 = texts[18];
                    int w1 = font.stringWidth(line1), w2 = font.stringWidth(line2);
                    // The dialog is as wide as the longer line plus room for two sprite-17 edges
                    // and four cardOffset gaps.
                    int bw = w1 > w2 ? w1 : w2;
                    bw += (spriteFrames[2][17] << 1) + (cardOffset << 2);
                    int bx = (width - bw) >> 1;
                    // The box is about 3.5 font heights plus 2 × cardOffset tall, centred. For
                    // example, height 320, font 16 and cardOffset 4 give by 128 and a panel from
                    // 128 to 192, with the two lines at y 140 and 164.
                    int by = (height - (font.getHeight() << 1)
                            - ((font.getHeight() >> 1) * 3) - (cardOffset << 1)) >> 1;
                    // The panel width and height are derived from the centred offsets, so the box
                    // stays symmetric on both axes.
                    drawPanel((short) bx, (short) by,
                            (short) (width - (bx << 1)),
                            (short) (height - (by << 1)), g);
                    g.setClip(0, 0, width, height);
                    font.drawString(g, line1, (width >> 1)
                            - (font.stringWidth(line1) >> 1),
                            by + cardOffset + (font.getHeight() >> 1), 20);
                    font.drawString(g, line2, (width >> 1)
                            - (font.stringWidth(line2) >> 1),
                            by + font.getHeight() + cardOffset + ((font.getHeight() >> 1) << 1), 20);
                    break;
                } catch (Exception e) {
                    return;
                }
            }

            default:
                break;
        }
    }
}
