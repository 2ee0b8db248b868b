import javax.microedition.lcdui.Graphics;

final public class CardPile { 
  /**
   * Set to 0, 1 or 2 by each paintScroll call. smoothScroll reads it to size its scroll target,
   * and since paintScroll calls smoothScroll first, a new value takes effect on the following
   * frame.
   */
  static byte extraRows = 0; 
  byte[] cellCache;
  /**
   * Bumped per placed card and wrapped from 21 back to 5, so it stays in byte range and above the
   * threshold of 2 that checkMoves needs. takeCard resets it to 0.
   */
  byte idleTicks;
  /**
   * Slot of the first occupied card. It equals cards.length when the pile is empty.
   */
  byte startIndex;
  private GameScreen game;
  /**
   * smoothScroll moves scrollPos only while this is true, by one step, and then clears it.
   */
  static boolean pendingUpdate = false;

  /**
   * Gates automatic play: at 1 or more playTurn reorders the pile first, and at 2 or more
   * checkMoves makes its random choices, with higher values widening several roll bands.
   */
  byte level;
  /**
   * Fixed 36 slots. Cards sit packed at the high end, and 0 marks an empty slot.
   */
  byte[] cards;
  /**
   * Not always the live count: placeCard and dealCard adjust it by one, setCards sets it to the
   * input length, and paint resets it to cards.length − startIndex.
   */
  byte cardCount;
  byte maxRun;
  /**
   * visibleStart and visibleEnd bound the half-open window of drawn slots. A visibleStart of 0
   * means the window must be recomputed.
   */
  byte visibleStart;
  byte visibleEnd;
  /**
   * Slot indices picked by touch in paintScroll, where -1 means none. commitPendingMoves moves the
   * cursor to them.
   */
  byte pendingSelect;
  byte pendingHover;
  /**
   * Set by selectBestCard when no card in a manual pile matches the last history card. While it is
   * set, paint does not lift the cursor card.
   */
  boolean needsRescan = false;
  byte lastCard;
  /**
   * Column in the pushState/loadState arrays and index into game.units. Pile 0 is the one that can
   * be player-driven, and cardAttributes[0] stores playerIndex + 1 as a card's owner.
   */
  private byte playerIndex;

  // 10000 marks a scroll position that has not been set yet
  static int scrollPos = 10000;

  boolean automatic;
  /**
   * Starts at -1 so that the first updateScroll call always computes scrollPixels.
   */
  short lastPileSize;
  /**
   * Current drag distance in pixels (startX − endX). It is cleared once the drag ends and the
   * scroll is snapped.
   */
  int scrollOffset;
  /**
   * Tween state from ImageLoader. Element 0 is read as the current scroll position, and
   * re-targeting in paintScroll also checks that element 8 is zero.
   */
  short[] scrollBuffer;
  /**
   * Left offset that centres a row when the pile has fewer cards than columns.
   */
  int scrollPixels;
  byte cursor;
  /**
   * Set after a card is dealt or drawn, so the next turn pass calls game.advanceTurn instead of
   * drawing again.
   */
  boolean pendingCommit;
  /**
   * End points of the line the cards are spread along. Equal X values mean a vertical pile.
   */
  short fromX, fromY, toX, toY;

  public CardPile(short fromX, short fromY, short toX, short toY, byte index, byte level, GameScreen game) {
    cards = new byte[36];
    startIndex = (byte) cards.length;
    visibleStart = 0;
    visibleEnd = (byte) cards.length;
    pendingSelect = -1;
    pendingHover = -1;
    lastPileSize = -1;
    scrollPixels = 0;
    scrollBuffer = null;
    cellCache = null;
    scrollOffset = 0;
    idleTicks = 0;

    for (byte idx = 0; idx < cards.length; ++idx) 
      cards[idx] = 0;

    startIndex = (byte) cards.length;
    this.level = level;
    lastCard = 0;
    pendingCommit = false;
    playerIndex = index;
    cursor = 0;
    this.game = game;
    // Pile 0 is driven by the player only while game.busy3 is set. Every other pile is always
    // automatic, and in this class automatic piles are the computer-run ones.
    automatic = (playerIndex != 0) || !game.busy3;

    this.fromX = fromX;
    this.fromY = fromY;
    this.toX = toX;
    this.toY = toY;
    if (playerIndex == 0) {
      // The player's pile is lengthened by half a card on the right.
      this.toX += (short) (game.baseSize >> 1);
    }

    cardCount = 0;

    // maxRun is the span length multiplied by the 16.16 fixed-point factor fixedPointScale[6],
    // then shifted down by 16. It is measured along X for a horizontal pile and along Y for a
    // vertical one. It caps how many cards an automatic pile draws at once.
    if (this.fromX != this.toX)
      maxRun = (byte) (((this.toX - this.fromX) * GameScreen.fixedPointScale[6]) >> 16);
    else maxRun = (byte) (((toY - this.fromY) * GameScreen.fixedPointScale[6]) >> 16);
  }

  /**
   * Adds a card by growing the occupied region downward by one slot. cardCount and idleTicks are
   * counters bumped per placed card.
   */
  public final void placeCard(byte card) {
    ++cardCount;
    ++idleTicks;
    // For example, the 21st consecutive placement sets idleTicks back to 5 rather than 21.
    if (idleTicks > 20)
      idleTicks = 5;

    // With no current slot, the card's owner is recorded as playerIndex + 1. takeCard relies on
    // this to find a card's pile through units[owner − 1].
    if (game.currentSlot == -1) {
      game.cardAttributes[0][card] = (byte) (playerIndex + 1);
      --startIndex;
      // If the decrement left startIndex outside 0..36, for example -1 on a full pile, the slot is
      // found again by scanning from 0 for the first non-zero entry.
      if (startIndex < 0 || startIndex > cards.length) {
        startIndex = 0;
        while (startIndex < cards.length && cards[startIndex] == 0) {
          ++startIndex;
        }
      }
      cards[startIndex] = card;

      // Sorting reorders the slots, so the card under the cursor is remembered and searched for
      // again from startIndex. With duplicates, the first copy wins.
      if (cursor < cards.length) {
        byte oldCard = cards[cursor];
        if (playerIndex == 0) {
          if (game.leftPanel)
            game.sortByKind(cards); 
          else
            GameScreen.sortBytes(cards);
          for (byte idx = startIndex; idx < cards.length; idx++) 
            if (cards[idx] == oldCard) {
              cursor = idx; 
              break;
            }
        }
      } else {
        // When the cursor is past the end, activeIndex is cleared to -1 if it is not positive and
        // the last history card has attribute 3 set.
        if (game.activeIndex <= 0 && 
            game.cardAttributes[3][game.history[game.history.length - 1]] == 1)
          game.activeIndex = -1; 
      }

    } else {
      // In the other branch the card is neither owned nor sorted in, and the cursor goes straight
      // to it.
      --startIndex;
      cards[startIndex] = card;
      cursor = startIndex;
    }

    // The player's pile puts its cursor on the best card right away.
    if (!automatic) 
      selectBestCard();

    // Resetting visibleStart to 0 makes paint recompute the visible window on its next call.
    visibleStart = 0;
    // visibleEnd is reset to the full length at the same time.
    visibleEnd = (byte) cards.length;
  }

