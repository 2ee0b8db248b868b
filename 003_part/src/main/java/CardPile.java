/*
 * Keeps one player's hand of up to 36 card bytes, drives that player's turn, and draws the hand on
 * screen. The hand is stored right-aligned: the slots from topIndex to the end hold cards, zero
 * marks an empty slot, and topIndex == cards.length means the hand is empty. GameScreen adds cards
 * with pushCard and steps turns through autoPlay for active piles and autoAdvance or resolveWait
 * for inactive ones. Those paths pick a cursor card and remove it with playCursorCard, which calls
 * back into game.playCard, nextTurn and launchCard. The cardState rows are shared per-card tables,
 * and row 0 records which pile owns each card. paint lays the cards along the segment from
 * (startX, startY) to (endX, endY), while paintDetailed draws a scrolling touch grid whose height
 * comes from the static extraRows and smoothedValue.
 */
import javax.microedition.lcdui.Graphics;

public final class CardPile {
    /**
     * Shared by all piles. paintDetailed sets it to 0, 1 or 2, and smoothedValue multiplies it by
     * footerSpace to get its target height.
     */
    static byte extraRows = 0;
    byte[] backup;
    /**
     * Rises by one per pushCard and falls back to 5 once it passes 20. placeCard sets it to 0, and
     * evaluateAutoMove needs at least 2 before it tries any weighted choice.
     */
    byte idleTicks;
    /**
     * Index of the first occupied slot. Cards are added by decrementing it and removed by
     * incrementing it.
     */
    byte topIndex;
    private GameScreen game;
    /**
     * Set elsewhere to let smoothedValue take one step. smoothedValue clears it after stepping.
     */
    static boolean dirty;
    byte difficulty;
    /**
     * Card bytes indexed into the cardState rows. 0 is an empty slot.
     */
    byte[] cards;
    /**
     * Kept by hand in pushCard, playCursorCard and setCards, then reset by paint to cards.length -
     * topIndex.
     */
    byte cardCount;
    byte maxShown;
    /**
     * First slot of the visible window. paint treats 0 as unset and restarts the window at
     * topIndex.
     */
    byte scrollStart;
    byte scrollEnd;
    /**
     * Both are -1 when unset. paintDetailed sets them from pointer hit tests, and applyHover
     * consumes them.
     */
    byte hoverIndex;
    byte selectIndex;
    /**
     * Set by refreshCursor when no card can be played. While it is set, paint does not lift the
     * cursor card and processSelection passes the turn.
     */
    boolean skipped = false;
    byte lastCard;
    private byte columnIndex;
    /**
     * 10000 marks the value as not yet set, so the first smoothedValue call jumps straight to the
     * target instead of stepping.
     */
    static int displayValue = 10000;
    boolean active;
    short startX;
    /**
     * Horizontal pixel offset of a drag in progress over the touch grid, added on top of
     * scrollTween[0].
     */
    int scrollOffset;
    /**
     * Animation array built by Settings. Index 0 is read as the grid's current horizontal scroll
     * in pixels.
     */
    short[] scrollTween;
    /**
     * Pixel shift that centers a grid holding fewer cards than one row has columns.
     */
    int scrollPixels;
    byte cursor;
    /**
     * Set once the pile has asked for a card or played. The next processSelection or flushWait
     * call then advances the turn.
     */
    boolean waiting;
    short endX;
    short startY;
    short endY;
    /**
     * Card count seen by the last updateScroll call. -1 forces the first call to recompute the
     * centering shift.
     */
    short prevCount = -1;

    public CardPile(short startX, short startY, short endX, short endY, byte columnIndex, byte difficulty, GameScreen game) {
        // The capacity is fixed at 36 slots. Every index loop below is bounded by cards.length.
        cards = new byte[36];
        topIndex = (byte)this.cards.length;
        scrollStart = 0;
        scrollEnd = (byte)this.cards.length;
        hoverIndex = -1;
        selectIndex = -1;
        prevCount = -1;
        scrollPixels = 0;
        scrollTween = null;
        backup = null;
        scrollOffset = 0;
        idleTicks = 0;

        for (byte i = 0; i < cards.length; i++) {
            cards[i] = 0;
        }

        // The pile starts empty: topIndex points one past the last slot.
        topIndex = (byte)this.cards.length;
        this.difficulty = difficulty;
        lastCard = 0;
        waiting = false;
        this.columnIndex = columnIndex;
        cursor = 0;
        this.game = game;
        // Column 0 starts inactive when game.userPlays is set. Every other column starts active.
        this.active = this.columnIndex != 0 || !game.userPlays;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;

        if (this.columnIndex == 0) {
            // Column 0's segment is stretched right by half a cell. This runs before maxShown is
            // derived, so maxShown includes the extra length.
            this.endX += (game.cellWidth >> 1);
        }

        cardCount = 0;
        if (this.startX != this.endX) {
            // The run length is multiplied by scaleTable[6] and shifted right by 16, so this is a
            // 16.16 fixed-point product. maxShown is then used in paint as the cap on cards shown
            // for active piles without handsFaceUp.
            this.maxShown = (byte)((this.endX - this.startX) * GameScreen.scaleTable[6] >> 16);
        } else {
            // A vertical segment (startX == endX) takes its length from Y instead.
            this.maxShown = (byte)((this.endY - this.startY) * GameScreen.scaleTable[6] >> 16);
        }
    }

    public final void pushCard(byte card) {
        // cardCount and idleTicks change on both branches, including during the deal.
        cardCount++;
        idleTicks++;
        if (idleTicks > 20) {
            idleTicks = 5;
        }
        
        if (game.dealer == -1) {
            // Row 0 of cardState records which pile owns each card, stored as columnIndex + 1. The
            // value 0 means the card is in no pile.
            game.cardState[0][card] = (byte)(columnIndex + 1);
            // The new card goes in the slot just below the current top, so the occupied range
            // stays contiguous at the end of the array.
            topIndex--;
            // If the decrement left topIndex outside the array, topIndex is recomputed as the
            // first non-zero slot.
            if (topIndex < 0 || topIndex > cards.length) {
                topIndex = 0;
                while (topIndex < cards.length && cards[topIndex] == 0) {
                    topIndex++;
                }
            }
            cards[topIndex] = card;
            // The card under the cursor is remembered before sorting so the cursor can follow that
            // card to its new slot.
            if (cursor < cards.length) {
                byte cursorCard = cards[cursor];
                if (columnIndex == 0) {
                    if (game.userAutoPlay) {
                        game.sortByRank(cards);
                    } else {
                        // Only column 0 is reordered. With game.userAutoPlay set, sortByRank is applied
                        // instead of sortBytes.
                        GameScreen.sortBytes(cards);
                    }
                    // Searches from topIndex for the remembered card. For example, if card 12 sat
                    // at slot 34 and sorting moves it to 33, the cursor becomes 33.
                    byte pos = topIndex;
                    while (pos < cards.length) {
                        if (cards[pos] == cursorCard) {
                            cursor = pos;
                            break;
                        }
                        pos++;
                    }
                }
            } else if (game.closingPlayer <= 0 && game.cardState[3][game.history[game.history.length - 1]] == 1) {
                game.closingPlayer = -1;
            }
        } else {
            // This path has no bounds recovery, so pushing onto a full pile while dealer != -1
            // would index cards[-1].
            topIndex--;
            cards[topIndex] = card;
            // While dealing, the cursor stays on the newest card.
            cursor = topIndex;
        }
        // Inactive piles re-aim the cursor at a playable card after each added card.
        if (!active) {
            refreshCursor();
        }
        // Setting scrollStart to 0 makes paint rebuild the visible window from topIndex on its
        // next pass.
        scrollStart = 0;
        scrollEnd = (byte)cards.length;
    }

