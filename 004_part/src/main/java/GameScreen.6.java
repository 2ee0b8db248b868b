/*
 * Animates the pile and deck sliding back to their rest positions at the end of a hand, resolves
 * the draws, deals and skips that played cards cause, and packs rules, settings and a full game
 * snapshot into Shared.buffer at fixed offsets. It also holds hand-sorting and text-wrapping
 * helpers. resolvePlayedCards fills pendingAction, pendingDeals, pendingDraws and targetPlayer,
 * and applyPendingAction consumes them when updateSlide finishes its slide. Each save method
 * writes blocks that begin with the marker byte 31 into the one static Shared.buffer, so their
 * offset ranges must stay apart.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas.
public final class GameScreen extends BaseCanvas implements Runnable {
    /**
     * Read once when the canvas is built; drawPanel clamps the marker against it.
     */
    final int screenHeight = getHeight();
    String titleText;
    /**
     * Read once when the canvas is built; splitLines wraps text to this width less cellWidth.
     */
    final int screenWidth = getWidth();
    /**
     * updateSlide sets it to 2 when a slide ends, and resolvePlayedCards defers draws while it is
     * 4; saveGame stores it as one byte.
     */
    short state;
    boolean extraTurn;
    byte selection;
    /**
     * Static, so it holds across instances; drawPanel uses it to choose fillTinted over a plain
     * black fill.
     */
    static boolean effectsOn = true;
    boolean needsLayout;
    /**
     * Row 3 holds panel sizes: entry 14 is the marker margin and entry 13 the height offset of the
     * bottom sprite.
     */
    short[][] metrics;
    boolean dialogsOn;
    boolean paused;
    boolean interfaceOn;
    /**
     * Layout selector: 0 moves the pile and deck separately, and any other value keeps the pile
     * one cell plus margin left of the deck.
     */
    byte bgIndex;
    byte dealer;
    byte startCell;
    boolean needsRedraw;
    boolean closeDialogShown;
    boolean fourKingsRule;
    boolean loaded;
    byte suitChoice;
    byte actionCount;
    byte suitCardRank;
    boolean animating;
    byte[] handOrder;
    Graphics offscreenGraphics;
    static GameScreen instance;
    byte closingPlayer;
    byte baseLevel;
    byte aiBonus;
    byte playerOption;
    Image spriteSheet;
    byte margin;
    static int bufferSize;
    byte leftPicture;
    byte rightPicture;
    /**
     * Card table indexed [row][card id], with ids 1..36 and 0 used as an empty slot. Row 0 is
     * per-card location (5 is cleared at slide start), row 1 is the number of cards the card makes
     * its recipient receive, rows 2 and 3 are flags, row 6 is a value subtracted into
     * stackedValue, and rows 7 and 8 are grouping keys.
     */
    byte[][] cardState;
    boolean turnPassed;
    /**
     * 16.16 fixed-point factors, so 65536 stands for 1.0 and a product is shifted right by 16.
     */
    static int[] scaleTable;
    /**
     * Entries may be null; saveGame skips null entries, counts removed ones and records the owner
     * of the rest.
     */
    PlacedCard[] effects;
    BitmapFont font;
    Player[] players;
    byte localPlayers;
    byte stackedValue;
    byte playerCount;
    byte lastPlayed;
    byte pendingCard;
    byte cardsThisTurn;
    byte fannedCards;
    boolean turnHeld;
    /**
     * Card ids, with the top of the pile in the last slot.
     */
    byte[] pile;
    byte lastLandedIndex;
    /**
     * Saved as a square table, scores.length rows by scores.length columns.
     */
    short[][] scores;
    boolean cardPlayed;
    byte chosenSuit;
    byte chosenValue;
    short pileHomeX;
    short deckHomeX;
    byte spriteSpeed;
    /**
     * Compared against players.length - 1 to detect the last player.
     */
    byte currentPlayer;
    String[] messageLines;
    byte opponentSide;
    byte gameMode;
    byte pendingAction;
    /**
     * Deals owed to targetPlayer when findCardFor found no card; applyPendingAction retries and
     * then zeroes it.
     */
    byte pendingDeals;
    /**
     * Draws counted instead of made while state is 4; applyPendingAction performs and clears them.
     */
    byte pendingDraws;
    /**
     * 0 when idle, 1 to start a slide, 2 to 5 for the pile phase and 6 upward for the deck phase.
     */
    byte slideStep;
    /**
     * -1 when no player is targeted; applyPendingAction resets it to -1.
     */
    byte targetPlayer;
    static boolean vibrationEnabled;
    short cellWidth;
    short pileX;
    short deckX;

    // Steps the hand slide animation; scaleTable values are 16.16 fixed-point factors.
    private void updateSlide() {
        // Runs only for steps 2 to 5, so a call that finds step 1 leaves it alone until the switch
        // below sets it to 2. At step 5 this block and the next both run, so the count goes from 5
        // to 7 in one call.
        if (slideStep > 1 && slideStep < 6) {
            slideStep++;
            if (bgIndex != 0) {
                if (pileX > deckX - cellWidth - margin) {
                    // scaleTable entries are 16.16 fixed point, so a factor of 65536 moves the
                    // full distance. pileX is clamped at the footer line when it would pass
                    // it.
                    pileX -= (short) ((deckX - cellWidth - margin) * scaleTable[4] >> 16);
                } else {
                    pileX = (short) (deckX - cellWidth - margin);
                }
            }
        }
        // Each call from step 6 onward adds one, and the deck moves right only while it is still
        // left of deckHomeX.
        if (slideStep >= 6) {
            slideStep++;
            if (deckX < deckHomeX) {
                if (bgIndex == 0) {
                    // The factor is indexed by 18 - slideStep, so it changes as the step count
                    // rises. The hand eases toward deckHomeX.
                    deckX += (short) (Math.abs(deckHomeX - deckX) * scaleTable[18 - slideStep] >> 16);
                } else {
                    // In nonzero layouts the pile is pulled along so it stays one cell plus margin
                    // left of the deck.
                    deckX += (short) ((deckX - cellWidth - margin) * scaleTable[12] >> 16);
                    pileX = (short) (deckX - cellWidth - margin);
                }
            }
        }
        // Checkpoints: step 1 resets the hand, step 7 snaps the pile home in layout 0, step 18
        // finishes unless there are two or more local players, and step 25 always finishes; any
        // other step returns and leaves the slide running.
        finish: {
            checkPlayers: {
                switch (slideStep) {
                    case 1:
                        // Every slot except the last is zeroed, so only the top card stays on the
                        // pile.
                        for (byte i = 0; i < pile.length - 1; i++) {
                            pile[i] = 0;
                        }
                        for (byte i = 0; i < players.length; i++) {
                            players[i].count = 0;
                        }
                        // Index 0 is skipped because it is the empty id, and the top pile card
                        // keeps its row-0 value 5.
                        for (byte i = 1; i < cardState[0].length; i++) {
                            if (cardState[0][i] == 5 && i != pile[pile.length - 1]) {
                                cardState[0][i] = 0;
                            }
                        }
                        slideStep = 2;
                        fannedCards = 1;
                        // The cellWidth and margin are removed first. In layout 0 deckX is then reset
                        // to pileHomeX anyway.
                        deckX -= (short) (cellWidth + margin);
                        if (bgIndex == 0) {
                            // In layout 0 the pile starts four cells off the left edge and the
                            // deck starts at the pile's rest position.
                            pileX = (short) (-cellWidth * 4);
                            deckX = pileHomeX;
                        }
                        refreshState();
                        // With zero local players the break runs on: the step is 2, not 7, and 0
                        // is below 2, so control reaches the finishing code and the whole slide
                        // completes in this one call.
                        if (localPlayers >= 1) {
                            return;
                        }
                        break;
                    case 7:
                        break;
                    case 18:
                        break checkPlayers;
                    case 25:
                        break finish;
                    default:
                        return;
                }
                if (slideStep == 7) {
                    if (bgIndex == 0) {
                        pileX = pileHomeX;
                        return;
                    }
                    return;
                }
            }
            if (localPlayers >= 2) {
                return;
            }
        }
        // Final snap: the deck goes to its rest position, the pile goes to pileHomeX in layout 0
        // or one cell plus margin left of the deck otherwise. The deferred action is then applied
        // before slideStep returns to 0 and state to 2.
        deckX = deckHomeX;
        if (bgIndex == 0) {
            pileX = pileHomeX;
        } else {
            pileX = (short) (deckX - cellWidth - margin);
        }
        applyPendingAction();
        slideStep = 0;
        state = 2;
    }

    private void applyPendingAction() {
        // While a player is closing, stackedValue is rebuilt from the pile top down. The old value
        // is the number of cards to visit, and the walk stops at the first card whose row-6 value
        // is 0. For example, an old value of 2 with top row-6 values 3 and 2 gives 0 - 3 - 2 = -5.
        if (closingPlayer != -1) {
            byte remaining = this.stackedValue;
            this.stackedValue = 0;
            for (byte i = (byte) (pile.length - 1); i >= 0 && cardState[6][pile[i]] != 0 && remaining > 0; i--) {
                remaining--;
                this.stackedValue -= cardState[6][pile[i]];
            }
        }
        if (pendingAction == 1) {
            // Deals stop at the first findCardFor result of -1 even if pendingDeals is not used
            // up.
            for (byte i = 0; i < pendingDeals; i++) {
                byte card;
                if ((card = findCardFor(this.targetPlayer)) == -1) {
                    break;
                }
                giveCard(true, card, this.targetPlayer);
            }
            for (byte i = 0; i < pendingDraws; i++) {
                // Before every draw except the last, pendingCard is zeroed when the current player
                // is the last in the players array.
                if (i + 1 < pendingDraws && currentPlayer == players.length - 1) {
                    pendingCard = 0;
                }
                drawFromDeck();
            }
            // Both counters are cleared so a later call does not repeat the deals or draws.
            pendingDeals = 0;
            pendingDraws = 0;
            if (closingPlayer > -1) {
                continueComputerTurn();
            }
            // A human turn starts for the target only when closingPlayer is -1, no pending
            // effect and the game is still running. If the round is over, the target is cleared
            // and the method returns.
            if (closingPlayer == -1 && suitChoice == 0 && !closeDialogShown) {
                if (checkRoundOver()) {
                    this.targetPlayer = -1;
                    return;
                }
                players[this.targetPlayer].startTurn();
            }
        }
        // Action 2 gives at most one card, with false as giveCard's first argument, and marks the
        // target to be skipped.
        if (pendingAction == 2) {
            byte card;
            if ((card = findCardFor(this.targetPlayer)) != -1) {
                giveCard(false, card, this.targetPlayer);
            }
            players[this.targetPlayer].skipped = true;
        }
        // Action 3 gives one card with true and does not skip; player 0's hand is refreshed only
        // when player 0 is both target and current player.
        if (pendingAction == 3) {
            byte card;
            if ((card = findCardFor(this.targetPlayer)) != -1) {
                giveCard(true, card, this.targetPlayer);
            }
            if (this.targetPlayer == 0 && currentPlayer == 0) {
                players[0].refreshHand();
            }
        }
        // Action 4 works like action 2, but if the top pile card has the row-3 flag it adds one
        // draw and clears the skip again.
        if (pendingAction == 4) {
            byte card;
            if ((card = findCardFor(this.targetPlayer)) != -1) {
                giveCard(false, card, this.targetPlayer);
            }
            players[this.targetPlayer].skipped = true;
            if (cardState[3][pile[pile.length - 1]] == 1) {
                // If messageLines was null before the draw it is set back to null afterwards, so
                // the draw leaves no message.
                boolean hadNoMessage = messageLines == null;
                drawFromDeck();
                if (hadNoMessage) {
                    messageLines = null;
                }
                players[this.targetPlayer].skipped = false;
            }
        }
        this.targetPlayer = -1;
    }

    /**
     * resolvePlayedCards looks at the run of same-group cards just placed on top of the pile and
     * either draws for them or deals cards to the next player. While state is 4 it stores the
     * draws in pendingDraws instead.
     */
    private void resolvePlayedCards() {
        cardPlayed = false;
        // cardPlayed is cleared even when nothing was played this turn.
        if (cardsThisTurn == 0) {
            return;
        }
        pendingCard = -1;
        // The number of cards played becomes the starting stackedValue, which applyPendingAction
        // later walks when a player is closing.
        stackedValue = cardsThisTurn;
        byte top = (byte) (pile.length - 1);
        // The draw path runs when the top card makes its recipient receive no cards and is not a
        // row-7 group 8 card while card 35 has its row-2 flag set; every other case takes the deal
        // path.
        if (cardState[1][pile[top]] == 0 && (cardState[7][pile[top]] != 8 || cardState[2][35] != 1)) {
            if (cardState[2][pile[top]] != 0) {
                // Walks down from the top over cards of the same row-7 group, taking at most
                // cardsThisTurn of them. Three matching cards with cardsThisTurn 3 give three
                // draws, or add 3 to pendingDraws in state 4.
                for (byte i = top; cardState[7][pile[top]] == cardState[7][pile[i]] && top - i < cardsThisTurn; i--) {
                    if (closingPlayer == -1) {
                        // In state 4 draws are counted for later instead of drawn immediately.
                        if (state == 4) {
                            pendingDraws++;
                        } else {
                            // When the card below is still part of the run and the current player
                            // is last, pendingCard is set to this card before the draw.
                            if (cardState[7][pile[top]] == cardState[7][pile[i - 1]] && top - (i - 1) < cardsThisTurn && currentPlayer == players.length - 1) {
                                pendingCard = pile[i];
                            }
                            drawFromDeck();
                        }
                    }
                }
            }
        } else {
            // Each card in the same bounded run gives its row-1 count of cards to the recipient.
            // When findCardFor returns -1, the deal is deferred by setting targetPlayer and adding
            // to pendingDeals.
            for (byte i = top; cardState[7][pile[top]] == cardState[7][pile[i]] && top - i < cardsThisTurn; i--) {
                for (byte j = 0; j < cardState[1][pile[i]]; j++) {
                    pendingAction = 1;
                    // The recipient is the player after closingPlayer, wrapping to 0, or the
                    // current player when closingPlayer is -1.
                    byte recipient = (byte) (closingPlayer > -1 ? closingPlayer + 1 < players.length ? closingPlayer + 1 : 0 : currentPlayer);
                    byte card;
                    if ((card = findCardFor(recipient)) != -1) {
                        giveCard(true, card, recipient);
                    } else {
                        if (targetPlayer != recipient) {
                            targetPlayer = recipient;
                        }
                        pendingDeals++;
                    }
                }
                // A row-1 value of 5 stops resolution after that card: one draw is made or
                // deferred, the counter is reset and the rest of the run is not processed.
                if (cardState[1][pile[i]] == 5) {
                    if (closingPlayer == -1) {
                        if (state == 4) {
                            pendingDraws++;
                        } else {
                            drawFromDeck();
                        }
                    }
                    cardsThisTurn = 0;
                    return;
                }
            }
            // After the run, a top card with the row-2 flag adds one more draw, but only while
            // nobody is closing.
            if (cardState[2][pile[top]] != 0 && closingPlayer == -1) {
                drawFromDeck();
            }
        }
        // Resetting the count makes the next call return early until more cards are played.
        cardsThisTurn = 0;
        if (state == 4) {
            return;
        }
    }

    // Record blocks in the shared buffer start with the marker value 31.
    public final void saveRules() {
        // The marker goes at 260, the rule flag at 261, and the card groups from 262 onward;
        // writeCardGroups never touches 261, so the order of these writes does not matter.
        Shared.buffer[260] = 31;
        writeCardGroups((short) 262);
        Shared.buffer[261] = (byte) (fourKingsRule ? 1 : 0);
    }

    // Writes rows 1..6 of the card table grouped by value, each group ended by -1; returns the next free offset.
    private short writeCardGroups(short offset) {
        // Indexed by card id; slot 0 exists but is never checked because the scan starts at id 1.
        boolean[] pending = new boolean[37];
        // Each of rows 1..6 is written as 31, -1, and then one group per distinct nonzero value:
        // the value, its card ids and -1. Row values card3=2, card7=2 and card9=1 give
        // 31,-1,2,3,7,-1,1,9,-1. Cards whose value is 0 are left out.
        for (byte row = 1; row < 7; row++) {
            for (byte card = 0; card < pending.length; card++) {
                pending[card] = true;
            }
            Shared.buffer[offset] = 31;
            short next = (short) (offset + 1);
            Shared.buffer[next] = -1;
            offset = (short) (next + 1);
            for (byte card = 1; card < 37; card++) {
                if (pending[card] && cardState[row][card] == 0) {
                    pending[card] = false;
                }
                if (pending[card] && cardState[row][card] != 0) {
                    byte value = cardState[row][card];
                    Shared.buffer[offset] = value;
                    short pos = (short) (offset + 1);
                    // The scan starts at the current card, so that card is written first and every
                    // later card with the same value joins its group and is marked done.
                    for (byte other = card; other < 37; other++) {
                        if (pending[other] && cardState[row][other] == value) {
                            pending[other] = false;
                            Shared.buffer[pos] = other;
                            pos++;
                        }
                    }
                    Shared.buffer[pos] = -1;
                    offset = (short) (pos + 1);
                }
            }
        }
        // A closing 31 follows the last row; the returned offset is the byte after it.
        Shared.buffer[offset] = 31;
        return (short) (offset + 1);
    }

    private void savePlayerOption() {
        // The option block is marker 31 at 370 followed by the option at 371.
        Shared.buffer[370] = 31;
        Shared.buffer[371] = playerOption;
    }

    public final void saveSettings() {
        // The settings block holds the marker at 360, the dialogs flag at 361, the packed
        // background at 362 and vibration at 363.
        Shared.buffer[360] = 31;
        Shared.buffer[361] = (byte) (dialogsOn ? 1 : 0);
        // interfaceOn is packed into the background byte by adding 50. Background 1 with
        // interfaceOn set is stored as 51, and with it off as 1.
        Shared.buffer[362] = (byte) (bgIndex + (interfaceOn ? 50 : 0));
        Shared.buffer[363] = (byte) (vibrationEnabled ? 1 : 0);
        // Ratings are written from 411, just past the snapshot bytes that saveGame ends at 410.
        saveRatings(Shared.buffer, 411);
    }

    private void saveGame(byte kind) {
        // Only kind 2 writes a snapshot; any other kind returns without writing.
        if (kind == 2) {
            short pos = 120;
            byte removedCount = 0;
            byte[] cardOwners = new byte[37];
            for (byte i = 0; i < cardOwners.length; i++) {
                cardOwners[i] = 0;
            }
            // Live effects record owner + 1 per card type, so 0 means no effect owns the card;
            // owner 0 is stored as 1.
            for (byte i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    if (effects[i].removed) {
                        removedCount++;
                    } else {
                        cardOwners[effects[i].cardType] = (byte) (effects[i].owner + 1);
                    }
                }
            }
            // Cards 1..36 fill offsets 120..155. Each byte is the effect owner + 1 when there is
            // one, otherwise the card's row-0 value.
            byte card = 1;
            for (; pos < bufferSize; pos++) {
                if (cardOwners[card] != 0) {
                    Shared.buffer[pos] = cardOwners[card];
                } else {
                    Shared.buffer[pos] = cardState[0][card];
                }
                if (++card == 37) {
                    break;
                }
            }
            // The card groups start at 160, after the 36 card bytes.
            writeCardGroups((short) 160);
            // Single-byte fields are laid out at fixed offsets 16..110. Cases that write several
            // bytes move offset forward themselves, so the loop resumes after their block.
            for (short offset = 16; offset < bufferSize; offset++) {
                switch (offset) {
                    case 16:
                        Shared.buffer[offset] = 31;
                        break;
                    case 17:
                        Shared.buffer[offset] = playerOption;
                        break;
                    case 18:
                        Shared.buffer[offset] = dealer;
                        break;
                    case 19:
                        Shared.buffer[offset] = (byte) state;
                        break;
                    case 20:
                        Shared.buffer[offset] = currentPlayer;
                        break;
                    case 21:
                        Shared.buffer[offset] = startCell;
                        break;
                    case 22:
                        Shared.buffer[offset] = gameMode;
                        break;
                    case 23:
                        Shared.buffer[offset] = (byte) (turnPassed ? 1 : 0);
                        break;
                    case 24:
                        Shared.buffer[offset] = spriteSpeed;
                        break;
                    case 25:
                        Shared.buffer[offset] = lastLandedIndex;
                        break;
                    case 26:
                        Shared.buffer[offset] = (byte) (turnHeld ? 1 : 0);
                        break;
                    case 27:
                        Shared.buffer[offset] = (byte) (extraTurn ? 1 : 0);
                        break;
                    case 28:
                        Shared.buffer[offset] = (byte) (closeDialogShown ? 1 : 0);
                        break;
                    case 29:
                        Shared.buffer[offset] = suitChoice;
                        break;
                    case 30:
                        Shared.buffer[offset] = suitCardRank;
                        break;
                    case 31:
                        Shared.buffer[offset] = actionCount;
                        break;
                    case 32:
                        Shared.buffer[offset] = cardsThisTurn;
                        break;
                    case 33:
                        // Removed effects are added to fannedCards so the saved count includes
                        // them.
                        Shared.buffer[offset] = (byte) (fannedCards + removedCount);
                        break;
                    case 35:
                        {
                            byte i = 0;
                            // The pile is copied from offset 35 onward. offset is left at the next
                            // offset after the last pile byte.
                            for (; offset < bufferSize && i < pile.length; offset++, i++) {
                                Shared.buffer[offset] = pile[i];
                            }
                            break;
                        }
                    case 50:
                        // Four 4-byte slots from 50 to 65 hold count, state, skipped and active. A
                        // player who owns a live, unrevealed effect has state saved as 1, and
                        // slots beyond players.length are left unwritten but still stepped over.
                        for (byte p = 0; p < 4; p++) {
                            if (p < players.length) {
                                Shared.buffer[offset] = players[p].count;
                                Shared.buffer[offset + 1] = players[p].state;
                                for (byte i = 0; i < effects.length; i++) {
                                    if (effects[i] != null && !effects[i].removed && effects[i].owner == p && !effects[i].revealed) {
                                        Shared.buffer[offset + 1] = 1;
                                    }
                                }
                                Shared.buffer[offset + 2] = (byte) (players[p].skipped ? 1 : 0);
                                Shared.buffer[offset + 3] = (byte) (players[p].active ? 1 : 0);
                            }
                            offset += 4;
                        }
                        break;
                    case 70:
                        Shared.buffer[offset + 0] = players[0].homeX;
                        Shared.buffer[offset + 1] = players[0].homeY;
                        Shared.buffer[offset + 2] = players[0].homeDir;
                        // There is no break here, so execution falls through into case 75 with offset
                        // already moved forward.
                        offset += 4;
                    case 75:
                        Shared.buffer[offset] = baseLevel;
                        break;
                    case 79:
                        Shared.buffer[offset] = chosenSuit;
                        break;
                    case 80:
                        Shared.buffer[offset] = chosenValue;
                        break;
                    case 81:
                        Shared.buffer[offset] = (byte) (fourKingsRule ? 1 : 0);
                        break;
                    case 85:
                        // Scores above 120 are reduced by 119 until they reach at most 120, except
                        // in row 3, where the value is only cast. For example, 250 gives 131 and
                        // then 12.
                        for (byte row = 0; row < scores.length; row++) {
                            for (byte col = 0; col < scores.length; col++) {
                                // The inner loop also runs to scores.length, so the table is written
                                // as a square, row by row, one byte per cell starting at 85.
                                if (scores[row][col] > 120 && row != 3) {
                                    short value;
                                    for (value = scores[row][col]; value > 120; value = (short) (value - 120 + 1)) {}
                                    Shared.buffer[offset] = (byte) value;
                                } else {
                                    Shared.buffer[offset] = (byte) scores[row][col];
                                }
                                offset++;
                            }
                        }
                        break;
                    case 105:
                        Shared.buffer[offset] = pendingDeals;
                        break;
                    case 106:
                        Shared.buffer[offset] = pendingDraws;
                        break;
                    case 107:
                        Shared.buffer[offset] = targetPlayer;
                        break;
                    case 108:
                        Shared.buffer[offset] = slideStep;
                        break;
                    case 109:
                        Shared.buffer[offset] = pendingAction;
                        break;
                    case 110:
                        Shared.buffer[offset] = (byte) (deckHomeX != deckX ? 1 : 0);
                        break;
                    default:
                        break;
                }
                // The first block ends once offset reaches 115.
                if (offset >= 115) {
                    break;
                }
            }
            // The second block covers 380..395, and offsets with no case are left unwritten.
            for (short offset = 380; offset < bufferSize; offset++) {
                switch (offset) {
                    case 380:
                        Shared.buffer[offset] = pendingCard;
                        break;
                    case 381:
                        Shared.buffer[offset] = (byte) (needsRedraw ? 1 : 0);
                        break;
                    case 382:
                        Shared.buffer[offset] = lastPlayed;
                        break;
                    case 383:
                        Shared.buffer[offset] = lastPlayed;
                        break;
                    case 384:
                        Shared.buffer[offset] = (byte) (cardPlayed ? 1 : 0);
                        break;
                    case 385:
                        Shared.buffer[offset] = (byte) (needsLayout ? 1 : 0);
                        break;
                    case 388:
                        Shared.buffer[offset] = leftPicture;
                        break;
                    case 389:
                        Shared.buffer[offset] = rightPicture;
                        break;
                    case 390:
                        Shared.buffer[offset] = stackedValue;
                        break;
                    case 392:
                        Shared.buffer[offset] = aiBonus;
                        break;
                    case 393:
                        Shared.buffer[offset] = opponentSide;
                        break;
                    default:
                        break;
                }
                if (offset >= 395) {
                    break;
                }
            }
            // playerCount and the four handOrder bytes fill 406..410.
            for (short offset = 406; offset < bufferSize; offset++) {
                switch (offset) {
                    case 406:
                        Shared.buffer[offset] = playerCount;
                        break;
                    case 407:
                        Shared.buffer[offset] = handOrder[0];
                        break;
                    case 408:
                        Shared.buffer[offset] = handOrder[1];
                        break;
                    case 409:
                        Shared.buffer[offset] = handOrder[2];
                        break;
                    case 410:
                        Shared.buffer[offset] = handOrder[3];
                        break;
                    default:
                        break;
                }
                // The score block ends at offset 410. Settings start at 411, where saveRatings is
                // given that offset.
                if (offset == 410) {
                    return;
                }
            }
            return;
        }
    }

    public final void drawPanel(boolean showMarker, short x, short y, short height, short markerY, Graphics graphics) {
        // The clip is set to the panel rectangle before the fill and the sprites.
        short width = scrollBarWidth();
        graphics.setClip(x, y, width, height);
        // markerY is clamped to between metrics[3][14] and screenHeight minus twice that value.
        if (markerY < metrics[3][14]) {
            markerY = metrics[3][14];
        }
        if (markerY > screenHeight - metrics[3][14] * 2) {
            markerY = (short) (screenHeight - metrics[3][14] * 2);
        }
        if (effectsOn) {
            // With effects on, fillTinted draws the background with arguments 0 and 75; otherwise
            // a plain black fillRect is used.
            fillTinted(graphics, x, y, width, height, 0, 75);
        } else {
            graphics.setColor(0);
            graphics.fillRect(x, y, width, height);
        }
        // Sprite 13 is drawn at the bottom, raised by metrics[3][13], and sprite 14 at the top,
        // both one pixel in from x. Sprite 6 is drawn at the clamped markerY only when showMarker
        // is set.
        drawImageUnclipped((short) (x + 1), (short) (y + height - metrics[3][13]), (byte) 13, spriteSheet, metrics, graphics);
        drawImageUnclipped((short) (x + 1), y, (byte) 14, spriteSheet, metrics, graphics);
        if (showMarker) {
            drawImageUnclipped((short) (x + 1), markerY, (byte) 6, spriteSheet, metrics, graphics);
        }
    }

    private void requestRefresh() {
        // Both flags are set together, and saveGame stores each of them.
        needsRedraw = true;
        needsLayout = true;
    }

    /**
     * Ascending bubble sort done in place. It always makes length - 1 full passes, and equal
     * values keep their order because it swaps only when one value is strictly greater.
     */
    public static void sortBytes(byte[] values) {
        for (byte i = 0; i < values.length - 1; i++) {
            for (byte j = 0; j < values.length - 1; j++) {
                if (values[j] > values[j + 1]) {
                    byte tmp = values[j];
                    values[j] = values[j + 1];
                    values[j + 1] = tmp;
                }
            }
        }
    }

    // Sorts card ids by their group in row 7 of the card table.
    public final void sortByGroup(byte[] cards) {
        // Same bubble sort, keyed on each card's row-7 group; cards of equal group keep their
        // relative order.
        for (byte i = 0; i < cards.length - 1; i++) {
            for (byte j = 0; j < cards.length - 1; j++) {
                if (cardState[7][cards[j]] > cardState[7][cards[j + 1]]) {
                    byte tmp = cards[j];
                    cards[j] = cards[j + 1];
                    cards[j + 1] = tmp;
                }
            }
        }
    }

    public final void arrangeHand(byte[] cards, byte order) {
        // Only nonzero cards are marked available to findMatch.
        boolean[] available = new boolean[cards.length];
        // first becomes the index of the first nonzero card (cards.length when there is none).
        // Only cards from there on are sorted, and leading zeros stay in place.
        byte first = (byte) cards.length;
        for (byte i = 0; i < cards.length; i++) {
            if (cards[i] == 0) {
                available[i] = false;
            } else {
                if (first > i) {
                    first = i;
                }
                available[i] = true;
            }
        }
        // Holds only the part of the hand from first to the end, in the order the passes find its
        // cards.
        byte[] sorted = new byte[cards.length - first];
        byte filled = 0;
        byte runLength = 0;
        int primary = 0;
        int secondary = 0;
        byte pass = 0;
        // There are ten passes, each with its own (primary, secondary) key for findMatch. Order 1
        // swaps the keys of passes 1 and 6 (1 and 9) and of passes 2 and 7 (2 and 5). A match
        // appends the card and repeats the same pass, so one pass can collect a run of several
        // cards.
        while (pass < 10) {
            switch (pass) {
                case 0:
                    primary = 8;
                    secondary = 4;
                    break;
                case 1:
                    if (order == 1) {
                        primary = 1;
                        secondary = 0;
                        break;
                    }
                    primary = 9;
                    secondary = 0;
                    break;
                case 2:
                    if (order == 1) {
                        primary = 2;
                        secondary = 0;
                        break;
                    }
                    primary = 5;
                    secondary = 0;
                    break;
                case 3:
                    primary = 7;
                    secondary = 0;
                    break;
                case 4:
                    primary = 8;
                    secondary = 0;
                    break;
                case 5:
                    primary = 3;
                    secondary = 0;
                    break;
                case 6:
                    if (order == 1) {
                        primary = 9;
                        secondary = 0;
                        break;
                    }
                    primary = 1;
                    secondary = 0;
                    break;
                case 7:
                    if (order == 1) {
                        primary = 5;
                        secondary = 0;
                        break;
                    }
                    primary = 2;
                    secondary = 0;
                    break;
                case 8:
                    primary = 4;
                    secondary = 0;
                    break;
                case 9:
                    primary = 6;
                    secondary = 0;
                    break;
                default:
                    break;
            }
            byte found;
            if ((found = findMatch(cards, available, first, (byte) primary, (byte) secondary)) != -1) {
                available[found] = false;
                sorted[filled] = cards[found];
                filled++;
                runLength++;
                continue;
            }
            // Move the run just collected to the front of the sorted cards.
            if (runLength > 1 && pass != 8 && pass != 9 && filled != runLength) {
                byte[] run = new byte[runLength];
                for (byte i = runLength; i > 0; i--) {
                    run[i - 1] = sorted[filled - i];
                    sorted[filled - i] = 0;
                }
                for (byte i = 0; i < filled - runLength; i++) {
                    sorted[filled - 1 - i] = sorted[filled - 1 - i - runLength];
                }
                for (byte i = 0; i < runLength; i++) {
                    sorted[i] = run[i];
                }
            }
            runLength = 0;
            pass++;
        }
        // The sorted cards are copied back over the hand from first onward; the slots before first
        // are not changed.
        for (byte i = 0; i < sorted.length; i++) {
            cards[first + i] = sorted[i];
        }
        for (byte i = first; i < cards.length; i++) {
            // When a row-3 card matches the top pile card's row-8 group and the hand holds a card
            // of that group without the row-3 flag, it is moved to slot first, using slot first - 1
            // on the way. The cards in between shift up, and the method returns after the first
            // such move.
            if (cardState[3][cards[i]] == 1 && cardState[8][pile[pile.length - 1]] == cardState[8][cards[i]]) {
                for (byte j = first; j < cards.length; j++) {
                    if (cardState[8][cards[j]] == cardState[8][cards[i]] && cardState[3][cards[j]] != 1) {
                        cards[first - 1] = cards[i];
                        cards[i] = 0;
                        for (byte k = i; k >= first; k--) {
                            cards[k] = cards[k - 1];
                        }
                        cards[first - 1] = 0;
                        return;
                    }
                }
            }
        }
    }

    // Splits text at '#' and wraps each piece to the screen width.
    private String[] splitLines(String text) {
        // The temporary array holds text length times scaleTable[5], shifted down from 16.16,
        // wrapped lines; only the first count of them are returned.
        String[] lines = new String[text.length() * scaleTable[5] >> 16];
        String piece = "";
        byte count = 0;
        for (short i = 0; i < text.length(); i++) {
            // Characters build up until a '#' or the last character, and a final character is kept
            // unless it is '#'. So "AB#C" gives the pieces "AB" and "C".
            if (text.charAt(i) != '#' && i != text.length() - 1) {
                piece = new StringBuffer().append(piece).append(text.charAt(i)).toString();
            } else {
                if (text.charAt(i) != '#') {
                    piece = new StringBuffer().append(piece).append(text.charAt(i)).toString();
                }
                if (piece != "") {
                    // Each piece is wrapped to the screen width minus the cellWidth, and its lines
                    // are appended in order.
                    String[] wrapped = Shared.textWrapper.wrapText(piece, font, screenWidth - cellWidth, true);
                    for (byte j = 0; j < wrapped.length; j++) {
                        lines[count] = wrapped[j];
                        count++;
                    }
                    piece = "";
                }
            }
        }
        // The result is trimmed to the number of lines actually produced.
        String[] result = new String[count];
        for (byte i = 0; i < count; i++) {
            result[i] = lines[i];
        }
        return result;
    }
}