  /**
   * Cursor moves wrap around: with startIndex 30, a cursor at 35 moved by +1 lands on 30, and a
   * cursor at 30 moved by −1 lands on 35. Any call clears needsRescan.
   */
  public final void moveCursor(byte delta) {
    // Automatic piles ignore cursor moves except in game state 6.
    if (automatic && game.state != 6) 
      return;
    if (delta > 0) {
      if (cursor + delta < cards.length) {
        cursor += delta; 
      } else cursor = startIndex; 
    }

    if (delta < 0) {
      if (cursor + delta >= startIndex) {
        cursor += delta; 
      } else cursor = (byte) (cards.length - 1); 
    }

    needsRescan = false;
  }

  /**
   * Returns a cardAttributes[8] value for this pile, or 0 when the last history card has no
   * attribute 4 or the pile is empty.
   */
  public final byte pickSuit() {
    if (game.cardAttributes[4][game.history[game.history.length - 1]] != 0) { 
      if (startIndex != cards.length) {
        game.arrangeOrder(cards, (byte) 1);
        byte bestIdx = (byte) (cards.length - 1);
        // bestIdx ends at the lowest slot whose card sameKind-matches the last history card, or at
        // the last slot when none does.
        for (byte pass = 0; pass < 4; pass++) {
          for (byte idx = startIndex; idx < cards.length; idx++) {
            if (game.sameKind(game.history[game.history.length - 1], cards[idx])) {
              if (idx < bestIdx) bestIdx = idx;
              break;
            }
          }
        }

        // When another pile is current and the chosen value equals that of the card
        // game.peekByteFromEnd(0) returns, a neighbouring value is returned instead: 0 → 1, 1 → 2,
        // 2 → 1, 3 → 2.
        if (playerIndex != game.currentPlayer && 
            game.cardAttributes[8][cards[bestIdx]] == game.cardAttributes[8][game.peekByteFromEnd((byte) 0)]) {
          return (byte) (game.cardAttributes[8][cards[bestIdx]] < 2 ? game.cardAttributes[8][cards[bestIdx]] + 1 : game.cardAttributes[8][cards[bestIdx]] - 1); 
        } else return game.cardAttributes[8][cards[bestIdx]]; 
      } 
    } 
    return 0;
  }

  /**
   * Runs one turn step for this pile. It deals a card when one is chosen, draws or passes when
   * none matches, and leaves the choice to the user while a manual pile still holds a match.
   */
  private void playTurn() {
    // An empty pile only marks itself as game.activeIndex.
    if (startIndex == cards.length) {
      game.activeIndex = playerIndex;
      return;
    }

    if (automatic) {
      // Automatic piles with a negative level skip the choice and fall through to deal whatever
      // sits under the cursor.
      if (level >= 0) {
        if (level >= 1) {
          // Ordering mode 1 is used only at level 1 when the next pile (wrapping to pile 0) has
          // fewer than 3 cards. Otherwise the mode is 0.
          game.arrangeOrder(cards, (byte) ((game.units[playerIndex + 1 < game.units.length ? playerIndex + 1 : 0].cardCount < 3) && level == 1 ? 1 : 0));
        }
        for (byte idx = startIndex; idx < cards.length; idx++) {
          // The first matching slot becomes the cursor. checkMoves may then move the cursor
          // elsewhere, and the loop breaks to the deal below.
          if (game.sameKind(game.history[game.history.length - 1], cards[idx])) {
            cursor = idx;
            checkMoves();
            break;
          } else {
            // At the last slot with no match, checkMoves still gets a chance to pick a card, for
            // example one gained through takeCard.
            if (idx == cards.length - 1 && checkMoves()) break;
            if (idx == cards.length - 1) {
              // A draw already happened on an earlier pass, so the turn is handed on instead of
              // drawing again.
              if (pendingCommit) {
                game.advanceTurn();
                lastCard = 0;
                pendingCommit = false;
                return;
              }

              byte pick;
              // Otherwise a card is drawn for this pile. In state 4 with nothing to draw, the
              // method records actionType 2 and the pile index and returns without marking
              // pendingCommit.
              if ((pick = game.chooseCard(playerIndex)) != -1) {
                game.spawnEntity(false, pick, playerIndex); 
              } else if (game.state == 4) {
                game.actionType = 2;
                game.hudSpacing = playerIndex;
                return;
              } pendingCommit = true; 
              return;
            }
          } 
        } 
      } 
    } else {
      // A manual pile deals only when the cursor card matches. If any other slot matches, it
      // returns and waits for the user to move the cursor.
      if (!game.sameKind(game.history[game.history.length - 1], 
            cards[cursor])) {
        for (byte idx = startIndex; idx < cards.length; idx++) {
          if (game.sameKind(game.history[game.history.length - 1], 
                cards[idx])) {
            return;
          }

          if (idx == cards.length - 1) {
            // With no matching card at all, the pile draws or passes only in leftPanel mode, using
            // the same pendingCommit rule as automatic piles and chooseCard(10).
            if (game.leftPanel) {
              if (pendingCommit) {
                game.advanceTurn();
                lastCard = 0;
                pendingCommit = false;
                return;
              }

              byte pick;
              if ((pick = game.chooseCard((byte) 10)) != -1) {
                game.spawnEntity(false, pick, playerIndex);
              } else if (game.state == 4) {
                game.actionType = 2;
                game.hudSpacing = playerIndex;
                return;
              } pendingCommit = true;
            } return;
          } 
        } return;
      } 
    } 
    // Marked before dealing so that a later flushPending or drawOrPass call advances the turn.
    pendingCommit = true;
    dealCard();
    if (game.state == 4) { 
      return;
    }

    // After the player's own deal, the cursor is moved to the best remaining card. If nothing
    // matches, the turn is handed on at once.
    if (playerIndex == 0 && game.currentPlayer == 0) {
      game.units[0].selectBestCard();
      if (needsRescan) {
        game.advanceTurn();
        pendingCommit = false;
        needsRescan = true;
      } 
    }
  }

  /**
   * Only automatic piles respond. tryAdvance is the entry point for the manual pile.
   */
  public final void advanceTurn() {
    if (!automatic) 
      return;
    playTurn();
  }

  public final void tryAdvance() {
    if (automatic) 
      return;
    // When the manual pile has at most one card left, playing is held off while any game cell is
    // in state 0 and not finished.
    if (startIndex >= (cards.length - 1)) { 
      for (byte idx = 0; idx < game.cells.length; ++idx) {
        if (game.cells[idx] != null && game.cells[idx].state == 0 && !game.cells[idx].finished) {
          return; 
        }
      }
    } playTurn();
  }

  public final boolean isAtStart() {
    if (cursor == startIndex)
      return true; 
    return false;
  }

  /**
   * Empties the pile and returns it to its starting state. Only pile 0 re-reads game.busy3 for its
   * automatic flag.
   */
  public final void reset() {
    visibleStart = 0;

    // Only pile 0 follows game.busy3. The other piles keep their automatic flag.
    if (game.busy3 && playerIndex == 0) 
      automatic = false;
    if (!game.busy3 && playerIndex == 0) 
      automatic = true;

    for (byte idx = 0; idx < cards.length; idx++) 
      cards[idx] = 0;

    startIndex = (byte) cards.length; 
    lastCard = 0;
    pendingCommit = false;
    cursor = 0;
    cardCount = 0;
  }

  /**
   * Saves this pile's current geometry and automatic flag into column playerIndex of data, rows
   * 0 to 4. It then takes the new geometry and turns automatic play off. loadState reads the same
   * layout back.
   */
  public final void pushState(short[][] data, short fromX, short fromY, short toX, short toY) {
    data[0][playerIndex] = this.fromX;
    data[1][playerIndex] = this.toX;
    data[2][playerIndex] = this.fromY;
    data[3][playerIndex] = this.toY;

    this.fromX = fromX;
    this.toX = toX;
    this.fromY = fromY;
    this.toY = toY;

    if (automatic) 
      data[4][playerIndex] = 1;
    else data[4][playerIndex] = 0;

    // The pile becomes manual with its cursor on the first card. Clearing visibleStart makes paint
    // rebuild its window over the newly sorted cards.
    automatic = false; 
    cursor = startIndex; 
    visibleStart = 0;
    game.sortByKind(cards);
  }

