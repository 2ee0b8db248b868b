/*
 * Runs a card-game canvas: it turns the shared card table (cardState) and the label table into a
 * hint string, places the deck and pile, spawns flying-card effects, paints the backdrop with a
 * fade and a banner, and turns key events into pressedKey and the fading/held flags. cardState row
 * 0 holds each card's owner, and giveCard, countDeck and the hint code all read or write it, so
 * deckCount is only exact after countDeck runs. layoutDeckAndPile needs itemHeight, padding,
 * borderWidth and cardXSpan set before it runs, and giveCard needs deckX and deckY from it. Key
 * presses pass through Engine and IntroScreen first and reach setKeyCode only when neither handles
 * them; releases go the same way into releaseKey.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A MIDP canvas that also implements Runnable; most of its state is package-visible fields that
 * other classes read and write directly.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    /**
     * Read once when the object is built, so a later change in canvas size is not picked up.
     */
    final int screenHeight = getHeight();
    int defaultKey;
    String statusText;
    static boolean pointerSupported;
    final int screenWidth = getWidth();
    short scrollOffset;
    int fadeAlpha;
    int fadeDirection;
    byte mode;
    short delay;
    static boolean effectsOn = true;
    boolean waiting;
    /**
     * Rows of layout numbers read by index: row 3 entry 10 is the scroll-area margin and row 2
     * entry 6 gives the scroll bar width.
     */
    short[][] metrics;
    /**
     * Text pieces addressed by row and column; row 0 holds the joiners (entries 0, 5 and 6 are
     * placed between and around card names), row 2 is indexed by a card's row-7 value minus 1 and
     * row 1 by its row-8 value minus 1.
     */
    String[][] labels;
    boolean dirty;
    byte bgIndex;
    byte lockedSlot;
    byte starKeyPulse;
    boolean repaintNeeded;
    /**
     * The value -1 means none; any other value makes buildHintText return at once.
     */
    byte closingPlayer;
    static int instanceCount;
    int elapsed;
    boolean running;
    byte roundIndex;
    byte turnIndex;
    byte trumpSuit;
    byte borderWidth;
    short itemHeight;
    Image cardSheet;
    Image backgroundImage;
    Image bannerImage;
    short[] bannerOffset;
    static short[] ratings = null;
    byte padding;
    boolean fading;
    boolean keyHeldFlag;
    int pressedKey;
    boolean canSelect;
    boolean canPlace;
    /**
     * Per-card rows indexed by card number 1 to 36: row 0 is the owner stored as player + 1 with 0
     * meaning in the deck, rows 1 and 2 are added up into draw and skip counts, and rows 7 and 8
     * pick label entries.
     */
    byte[][] cardState;
    /**
     * Fixed pool of effect slots; a null slot is free, and giveCard fills the first one it finds.
     */
    Unit[] effects;
    Unit2[] players;
    Level menu;
    byte introTimer;
    byte introDuration;
    byte deckCount;
    byte selectedCard;
    byte cardsThisTurn;
    boolean soundEnabled;
    boolean stripDisabled;
    OptionsPanel renderer;
    boolean cardPlayed;
    short pileHomeX;
    short deckHomeX;
    /**
     * Static encoded strings; getText reads entry index + 1, so entry 0 is never returned.
     */
    static byte[][] textTable;
    boolean hintReady;
    byte spriteSpeed;
    byte currentPlayer;
    String hintText;
    String[] hintLines;
    Thread loopThread;
    byte zeroKeyPulse;
    byte downKeyPulse;
    byte leftKeyPulse;
    byte rightKeyPulse;
    byte upKeyPulse;
    byte rightSoftKeyPulse;
    byte leftSoftKeyPulse;
    Image[] buttonImages;
    byte gameMode;
    short cardXSpan;
    short pileX;
    short deckX;
    short pileY;
    short deckY;

    /**
     * Rebuilds hintText by joining label entries: type 10 gives fixed help text, and otherwise the
     * text depends on the selected card or the stack top, using type 0, types 1 and 2, or type 3.
     * It ends by setting hintReady, and it returns early with no change when labels is null or
     * closingPlayer is set.
     */
    public final void buildHintText(byte type) {
        if (closingPlayer != -1) return;
        if (labels == null) return;
        String text = "";
        byte drawCount = 0;
        byte skipCount = 0;
        int st = 0;
        // Type 10 takes rows 11 and 14 around row 12 or row 13, chosen by gameMode; screens wider
        // than 170 pixels get one more blank separator pair.
        if (type == 10) {
            text = labels[11][0] + labels[0][5];
            text += labels[0][0] + labels[0][5];
            if (gameMode == 1) {
                text += labels[12][0];
            } else {
                text += labels[13][0];
            }
            text += labels[0][5];
            if (screenWidth > 170) text += labels[0][0] + labels[0][5];
            text += labels[14][0];
        } else if ((players[0].count != 0 && players[0].cards[players[0].cards.length - 1] != 0) || cardState[3][getFromStack((byte) 0)] != 0) {
            byte card = 0;
            // Any selected card (above -1) takes this branch in place of the stack hints.
            if (selectedCard > -1) {
                if (selectedCard > 0) {
                    card = selectedCard;
                    text = text + labels[0][6] + labels[2][cardState[7][card] - 1] + labels[1][cardState[8][card] - 1] + labels[0][6];
                    text += labels[0][5];
                }
                text = labels[4][0];
            } else {
                card = getFromStack((byte) 0);
                if (type == 0) {
                    // The value 100 is a marker, not a card index, so the row lookups on card are
                    // skipped until card is set back to the stack top.
                    if (cardState[1][card] != 0 || cardState[2][card] != 0) card = 100;
                    if (card != 100 && cardState[7][card] == 8) {
                        byte i = 1;
                        // Looks at up to cardsThisTurn stack cards; the first with a non-zero row-1
                        // or row-2 count supplies drawCount and skipCount.
                        while (i < cardsThisTurn && cardState[7][card] == 8 && cardPlayed) {
                            byte next = getFromStack(i);
                            if (cardState[1][next] == 0 && cardState[2][next] == 0) {
                                i++;
                                continue;
                            }
                            text = text + labels[0][6] + labels[2][cardState[7][next] - 1] + labels[1][cardState[8][next] - 1] + labels[0][6];
                            text = text + labels[0][2] + labels[0][0];
                            drawCount = cardState[1][next];
                            skipCount = cardState[2][next];
                            break;
                        }
                    } else if (card == 100) {
                        // Example: two stack cards, each with row 1 equal to 2, the same row-7
                        // value and cardsThisTurn 2. At i 0 drawCount becomes 2 and the values
                        // match, so labels[0][1] joins. At i 1 drawCount becomes 4 and i reaches
                        // cardsThisTurn - 1, so labels[0][2] ends the run.
                        for (byte i = 0; i < cardsThisTurn && cardPlayed; i++) {
                            card = getFromStack(i);
                            text = text + labels[0][6] + labels[2][cardState[7][card] - 1] + labels[1][cardState[8][card] - 1] + labels[0][6];
                            drawCount += cardState[1][card];
                            // Once drawCount is non-zero, skipCount keeps adding only while it is still zero.
                            if (drawCount == 0 || skipCount == 0) {
                                skipCount += cardState[2][card];
                            }
                            // The run ends when the next card's rank (row 7) differs or the last
                            // allowed index is reached; this reads index i + 1 of the stack.
                            if (cardState[7][card] != cardState[7][getFromStack((byte) (i + 1))] || i >= cardsThisTurn - 1) {
                                text = text + labels[0][2] + labels[0][5];
                                break;
                            } else {
                                text = text + labels[0][1] + labels[0][0];
                            }
                        }
                    }
                    card = getFromStack((byte) 0);
                    // With no draw or skip pending, the current player is evaluated, and being
                    // blocked selects the row-5 text instead of describing the stack top.
                    if (drawCount == 0 && skipCount == 0) {
                        players[currentPlayer].evaluate();
                        if (players[currentPlayer].blocked) {
                            text = text + labels[5][0];
                            text = text + labels[0][0];
                            text = text + labels[5][1];
                        } else {
                            text = text + labels[6][0] + labels[0][5] + labels[0][6] + labels[2][cardState[7][card] - 1] + labels[0][6];
                            if (!players[currentPlayer].defending) {
                                text = text + labels[6][1] + labels[0][0] + labels[0][6] + labels[1][cardState[8][card] - 1] + labels[0][6] + labels[6][1] + labels[0][0];
                            }
                            // The empty branch means the extra row-6 label is left out for row-7
                            // value 6 when card 6's row-4 entry is 1, or for row-7 value 7
                            // otherwise.
                            if ((cardState[4][6] == 1 && cardState[7][card] == 6) || (cardState[4][6] != 1 && cardState[7][card] == 7)) {
                            }
                            else {
                                text = text + ((cardState[4][6] == 1) ? labels[6][2] : labels[6][4]) + labels[0][0];
                            }
                            text = text + labels[6][3];
                        }
                    } else {
                        // The word form depends on the count: 1 uses labels[3][1], 2 to 4 use
                        // labels[3][2] and 5 or more use labels[3][3], so a count of 3 gives
                        // labels[3][0], the number between spaces, then labels[3][2].
                        if (drawCount > 0) {
                            text = text + labels[3][0];
                            text = text + labels[0][0] + drawCount + labels[0][0];
                            if (drawCount == 1) {
                                text = text + labels[3][1];
                            } else if (drawCount < 5) {
                                text = text + labels[3][2];
                            } else if (drawCount >= 5) {
                                text = text + labels[3][3];
                            }
                        }
                        // When both counts are present, labels[0][3] joins the skip part to the
                        // draw part; a skip of 1 uses labels[4][1] and any larger skip uses
                        // labels[4][2].
                        if (skipCount != 0) {
                            if (drawCount > 0) {
                                text = text + labels[0][3];
                            }
                            text = text + labels[0][5];
                            text = text + labels[4][0];
                            if (skipCount > 0) {
                                text = text + labels[0][0] + skipCount + labels[0][0];
                                if (skipCount == 1) {
                                    text = text + labels[4][1];
                                } else if (skipCount > 1) {
                                    text = text + labels[4][2];
                                }
                            }
                        } else if (drawCount == 0) {
                            card = getFromStack((byte) 0);
                            // drawCount is zero in this branch, so this block never runs.
                            if (drawCount > 0) {
                                text = text + labels[0][5];
                                if (metrics[4][4] != 31) {
                                    text = text + labels[0][0];
                                    text = text + labels[0][5];
                                }
                            }
                            text = text + labels[6][0] + labels[0][5] + labels[0][6] + labels[2][cardState[7][card] - 1] + labels[0][6];
                            if (!players[currentPlayer].defending) {
                                text = text + labels[6][1] + labels[0][0] + labels[0][6] + labels[1][cardState[8][card] - 1] + labels[0][6] + labels[6][1];
                            }
                            if ((cardState[4][6] == 1 && cardState[7][card] == 6) || (cardState[4][6] != 1 && cardState[7][card] == 7)) {
                            }
                            else {
                                text = text + ((cardState[4][6] == 1) ? labels[6][2] : labels[6][4]) + labels[0][0];
                            }
                            text = text + labels[0][0] + labels[6][3];
                        }
                    }
                } else if (type == 1 || type == 2) {
                    card = getFromStack((byte) 0);
                    // The stack top is named first when it has a row-3 value, or a row-4 value
                    // after a card was played this turn.
                    if (cardState[3][card] != 0 || (cardState[4][card] != 0 && cardPlayed)) {
                        text = text + labels[0][6] + labels[2][cardState[7][card] - 1] + labels[1][cardState[8][card] - 1] + labels[0][6];
                        text = text + labels[0][2];
                        text = text + labels[0][5];
                    }
                    // These hint types always evaluate player 0, yet later checks also read the
                    // current player's defending and moves.
                    players[0].evaluate();
                    // A played card with row-4 value 1 names the stack top unless player 0 is
                    // blocked or the type is 2; in either of those cases it falls back to
                    // labels[9][0].
                    if (cardState[4][card] == 1 && cardPlayed) {
                        if (!players[0].blocked && type != 2) {
                            text = text + labels[0][5];
                            text = text + labels[6][0] + labels[0][5] + labels[0][6] + labels[2][cardState[7][card] - 1] + labels[0][6];
                            text = text + labels[0][0] + labels[5][3] + labels[0][0] + labels[5][2];
                        } else {
                            text = text + labels[9][0];
                        }
                    } else {
                        if (cardState[3][card] == 1) {
                            text = text + labels[7][0];
                        }
                        if (cardState[3][card] == 1) {
                            text = text + labels[0][5];
                            if (screenWidth >= 170) {
                                text = text + labels[0][0];
                                text = text + labels[0][5];
                            }
                        }
                        if (players[0].blocked) {
                            text = text + labels[5][0];
                            text = text + labels[0][0];
                            // The defending wording (labels[5][2]) needs all three: the current
                            // player is defending, the top is not a row-3 card that was just
                            // played, and there is no lock held by player 0 on a row-3 stack top.
                            if (players[currentPlayer].defending && (cardState[3][card] != 1 || !cardPlayed) && (lockedSlot <= -1 || currentPlayer != 0 || cardState[3][getFromStack((byte) 0)] != 1)) {
                                text = text + labels[5][2];
                            } else {
                                text = text + labels[5][1];
                            }
                        } else {
                            text = text + labels[6][0] + labels[0][5] + labels[0][6] + labels[2][cardState[7][card] - 1] + labels[0][6];
                            if (players[currentPlayer].moves == 0 || (lockedSlot > -1 && currentPlayer == 0 && cardState[3][getFromStack((byte) 0)] == 1)) {
                                text = text + labels[6][1] + labels[0][0] + labels[0][6] + labels[1][cardState[8][card] - 1] + labels[0][6];
                                if ((cardState[4][6] == 1 && cardState[7][card] == 6) || (cardState[4][6] != 1 && cardState[7][card] == 7)) {
                                }
                                else {
                                    text = text + labels[6][1] + labels[0][0] + ((cardState[4][6] == 1) ? labels[6][2] : labels[6][4]);
                                }
                            }
                            if (players[currentPlayer].defending && (cardState[3][card] != 1 || !cardPlayed) && (lockedSlot <= -1 || currentPlayer != 0 || cardState[3][getFromStack((byte) 0)] != 1)) {
                                text = text + labels[0][0] + labels[5][3] + labels[0][0] + labels[5][2];
                            } else {
                                text = text + labels[0][0] + labels[6][3];
                            }
                        }
                    }
                } else if (type == 3) {
                    // The loop has no index bound; it stops at the first stack entry whose row-7
                    // value differs from the top's, and each name after the first is joined by
                    // labels[0][3] and a space.
                    for (byte i = 0; cardState[7][getFromStack(i)] == cardState[7][getFromStack((byte) 0)]; i++) {
                        card = getFromStack(i);
                        if (text != "") text = text + labels[0][3] + labels[0][0];
                        text = text + labels[0][6] + labels[2][cardState[7][card] - 1] + labels[1][cardState[8][card] - 1] + labels[0][6];
                    }
                    text = text + labels[0][2];
                    text = text + labels[0][5];
                    text = text + labels[8][0];
                }
            }
        } else {
            text = labels[10][0];
        }
        // When the current player has no cards left or closingPlayer is set, and the top card has no
        // row-3 state, label 10 is appended after a separator.
        if (((players[0].count != 0 && players[0].cards[players[0].cards.length - 1] != 0) || cardState[3][getFromStack((byte) 0)] != 0) && (players[currentPlayer].count == 0 || closingPlayer != -1)) {
            if (cardState[3][getFromStack((byte) 0)] == 0) {
                if (text != "") {
                    text = text + labels[0][5];
                    text = text + labels[0][0];
                    text = text + labels[0][5];
                }
                text = text + labels[10][0];
            }
        }
        hintText = text;
        // When hintLines is null it gets a one-entry placeholder; an existing array is left as it
        // is.
        if (hintLines == null) {
            hintLines = new String[1];
            hintLines[0] = "!";
        }
        hintReady = true;
    }

    private void layoutDeckAndPile() {
        // The deck and the pile sit above the bottom rows; their x positions depend on bgIndex
        deckY = (short) (screenHeight - itemHeight * 2 - 3 * padding - borderWidth - (padding >> 1));
        pileY = deckY;
        if (bgIndex == 0) {
            // Background 0 puts the pile half a padding in from the left edge and the deck half a
            // padding in from the right; width 240 and cardXSpan 30 give deckX 240 - 30 - 2 = 208.
            pileX = (short) (padding >> 1);
            deckX = (short) (screenWidth - cardXSpan - (padding >> 1));
        } else {
            // Other backgrounds anchor the deck at 5/8 of the width (240 gives 150) and put the
            // pile one padding to its left.
            deckX = (short) ((screenWidth >> 1) + (screenWidth >> 3));
            pileX = (short) (deckX - cardXSpan - padding);
        }
        // Home positions record where the deck and pile rest so they can be returned to after moving.
        deckHomeX = deckX;
        pileHomeX = pileX;
    }

    /**
     * Sends one card from the deck to a player by filling the first free effect slot with a Unit,
     * and marks the card as owned at once, before the flight ends.
     */
    public final void giveCard(boolean faceUp, byte card, byte player) {
        for (byte i = 0; i < effects.length; i++) {
            if (effects[i] != null) continue;
            // An out-of-range player aborts without spawning; a full effects array also spawns
            // nothing.
            if (player >= players.length) {
                return;
            }
            // The flight starts one card height above deckY at deckX and ends at the player's getX
            // and getY, moving at spriteSpeed.
            effects[i] = new Unit(faceUp, deckX, (short) (deckY - Unit2.cardHeight()), players[player].getX(), players[player].getY(), card, spriteSpeed, player, this, true, false);
            // Slot ownership stores player + 1 so that 0 keeps meaning empty.
            if (cardState[0][card] != (byte) (player + 1)) {
                cardState[0][card] = (byte) (player + 1);
            }
            // Each spawn takes one card from the deck; countDeck recomputes the true figure.
            deckCount--;
            return;
        }
    }

    /**
     * Counts cards 1 to 36 with no owner, since entry 0 is not a card. Example: 30 owned cards and
     * 2 effects still in flight give 6 + 2 = 8.
     */
    public final void countDeck() {
        deckCount = 0;
        for (byte i = 1; i < 37; i++) {
            if (cardState[0][i] != 0) continue;
            deckCount++;
        }
        // Effects still alive and unfinished add to the count as well.
        for (byte i = 0; i < effects.length; i++) {
            if (effects[i] == null) continue;
            if (effects[i].finished || effects[i].life <= 0) continue;
            deckCount++;
        }
    }

    public final void paintBackdrop(Graphics g, byte type) {
        // While the intro runs with effects on, nothing is painted here.
        if (introTimer < introDuration && introTimer != 0 && effectsOn) return;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            // Anchor 20 is TOP|LEFT, so type 10 draws the image at the top-left corner; other
            // types centre it.
            if (type == 10) {
                g.drawImage(backgroundImage, 0, 0, 20);
            } else {
                // A black fill first covers the borders an image smaller than the screen would
                // leave.
                if (backgroundImage.getWidth() < screenWidth || backgroundImage.getHeight() < screenHeight) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                g.drawImage(backgroundImage, (screenWidth >> 1) - (backgroundImage.getWidth() >> 1), (screenHeight >> 1) - (backgroundImage.getHeight() >> 1), 20);
            }
        } else {
            g.setColor(23, 97, 10);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (fadeDirection != 0) {
            // Without alpha support the fade is cancelled and no overlay is drawn.
            if (!(renderer.alphaSupported)) {
                fadeDirection = 0;
                return;
            }
            // A magnitude above 1 restarts the fade: negative starts opaque at 255 and clears,
            // positive starts at 0 and darkens, and the magnitude is then cut to 1.
            if (Math.abs(fadeDirection) > 1) {
                if (fadeDirection < 0) fadeAlpha = 255;
                else fadeAlpha = 0;
                fadeDirection = 1 * ((fadeDirection < 0) ? -1 : 1);
            }
            // Each paint steps alpha by 60; a darkening fade goes 60, 120, 180, 240, then clamps
            // at 255 and stops, which takes five frames.
            fadeAlpha += 60 * fadeDirection;
            if (fadeAlpha >= 255) {
                fadeAlpha = 255;
                fadeDirection = 0;
            }
            if (fadeAlpha <= 0) {
                fadeAlpha = 0;
                fadeDirection = 0;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            fillTinted(g, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
        }
    }

    public final void paintBanner(Graphics g, byte type) {
        // With effects off the intro timer jumps to its end, so the banner appears at once.
        if (!effectsOn && introTimer > 0) introTimer = introDuration;
        if (introTimer < introDuration) return;
        g.setClip(0, 0, screenWidth, screenHeight);
        // The menu overlay sits at the bottom edge, at the right when menu.side is 0 and at the
        // left otherwise.
        if (type == 0 && menu.overlay != null)
            g.drawImage(menu.overlay, (menu.side == 0) ? screenWidth - menu.overlay.getWidth() : 0, screenHeight - menu.overlay.getHeight(), 20);
        // OptionsPanel.animate advances bannerOffset on each paint, and element 0 shifts the
        // banner so its bottom sits at screenHeight + bannerOffset[0].
        if (type == 0 && bannerOffset != null) {
            OptionsPanel.animate(bannerOffset);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (renderer.alphaSupported) {
                // A translucent yellow band (0xFFFF00, alpha 75) behind the banner is drawn only
                // when alpha is supported.
                fillTinted(g, 0, screenHeight + bannerOffset[0] - bannerImage.getHeight(), screenWidth, bannerImage.getHeight(), 16776960, 75);
            }
            g.drawImage(bannerImage, (screenWidth >> 1) - (bannerImage.getWidth() >> 1), screenHeight + bannerOffset[0] - bannerImage.getHeight(), 20);
        }
    }

    private final void detectPointer() {
        // Pointer input counts as present only when both press and drag events are reported.
        pointerSupported = hasPointerEvents() && hasPointerMotionEvents();
    }

    /**
     * The loop runs once and loads p0.png into slot 0; a failed load is ignored and leaves the
     * slot null.
     */
    private void loadButtonImages() {
        buttonImages = new Image[1];
        for (int i = 0; i < 1; i++) {
            try {
                buttonImages[0] = ResourceLoader.loadImage("p" + 0 + ".png");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only pulses equal to 1 are cleared; any other value is kept.
     */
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

    /**
     * metrics[3][10] serves as both top and bottom margin, so height 320 with margin 20 gives an
     * area starting at 20 that is 280 high. Any failure reading metrics leaves a margin of 0.
     */
    final void initScrollBar() {
        short top;
        short bottom;
        top = bottom = 0;
        try {
            top = bottom = metrics[3][10];
        } catch (Exception e) {
        }
        try {
            IntroScreen.setArea(top, screenHeight - top - bottom);
        } catch (Exception e) {
        }
        IntroScreen.setBackdrop(null);
    }

    /**
     * Same area setup as initScrollBar, but it clears the scroll image instead of the backdrop.
     */
    final void initScrollBarImage() {
        short top;
        short bottom;
        top = bottom = 0;
        try {
            top = bottom = metrics[3][10];
        } catch (Exception e) {
        }
        try {
            IntroScreen.setArea(top, screenHeight - top - bottom);
        } catch (Exception e) {
        }
        IntroScreen.setImage((Image) null);
    }

    public final short scrollBarWidth() {
        // Simplifies to metrics[2][6] + 1, so a value of 8 gives a width of 9.
        return (short) (screenWidth - (screenWidth - metrics[2][6] - 1));
    }

    /**
     * Equal chars match; with ignoreCase, upper and lower letters also match in Latin A-Z/a-z
     * (65-90 and 97-122) and Cyrillic 1040-1071/1072-1103, both pairs being 32 apart. So 'A' (65)
     * and 'a' (97) match because 65 - 65 equals 97 - 97.
     */
    private static boolean charsMatch(char c1, char c2, boolean ignoreCase) {
        if (c1 == c2) return true;
        if (ignoreCase) {
            if (c1 < 65 || c1 > 90 || c2 < 97 || c2 > 122 || c1 - 65 != c2 - 97) if (c1 < 97 || c1 > 122 || c2 < 65 || c2 > 90 || c1 - 97 != c2 - 65) if (c1 < 1040 || c1 > 1071 || c2 < 1072 || c2 > 1103 || c1 - 1040 != c2 - 1072) if (c1 < 1072 || c1 > 1103 || c2 < 1040 || c2 > 1071 || c1 - 1072 != c2 - 1040) return false;
            return true;
        }
        return false;
    }

    private final void checkStripImage() {
        stripDisabled = false;
        try {
            byte[] data;
            // The marker is set only when the stored data has a first byte above 32; a failed read
            // leaves it false.
            if ((data = ResourceLoader.store.read("nostrp.png", -1)).length > 0 && data[0] != 0 && data[0] > 32) stripDisabled = true;
        } catch (Exception e) {
        }
        // With the strip disabled, background 0 is swapped for 1, which also changes the deck and
        // pile layout.
        if (stripDisabled && bgIndex == 0) bgIndex = 1;
    }

    /**
     * Without alpha support the alpha is ignored and the rectangle is filled opaque.
     */
    final void fillTinted(Graphics g, int x, int y, int width, int height, int color, int alpha) {
        if (renderer.alphaSupported) {
            BaseCanvas.fillAlpha(g, x, y, width, height, color, alpha);
            return;
        }
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * loopThread must be created before this, and a Thread can be started only once, so a second
     * call throws.
     */
    final void startLoop() {
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        loopThread.start();
    }

    public final void hideNotify() {
        // The music is stopped before the superclass reacts to the screen being hidden.
        stopMusic();
        super.hideNotify();
    }

    /**
     * initStatics runs first so that textTable is loaded; index 0 reads entry 1.
     */
    static final String getText(int index) {
        initStatics();
        return OptionsPanel.decode(textTable[index + 1]);
    }

    /**
     * ratings stays null until initStatics fills it.
     */
    static final int getValue(int index) {
        initStatics();
        return ratings[index];
    }

    /**
     * The key is mapped first, and then Engine and IntroScreen each get a chance to consume it
     * before the game sees it.
     */
    protected final void keyPressed(int keyCode) {
        keyCode = BaseCanvas.mapKey(keyCode);
        if (Engine.onKeyPressed(keyCode)) return;
        if (IntroScreen.handleKeyPress(keyCode)) return;
        setKeyCode(keyCode);
    }

    private void setKeyCode(int keyCode) {
        // Arrow and soft keys are treated as their keypad digits
        if (keyCode == -1) keyCode = Canvas.KEY_NUM2;
        if (keyCode == -2) keyCode = Canvas.KEY_NUM8;
        if (keyCode == -3) keyCode = Canvas.KEY_NUM4;
        if (keyCode == -4) keyCode = Canvas.KEY_NUM6;
        if (keyCode == -6 || keyCode == -5) keyCode = Canvas.KEY_NUM5;
        // The key code -7 becomes defaultKey, which the next check then treats as a fade key.
        if (keyCode == -7) keyCode = defaultKey;
        // The '*', '0' and default keys start a fade; any other key is a held key.
        if (keyCode == Canvas.KEY_STAR || keyCode == defaultKey || keyCode == Canvas.KEY_NUM0) {
            fading = true;
            keyHeldFlag = false;
        } else {
            keyHeldFlag = true;
            fading = false;
        }
        // Each press clears canSelect, so unless something sets it again before the release,
        // releaseKey sets canPlace instead of clearing pressedKey.
        canSelect = false;
        this.pressedKey = keyCode;
    }

    protected final void keyReleased(int keyCode) {
        // Engine and IntroScreen can consume the release, just as with the press.
        if (Engine.onKeyReleased()) return;
        if (IntroScreen.handleKeyRelease()) return;
        releaseKey();
    }

    private void releaseKey() {
        // A release clears pressedKey only when selection is allowed; otherwise it only sets
        // canPlace, so pressedKey stays set.
        if (canSelect) {
            pressedKey = 0;
        } else {
            canPlace = true;
        }
    }
}
