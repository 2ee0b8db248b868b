import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    final int screenHeight;
    final int screenWidth = getWidth();
    byte bgIndex;              // current background image index; 0 = none
    TextRenderer font;
    ResourceManager settings;
    // Sleep timestamps
    long frameStart;
    long elapsed;
    // ── Panel layout ─────────────────────────────────────────────────────────────
    int   animMode;    // transition step: 2 while leaving, -2 while entering, 0 otherwise
    short[][] cellSizes;
    byte margin;
    static int[] scaleTable;
    // ── Images ───────────────────────────────────────────────────────────────────
    Image cursorImage;      // ornament drawn on the divider lines
    Image backdrop;
    Image cardBack;
    Image cardFront;
    // ── State ────────────────────────────────────────────────────────────────────
    short state;
    short focusIndex2;
    byte redrawFlag;
    byte idleCount;
    static boolean paused;
    boolean leftOpen;
    boolean queuedOpen;
    byte animStep2;
    byte battlePhase;
    String lastMessage;
    static String[] labels3;
    boolean markerFlag;
    boolean toggleFlag;
    boolean holdFlag;
    boolean switchFlag;
    byte stepCounter;
    boolean activeFlag;
    int counterValue;

    boolean demoMode;
    boolean autoAdvance;
    byte handOrder;
    byte[] history;
    byte[] playerFaces;
    // ── Cards ────────────────────────────────────────────────────────────────────
    short[][] cardValues;       // cardValues[row][column] — display values on the board
    byte[][] cardTimers;       // cardTimers[row][column] — timers for hide/show animation
    byte[][] grid;
    // ── Game logic ───────────────────────────────────────────────────────────────
    byte difficulty;
    byte currentPlayer;        // index of the player whose turn it is
    byte playerCount;     // number of players
    byte trickCount;
    byte selectedIndex;
    boolean gameOver;
    boolean dialogOpen;
    boolean leadChosen;
    boolean blink;
    byte cardChoice;
    byte delay;
    byte alertLevel;
    /**
     * Paints the whole board each frame and also advances every cardTimers entry it visits, so
     * calling it more often makes the value blinking run faster.
     */
    private final void drawBoard(Graphics g) {
        if (contains(0, 0, screenWidth, screenHeight)) redrawFlag = 1;

        // Compact layout flag
        boolean isCompactMode = this.cellSizes[4][4] == 31;

        // Background panel
        {
            drawPanel((short) 0, (short) 0, (short) screenWidth, (short) screenHeight, g);
        }

        // Vertical margin: 3/16 of the screen height
        short edgeMarginX = (short) ((screenHeight >> 4) * 3);
        // Vertical gap between rows
        byte intX = (byte) ((screenHeight - edgeMarginX * 2 - this.cellSizes[3][19] - this.font.lineHeight() * 4) * scaleTable[7] >> 16);
        // Height of the top and bottom bands
        short topY = (short) ((screenHeight - this.cellSizes[3][19] - this.font.lineHeight() * 4 - intX * 7) >> 1);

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
        // The short title is used when the full one would not fit between the two label cells and
        // the margins.
        if (this.font.stringWidth(labels3[4] + labels3[5]) > screenWidth - this.cellSizes[2][12] * 2 - this.margin * 2) {
            titleString = labels3[4]; // short form
        } else {
            titleString = labels3[4] + labels3[5]; // full form
        }

        // Only draw dividers if screen is wide enough
        if (screenWidth > 140) {
            g.setColor(0xFFA000);
            g.drawLine(0, topY, screenWidth, topY);
            g.drawLine(0, screenHeight - topY, screenWidth, screenHeight - topY);
            if (cursorImage != null) {
                // Anchor 20 is TOP|LEFT, so the ornament's top edge sits on the line and it is
                // centred by subtracting half its width.
                g.drawImage(cursorImage, (screenWidth >> 1) - (cursorImage.getWidth() >> 1), topY, 20);
                g.drawImage(cursorImage, (screenWidth >> 1) - (cursorImage.getWidth() >> 1), screenHeight - topY, 20);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        this.font.drawString(g, titleString,
            (screenWidth >> 1) - (this.font.stringWidth(titleString) >> 1),
            (topY >> 1) - (this.font.lineHeight() >> 1), 20); // centered in top band

        int bottomLimit = 0; // bottom Y of drawn content

        // Width reserved for the row labels
        short x;
        if (isCompactMode) {
            x = (short) (this.cellSizes[2][19] >> 2 + this.margin);
        } else {
            // Widest of the first five label cells
            x = (short) (byte) Math.max(this.cellSizes[2][0],
                Math.max(this.cellSizes[2][1],
                    Math.max(this.cellSizes[2][2],
                        Math.max(this.cellSizes[2][3],
                            this.cellSizes[2][4]))));
        }

        // intX2: horizontal gap between card columns
        byte intX2 = (byte) ((screenWidth - this.cellSizes[2][19] * this.players.length - x) * scaleTable[2 + this.players.length] >> 16);

        // --- Divider above the bottom band ---
        if (!isCompactMode) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFA000);
            g.drawLine(0, screenHeight - topY - (intX * 2 + this.font.lineHeight()), screenWidth, screenHeight - topY - (intX * 2 + this.font.lineHeight()));
            if (cursorImage != null) {
                g.drawImage(cursorImage, (screenWidth >> 1) - (cursorImage.getWidth() >> 1), screenHeight - topY - (intX * 2 + this.font.lineHeight()), 20);
            }

            if (settings.effectsEnabled) {
                drawFadeRect(g, 0, screenHeight - topY - (intX * 2 + this.font.lineHeight()), screenWidth, intX * 2 + this.font.lineHeight(), 0xFFFF00, 65);
            }
            // This reduces to screenHeight - topY, the top of the bottom band, so the score text
            // is centred between the bottom band and the content.
            bottomLimit = screenHeight - topY - (intX * 2 + this.font.lineHeight()) + intX * 2 + this.font.lineHeight();
        }

        // Left edge of the card columns
        x = (short) (x + intX2);

        // Top Y of card rows (below title band)
        short y = (short) (topY + intX);
        byte n = 0;

        // One sprite per player along the top row
        for (short x1 = (short) (x + intX2); n < this.players.length; x1 += (short) (intX2 + this.cellSizes[2][19])) {
            // Sprite indices 19 and up are the player faces; playerFaces[n] selects the face
            // within that range.
            drawSpriteNoClip(x1, y, (byte) (19 + this.playerFaces[n]),
                cardFront, cellSizes, g);
            n++;
        }

        // Extra sprite beside the top row (full layout only)
        if (!isCompactMode) {
            drawSpriteNoClip((short) (x - this.cellSizes[2][4]),
                (short) (y + (this.cellSizes[3][19] >> 1) - (this.cellSizes[3][4] >> 1)), (byte) 4, cardFront, cellSizes, g);
        }

        // Top Y of the value rows (below top cards + small gap)
        short opponentPanelTopY = (short) (y + (this.cellSizes[3][19] + intX));
        // Vertical offset to center font within tile
        byte centeredVertOffset = (byte) ((this.font.lineHeight() - this.cellSizes[3][0] >> 1) + 1);
        byte row;

        // Row label sprites to the left of value rows 0–3
        for (row = 0; row < 3 && !isCompactMode; row++) {
            drawSpriteNoClip((short) (x - this.cellSizes[2][3 - row]),
                (short) (opponentPanelTopY + row * (this.font.lineHeight() + intX) + centeredVertOffset), (byte) (3 - row),
                cardFront, cellSizes, g);

            // Row 3 is drawn one extra gap lower than the regular row pitch, matching the value
            // row drawn below it.
            if (row == 2) {
                // Last row: extra intX gap between row 2 and row 3
                drawSpriteNoClip((short) (x - this.cellSizes[2][3 - (row + 1)]),
                    (short) (opponentPanelTopY + (row + 1) * (this.font.lineHeight() + intX) + intX + centeredVertOffset), (byte) (3 - (row
                        + 1)),
                    cardFront, cellSizes, g);
            }
        }

        // Value text rows
        byte cardStep = (byte) (this.cellSizes[2][19] + intX2); // horizontal step per player column
        x = (short) (x + intX2); // left X of the first value column
        byte col;
        if (isCompactMode) {
            // Compact mode: label sprites for two rows only
            drawSpriteNoClip((short) intX2, (short) (opponentPanelTopY + 0 * (this.font.lineHeight() + intX)),
                (byte) 1, cardFront, cellSizes, g);
            drawSpriteNoClip((short) intX2, (short) (opponentPanelTopY + 2 * (this.font.lineHeight() + intX) + intX),
                (byte) 0, cardFront, cellSizes, g);

            col = 0;
            while (col < this.players.length) {
                // In compact mode, row 2 is shown only while both the row 1 and row 2 timers are
                // below 3, so either one can hide it.
                if (this.cardTimers[2][col] < 3 && this.cardTimers[1][col] < 3) {
                    // Row 2 value, centered under the player's column
                    g.setClip(0, 0, screenWidth, screenHeight);
                    int rowY = opponentPanelTopY + 1 * (this.font.lineHeight() + intX);
                    this.font.drawString(g, "" + this.cardValues[2][col],
                        (short) (x + cardStep * col + (this.cellSizes[2][19] >> 1) - (this.font.stringWidth("" + this.cardValues[2][col]) >> 1)),
                        (short) rowY, 20);
                    bottomLimit = Math.max(rowY + this.font.lineHeight(), bottomLimit);
                }

                // Advance the row 2 timer
                if (this.cardTimers[2][col] <= 0) {
                    // no timer
                } else if (this.cardTimers[2][col] < 3) {
                    this.cardTimers[2][col]++;
                } else {
                    this.cardTimers[2][col] = 1;
                }

                // Advance the row 1 timer
                if (this.cardTimers[1][col] <= 0) {
                    // no timer
                } else if (this.cardTimers[1][col] < 3) {
                    this.cardTimers[1][col]++;
                } else {
                    this.cardTimers[1][col] = 1;
                }

                if (this.cardTimers[3][col] < 3) {
                    // Row 3 value at the bottom of the compact layout
                    int rowY = opponentPanelTopY + 3 * (this.font.lineHeight() + intX) + intX;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    this.font.drawString(g, "" + this.cardValues[3][col],
                        (short) (x + cardStep * col + (this.cellSizes[2][19] >> 1) - (this.font.stringWidth("" + this.cardValues[3][col]) >> 1)),
                        (short) rowY, 20);
                    bottomLimit = Math.max(rowY + this.font.lineHeight(), bottomLimit);
                }

                // Advance the row 3 timer
                if (this.cardTimers[3][col] <= 0) {
                    // no timer
                } else if (this.cardTimers[3][col] < 3) {
                    this.cardTimers[3][col]++;
                } else {
                    this.cardTimers[3][col] = 1;
                }

                col++;
            }
        } else {
            // Full mode: per player, draw all four value rows
            col = 0;
            byte row1;

            while (col < this.players.length) {
                for (row1 = 0; row1 < 3; row1++) {
                    // A value is hidden on any frame where its timer is 3 or more.
                    if (this.cardTimers[row1][col] < 3) {
                        int rowY = opponentPanelTopY + row1 * (this.font.lineHeight() + intX);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        this.font.drawString(g, "" + this.cardValues[row1][col],
                            (short) (x + cardStep * col + (this.cellSizes[2][19] >> 1) - (this.font.stringWidth("" + this.cardValues[row1][col]) >> 1)),
                            (short) rowY, 20);
                        bottomLimit = Math.max(rowY + this.font.lineHeight(), bottomLimit);
                    }

                    // Timer handling for the upper rows
                    if (this.cardTimers[row1][col] <= 0) {
                        // no timer
                    } else if (this.cardTimers[row1][col] < 3) {
                        this.cardTimers[row1][col]++;
                    } else {
                        this.cardTimers[row1][col] = 1;
                    }

                    // After row 2, also draw the last row
                    if (row1 != 2) continue;

                    if (this.cardTimers[row1 + 1][col] < 3) {
                        int rowY = opponentPanelTopY + (row1 + 1) * (this.font.lineHeight() + intX) + intX;
                        g.setClip(0, 0, screenWidth, screenHeight);
                        this.font.drawString(g, "" + this.cardValues[row1 + 1][col],
                            (short) (x + cardStep * col + (this.cellSizes[2][19] >> 1) - (this.font.stringWidth("" + this.cardValues[row1 + 1][col]) >> 1)),
                            (short) rowY, 20);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        bottomLimit = Math.max(rowY + this.font.lineHeight(), bottomLimit);
                    }
                    if (this.cardTimers[row1 + 1][col] <= 0) {
                        // no timer
                    } else if (this.cardTimers[row1 + 1][col] < 3) {
                        this.cardTimers[row1 + 1][col]++;
                    } else {
                        this.cardTimers[row1 + 1][col] = 1;
                    }
                }
                col++;
            }
        }

        // Gap between the two score lines, scaled from the space left below the content
        int lineGap = (screenHeight - bottomLimit - this.font.lineHeight() * 2) * scaleTable[3] >> 16;

        // Two-line score message at the bottom
        g.setClip(0, 0, screenWidth, screenHeight);
        String[] scoreLines = buildScoreLines();
        if (scoreLines != null) {
            // First line: the calculation
            this.font.drawString(g, scoreLines[0],
                (screenWidth >> 1) - (this.font.stringWidth(scoreLines[0]) >> 1),
                screenHeight - (screenHeight - bottomLimit >> 1) - this.font.lineHeight() - (lineGap >> 1), 20);
            // Second line: the score change
            this.font.drawString(g, scoreLines[1],
                (screenWidth >> 1) - (this.font.stringWidth(scoreLines[1]) >> 1),
                screenHeight - (screenHeight - bottomLimit >> 1) + (lineGap - (lineGap >> 1)), 20);
        }
    }
    /**
     * Reads the score table and its per-stage entries from the given buffer, in the same order
     * loadBytes writes them.
     */
    private void loadState(byte[] data, int size) {
        settings.data = data;
        settings.dataSize = size;
        cache = settings.readShorts();
        bufferTable = this.settings.readByteArrays();
    }

    /**
     * Writes cache and then bufferTable; this must stay in step with the read order in loadState.
     */
    private void loadBytes(byte[] src, int destOffset) {
        initStatics();
        settings.data = src;
        settings.dataSize = destOffset;
        settings.writeShorts(cache);
        this.settings.writeByteArrays(bufferTable);
    }

    // 100000 marks "no score message"
    private void clearScore() {
        // buildScoreLines checks for this exact value, so no real delta may ever equal 100000.
        lastDelta = 100000;
    }

    private String[] buildScoreLines() {
        if (lastDelta != 100000) {
            String[] r = new String[2];
            r[0] = lastMessage;
            // Prefixes a plus sign only for positive deltas; negative values already carry their
            // own minus sign, and zero gets no sign.
            r[1] = labels3[19] + (lastDelta > 0 ? "+" : "") + "" + lastDelta;
            return r;
        }
        return null;
    }

    private void setStage(int minLevel) {
        initStatics();
        // For example, minLevel 85 gives a delta of 35, shown as "120-85= 35".
        int delta = 120 - minLevel;
        lastMessage = "120-" + minLevel + "= " + delta;
        // Stage slot 3 is used when battlePhase is 1; otherwise the slot is playerCount - 2, so 2,
        // 3 and 4 players map to slots 0, 1 and 2.
        int stage = this.battlePhase == 1 ? 3 : this.playerCount - 2;
        lastDelta = delta;
        // The addition is done in int and then narrowed to short; the clamps below keep each
        // stored total within 0..32000.
        cache[stage] = (short) (cache[stage] + delta);
        if (cache[stage] < 0) {
            cache[stage] = 0;
        }
        if (cache[stage] > 32000) {
            cache[stage] = 32000;
        }
        bufferTable[stage] = settings.newEntry();
    }

    static byte[][] bufferTable;

    /**
     * Returns a random free slot from 1..36, where a free slot has grid[0] equal to 0. It probes
     * upward from the random start and wraps from 36 back to 1.
     */
    private byte pickNextCard() {
        byte pickedCard = this.randomCard((byte) 36);
        while (pickedCard <= 0 || pickedCard > 36 || this.grid[0][pickedCard] != 0) {
            // The outer condition checks the range first, so grid[0] is never indexed with a value
            // outside 1..36.
            while (pickedCard <= 0 || pickedCard > 36) {
                pickedCard = this.randomCard((byte) 36);
            }
            byte startCard = pickedCard;
            while (this.grid[0][pickedCard] != 0) {
                if (pickedCard < 36) {
                    pickedCard = (byte) (pickedCard + 1);
                } else {
                    pickedCard = 1;
                }
                if (pickedCard != startCard) continue;
                // Coming back to the start slot means all 36 slots are taken; the search ends with
                // -1, state 4 and animStep2 set to 1.
                pickedCard = -1;
                break;
            }
            if (pickedCard != -1) continue;
            this.animStep2 = 1;
            this.state = 4;
            return -1;
        }
        return pickedCard;
    }

    /**
     * For the first three idle counts, a purely random free card is returned; after that, the
     * strategy depends on gameType and baseLevel.
     */
    public final byte findPlayerSlot(byte gameType) {
        if (this.idleCount < 3) {
            return this.pickNextCard();
        }
        if (gameType == 10 && this.baseLevel > 2) {
            return chooseFollowCard();
        }
        // Lead strategy is used when gameType 0 meets baseLevel > 1, or a non-zero gameType meets
        // baseLevel <= 1; every other case falls to chooseDiscard.
        if (gameType == 0 && this.baseLevel > 1 || gameType != 0 && this.baseLevel <= 1) {
            return chooseLeadCard(gameType != 0);
        }
        return chooseDiscard(gameType == 0);
    }

    public final byte chooseFilteredCard(byte mask, byte maxOrder, byte groupFilter,
                                         byte minOrder, byte secondHala, byte secondValue, boolean maltiazeTrumps) {
        // Any exception, such as an index outside grid, is reported as -1, the same result as
        // finding no match.
        try {
            // Size 37 gives one entry for every possible slot 1..36; a 0 entry marks the end of
            // the list because slot 0 is never collected.
            byte[] matches = new byte[37];
            byte matchCount = 0;
            byte start;
            byte slot = start = this.randomCard((byte) 36);
            // 1. Collect matching slots from the random start to the end
            while (slot < (byte) 37) {
                // When maltiazeTrumps is set, any slot whose grid[0] is neither 1 nor 5 also
                // matches.
                if (this.grid[0][slot] == mask || maltiazeTrumps && this.grid[0][slot] != 1 && maltiazeTrumps && this.grid[0][slot] != 5) {
                    matches[matchCount] = slot;
                    ++matchCount;
                }
                ++slot;
            }
            // 2. Wrap around to the slots before the start; here secondValue + 1 also matches
            byte maltaeseMatch = (byte) (secondValue + 1);
            byte before = 1;
            while (before < start) {
                if (this.grid[0][before] == mask || this.grid[0][before] == maltaeseMatch || maltiazeTrumps && this.grid[0][before] != 1 && maltiazeTrumps && this.grid[0][before] != 5) {
                    matches[matchCount] = before;
                    ++matchCount;
                }
                ++before;
            }
            // 3. Keep only cards of the given group (grid[8])
            byte groupFiltered;
            byte idx;
            if (groupFilter != 0) {
                // Every filter pass below compacts in place. Rejected entries are zeroed, and kept
                // ones shift left by the number rejected so far, so the zero-terminated list stays
                // contiguous.
                groupFiltered = 0;
                idx = 0;
                while (idx < (byte) 37 && matches[idx] != 0) {
                    if (this.grid[8][matches[idx]] != groupFilter) {
                        matches[idx] = 0;
                        ++groupFiltered;
                    } else if (groupFiltered != 0) {
                        matches[idx - groupFiltered] = matches[idx];
                        matches[idx] = 0;
                    }
                    ++idx;
                }
            }
            // 4. Keep only cards whose grid[7] equals minOrder
            groupFiltered = 0;
            if (minOrder != 0) {
                idx = 0;
                while (idx < (byte) 37 && matches[idx] != 0) {
                    if (this.grid[7][matches[idx]] != minOrder) {
                        matches[idx] = 0;
                        ++groupFiltered;
                    } else if (groupFiltered != 0) {
                        matches[idx - groupFiltered] = matches[idx];
                        matches[idx] = 0;
                    }
                    ++idx;
                }
            }
            // 5. Drop cards whose grid[5] is below maxOrder
            if (maxOrder != 0) {
                idx = 0;
                while (idx < (byte) 37 && matches[idx] != 0) {
                    if (this.grid[5][matches[idx]] < maxOrder) {
                        matches[idx] = 0;
                        ++groupFiltered;
                    } else if (groupFiltered != 0) {
                        matches[idx - groupFiltered] = matches[idx];
                        matches[idx] = 0;
                    }
                    ++idx;
                }
            }
            // 6. Drop cards whose grid[1] is below secondHala, track best grid[1] index
            byte bestGridI = 0;
            if (secondHala != 0) {
                idx = 0;
                while (idx < (byte) 37 && matches[idx] != 0) {
                    if (this.grid[1][matches[idx]] < secondHala) {
                        matches[idx] = 0;
                        ++groupFiltered;
                    } else if (groupFiltered != 0) {
                        matches[idx - groupFiltered] = matches[idx];
                        matches[idx] = 0;
                        if (this.grid[1][matches[idx]] > bestGridI) {
                            bestGridI = this.grid[1][matches[idx]];
                        }
                    }
                    ++idx;
                }
            }
            // An empty list after filtering gives -1.
            if (matches[0] == 0) {
                return (byte) -1;
            }
            return matches[bestGridI];
        } catch (Exception e) {
            return (byte) -1;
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
        byte targetScore = this.players[this.players.length - 1].level;
        // Maximum number of redraws
        byte errLimit = (byte) (2 + (targetScore > 6 ? targetScore > 9 ? 3 : 1 : 0));
        byte weight2;
        // A roll of 20 or below checks grid[1]; the later buckets can overlap, and the first
        // branch that matches wins.
        if ((weight2 = this.randomCard((byte) 100)) <= 20 && (targetScore > 8 || allowProb)) {
            // Redraw while grid[1] is at least 1
            while (this.grid[1][card] >= 1 && errors < errLimit) {
                card = this.pickNextCard();
                ++errors;
            }
        } else if (20 + (targetScore > 7 ? -10 : 0) <= weight2 && weight2 < 40 && (targetScore > 7 || allowProb)) {
            // Redraw while grid[2] is 1
            while (this.grid[2][card] == 1 && errors < errLimit) {
                card = this.pickNextCard();
                ++errors;
            }
        } else if (60 + (targetScore > 7 ? -20 : 0) <= weight2 && weight2 < 80 + (targetScore > 8 ? 20 : 0) && (targetScore > 4 || allowProb)) {
            // Redraw while grid[5] is at least 10
            while (this.grid[5][card] >= 10 && errors < errLimit) {
                card = this.pickNextCard();
                ++errors;
            }
        } else if (40 + (targetScore > 7 ? -10 : 0) <= weight2 && weight2 < 60 && (targetScore > 5 || allowProb)) {
            // Redraw while grid[3] is not 1
            while (this.grid[3][card] != 1 && errors < errLimit) {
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
        byte targetScore = this.players[this.players.length - 1].level;
        byte errLimit = (byte) (2 + (targetScore > 6 ? targetScore > 9 ? 3 : 1 : 0));
        byte weight8;
        // Roll limit: 55 normally, 80 when the last player's level is above 8, and the check runs
        // only when that level is above 4.
        if ((weight8 = this.randomCard((byte) 100)) <= 55 + (targetScore > 8 ? 25 : 0) && targetScore > 4) {
            // Redraw while the card and the last played card pass isInRange
            while (this.isInRange(this.history[this.history.length - 1], card) && errors < errLimit) {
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
        byte targetScore = this.players[this.players.length - 1].level;
        byte errLimit = (byte) (2 + (targetScore > 6 ? targetScore > 9 ? 3 : 1 : 0));
        byte sel;
        // The first check applies for rolls from 31 to 50, 70 or 80 depending on level; errors is
        // reset so the second check gets its own errLimit budget.
        if ((sel = this.randomCard((byte) 100)) > 30 && sel <= 50 + (targetScore > 8 ? targetScore > 9 ? 30 : 20 : 0) && (targetScore > 3 || allowProb)) {
            // Redraw while grid[5] is below 5
            while (this.grid[5][card] < 5 && errors < errLimit) {
                card = this.pickNextCard();
                ++errors;
            }
        }
        errors = 0;
        if (sel <= 20 && (targetScore > 7 || allowProb)) {
            // Redraw while grid[1] is at most 1
            while (this.grid[1][card] <= 1 && errors < errLimit) {
                card = this.pickNextCard();
                ++errors;
            }
        } else if (20 + (targetScore > 7 ? -10 : 0) <= sel && sel < 40 && (targetScore > 5 || allowProb)) {
            // Redraw while grid[2] is not 1
            while (this.grid[2][card] != 1 && errors < errLimit) {
                card = this.pickNextCard();
                ++errors;
            }
        }
        return card;
    }

    int lastDelta;

    private void cycleBackground(String direction, boolean wrap) {
        // Animated transition out
        if (settings.effectsEnabled) {
            // animMode 2 runs three exit frames before the background changes, and -2 runs three
            // entry frames afterwards.
            this.animMode = 2;

            for (int desc = 0; desc < 3; ++desc) {
                this.setPaused(wrap);
            }

            this.animMode = 0;
        }

        // forceBackground is true in demo mode, in battlePhase 1, or with 4 or more players; in
        // those cases index 0, which means no background, is skipped.
        boolean forceBackground = !this.demoMode && this.battlePhase != 1 && this.playerCount < 4?
            false : true;

        // This exact direction string steps backward; any other string steps forward.
        if (direction.equals("strip_on_of-")) {
            --this.bgIndex;
            if (this.bgIndex < 0 || forceBackground && this.bgIndex <= 0) {
                // Wrapping backward probes bg2, bg3 and so on until a file is missing, then steps
                // back one, landing on the highest existing index.
                this.bgIndex = 2;

                while (ImageLoader.instance.resourceSize("bg" + this.bgIndex + ".png") > 0) {
                    this.bgIndex = (byte) (this.bgIndex + 1);
                }

                --this.bgIndex;
            }
        } else {
            this.bgIndex = (byte) (this.bgIndex + 1);
            // A missing next file wraps to 0, meaning no background; both branches here end with
            // bgIndex 1 or 0.
            if (ImageLoader.instance.resourceSize("bg" + this.bgIndex + ".png") < 0) {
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
            backdrop = null; // no background image

            // With no background, fewer than 4 players and battlePhase other than 1, both side
            // panels are marked open.
            if (this.battlePhase != 1 && this.playerCount < 4 && this.bgIndex == 0) {
                leftOpen = true;
                queuedOpen = true;
            }
        } else {
            // Reload the background and card images
            cardFront = null;
            cardBack = null;
            backdrop = null;
            backdrop = settings.loadBackgroundImage("bg" + this.bgIndex + ".png", true);
            cardFront = settings.loadImage("/c2.png", false);
            cardBack = this.settings.loadImage("/c0.png", false);
        }

        // Recompute the layout
        layoutPanels();

        // Without effects, a single frame is shown; with effects, the entry animation replaces it.
        if (!settings.effectsEnabled) {
            this.setPaused(wrap);
        }
        if (settings.effectsEnabled) {
            this.animMode = -2;

            for (int backw = 0; backw < 3; ++backw) {
                this.setPaused(wrap);
            }

            this.animMode = 0;
            return;
        }
    }

    static short[] cache = null;
    CardPile[] players;

    /**
     * Paints synchronously, then sleeps for the rest of a 77 ms frame budget, about 13 frames per
     * second. A frame that runs longer gets no sleep.
     */
    private final void runFrame() {
        this.frameStart = System.currentTimeMillis();

        this.repaint();
        this.serviceRepaints();

        this.resetTimers();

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
     * The skipWait flag, passed as wrap, selects the second branch. It shows one frame in state 2
     * with the focus saved in focusIndex2 and player 0's selection cleared, then restores the
     * state. Exceptions and OutOfMemoryError are swallowed so a transition frame cannot stop the
     * caller.
     */
    private void setPaused(boolean skipWait) {
        if (!skipWait) {
            try {
                try {
                    this.renderFrame();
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
            short st1 = this.state;
            this.focusIndex2 = this.state;
            this.state = 2;
            if (this.players != null && this.players[0] != null) {
                this.players[0].selection = -1;
            }

            try {
                try {
                    this.renderFrame();
                    this.runFrame();

                    try {
                        Thread.sleep(7L);
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
            }

            // Restores the saved state even if rendering failed, because the errors above are
            // caught.
            this.state = st1;
            this.focusIndex2 = -1;
        }
    }

    byte baseLevel;
    /**
     * Returns true when a suit, held in difficulty, or a declaration, held in dialogOpen, is
     * pending for the current trick. Computer players may decide it here; a human gets alertLevel
     * 5.
     */
    private boolean updateTrickState() {
        if (this.players == null) {
            return false;
        }
        // selectedIndex -1 means no player has declared yet.
        if (this.history != null && this.selectedIndex == -1) {
            if ((trickCount >= 4 || blink &&
                trickCount >= 1) && gameOver) {

                this.gameOver = false;
                this.dialogOpen = true;
                byte i;
                if (!blink) {
                    // Without blink, the last four history entries must all share the same grid[7]
                    // for the dialog to stay open.
                    for (i = 2; i <= 4; ++i) {
                        if (this.grid[7][this.history[this.history.length - i + 1]] != this.grid[7][this.history[this.history.length - i]]) {
                            this.dialogOpen = false;
                        }
                    }
                } else {
                    // With blink, each of the last four entries must have a grid[7] value of 8.
                    for (i = 1; i <= 4 && this.dialogOpen; ++i) {
                        if (this.grid[7][this.history[this.history.length - i]] == 8) continue;
                        this.dialogOpen = false;
                    }
                }

                if (this.dialogOpen) {
                    if (this.players[this.currentPlayer].isComputer) {
                        this.leadChosen = false;
                        // A computer declares when its points are at or below a threshold. The
                        // threshold is 10 on a roll under 20 and 0 otherwise.
                        if (this.dialogOpen && this.players[this.currentPlayer].points() <= (this.randomCard((byte) 100) < 20 ? 10 : 0)) {
                            this.selectedIndex = this.currentPlayer;
                            this.leadChosen = true;
                        }
                        // The second condition also declares when the row 2 value plus points
                        // reaches exactly 120 and grid[6] for slot 0 is 0.
                        if (this.dialogOpen && this.players[0].points() > 40 && this.players[this.currentPlayer].points() < 15 && this.players[this.currentPlayer].level > 2 && this.randomCard((byte) 100) < 40 || this.cardValues[2][this.currentPlayer] + this.players[this.currentPlayer].points() == 120 && this.grid[6][this.cardSlot((byte) 0)] == 0) {
                            this.selectedIndex = this.currentPlayer;
                            this.leadChosen = true;
                        }
                        if (!this.leadChosen) {
                            this.dialogOpen = false;
                        }
                    } else if (this.dialogOpen) {
                        this.alertLevel = 5;
                    }
                }

                if (this.leadChosen && this.players[this.currentPlayer].isComputer) {
                    this.delay = 20;
                }
            }
            if (this.selectedIndex == -1) {
                if (this.players[this.currentPlayer].handSize > 0 && this.trickCount > 0 && this.grid[4][this.history[this.history.length - 1]] == 1) {

                    this.difficulty = this.grid[8][this.history[this.history.length - 1]];
                    if (this.difficulty != 0 && this.players[this.currentPlayer].isComputer) {
                        byte roll;
                        // The extra chance for levels above 7 is 40 for levels above 9 and 60 for
                        // levels 8 and 9; lower levels add 5. The first and last seats never use
                        // the next player's suit.
                        if ((roll = this.randomCard((byte) 100)) < 20 + (this.players[this.currentPlayer].level > 7 ? this.players[this.currentPlayer].level > 9 ? 40 : 60 : 5) && this.currentPlayer != 0 && this.currentPlayer != this.players.length - 1) {
                            this.difficulty = this.players[this.currentPlayer + 1].pickSuit();
                        } else {
                            this.difficulty = this.players[this.currentPlayer].pickSuit();
                        }
                        this.delay = 10;
                    }
                }
            }

            if (this.difficulty != (byte)0 || this.dialogOpen) {
                this.cardChoice = (byte)2;
            }
            // In auto-advance mode, player 0's pending choice is answered at once with option 2
            // for a suit or 3 for a declaration.
            if (this.autoAdvance && this.currentPlayer == 0 && this.difficulty != (byte)0) {
                this.handOrder = 1;
                this.chooseCard((byte)2);
            }
            if (this.autoAdvance && this.currentPlayer == 0 && this.dialogOpen) {
                this.handOrder = 1;
                this.chooseCard((byte)3);
            }
            if (this.difficulty != (byte)0 || this.dialogOpen) {
                return true;
            }
        }
        return false;
    }
}
