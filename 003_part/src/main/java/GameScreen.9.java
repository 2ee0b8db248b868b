import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas and its own thread body. Keys arrive through pendingKey and are handled in
 * handleKey, while paint draws the screen chosen by state. A static instance and static touch
 * flags are shared with static helpers such as resetFlags, so only one screen is expected at a
 * time.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    final int screenHeight;
    static boolean appPaused;
    final int screenWidth = getWidth();
    static boolean dragActive;
    short state;
    short overlayState;
    byte level;
    byte cursorRow;
    short tick;
    boolean loaded;
    boolean started;
    boolean menuVisible;
    byte menuIndex;
    static boolean musicOn = true;
    boolean soundOn;
    short[][] layout;
    boolean vibrationOn;
    boolean waiting;
    short[][] frameMetrics;
    boolean ready;
    boolean blocked;
    String[][] texts;
    boolean gameOver;
    boolean active;
    boolean hardMode;
    boolean autoRepeat;
    byte cardChoice;
    boolean actionPending;
    boolean choosing;
    boolean dialogOpen;
    byte difficulty;
    byte dialogState;
    boolean textOverlay;
    byte textOverlayMode;
    Graphics bufferGraphics;
    static GameScreen instance;
    byte selectedIndex;
    boolean autoAdvance;
    byte menuCursor;
    byte borderWidth;
    short cellHeight;
    Image cursorImage;
    Image backdrop;
    Image cardFront;
    Image boxImage;
    byte margin;
    int pendingKey;
    boolean accepting;
    boolean actionQueued;
    static int levelIndex;
    byte animFrame;
    Image logoImage;
    short stepSize;
    byte[][] grid;
    static int[] scaleTable;
    Sprite[] effects;
    TextRenderer font;
    CardPile[] players;
    MenuView currentLevel;
    byte lastAction;
    byte introTimer;
    byte introDuration;
    byte emptyCount;
    byte hitCount;
    byte[] history;
    static boolean isDragging;
    Settings settings;
    static boolean tapPressed;
    static boolean tapReleased;
    static boolean tapDetected;
    static boolean dragEnded;
    short damage;
    Image backBuffer;
    int doubleBufferMode;
    final int fontSize2;
    byte currentPlayer;
    boolean isFrozen;
    String[][] labels2;
    String[] messages;
    String message;
    int pressCount;
    static String[] labels3;
    byte shakeTimer;
    byte paintPass;
    byte animStep2;
    short cellWidth;
    short currentX;
    short currentY;
    byte fx;
    short pileY;
    short stackY;

    private final void handleKey() {
        // When a key is waiting while an action is pending, this call only clears actionPending
        // and drops the key. The next call then handles it.
        if (pendingKey != 0 && actionPending) {
            actionPending = false;
            return;
        }
        accepting = true;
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
        // Key codes are the standard MIDP numeric values. 35 is '#', 42 is '*', and 48 to 57 are
        // '0' to '9'. Any other code, including 0, sets no flag.
        switch (pendingKey) {
            case 35:
                keyPound = 1;
                break;
            case 42:
                keyStar = 1;
                break;
            case 48:
                key0 = 1;
                break;
            case 49:
                key1 = 1;
                break;
            case 50:
                key2 = 1;
                break;
            case 51:
                key3 = 1;
                break;
            case 52:
                key4 = 1;
                break;
            case 53:
                key5 = 1;
                break;
            case 54:
                key6 = 1;
                break;
            case 55:
                key7 = 1;
                break;
            case 56:
                key8 = 1;
                break;
            case 57:
                key9 = 1;
                break;
            default:
                break;
        }
        // While cardChoice is positive, star toggles hardMode only if no menu is open. Otherwise
        // star toggles autoAdvance in state 2 while not active, and any other key turns
        // autoAdvance off.
        if (cardChoice > 0) {
            if (keyStar != 0 && currentLevel == null) {
                hardMode = !hardMode;
                setPaused(false);
            }
        } else if (keyStar != 0 && state == 2 && !active) {
            autoAdvance = !autoAdvance;
        } else if (autoAdvance) {
            autoAdvance = false;
        }
        if (key0 != 0 && currentLevel == null) {
            cycleBackground("strip_on_of", false);
        }
        // While the intro is counting up (introTimer from 1 to introDuration - 1) and music is on,
        // keys are dropped here. The star and 0 toggles above have already been applied by then.
        if (musicOn && introTimer < introDuration && introTimer != 0) {
            return;
        }
        // During state 2, keys are ignored while difficulty is above zero. They are also ignored
        // while the screen is blocked and enemies remain, unless grid[3] holds 1 at the index
        // getRecent gives. In those cases the sequence and per-key handlers below never run.
        if (keyPound == 0 && (state == 2 && blocked && hasEnemies() && grid[3][getRecent((byte) 0)] != 1 || state == 2 && difficulty > 0)) {
            return;
        }
        if (currentLevel != null) {
            // Key sequences #-2-5 and #-8-5 switch "active" off and on; any other key resets the sequence.
            byte previousLevel = level;
            byte previousRow = cursorRow;
            if (currentLevel.state == 30 && currentLevel.message == "cr") {
                if (level == -1) {
                    level = 0;
                }
                if (cursorRow == -1) {
                    cursorRow = 0;
                }
            }
            if (level == 0 && keyPound != 0) {
                level = 1;
            }
            if (level == 1 && key2 != 0) {
                level = 2;
            }
            if (level == 2 && key5 != 0) {
                level = -1;
                active = false;
                autoRepeat = true;
            }
            if (cursorRow == 0 && keyPound != 0) {
                cursorRow = 1;
            }
            if (cursorRow == 1 && key8 != 0) {
                cursorRow = 2;
            }
            if (cursorRow == 2 && key5 != 0) {
                cursorRow = -1;
                active = true;
                autoRepeat = false;
            }
            // Any key that did not advance a sequence sets it to -1, not 0. A broken sequence can
            // only start again once the open menu is back in state 30 with message "cr", which
            // rearms a -1 counter to 0.
            if (previousLevel == level) {
                level = -1;
            }
            if (previousRow == cursorRow) {
                cursorRow = -1;
            }
        }
        // The per-key handlers run in this fixed order. With a single pendingKey, at most one of
        // them fires per call.
        if (key0 != 0) {
            onKey0();
        }
        if (key1 != 0) {
            onKey1();
        }
        if (key3 != 0) {
            onKey3();
        }
        if (key7 != 0) {
            onKey7();
        }
        if (key9 != 0) {
            onKey9();
        }
        if (keyStar != 0) {
            onKeyStar();
        }
        if (keyPound != 0) {
            onKeyPound();
        }
        if (key6 != 0) {
            onKey6();
        }
        if (key4 != 0) {
            onKey4();
        }
        if (key2 != 0) {
            onKey2();
        }
        if (key8 != 0) {
            onKey8();
        }
        if (key5 != 0) {
            onKey5();
        }
    }

    /**
     * pendingKey is cleared only when actionQueued is set. Otherwise the same key stays pending
     * and is handled again on the next call.
     */
    private final void handleQueuedKey() {
        handleKey();
        if (actionQueued) {
            pendingKey = 0;
            actionQueued = false;
        }
    }

    /**
     * Always returns 4.
     */
    static final int four() {
        return 4;
    }

    public static final void restoreLevel() {
        openScreen(levelIndex, true);
    }

    /**
     * Labels for this lookup start at index 20 of labels3, so id 0 reads labels3[20] and id 1
     * reads labels3[21].
     */
    static final String getString(int id) {
        return labels3[20 + id];
    }

    /**
     * Runs once at the end of every painted frame, so tap and release flags last for exactly one
     * frame. tapPressed survives only when no tap was detected, and dragActive is cleared only
     * after a drag has ended.
     */
    private static void resetFlags() {
        instance.clearTouch();
        if (tapDetected) {
            tapPressed = false;
        }
        tapReleased = false;
        tapDetected = false;
        isDragging = true;
        if (dragEnded) {
            dragActive = false;
        }
    }

    public final void paint(Graphics g) {
        if (isFrozen) {
            return;
        }
        try {
            // A negative doubleBufferMode means "not decided yet". The choice is made once, and an
            // off-screen image is used only when useBackBuffer asks for it and the platform does
            // not already double buffer.
            if (doubleBufferMode < 0) {
                doubleBufferMode = 0;
                if (useBackBuffer() && !isDoubleBuffered()) {
                    doubleBufferMode = 1;
                }
            }
            if (doubleBufferMode > 0) {
                if (backBuffer == null) {
                    // The back buffer and its Graphics are created lazily and kept for later
                    // frames. Anchor 20 is TOP|LEFT, so the buffer is copied to the screen origin.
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
        if (isFrozen) {
            return;
        }
        if (settings != null) {
            settings.canvasGraphics = g;
        }
        paintScreen(g);
        // A second state may be painted on top of the current one.
        if (overlayState != -1) {
            short savedState = state;
            paintPass = 2;
            state = overlayState;
            paintScreen(g);
            state = savedState;
        }
        resetFlags();
    }

    private void paintScreen(Graphics g) {
        if (Engine.drawOverlay(g)) {
            return;
        }
        if (IntroOverlay.drawIntro(g)) {
            return;
        }
        // This branch returns before anything else is drawn while choosing is set. It only fades
        // the whole screen when fading is enabled.
        CardPile.dirty = true;
        if (choosing) {
            if (settings.fadeOn) {
                drawFadeRect(g, 0, 0, screenWidth, screenHeight, 0, 50);
            }
            return;
        }
        if (actionPending) {
            return;
        }
        // introTimer advances once per painted frame, only between 1 and introDuration - 1. Zero
        // means the intro has not started, and it stops counting once it reaches introDuration.
        if (introTimer < introDuration && introTimer > 0) {
            introTimer++;
        }
        if (selectedIndex < -50 && contains(0, 0, screenWidth, screenHeight)) {
            shakeTimer = 1;
        }
        switch (state) {
            case -1:
                try {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // While stepSize is below the screen width, the loading view is shown. It
                    // places the logo at 3/8 of the height, the box image at 7/8, and the bar at
                    // 15/16. Once stepSize reaches the width, only the centred logo and the
                    // optional message remain.
                    if (stepSize < screenWidth) {
                        g.drawImage(logoImage, (screenWidth >> 1) - (logoImage.getWidth() >> 1), (screenHeight >> 3) * 3 - (logoImage.getHeight() >> 1), 20);
                        g.drawImage(boxImage, (screenWidth >> 1) - (boxImage.getWidth() >> 1), screenHeight - (screenHeight >> 3) - (boxImage.getHeight() >> 1), 20);
                        int fromRed = 0;
                        int fromGreen = 0;
                        int fromBlue = 0;
                        int toRed = 0;
                        int toGreen = 0;
                        int toBlue = 0;
                        g.setColor(185, 185, 185);
                        // The solid middle part is 1.5 times stepSize wide, so it starts 3/4 of
                        // stepSize left of centre. The faded columns begin stepSize / 2 either
                        // side of centre, overlapping its ends.
                        g.fillRect((screenWidth >> 1) - (stepSize >> 1) - (stepSize >> 2), screenHeight - (screenHeight >> 4), stepSize + (stepSize >> 1), fontSize2 <= 3 ? 1 : 2);
                        // Progress bar edges fade out towards both sides.
                        int stepRed = 640 / stepSize;
                        int stepGreen = 640 / stepSize;
                        int stepBlue = 640 / stepSize;
                        int red = 740;
                        int green = 740;
                        int blue = 740;
                        for (short i = 0; i < stepSize; i++) {
                            red -= stepRed;
                            green -= stepGreen;
                            blue -= stepBlue;
                            g.setColor(red >> 2, green >> 2, blue >> 2);
                            g.fillRect((screenWidth >> 1) - (stepSize >> 1) - i - 1, screenHeight - (screenHeight >> 4), 1, fontSize2 <= 3 ? 1 : 2);
                            g.fillRect((screenWidth >> 1) + (stepSize >> 1) + i, screenHeight - (screenHeight >> 4), 1, fontSize2 <= 3 ? 1 : 2);
                        }
                    } else {
                        g.drawImage(logoImage, (screenWidth >> 1) - (logoImage.getWidth() >> 1), (screenHeight >> 1) - (logoImage.getHeight() >> 1), 20);
                        if (message.length() > 0) {
                            // A tap anywhere clears the message, so from the next frame it is no
                            // longer drawn. It is also drawn only while pressCount is 5 or less.
                            if (wasTapped(0, 0, screenWidth, screenHeight)) {
                                message = "";
                            }
                            if (pressCount <= 5) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                int textY = screenHeight / 3 * 2;
                                int padding = fontSize2 * 2;
                                int textHeight = font.lineHeight() - font.ascent;
                                drawFadeRect(g, 0, textY - (textHeight >> 1) - padding, screenWidth, textHeight + padding * 2, 0, 120);
                                font.drawText(g, message, (screenWidth >> 1) - (font.textWidth(message) >> 1), textY - (textHeight >> 1), 20);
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
                        if (settings.fadeOn) {
                            drawFadeRect(g, 0, 0, screenWidth, screenHeight, 0, 5);
                        }
                        drawTextPage(g);
                        return;
                    }
                    if (currentLevel != null) {
                        currentLevel.paint(g);
                        if (currentLevel.menuKind.equals("st0")) {
                            drawBonus(g);
                        }
                        break;
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 1:
                try {
                    if (animFrame >= 0) {
                        // Layout for the progress screen: topHeight is half of the space left
                        // after one segment image and two margins. bottomGap takes the pixel lost
                        // by that halving, so the two bands plus the middle always add up to the
                        // screen height.
                        short topHeight = (short) (screenHeight - frameMetrics[3][6] - margin * 2 >> 1);
                        // The >> 16 drops the 16 fractional bits of a fixed-point product with
                        // scaleTable. The same form is used for fillW and the title offset below.
                        short segmentCount = (short) ((screenWidth - frameMetrics[2][6]) * scaleTable[frameMetrics[2][6] + borderWidth] >> 16);
                        short barX = (short) (screenWidth - (frameMetrics[2][6] + borderWidth) * segmentCount >> 1);
                        byte bottomGap = (byte) (screenHeight - topHeight * 2 - margin * 2 - frameMetrics[3][6]);
                        // A frame value of 0 paints the full static screen. Later frames repaint
                        // only the bottom band, the percentage text and the segments, relying on
                        // the rest still being on the buffer.
                        if (animFrame == 0) {
                            drawPanel((short) 0, (short) 0, (short) screenWidth, (short) screenHeight, g);
                            drawPanel((short) 0, (short) 0, (short) screenWidth, topHeight, g);
                            drawPanel((short) 0, (short) (screenHeight - topHeight - bottomGap), (short) screenWidth, (short) (topHeight + bottomGap), g);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            if (settings.fadeOn) {
                                drawFadeRect(g, 0, (short) (screenHeight - topHeight - bottomGap), (short) screenWidth, (short) (topHeight - bottomGap), 0, 65);
                            }
                            if (settings.fadeOn) {
                                drawFadeRect(g, 0, 0, (short) screenWidth, topHeight, 0, 65);
                            }
                            String[][] strs = labels2;
                            short titleY = (short) (topHeight - (topHeight * scaleTable[3] >> 16));
                            short titleX = (short) ((screenWidth >> 1) - (font.textWidth(strs[0][0]) >> 1));
                            g.setClip(0, 0, screenWidth, screenHeight);
                            font.drawText(g, strs[0][0], titleX, titleY, 20);
                            spawnEntity((short) (titleX - (margin * 2 + frameMetrics[2][16])), (short) (titleY + (font.lineHeight() + font.ascent >> 1) + (frameMetrics[3][16] >> 1) - frameMetrics[3][16]), (byte) 16, cardFront, frameMetrics, g);
                            spawnEntity((short) (screenWidth - (titleX - margin * 2)), (short) (titleY + (font.lineHeight() + font.ascent >> 1) + (frameMetrics[3][15] >> 1) - frameMetrics[3][15]), (byte) 15, cardFront, frameMetrics, g);
                            short progressX = (short) ((screenWidth >> 1) - (font.textWidth("" + animFrame + labels3[12]) >> 1));
                            g.setClip(0, 0, screenWidth, screenHeight);
                            font.drawText(g, "" + animFrame + labels3[12], progressX, screenHeight - font.lineHeight() - titleY, 20);
                        }
                        if (animFrame > 0) {
                            short fillW = (short) (animFrame * segmentCount * scaleTable[100] >> 16);
                            drawPanel((short) 0, (short) (screenHeight - topHeight - bottomGap), (short) screenWidth, (short) (topHeight + bottomGap), g);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            short textY = (short) (topHeight - (topHeight * scaleTable[3] >> 16));
                            short progressX = (short) ((screenWidth >> 1) - (font.textWidth("" + animFrame + labels3[12]) >> 1));
                            if (settings.fadeOn) {
                                drawFadeRect(g, 0, (short) (screenHeight - topHeight - bottomGap), (short) screenWidth, topHeight - bottomGap, 0, 65);
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            font.drawText(g, "" + animFrame + labels3[12], progressX, screenHeight - font.lineHeight() - textY, 20);
                            short segmentY = (short) (topHeight + margin);
                            // One more segment than fillW is drawn, so at least one segment shows
                            // as soon as animFrame is positive.
                            for (byte i = 0; i < fillW + 1; i++) {
                                spawnEntity((short) (barX + i * (frameMetrics[2][6] + borderWidth)), segmentY, (byte) 6, cardFront, frameMetrics, g);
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
                    players[0].refresh(null);
                    // Every y position in this view is lifted by the pile's smoothed offset, so
                    // the whole lower area moves together.
                    int pileOffset = CardPile.smoothedValue();
                    try {
                        if (cardChoice != 0) {
                            paintBanner(g, (byte) 1);
                            if (hardMode) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                if (settings.fadeOn) {
                                    drawFadeRect(g, 0, screenHeight - cellHeight - 3 * margin - pileOffset, screenWidth, cellHeight + 3 * margin + pileOffset, 0, 75);
                                }
                                g.setColor(16752128);
                                g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                                g.setColor(16752128);
                                g.drawLine(0, 0, screenWidth, 0);
                                g.drawLine(0, 0 + screenHeight - 1, screenWidth, 0 + screenHeight - 1);
                                if (cursorImage != null) {
                                    g.drawImage(cursorImage, (screenWidth >> 1) - (cursorImage.getWidth() >> 1), 0, 20);
                                    g.drawImage(cursorImage, (screenWidth >> 1) - (cursorImage.getWidth() >> 1), 0 + screenHeight - 1, 20);
                                }
                                spawnEntity((short) 1, (short) (0 + screenHeight - frameMetrics[3][10] - 1), (byte) 10, cardFront, frameMetrics, g);
                                spawnEntity((short) (0 + screenWidth - frameMetrics[2][9] - 1), (short) (0 + screenHeight - frameMetrics[3][9] - 1), (byte) 9, cardFront, frameMetrics, g);
                                spawnEntity((short) 1, (short) 1, (byte) 12, cardFront, frameMetrics, g);
                                spawnEntity((short) (0 + screenWidth - frameMetrics[2][11] - 1), (short) 1, (byte) 11, cardFront, frameMetrics, g);
                            } else {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                if (settings.fadeOn) {
                                    drawFadeRect(g, 0, screenHeight - cellHeight - 3 * margin - pileOffset, screenWidth, cellHeight + 3 * margin + pileOffset, 0, 75);
                                }
                            }
                        } else {
                            paintBanner(g, (byte) 10);
                            if (autoAdvance) {
                                return;
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            if (settings.fadeOn) {
                                drawFadeRect(g, 0, screenHeight - cellHeight - 3 * margin - pileOffset, screenWidth, cellHeight + 3 * margin + pileOffset, 0, 75);
                            }
                            if (hardMode) {
                                g.setColor(16752128);
                                g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                                g.setColor(16752128);
                                g.drawLine(0, 0, screenWidth, 0);
                                g.drawLine(0, 0 + screenHeight - 1, screenWidth, 0 + screenHeight - 1);
                                if (cursorImage != null) {
                                    g.drawImage(cursorImage, (screenWidth >> 1) - (cursorImage.getWidth() >> 1), 0, 20);
                                    g.drawImage(cursorImage, (screenWidth >> 1) - (cursorImage.getWidth() >> 1), 0 + screenHeight - 1, 20);
                                }
                            }
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(16752128);
                        g.drawLine(0, screenHeight - cellHeight - 3 * margin - pileOffset, screenWidth, screenHeight - cellHeight - 3 * margin - pileOffset);
                        if (cursorImage != null) {
                            g.drawImage(cursorImage, (screenWidth >> 1) - (cursorImage.getWidth() >> 1), screenHeight - cellHeight - 3 * margin - pileOffset, 20);
                        }
                        // A negative emptyCount means it has not been counted yet, and
                        // countFreeSlots fills it in before it is used below.
                        if (emptyCount < 0) {
                            countFreeSlots();
                        }
                        if (state == 2 || state == 7) {
                            int x1 = 0;
                            int y1 = 0;
                            if (cardChoice != 0) {
                                byte count;
                                int spacing;
                                // Fewer than 6 cards are drawn one per card, 4 pixels apart.
                                // Larger stacks are compressed: 20 cards draw (20 >> 2) + 3 = 8
                                // images 2 pixels apart, giving fx = 14. fx is the stack's drawn
                                // depth and is never negative.
                                if (emptyCount < 6) {
                                    count = emptyCount;
                                    spacing = 4;
                                } else {
                                    spacing = 2;
                                    count = (byte) ((emptyCount >> 2) + 3);
                                }
                                for (byte i = 0; i < count; i++) {
                                    drawCell(false, true, (short) (currentY + i * spacing), (short) (stackY - pileOffset), (byte) 1, g);
                                }
                                fx = (byte) ((count - 1) * spacing);
                                if (fx < 0) {
                                    fx = 0;
                                }
                            } else {
                                fx = 0;
                                if (emptyCount > 0) {
                                    drawCell(false, true, currentY, (short) (stackY - pileOffset), (byte) 1, g);
                                }
                            }
                            if (emptyCount > 0) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                font.drawText(g, "" + emptyCount, currentY + (cellWidth >> 1) - (font.textWidth("" + emptyCount) >> 1), stackY - font.lineHeight() - pileOffset, 20);
                            }
                        }
                        byte dyingCount = 0;
                        // Finished effects are released here. Effects still dying are counted so
                        // the marked total shown below leaves out cards already leaving.
                        for (byte i = 0; i < effects.length; i++) {
                            if (effects[i] != null) {
                                if (!effects[i].isAlive()) {
                                    effects[i] = null;
                                } else if (effects[i].dying) {
                                    dyingCount++;
                                }
                            }
                        }
                        short markedCount = 0;
                        for (byte i = 0; i < grid[0].length; i++) {
                            if (grid[0][i] == 5) {
                                markedCount++;
                            }
                        }
                        short remaining;
                        if ((remaining = (short) (markedCount - dyingCount)) > 0) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            font.drawText(g, "" + remaining, currentX + (cellWidth >> 1) - (font.textWidth("" + remaining) >> 1), pileY - font.lineHeight() - pileOffset, 20);
                        }
                        // With one or no marked cards left, the slide-in animation is cancelled at
                        // once.
                        if (remaining <= 1) {
                            lastAction = 0;
                        }
                        short extraOffset = 0;
                        // lastAction both counts the extra cards drawn and decays each frame.
                        // Above 2 it halves, otherwise it drops by one, so 8 runs 4, 2, 1, 0 over
                        // the following frames.
                        if (lastAction != 0) {
                            extraOffset = (short) (lastAction * (cellWidth >> 2));
                            for (byte i = 0; i < lastAction; i++) {
                                // history is read from its end. The newest hitCount + 1 entries
                                // are shifted back past dying cards, and past the sliding ones for
                                // this loop. A zero entry means an empty slot.
                                if (history[history.length - hitCount + i - 1 - dyingCount - lastAction] != 0) {
                                    drawCell(true, i == currentPlayer, (short) (currentX - (cellWidth >> 2) * (cardChoice == 0 ? -i : (int) i)), (short) (pileY - pileOffset), history[history.length - hitCount + i - 1 - dyingCount - lastAction], g);
                                }
                            }
                            if (lastAction > 2) {
                                lastAction >>= 1;
                            } else {
                                lastAction--;
                            }
                        }
                        for (byte i = 0; i < hitCount + 1; i++) {
                            if (history[history.length - hitCount + i - 1 - dyingCount] != 0) {
                                // When cardChoice is 0 the row grows to the right, otherwise to
                                // the left. A skipped empty entry pulls later cards back by half a
                                // card width so no gap shows.
                                drawCell(true, i == currentPlayer, (short) (currentX - ((cellWidth >> 1) * i + extraOffset) * (cardChoice == 0 ? -1 : 1)), (short) (pileY - pileOffset), history[history.length - hitCount + i - 1 - dyingCount], g);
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
                        if (state == 4 && animStep2 > 1) {
                            // animStep2 runs as a sequence. Steps 2 to 6 show direction frames 0
                            // to 4 when cardChoice is 0. Steps 7 to 17 show either direction frame
                            // (animStep2 - 8) >> 1, for example 12 gives 2, or a plain card. From
                            // step 18 the sound is muted and the card snaps to damage and shakes.
                            if (animStep2 <= 6 && animStep2 > 1 && cardChoice == 0) {
                                drawDirection((byte) (animStep2 - 2), (byte) 1, currentY, (short) (stackY - CardPile.smoothedValue()), g);
                            } else if (animStep2 > 6 && animStep2 < 18) {
                                if (cardChoice != 0) {
                                    drawDirection((byte) (animStep2 - 8 >> 1), (byte) 1, currentY, (short) (stackY - CardPile.smoothedValue()), g);
                                } else {
                                    drawCell(false, true, currentY, (short) (stackY - CardPile.smoothedValue()), (byte) 1, g);
                                }
                            } else if (animStep2 >= 18) {
                                setVolume(0);
                                if (currentY != damage) {
                                    currentY = damage;
                                }
                                for (byte i = 0; i < 3; i++) {
                                    byte shakeX = (byte) (scaleByte((byte) cellHeight) - (cellHeight >> 1));
                                    byte shakeY = (byte) (scaleByte((byte) cellHeight) - (cellHeight >> 1));
                                    drawCell(false, true, (short) (currentY - shakeX), (short) (stackY - shakeY - CardPile.smoothedValue()), (byte) 1, g);
                                    drawCell(false, true, currentY, (short) (stackY - CardPile.smoothedValue()), (byte) 1, g);
                                }
                            }
                        }
                        if (active) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            font.drawText(g, "" + players[1].difficulty, 5, screenHeight - font.lineHeight() * 2, 20);
                        }
                        // With a dialog open and nothing animating, the frame ends here without
                        // the bonus, text page or overlay being drawn.
                        if ((dialogOpen || dialogState != 0) && specialEffectsPainted == 0 && !hasPendingDraw(g)) {
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                    if (textOverlay && state == 7 && textOverlayMode != 0 && messages != null) {
                        drawTextPage(g);
                    }
                    if (state != 8) {
                        drawBonus(g);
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
                    // When the rows plus two frame heights and two margins do not fit the screen
                    // height, the framed menu is used instead of the item menu.
                    if (screenHeight <= cellHeight * players.length + frameMetrics[3][11] * 2 + margin * 2) {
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
                    String txtCenter1 = labels3[17];
                    String txtCenter2 = labels3[18];
                    // The box is centred and sized to the wider of the two lines, plus two frame
                    // widths and four margins. Its height fits two lines with half-line spacing
                    // above, between and below them.
                    int boxX = screenWidth - Math.max(font.textWidth(txtCenter1), font.textWidth(txtCenter2)) - frameMetrics[2][17] * 2 - margin * 4 >> 1;
                    int boxY = screenHeight - font.lineHeight() * 2 - (font.lineHeight() >> 1) * 3 - margin * 2 >> 1;
                    drawPanel((short) boxX, (short) boxY, (short) (screenWidth - boxX * 2), (short) (screenHeight - boxY * 2), g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    font.drawText(g, txtCenter1, (screenWidth >> 1) - (font.textWidth(txtCenter1) >> 1), boxY + margin + (font.lineHeight() >> 1), 20);
                    font.drawText(g, txtCenter2, (screenWidth >> 1) - (font.textWidth(txtCenter2) >> 1), boxY + font.lineHeight() + margin + (font.lineHeight() >> 1) * 2, 20);
                    break;
                } catch (Exception ignored) {
                    return;
                }
            default:
                break;
        }
    }
}