  /**
   * Returns the x from which a dealt card is launched when no row position is known. For a compact
   * automatic pile with game.cursor 2, it is the middle of one screen half chosen by
   * cardValues[1]: with screenWidth 240 and baseSize 30, value 1 gives (120 + 210) >> 1 = 165 and
   * value 2 gives (7 + 120) >> 1 = 63. Any other value leaves 0.
   */
  public final short getCenterX() {
    short center = 0;

    if (automatic && !game.attacking && game.mode == 0 && game.cursor == 2) {
      if (game.cardValues[1] == 1) {
        center = (short) (((game.screenWidth >> 1) + (game.screenWidth - game.baseSize)) >> 1);
      } 

      if (game.cardValues[1] == 2) {
        center = (short) (((game.baseSize >> 2) + (game.screenWidth >> 1)) >> 1);
      }
    } else center = (short) ((Math.abs(fromX + toX) >> 1) - (game.baseSize >> 1));

    return center;
  }

  /**
   * The y midpoint less half a cell. For example, fromY 40, toY 200 and cellHeight 40 give 100; a
   * compact pile with game.cursor 3 and baseSize 32 then gives 100 − (40 − 8) = 68.
   */
  public final short getCenterY() {
    short center = (short) ((Math.abs(fromY + toY) >> 1) - (game.cellHeight >> 1));

    if (automatic && !game.attacking && game.mode == 0 && game.cursor == 3)
      center -= (short) (fromY - (game.baseSize >> 2));

    return center;
  }

  public final boolean isAtEnd() {
    if (cursor == cards.length - 1)
      return true; 
    return false;
  }

  /**
   * For a manual pile that has already drawn or dealt, the turn is handed on once.
   */
  public final void flushPending() {
    if (automatic) 
      return;
    if (pendingCommit) {
      game.advanceTurn();
      pendingCommit = false;
    }
  }

  public final boolean hasOneCard() {
    if (startIndex == cards.length - 1)
      return true; 
    return false;
  }

  /**
   * Moves piles 1 to 3 in or out for the layouts with game.cursor 2, 3 or 4. dir is +1 while
   * attacking and −1 otherwise, so the span grows at both ends or shrinks at both ends. Side piles
   * also collapse to a vertical line half a card off their old x. For example, with screenHeight
   * 320 and baseSize 30, the vertical ends move by 80 − 30 = 50 pixels each.
   */
  public final void applyOffset() {
    byte dir = (byte) (game.attacking ? 1 : -1);
    if (game.cursor == 3 && playerIndex == 1 || game.cursor == 4 && playerIndex == 1) {
      fromX += dir * (game.baseSize >> 1);
      toX = fromX;
      fromY -= dir * ((game.screenHeight >> 2) - game.baseSize);
      toY += dir * ((game.screenHeight >> 2) - game.baseSize);
    }
    // The top pile collapses to a horizontal line half a cell below its old y, and its x ends move
    // by a quarter screen width less one cell height.
    if (game.cursor == 2 && playerIndex == 1 || game.cursor == 4 && playerIndex == 2) {
      fromY += dir * (game.cellHeight >> 1);
      toY = fromY;
      fromX -= dir * ((game.screenWidth >> 2) - game.cellHeight);
      toX += dir * ((game.screenWidth >> 2) - game.cellHeight);
    }
    if (game.cursor == 3 && playerIndex == 2 || game.cursor == 4 && playerIndex == 3) {
      fromX -= dir * (game.baseSize >> 1);
      toX = fromX;
      fromY -= dir * ((game.screenHeight >> 2) - game.baseSize);
      toY += dir * ((game.screenHeight >> 2) - game.baseSize);
    }
  }

  /**
   * Draws the pile total at posX and fromY + posY, raised by half the font height. Anchor 20 is
   * Graphics.TOP | Graphics.LEFT. The return is the cursor card's attribute 5 value, but only when
   * this pile is game.activeUnit and holds cards; otherwise it is 0.
   */
  public final byte drawScore(Graphics graphics, short posX, short posY) {
    byte lastValue = 0;
    byte active = 0;
    if (startIndex < cards.length) 
      lastValue = game.cardAttributes[5][cards[cursor]];
    short total = totalValue(); 
    if (lastValue != 0 && playerIndex == game.activeUnit && startIndex < cards.length)
      active = lastValue; 

    // The clip is reset to the whole screen so that a clip left by earlier drawing cannot cut the
    // text.
    graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
    game.font.drawString(graphics, "" + total, 
    posX, 
    fromY + posY - (game.font.getHeight() >> 1) - 0, 
    20);
    return active;
  }

  /**
   * Removes the cursor card, works out where it leaves the screen, and hands it to
   * game.spawnProjectile, then applies the card's turn effects.
   */
  private void dealCard() {
    --cardCount;

    // If the cursor rests on an empty slot, it first advances to the next occupied one.
    if (cards[cursor] == 0 && cursor >= 0) {
      while (cursor < cards.length - 1 && cards[cursor] == 0) 
        ++cursor;
    }

    short posX, posY;

    short fromX = this.fromX, toX = this.toX;
    short fromY = this.fromY, toY = this.toY;

    // A manual pile with a built window launches the card from its slot along the row. limit is
    // the number of cards the span holds, less one. When the pile fits, the span is shrunk by a
    // quarter card per free slot at each end, as paint does: limit 6, cardCount 4 and baseSize 32
    // move each end 16 pixels inward.
    if (!automatic && visibleStart != 0) {
      byte limit;
      if ((limit = (byte) ((
              (Math.abs(toX - this.fromX) * GameScreen.fixedPointScale[(byte) (game.baseSize >> 1)]) >> 16
            ) - 1)) >= cardCount) {
        visibleStart = startIndex;
        visibleEnd = (byte) cards.length;

        if (this.fromX != this.toX) { 
          fromX += (short) (((limit - cardCount) * game.baseSize) >> 2);
          toX -= (short) (((limit - cardCount) * game.baseSize) >> 2);
        } else {
          fromY += (short) (((limit - cardCount) * game.cellHeight) >> 2);
          toY -= (short) (((limit - cardCount) * game.cellHeight) >> 2);
        }
      }

      byte span = (byte) (visibleEnd - visibleStart);
      byte offset = (byte) (cursor - visibleStart);

      posX = (short) (fromX + offset * 
        (((toX - fromX) * GameScreen.fixedPointScale[span + 1]) >> 16));
      posY = (short) (fromY + offset * 
        (((toY - fromY) * GameScreen.fixedPointScale[span + 1]) >> 16));

    } else {
      posX = getCenterX();
      posY = getCenterY();
    } 

    // The card is removed and every card below the cursor shifts up one slot. For example, with a,
    // b, c, d in slots 32 to 35 and the cursor on c at 34, the pile becomes a, b, d in slots 33 to
    // 35, and startIndex becomes 33.
    byte card = cards[cursor];

    cards[cursor] = 0; 

    for (byte pos = cursor; pos > startIndex; --pos) {
      cards[pos] = cards[pos - 1];
    }

    cards[startIndex] = 0;

    // If the cursor was on the first card, its slot is now empty, so it moves to the next card.
    while (cursor < cards.length - 1 && cards[cursor] == 0) 
      ++cursor;

    ++startIndex;

    // A window that starts past the new first card slides one slot back toward it. Otherwise, a
    // window stopping short of the end moves its start forward one slot.
    if (visibleStart > startIndex) {
      --visibleStart;
    } else if (visibleEnd < cards.length) 
      ++visibleStart;

    lastCard = card;
    game.spawnProjectile(posX, posY, card, playerIndex);

    // A card with attribute 3 set hands the turn on straight away.
    if (game.cardAttributes[3][card] == 1) 
      game.advanceTurn();

    ++game.hintCount;
    game.blocked = true;
    game.dirty = true;

    if (automatic && game.cardAttributes[4][card] == 1) { 
      // the roll happens only when every other pile still holds at least two cards
      for (byte idx = 0; idx < game.units.length && 
          (idx == playerIndex || game.units[idx].cardCount >= 2); idx++) {
        if (idx == game.units.length - 1) {
          // The turn is handed on when game.randomByte(100) returns less than 85.
          if (game.randomByte((byte) 100) < 85) 
            game.advanceTurn();
          break;
        }
      }
    }

    // When the pile has just emptied, a last card with attribute 3 set makes the pile draw (pile 0
    // asks with 10) and spawn the drawn card. In state 4 with nothing to draw, actionType 3 is
    // recorded instead. Any other last card marks this pile as activeIndex.
    if (startIndex == cards.length) {
      if (game.cardAttributes[3][card] == 1) {
        byte pick;
        if ((pick = game.chooseCard((
              playerIndex == 0 ? (byte) 10 : playerIndex
            ))) == -1) {
          if (game.state == 4) {
            game.actionType = 3; 
            game.hudSpacing = playerIndex;
          }
          return;
        }

        game.spawnEntity(true, pick, playerIndex); 
      } else game.activeIndex = playerIndex; 
    }
  }