    public final void moveCursor(byte delta) {
        // Active piles only accept cursor moves in state 6. Inactive piles accept them in any
        // state.
        if (active && game.state != 6) {
            return;
        }
        // Moves wrap around. With topIndex 30, +1 from slot 35 lands on 30, and -1 from 30 lands
        // on 35.
        if (delta > 0) {
            if (cursor + delta < cards.length) {
                cursor += delta;
            } else {
                cursor = topIndex;
            }
        }
        if (delta < 0) {
            if (cursor + delta >= topIndex) {
                cursor += delta;
            } else {
                cursor = (byte)(cards.length - 1);
            }
        }
        // Clearing skipped lets paint lift the newly chosen card again.
        skipped = false;
    }

    /**
     * Returns 0 when the latest history card has no cardState row 4 flag or the pile is empty. It first
     * lets arrangeSequence reorder cards.
     */
    public final byte suggestMove() {
        if (game.cardState[4][game.history[game.history.length - 1]] == 0 || topIndex == cards.length) {
            return 0;
        }
        // arrangeSequence may reorder cards in place, so bestIndex refers to the order after that
        // call.
        game.arrangeSequence(cards, (byte)1);
        // bestIndex falls back to the last slot when no card can follow the latest history card.
        // Otherwise it ends as the lowest slot that can.
        byte bestIndex = (byte)(cards.length - 1);
        for (byte pass = 0; pass < 4; pass++) {
            byte pos = topIndex;
            while (pos < cards.length) {
                if (game.canPlayOn(game.history[game.history.length - 1], cards[pos])) {
                    if (pos < bestIndex) {
                        bestIndex = pos;
                    }
                    break;
                }
                pos++;
            }
        }
        // The choice is nudged by one when it would repeat the cardState row 8 value of the most recent
        // card and this pile is not the current player. Values of 2 or more step down, and lower
        // values step up.
        if (columnIndex == game.currentPlayer || game.cardState[8][cards[bestIndex]] != game.cardState[8][game.historyAt((byte)0)]) {
            return game.cardState[8][cards[bestIndex]];
        }
        return (byte)((game.cardState[8][cards[bestIndex]] >= 2) ? (game.cardState[8][cards[bestIndex]] - 1) : (game.cardState[8][cards[bestIndex]] + 1));
    }

    private void processSelection() {
        // An empty hand makes this pile the closing player.
        if (topIndex == cards.length) {
            game.closingPlayer = columnIndex;
            return;
        }
        if (active) {
            // Negative difficulty skips the search entirely and goes straight to playing the
            // cursor card.
            if (difficulty >= 0) {
                if (difficulty >= 1) {
                    boolean preferCurrent = false;
                    // The next player wraps to index 0 after the last one. When the next player is
                    // close to done (cardCount < 3) on difficulty 1, arrangeSequence is asked for
                    // the alternate ordering.
                    if (game.players[((columnIndex + 1 < game.players.length) ? (columnIndex + 1) : 0)].cardCount < 3 &&
                        difficulty == 1) {
                        preferCurrent = true;
                    }
                    game.arrangeSequence(cards, (byte)(preferCurrent ? 1 : 0));
                }
                // The first card that can follow the history becomes the cursor, then
                // evaluateAutoMove may move it. At the last slot with nothing playable,
                // evaluateAutoMove gets one more chance, since placeCard can swap in a playable
                // card.
                for (byte pos = topIndex; pos < cards.length; pos++) {
                    if (game.canPlayOn(game.history[game.history.length - 1], cards[pos])) {
                        cursor = pos;
                        evaluateAutoMove();
                        break;
                    }
                    if (pos == cards.length - 1 && evaluateAutoMove()) {
                        break;
                    }
                    if (pos != cards.length - 1) {
                        continue;
                    }
                    // Two calls with no playable card make a full pass. The first asks for a card
                    // through chooseCardToDraw and sets waiting, and the second calls nextTurn.
                    if (waiting) {
                        game.nextTurn();
                        lastCard = 0;
                        waiting = false;
                        return;
                    }
                    byte slot;
                    if ((slot = game.chooseCardToDraw(columnIndex)) != -1) {
                        game.launchCard(false, slot, columnIndex);
                    } else if (game.state == 4) {
                        game.actionType = 2;
                        game.drawTarget = columnIndex;
                        return;
                    }
                    waiting = true;
                    return;
                }
            }
        } else if (!game.canPlayOn(game.history[game.history.length - 1], cards[cursor])) {
            for (byte pos = topIndex; pos < cards.length; pos++) {
                if (game.canPlayOn(game.history[game.history.length - 1], cards[pos])) {
                    return;
                }
                if (pos != cards.length - 1) {
                    continue;
                }
                // Only with userAutoPlay does an inactive pile with no playable card ask for a
                // card or pass on its own. It uses chooser argument 10 instead of its column.
                if (game.userAutoPlay) {
                    if (waiting) {
                        game.nextTurn();
                        lastCard = 0;
                        waiting = false;
                        return;
                    }
                    byte slot;
                    if ((slot = game.chooseCardToDraw((byte)10)) != -1) {
                        game.launchCard(false, slot, columnIndex);
                    } else if (game.state == 4) {
                        game.actionType = 2;
                        game.drawTarget = columnIndex;
                        return;
                    }
                    waiting = true;
                }
                return;
            }
            return;
        }
        // waiting is set before the play, so the next call on this pile advances the turn unless
        // something clears it first.
        waiting = true;
        playCursorCard();
        // State 4 means playCursorCard deferred an action, so nothing more happens on this call.
        if (game.state == 4) {
            return;
        }
        // After column 0 plays on its own turn, the cursor is re-aimed. If nothing playable
        // remains, the turn passes straight away.
        if (columnIndex == 0 && game.currentPlayer == 0) {
            game.players[0].refreshCursor();
            if (skipped) {
                game.nextTurn();
                waiting = false;
                skipped = true;
            }
        }
    }

    public final void autoPlay() {
        // Only active piles are driven here. Inactive ones go through autoAdvance.
        if (!active) {
            return;
        }
        processSelection();
    }

    public final void autoAdvance() {
        if (active) {
            return;
        }
        // With at most one card left, this waits until every card still flying to player 0's hand
        // has landed, so the last play is not processed under a running animation.
        if (topIndex >= cards.length - 1) {
            for (byte z = 0; z < game.effects.length; z++) {
                if (game.effects[z] != null && game.effects[z].owner == 0 && !game.effects[z].toPile) {
                    return;
                }
            }
        }
        processSelection();
    }

    public final boolean isCursorAtTop() {
        if (cursor == topIndex) {
            return true;
        }
        return false;
    }

    /**
     * Swaps card (taken from whichever pile owns it, or from nowhere) with this pile's top card.
     * Both cardState row 0 and the other pile's array are updated so the ownership stays consistent.
     * card == -1 means the chooser found nothing, and non-playable cards are refused.
     */
    private void placeCard(byte card) {
        if (card == -1) {
            return;
        }
        if (!game.canPlayOn(game.history[game.history.length - 1], card)) {
            return;
        }
        // The displaced top card inherits the incoming card's owner. For example, card 7 held by
        // pile 2 (owner value 3) swapped onto column 0's top card 15 gives 15 owner 3, puts 15 in
        // pile 2's slot, and gives 7 owner 1.
        game.cardState[0][cards[topIndex]] = game.cardState[0][card];
        // Owner 0 means the card was in no pile, so there is no array to patch, and the displaced
        // card ends up owned by no pile.
        if (game.cardState[0][card] != 0) {
            for (byte pos = game.players[game.cardState[0][card] - 1].topIndex; pos < cards.length; pos++) {
                if (game.players[game.cardState[0][card] - 1].cards[pos] != card) {
                    continue;
                }
                game.players[game.cardState[0][card] - 1].cards[pos] = cards[topIndex];
                break;
            }
        }
        game.cardState[0][card] = (byte)(columnIndex + 1);
        cards[topIndex] = card;
        cursor = topIndex;
        // Each later branch of evaluateAutoMove requires idleTicks > 0, so zeroing it here stops
        // further swaps in the same call.
        idleTicks = 0;
        byte decoded;
        // findCard may return a better cursor position. -1 keeps the cursor on the placed card.
        if ((decoded = game.findCard(cards, null, topIndex, (game.cardState[3][3] == 1) ? (byte)3 : (byte)9, game.cardState[8][cards[cursor]])) != -1) {
            cursor = decoded;
        }
    }

