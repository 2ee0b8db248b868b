/*
 * Runs a card game canvas: it holds the screen geometry, the card tables in cardRules, the flying
 * CardSprite objects and the key state. buildHint reads cardRules, the players and the cards
 * returned by valueAt, and joins entries of the labels table into hintText. layoutSizes turns the
 * screen size and the card metrics into deck and pile positions, and dealCard launches sprites
 * from that deck position toward a player. Each call to dealCard writes the card's owner into
 * cardRules[0] and lowers cardsLeft, and countAvailable recomputes cardsLeft from the same data.
 * Key presses go to Game first, then to ScreenManager, and only then to setKey, which stores a
 * normalized code in pendingKey for releaseKey to confirm or drop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    /**
     * Read once from the canvas when the object is built, and fixed after that. Every layout and
     * paint calculation below uses it.
     */
    final int screenHeight = getHeight();
    int defaultKey;
    byte screenState;
    static boolean initialized;
    /**
     * Fixed at construction like screenHeight. buildHint also checks it against 170 to decide
     * whether extra separators fit.
     */
    final int screenWidth = getWidth();
    short itemIndex;
    /**
     * Holds the fade alpha, kept within 0 to 255 by paintFrame.
     */
    int counter;
    /**
     * The sign gives the fade direction. A magnitude above 1 asks paintFrame to restart the fade
     * from its starting alpha.
     */
    int fadeMode;
    /**
     * Static and true by default. While it is false, paintOverlay ends the intro at once and
     * paintFrame never skips a frame for the intro.
     */
    static boolean alphaEffects = true;
    short[][] layoutData;
    String[][] labels;
    byte bgIndex;
    byte hintSide;
    byte starKeyPulse;
    boolean dirty;
    byte closingPlayer;
    static int globalCounter;
    int timer;
    boolean tableHidden;
    byte baseLevel;
    byte chapter;
    byte playerCount;
    byte borderSize;
    short cardHeight;
    Image splash;
    Image backgroundImage;
    Image imgNotice;
    short[] noticeRect;
    /**
     * Stays null until initTables fills it. getTableValue calls initTables before each read.
     */
    static short[] valueTable = null;
    byte margin;
    boolean keyIsSoft;
    boolean keyIsHard;
    /**
     * Holds the last normalized key code from setKey. releaseKey sets it back to 0 when the press
     * was already consumed.
     */
    int pendingKey;
    /**
     * setKey clears this on every press. releaseKey reads it to decide between dropping pendingKey
     * and setting inputPending.
     */
    boolean inputBusy;
    boolean inputPending;
    /**
     * Row 0 holds each card's owner as player index + 1, with 0 meaning unowned. Rows 7 and 8 are
     * used minus one as indexes into labels[2] and labels[1], so their entries start at 1.
     */
    byte[][] cardRules;
    CardSprite[] cardSprites;
    MenuItem[] players;
    Banner menu;
    byte introTimer;
    byte introDuration;
    byte cardsLeft;
    byte cursorTarget;
    byte moveTimer;
    boolean altTheme;
    ImageLoader imageLoader;
    boolean cardPlayed;
    /**
     * Together with deckHomeX, this keeps a copy of the position layoutSizes computed, because
     * deckX and pileX themselves can be reassigned.
     */
    short pileHomeX;
    short deckHomeX;
    /**
     * getLabel reads the entry at index + 1 and passes it to ImageLoader.decode.
     */
    static byte[][] cardLookup;
    boolean hintReady;
    byte spriteSpeed;
    byte activePlayer;
    String hintText;
    String[] messages;
    Thread gameThread;
    byte getVibratorOn;
    byte hitBottom;
    byte getMenuActive;
    byte hitRight;
    byte getDialogOpen;
    byte hitBottomRight;
    byte drawState;
    Image[] bannerImages;
    byte eliminationMode;
    short cardWidth;
    short pileX;
    short deckX;
    short pileY;
    short deckY;

    /**
     * Builds hintText from the label tables. Nothing is built while a player closes the round (closingPlayer is
     * not -1) or before labels are loaded. Mode 10 produces fixed text. The other modes describe
     * the leading cards from cardRules. hintReady is set only when a hint was built.
     */
    public final void buildHint(byte mode) {
        if (closingPlayer != -1) {
            return;
        }
        if (labels == null) {
            return;
        }
        // Every branch below appends to this text. Modes other than 0 to 3 and 10 leave it empty,
        // apart from the rule text added at the end.
        String text = "";
        byte attackSum = 0;
        byte defenseSum = 0;
        // Mode 10 joins labels[11][0], a separator, then labels[12][0] or labels[13][0] depending
        // on eliminationMode, then another separator and finally labels[14][0].
        if (mode == 10) {
            String part1 = labels[11][0];
            String part2 = new StringBuffer().append(part1).append(labels[0][5]).toString();
            String part3 = new StringBuffer().append(part2).append(labels[0][0]).append(labels[0][5]).toString();
            String part4;
            if (eliminationMode == 1) {
                part4 = new StringBuffer().append(part3).append(labels[12][0]).toString();
            } else {
                part4 = new StringBuffer().append(part3).append(labels[13][0]).toString();
            }
            String part5 = new StringBuffer().append(part4).append(labels[0][5]).toString();
            // The check is strict, so a width of exactly 170 gets no extra blank pair here. A
            // width of 176 does get one.
            if (screenWidth > 170) {
                part5 = new StringBuffer().append(part5).append(labels[0][0]).append(labels[0][5]).toString();
            }
            text = new StringBuffer().append(part5).append(labels[14][0]).toString();
        } else if (players[0].stepCount != 0 && players[0].cards[players[0].cards.length - 1] != 0 || cardRules[3][valueAt((byte) 0)] != 0) {
            // For any cursorTarget of 0 or more, the text ends up as labels[4][0] whatever was
            // built before it.
            if (this.cursorTarget > -1) {
                if (this.cursorTarget > 0) {
                    byte target = this.cursorTarget;
                    String part1 = new StringBuffer().append(text).append(labels[0][6]).append(labels[2][cardRules[7][target] - 1])
                            .append(labels[1][cardRules[8][target] - 1]).append(labels[0][6]).toString();
                    new StringBuffer().append(part1).append(labels[0][5]).toString();
                }
                text = labels[4][0];
            } else {
                byte leader = valueAt((byte) 0);
                if (mode == 0) {
                    // In mode 0, the marker value 100 replaces the leader when the leading card
                    // has an attack or defense value. This sends control to the summing loop
                    // below.
                    if (cardRules[1][leader] != 0 || cardRules[2][leader] != 0) {
                        leader = 100;
                    }
                    if (leader != 100 && cardRules[7][leader] == 8) {
                        byte slot = 1;
                        // The search looks for the first following card with a nonzero attack or
                        // defense value and counts only that card. Cards with neither value are
                        // skipped.
                        while (slot < moveTimer && cardRules[7][leader] == 8 && cardPlayed) {
                            byte card = valueAt(slot);
                            if (cardRules[1][card] == 0 && cardRules[2][card] == 0) {
                                slot++;
                                continue;
                            }
                            String part1 = new StringBuffer().append(text).append(labels[0][6]).append(labels[2][cardRules[7][card] - 1])
                                    .append(labels[1][cardRules[8][card] - 1]).append(labels[0][6]).toString();
                            text = new StringBuffer().append(part1).append("").append(labels[0][2]).append(labels[0][0]).toString();
                            attackSum = (byte) (0 + cardRules[1][card]);
                            defenseSum = (byte) (0 + cardRules[2][card]);
                            break;
                        }
                    } else if (leader == 100) {
                        // Names each leading card in turn, joined by labels[0][1]. The loop stops
                        // at the first card whose cardRules[7] differs from the next card's, or at
                        // the last of moveTimer slots, and that last name is followed by
                        // labels[0][2].
                        for (byte slot = 0; slot < moveTimer && cardPlayed; slot++) {
                            byte card = valueAt(slot);
                            String part1 = new StringBuffer().append(text).append(labels[0][6]).append(labels[2][cardRules[7][card] - 1])
                                    .append(labels[1][cardRules[8][card] - 1]).append(labels[0][6]).toString();
                            // attackSum adds every card's attack value. defenseSum adds a card's
                            // defense only while the running attack sum is zero or no defense has
                            // been counted yet. For example, cards (attack 2, defense 1) then (0,
                            // 3) give attack 2 and defense 1.
                            if ((attackSum += cardRules[1][card]) == 0 || defenseSum == 0) {
                                defenseSum += cardRules[2][card];
                            }
                            if (cardRules[7][card] != cardRules[7][valueAt((byte) (slot + 1))] || slot >= moveTimer - 1) {
                                text = new StringBuffer().append(part1).append("").append(labels[0][2]).append(labels[0][5]).append("")
                                        .toString();
                                break;
                            }
                            text = new StringBuffer().append(part1).append("").append(labels[0][1]).append(labels[0][0]).toString();
                        }
                    }
                    byte card = valueAt((byte) 0);
                    // Reached when no card added attack or defense. The wording then depends on
                    // whether the active player is marked skipped after refreshCursor.
                    if (attackSum == 0 && defenseSum == 0) {
                        players[activePlayer].refreshCursor();
                        if (players[activePlayer].skipped) {
                            String part1 = new StringBuffer().append(text).append(labels[5][0]).toString();
                            String part2 = new StringBuffer().append(part1).append(labels[0][0]).toString();
                            text = new StringBuffer().append(part2).append(labels[5][1]).toString();
                        } else {
                            String part1 = new StringBuffer().append(text).append(labels[6][0]).append(labels[0][5]).append(labels[0][6])
                                    .append(labels[2][cardRules[7][card] - 1]).append(labels[0][6]).toString();
                            if (!players[activePlayer].waiting) {
                                part1 = new StringBuffer().append(part1).append(labels[6][1]).append(labels[0][0]).append(labels[0][6])
                                        .append(labels[1][cardRules[8][card] - 1]).append(labels[0][6]).append(labels[6][1]).append(labels[0][0])
                                        .toString();
                            }
                            // The suffix labels[6][2] or labels[6][4] is left out only in two
                            // cases: cardRules[4][6] is 1 and the card's row-7 value is 6, or
                            // cardRules[4][6] is not 1 and that value is 7. For example, flag 1
                            // with value 7 still adds labels[6][2].
                            if ((cardRules[4][6] != 1 || cardRules[7][card] != 6) && (cardRules[4][6] == 1 || cardRules[7][card] != 7)) {
                                part1 = new StringBuffer().append(part1).append(cardRules[4][6] == 1 ? labels[6][2] : labels[6][4])
                                        .append(labels[0][0]).toString();
                            }
                            text = new StringBuffer().append(part1).append(labels[6][3]).toString();
                        }
                    } else {
                        // The attack count picks one of three word forms: labels[3][1] for exactly
                        // 1, labels[3][2] for 2 to 4, and labels[3][3] for 5 or more.
                        if (attackSum > 0) {
                            String part1 = new StringBuffer().append(text).append(labels[3][0]).toString();
                            text = new StringBuffer().append(part1).append(labels[0][0]).append(attackSum).append(labels[0][0]).toString();
                            if (attackSum == 1) {
                                text = new StringBuffer().append(text).append(labels[3][1]).toString();
                            } else if (attackSum < 5) {
                                text = new StringBuffer().append(text).append(labels[3][2]).toString();
                            } else if (attackSum >= 5) {
                                text = new StringBuffer().append(text).append(labels[3][3]).toString();
                            }
                        }
                        // When an attack phrase is already present, labels[0][3] joins the defense
                        // phrase to it. The defense count then takes labels[4][1] for 1 or
                        // labels[4][2] for more.
                        if (defenseSum != 0) {
                            if (attackSum > 0) {
                                text = new StringBuffer().append(text).append(labels[0][3]).toString();
                            }
                            String part1 = new StringBuffer().append(text).append(labels[0][5]).toString();
                            text = new StringBuffer().append(part1).append(labels[4][0]).toString();
                            if (defenseSum > 0) {
                                text = new StringBuffer().append(text).append(labels[0][0]).append(defenseSum).append(labels[0][0]).toString();
                                if (defenseSum == 1) {
                                    text = new StringBuffer().append(text).append(labels[4][1]).toString();
                                } else if (defenseSum > 1) {
                                    text = new StringBuffer().append(text).append(labels[4][2]).toString();
                                }
                            }
                        } else if (attackSum == 0) {
                            byte topCard = valueAt((byte) 0);
                            if (attackSum > 0) {
                                text = new StringBuffer().append(text).append(labels[0][5]).toString();
                                if (layoutData[4][4] != 31) {
                                    String part1 = new StringBuffer().append(text).append(labels[0][0]).toString();
                                    text = new StringBuffer().append(part1).append(labels[0][5]).toString();
                                }
                            }
                            String part1 = new StringBuffer().append(text).append(labels[6][0]).append(labels[0][5]).append(labels[0][6])
                                    .append(labels[2][cardRules[7][topCard] - 1]).append(labels[0][6]).toString();
                            if (!players[activePlayer].waiting) {
                                part1 = new StringBuffer().append(part1).append(labels[6][1]).append(labels[0][0]).append(labels[0][6])
                                        .append(labels[1][cardRules[8][topCard] - 1]).append(labels[0][6]).append(labels[6][1]).toString();
                            }
                            if ((cardRules[4][6] != 1 || cardRules[7][topCard] != 6) && (cardRules[4][6] == 1 || cardRules[7][topCard] != 7)) {
                                part1 = new StringBuffer().append(part1).append(cardRules[4][6] == 1 ? labels[6][2] : labels[6][4])
                                        .append(labels[0][0]).toString();
                            }
                            text = new StringBuffer().append(part1).append(labels[0][0]).append(labels[6][3]).toString();
                        }
                    }
                } else if (mode != 1 && mode != 2) {
                    if (mode == 3) {
                        // Lists every leading card that shares cardRules[7] with slot 0. The loop
                        // ends only when valueAt returns a card with a different row-7 value.
                        for (byte slot = 0; cardRules[7][valueAt(slot)] == cardRules[7][valueAt((byte) 0)]; slot++) {
                            byte card = valueAt(slot);
                            // Adds labels[0][3] between names, so the first card gets no leading
                            // joiner.
                            if (text != "") {
                                text = new StringBuffer().append(text).append("").append(labels[0][3]).append(labels[0][0]).toString();
                            }
                            text = new StringBuffer().append(text).append(labels[0][6]).append(labels[2][cardRules[7][card] - 1])
                                    .append(labels[1][cardRules[8][card] - 1]).append(labels[0][6]).toString();
                        }
                        String part1 = new StringBuffer().append(text).append("").append(labels[0][2]).toString();
                        String part2 = new StringBuffer().append(part1).append(labels[0][5]).toString();
                        text = new StringBuffer().append(part2).append(labels[8][0]).toString();
                    }
                } else {
                    byte card = valueAt((byte) 0);
                    // Because && binds tighter than ||, a nonzero cardRules[3] alone is enough
                    // here. A nonzero cardRules[4] counts only while cardPlayed is true.
                    if (cardRules[3][card] != 0 || cardRules[4][card] != 0 && cardPlayed) {
                        String part1 = new StringBuffer().append(text).append(labels[0][6]).append(labels[2][cardRules[7][card] - 1])
                                .append(labels[1][cardRules[8][card] - 1]).append(labels[0][6]).toString();
                        String part2 = new StringBuffer().append(part1).append("").append(labels[0][2]).toString();
                        text = new StringBuffer().append(part2).append(labels[0][5]).toString();
                    }
                    players[0].refreshCursor();
                    if (cardRules[4][card] == 1 && cardPlayed) {
                        // Mode 2, or a skipped player 0, always falls back to labels[9][0].
                        if (!players[0].skipped && mode != 2) {
                            String part1 = new StringBuffer().append(text).append(labels[0][5]).toString();
                            String part2 = new StringBuffer().append(part1).append(labels[6][0]).append(labels[0][5]).append(labels[0][6])
                                    .append(labels[2][cardRules[7][card] - 1]).append(labels[0][6]).toString();
                            text = new StringBuffer().append(part2).append(labels[0][0]).append(labels[5][3]).append(labels[0][0])
                                    .append(labels[5][2]).toString();
                        } else {
                            text = new StringBuffer().append(text).append(labels[9][0]).toString();
                        }
                    } else {
                        if (cardRules[3][card] == 1) {
                            text = new StringBuffer().append(text).append(labels[7][0]).toString();
                        }
                        // Adds a separator after the labels[7][0] line, plus a blank pair when the
                        // screen is at least 170 pixels wide.
                        if (cardRules[3][card] == 1) {
                            text = new StringBuffer().append(text).append(labels[0][5]).toString();
                            if (screenWidth >= 170) {
                                String part1 = new StringBuffer().append(text).append(labels[0][0]).toString();
                                text = new StringBuffer().append(part1).append(labels[0][5]).toString();
                            }
                        }
                        if (players[0].skipped) {
                            String part1 = new StringBuffer().append(text).append(labels[5][0]).toString();
                            String part2 = new StringBuffer().append(part1).append(labels[0][0]).toString();
                            // Picks labels[5][2] when the active player is waiting and the leading
                            // card does not give player 0 the hint-side case. Otherwise
                            // labels[5][1] is used.
                            if (players[activePlayer].waiting && (cardRules[3][card] != 1 || !cardPlayed) && (hintSide <= -1 || activePlayer != 0 || cardRules[3][valueAt((byte) 0)] != 1)) {
                                text = new StringBuffer().append(part2).append(labels[5][2]).toString();
                            } else {
                                text = new StringBuffer().append(part2).append(labels[5][1]).toString();
                            }
                        } else {
                            String part1 = new StringBuffer().append(text).append(labels[6][0]).append(labels[0][5]).append(labels[0][6])
                                    .append(labels[2][cardRules[7][card] - 1]).append(labels[0][6]).toString();
                            // The card's row-8 name and the row-7 suffix are added only when the
                            // active player's lastCard is 0, or when hintSide is set for player 0
                            // and the leading card's cardRules[3] is 1.
                            if (players[activePlayer].lastCard == 0 || hintSide > -1 && activePlayer == 0 && cardRules[3][valueAt((byte) 0)] == 1) {
                                part1 = new StringBuffer().append(part1).append(labels[6][1]).append(labels[0][0]).append(labels[0][6])
                                        .append(labels[1][cardRules[8][card] - 1]).append(labels[0][6]).toString();
                                if ((cardRules[4][6] != 1 || cardRules[7][card] != 6) && (cardRules[4][6] == 1 || cardRules[7][card] != 7)) {
                                    part1 = new StringBuffer().append(part1).append(labels[6][1]).append(labels[0][0])
                                            .append(cardRules[4][6] == 1 ? labels[6][2] : labels[6][4]).toString();
                                }
                            }
                            if (players[activePlayer].waiting && (cardRules[3][card] != 1 || !cardPlayed) && (hintSide <= -1 || activePlayer != 0 || cardRules[3][valueAt((byte) 0)] != 1)) {
                                text = new StringBuffer().append(part1).append(labels[0][0]).append(labels[5][3]).append(labels[0][0])
                                        .append(labels[5][2]).toString();
                            } else {
                                text = new StringBuffer().append(part1).append(labels[0][0]).append(labels[6][3]).toString();
                            }
                        }
                    }
                }
            }
        } else {
            text = labels[10][0];
        }
        // The rule text labels[10][0] is appended after any hint built above when the rule
        // condition holds, players[activePlayer].stepCount is zero or a player closes the round, and the leading
        // card's cardRules[3] entry is zero. Blank lines separate it from the earlier hint text.
        if ((players[0].stepCount != 0 && players[0].cards[players[0].cards.length - 1] != 0 || cardRules[3][valueAt((byte) 0)] != 0)
                && (players[activePlayer].stepCount == 0 || closingPlayer != -1) && cardRules[3][valueAt((byte) 0)] == 0) {
            if (text != "") {
                text = new StringBuffer().append(text).append(labels[0][5]).append(labels[0][0]).append(labels[0][5]).toString();
            }
            text = new StringBuffer().append(text).append(labels[10][0]).toString();
        }
        hintText = text;
        // Makes sure messages holds at least one entry once a hint exists.
        if (messages == null) {
            messages = new String[1];
            messages[0] = "!";
        }
        hintReady = true;
    }

    /**
     * Reads cardHeight, cardWidth, margin, borderSize and bgIndex, so all of these must be set
     * before it runs.
     */
    private void layoutSizes() {
        // Bottom row position, for example screenHeight 320, cardHeight 10, margin 8 and borderSize
        // 4 give 320 - 20 - 24 - 4 - 4 = 268.
        deckY = (short) (screenHeight - cardHeight * 2 - 3 * margin - borderSize - (margin >> 1));
        pileY = deckY;
        // Layout 0 places the cell at the left edge and the cursor at the right edge, each inset
        // by half a margin. Any other layout anchors the cursor at 5/8 of the width (150 on a
        // 240 pixel screen) and places the cell one cardWidth plus margin to its left.
        if (bgIndex == 0) {
            pileX = (short) (margin >> 1);
            deckX = (short) (screenWidth - cardWidth - (margin >> 1));
        } else {
            deckX = (short) ((screenWidth >> 1) + (screenWidth >> 3));
            pileX = (short) (deckX - cardWidth - margin);
        }
        deckHomeX = deckX;
        pileHomeX = pileX;
    }

    /**
     * Places a sprite in the first empty slot of cardSprites and records the owner as unitIndex + 1
     * in cardRules[0], where 0 means unowned. Each placement takes one from cardsLeft. A unitIndex out of
     * range, or a full slot array, places nothing and leaves cardsLeft unchanged.
     */
    public final void dealCard(boolean faceUp, byte cardIndex, byte unitIndex) {
        // The unitIndex check runs only after an empty slot is found. When every slot is taken,
        // the method returns without a check and nothing changes.
        for (byte slot = 0; slot < cardSprites.length; slot++) {
            if (cardSprites[slot] == null) {
                if (unitIndex >= players.length) {
                    return;
                }
                // The sprite starts at the deck, lifted by MenuItem.smoothedValue(), and heads for
                // the target player's left and top offsets. The card index, speed and owner go
                // with it.
                cardSprites[slot] = new CardSprite(faceUp, deckX, (short) (deckY - MenuItem.smoothedValue()), players[unitIndex].calcLeftOffset(), players[unitIndex].calcTopOffset(), cardIndex, spriteSpeed, unitIndex, this, true, false);
                if (cardRules[0][cardIndex] != (byte) (unitIndex + 1)) {
                    cardRules[0][cardIndex] = (byte) (unitIndex + 1);
                }
                cardsLeft--;
                return;
            }
        }
    }

    /**
     * cardsLeft counts the cards 1 to 36 that have no owner, plus the sprites that are not flying to the pile
     * and still carry a card (slot above 0).
     */
    public final void countAvailable() {
        cardsLeft = 0;
        // Only indexes 1 to 36 are counted, so entry 0 of cardRules[0] never adds to the total.
        // For example, 30 owned cards plus 2 qualifying sprites give 6 + 2 = 8.
        for (byte idx = 1; idx < 37; idx++) {
            if (cardRules[0][idx] == 0) {
                cardsLeft++;
            }
        }
        for (byte idx = 0; idx < cardSprites.length; idx++) {
            if (cardSprites[idx] != null && !cardSprites[idx].playerTurn && cardSprites[idx].slot > 0) {
                cardsLeft++;
            }
        }
    }

    public final void paintFrame(Graphics graphics, byte mode) {
        // While the intro is running (introTimer between 1 and introDuration - 1) and alpha
        // effects are on, the frame is left unpainted.
        if (introTimer < introDuration && introTimer != 0 && alphaEffects) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            // Mode 10 draws the background at the top-left with anchor TOP|LEFT. Other modes
            // center it, so a 200×300 image on a 240×320 screen lands at (20, 10).
            if (mode == 10) {
                graphics.drawImage(backgroundImage, 0, 0, 20);
            } else {
                // Fills black first so a background smaller than the screen leaves no stale pixels
                // around it.
                if (backgroundImage.getWidth() < screenWidth || backgroundImage.getHeight() < screenHeight) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                graphics.drawImage(backgroundImage, (screenWidth >> 1) - (backgroundImage.getWidth() >> 1), (screenHeight >> 1) - (backgroundImage.getHeight() >> 1), 20);
            }
        } else {
            // Without a background image, a solid green field is drawn instead.
            graphics.setColor(23, 97, 10);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (fadeMode != 0) {
            // Without alpha blending (imageLoader.effectsEnabled false) the fade is dropped at once, because
            // fillRectAlpha would paint a solid black screen instead.
            if (!imageLoader.effectsEnabled) {
                fadeMode = 0;
                return;
            }
            // A restart puts counter at 255 for a negative fade and at 0 for a positive one. It
            // then cuts the magnitude to 1 so each following frame only steps the fade.
            if (Math.abs(fadeMode) > 1) {
                if (fadeMode < 0) {
                    counter = 255;
                } else {
                    counter = 0;
                }
                fadeMode = 1 * (fadeMode < 0 ? -1 : 1);
            }
            // Each frame moves the alpha by 60. Starting from 0 it reads 60, 120, 180, 240 and is
            // then clamped to 255, which clears fadeMode after five frames.
            counter += 60 * fadeMode;
            if (counter >= 255) {
                counter = 255;
                fadeMode = 0;
            }
            if (counter <= 0) {
                counter = 0;
                fadeMode = 0;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Covers the whole screen in black at alpha counter, over the background drawn above.
            fillRectAlpha(graphics, 0, 0, screenWidth, screenHeight, 0, counter);
        }
    }

    public final void paintOverlay(Graphics graphics, byte mode) {
        // With alpha effects off, any started intro is treated as finished, so the overlay appears
        // at once.
        if (!alphaEffects && introTimer > 0) {
            introTimer = introDuration;
        }
        if (introTimer < introDuration) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (mode == 0 && menu.sideImage != null) {
            // The side image sits at the bottom-right when menu.extraOffset is 0 and at the
            // bottom-left otherwise.
            graphics.drawImage(menu.sideImage, menu.extraOffset == 0 ? screenWidth - menu.sideImage.getWidth() : 0, screenHeight - menu.sideImage.getHeight(), 20);
        }
        if (mode == 0 && noticeRect != null) {
            ImageLoader.step(noticeRect);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (imageLoader.effectsEnabled) {
                // The notice slides with noticeRect[0], which ImageLoader.step updates each frame.
                // Its bottom edge sits at screenHeight + noticeRect[0].
                fillRectAlpha(graphics, 0, screenHeight + noticeRect[0] - imgNotice.getHeight(), screenWidth, imgNotice.getHeight(), 16776960, 75);
            }
            // The notice is centered horizontally at the same sliding height as the band drawn
            // under it.
            graphics.drawImage(imgNotice, (screenWidth >> 1) - (imgNotice.getWidth() >> 1), screenHeight + noticeRect[0] - imgNotice.getHeight(), 20);
        }
    }

    private final void detectPointer() {
        // True only when the device reports both pointer presses and pointer drags.
        initialized = hasPointerEvents() && hasPointerMotionEvents();
    }

    private void loadImages() {
        bannerImages = new Image[1];
        for (int i = 0; i < 1; i++) {
            try {
                // Loads the single banner image p0.png. A failed load is swallowed and leaves the
                // entry null.
                bannerImages[0] = Assets.loadImageWithFallback(new StringBuffer().append("p").append(0).append(".png").toString());
            } catch (Exception ex) {}
        }
    }

    /**
     * Each flag that equals 1 is reset to 0. Any other value is left as it is.
     */
    private void resetFlags() {
        if (getVibratorOn == 1) {
            getVibratorOn = 0;
        }
        if (getDialogOpen == 1) {
            getDialogOpen = 0;
        }
        if (hitBottom == 1) {
            hitBottom = 0;
        }
        if (drawState == 1) {
            drawState = 0;
        }
        if (hitBottomRight == 1) {
            hitBottomRight = 0;
        }
        if (getMenuActive == 1) {
            getMenuActive = 0;
        }
        if (hitRight == 1) {
            hitRight = 0;
        }
        if (starKeyPulse == 1) {
            starKeyPulse = 0;
        }
    }

    final void setLeftMenu() {
        short top = 0;
        short bottom = 0;
        try {
            // Uses the same layoutData[3][10] value for both the top and bottom insets. If reading
            // it fails, both stay 0 and the area covers the full height.
            top = bottom = layoutData[3][10];
        } catch (Exception ex) {}
        try {
            // For example, an inset of 20 on a 320-pixel screen passes 20 and 280.
            ScreenManager.setArea(top, screenHeight - top - bottom);
        } catch (Exception ex) {}
        ScreenManager.setContent(null);
    }

    final void setRightMenu() {
        short top = 0;
        short bottom = 0;
        try {
            // Takes its insets exactly as setLeftMenu does. The only difference is that it clears
            // the image instead of the content.
            top = bottom = layoutData[3][10];
        } catch (Exception ex) {}
        try {
            ScreenManager.setArea(top, screenHeight - top - bottom);
        } catch (Exception ex) {}
        ScreenManager.setImage((Image) null);
    }

    public final short getMenuX() {
        // The screen widths cancel, so the result is layoutData[2][6] + 1; an entry of 30 gives
        // 31.
        return (short) (screenWidth - (screenWidth - layoutData[2][6] - 1));
    }

    private static boolean charsEqual(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (ignoreCase) {
            // Outside exact matches, only Latin A–Z and Cyrillic А–Я letters are compared without
            // case, by their offset from the first letter. For example, 'Б' and 'б' both have
            // offset 1. Letters outside these ranges, such as Ё, must match exactly.
            if (first >= 'A' && first <= 'Z' && second >= 'a' && second <= 'z' && first - 65 == second - 97) {
                return true;
            }
            if (first >= 'a' && first <= 'z' && second >= 'A' && second <= 'Z' && first - 97 == second - 65) {
                return true;
            }
            if (first >= 'А' && first <= 'Я' && second >= 'а' && second <= 'я' && first - 1040 == second - 1072) {
                return true;
            }
            if (first >= 'а' && first <= 'я' && second >= 'А' && second <= 'Я' && first - 1072 == second - 1040) {
                return true;
            }
        }
        return false;
    }

    private final void checkNoStrip() {
        altTheme = false;
        try {
            byte[] data;
            // altTheme turns on only when nostrp.png loads and its first byte is above 32. A
            // missing or failing resource leaves it false.
            if ((data = Assets.instance.loadResource("nostrp.png", -1)).length > 0 && data[0] != 0 && data[0] > 32) {
                altTheme = true;
            }
        } catch (Exception ex) {}
        // Moves layout 0 to layout 1, so a later layoutSizes call uses the centered deck position.
        if (altTheme && bgIndex == 0) {
            bgIndex = 1;
        }
    }

    /**
     * Draws with alpha only when imageLoader.effectsEnabled allows it. Otherwise alpha is ignored and the
     * rectangle is drawn opaque in the given color.
     */
    final void fillRectAlpha(Graphics graphics, int x, int y, int w, int h, int color, int alpha) {
        if (imageLoader.effectsEnabled) {
            BaseCanvas.fillTranslucentRect(graphics, x, y, w, h, color, alpha);
            return;
        }
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    final void show() {
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        // A Thread can be started only once, so calling show a second time with the same
        // gameThread throws IllegalThreadStateException.
        gameThread.start();
    }

    public final void hideNotify() {
        // Stops the sound before the superclass handles losing visibility.
        stopSound();
        super.hideNotify();
    }

    static final String getLabel(int index) {
        initTables();
        return ImageLoader.decode(cardLookup[index + 1]);
    }

    static final int getTableValue(int index) {
        initTables();
        return valueTable[index];
    }

    protected final void keyPressed(int keyCode) {
        int action;
        // The key is first normalized through BaseCanvas.identity. Game and then ScreenManager can
        // consume it before setKey ever sees it.
        if (Game.handleKey(action = BaseCanvas.identity(keyCode))) {
            return;
        }
        if (ScreenManager.handleKey(action)) {
            return;
        }
        setKey(action);
    }

    // Maps navigation and soft keys onto their numeric keypad equivalents.
    private void setKey(int code) {
        if (code == -1) {
            code = Canvas.KEY_NUM2;
        }
        if (code == -2) {
            code = Canvas.KEY_NUM8;
        }
        if (code == -3) {
            code = Canvas.KEY_NUM4;
        }
        if (code == -4) {
            code = Canvas.KEY_NUM6;
        }
        if (code == -6 || code == -5) {
            code = Canvas.KEY_NUM5;
        }
        // Code -7 takes the configured defaultKey.
        if (code == -7) {
            code = defaultKey;
        }
        // Star, defaultKey and 0 count as soft keys, and everything else counts as hard. For
        // example, -1 becomes KEY_NUM2 and is hard, while -7 becomes defaultKey and is soft.
        if (code != Canvas.KEY_STAR && code != defaultKey && code != Canvas.KEY_NUM0) {
            keyIsHard = true;
            keyIsSoft = false;
        } else {
            keyIsSoft = true;
            keyIsHard = false;
        }
        // Clears inputBusy so that the matching release keeps this key queued.
        inputBusy = false;
        this.pendingKey = code;
    }

    protected final void keyReleased(int keyCode) {
        // Releases go through the same chain as presses, so a handler that consumes a release
        // stops releaseKey from running.
        if (Game.handleRelease()) {
            return;
        }
        if (ScreenManager.handleRelease()) {
            return;
        }
        releaseKey();
    }

    private void releaseKey() {
        // When the press was already taken (inputBusy), the release drops pendingKey. Otherwise
        // the press stays queued as pending input.
        if (inputBusy) {
            pendingKey = 0;
            return;
        }
        inputPending = true;
    }
}