  /**
   * Keeps the grid's tween target in step with the pile size. It must run once per frame because
   * it also steps the tween.
   */
  private void updateScroll(int columns, int rows, int pileSize) {
    ImageLoader.stepTween(scrollBuffer);
    byte border = game.borderWidth;
    if (lastPileSize != pileSize) {
      int prev = scrollPixels;

      // With fewer cards than columns, the row is centred by half the width of the unused cells: 6
      // columns, 4 cards, border 2 and baseSize 30 give (2 × 32) >> 1 = 32 pixels.
      if (pileSize < columns) {
        scrollPixels = ((columns - pileSize) * 
            (border + game.baseSize)) >> 1;
      } else scrollPixels = 0; 

      if (scrollPixels != prev) 
        scrollBuffer = game.imageLoader.retarget(
          scrollBuffer, 
          scrollBuffer[0] + scrollOffset, 
          scrollPixels);
    }

    // When the pile has just shrunk, no drag is active and more than one row's worth of cards
    // remain, a scroll in whole cells is recomputed. Adding half a card before dividing rounds it
    // to the nearest cell.
    if (scrollOffset == 0 && 
        lastPileSize > pileSize && 
        pileSize > columns) {
      int adjust = ImageLoader.divide(
          scrollBuffer[0] + 
          (game.baseSize >> 1) * (
           scrollOffset < 0 ? -1 : 1),
          game.baseSize + border);

      // The scroll is limited to the overflow beyond rows×columns cards, and only leftward
      // (negative) scrolls are kept.
      if (pileSize > rows * columns && adjust < 0) {
        if (Math.abs(adjust) > (pileSize - rows * columns)) {
          adjust = (pileSize - rows * columns) * 
            (adjust < 0 ? -1 : 1);
        }
      } else adjust = 0;

      int rel;
      // The next two checks pull the scroll so that cursor − startIndex lies within the
      // rows×columns visible cells.
      if ((rel = cursor - startIndex) < -adjust) 
        adjust = -rel;

      // For example, with 5 columns, 1 row, adjust 0 and rel 7, the test 5 < 8 holds and adjust
      // becomes −3, so cells 3 to 7 are shown.
      if (-adjust + columns * rows < 
          rel + 1) 
        adjust = -(rel - columns * rows + 1);

      scrollBuffer = game.imageLoader.retarget(scrollBuffer, 
          scrollBuffer[0] + scrollOffset, 
          adjust * (border + game.baseSize) + scrollPixels);
    }
    // Stored after the checks so the next call can tell whether the pile grew or shrank.
    lastPileSize = (short) pileSize;
  }

  /**
   * Moves the cursor to the card picked by touch during this frame's paintScroll.
   */
  private void commitPendingMoves() {
    // A hover pick is applied only when lastTouchX − minScore exceeds game.cellCount and that
    // distance is greater than the horizontal drag. It also sets game.anyHit.
    if (pendingHover >= 0 &&
        GameScreen.lastTouchX - GameScreen.minScore > game.cellCount && 
        Math.abs(GameScreen.lastTouchX - GameScreen.minScore) > 
        Math.abs(GameScreen.endX - GameScreen.startX)) {
      cursor = pendingHover;
      game.anyHit = 1;
      pendingHover = -1;
    }
    // A select pick overrides a hover pick made in the same frame. pendingSelect is always cleared
    // here, while pendingHover is cleared only when applied or when paintScroll sees a hold.
    if (pendingSelect >= 0)
      cursor = pendingSelect;

    pendingSelect = -1;
  }

  /**
   * Acts on manual piles only, scanning from the last slot downward. If the top card from
   * peekByteFromEnd(0) has attribute 3 set, the highest slot holding a card with attribute 3 wins.
   * Otherwise the highest slot matching the last history card wins. With no match, the cursor
   * falls back to the first card and needsRescan is set.
   */
  public final void selectBestCard() {
    if (game.history == null)
      return;

    if (!automatic) {
      if (game.cardAttributes[3][game.peekByteFromEnd((byte) 0)] == 1) {
        for (byte idx = (byte) (cards.length - 1); idx >= startIndex; idx--) {
          if (game.cardAttributes[3][cards[idx]] == 1) { 
            cursor = idx;
            needsRescan = false;
            return;
          }
        }
      }

      for (byte idx = (byte) (cards.length - 1); idx >= startIndex; idx--) {
        if (game.sameKind(game.history[game.history.length - 1], cards[idx])) {
          cursor = idx;
          needsRescan = false;
          return;
        }
      } cursor = startIndex;
      needsRescan = true;
    }
  }

  /**
   * Loads cards into slots 0 upward; slots past the input keep their earlier contents. After
   * sorting, startIndex is the first non-zero slot, or 36 when every slot is zero.
   */
  public final void setCards(byte[] cardsIn) {
    // cardCount is set to the input length, not the number of non-zero cards.
    cardCount = (byte) cardsIn.length;

    if (cards == null) 
      cards = new byte[36];

    for (byte idx = 0; idx < cardsIn.length; idx++) 
      cards[idx] = cardsIn[idx];

    game.sortByKind(cards);

    byte savedCursor = 0;

    // A manual pile keeps its cursor slot, moved forward to the next card. An automatic pile ends
    // with the cursor on its first card.
    if (!automatic)
      savedCursor = cursor;

    for (cursor = 0; 
        cursor < cards.length && cards[cursor] == 0; 
        cursor++); 
    startIndex = cursor;

    if (!automatic) { 
      cursor = savedCursor;

      while (cursor < cards.length && cards[cursor] == 0) 
        cursor++;
    }
  }

  public final void setPlayerIndex(byte index) {
    playerIndex = index;
  }