    public final void reset() {
        scrollStart = 0;
        // Column 0 switches active according to game.userPlays, mirroring the constructor. Other
        // columns keep their active flag across a reset.
        if (game.userPlays && columnIndex == 0) {
            active = false;
        }
        if (!game.userPlays && columnIndex == 0) {
            active = true;
        }
        // Other fields such as scrollEnd, skipped and the geometry are left as they were.
        for (byte i = 0; i < cards.length; i++) {
            cards[i] = 0;
        }
        topIndex = (byte)this.cards.length;
        lastCard = 0;
        waiting = false;
        cursor = 0;
        cardCount = 0;
    }

    public final void pushState(short[][] buffer, short newStartX, short newStartY, short newEndX, short newEndY) {
        // Buffer rows 0 to 3 hold startX, endX, startY and endY, one column per pile, and row 4
        // holds the active flag. loadState reads back the same layout.
        buffer[0][columnIndex] = startX;
        buffer[1][columnIndex] = endX;
        buffer[2][columnIndex] = startY;
        buffer[3][columnIndex] = endY;
        startX = newStartX;
        endX = newEndX;
        startY = newStartY;
        endY = newEndY;
        if (active) {
            buffer[4][columnIndex] = 1;
        } else {
            buffer[4][columnIndex] = 0;
        }
        // While the new geometry is in use, the pile is drawn as inactive and sorted by rank, with
        // the cursor on its top card.
        active = false;
        cursor = topIndex;
        scrollStart = 0;
        game.sortByRank(cards);
    }

    public final short calcLeftOffset() {
        short offset = 0;
        // In the compact two-player layout, the result is the center of the fixed span paint uses
        // for handOrder[1]. With screenWidth 240 and cellWidth 32, handOrder 1 gives (120 + 208)
        // >> 1 = 164, the middle of 120..208. Other handOrder values leave 0.
        if (active && !game.handsFaceUp && game.bgIndex == 0 && game.playerCount == 2) {
            if (game.handOrder[1] == 1) {
                offset = (short)((game.screenWidth >> 1) + (game.screenWidth - game.cellWidth) >> 1);
            }
            if (game.handOrder[1] == 2) {
                offset = (short)((game.cellWidth >> 2) + (game.screenWidth >> 1) >> 1);
            }
        } else {
            // Otherwise it is the segment's midpoint less half a cell. startX 20, endX 100 and
            // cellWidth 16 give 60 - 8 = 52.
            offset = (short)((Math.abs(startX + endX) >> 1) - (game.cellWidth >> 1));
        }
        return offset;
    }

    public final short calcTopOffset() {
        // The vertical midpoint less half a cell height. The three-player compact case moves it up
        // by startY less a quarter cell width.
        short offset = (short)((Math.abs(startY + endY) >> 1) - (game.cellHeight >> 1));
        if (active && !game.handsFaceUp && game.bgIndex == 0 && game.playerCount == 3) {
            offset -= (startY - (game.cellWidth >> 2));
        }
        return offset;
    }

    public final boolean isCursorAtBottom() {
        if (cursor == cards.length - 1) {
            return true;
        }
        return false;
    }

    public final void flushWait() {
        // Only an inactive pile that has already asked for a card passes the turn here.
        if (active) {
            return;
        }
        if (waiting) {
            game.nextTurn();
            waiting = false;
        }
    }

    public final boolean isSingle() {
        if (topIndex == cards.length - 1) {
            return true;
        }
        return false;
    }

    /**
     * handsFaceUp chooses the direction. Applying this twice with opposite handsFaceUp values restores the
     * ends. The side piles (left, top, right) get a half-cell offset and are stretched or shrunk
     * along their own axis by a quarter screen minus one cell.
     */
    public final void shiftEnds() {
        // Example: with screenHeight 320 and cellWidth 32 the stretch is 80 - 32 = 48. A vertical
        // side pile grows by 96 pixels when handsFaceUp is true and shrinks by 96 when it is
        // false.
        byte direction = (byte)(game.handsFaceUp ? 1 : -1);
        if ((game.playerCount == 3 && columnIndex == 1) || (game.playerCount == 4 && columnIndex == 1)) {
            startX += direction * (game.cellWidth >> 1);
            endX = startX;
            startY -= direction * ((game.screenHeight >> 2) - game.cellWidth);
            endY += direction * ((game.screenHeight >> 2) - game.cellWidth);
        }
        if ((game.playerCount == 2 && columnIndex == 1) || (game.playerCount == 4 && columnIndex == 2)) {
            startY += direction * (game.cellHeight >> 1);
            endY = startY;
            startX -= direction * ((game.screenWidth >> 2) - game.cellHeight);
            endX += direction * ((game.screenWidth >> 2) - game.cellHeight);
        }
        if ((game.playerCount == 3 && columnIndex == 2) || (game.playerCount == 4 && columnIndex == 3)) {
            startX -= direction * (game.cellWidth >> 1);
            endX = startX;
            startY -= direction * ((game.screenHeight >> 2) - game.cellWidth);
            endY += direction * ((game.screenHeight >> 2) - game.cellWidth);
        }
    }

    public final byte drawLabel(Graphics graphics, short x, short y) {
        byte cardValue = 0;
        int offset = 0;
        // The cursor card's cardState row 5 value is read only when the hand has cards.
        if (topIndex < cards.length) {
            cardValue = game.cardState[5][cards[cursor]];
        }
        short total = totalValue();
        byte highlight = 0;
        // The returned value is nonzero only for the hand shown as shownHand. The caller gets 0
        // otherwise.
        if (cardValue != 0 && columnIndex == game.shownHand && topIndex < cards.length) {
            highlight = cardValue;
        }
        // The clip is reset to the full screen so an earlier clip cannot cut off the total.
        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. Subtracting half the font height centers the
        // text on startY + y.
        game.font.drawString(graphics, total + "", x, startY + y - (game.font.getHeight() >> 1) - (0), 20);
        return highlight;
    }

