/*
 * Draws a card-game score table, picks cards for computer-controlled seats, keeps per-mode score
 * totals, and paces animation frames. Card choice goes through chooseCard, whose strategies all
 * start from drawCard: it takes a random index from 1 to 36 whose cardRules[0] entry is 0, probing
 * forward with wrap-around, and on a full deck sets state 4 and returns -1. applyScore adds a
 * round result to the static scoreTable, and loadData and saveData move scoreTable and cardLookup
 * through the imageLoader buffer in the same order. changeBackground and step redraw through
 * frameDelay, which holds each frame to at least 77 ms. checkSpecialPlay reads the tail of history
 * against cardRules to decide whether a claim (closeDialogOpen) or a suit choice (chosenSuit) is
 * pending.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    final int screenHeight = getHeight();
    static boolean initialized;

    final int screenWidth = getWidth();

    short state;

    short savedState;

    int fadeMode;

    boolean ready;
    boolean awaitingInput;
    /**
     * Row 2 is used as the horizontal extent and row 3 as the vertical extent of sprite frame f;
     * layout[4][4] == 31 selects the compact table in paintTable.
     */
    short[][] layout;
    byte bgIndex;
    boolean dealt2;
    boolean closeDialogOpen;

    boolean keepTurn;
    boolean fullHand;

    byte countdown;

    byte chosenSuit;

    boolean firstTurn;
    boolean clearMoves;
    boolean handled;

    boolean bonusUsed;

    byte textPage;
    byte waitFrames;

    byte suitCardRank;
    byte[] cardOrder;
    /**
     * -1 means no player holds the claim; checkSpecialPlay only evaluates new claims and suit
     * choices while it is -1.
     */
    byte closingPlayer;

    static int frameCount;

    byte baseLevel;
    Image frameImage;
    Image backgroundImage;

    Image cardBack;
    Image spriteSheet;

    static short[] scoreTable = null;

    byte margin;

    boolean leftAvatarChanged;

    boolean rightAvatarChanged;

    /**
     * Indexed [property][card] with cards 1 to 36; row 0 is 0 for a card drawCard may still hand
     * out, row 7 and row 8 are compared as rank and suit, and rows 1, 2, 3 and 5 drive the redraw
     * rules in the choosers.
     */
    byte[][] cardRules;

    /**
     * Entries are 16.16 fixed-point factors: a length is multiplied by an entry and shifted right
     * by 16, so 32768 takes half of the length.
     */
    static int[] scaleTable;

    TextRenderer font;

    MenuItem[] players;

    byte cardsLeft;

    byte playerCount;

    byte moveTimer;

    boolean altTheme;

    /**
     * Played cards in order; the last element is the most recent and checkSpecialPlay reads up to
     * the last four.
     */
    byte[] history;

    ImageLoader imageLoader;

    short[][] scores;

    /**
     * Blink counters per [row][unit]: 0 keeps the number steady, and a nonzero value cycles 1, 2,
     * 3 in paintTable, hiding the number on 3.
     */
    byte[][] scoreMarks;

    /**
     * Holds 100000 while no result is shown; buildResultLines returns null for that value.
     */
    int roundScore;

    String scoreText;

    static byte[][] cardLookup;
    byte activePlayer;

    static String[] texts;

    long frameStart;

    long currentTime;

    byte drawState;
    byte gestureCooldown;

    byte eliminationMode;

    byte animPhase;

    /**
     * Draws the table screen: a title bar, a row of unit icons, up to four rows of per-unit
     * numbers, and the round result. It also advances each scoreMarks blink counter, which cycles
     * 1, 2, 3, 1. A number is drawn only while its counter is below 3, so a nonzero counter makes
     * it blink.
     */
    private final void paintTable(Graphics graphics) {
        // A tap anywhere on the screen sets drawState to 1.
        if (isTappedIn(0, 0, screenWidth, screenHeight)) {
            drawState = 1;
        }
        boolean drawSmallCards = layout[4][4] == 31;

        drawPanel((short) 0, (short) 0, (short) screenWidth, (short) screenHeight, graphics);

        // Three sixteenths of the height, rounded down on the sixteenth; a 320-pixel screen gives
        // 20 * 3 = 60.
        short rowHeight = (short) ((screenHeight >> 4) * 3);

        // Height left after two rowHeights, the icon row and four text lines, scaled by the
        // scaleTable[7] fraction, becomes the gap between rows.
        byte spacing = (byte) ((screenHeight - (rowHeight << 1) - layout[3][19] - font.height() * 4) * scaleTable[7] >> 16);

        // Whatever remains after the icon row, four text lines and seven gaps is split evenly into
        // the top and bottom bands.
        short bandHeight = (short) (screenHeight - layout[3][19] - font.height() * 4 - spacing * 7 >> 1);

        graphics.setClip(0, 0, screenWidth, screenHeight);

        if (imageLoader.effectsEnabled) {
            fillRectAlpha(graphics, 0, 0, screenWidth, bandHeight, 0, 65);
        }

        if (imageLoader.effectsEnabled) {
            fillRectAlpha(graphics, 0, screenHeight - bandHeight, screenWidth, bandHeight, 0, 65);
        }

        String title = null;
        String firstPlayerName = texts[4];
        String titleTail = texts[5];
        // When the joined title would not fit between twice layout[2][12] and twice margin, only
        // texts[4] is shown.
        if (font.stringWidth(new StringBuffer().append(firstPlayerName).append(titleTail).toString()) > screenWidth - (layout[2][12] << 1) - (margin << 1)) {
            title = texts[4];
        } else {
            title = new StringBuffer().append(firstPlayerName).append(titleTail).toString();
        }
        // The separator lines and frame ornaments are drawn only on screens wider than 140 pixels.
        if (screenWidth > 140) {
            graphics.setColor(16752128);
            graphics.drawLine(0, bandHeight, screenWidth, bandHeight);
            graphics.drawLine(0, screenHeight - bandHeight, screenWidth, screenHeight - bandHeight);
            if (frameImage != null) {
                graphics.drawImage(frameImage, (screenWidth >> 1) - (frameImage.getWidth() >> 1), bandHeight, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(frameImage, (screenWidth >> 1) - (frameImage.getWidth() >> 1), screenHeight - bandHeight, Graphics.LEFT | Graphics.TOP);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        font.drawString(graphics, title, (screenWidth >> 1) - (font.stringWidth(title) >> 1), (bandHeight >> 1) - (font.height() >> 1), (Graphics.LEFT | Graphics.TOP));
        byte iconGap = 0;
        byte columnStep = 0;
        int textBottom = 0;
        short columnX = 0;
        if (drawSmallCards) {
            // Shift binds looser than +, so this shifts by 2 + margin.
            columnX = (short) (layout[2][19] >> 2 + margin);
        } else {

            // In the full table the label column is as wide as the widest of label frames 0 to 4.
            columnX = (byte) Math.max(layout[2][0], Math.max(layout[2][1], Math.max(layout[2][2], Math.max(layout[2][3], layout[2][4]))));
        }
        // Width left after every player icon and the label column, scaled by a per-player-count
        // factor, is the gap placed between columns.
        iconGap = (byte) ((screenWidth - layout[2][19] * players.length - columnX) * scaleTable[2 + players.length] >> 16);
        if (!drawSmallCards) {

            graphics.setClip(0, 0, screenWidth, screenHeight);

            graphics.setColor(16752128);

            // This line and the tinted strip below it mark the bottom strip, one text line plus
            // two gaps tall, just above the bottom band.
            graphics.drawLine(0, screenHeight - bandHeight - (spacing * 2 + font.height()), screenWidth, screenHeight - bandHeight - (spacing * 2 + font.height()));

            if (frameImage != null) {
                graphics.drawImage(frameImage, (screenWidth >> 1) - (frameImage.getWidth() >> 1), screenHeight - bandHeight - (spacing * 2 + font.height()), Graphics.LEFT | Graphics.TOP);
            }

            if (imageLoader.effectsEnabled) {
                fillRectAlpha(graphics, 0, screenHeight - bandHeight - (spacing * 2 + font.height()), screenWidth, spacing * 2 + font.height(), 16776960, 65);
            }

            // This reduces to screenHeight - bandHeight, the top of the bottom band.
            textBottom = screenHeight - bandHeight - (spacing * 2 + font.height()) + spacing * 2 + font.height();
        }
        short iconX = (short) (columnX + iconGap);
        short rowY = (short) (bandHeight + spacing);

        // Icons start at iconX + iconGap, the same x that columnX gets below, so each number
        // column lines up under its icon.
        short value = (short) (iconX + iconGap);
        for (byte i = 0; i < players.length; i++) {
            drawFrameAt(value, rowY, (byte) (19 + cardOrder[i]), spriteSheet, layout, graphics);

            value += layout[2][19] + iconGap;
        }

        if (!drawSmallCards) {
            drawFrameAt((short) (iconX - layout[2][4]), (short) (rowY + (layout[3][19] >> 1) - (layout[3][4] >> 1)), (byte) 4, spriteSheet, layout, graphics);
        }

        short rowsY = (short) (rowY + (layout[3][19] + spacing));

        // vertical offset that centres the row icons on the text lines
        byte iconOffset = (byte) ((font.height() - layout[3][0] >> 1) + 1);

        // Rows 0 to 2 get label frames 3, 2 and 1; when row is 2 the fourth label, frame 0, is
        // added one extra gap lower, matching the spacing of the last score row.
        for (byte row = 0; row < 3 && !drawSmallCards; row++) {
            drawFrameAt((short) (iconX - layout[2][3 - row]), (short) (rowsY + row * (font.height() + spacing) + iconOffset), (byte) (3 - row), spriteSheet, layout, graphics);

            if (row == 2) {
                drawFrameAt((short) (iconX - layout[2][3 - (row + 1)]), (short) (rowsY + (row + 1) * (font.height() + spacing) + spacing + iconOffset), (byte) (3 - (row + 1)), spriteSheet, layout, graphics);
            }
        }

        columnStep = (byte) (layout[2][19] + iconGap);
        columnX = (short) (iconX + iconGap);

        // The compact table shows only two rows: row 2 scores, which are hidden when either the
        // row 1 or row 2 counter is at 3, and row 3 scores one extra gap lower.
        if (drawSmallCards) {
            drawFrameAt(iconGap, rowsY, (byte) 1, spriteSheet, layout, graphics);
            drawFrameAt(iconGap, (short) (rowsY + 2 * (font.height() + spacing) + spacing), (byte) 0, spriteSheet, layout, graphics);

            for (byte unit = 0; unit < players.length; unit++) {

                if (scoreMarks[2][unit] < 3 && scoreMarks[1][unit] < 3) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    int textY = rowsY + (font.height() + spacing);

                    font.drawString(graphics, new StringBuffer().append("").append(scores[2][unit]).toString(), (short) (columnX + columnStep * unit + (layout[2][19] >> 1) - (font.stringWidth(new StringBuffer().append("").append(scores[2][unit]).toString()) >> 1)), (short) textY, (Graphics.LEFT | Graphics.TOP));

                    textBottom = Math.max(textY + font.height(), textBottom);
                }

                if (scoreMarks[2][unit] > 0) {

                    if (scoreMarks[2][unit] < 3) {
                        scoreMarks[2][unit]++;
                    } else {
                        scoreMarks[2][unit] = 1;
                    }
                }

                if (scoreMarks[1][unit] > 0) {

                    if (scoreMarks[1][unit] < 3) {
                        scoreMarks[1][unit]++;
                    } else {
                        scoreMarks[1][unit] = 1;
                    }
                }

                if (scoreMarks[3][unit] < 3) {

                    int textY = rowsY + 3 * (font.height() + spacing) + spacing;

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    font.drawString(graphics, new StringBuffer().append("").append(scores[3][unit]).toString(), (short) (columnX + columnStep * unit + (layout[2][19] >> 1) - (font.stringWidth(new StringBuffer().append("").append(scores[3][unit]).toString()) >> 1)), (short) textY, (Graphics.LEFT | Graphics.TOP));

                    textBottom = Math.max(textY + font.height(), textBottom);
                }

                if (scoreMarks[3][unit] > 0) {

                    if (scoreMarks[3][unit] < 3) {
                        scoreMarks[3][unit]++;
                    } else {
                        scoreMarks[3][unit] = 1;
                    }
                }
            }
        } else {
            // The full table draws score rows 0 to 2 and, after row 2, row 3 shifted one extra gap
            // down, advancing each blink counter once per frame.
            for (byte unit = 0; unit < players.length; unit++) {

                for (byte row = 0; row < 3; row++) {

                    if (scoreMarks[row][unit] < 3) {

                        int textY = rowsY + row * (font.height() + spacing);

                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        font.drawString(graphics, new StringBuffer().append("").append(scores[row][unit]).toString(), (short) (columnX + columnStep * unit + (layout[2][19] >> 1) - (font.stringWidth(new StringBuffer().append("").append(scores[row][unit]).toString()) >> 1)), (short) textY, (Graphics.LEFT | Graphics.TOP));

                        textBottom = Math.max(textY + font.height(), textBottom);
                    }

                    if (scoreMarks[row][unit] > 0) {

                        if (scoreMarks[row][unit] < 3) {
                            scoreMarks[row][unit]++;
                        } else {
                            scoreMarks[row][unit] = 1;
                        }
                    }

                    if (row == 2) {

                        if (scoreMarks[row + 1][unit] < 3) {

                            int textY = rowsY + (row + 1) * (font.height() + spacing) + spacing;

                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            font.drawString(graphics, new StringBuffer().append("").append(scores[row + 1][unit]).toString(), (short) (columnX + columnStep * unit + (layout[2][19] >> 1) - (font.stringWidth(new StringBuffer().append("").append(scores[row + 1][unit]).toString()) >> 1)), (short) textY, (Graphics.LEFT | Graphics.TOP));
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            textBottom = Math.max(textY + font.height(), textBottom);
                        }

                        if (scoreMarks[row + 1][unit] > 0) {

                            if (scoreMarks[row + 1][unit] < 3) {
                                scoreMarks[row + 1][unit]++;
                            } else {
                                scoreMarks[row + 1][unit] = 1;
                            }
                        }
                    }
                }
            }
        }

        // Space below the lowest drawn number, minus two text lines, scaled by scaleTable[3],
        // separates the two result lines.
        int gap = (screenHeight - textBottom - font.height() * 2) * scaleTable[3] >> 16;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        String[] lines;
        if ((lines = buildResultLines()) != null) {
            // Both result lines are centred horizontally and placed around the midpoint of the
            // space between textBottom and the screen bottom, with gap split between them.
            font.drawString(graphics, lines[0], (screenWidth >> 1) - (font.stringWidth(lines[0]) >> 1), (screenHeight - (screenHeight - textBottom >> 1)) - font.height() - (gap >> 1), (Graphics.LEFT | Graphics.TOP));
            font.drawString(graphics, lines[1], (screenWidth >> 1) - (font.stringWidth(lines[1]) >> 1), (screenHeight - (screenHeight - textBottom >> 1)) + (gap - (gap >> 1)), (Graphics.LEFT | Graphics.TOP));
        }
    }

    /**
     * Reads scoreTable before cardLookup, the same order saveData writes them.
     */
    private void loadData(byte[] data, int length) {
        imageLoader.data = data;
        imageLoader.dataLength = length;

        scoreTable = imageLoader.readShorts();

        cardLookup = imageLoader.readByteArrays();
    }

    private void saveData(byte[] data, int length) {
        // initTables runs before writing, as it does in applyScore, so the tables are prepared
        // before they are serialized.
        initTables();
        imageLoader.data = data;
        imageLoader.dataLength = length;
        imageLoader.writeShorts(scoreTable);

        imageLoader.writeByteArrays(cardLookup);
    }

    // 100000 marks that no round result is shown
    private void clearResult() {
        roundScore = 100000;
    }

    private String[] buildResultLines() {
        if (roundScore != 100000) {
            String[] lines = new String[2];

            lines[0] = scoreText;

            // Positive scores get an explicit "+" so a result reads like "+75"; zero and negatives
            // get none.
            lines[1] = new StringBuffer().append(texts[19]).append(roundScore > 0 ? "+" : "").append("").append(roundScore).toString();
            return lines;
        }
        return null;
    }

    /**
     * The round score is 120 minus points. It is added to the table entry for the mode (entry 3 in
     * elimination mode, otherwise playerCount - 2) and clamped to 0..32000 so it stays inside a short.
     * Example: 45 points gives 75.
     */
    private void applyScore(int points) {

        initTables();

        int score = 120 - points;

        scoreText = new StringBuffer().append("120-").append(points).append("= ").append(score).toString();

        int slot = 0;

        if (eliminationMode == 1) {
            slot = 3;
        } else {
            slot = playerCount - 2;
        }

        roundScore = score;
        scoreTable[slot] += score;

        if (scoreTable[slot] < 0) {
            scoreTable[slot] = 0;
        }
        if (scoreTable[slot] > 32000) {
            scoreTable[slot] = 32000;
        }

        // Stores imageLoader.recordStamp() beside the total it just changed, under the same slot
        // index.
        cardLookup[slot] = imageLoader.recordStamp();
    }

    private byte drawCard() {
        // Any value outside 1 to 36 is redrawn; a taken card then starts a forward probe that
        // wraps from 36 back to 1. Example: start 35 with 35 and 36 taken and 1 free returns 1.
        byte i = nextRandomByte((byte) 36);

        while (i <= 0 || i > 36 || cardRules[0][i] != 0) {

            while (i <= 0 || i > 36) {
                i = nextRandomByte((byte) 36);
            }

            byte start = i;

            while (cardRules[0][i] != 0) {
                if (i < 36) {
                    i++;
                } else {
                    i = 1;
                }

                // Coming back to the starting index means all 36 cards are taken: animPhase 1 and
                // state 4 are set and -1 is returned.
                if (i == start) {
                    i = -1;
                    break;
                }
            }

            if (i == -1) {
                animPhase = 1;
                state = 4;
                return -1;
            }
        }
        return i;
    }

    /**
     * Falls back to a plain random draw while cardsLeft is below 3. Otherwise the strategy depends on
     * the seat argument together with baseLevel: seat 10 with baseLevel above 2 uses the bonus
     * chooser, seat 0 with baseLevel above 1 (or another seat with baseLevel at most 1)
     * uses the play chooser, and everything else uses the defensive chooser. Any of them can
     * return -1 when no card is left.
     */
    public final byte chooseCard(byte seat) {

        // With fewer than 3 cards left no strategy is applied.
        if (cardsLeft < 3) {
            return drawCard();
        }

        if (seat == 10 && this.baseLevel > 2) {
            return chooseCardBonus();
        } else if ((seat == 0 && this.baseLevel > 1) || (seat != 0 && this.baseLevel <= 1)) {
            return chooseCardPlay(seat != 0);
        } else {
            return chooseCardDefensive(seat == 0);
        }
    }

    /**
     * Collects card indices into a zero-terminated list from a random starting point, then narrows
     * it by suit, rank, minimum cardRules[5] and minimum cardRules[1]; a zero argument skips that
     * filter.
     */
    public final byte findCards(byte owner, byte count, byte suit, byte rank, byte opponents, byte limit, boolean onlyWild) {
        try {
            byte[] cards = new byte[37];
            byte cardCount = 0;
            byte start = nextRandomByte((byte) 36);
            for (byte i = start; i < 37; i++) {
                if (cardRules[0][i] == owner || (onlyWild && cardRules[0][i] != 1 && onlyWild && cardRules[0][i] != 5)) {
                    cards[cardCount] = i;
                    cardCount++;
                }
            }

            limit = (byte) (limit + 1);
            // The second pass covers 1 up to start - 1, and here cards whose owner value equals
            // limit + 1 are also accepted.
            for (byte i = 1; i < start; i++) {
                if (cardRules[0][i] == owner || cardRules[0][i] == limit || (onlyWild && cardRules[0][i] != 1 && onlyWild && cardRules[0][i] != 5)) {
                    cards[cardCount] = i;
                    cardCount++;
                }
            }
            byte offset = 0;
            if (suit != 0) {
                // Each filter compacts in place: a rejected entry is zeroed and later kept entries
                // shift left by the rejections so far. Example: [5, 7, 9] with 7 rejected becomes
                // [5, 9, 0].
                for (byte i = 0; i < 37 && cards[i] != 0; i++) {
                    if (cardRules[8][cards[i]] != suit) {
                        cards[i] = 0;
                        offset = (byte) (offset + 1);
                    } else if (offset != 0) {
                        cards[i - offset] = cards[i];
                        cards[i] = 0;
                    }
                }
            }
            // offset is reset before each filter, so each one counts only its own removals.
            offset = 0;
            if (rank != 0) {
                for (byte i = 0; i < 37 && cards[i] != 0; i++) {
                    if (cardRules[7][cards[i]] != rank) {
                        cards[i] = 0;
                        offset = (byte) (offset + 1);
                    } else if (offset != 0) {
                        cards[i - offset] = cards[i];
                        cards[i] = 0;
                    }
                }
            }
            offset = 0;
            if (count != 0) {
                for (byte i = 0; i < 37 && cards[i] != 0; i++) {
                    if (cardRules[5][cards[i]] < count) {
                        cards[i] = 0;
                        offset = (byte) (offset + 1);
                    } else if (offset != 0) {
                        cards[i - offset] = cards[i];
                        cards[i] = 0;
                    }
                }
            }
            // best is only updated by the opponents filter, so without it the first kept card is
            // returned.
            byte best = 0;
            offset = 0;
            if (opponents != 0) {
                for (byte i = 0; i < 37 && cards[i] != 0; i++) {
                    if (cardRules[1][cards[i]] < opponents) {
                        cards[i] = 0;
                        offset = (byte) (offset + 1);
                    } else {
                        if (offset != 0) {
                            cards[i - offset] = cards[i];
                            cards[i] = 0;
                        }
                        if (cardRules[1][cards[i - offset]] > cardRules[1][cards[best]]) {
                            best = (byte) (i - offset);
                        }
                    }
                }
            }

            // best is the position in cards of the kept card with the highest cardRules[1] value.
            return cards[0] == 0 ? (byte) -1 : cards[best];
        } catch (Exception e) {
            // Any exception while collecting or filtering is reported as no card found.
            return -1;
        }
    }

    /**
     * Draws a card, then in some random-roll bands redraws up to maxTries times while the card has
     * an unwanted property. maxTries is 2 at level 6 or lower, 3 at levels 7 to 9 and 5 above 9. A
     * redraw can return -1, which is passed on to the caller.
     */
    private byte chooseCardPlay(boolean liberty) {
        byte rating = 0;
        byte card = 0;
        if ((card = drawCard()) == -1) {
            return -1;
        }

        byte level = players[players.length - 1].level;

        byte maxTries = 2;
        // Example: level 8 gives 2 + 1 = 3 tries, level 10 gives 2 + 3 = 5.
        maxTries = (byte) (maxTries + (level > 6 ? level > 9 ? 2 + 1 : 1 : 0));

        rating = nextRandomByte((byte) 100);
        // The bands are tested in order and the first match wins; liberty opens a band regardless
        // of level, and higher levels widen the lower bounds.
        if (rating <= 20 && (level > 9 - 1 || liberty)) {
            byte tries = 0;

            // Redraws while the card has cardRules[1] of at least 1.
            while (cardRules[1][card] >= 1 && tries < maxTries) {
                tries = (byte) (tries + 1);
                card = drawCard();
            }
        } else if (20 + (level > 9 - 2 ? -10 : 0) <= rating && rating < 40 && (level > 9 - 2 || liberty)) {

            byte tries = 0;

            while (cardRules[2][card] == 1 && tries < maxTries) {
                tries = (byte) (tries + 1);
                card = drawCard();
            }
        } else if (60 + (level > 9 - 2 ? -20 : 0) <= rating && rating < 80 + (level > 9 - 1 ? 20 : 0) && (level > 9 - 5 || liberty)) {

            byte tries = 0;

            while (cardRules[5][card] >= 10 && tries < maxTries) {
                tries = (byte) (tries + 1);
                card = drawCard();
            }
        } else if (40 + (level > 9 - 2 ? -10 : 0) <= rating && rating < 60 && (level > 9 - 4 || liberty)) {

            byte tries = 0;

            while (cardRules[3][card] != 1 && tries < maxTries) {
                tries = (byte) (tries + 1);
                card = drawCard();
            }
        }

        return card;
    }

    private byte chooseCardBonus() {

        byte rating = 0;
        byte card = 0;
        if ((card = drawCard()) == -1) {
            return -1;
        }

        byte level = players[players.length - 1].level;

        byte maxTries = 2;
        maxTries = (byte) (maxTries + (level > 6 ? level > 9 ? 2 + 1 : 1 : 0));

        rating = nextRandomByte((byte) 100);
        // Up to level 8 the band is 0 to 55 and from level 9 it is 0 to 80; at level 4 or below no
        // redraw happens.
        if (rating <= 55 + (level > 9 - 1 ? 25 : 0) && level > 4) {

            byte tries = 0;

            int lastCard = history[history.length - 1];
            // Redraws while the drawn card matches the most recently played card.
            while (matchesCard((byte) lastCard, card) && tries < maxTries) {
                tries = (byte) (tries + 1);
                card = drawCard();
            }
        }

        return card;
    }

    private byte chooseCardDefensive(boolean fast) {
        byte card = 0;
        if ((card = drawCard()) == -1) {
            return -1;
        }

        byte maxTries = 2;

        byte level = players[players.length - 1].level;
        maxTries = (byte) (2 + (level > 6 ? level > 9 ? 2 + 1 : 1 : 0));

        byte r;
        // The threshold rises to 70 at level 9 and 80 at level 10 and up; the second check below
        // uses the same r, so for r from 31 to 39 both redraw loops can run.
        if ((r = nextRandomByte((byte) 100)) > 30 && r <= 50 + (level > 9 - 1 ? level > 10 - 1 ? 30 : 20 : 0) && (level > 9 - 6 || fast)) {
            byte tries = 0;
            while (cardRules[5][card] < 5 && tries < maxTries) {
                tries = (byte) (tries + 1);
                card = drawCard();
            }
        }

        if (r <= 20 && (level > 9 - 2 || fast)) {
            byte tries = 0;
            // Redraws while the card has cardRules[1] of 1 or less.
            while (cardRules[1][card] <= 1 && tries < maxTries) {
                tries = (byte) (tries + 1);
                card = drawCard();
            }
        } else if (20 + (level > 9 - 2 ? -10 : 0) <= r && r < 40 && (level > 9 - 4 || fast)) {

            byte tries = 0;
            while (cardRules[2][card] != 1 && tries < maxTries) {
                tries = (byte) (tries + 1);
                card = drawCard();
            }
        }

        return card;
    }

    private void changeBackground(String action, boolean force) {

        if (imageLoader.effectsEnabled) {
            // Three frames with fadeMode 2 run before the swap and three with -2 after it, so the
            // change is shown as a fade out and a fade in.
            fadeMode = 2;
            for (int i = 0; i < 3; i++) {
                step(force);
            }
            fadeMode = 0;
        }

        boolean forceBackground = altTheme || eliminationMode == 1 || playerCount >= 4;
        // This action steps backward; going below 0, or to 0 when a background is forced, wraps to
        // the highest N for which bgN.png is found, probing upward from 2.
        if (action.equals("strip_on_of-")) {
            bgIndex = (byte) (bgIndex - 1);

            if ((bgIndex < 0) || (forceBackground && bgIndex <= 0)) {
                bgIndex = 2;
                while (Assets.archive.find(new StringBuffer().append("bg").append(bgIndex).append(".png").toString()) > 0) {
                    bgIndex = (byte) (bgIndex + 1);
                }
                bgIndex = (byte) (bgIndex - 1);
            }
        } else {
            this.bgIndex++;
            // Stepping forward past the last existing bgN.png returns to 0, the plain table.
            if (Assets.archive.find(new StringBuffer().append("bg").append(bgIndex).append(".png").toString()) < 0) {
                if (bgIndex == 1) {
                    bgIndex = 1;
                } else {
                    bgIndex = 0;
                }
            }
        }
        // Elimination mode, four or more players or altTheme never use the plain table, so index 0
        // becomes 1.
        if (forceBackground && bgIndex == 0) {
            bgIndex = 1;
        }
        if (bgIndex == 0) {
            backgroundImage = null;

            // With fewer than four players and outside elimination mode, both avatar flags are set
            // when the plain table is chosen.
            if (!(eliminationMode == 1 || playerCount >= 4)) {
                if (bgIndex == 0) {
                    leftAvatarChanged = true;
                    rightAvatarChanged = true;
                }
            }
        } else {
            // The old images are unreferenced before the new background, sprite sheet and card
            // back are loaded.
            spriteSheet = null;

            cardBack = null;

            backgroundImage = null;
            backgroundImage = imageLoader.loadScreenImage(new StringBuffer().append("bg").append(bgIndex).append(".png").toString(), true);

            spriteSheet = imageLoader.loadImage("/c2.png", false);

            cardBack = imageLoader.loadImage("/c0.png", false);
        }
        // layoutSizes runs after the images change and before the first redraw.
        layoutSizes();
        if (!imageLoader.effectsEnabled) {
            step(force);
        }
        if (imageLoader.effectsEnabled) {
            fadeMode = -2;
            for (int i = 0; i < 3; i++) {
                step(force);
            }
            fadeMode = 0;
        }
    }

    /**
     * Waits until the paint has been serviced, then runs updateFrame, then sleeps the rest of a 77
     * ms frame. Example: 30 ms of work sleeps 47 ms.
     */
    private final void frameDelay() {
        frameStart = System.currentTimeMillis();

        repaint();
        serviceRepaints();
        updateFrame();

        currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - frameStart;
        long needDelay = 77;
        if (elapsedTime < needDelay) {
            try {
                Thread.sleep(needDelay - elapsedTime);
            } catch (Exception ex) {

            }
        }
    }

    private void step(boolean force) {
        // Without force only one frame is drawn; any exception or OutOfMemoryError is swallowed so
        // a transition keeps going.
        if (!(force)) {
            try {
                try {
                    loadBackground();
                    frameDelay();

                    try {
                        Thread.sleep(7);
                    } catch (Exception ex) {

                    }
                } catch (Exception ex) {

                }
            } catch (OutOfMemoryError e) {
            }
            return;
        }

        // With force the frame is drawn in state 2 with savedState holding the previous state, and
        // the human player's selection is cleared; state is restored and savedState reset to -1
        // afterwards.
        short previousState = state;
        savedState = state;
        state = 2;
        if (players != null && players[0] != null) {
            players[0].selection = -1;
        }

        try {
            try {
                loadBackground();
                frameDelay();
                try {
                    Thread.sleep(7);
                } catch (Exception ex) {

                }
            } catch (Exception ex) {

            }
        } catch (OutOfMemoryError e) {
        }
        state = previousState;
        savedState = -1;
    }

    /**
     * Checks whether the last played cards start a special action: either the reset claim
     * (closeDialogOpen) or a suit choice (chosenSuit). Returns true if either is pending. It only
     * acts when no player already holds closingPlayer.
     */
    private boolean checkSpecialPlay() {
        if (players == null) {
            return false;
        }

        if (history != null && closingPlayer == -1) {

            // A claim is tested after at least 4 moves, or 1 with fullHand, and only once per
            // ready flag, which is cleared here.
            if ((moveTimer >= 4 || (fullHand && moveTimer >= 1)) && ready) {
                ready = false;

                closeDialogOpen = true;

                if (!fullHand) {

                    // Compares each of the last four cards with the one after it, so all four must
                    // share the same cardRules[7] value.
                    for (byte i = 2; i <= 4; i++) {
                        if (cardRules[7][history[history.length - i + 1]] != cardRules[7][history[history.length - i]]) {
                            closeDialogOpen = false;
                        }
                    }
                } else {

                    byte i;
                    // With fullHand the last four cards must each have cardRules[7] equal to 8.
                    for (i = 1; i <= 4 && closeDialogOpen; i = (byte) (i + 1)) {

                        if (cardRules[7][history[history.length - i]] != 8) {
                            closeDialogOpen = false;
                        }
                    }
                }

                if (closeDialogOpen && players[activePlayer].computerControlled) {
                    keepTurn = false;

                    // A computer claims when its points are at most 0, or at most 10 on a roll
                    // below 20.
                    if (closeDialogOpen && players[activePlayer].points() <= (nextRandomByte((byte) 100) < 20 ? 10 : 0)) {

                        closingPlayer = activePlayer;
                        keepTurn = true;
                    }

                    // It also claims on a 40 percent roll when player 0 has over 40 points, it has
                    // under 15 and its level is above 2, or when its row 2 score plus points is
                    // exactly 120 and the first card's cardRules[6] is 0.
                    if (closeDialogOpen && players[0].points() > 40 && players[activePlayer].points() < 15 && players[activePlayer].level > 2 && nextRandomByte((byte) 100) < 40
                            || (scores[2][activePlayer] + players[activePlayer].points()) == 120 && cardRules[6][valueAt((byte) 0)] == 0) {

                        closingPlayer = activePlayer;
                        keepTurn = true;
                    }
                    if (!keepTurn) {
                        closeDialogOpen = false;
                    }
                } else if (closeDialogOpen) {
                    // A claim open to a human player sets gestureCooldown to 5.
                    gestureCooldown = 5;
                }
                if (keepTurn && players[activePlayer].computerControlled) {
                    // A claiming computer waits 20 frames.
                    waitFrames = 7 + 13;
                }
            }

            // A suit choice starts when the last card has cardRules[4] equal to 1, the active
            // player still holds cards and nobody has claimed.
            if (closingPlayer == -1 && players[activePlayer].handSize > 0 && moveTimer > 0 && cardRules[4][history[history.length - 1]] == 1) {

                chosenSuit = cardRules[8][history[history.length - 1]];

                if (chosenSuit != 0 && players[activePlayer].computerControlled) {
                    byte r;
                    // The roll limit is 25 up to level 7, 80 at levels 8 and 9, and 60 above 9;
                    // below it a middle seat takes its suit from the next player's chooseSuit.
                    if ((r = nextRandomByte((byte) 100)) < 20 + (players[activePlayer].level > 9 - 2 ? players[activePlayer].level > 9 ? 40 : 60 : 5) && activePlayer != 0 && activePlayer != players.length - 1) {
                        chosenSuit = players[activePlayer + 1].chooseSuit();
                    } else {
                        chosenSuit = players[activePlayer].chooseSuit();
                    }

                    waitFrames = 10;
                }
            }

            if (chosenSuit != 0 || closeDialogOpen) {
                // Either pending action sets countdown to 2.
                countdown = 2;
            }

            // On the first turn player 0 gets hint 2 for a suit choice or hint 3 for a claim,
            // shown from text page 1.
            if (firstTurn && activePlayer == 0 && chosenSuit != 0) {

                textPage = 1;
                buildHint((byte) 2);
            }

            if (firstTurn && activePlayer == 0 && closeDialogOpen) {

                textPage = 1;
                buildHint((byte) 3);
            }

            if (chosenSuit == 0 && !closeDialogOpen) {
                return false;
            }
            return true;
        }
        return false;
    }

}