  /**
   * Reads back the geometry and automatic flag from the column pushState wrote.
   */
  public final void loadState(short[][] data) {
    fromX = data[0][playerIndex];
    toX = data[1][playerIndex];
    fromY = data[2][playerIndex];
    toY = data[3][playerIndex];

    automatic = data[4][playerIndex] == 1 ? true : false;
  }

  /**
   * Swaps card, found elsewhere, with this pile's first card when card matches the last history
   * card. A value of -1 means nothing was found. The displaced first card takes over the taken
   * card's owner value and, when that owner is a pile, the slot the taken card held there. This
   * pile then owns the taken card, the cursor goes to it and idleTicks restarts at 0.
   */
  private void takeCard(byte card) {
    if (card != -1) {
      if (!game.sameKind(game.history[game.history.length - 1], card))
        return;

      game.cardAttributes[0][cards[startIndex]] = 
      game.cardAttributes[0][card];

      if (game.cardAttributes[0][card] != 0) {
        for (byte idx = game.units[game.cardAttributes[0][card] - 1].startIndex; 
            idx < cards.length; idx++) {
          if (game.units[game.cardAttributes[0][card] - 1].cards[idx] == card) {
            game.units[game.cardAttributes[0][card] - 1].cards[idx] = cards[startIndex];
            break;
          }
        } 
      } 

      game.cardAttributes[0][card] = (byte) (playerIndex + 1);

      cards[startIndex] = card;
      cursor = startIndex;
      idleTicks = 0;

      byte found;
      // findIndex may then move the cursor to another slot, searching with mode 3 or 9 (chosen
      // from attribute 3 of card 3) and the new card's attribute 8 value.
      if ((found = game.findIndex(cards, null, startIndex, 
              (byte) (game.cardAttributes[3][3] == 1 ? 3 : 9),
              game.cardAttributes[8][cards[cursor]])) != -1) 
        cursor = found;
    }
  }

  /**
   * Sums attribute 5 over the occupied slots, so an empty pile gives 0.
   */
  public final short totalValue() {
    short total = 0;
    for (byte idx = startIndex; idx < cards.length; idx++) 
      total += game.cardAttributes[5][cards[idx]];
    return total;
  }

  /**
   * Draws one card for a manual pile unless it already drew or dealt this turn. In state 4 with
   * nothing to draw, it records actionType 4 and returns.
   */
  public final void drawOrPass() {
    if (automatic) 
      return;
    if (!pendingCommit) {
      byte pick;
      if ((pick = game.chooseCard((byte) 10)) != -1) {
        game.spawnEntity(false, pick, playerIndex); 
      } else if (game.state == 4) {
        game.actionType = 4;
        game.hudSpacing = playerIndex;
        return;
      } 
      pendingCommit = true; 
    }

    // When the last history card has attribute 3 set, the turn is handed on. If game.messages was
    // null beforehand, any messages created by advanceTurn are dropped again.
    if (game.cardAttributes[3][game.history[game.history.length - 1]] == 1) {
      boolean keep;
      keep = game.messages != null ? false : true;

      game.advanceTurn();

      if (keep)
        game.messages = null;

      pendingCommit = false;
    } selectBestCard();
  }

  /**
   * Lets an automatic pile change its cursor card, then reports whether the cursor card matches
   * the last history card. Random choices happen only at level 2 or more and after at least 2
   * placements since the last takeCard. A single roll picks the band below, and takeCard calls can
   * change the cursor card that later bands test.
   */
  private boolean checkMoves() {
    if (level >= 2 && idleTicks >= 2) {
      byte roll = game.randomByte((byte) 100);

      // The roll is scaled by fixedPointScale[10], multiplied back by 10, and compared with the
      // original. When the difference exceeds level, the method returns false with no change.
      if (Math.abs(10 * (roll * GameScreen.fixedPointScale[10]
              >> 16) - roll) > level) return false; 

      if (idleTicks > 0 && roll < 10 && cardCount == 1 && game.cardAttributes[4][cards[cursor]] != 1) {
        takeCard(game.findCardsMatching((byte) 0, (byte) 0, game.cardAttributes[8][game.history[game.history.length - 1]],
            (byte) 0, (byte) 1, playerIndex, (level >= 5))); 
      }

      // For a roll below 15 (25 or 45 above level 8, the higher value when pile 0 has fewer than 3
      // cards), the pile takes a card when the next pile is short of cards. Only the last pile may
      // do this from level 5 up, and the cursor card's attribute 1 must be below 1.
      if (idleTicks > 0 && roll < (level > 8 ? (game.units[0].cardCount < 3 ? 45 : 25) : 15) &&
          game.units[playerIndex + 1 < game.units.length ? playerIndex + 1 : 0].cardCount < (level > 8 ? 4 : 3) &&
          (level < 5 || playerIndex == game.units.length - 1) &&
          game.cardAttributes[1][cards[cursor]] < 1) { 
        takeCard(game.findCardsMatching(
            (byte) 0, 
            (byte) 0, 
            game.cardAttributes[8][game.history[game.history.length - 1]], 
            (byte) 0, 
            (byte) 1,
            playerIndex, 
            (level >= 5))); 
      }

      // Rolls from that threshold (which uses level 9 here) up to 39 take a card unless the cursor
      // card's attribute 7 is 7.
      if (idleTicks > 0 && roll >= (level > 9 ? (game.units[0].cardCount < 3 ? 45 : 25) : 15) && 
          roll < 40 && (level < 5 || 
            playerIndex == game.units.length - 1) &&
          game.cardAttributes[7][cards[cursor]] != 7) {
        takeCard(game.findCardsMatching(
            (byte) 0, 
            (byte) 0, 
            game.cardAttributes[8][game.history[game.history.length - 1]], 
            (byte) 0, 
            (byte) 1,
            playerIndex, 
            (level >= 5))); 
      }

      // With one card left whose attribute 5 is under 5, the pile searches with the -1 and 10
      // arguments.
      if (idleTicks > 0 && cardCount == 1 && game.cardAttributes[5][cards[cursor]] < 5) {
        takeCard(game.findCardsMatching(
            (byte) -1, 
            (byte) 10, 
            game.cardAttributes[8][game.history[game.history.length - 1]], 
            (byte) 0, 
            (byte) 1,
            playerIndex, 
            (level >= 4))); 
      }

      byte nextPile;
      // Rolls 40 to 49 choose the first plain matching card (attributes 2, 3 and 4 all zero) that
      // the next pile has no same-kind card for. Above level 4 this applies to every pile;
      // otherwise only when the next pile is pile 0. An empty next pile never triggers the choice,
      // because the inner loop does not run.
      if (idleTicks > 0 && roll >= 40 && roll < 50 &&
          ((nextPile = (byte) 
            (playerIndex + 1 < game.units.length ? playerIndex + 1 : 0)
          ) == 0 || level > 4)) { 
        for (byte pos = cursor; pos < cards.length; ++pos) {
          if (game.sameKind(game.history[game.history.length - 1], cards[pos]) && 
              game.cardAttributes[2][cards[pos]] == 0 && 
              game.cardAttributes[3][cards[pos]] == 0 && 
              game.cardAttributes[4][cards[pos]] == 0) {
            for (byte idx = game.units[nextPile].startIndex; idx < cards.length; idx++) {
              if (game.sameKind(cards[pos], 
                    game.units[nextPile].cards[idx]))
                break; 
              else if (idx + 1 >= cards.length) {
                cursor = pos; 
                pos = (byte) cards.length;
                break;
              }
            }
          }
        }
      }

      byte nextPileB;
      // Rolls 50 to 59 instead choose the first plain matching card that the next pile does hold a
      // same-kind card for.
      if (idleTicks > 0 && roll >= 50 && roll < 60 &&
          ((nextPileB = (byte) 
            (playerIndex + 1 < game.units.length ? playerIndex + 1 : 0)
          ) != 0 || level > 4)) { 
        for (byte pos = cursor; pos < cards.length; ++pos) {
          if (game.sameKind(game.history[game.history.length - 1], cards[pos]) && 
              game.cardAttributes[2][cards[pos]] == 0 && 
              game.cardAttributes[3][cards[pos]] == 0 && 
              game.cardAttributes[4][cards[pos]] == 0) {
            for (byte idx = game.units[nextPileB].startIndex; idx < cards.length; idx++) { 
              if (game.sameKind(cards[pos], 
                    game.units[nextPileB].cards[idx])) {
                cursor = pos; 
                pos = (byte) cards.length;
                break;
              } 
            }
          }
        }
      }

      byte nextPileC;
      // Rolls 60 to 69 (up to 89 above level 7) choose the first matching card with attribute 1 of
      // at least 1, or any matching card when the roll is 65 or more.
      if (idleTicks > 0 && roll >= 60 && 
          roll < 70 + (level > 7 ? 20 : 0) &&
          ((nextPileC = (byte) 
            (playerIndex + 1 < game.units.length ? playerIndex + 1 : 0)
          ) != 0 || level > 3)) {
        for (byte pos = cursor; pos < cards.length; ++pos) {
          if (game.sameKind(game.history[game.history.length - 1], cards[pos]) && 
              game.cardAttributes[1][cards[pos]] >= (roll >= 65 ? 0 : 1)) {
            cursor = pos; 
            break;
          }
        }
      }
    } 

    // Keeps cards[cursor] in range for the final test.
    if (cursor >= cards.length)
      cursor = (byte) (cards.length - 1);

    if (game.sameKind(game.history[game.history.length - 1], cards[cursor])) 
      return true;

    return false;
  }