    /**
     * Removes the cursor card. It shifts the cards above it down by one to keep the occupied range
     * contiguous, then hands the card to playCard at the card's on-screen position.
     */
    public final void playCursorCard() {
        cardCount--;
        // If the cursor sits on an empty slot, it first moves forward to the next card.
        if (cards[cursor] == 0 && cursor >= 0) {
            while (cursor < cards.length - 1 && cards[cursor] == 0) {
                cursor++;
            }
        }
        byte windowSize = 0;
        byte travel = 0;
        short adjustedStartX = startX;
        short adjustedEndX = this.endX;
        short adjustedStartY = startY;
        short adjustedEndY = this.endY;
        short cursorX;
        short cursorY;
        // An inactive pile with a scroll window starts the card's flight from its slot in the row.
        // Otherwise the card starts from the pile's center.
        if (!active && scrollStart != 0) {
            // travel is how many half-cells fit in the run, minus one. While cardCount is at or
            // below it, the layout is narrowed symmetrically by a quarter cell for each missing
            // card, matching paint.
            travel = (byte)((Math.abs(this.endX - startX) * GameScreen.scaleTable[(byte)(game.cellWidth >> 1)] >> 16) - 1);
            if (travel >= cardCount) {
                scrollStart = topIndex;
                scrollEnd = (byte)cards.length;
                if (startX != this.endX) {
                    adjustedStartX += ((travel - cardCount) * game.cellWidth >> 2);
                    adjustedEndX -= ((travel - cardCount) * game.cellWidth >> 2);
                } else {
                    adjustedStartY += ((travel - cardCount) * game.cellHeight >> 2);
                    adjustedEndY -= ((travel - cardCount) * game.cellHeight >> 2);
                }
            }
            // Slot position = start + relative × step, where the step is the run length times
            // scaleTable[windowSize + 1] in 16.16 fixed point, as in paint.
            windowSize = (byte)(scrollEnd - scrollStart);
            byte relative = (byte)(cursor - scrollStart);
            cursorX = (short)(adjustedStartX + relative * ((adjustedEndX - adjustedStartX) * GameScreen.scaleTable[windowSize + 1] >> 16));
            cursorY = (short)(adjustedStartY + relative * ((adjustedEndY - adjustedStartY) * GameScreen.scaleTable[windowSize + 1] >> 16));
        } else {
            cursorX = calcLeftOffset();
            cursorY = calcTopOffset();
        }
        // The cards below the cursor each move up one slot, and the top slot is then emptied. With
        // cards a, b, c, d in slots 32..35 and the cursor on c (34), the result is a, b, d in
        // 33..35, and slot 34 now holds b.
        byte movedCard = cards[cursor];
        cards[cursor] = 0;
        byte j = cursor;
        while (j > topIndex) {
            cards[j] = cards[j - 1];
            j--;
        }
        cards[topIndex] = 0;
        // If the cursor was on the old top slot, it moves forward to the next card still held.
        while (cursor < cards.length - 1 && cards[cursor] == 0) {
            cursor++;
        }
        topIndex++;
        // The window shifts by one slot to follow the shrinking range.
        if (scrollStart > topIndex) {
            scrollStart--;
        } else if (scrollEnd < cards.length) {
            scrollStart++;
        }
        // lastCard is recorded before game.playCard runs.
        lastCard = movedCard;
        game.playCard(cursorX, cursorY, movedCard, columnIndex);
        // A card carrying cardState row 3 advances the turn right away, on top of any later
        // nextTurn.
        if (game.cardState[3][movedCard] == 1) {
            game.nextTurn();
        }
        // These flags tell GameScreen that a card left this pile during the turn.
        game.cardsThisTurn++;
        game.cardPlayed = true;
        game.closeCheckPending = true;
        // When an active pile plays a cardState row 4 card and every other player still has at least 2
        // cards, there is an 85% chance the turn advances again.
        if (active && game.cardState[4][movedCard] == 1) {
            byte other = 0;
            while (other < game.players.length && (other == columnIndex || game.players[other].cardCount >= 2)) {
                if (other == game.players.length - 1) {
                    // randomByte(100) is used as a 0..99 roll, so < 85 is about 85%.
                    if (game.randomByte((byte)100) < 85) {
                        game.nextTurn();
                    }
                    break;
                }
                other++;
            }
        }
        // An emptied pile wins unless its last card carried cardState row 3. Such a card instead spawns
        // a sprite, or defers the action in state 4.
        if (topIndex == cards.length) {
            if (game.cardState[3][movedCard] != 1) {
                game.closingPlayer = columnIndex;
                return;
            }
            // Here the card requested is for this pile, because its last card carried row 3.
            // Column 0 asks with chooser argument 10.
            byte next;
            if ((next = game.chooseCardToDraw(columnIndex == 0 ? (byte)10 : columnIndex)) == -1) {
                if (game.state == 4) {
                    game.actionType = 3;
                    game.drawTarget = columnIndex;
                    return;
                }
                return;
            }
            game.launchCard(true, next, columnIndex);
        }
    }

    private void updateScroll(int cellWidth, int cellHeight, int visibleCount) {
        // The tween is stepped once per frame before any retarget. The parameters carry the grid's
        // column count, row count and card count, not pixel sizes.
        Settings.step(scrollTween);
        byte margin = game.margin;
        if (prevCount != visibleCount) {
            int oldPixels = scrollPixels;
            // Centering happens only for a partial single row. With 6 columns, 4 cards, margin 2
            // and game.cellWidth 30, the shift is 2 × 32 >> 1 = 32 pixels.
            if (visibleCount < cellWidth) {
                scrollPixels = (cellWidth - visibleCount) * (margin + game.cellWidth) >> 1;
            } else {
                scrollPixels = 0;
            }
            if (scrollPixels != oldPixels) {
                // The new tween starts where the grid is drawn now, including any drag offset, so
                // the grid does not jump.
                scrollTween = game.settings.retarget(scrollTween, scrollTween[0] + scrollOffset, scrollPixels);
            }
        }
        // When the card count falls while the grid still overflows a row and no drag is active,
        // the scroll is re-clamped to keep the cursor in view.
        if (scrollOffset == 0 && prevCount > visibleCount && visibleCount > cellWidth) {
            short oldValue = scrollTween[0];
            int shift = Settings.divide(oldValue + (game.cellWidth >> 1) * ((scrollOffset < 0) ? -1 : 1), game.cellWidth + margin);

            // Only overflowing grids scroll. shift is a whole number of cells, never positive, and
            // no further left than the overflow.
            if (visibleCount > cellHeight * cellWidth) {
                if (shift < 0) {
                    if (Math.abs(shift) > visibleCount - cellHeight * cellWidth) {
                        shift = (visibleCount - cellHeight * cellWidth) * ((shift < 0) ? -1 : 1);
                    }
                } else {
                    shift = 0;
                }
            } else {
                shift = 0;
            }

            // Example: with 6 columns, 1 row, cursorDiff 8 and shift 0, 0 + 6 < 9 gives shift -3,
            // so cells 3..8 show.
            int cursorDiff = cursor - topIndex;
            if (cursorDiff < -shift) {
                shift = -cursorDiff;
            }

            if (-shift + cellWidth * cellHeight < cursorDiff + 1) {
                shift = -(cursorDiff - cellWidth * cellHeight + 1);
            }
            scrollTween = game.settings.retarget(scrollTween, scrollTween[0] + scrollOffset, shift * (margin + game.cellWidth) + scrollPixels);
        }
        // prevCount is updated last so the next call can detect a change.
        prevCount = (short)visibleCount;
    }

    private void applyHover() {
        // A drag that is mostly vertical and longer than dragThreshold confirms the pressed card.
        if (selectIndex >= 0 && (GameScreen.pressY - GameScreen.pointerY > game.dragThreshold && Math.abs(GameScreen.pressY - GameScreen.pointerY) > Math.abs(GameScreen.pressX - GameScreen.pointerX))) {
            cursor = selectIndex;
            game.leftSoftKeyPulse = 1;
            selectIndex = -1;
        }
        // A tapped or hovered card in the grid becomes the cursor.
        if (hoverIndex >= 0) {
            cursor = hoverIndex;
        }
        // hoverIndex is cleared every frame, so paintDetailed has to set it again through its hit
        // tests.
        hoverIndex = -1;
    }