  /**
   * Eases the shared scroll position toward extraRows × buttonGap, or toward 0 outside
   * debugEnabled. The first call jumps straight to the target; later calls move 4 × borderWidth
   * per pending update and clamp at the target. For example, from 0 to 40 with border 2 it takes
   * five steps of 8.
   */
  static final int smoothScroll() {
    int target = GameScreen.debugEnabled ? (extraRows * GameScreen.instance.buttonGap) : 0;

    if (scrollPos == 10000) { 
      scrollPos = target;
    } else if (pendingUpdate) {
      if (scrollPos < target) {
        scrollPos += (GameScreen.instance.borderWidth * 4);
        if (scrollPos > target) scrollPos = target;
      }

      if (scrollPos > target) {
        scrollPos -= (GameScreen.instance.borderWidth * 4);
        if (scrollPos < target) scrollPos = target;
      } pendingUpdate = false;
    } 

    return scrollPos;
  }

  /**
   * Draws the visible window of the pile along its line, with layout rules that differ by pile,
   * state 6 and compact mode. It may also change cursor and activeUnit from pointer input in
   * debugEnabled mode.
   */
  public final void paint(Graphics graphics) {
    if (!automatic &&
        GameScreen.debugEnabled &&
        game.state != 6) {
      paintScroll(graphics);
      return;
    }

    short cardWidth = game.baseSize;
    short cardHeight = game.cellHeight;
    int compact = 0;

    // A compact pile draws half-size cards, and compact also serves as a one-pixel nudge below.
    if (automatic && !game.attacking && game.mode == 0) {
      cardHeight = (short) (game.cellHeight >> 1);
      cardWidth = (short) (game.baseSize >> 1);
      compact = 1;
    }

    if (!automatic && 
        game.state != 6) {
      cardWidth *= (GameScreen.debugEnabled ? 2 : 1);
    }

    // paint recomputes cardCount as the live card count, which the layout below relies on.
    cardCount = (byte) (cards.length - startIndex);

    // A cursor of 36 happens after setCards finds no cards, and nothing is drawn.
    if (cursor == cards.length) 
      return;

    short toX = this.toX;
    short fromX = this.fromX;
    short toY = this.toY;
    short fromY = this.fromY; 

    byte spacing;

    // spacing is how many cards fit on the span. The index parses as (cardWidth + borderWidth) >>
    // 1.
    if (this.fromX != this.toX) { 
      spacing = (byte) ((Math.abs(this.toX - this.fromX) * 
            GameScreen.fixedPointScale[cardWidth + game.borderWidth >> 1]) >> 16);
    } else {
      spacing = (byte) ((Math.abs(this.toY - this.fromY) * 
            GameScreen.fixedPointScale[cardHeight + game.borderWidth >> 1]) >> 16);
    }

    // Rebuilds the window from the first card, spacing slots wide, with its end capped at slot 35.
    if (visibleStart == 0) {
      visibleStart = startIndex;
      visibleEnd = (byte) (visibleStart + spacing < cards.length ? visibleStart + spacing : cards.length - 1);
    }

    if (visibleStart < cards.length && 
        cards[visibleStart] == 0) // empty cell
      visibleStart = startIndex;

    // Other piles outside state 6 show every card. When the span is longer than half a card per
    // card, both ends are trimmed equally: span 200, cardWidth 30 and 5 cards give a trim of (200
    // − 75) >> 1 = 62 at each end.
    if (playerIndex != 0 && game.state != 6) {

      if (compact != 0 && game.cursor == 2) {
        if (game.cardValues[1] == 1) {
          fromX = (short) (game.screenWidth >> 1);
          toX = (short) (game.screenWidth - game.baseSize);
        } if (game.cardValues[1] == 2) {
          fromX = (short) (game.baseSize >> 2);
          toX = (short) (game.screenWidth >> 1);    
        }
      } 

      visibleStart = startIndex;
      visibleEnd = (byte) cards.length;

      if (this.fromX != this.toX) {
        if ((this.toX - this.fromX) > ((cardWidth >> 1) * cardCount)) {
          short trim = (short) (toX - fromX - ((cardWidth >> 1) * cardCount) >> 1);
          fromX += trim;
          toX -= trim;
        }  

        if (game.state != 6 && game.mode != 0) {
          // When mode is non-zero, sprite 19 + cardValues[playerIndex] is drawn to the left of the
          // trimmed row.
          game.drawSpriteFull((short) (fromX - game.buttonPadding - 
            game.metrics[2][19 + playerIndex]), (short) 2, 
            (byte) (game.cardValues[playerIndex] + 19), game.spriteSheet, game.metrics, graphics); 
        } fromY -= compact;
        toY -= compact;
      } else { 
        if ((this.toY - this.fromY) > ((cardHeight >> 1) * cardCount)) {
  
          if (game.state != 6) 
            fromY = (short) 
              ((this.fromY + (this.toY - this.fromY - ((cardHeight >> 1) * cardCount) >> 1)));
          toY = (short) (this.toY - ((this.toY - this.fromY - ((cardHeight >> 1) * cardCount) >> 1)));
        }

        if (game.mode != 0) {
          game.drawSpriteFull((short) (this.fromX < game.screenWidth >> 1 ? 2 : 
            (game.screenWidth - 2 - game.metrics[3][19 + playerIndex])), 
            (short) (fromY - game.buttonPadding - game.metrics[3][19 + playerIndex]),
            (byte) (game.cardValues[playerIndex] + 19), game.spriteSheet, game.metrics, graphics);
        }

        // A compact vertical pile is moved so that it starts half a card from the top, keeping its
        // length.
        if (compact != 0) {
          toY -= (short) (fromY - (cardWidth >> 1));
          fromY = (short) (cardWidth >> 1);
        }

        // Compact side piles move one pixel outward, toward their own screen edge.
        if (this.fromX < game.screenWidth >> 1) { 
          fromX -= compact;
          toX -= compact;
        } else {
          fromX += compact;
          toX += compact;
        }
      }

    } else if (spacing < cardCount) { 
      if (playerIndex == 0 || game.state == 6) {
        if ((visibleEnd - visibleStart) > spacing) {
          visibleStart = (byte) (visibleEnd - spacing); 
        }

        if (cursor < visibleStart) {
          visibleStart = cursor;
          visibleEnd = (byte) (visibleStart + spacing);
        }

        if ((cursor + 1) > visibleEnd) {
          visibleEnd = (byte) (cursor + 1);
          visibleStart = (byte) (visibleEnd - spacing);
        }
      }
    } else {
      // When everything fits, the whole pile is shown. Outside state 6 each end moves in by a
      // quarter card per free slot, and in state 6 only the far end moves in, by half a card per
      // free slot. For example, spacing 8, 5 cards and cardWidth 32 give 24 pixels at each end, or
      // 48 at the far end.
      visibleStart = startIndex;
      visibleEnd = (byte) cards.length;

      if (game.state != 6) {

        if (this.fromX != this.toX) {
          fromX += (short) (((spacing - cardCount) * cardWidth) >> 2);
          toX -= (short) (((spacing - cardCount) * cardWidth) >> 2);
        } else {
          fromY += (short) (((spacing - cardCount) * cardHeight) >> 2);
          toY -= (short) (((spacing - cardCount) * cardHeight) >> 2);
        }
      } else {
        if (this.fromX != this.toX) 
          toX -= (short) (((spacing - cardCount) * cardWidth) >> 1);
        else toY -= (short) (((spacing - cardCount) * cardHeight) >> 1);
      }
    }

    byte count;
    if ((count = (byte) (visibleEnd - visibleStart)) == 0)
      return;

    // Automatic piles show at most maxRun cards, and at least one.
    if (automatic && !game.attacking && count > maxRun) {
      if ((count = maxRun) == 0)
        count = 1;
      visibleEnd = (byte) (visibleStart + count);
    }

    // Cards are spaced at one (count + 1)-th of the span along each axis, using the fixed-point
    // table.
    short stepX = (short) 
      (((toX - fromX) * GameScreen.fixedPointScale[count + 1]) >> 16);
    short stepY = (short) 
      (((toY - fromY) * GameScreen.fixedPointScale[count + 1]) >> 16);

    if (automatic) {
      // An automatic pile narrows its step one pixel at a time, not below 2, until count steps fit
      // within the span.
      for (; (toX - fromX) < (stepX * count) && stepX > 2; stepX--);
      for (; (toY - fromY) < (stepY * count) && stepY > 2; stepY--);
    }

    for (byte idx = 0; idx < count; ++idx) { 
      byte yShift = 0;

      if (game.state == 6) 
        yShift = (byte) (game.metrics[4][4] == 31 && !game.units[1].automatic ? -1 : 0);

      int highlight = 0;

      // In state 6, a screen too short for every pile's row gives the player's selected card one
      // extra pixel of offset.
      if (game.state == 6 && (game.screenHeight <= (game.cellHeight * game.units.length + 
            game.metrics[3][11] * 2 + game.borderWidth * 2)) &&
          playerIndex == 0 && 
          cursor == (visibleStart + idx) && 
          playerIndex == game.activeUnit) {
        highlight = 1; 
      }

      // While phase is below 12, state 6 draws tile frame phase >> 1 at each position instead of
      // cards, using the unshrunk step.
      if (game.state == 6 && game.phase < 12) { 
        game.drawTile((byte) (game.phase >> 1), (byte) 1, 
          (short) (fromX + idx * 
          (((toX - fromX) * 
           GameScreen.fixedPointScale[count + 1]
          ) >> 16)),
          (short) (fromY + idx * 
          (((toY - fromY) * 
           GameScreen.fixedPointScale[count + 1]
          ) >> 16)), graphics); 
      } else if (game.state == 6) {

        // In state 6 the selected card of the acting manual pile is raised by twice the border,
        // less one or two button paddings. Tall screens (over 170 pixels) add one more pixel for
        // the player's selection.
        game.drawClipped(
            game.attacking || playerIndex == 0, 
            playerIndex == game.currentPlayer, 
            (short) (fromX + idx * stepX),
            (short) ((!automatic && (
                (game.pendingData == null && playerIndex == game.currentPlayer && 
                 game.currentSlot == -1) || 
                (game.pendingData != null && game.activeUnit == playerIndex)) && 
                (visibleStart + idx) == cursor && 
                !needsRescan ? -game.borderWidth * 2 + 
              (game.buttonPadding * 
               (playerIndex != 0 && yShift != -1 ? 2 : 1)) + 
              (highlight != 0 ? 1 : 0) : 0) + 
              fromY + idx * stepY + yShift + 
              (game.state == 6 && 
               playerIndex == 0 && 
               (visibleStart + idx) == cursor && 
               !needsRescan && 
               game.activeUnit == 0 && 
               game.screenHeight > 170 ? 1 : 0)),
            cards[visibleStart + idx], graphics);

        // In debugEnabled mode, pointing at a card's strip selects it during painting and makes
        // this pile game.activeUnit.
        if (GameScreen.debugEnabled) 
          if (GameScreen.isPointerInRect(fromX + idx * stepX, 
                fromY, stepX, cardHeight)) {
            cursor = (byte) (visibleStart + idx);
            game.activeUnit = playerIndex; } 
      } else { 
        // Outside state 6 the current player's selected card is raised by 2 × borderWidth − 1
        // pixels.
        game.drawClipped(
            game.attacking || playerIndex == 0, 
            playerIndex == game.currentPlayer, 
            (short) (fromX + idx * stepX),
            (short) ((!automatic && playerIndex == game.currentPlayer && 
              game.currentSlot == -1 && 
              ((visibleStart + idx) == cursor && !needsRescan) ? -game.borderWidth * 2 + 1 : 0) +
              fromY + idx * stepY),
            cards[visibleStart + idx], graphics);
      }
    }

    // Manual piles mark hidden cards with sprite 8 after the last visible card and sprite 7 before
    // the first one.
    if (!automatic) {
      if (visibleEnd < cards.length) {
        game.drawSpriteFull((short) (
              fromX + ((count - 1) * stepX) + game.borderWidth + cardWidth), 
              (short) (toY + 
                (game.cellHeight >> 1) - (game.metrics[3][8] >> 1)),
              (byte) 8, game.spriteSheet, game.metrics, graphics); 
      }

      if (visibleStart > startIndex) {
        game.drawSpriteFull((short) 
            (fromX - game.borderWidth - game.metrics[2][7]), 
            (short) (toY + 
              (game.cellHeight >> 1) - (game.metrics[3][7] >> 1)), 
            (byte) 7, game.spriteSheet, game.metrics, graphics); 
      } 
    } 
  }