    public final void refreshCursor() {
        // With no history there is no card to match, so the cursor is left alone.
        if (game.history == null) {
            return;
        }
        // Active piles keep their cursor. Only inactive piles are re-aimed.
        if (!active) {
            // When the most recent card carries cardState row 3, a card that also carries row 3 is
            // preferred. Otherwise the cursor goes to the last playable card. If none exists, it
            // goes to the top and skipped is set.
            if (game.cardState[3][game.historyAt((byte)0)] == 1) {
                // The scan runs from the last slot toward topIndex, so the matching card nearest
                // the end wins.
                byte pos = (byte)(cards.length - 1);
                while (pos >= topIndex) {
                    if (game.cardState[3][cards[pos]] == 1) {
                        cursor = pos;
                        skipped = false;
                        return;
                    }
                    pos--;
                }
            }
            byte pos = (byte)(cards.length - 1);
            while (pos >= topIndex) {
                if (game.canPlayOn(game.history[game.history.length - 1], cards[pos])) {
                    cursor = pos;
                    skipped = false;
                    return;
                }
                pos--;
            }
            cursor = topIndex;
            skipped = true;
        }
    }

    public final void setCards(byte[] incoming) {
        // cardCount is the incoming length, not the count of non-zero cards.
        cardCount = (byte)incoming.length;
        if (cards == null) {
            // The array is only created when missing. Slots past incoming.length keep whatever
            // they held before.
            cards = new byte[36];
        }
        for (byte j = 0; j < incoming.length; j++) {
            cards[j] = incoming[j];
        }
        game.sortByRank(cards);
        // Inactive piles keep their cursor index across the reload. Active ones restart at the
        // first card.
        byte keepCursor = 0;
        if (!this.active) {
            keepCursor = cursor;
        }
        cursor = 0;
        while (cursor < cards.length && cards[cursor] == 0) {
            cursor++;
        }
        // topIndex becomes the first non-zero slot after sorting.
        topIndex = cursor;
        if (!active) {
            cursor = keepCursor;
            // The saved index moves forward past empty slots. It ends at cards.length if none
            // follow.
            while (cursor < cards.length && cards[cursor] == 0) {
                cursor++;
            }
        }
    }

    public final void setColumnIndex(byte value) {
        columnIndex = value;
    }

    public final void loadState(short[][] buffer) {
        // Reads the columns written by pushState and restores the geometry and active flag saved
        // there.
        startX = buffer[0][columnIndex];
        endX = buffer[1][columnIndex];
        startY = buffer[2][columnIndex];
        endY = buffer[3][columnIndex];
        active = (buffer[4][columnIndex] == 1);
    }

    /**
     * Sums cardState row 5 over the cards in the pile. An empty pile gives 0.
     */
    public final short totalValue() {
        short total = 0;
        byte i = topIndex;
        while (i < cards.length) {
            total += game.cardState[5][cards[i]];
            i++;
        }
        return total;
    }

    /**
     * Forces this inactive pile to pass. It requests a sprite once, then advances the turn when
     * the latest history card carries cardState row 3. A null messages list is kept null across
     * nextTurn.
     */
    public final void resolveWait() {
        if (active) {
            return;
        }
        // The card request happens only once. Later calls skip straight to the turn check.
        if (!waiting) {
            byte slot;
            if ((slot = game.chooseCardToDraw((byte)10)) != -1) {
                game.launchCard(false, slot, columnIndex);
            } else if (game.state == 4) {
                // Action type 4 marks this deferred request as coming from resolveWait, where
                // processSelection uses 2 and playCursorCard uses 3.
                game.actionType = 4;
                game.drawTarget = columnIndex;
                return;
            }
            waiting = true;
        }
        if (game.cardState[3][game.history[game.history.length - 1]] == 1) {
            // Whether messages was null is noted before nextTurn, so it can be set back to null
            // afterward.
            int noMessages = (game.messages != null) ? 0 : 1;
            game.nextTurn();
            if (noMessages != 0) {
                game.messages = null;
            }
            waiting = false;
        }
        // The cursor is re-aimed after any turn change so paint highlights a playable card.
        refreshCursor();
    }

    // Picks the card to play, with choices weighted by the difficulty level.
    private boolean evaluateAutoMove() {
        // Difficulty 0 and 1 and a just-swapped hand skip the weighted choices and only run the
        // final check.
        if (difficulty >= 2 && idleTicks >= 2) {
            // A single roll is used as a percentage. The bands below (under 10, 40..49, 50..59,
            // 60..69 or up to 89) choose which tactic applies.
            byte aggression = game.randomByte((byte)100);
            if (Math.abs(10 * (aggression * GameScreen.scaleTable[10] >> 16) - aggression) > difficulty) {
                return false;
            }
            // With one card left and aggression under 10, a non row 4 cursor card is swapped for
            // one from chooseFilteredCard.
            if (idleTicks > 0 && aggression < 10 && cardCount == 1 && game.cardState[4][cards[cursor]] != 1) {
                placeCard(game.chooseFilteredCard((byte)0, (byte)0, game.cardState[8][game.history[game.history.length - 1]], (byte)0, (byte)1, columnIndex, difficulty >= 5));
            }
            // Above difficulty 8 the roll threshold rises to 25, or 45 while player 0 has fewer
            // than 3 cards, and the next player counts as nearly done below 4 cards instead of 3.
            if (idleTicks > 0 && aggression < (difficulty > 8 ? (game.players[0].cardCount < 3 ? 45 : 25) : 15) && game.players[((columnIndex + 1 < game.players.length) ? (columnIndex + 1) : 0)].cardCount < (difficulty > 8 ? 4 : 3) && (difficulty < 5 || columnIndex == game.players.length - 1) && game.cardState[1][cards[cursor]] < 1) {
                placeCard(game.chooseFilteredCard((byte)0, (byte)0, game.cardState[8][game.history[game.history.length - 1]], (byte)0, (byte)1, columnIndex, difficulty >= 5));
            }
            if (idleTicks > 0 && aggression >= (difficulty > 9 ? (game.players[0].cardCount < 3 ? 45 : 25) : 15) && aggression < 40 && (difficulty < 5 || columnIndex == game.players.length - 1) && game.cardState[7][cards[cursor]] != 7) {
                placeCard(game.chooseFilteredCard((byte)0, (byte)0, game.cardState[8][game.history[game.history.length - 1]], (byte)0, (byte)1, columnIndex, difficulty >= 5));
            }
            // With one card left and a cursor card whose cardState row 5 value is under 5, a card
            // from chooseFilteredCard is swapped in.
            if (idleTicks > 0 && cardCount == 1 && game.cardState[5][cards[cursor]] < 5) {
                placeCard(game.chooseFilteredCard((byte)-1, (byte)10, game.cardState[8][game.history[game.history.length - 1]], (byte)0, (byte)1, columnIndex, difficulty >= 4));
            }
            if (idleTicks > 0 && aggression >= 40 && aggression < 50) {
                byte nextCol = ((columnIndex + 1 < game.players.length) ? (byte)(columnIndex + 1) : 0);
                if (nextCol == 0 || difficulty > 4) {
                    byte pos = cursor;
                    while (pos < cards.length) {
                        // A card qualifies when it can follow the history and its cardState rows
                        // 2, 3 and 4 are all clear.
                        if (game.canPlayOn(game.history[game.history.length - 1], cards[pos]) && game.cardState[2][cards[pos]] == 0 && game.cardState[3][cards[pos]] == 0 && game.cardState[4][cards[pos]] == 0) {
                            byte check = game.players[nextCol].topIndex;
                            // Plays a plain card (cardState rows 2-4 clear) that the next player cannot
                            // follow. The inner loop exits by forcing pos to cards.length.
                            while (check < cards.length && !game.canPlayOn(cards[pos], game.players[nextCol].cards[check])) {
                                if (check + 1 >= cards.length) {
                                    cursor = pos;
                                    pos = (byte)cards.length;
                                    break;
                                }
                                check++;
                            }
                        }
                        pos++;
                    }
                }
            }
            // This band looks for a plain card that the next player can follow.
            if (idleTicks > 0 && aggression >= 50 && aggression < 60) {
                byte nextCol = ((columnIndex + 1 < game.players.length) ? (byte)(columnIndex + 1) : 0);
                if (nextCol != 0 || difficulty > 4) {
                    byte pos = cursor;
                    while (pos < cards.length) {
                        if (game.canPlayOn(game.history[game.history.length - 1], cards[pos]) && game.cardState[2][cards[pos]] == 0 && game.cardState[3][cards[pos]] == 0 && game.cardState[4][cards[pos]] == 0) {
                            byte check = game.players[nextCol].topIndex;
                            while (check < cards.length) {
                                if (game.canPlayOn(cards[pos], game.players[nextCol].cards[check])) {
                                    cursor = pos;
                                    pos = (byte)cards.length;
                                    break;
                                }
                                check++;
                            }
                        }
                        pos++;
                    }
                }
            }
            // Picks the first playable card at or after the cursor whose row 1 value is at least
            // 1. From a roll of 65 up, a value of 0 is enough too.
            if (idleTicks > 0 && aggression >= 60 && aggression < 70 + (difficulty > 7 ? 20 : 0)) {
                byte nextCol = ((columnIndex + 1 < game.players.length) ? (byte)(columnIndex + 1) : 0);
                if (nextCol != 0 || difficulty > 3) {
                    byte pos = cursor;
                    while (pos < cards.length) {
                        if (game.canPlayOn(game.history[game.history.length - 1], cards[pos]) && game.cardState[1][cards[pos]] >= ((aggression >= 65) ? 0 : 1)) {
                            cursor = pos;
                            break;
                        }
                        pos++;
                    }
                }
            }
        }
        // Clamps the cursor into the array before the final playability check.
        if (cursor >= cards.length) {
            cursor = (byte)(cards.length - 1);
        }
        // The result says whether the cursor card can follow the history. processSelection uses it
        // to decide between playing and asking for a card.
        if (game.canPlayOn(game.history[game.history.length - 1], cards[cursor])) {
            return true;
        }
        return false;
    }

    // Moves the shown value toward its target by a fixed step each time it is marked dirty.
    final static int smoothedValue() {
        // The target is extraRows × footerSpace pixels, or 0 when the detailed view is hidden. The
        // step is 4 × margin per dirty mark, and the value never overshoots the target.
        int target = GameScreen.touchInput ? (extraRows * GameScreen.instance.footerSpace) : 0;
        // The first call snaps to the target. Later calls move only when dirty is set.
        if (displayValue == 10000) {
            displayValue = target;
        } else {
            if (dirty) {
                // Example: with margin 2 the step is 8, so going from 0 to a target of 60 gives 8,
                // 16, ... 56, then 60.
                if (displayValue < target) {
                    displayValue += GameScreen.instance.margin << 2;
                    if (displayValue > target) {
                        displayValue = target;
                    }
                }
                if (displayValue > target) {
                    displayValue -= GameScreen.instance.margin << 2;
                    if (displayValue < target) {
                        displayValue = target;
                    }
                }
                dirty = false;
            }
        }
        return displayValue;
    }

    public final void paint(Graphics graphics) {
        // Inactive piles in touch mode are drawn as the touch grid instead.
        if (!active && GameScreen.touchInput && game.state != 6) {
            paintDetailed(graphics);
            return;
        }
        boolean compact = false;
        short drawWidth = game.cellWidth;
        short drawHeight = game.cellHeight;
        // Active piles in the compact layout draw half-size cards.
        if (active && !game.handsFaceUp && game.bgIndex == 0) {
            drawHeight = (short)(game.cellHeight >> 1);
            drawWidth = (short)(game.cellWidth >> 1);
            compact = true;
        }
        if (!active && game.state != 6) {
            // Inactive piles in touch mode are spaced as if cards were twice as wide.
            drawWidth *= (GameScreen.touchInput ? 2 : 1);
        }
        // Here cardCount is reset to the real card count.
        cardCount = (byte)(cards.length - topIndex);
        // The loop body runs at most once. break and return just exit the painting early.
        for (;;) {
            short drawStartX = startX;
            short drawEndX = endX;
            short drawEndY = endY;
            short drawStartY = startY;
            int visibleCount = 0;
            byte fitCount = 0;

            // A cursor one past the end means there is nothing to draw.
            if (cursor == cards.length) {
                break;
            }
            // fitCount is how many half-spaced cards fit along the run.
            if (startX != endX) {
                fitCount = (byte)(Math.abs(endX - startX) * GameScreen.scaleTable[(drawWidth + game.margin >> 1)] >> 16);
            } else {
                fitCount = (byte)(Math.abs(endY - startY) * GameScreen.scaleTable[(drawHeight + game.margin >> 1)] >> 16);
            }
            visibleCount = fitCount;
            // The unset window is rebuilt from topIndex. Its end is clamped to cards.length - 1
            // when the fit would run past the array.
            if (scrollStart == 0) {
                scrollStart = topIndex;
                scrollEnd = (byte)((scrollStart + visibleCount < cards.length) ? (scrollStart + visibleCount) : (cards.length - 1));
            }

            // A window start on an empty slot, as after a play, snaps back to topIndex.
            if (scrollStart < cards.length && cards[scrollStart] == 0) {
                scrollStart = topIndex;
            }
            // Outside state 6, piles other than column 0 always show the whole hand, centered in
            // their run.
            if (columnIndex != 0 && game.state != 6) {
                if (compact && game.playerCount == 2) {
                    if (game.handOrder[1] == 1) {
                        drawStartX = (short)(game.screenWidth >> 1);
                        drawEndX = (short)(game.screenWidth - game.cellWidth);
                    }
                    if (game.handOrder[1] == 2) {
                        drawStartX = (short)(game.cellWidth >> 2);
                        drawEndX = (short)(game.screenWidth >> 1);
                    }
                }
                scrollStart = topIndex;
                scrollEnd = (byte)cards.length;

                if (startX != endX) {
                    // Example: a 200-pixel run, drawWidth 20 and 5 cards need 50 pixels, so trim
                    // is 75 on each side.
                    if (endX - startX > (drawWidth >> 1) * cardCount) {
                        short trim = (short)(((drawEndX - drawStartX) - (drawWidth >> 1) * cardCount) >> 1);
                        drawStartX += trim;
                        drawEndX -= trim;
                    }
                    if (game.state != 6 && game.bgIndex != 0) {
                        game.drawSpriteNoClip((short)(drawStartX - game.borderWidth - game.spriteMetrics[2][19 + columnIndex]), (short)2, (byte)(game.handOrder[columnIndex] + 19), game.spriteSheet, game.spriteMetrics, graphics);
                    }
                    drawStartY -= (compact ? 1 : 0);
                    drawEndY -= (compact ? 1 : 0);
                } else {
                    if (drawEndY - drawStartY > (drawHeight >> 1) * cardCount) {
                        if (game.state != 6) {
                            drawStartY += ((drawEndY - drawStartY) - (drawHeight >> 1) * cardCount >> 1);
                        }
                        drawEndY -= ((endY - startY) - (drawHeight >> 1) * cardCount >> 1);
                    }
                    if (game.bgIndex != 0) {
                        game.drawSpriteNoClip((short)((startX < (game.screenWidth >> 1)) ? 2 : (game.screenWidth - 2 - game.spriteMetrics[3][19 + columnIndex] + 0)), (short)(drawStartY - game.borderWidth - game.spriteMetrics[3][19 + columnIndex]), (byte)(game.handOrder[columnIndex] + 19), game.spriteSheet, game.spriteMetrics, graphics);
                    }
                    if (compact) {
                        drawEndY -= (drawStartY - (drawWidth >> 1));
                        drawStartY = (short)(drawWidth >> 1);
                    }
                    if (startX < (game.screenWidth >> 1)) {
                        drawStartX -= (compact ? 1 : 0);
                        drawEndX -= (compact ? 1 : 0);
                    } else {
                        drawStartX += (compact ? 1 : 0);
                        drawEndX += (compact ? 1 : 0);
                    }
                }
            } else if (visibleCount < cardCount) {
                if (columnIndex == 0 || game.state == 6) {
                    if (scrollEnd - scrollStart > visibleCount) {
                        scrollStart = (byte)(scrollEnd - visibleCount);
                    }
                    if (cursor < scrollStart) {
                        scrollStart = cursor;
                        scrollEnd = (byte)(scrollStart + visibleCount);
                    }
                    // Example: a window of 5 over slots 30..34 with the cursor at 35 moves to
                    // 31..35.
                    if (cursor + 1 > scrollEnd) {
                        scrollEnd = (byte)(cursor + 1);
                        scrollStart = (byte)(scrollEnd - visibleCount);
                    }
                }
            } else {
                // When everything fits, the run is narrowed by a quarter card per unused space at
                // each end. 8 spaces, 5 cards and drawWidth 20 take 15 pixels off each end.
                scrollStart = topIndex;
                scrollEnd = (byte)cards.length;
                if (game.state != 6) {
                    if (startX != endX) {
                        drawStartX += ((visibleCount - cardCount) * drawWidth >> 2);
                        drawEndX -= ((visibleCount - cardCount) * drawWidth >> 2);
                    } else {
                        drawStartY += ((visibleCount - cardCount) * drawHeight >> 2);
                        drawEndY -= ((visibleCount - cardCount) * drawHeight >> 2);
                    }
                } else {
                    // In state 6 only the far end moves in, by half a card per unused space.
                    if (startX != endX) {
                        drawEndX -= ((visibleCount - cardCount) * drawWidth >> 1);
                    } else {
                        drawEndY -= ((visibleCount - cardCount) * drawHeight >> 1);
                    }
                }
            }

            // An empty window draws nothing, and the arrow sprites are skipped too.
            if ((visibleCount = (byte)(scrollEnd - scrollStart)) == 0) {
                return;
            }

            // Active piles without handsFaceUp never show more than maxShown cards, and always at least
            // one.
            if (active && !game.handsFaceUp && visibleCount > maxShown) {
                visibleCount = maxShown;
                if (visibleCount == 0) {
                    visibleCount = 1;
                }
                scrollEnd = (byte)(scrollStart + visibleCount);
            }

            // Per-card offsets along the run, using the same 16.16 scaleTable division as
            // playCursorCard.
            short stepX = (short)((drawEndX - drawStartX) * GameScreen.scaleTable[visibleCount + 1] >> 16);
            short stepY = (short)((drawEndY - drawStartY) * GameScreen.scaleTable[visibleCount + 1] >> 16);

            // Active piles reduce the step one pixel at a time until all cards fit, but never
            // below 2 pixels.
            if (active) {
                while (drawEndX - drawStartX < stepX * visibleCount && stepX > 2) {
                    stepX--;
                }
                while (drawEndY - drawStartY < stepY * visibleCount && stepY > 2) {
                    stepY--;
                }
            }
            byte drawIndex = 0;

            while (drawIndex < visibleCount) {
                byte animOffset = 0;
                if (game.state == 6) {
                    animOffset = (byte)((game.spriteMetrics[4][4] == 31 && !game.players[1].active) ? -1 : 0);
                }
                boolean skipCursorDraw = false;
                // Marks the case where the screen is too short for every hand plus its margins and
                // the cursor card belongs to column 0 as the shown hand. Its lift is then reduced
                // by one pixel.
                if (game.state == 6 && game.screenHeight <= game.cellHeight * game.players.length + game.spriteMetrics[3][11] * 2 + game.margin * 2 && columnIndex == 0 && cursor == scrollStart + drawIndex && columnIndex == game.shownHand) {
                    skipCursorDraw = true;
                }

                // For the first 12 frames of state 6, each slot shows drawDirection frame frame >>
                // 1 (0 to 5) instead of a card.
                if (game.state == 6 && game.frame < 12) {
                    game.drawDirection((byte)(game.frame >> 1), (byte)1, (short)(drawStartX + drawIndex * ((drawEndX - drawStartX) * GameScreen.scaleTable[visibleCount + 1] >> 16)), (short)(drawStartY + drawIndex * ((drawEndY - drawStartY) * GameScreen.scaleTable[visibleCount + 1] >> 16)), graphics);
                } else if (game.state == 6) {
                    // The cursor card is lifted by twice the margin, less one or two border
                    // widths. The lift applies only when the pile is inactive, not skipped, and
                    // either current player during play or the shownHand while a layout is saved.
                    game.drawCellNoClip(game.handsFaceUp || columnIndex == 0, columnIndex == game.currentPlayer, (short)(drawStartX + drawIndex * stepX), (short)(((!active && ((game.savedLayout == null && columnIndex == game.currentPlayer && game.dealer == -1) || (game.savedLayout != null && game.shownHand == columnIndex)) && scrollStart + drawIndex == cursor && !skipped) ? (-game.margin * 2 + game.borderWidth * ((columnIndex == 0 || animOffset == -1) ? 1 : 2) + (skipCursorDraw ? 1 : 0)) : 0) + drawStartY + drawIndex * stepY + (short)(animOffset + ((game.state == 6 && columnIndex == 0 && scrollStart + drawIndex == cursor && !skipped && game.shownHand == 0 && game.screenHeight > 170) ? 1 : 0))), cards[scrollStart + drawIndex], graphics);
                    // In touch mode, a touch over a card moves the cursor there and marks this
                    // pile selected.
                    if (GameScreen.touchInput && GameScreen.isPointerIn(drawStartX + drawIndex * stepX, drawStartY, stepX, drawHeight)) {
                        cursor = (byte)(scrollStart + drawIndex);
                        game.shownHand = columnIndex;
                    }
                } else {
                    // Outside state 6, the current inactive player's cursor card is lifted by 2 ×
                    // margin - 1 pixels.
                    game.drawCellNoClip(game.handsFaceUp || columnIndex == 0, columnIndex == game.currentPlayer, (short)(drawStartX + drawIndex * stepX), (short)((!active && columnIndex == game.currentPlayer && game.dealer == -1 && scrollStart + drawIndex == cursor && !skipped ? (-game.margin * 2 + 1) : 0) + drawStartY + drawIndex * stepY), cards[scrollStart + drawIndex], graphics);
                }
                drawIndex++;
            }

            // Inactive piles show sprite 8 past the last drawn card when more cards lie beyond the
            // window, and sprite 7 before the first when cards lie before it.
            if (!active) {
                if (scrollEnd < cards.length) {
                    game.drawSpriteNoClip((short)(drawStartX + (visibleCount - 1) * stepX + game.margin + drawWidth), (short)(drawEndY + (game.cellHeight >> 1) - (game.spriteMetrics[3][8] >> 1)), (byte)8, game.spriteSheet, game.spriteMetrics, graphics);
                }
                if (scrollStart > topIndex) {
                    game.drawSpriteNoClip((short)(drawStartX - game.margin - game.spriteMetrics[2][7]), (short)(drawEndY + (game.cellHeight >> 1) - (game.spriteMetrics[3][7] >> 1) + 0), (byte)7, game.spriteSheet, game.spriteMetrics, graphics);
                }
            }
            
            break;
        }
    }