  /**
   * Draws the player's pile as a grid of one to three rows along the bottom of the screen. It
   * scrolls with a drag and snaps to whole cells when released. Touches are gathered while drawing
   * and applied at the end.
   */
  final void paintScroll(Graphics graphics) {
    if (!GameScreen.debugEnabled) return;

    short cardWidth = game.baseSize;
    short cardHeight = game.cellHeight;
    byte border = game.borderWidth;
    int scrolled = 0;

    scrolled = smoothScroll();

    // The arrow width sets the side margins. columns is the number of whole cells that fit in
    // one row.
    int leftX = 0 +
      ((game.alignRight && game.mode != 0) ? 
       game.metrics[2][9] : 
       (border + game.metrics[2][7])) - 
      border, 
    rightX = (game.screenWidth - leftX) + border;
    int areaWidth = rightX - leftX;
    // The area's top sits one card height and three borders above the bottom, raised by the eased
    // scroll so extra rows slide into view.
    int top = game.screenHeight - cardHeight - (border * 3) -
        scrolled + 1, 
    bottom = game.screenHeight - 1;
    int areaHeight = bottom - top;
    // For example, an area width of 200, border 2 and cardWidth 30 give 6 columns.
    int columns = ImageLoader.divide(areaWidth - border, 
        cardWidth + border);

    if (cellCache == null) 
      cellCache = new byte[37];

    int pileSize = cards.length - startIndex;
    extraRows = 0;

    // A second row is used when the cards overflow one row on a portrait screen. A third is used
    // when they overflow two rows and the height exceeds the width by at least three buttonGaps.
    if (pileSize > columns &&
        game.screenWidth < game.screenHeight) {
      extraRows = 1;
    }

    if (pileSize > columns * 2 &&
        game.screenWidth <= game.screenHeight - 
        GameScreen.instance.buttonGap * 3) {
      extraRows = 2;
    }

    // A null Graphics still updates extraRows, so row-count sizing can be measured without
    // drawing.
    if (graphics == null) return;

    if (scrollBuffer == null) {
      scrollBuffer = ImageLoader.createTween(0, border, 0, 5, border, border, 100);
    }

    // The shared shake offsets in game.scoreTable are added to the highlighted cell's position.
    if (game.scoreTable == null) 
      game.scoreTable = game.imageLoader.createShake(border);
    else ImageLoader.stepShake(game.scoreTable);

    int rows = extraRows + 1;
    // Updated before layout so that scrollBuffer[0] already holds this frame's position.
    updateScroll(columns, rows, pileSize);

    // The side margin is recomputed to centre the columns exactly.
    leftX = (game.screenWidth - border - (columns * 
          (border + cardWidth))) >> 1;
    rightX = game.screenWidth - leftX;
    int verticalGap;
    // The free height is split evenly into rows + 1 gaps, above, between and below the rows.
    verticalGap = ((bottom - top) - rows * cardHeight) * 
          GameScreen.fixedPointScale[rows + 1] >> 16;

    int tempOffset = 0;
    boolean dragging = false;

    // While the pointer touches the area, the grid follows the drag. Movement beyond
    // game.cellCount counts as dragging, which also shows the edge sprites.
    if (GameScreen.lastTouchX > top && GameScreen.minScore > top &&
        GameScreen.isPointerInRect(0, top, game.screenWidth, 
          areaHeight)) {
      if (Math.abs(GameScreen.endX - GameScreen.startX) > game.cellCount)
        dragging = true;
      scrollOffset = -GameScreen.endX + GameScreen.startX;
      tempOffset = scrollOffset;
    } else {
      // Once the touch ends, the released offset is turned into whole cells, rounded half a card
      // toward the drag direction, and a new tween runs to that target.
      int adjust = 
        ImageLoader.divide(
            scrollOffset + scrollBuffer[0] + 
            (cardWidth >> 1) * 
            (scrollOffset < 0 ? -1 : 1), 
            cardWidth + border);

      int rel;

      // The grid is re-targeted when a drag was just released, or when scrollBuffer[8] is zero and
      // the cursor lies outside the visible cells.
      if (scrollOffset != 0 || 
          (scrollBuffer[8] == 0 && 
          ((rel = (cursor - startIndex)) < -adjust || 
           (-adjust + columns * rows) < rel + 1))) {

        if (pileSize > rows * columns && adjust < 0) {
          if (Math.abs(adjust) > (pileSize - rows * columns)) {
            adjust = (pileSize - rows * columns) * 
              (adjust < 0 ? -1 : 1);
          }
        } else adjust = 0;

        if ((rel = (cursor - startIndex)) < -adjust) 
          adjust = -rel;

        if (-adjust + columns * rows < rel + 1) 
          adjust = -(rel - columns * rows + 1);

        scrollBuffer = ImageLoader.createTween(
            scrollBuffer[0] + scrollOffset, border, 
            adjust * (border + game.baseSize) + scrollPixels, 
            5, border, border, 100);
      }

      scrollOffset = 0;

      tempOffset = scrollOffset;
    }

    int cellX, cellY, highlightCurrent = 
      !automatic && playerIndex == 
      game.currentPlayer && game.currentSlot == -1 && 
      !needsRescan ? 1 : 0;

    // A hold anywhere clears the hover pick before the loop below looks for a new one.
    if (GameScreen.isHoldInRect(0, 0, game.screenWidth, 
          game.screenHeight)) 
      pendingHover = -1;

    // Each later row starts columns cells further left, so the cards flow on from one row to the
    // next. With 5 columns, row 1's first five cells fall left of leftX and are skipped, and the
    // sixth card appears at its left edge.
    for (int row = 0; row < rows; ++row) { 
      cellX = leftX + scrollBuffer[0] + 
      border - row * (columns * 
                (border + cardWidth)) + tempOffset;
      cellY = top + verticalGap + 
        row * (verticalGap + cardHeight);

      for (int idx = startIndex; idx < cards.length; idx++) {

        if (cellX + cardWidth > leftX) {
          if (cursor == idx && highlightCurrent != 0) {
            game.drawCell(
                top, bottom, leftX, rightX, true, false, cellX + 
                game.scoreTable[0], 
                cellY + game.scoreTable[1], 
                cards[idx], graphics);
          } else {
            game.drawCell(
              top, bottom, leftX, rightX, true, false, 
              cellX, cellY, cards[idx], graphics);
          } 

          // A pointer press or a double tap on a cell picks it for selection, and a double tap
          // also sets game.anyHit. A hold picks it for hover.
          if (GameScreen.isPointerInRegion(cellX, cellY, cardWidth + border, cardHeight + verticalGap, leftX, top, areaWidth, areaHeight)) {
            pendingSelect = (byte) idx;
          }

          if (GameScreen.isHoldInRegion(cellX, cellY, cardWidth + border, 
                cardHeight + verticalGap, leftX, top, 
                areaWidth, areaHeight)) {
            pendingHover = (byte) idx;
          } 

          if (GameScreen.isDoubleTapInRegion(cellX, cellY, cardWidth + border, 
                cardHeight + verticalGap, leftX, top, 
                areaWidth, areaHeight)) {
            pendingSelect = (byte) idx;
            game.anyHit = 1;
          }
        }

        cellX += cardWidth + border;

        // The row stops at the right margin.
        if (cellX + border >= rightX) {
          break;
        }
      } 
    } 

    // Sprites 7 and 8 sit at the left of the first row and the right of the last row when cards
    // overflow the grid or a drag is active.
    if (pileSize > rows * columns || dragging) {
      game.imageLoader.drawSprite(7, leftX, top + border + (cardHeight >> 1), 
        game.metrics, game.spriteSheet, 6, 0, 0, game.screenWidth, 
        game.screenHeight); 
      game.imageLoader.drawSprite(8, rightX, top + border + (cardHeight >> 1) + 
        (rows - 1) * (cardHeight + verticalGap), game.metrics, game.spriteSheet, 4, 0, 0, 
        game.screenWidth, game.screenHeight);
    }

    // Picks are applied after all drawing, so a touched card is highlighted from the next frame.
    commitPendingMoves();
  }
}