    /**
     * The multi-row touch list for an inactive pile in touch mode. It runs with graphics null
     * just to compute extraRows, the extra row count (0-2), which drives smoothedValue's height.
     */
    final void paintDetailed(Graphics graphics) {
        if (!GameScreen.touchInput) {
            return;
        }
        short cellWidth = game.cellWidth;
        short cellHeight = game.cellHeight;
        byte margin = game.margin;
        int smoothed = smoothedValue();
        int screenWidth = game.screenWidth;
        int screenHeight = game.screenHeight;
        // The grid's top edge rises as smoothedValue grows, making room for the extra rows.
        int listTop = screenHeight - cellHeight - (margin * 3) - smoothed + 1;
        int listBottom = screenHeight - 1;
        // The side insets keep room for the arrow sprites, or for sprite 9 when the interface is
        // on over a background.
        int safeLeft = 0 + ((game.interfaceOn && game.bgIndex != 0) ? game.spriteMetrics[2][9] : (margin + game.spriteMetrics[2][7])) - margin;
        int safeRight = game.screenWidth - safeLeft + margin;
        int listWidth = safeRight - safeLeft;
        int listHeight = listBottom - listTop;
        int maxVisible = Settings.divide(listWidth - margin, cellWidth + margin);
        if (backup == null) {
            backup = new byte[37];
        }
        int visibleCount = cards.length - topIndex;
        // A second row is used only in portrait. A third is added when the width is at most the
        // height minus three footer spaces and the cards overflow two rows.
        extraRows = 0;
        if (visibleCount > maxVisible && screenWidth < screenHeight) {
            extraRows = 1;
        }
        if (visibleCount > maxVisible * 2 && screenWidth <= screenHeight - (GameScreen.instance.footerSpace * 3)) {
            extraRows = 2;
        }
        // A null Graphics means only extraRows was wanted.
        if (graphics == null) {
            return;
        }
        if (scrollTween == null) {
            scrollTween = Settings.createAnimation(0, margin, 0, 5, margin, margin, 100);
        }
        if (game.bounceOffset == null) {
            game.bounceOffset = game.settings.createOffset(margin);
        } else {
            Settings.updateOffset(game.bounceOffset);
        }
        int maxRows = extraRows + 1;
        updateScroll(maxVisible, maxRows, visibleCount);
        // Centers a full row of columns. With screenWidth 240, margin 2, 7 columns and cellWidth
        // 30, startX = (240 - 2 - 224) >> 1 = 7 and endX = 233.
        int startX = screenWidth - margin - maxVisible * (margin + cellWidth) >> 1;
        int endX = game.screenWidth - startX;
        // rowGap spreads the spare height evenly above and between the rows.
        int rowGap = (listBottom - listTop - cellHeight * maxRows) * GameScreen.scaleTable[maxRows + 1] >> 16;
        boolean horizontalDrag = false;
        int dragDiff = 0;
        // While a press that started inside the grid is still inside it, the grid follows the
        // pointer horizontally. Past dragThreshold it counts as a horizontal drag.
        if (GameScreen.pressY > listTop && GameScreen.pointerY > listTop && GameScreen.isPointerIn(0, listTop, screenWidth, listHeight)) {
            if (Math.abs(GameScreen.pressX - GameScreen.pointerX) > game.dragThreshold) {
                horizontalDrag = true;
            }
            dragDiff = -GameScreen.pressX + GameScreen.pointerX;
            scrollOffset = dragDiff;
        } else {
            // After release, the scroll snaps to the nearest cell and is clamped by the same rules
            // as updateScroll before a fresh tween starts from the current position.
            int shiftBase = scrollTween[0] + scrollOffset;
            int shift = Settings.divide(shiftBase + (cellWidth >> 1) * ((scrollOffset < 0) ? -1 : 1), cellWidth + margin);
            int cursorDiff = cursor - topIndex;
            // No new tween is made while settled, while one is already running (scrollTween[8]), or
            // while the cursor is already visible.
            if (scrollOffset == 0 && (scrollTween[8] != 0 || (cursorDiff >= -shift && -shift + maxVisible * maxRows >= cursorDiff + 1))) {
                scrollOffset = 0;
            } else {
                if (visibleCount > maxRows * maxVisible) {
                    if (shift < 0) {
                        if (Math.abs(shift) > visibleCount - maxRows * maxVisible) {
                            shift = (visibleCount - maxRows * maxVisible) * ((shift < 0) ? -1 : 1);
                        }
                    } else {
                        shift = 0;
                    }
                } else {
                    shift = 0;
                }
                if (cursorDiff < -shift) {
                    shift = -cursorDiff;
                }
                if (-shift + maxVisible * maxRows < cursorDiff + 1) {
                    shift = -(cursorDiff - maxVisible * maxRows + 1);
                }
                scrollTween = Settings.createAnimation(scrollTween[0] + scrollOffset, margin, shift * (margin + game.cellWidth) + scrollPixels, 5, margin, margin, 100);
                scrollOffset = 0;
            }
        }
        boolean showCursor = !active && columnIndex == game.currentPlayer && game.dealer == -1 && !skipped;
        // A fresh press anywhere clears the pending selection before the cells are hit-tested
        // again.
        if (GameScreen.isPressStartIn(0, 0, screenWidth, screenHeight)) {
            selectIndex = -1;
        }
        int row = 0;
        while (row < maxRows) {
            // Each row starts one full row width further left, so every row walks all the cards
            // from topIndex and shows a later stretch of them. Cells left of startX are skipped,
            // and the row stops at endX.
            int rowStart = startX + scrollTween[0] + margin - row * (maxVisible * (margin + cellWidth));
            int adjustedRow = rowStart + dragDiff;
            int rowOffset = listTop + rowGap + row * (rowGap + cellHeight);
            int col = topIndex;
            while (col < cards.length) {
                if (adjustedRow + cellWidth > startX) {
                    if (cursor == col && showCursor) {
                        // The cursor card is drawn with the shared bounce offset added.
                        game.drawCell(listTop, listBottom, startX, endX, true, false, adjustedRow + game.bounceOffset[0], rowOffset + game.bounceOffset[1], cards[col], graphics);
                    } else {
                        game.drawCell(listTop, listBottom, startX, endX, true, false, adjustedRow, rowOffset, cards[col], graphics);
                    }
                    if (GameScreen.isPointerInClipped(adjustedRow, rowOffset, cellWidth + margin, cellHeight + rowGap, startX, listTop, listWidth, listHeight)) {
                        hoverIndex = (byte)col;
                    }
                    if (GameScreen.isPressStartInClipped(adjustedRow, rowOffset, cellWidth + margin, cellHeight + rowGap, startX, listTop, listWidth, listHeight)) {
                        selectIndex = (byte)col;
                    }
                    if (GameScreen.isTappedInClipped(adjustedRow, rowOffset, cellWidth + margin, cellHeight + rowGap, startX, listTop, listWidth, listHeight)) {
                        hoverIndex = (byte)col;
                        game.leftSoftKeyPulse = 1;
                    }
                }
                adjustedRow += cellWidth + margin;
                if (adjustedRow + margin >= endX) {
                    break;
                }
                col++;
            }
            row++;
        }
        // Arrow frames are drawn when the cards overflow the grid or while a horizontal drag is in
        // progress.
        if (visibleCount > maxRows * maxVisible || horizontalDrag) {
            game.settings.drawFrame(7, startX, listTop + margin + (cellHeight >> 1), game.spriteMetrics, game.spriteSheet, 6, 0, 0, screenWidth, screenHeight);
            game.settings.drawFrame(8, endX, listTop + margin + (cellHeight >> 1) + (maxRows - 1) * (cellHeight + rowGap), game.spriteMetrics, game.spriteSheet, 4, 0, 0, screenWidth, screenHeight);
        }
        // Hit-test results from this frame are applied to the cursor only after all cells are
        // drawn.
        applyHover();
    }
}
