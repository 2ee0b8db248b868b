/*
 * Holds one seat's hand of cards for the card game and carries that seat's turn logic and
 * painting. Cards sit packed at the high end of a fixed slot array, and the Game screen owns the
 * shared tables (cardInfo, pile, columns) that every decision reads. A turn runs autoTurn or
 * playerTurn into takeTurn, which may draw, pass or call discardSelected; that removes the card,
 * hands it to screen.placeCard and may advance the turn or set a winner. addCard, setCards and
 * swapIn bring cards in, and selectPlayable and autoSelect choose the cursor card. draw and
 * drawGrid paint the hand, and drawGrid also hit-tests the pointer and moves the cursor through
 * applyHover; the static scroll fields are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One instance exists per seat, and column is both its index into screen.columns and, plus one,
 * the owner tag written into cardInfo[0].
 */
public final class MenuColumn {   
  short startX;
  short endX;
  short startY;
  short endY;
  private byte column;
  /**
   * The hand occupies slots[start..35] and 0 marks an empty slot, so card values must be nonzero.
   */
  byte[] slots = new byte[36];
  /**
   * Index of the first card; 36 (slots.length) means the hand is empty.
   */
  byte start;
  /**
   * Bounds of the visible window, anchor inclusive and anchorEnd exclusive; anchor 0 tells draw to
   * rebuild the window.
   */
  byte anchor;
  byte anchorEnd;
  byte cursor;
  byte cardCount;
  /**
   * Value of the card last discarded, or 0 after a pass.
   */
  byte lastMoved;
  /**
   * True for seats played by the code; column 0 is false while a human plays.
   */
  boolean active;
  /**
   * Set after a draw or discard, so the next call with nothing playable passes the turn instead of
   * drawing again.
   */
  boolean waiting;
  byte difficulty;//strength of the automatic player
  /**
   * cardsSinceSwap counts cards received and is zeroed by swapIn; maxShown caps how many cards an
   * upright automatic seat shows.
   */
  byte cardsSinceSwap,maxShown;
  /**
   * Hand size seen by the previous updateScroll; the starting -1 makes the first call recompute
   * scrollStart.
   */
  short lastHandSize;
  /**
   * Left inset in pixels that centers a hand narrower than one grid row.
   */
  int scrollStart;
  private Game screen;
  short[] scrollBuf;
  byte hoverSlot;
  byte pressedSlot;
  byte cache[];
  /**
   * Horizontal drag distance in pixels from the press point, held while the finger is down.
   */
  int scrollOffset;
  /**
   * Set by selectPlayable when no card in a human hand can be played.
   */
  boolean nonePlayable=false;
  /**
   * Shared by all instances; each time it is set, computeOffset takes a single step toward its
   * target and clears it.
   */
  static boolean dirty;
  /**
   * Starts with an empty hand (start 36) and no hover, press or cached hand size.
   */
  public MenuColumn(short startX, short startY, short endX, short endY, byte column, byte difficulty,Game gameCanvas){
    nonePlayable=false;
    anchor=0;
    hoverSlot=-1;
    pressedSlot=-1;
    lastHandSize=-1;
    cache=null;
    scrollOffset=0;
    cardsSinceSwap=0;                   
    for(byte i=0;i<slots.length;i++){
      slots[i]=0;
    }      
    start=(byte)slots.length;
    anchorEnd=(byte)slots.length;
    this.difficulty=difficulty;
    lastMoved=0;
    waiting=false;
    this.column=column;
    cursor=0;
    screen=gameCanvas;
    // Only column 0 in a game with a human player is driven by input; every other seat plays
    // itself.
    active=!(this.column==0&&screen.humanPlays);
    this.startX=startX;
    this.startY=startY;
    this.endX=endX;
    this.endY=endY;
    if(this.column==0){
      // Column 0 gets half a tile more width on the right.
      this.endX+=(short)(screen.tileWidth>>1);
    }
    cardCount=0;
    scrollBuf=null;
    // maxShown is the span divided by 6 using the reciprocal multiply-and-shift, measured along x
    // for a row and along y for a vertical column.
    if(this.startX!=this.endX)
      maxShown=(byte)(((this.endX-this.startX)*Game.reciprocals[6])>>16);
    else
      maxShown=(byte)(((this.endY-this.startY)*Game.reciprocals[6])>>16);   

  }
  /**
   * 10000 is a sentinel meaning not yet set, so the first computeOffset snaps to its target
   * instead of sliding.
   */
  static int smoothOffset=10000;
  /**
   * Inserts a card in front of the hand; every addition also resets the visible window.
   */
  public final void addCard(byte card){
    cardCount++;
    cardsSinceSwap++;
    // The counter wraps from 21 back to 5, so it stays at 2 or more once reached and swaps stay
    // allowed.
    if(cardsSinceSwap>20)
      cardsSinceSwap=5;
    // Local games tag the card's owner and keep the hand sorted; with a remote id the card is only
    // pushed in front and selected.
    if(screen.remoteId==-1){
      screen.cardInfo[0][card]=(byte)(column+1);//0 is kept for cards without an owner
      start--;
      // If the decrement leaves start outside the array, start is recomputed as the first nonzero
      // slot from index 0.
      if(start<0||start>slots.length){
        start=0;
        while(start<slots.length&&slots[start]==0){
          start++;
        }
      }
      slots[start]=card;
      if(cursor<slots.length){
        // The card value under the cursor is remembered so the cursor can follow that card after
        // sorting moves it. Example: cursor at 30 on card 17; after the insert and sort 17 sits at
        // 29, and the loop sets cursor to 29.
        byte oldValue=slots[cursor];
        if(column==0){
          if(screen.customSort)
            screen.sortHand(slots);
          else 
            Game.sortCards(slots);
          for(byte i=start;i<slots.length;i++){
            if(slots[i]==oldValue){
              cursor=i;
              break;
            }
          }
        }
      }else if(screen.winner<=0&&screen.cardInfo[3][screen.pile[screen.pile.length-1]]==1)
        screen.winner=-1;
    }else{
      start--;
      slots[start]=card;
      cursor=start;
    }      
    // A human hand gets its cursor moved to a playable card after every new card.
    if(!active){
      selectPlayable();
    }      
    // anchor 0 makes the next draw rebuild the window around the larger hand.
    anchor=0;
    anchorEnd=(byte)slots.length;
  }      
  /**
   * Wraps around the hand. Example: start 30, cursor 35, step 1 gives cursor 30, and cursor 30
   * with step -1 gives 35. Automatic seats move only in state 6.
   */
  public final void moveCursor(byte step){//step=1 or -1
    if(active&&(screen.state!=6))
      return; 
    if(step>0){
      if(cursor+step<slots.length){
        cursor+=step;
      }
      else{
        cursor=start;
      }
    }
    if(step<0){
      if(cursor+step>=start){
        cursor+=step;
      }
      else{
        cursor=(byte)(slots.length-1);
      }
    }      
    nonePlayable=false;   
  }
  /**
   * Returns 0 when the pile top has cardInfo[4] equal to 0 or the hand is empty. Otherwise it
   * arranges the hand and takes the cardInfo[8] value of the first playable card, or of the last
   * slot if none is playable.
   */
  public final byte pickSuit(){
    if(screen.cardInfo[4][screen.pile[screen.pile.length-1]]==0||start==slots.length)
      return 0;
    screen.arrange(slots,(byte)1);
    byte bestIndex=(byte)(slots.length-1);
    for(byte tries=0;tries<4;tries++){
      for(byte i=start;i<slots.length;i++){
        if(screen.canPlay(screen.pile[screen.pile.length-1], slots[i]))
        {
          if(i<bestIndex)
            bestIndex=i;
          break;
        }
      }
    }
    // Off turn, a value equal to that of chosenCard(0) is replaced by a neighbour: values below 2
    // go up by one and others go down by one, so 0 becomes 1 and 3 becomes 2.
    if(column!=screen.turn&&screen.cardInfo[8][slots[bestIndex]]==screen.cardInfo[8][screen.chosenCard((byte) 0)])
      return (byte)(screen.cardInfo[8][slots[bestIndex]]<2?screen.cardInfo[8][slots[bestIndex]]+1:screen.cardInfo[8][slots[bestIndex]]-1);
    return screen.cardInfo[8][slots[bestIndex]];
  }
  /**
   * Ends in one of four ways: a win for an empty hand, a return that leaves the choice to the
   * human, a draw or pass, or a fall-through to discardSelected with the cursor card.
   */
  private void takeTurn(){
    if(start==slots.length){
      screen.winner=column;
      return;
    }      
    if(active){//automatic player
      if(difficulty>=0){
        // Difficulty 1 and up arranges the hand first; mode 1 is used only at difficulty exactly 1
        // when the next seat, wrapping to 0, holds fewer than 3 cards.
        if(difficulty>=1)
          screen.arrange(slots,(byte)(screen.columns[column+1<screen.columns.length?column+1:0].cardCount<3&&difficulty==1?1:0));
        for(byte i=start;i<slots.length;i++){
          if(screen.canPlay(screen.pile[screen.pile.length-1], slots[i]))
          {
            cursor=i;
            // On the first playable card autoSelect may move the cursor or swap a card in, and
            // then the loop breaks to the discard below.
            autoSelect();
            break;
          }else if(i==slots.length-1){
            if(autoSelect()){
              break;
            }
            else if(i==slots.length-1) {
              // waiting means a card was already drawn this turn, so the turn passes instead of
              // drawing twice.
              if(waiting){
                screen.nextTurn();
                lastMoved=0;
                waiting=false;
                return;
              }
              else{
                byte drawn;
                if((drawn=screen.takeCard(column))!=-1){
                  screen.dealCard(false,drawn,column);
                }else if(screen.state==4){
                  screen.pendingAction=2;
                  screen.pendingColumn=column;
                  return;
                }    
                // The drawn card is not played now; the next call sees waiting and may play it or
                // pass.
                waiting=true;
                return;
              }
            }
          }
        }
      }
    }else{
      // A human with a playable cursor card falls through to the discard; with an unplayable one,
      // a playable card elsewhere means the human must choose it.
      if(!screen.canPlay(screen.pile[screen.pile.length-1], slots[cursor]))
      {
        for(byte i=start;i<slots.length;i++){
          if(screen.canPlay(screen.pile[screen.pile.length-1], slots[i])){
            return;
          }else if(i==slots.length-1){
            // Only with customSort does a human with nothing playable draw or pass automatically,
            // drawing with id 10 rather than the column index.
            if(screen.customSort){
              if(waiting){
                screen.nextTurn();
                lastMoved=0;
                waiting=false;
                return;
              }
              else{
                byte drawn;
                if((drawn=screen.takeCard((byte)10))!=-1){
                  screen.dealCard(false,drawn,column);
                }else if(screen.state==4){
                  screen.pendingAction=2;
                  screen.pendingColumn=column;
                  return;
                }    
                waiting=true;
              }
            }
            return;
          }
        }
        return;
      }
    }
    // waiting is set before the discard, so a later call that finds nothing playable passes
    // instead of drawing.
    waiting=true;
    discardSelected();//discards
    // In state 4 the discard has deferred work pending, so the cursor is left alone.
    if(screen.state==4){
      return;
    }
    // After the human plays, the cursor jumps to a playable card. If none exists, nonePlayable is set and
    // the turn ends.
    if(column==0&&screen.turn==0){
      screen.columns[0].selectPlayable();
      if(nonePlayable){
        screen.nextTurn();
        waiting=false;
        nonePlayable=true;
      }              
    }                     
  }      
  /**
   * Ignored for human hands.
   */
  public final void autoTurn(){
    if(!active)
      return;
    takeTurn();
    return;
  }      
  public final void playerTurn(){
    if(active)
      return;
    // With one card or none left, the play is held back while any connected client has status 0
    // and is not done.
    if(start>=slots.length-1){
      for(byte i=0;i<screen.clients.length;i++){
        if(screen.clients[i]!=null){
          if(!(screen.clients[i].status!=0||screen.clients[i].done))
            return;
        }
      }
    }
    takeTurn();
    return;
  }
  public final boolean isCursorAtStart(){
    if(cursor==start){
      return true;
    }
    return false;
  }      
  /**
   * Empties the hand and restores the column 0 automatic flag from humanPlays; anchorEnd and the
   * touch state are left as they were.
   */
  public final void reset(){//initialize
    anchor=0;
    if(screen.humanPlays&&column==0)
      active=false;
    if(!screen.humanPlays&&column==0)
      active=true;
    for(byte i=0;i<slots.length;i++){
      slots[i]=0;
    }      
    start=(byte)slots.length;
    lastMoved=0;
    waiting=false;
    cursor=0;    
    cardCount=0;
  }
  /**
   * Stores this seat's bounds in preset rows 0 to 3 and its automatic flag in row 4, indexed by
   * column, then takes the new bounds and becomes human-driven; loadLayout restores from the same
   * rows.
   */
  public final void saveLayout(short preset[][],short x1,short y1,short x2,short y2){//save
    preset[0][column]=startX;
    preset[1][column]=endX;
    preset[2][column]=startY;
    preset[3][column]=endY;
    startX=x1;
    endX=x2;
    startY=y1;
    endY=y2;
    if(active)
      preset[4][column]=1;
    else
      preset[4][column]=0;
    active=false;
    cursor=start;
    anchor=0;
    screen.sortHand(slots);
  }
  /**
   * Returns the left x for a tile centered on the seat. An upright automatic seat in a two-player
   * game uses the middle of its half of the screen. Example: width 240, tile 40, seatIcons[1] 1
   * gives (120 + 200) >> 1 = 160, and seatIcons[1] 2 gives (10 + 120) >> 1 = 65.
   */
  public final short centerX(){
    short dx=0;
    if(active&&!screen.flipped&&screen.labelMode==0&&screen.playerCount==2){
      if(screen.seatIcons[1]==1)
        dx=(short)((screen.width>>1)+(screen.width-screen.tileWidth)>>1);
      if(screen.seatIcons[1]==2)
        dx=(short)((screen.tileWidth>>2)+(screen.width>>1)>>1);
    }else{
      // Otherwise it is the midpoint of startX and endX less half a tile, so the tile is centered
      // on that midpoint.
      dx=(short)((Math.abs(startX+endX)>>1)-(screen.tileWidth>>1));
    }          
    return dx;
  }        
  public final short centerY(){
    // Midpoint of the vertical span less half a tile height; an upright automatic seat in a
    // three-player game is moved up by startY less a quarter tile width.
    short y=(short)((Math.abs(startY+endY)>>1)-(screen.tileHeight>>1));
    if(active&&!screen.flipped&&screen.labelMode==0&&screen.playerCount==3){
      y-=(short)(startY-(screen.tileWidth>>2));
    }          
    return y;
  }      
  public final boolean isCursorAtEnd(){
    if(cursor==slots.length-1){
      return true;
    }          
    return false;
  }      
  /**
   * Lets a human who already drew end the turn; automatic seats are ignored.
   */
  public final void cancelWait(){
    if(active) return;
    if(waiting){
      screen.nextTurn();
      waiting=false;
    }          
  }
  public final boolean hasOneCard(){//checks if only one card is left
    if(start==slots.length-1){
      return true;
    }          
    return false;
  }
  /**
   * Collapses the right, bottom or left seat onto a line half a tile in or out and grows or
   * shrinks its span at both ends. Example: height 320 and tile width 40 unflipped move the right
   * seat 20 px left, and both ends come in by 80 - 40 = 40 px.
   */
  public final void shiftForLayout(){
    // direction is +1 when flipped and -1 otherwise, so the same offsets move the row in or out.
    byte direction=(byte)(screen.flipped?1:-1);
    if((screen.playerCount==3&&column==1)||(screen.playerCount==4&&column==1)){//right                    
      startX+=direction*(screen.tileWidth>>1);
      endX=startX;
      startY-=direction*((screen.height>>2)-screen.tileWidth);
      endY+=direction*((screen.height>>2)-screen.tileWidth);
    }
    if((screen.playerCount==2&&column==1)||(screen.playerCount==4&&column==2)){//bottom
      startY+=direction*(screen.tileHeight>>1);
      endY=startY;
      startX-=direction*((screen.width>>2)-screen.tileHeight);
      endX+=direction*((screen.width>>2)-screen.tileHeight);
    }                
    if((screen.playerCount==3&&column==2)||(screen.playerCount==4&&column==3)){//left                    
      startX-=direction*(screen.tileWidth>>1);
      endX=startX;
      startY-=direction*((screen.height>>2)-screen.tileWidth);
      endY+=direction*((screen.height>>2)-screen.tileWidth);
    }
  }      
  /**
   * Target is extraRows bar heights in touch mode, else 0; each dirty mark moves 4 gaps toward it
   * and clamps. Example: gap 3, from 0 to 40 takes 12, 24, 36, 40.
   */
  final static int computeOffset(){
    //moves the offset towards its target by a fixed step each time it is marked dirty
    int v=Game.touchMode?MenuColumn.extraRows*Game.instance.barHeight:0;
    if(smoothOffset==10000)
      smoothOffset=v;
    else if(dirty){
      if(smoothOffset<v){
        smoothOffset+=Game.instance.gap*4;
        if(smoothOffset>v)
          smoothOffset=v;
      }
      if(smoothOffset>v){
        smoothOffset-=Game.instance.gap*4;
        if(smoothOffset<v)
          smoothOffset=v;
      }
      dirty=false;
    }
    return smoothOffset;
  }
  
  /**
   * Draws the sum of the hand's cardInfo[5] values with anchor 20 (TOP | LEFT), half a line above
   * startY + y, after resetting the clip to the full screen.
   */
  public final byte drawScore(Graphics graphics,short x, short y){
    byte cardValue=0;
    // cardValue is read only when the hand is nonempty, since an empty hand would leave the
    // cursor on an empty slot.
    if(start<slots.length)
      cardValue=screen.cardInfo[5][slots[cursor]];
    short total=totalWeight();
    byte focusValue=0;
    if(cardValue!=0&&column==screen.focusColumn&&start<slots.length)
      focusValue=cardValue;
    graphics.setClip(0, 0,screen.width, screen.height);
    screen.font.drawText(graphics,total+"",x,startY+y-(screen.font.lineHeight()>>1)-0,20);
    return focusValue;
  }
  /**
   * Removes the cursor card, plays it to the pile from where it was drawn, and applies its effects
   * on turn order and winning.
   */
  public final void discardSelected() {
    cardCount--;
    // A cursor on an empty slot first moves forward to the next card.
    if(slots[cursor]==0&&cursor>=0){
      while(cursor<slots.length-1&&slots[cursor]==0){
        cursor++;
      }
    }

    short newX=0;
    short newY=0;
    short sx=startX;
    short ex=endX;
    short sy=startY;
    short ey=endY;
    // A human hand with a window places the animation start at the cursor card's slot, spacing
    // cards by span / (shown + 1) as draw does; otherwise it starts at the seat center.
    if(!active&&anchor!=0){
      byte fitCount=(byte)((Math.abs(endX-startX)*Game.reciprocals[(byte)(screen.tileWidth>>1)])>>16);
      fitCount--;
      // When the hand fits, the window covers the whole hand and the span narrows by a quarter
      // tile per unused place at each end.
      if(fitCount>=cardCount){
        anchor=start;
        anchorEnd=(byte)slots.length;
        if(startX!=endX){
          sx+=(short)((fitCount-cardCount)*screen.tileWidth>>2);
          ex-=(short)((fitCount-cardCount)*screen.tileWidth>>2);
        }else{
          sy+=(short)((fitCount-cardCount)*screen.tileHeight>>2);
          ey-=(short)((fitCount-cardCount)*screen.tileHeight>>2);
        }
      }            
      byte shownCount=(byte)(anchorEnd-anchor);
      byte shownIndex=(byte)(cursor-anchor);        
      newX=(short)(sx+shownIndex*((ex-sx)*Game.reciprocals[shownCount+1]>>16));
      newY=(short)(sy+shownIndex*((ey-sy)*Game.reciprocals[shownCount+1]>>16));
    }else{
      newX=centerX();
      newY=centerY();
    }
    byte played=slots[cursor];
    slots[cursor]=0;
    // Cards in front of the cursor move up one slot and start grows by one. Example: start 32 with
    // A B C D and cursor 33 on B: A moves to 33, slot 32 clears, start becomes 33 and the cursor
    // rests on A.
    for(byte i=cursor;i>start;i--){//move cards down
      slots[i]=slots[i-1];
    }
    slots[start]=0;
    // If the cursor ends on an empty slot it moves forward to the next card.
    while(cursor<slots.length-1&&slots[cursor]==0){
      cursor++;
    } 

    start++;
    if(anchor>start){
      anchor--;
    }else{
      if(anchorEnd<slots.length){
        anchor++;
      }                
    }
    lastMoved=played;
    screen.placeCard(newX,newY,played, column);
    // A played card with cardInfo[3] equal to 1 advances the turn here, in addition to any later
    // advance.
    if(screen.cardInfo[3][played]==1){
      screen.nextTurn();
    }
    screen.moveCount++;
    screen.repaint=true;
    screen.changed=true;
    // After an automatic seat plays a cardInfo[4] card, the turn advances again when random(100)
    // is below 85, but only if no other seat holds fewer than two cards.
    if(active&&screen.cardInfo[4][played]==1){
      byte i=0;
      for(;i<screen.columns.length;i++){
        if(i!=column){
          if(screen.columns[i].cardCount<2){
            break;
          }
        }
        if(i==screen.columns.length-1){
          if((i=(byte)screen.random((byte)100))<85)
            screen.nextTurn();
          break;
        }
      }
    }
    // An emptied hand wins unless the last card has cardInfo[3] equal to 1; then the seat must
    // draw, using id 10 for column 0 and its own index otherwise.
    if(start==slots.length){
      if(screen.cardInfo[3][played]!=1){
        screen.winner=column;
        return;
      }else{
        byte drawn;
        if((drawn=screen.takeCard(column==0?(byte) 10:column))==-1){
          // With no card available in state 4 the draw is deferred as pendingAction 3.
          if(screen.state==4){
            screen.pendingAction=3;
            screen.pendingColumn=column;
          }
          return;
        }
        screen.dealCard(true,drawn,column);
        return;
      }
    }
  }
  /**
   * Keeps the grid scroll target valid as the hand changes size.
   */
  private void updateScroll(int columns, int rows,int size) {
    Renderer.advance(scrollBuf);
    int space=screen.gap;//gap
    if(lastHandSize!=size){
      int oldStart=scrollStart;
      // A hand narrower than one row is centered. Example: 6 columns, 4 cards, gap 2 and tile 30
      // give (2 * 32) >> 1 = 32 px.
      if(size<columns)
        scrollStart=(columns-size)*(space+screen.tileWidth)>>1;
      else
        scrollStart=0;
      if(scrollStart!=oldStart)
      scrollBuf=screen.animator.retarget(scrollBuf,scrollBuf[0]+scrollOffset,scrollStart);
    }
    // After the hand shrinks while still wider than a row, the target is re-clamped with the same
    // card-shift rules drawGrid uses.
    if(scrollOffset==0&&lastHandSize>size&&size>columns){
      // Adding half a tile before dividing rounds the pixel position to the nearest card.
      int pixels = scrollBuf[0] + (screen.tileWidth >> 1) * (scrollOffset < 0 ? -1 : 1);
      int shift = Renderer.divide(pixels, screen.tileWidth + space);
      // A negative shift scrolls left and is limited to the cards beyond the visible area; the
      // hand fitting, or a positive shift, means no scroll.
      if (size <= rows * columns) {
        shift = 0;
      } else if (shift < 0) {
        int overflow = size - rows * columns;
        if (Math.abs(shift) > overflow) {
          shift = overflow * (shift < 0 ? -1 : 1);
        }
      } else {
        shift = 0;
      }
      int cursorPos;
      // Forces the cursor into view. Example: 10 cards, 4 columns, 2 rows, shift 0 and cursor
      // position 9 give 0 + 8 < 10, so shift becomes -(9 - 8 + 1) = -2.
      if ((cursorPos = cursor - start) < -shift) {
        shift = -cursorPos;
      }
      if (-shift + columns * rows < cursorPos + 1) {
        shift = -(cursorPos - columns * rows + 1);
      }
      scrollBuf = screen.animator.retarget(scrollBuf, scrollBuf[0] + scrollOffset, shift * (space + screen.tileWidth) + scrollStart);
    }
    lastHandSize=(short)size;
  }
  /**
   * Applies the pointer results drawGrid gathered this frame, then clears the hover.
   */
  private void applyHover(){
    if(pressedSlot>=0){
      // A press that is dragged downward past dragThreshold, moving more vertically than
      // horizontally, selects the pressed card and requests its play.
      if(Game.pointerY-Game.pressY>screen.dragThreshold&&Math.abs(Game.pointerY-Game.pressY)>Math.abs(Game.pointerX-Game.pressX)){
        cursor=pressedSlot;
        screen.selectRequest=1;
        pressedSlot=-1;
      }
    }
    if(hoverSlot>=0)
      cursor=hoverSlot;
    hoverSlot=-1;
  }
  /**
   * Scans from the back of the hand, so the highest playable slot wins; automatic seats and an
   * absent pile are ignored.
   */
  public final void selectPlayable(){//moves the cursor to the last playable card
    if(screen.pile==null)
      return;
    if(!active){
      // If chosenCard(0) has cardInfo[3] equal to 1, a hand card with the same flag is taken
      // first, whether or not it fits the pile.
      if(screen.cardInfo[3][screen.chosenCard((byte) 0)]==1){
        for(byte i=(byte)(slots.length-1);i>=start;i--){
            if(screen.cardInfo[3][slots[i]]==1){
              cursor=i;
              nonePlayable=false;
              return;
            }
        }
      }  
      for(byte i=(byte)(slots.length-1);i>=start;i--){
        if(screen.canPlay(screen.pile[screen.pile.length-1], slots[i])){
          cursor=i;
          nonePlayable=false;
          return;    
        }
      }
      // If nothing is playable, the cursor rests on the first card and nonePlayable signals that a draw
      // or pass is needed.
      cursor=start;
      nonePlayable=true;
    }        
  }
  /**
   * Replaces the hand with cards copied in from index 0 and sorted; start is the first nonzero
   * slot after sorting.
   */
  public final void setCards(byte[] cards){      
    cardCount=(byte)cards.length;
    if(slots==null)
      slots=new byte[36];
    for(byte i=0;i<cards.length;i++){
      slots[i]=cards[i];
    }        
    screen.sortHand(slots);
    byte oldCursor=0;
    // A human keeps its cursor position, moved forward to the next card; an automatic seat gets
    // cursor equal to start.
    if(!active)
      oldCursor=cursor;
    cursor=0;
    for(;cursor<slots.length;cursor++){
      if(slots[cursor]!=0)
        break;
    }        
    start=cursor;
    if(!active){
      cursor=oldCursor;
      for(;cursor<slots.length;cursor++){
        if(slots[cursor]!=0)
          break;
      }        
    }
  }
  public final void setColumn(byte index){
    column=index;
  }
  public final void loadLayout(short preset[][]){//load
    startX=preset[0][column];
    endX=preset[1][column];
    startY=preset[2][column];
    endY=preset[3][column];
    if(preset[4][column]==1)
      active=true;
    else
      active=false;
  }
  /**
   * Does nothing for -1 or for a card that cannot go on the pile top.
   */
  private void swapIn(byte card){//used for auto only
    if(card==-1)
      return;
    if(!screen.canPlay(screen.pile[screen.pile.length-1],card))
      return;
    // Swaps the pile-playable card `card` into this hand at start. The displaced card goes to card's
    // previous owner, if any, and both owner entries are updated.
    screen.cardInfo[0][slots[start]]=screen.cardInfo[0][card];
    if(screen.cardInfo[0][card]!=0){
      // cardInfo[0] holds owner column + 1, so the owner's hand is columns[value - 1], searched
      // from that hand's start.
      for(byte i=screen.columns[screen.cardInfo[0][card]-1].start;i<slots.length;i++){
        if(screen.columns[screen.cardInfo[0][card]-1].slots[i]==card){
          screen.columns[screen.cardInfo[0][card]-1].slots[i]=slots[start];
          break;
        }
      }
    }

    screen.cardInfo[0][card]=(byte)(column+1);//0 is kept for cards without an owner
    slots[start]=card;
    cursor=start;
    cardsSinceSwap=0;
    // After the swap the cursor moves to the card findCard returns for value 3 or 9, chosen by the
    // flag cardInfo[3][3], matching the swapped card's cardInfo[8]; on -1 it stays on the swapped
    // card.
    byte wanted=(byte)(screen.cardInfo[3][3]==1?3:9);
    byte preferred;

    if((preferred=screen.findCard(slots,null,start,wanted,screen.cardInfo[8][slots[cursor]]))!=-1){
      cursor=preferred;
    }        
  }
  /**
   * Sum of cardInfo[5] over the hand; an empty hand gives 0.
   */
  public final short totalWeight(){
    short score=0;
    for(int i=start;i<slots.length;i++)
      score+=screen.cardInfo[5][slots[i]];
    return score;
  }          
  /**
   * A human draws once per turn with id 10, or in state 4 with no card defers as pendingAction 4.
   */
  public final void drawOrPass(){
    if(active)
      return;
    if(!waiting){
      byte drawn;
      if((drawn=screen.takeCard((byte)10))==-1){
        if(screen.state==4){
          screen.pendingAction=4;
          screen.pendingColumn=column;
          return;
        }        
      }else{
        screen.dealCard(false,drawn, column);
      }
      waiting=true;
    }    
    // A pile top with cardInfo[3] equal to 1 ends the turn; callData is set back to null
    // afterwards only if it was null before nextTurn.
    if(screen.cardInfo[3][screen.pile[screen.pile.length-1]]==1){
      boolean noCallData=screen.callData==null;
      screen.nextTurn();
      if(noCallData){
        screen.callData=null;
      }
      waiting=false;
    }   
    selectPlayable();
  }                
  /**
   * Returns whether the cursor card can be played after any change of choice.
   */
  private boolean autoSelect(){
    // Only difficulty 2 and up deviates from the first playable card. The check against
    // tens*10, where tens is roll/10 with the remainder dropped, lets higher
    // difficulties act more often.
    if(difficulty>=2&&cardsSinceSwap>=2){
      int roll=screen.random((byte)100);
      byte tens=(byte)((roll*Game.reciprocals[10])>>16);
      // Example: roll 47 gives tens 4 and |40 - 47| = 7, so difficulty 3 returns false at once,
      // without checking the cursor card, while difficulty 7 goes on.
      if(Math.abs((tens*10)-roll)>difficulty)
        return false;  
      // With one card left and a roll below 10, a card from pickCard is swapped in unless the
      // cursor card has cardInfo[4] equal to 1.
      if(cardsSinceSwap>0&&roll<10&&cardCount==1&&screen.cardInfo[4][slots[cursor]]!=1){ 
          swapIn(screen.pickCard((byte)0,(byte)0,screen.cardInfo[8][screen.pile[screen.pile.length-1]],(byte)0,(byte)1,column,difficulty>=5));
      }
      // Low rolls swap when the next seat is short of cards and the cursor card's cardInfo[1] is
      // below 1; difficulty above 8 widens the roll limit to 25, or 45 when column 0 holds fewer
      // than 3 cards.
      if(cardsSinceSwap>0&&roll<(difficulty>8?(screen.columns[0].cardCount<3?45:25):15)&&
        screen.columns[column+1<screen.columns.length?column+1:0].cardCount<(difficulty>8?4:3)&&
        (difficulty<5||column==screen.columns.length-1)&&
        screen.cardInfo[1][slots[cursor]]<1)
          swapIn(screen.pickCard((byte)0,(byte)0,screen.cardInfo[8][screen.pile[screen.pile.length-1]],(byte)0,(byte)1,column,difficulty>=5));

      // Rolls from that limit up to 39 swap when the cursor card's cardInfo[7] is not 7.
      if(cardsSinceSwap>0&&roll>=(difficulty>9?(screen.columns[0].cardCount<3?45:25):15)&&roll<40&&
        (difficulty<5||column==screen.columns.length-1)&&
        screen.cardInfo[7][slots[cursor]]!=7)
          swapIn(screen.pickCard((byte)0,(byte)0,screen.cardInfo[8][screen.pile[screen.pile.length-1]],(byte)0,(byte)1,column,difficulty>=5));


      // With one card left whose cardInfo[5] is below 5, pickCard is called with other arguments
      // and a lower difficulty threshold.
      if(cardsSinceSwap>0&&cardCount==1&&screen.cardInfo[5][slots[cursor]]<5)
          swapIn(screen.pickCard((byte)(-1),(byte)10,screen.cardInfo[8][screen.pile[screen.pile.length-1]],(byte)0,(byte)1,column,difficulty>=4));

      if(cardsSinceSwap>0&&roll>=40&&roll<50){
        //pick a plain card that the next column cannot match
        byte nextColumn,pos;
        // nextColumn is the next column, wrapping to 0 after the last one.
        if((nextColumn=(byte)(column+1<screen.columns.length?column+1:0))==0||difficulty>4)
          for(pos=cursor;pos<slots.length;pos++){
            if(screen.canPlay(screen.pile[screen.pile.length-1], slots[pos])){
              if(screen.cardInfo[2][slots[pos]]==0&&screen.cardInfo[3][slots[pos]]==0&&screen.cardInfo[4][slots[pos]]==0){
                byte nextPos;
                for(nextPos=screen.columns[nextColumn].start;nextPos<slots.length;nextPos++){
                  if(screen.canPlay(slots[pos],screen.columns[nextColumn].slots[nextPos])){
                    break;
                  }
                  if(nextPos+1>=slots.length){
                    cursor=pos;
                    // Setting pos to slots.length ends the outer scan once a card is chosen.
                    pos=(byte)slots.length;
                    break;
                  }
                }
              }
            }
          }
      }
      if(cardsSinceSwap>0&&roll>=50&&roll<60){
        //pick a plain card that the next column can match
        byte nextColumn,pos;
        // Rolls 50 to 59 take the first such plain card that the next hand can follow.
        if((nextColumn=(byte)(column+1<screen.columns.length?column+1:0))!=0||difficulty>4)
          for(pos=cursor;pos<slots.length;pos++){
            if(screen.canPlay(screen.pile[screen.pile.length-1], slots[pos])){
              if(screen.cardInfo[2][slots[pos]]==0&&screen.cardInfo[3][slots[pos]]==0&&screen.cardInfo[4][slots[pos]]==0){
                byte nextPos;
                for(nextPos=screen.columns[nextColumn].start;nextPos<slots.length;nextPos++){
                  if(screen.canPlay(slots[pos],screen.columns[nextColumn].slots[nextPos])){
                    cursor=pos;
                    pos=(byte)slots.length;
                    break;
                  }
                }
              }
            }
          }
      }
      // Rolls from 60 up to 69, or 89 above difficulty 7, take the first playable card from the
      // cursor on; from 65 any cardInfo[1] qualifies, below 65 it must be at least 1.
      if(cardsSinceSwap>0&&roll>=60&&roll<70+(difficulty>7?20:0)){
      byte nextColumn,pos;
        if((nextColumn=(byte)(column+1<screen.columns.length?column+1:0))!=0||difficulty>3)
          for(pos=cursor;pos<slots.length;pos++){
            if(screen.canPlay(screen.pile[screen.pile.length-1], slots[pos])){
              if(screen.cardInfo[1][slots[pos]]>=(roll>=65?0:1)){
                cursor=pos;
                break;
              }
            }
          }
      }
    }
    // Clamps a cursor pushed past the array so the playability check reads a real slot.
    if(cursor>=slots.length)
      cursor=(byte)(slots.length-1);
    if((!screen.canPlay(screen.pile[screen.pile.length-1], slots[cursor])))
      return false;
    return true;
  }      
  public final void draw(Graphics graphics){
    // A touch-mode human hand outside state 6 is painted by the grid instead.
    if(!active&&Game.touchMode&&screen.state!=6){
      drawGrid(graphics);
      return;
    }
    short w=screen.tileWidth;
    short h=screen.tileHeight;
    boolean compact=false;
    // An upright automatic seat draws at half tile size.
    if(active&&!screen.flipped&&screen.labelMode==0){
      h=(short)(screen.tileHeight>>1);
      w=(short)(screen.tileWidth>>1);
      compact=true;
    }
    if(!active&&screen.state!=6){
      if(Game.touchMode)
        w*=2;
      else
        w*=1;
    }
    // cardCount is reset to the current hand size on every draw.
    cardCount=(byte)(slots.length-start);
    if(cursor==slots.length){
      return;
    }        
    short ex=endX;
    short sx=startX;
    short ey=endY;
    short sy=startY;
    byte fitCount=0;
    //number of cards that fit between start and end
    if(startX!=endX)
      fitCount=(byte)((Math.abs(endX-startX)*Game.reciprocals[w+screen.gap>>1])>>16);
    else
      fitCount=(byte)((Math.abs(endY-startY)*Game.reciprocals[h+screen.gap>>1])>>16);
    // A rebuilt window starts at the first card and holds fitCount cards, capped at slot 35.
    if(anchor==0){
      anchor=start;
      anchorEnd=(byte)(anchor+fitCount<slots.length?anchor+fitCount:slots.length-1);
    }     
    if(anchor<slots.length&&slots[anchor]==0)
      anchor=start;
    // Other seats outside state 6 always show their whole hand.
    if(column!=0&&screen.state!=6){
      if(compact&&screen.playerCount==2){
        if(screen.seatIcons[1]==1){
          sx=(short)(screen.width>>1);
          ex=(short)(screen.width-screen.tileWidth);
        }
        if(screen.seatIcons[1]==2){
          sx=(short)(screen.tileWidth>>2);
          ex=(short)(screen.width>>1);
        }
      }        
      anchor=start;
      anchorEnd=(byte)slots.length;
      if(startX!=endX){
        // A span longer than half a tile per card is trimmed evenly. Example: span 200, w 40 and 4
        // cards give (200 - 80) >> 1 = 60 off each end.
        if(endX-startX>(w>>1)*cardCount){
          short trim=(short)(((ex-sx)-(w>>1)*cardCount)>>1);
          sx+=trim;
          ex-=trim;
        }          
        if(screen.state!=6&&screen.labelMode!=0)
          screen.drawSprite((short)(sx-screen.margin-screen.sprites[2][19+column]), (short)(2),(byte)(19+screen.seatIcons[column]),screen.images,screen.sprites,graphics); 
        sy-=(compact?1:0);
        ey-=(compact?1:0);
      } else{
        if(endY-startY>(h>>1)*cardCount){
          if(screen.state!=6)
            sy+=(endY-sy-(h>>1)*cardCount)>>1;
          ey-=(endY-startY-(h>>1)*cardCount)>>1;
        }          
        if(screen.labelMode!=0)
          screen.drawSprite((short)(startX<screen.width>>1?2:screen.width-2-screen.sprites[3][19+column]), (short)(sy-screen.margin-screen.sprites[3][19+column]),(byte)(19+screen.seatIcons[column]),screen.images,screen.sprites,graphics);
        if(compact){
          ey-=(sy-(w>>1));
          sy=(short)(w>>1);              
        }
        if(startX<screen.width>>1) {
          ex-=(compact?1:0);
          sx-=(compact?1:0);
        } else {
          ex+=(compact?1:0);
          sx+=(compact?1:0);
        }
      }  
    } else {
      // When the hand is larger than the visible window, the window of `fitCount` cards is slid
      // so that cursor stays within anchor..anchorEnd-1.
      if(fitCount<cardCount){
        //keep the cursor inside the visible window
        if(column==0||screen.state==6){
          // The window slides to keep the cursor inside. Example: fitCount 5, window 28..33 and
          // cursor 33 give anchorEnd 34 and anchor 29.
          if(anchorEnd-anchor>fitCount)
            anchor=(byte)(anchorEnd-fitCount);
          if(cursor<anchor) {
            anchor=cursor;
            anchorEnd=(byte)(anchor+fitCount);
          } if(cursor+1> anchorEnd){
            anchorEnd=(byte)(cursor+1);
            anchor=(byte)(anchorEnd-fitCount);
          }           
        }        
      } else {
        // A hand that fits is centered with a quarter tile per unused place at each end; in state
        // 6 only the far end shrinks, by half a tile per place.
        anchor=start;
        anchorEnd=(byte)slots.length;
        if(screen.state!=6){
          if(startX!=endX){
            sx+=(short)((fitCount-cardCount)*w>>2);
            ex-=(short)((fitCount-cardCount)*w>>2);
          } else {
            sy+=(short)(((fitCount-cardCount)*h)>>2);
            ey-=(short)(((fitCount-cardCount)*h)>>2);
          }
        } else{
          if(startX!=endX)
            ex-=(short)((fitCount-cardCount)*w>>1);
          else
            ey-=(short)(((fitCount-cardCount)*h)>>1);
        }  
      }
    }        

    byte shown;
    if((shown=(byte)(anchorEnd-anchor))==0)
      return;
    // An upright automatic column shows at most maxShown cards, and never zero cards.
    if(active&&!screen.flipped&&shown>maxShown){
      if((shown=maxShown)==0) 
        shown=1;
      anchorEnd=(byte)(anchor+shown);
    }
    // Steps spread shown cards over the span with shown + 1 intervals.
    short deltaX=(short)((((ex-sx)*Game.reciprocals[shown+1])>>16));
    short deltaY=(short)((((ey-sy)*Game.reciprocals[shown+1])>>16));
    if(active){                
      // Automatic seats shrink the step while the cards would overrun the span, stopping at 3.
      while(ex-sx<deltaX*shown&&deltaX>2) {
        deltaX--;
      }
      while(ey-sy<deltaY*shown&&deltaY>2){
        deltaY--;
      }  
    }
    for(byte i=0;i<shown;i++){      
      byte yShift=0;
      if(screen.state==6){
        yShift=(byte)(screen.sprites[4][4]==31&&!screen.columns[1].active?-1:0);
      }
      int stylusOffset=0;
      if(screen.state==6&&screen.height<=screen.tileHeight*screen.columns.length+screen.sprites[3][11]*2+screen.gap*2&&column==0&&cursor==anchor+i&&column==screen.focusColumn)
        stylusOffset=1;
      
        // During the first 12 animation frames of state 6, deal frames are drawn instead of cards,
        // advancing one frame every two.
        if(screen.state==6&&screen.animFrame < 12)
          screen.drawDealFrame((byte)(screen.animFrame>>1),(byte)1, (short)(sx+i*((ex-sx)*Game.reciprocals[shown+1]>>16)),(short)(sy+i*((ey-sy)*Game.reciprocals[shown+1]>>16)),graphics);
        else if(screen.state==6){
          // The selected card of the seat in play is drawn raised by two gaps, less a margin that
          // differs for column 0 or a shifted row.
          screen.paintCard(screen.flipped||column==0,column==screen.turn, (short)(sx+i*deltaX),
          (short)(( (  (!active&& ( (screen.network==null&&column==screen.turn&&screen.remoteId==-1)||(screen.network!=null&&screen.focusColumn==column) )&&anchor+i==cursor&&!nonePlayable?-screen.gap*2+screen.margin*(column==0||yShift==-1?1:2)+(stylusOffset!=0?1:0):0)+sy+i*deltaY+yShift)
          +(screen.state==6&&column==0&&anchor+i==cursor&&!nonePlayable&&screen.focusColumn==0&&screen.height>170?1:0) )),slots[anchor+i],graphics);
          // In touch mode, pointing at a card in state 6 selects it and focuses this column.
          if (Game.touchMode && Game.pointerIn(sx + i * deltaX, sy, deltaX, h)) {
            cursor = (byte) (anchor + i);
            screen.focusColumn = column;
          }
        }
        else
          screen.paintCard(screen.flipped||column==0,column==screen.turn, (short)(sx+i*deltaX),
                  (short)(( (  (!active&&column==screen.turn&&screen.remoteId==-1&&anchor+i==cursor&&!nonePlayable?-screen.gap*2+1:0)+sy+i*deltaY))),slots[anchor+i],graphics);
    }    

    // Arrows mark cards hidden beyond either end of a human window.
    if(!active){
      //arrows for cards outside the visible window
      if(anchorEnd<slots.length)
        screen.drawSprite((short)(sx+(shown-1)*deltaX+screen.gap+w), (short)(ey+(screen.tileHeight>>1)-(screen.sprites[3][8]>>1)), (byte)8,screen.images,screen.sprites,graphics);
      if(anchor>start)
        screen.drawSprite((short)(sx-screen.gap-screen.sprites[2][7]), (short)(ey+(screen.tileHeight>>1)-(screen.sprites[3][7]>>1)), (byte)7,screen.images,screen.sprites,graphics);
    }
  }
  /**
   * Shared by all instances: 0 to 2 grid rows beyond the first, read by computeOffset for its
   * target.
   */
  static byte extraRows=0;
  final void drawGrid(Graphics graphics) {
    if(!Game.touchMode)return;  
    short w=screen.tileWidth;
    short h=screen.tileHeight;
    byte gap=screen.gap;
    int offset = computeOffset();
    int screenWidth=screen.width;
    int screenHeight=screen.height;
    int top=0;
    int bottom=screenHeight-1;

    // The card area sits above the bottom edge, lifted by the animated offset for extra rows.
    int clipY = screenHeight - h - 3 * gap - offset + 1;
    int clipX = top + (screen.sideLabels&&screen.labelMode!=0?screen.sprites[2][9]:gap+screen.sprites[2][7]) - gap;
    int clipRight = screenWidth-clipX + (gap);
    int clipW= clipRight-clipX;
    int clipH = bottom - clipY;

    // columns is how many tiles plus gaps fit across the clipped width.
    int columns = Renderer.divide(clipW-gap, w + gap);
    if(cache==null){
       cache=new byte[37];
    }
    int size=slots.length-start;
    extraRows=0;
    // A portrait screen adds a row when the hand overflows one row, and a second when it overflows
    // two and the height leaves room for three bars.
    if(size>columns&&screenWidth<screenHeight){
      extraRows=1;
    }
    if(size>columns*2&&screenWidth<=screenHeight-Game.instance.barHeight*3){
      extraRows=2;
    }
    
    // A null graphics call only updates extraRows, so computeOffset can be used without painting.
    if(graphics==null)
      return;
    if(scrollBuf==null){
      scrollBuf=Renderer.createScroll(0,gap,0,5,gap,gap,100 );
    }
    if(screen.wobble==null)
      screen.wobble=screen.animator.createWobble(gap);
    else
      Renderer.animate(screen.wobble);
    // rows counts the first row plus the extra rows.
    int rows=extraRows+1;
    
    updateScroll(columns, rows, size);
    // startX centers the column grid, so rightX mirrors it.
    int startX=((screenWidth-gap)-(columns * (w + (gap)))) >> 1;
    int rightX = screen.width - startX;

    // Free height is split into rows + 1 equal gaps. Example: clipH 100, h 40 and 1 row give 60 /
    // 2 = 30.
    int rowGap = (clipH - (h * rows)) * Game.reciprocals[rows+1] >> 16;
    boolean dragging=false;
    int dx=0;
    // While a press inside the area is held, the row follows the finger by the press-to-pointer
    // distance.
    if(Game.pointerY>clipY
            &&Game.pressY>clipY
            &&Game.pointerIn(0,clipY, screenWidth,clipH)){
      if(Math.abs(Game.pointerX-Game.pressX)>screen.dragThreshold)
        dragging=true;
      dx=-Game.pointerX+Game.pressX;
      scrollOffset=dx;
      
    }else{
      // On release the dragged position is rounded to whole cards and the scroll is restarted
      // toward the clamped target.
      int pixels = scrollBuf[0]+scrollOffset + (w >> 1) * (scrollOffset < 0 ? -1 : 1);
      int shift = Renderer.divide(pixels, w + gap);
      int cursorPos = cursor - start;
      //only scroll when dragging or when the cursor left the visible area
      if(scrollOffset != 0 || scrollBuf[8] == 0 && (cursorPos < -shift || -shift + columns * rows < cursorPos + 1)) {
        if (size <= rows * columns) {
          shift = 0;
        } else if (shift < 0) {
          int overflow = size - rows * columns;
          if (Math.abs(shift) > overflow) {
            shift = overflow * (shift < 0 ? -1 : 1);
          }
        } else{
          shift = 0;
        }

        if (cursorPos < -shift) {
          shift = -cursorPos;
        }
        if (-shift + columns * rows < cursorPos+1) {
          shift = -(cursorPos - columns * rows + 1);
        }
        scrollBuf = Renderer.createScroll(scrollBuf[0] + scrollOffset, gap, shift * (gap + screen.tileWidth) + scrollStart, 5, gap, gap, 100);
      }
      // The drag distance is dropped once it has been folded into the target.
      scrollOffset = 0;
    }

    boolean showCursor = false;
    
    if(!active && column == screen.turn && screen.remoteId == -1 && !nonePlayable)
      showCursor = true;
    // Any new press clears the pressed card; the hit tests below set it again for the card under
    // the press.
    if (Game.pressedIn(0, 0,screenWidth,screenHeight)) {
      pressedSlot=-1;
    }
    // Every row walks the whole hand from start, so each row shows the cards that fall inside the
    // visible width.
    for (int row = 0; row < rows; row++) {
      // Each row continues the sequence shifted left by one full row of columns, so card slot lands
      // in row (slot-start)/columns.
      int x = startX + scrollBuf[0] + (gap) - row * (columns * (w + (gap))) + dx;
      int y = clipY + rowGap+ row * (rowGap + h);
      t:
      for (int slot = start; slot < slots.length; slot++) {
        // Cards left of the grid are skipped but still advance x.
        if (x + w > startX) {
          // The cursor card wobbles only on this human seat's turn in a local game while a card is
          // playable.
          if(cursor == slot && showCursor){
            int wobbleX = x + screen.wobble[0];
            int wobbleY = y + screen.wobble[1];
            screen.paintCardClipped(clipY, bottom, startX, rightX, true, false, wobbleX, wobbleY, slots[slot], graphics);
          }else{
            screen.paintCardClipped(clipY, bottom, startX, rightX, true, false, x, y, slots[slot], graphics);
          }
          if(Game.pointerInClip( x, y,  w+(gap), h+rowGap,  startX, clipY, clipW, clipH)) {
             hoverSlot = (byte) slot;
          }
          if(Game.pressedInClip(x, y , w+(gap),  h+rowGap,startX, clipY, clipW, clipH )){
            pressedSlot = (byte) slot;
          }
          // Releasing on a card selects it and requests its play.
          if (Game.releasedInClip(x, y,w+(gap),h+rowGap,startX, clipY, clipW, clipH)) {
            hoverSlot = (byte) slot;
            screen.selectRequest = 1;
          }
        }
        x += w + (gap);
        
        // Stops this row at the right edge; the labelled break ends only the slot loop, so the
        // next row still draws.
        if (x + (gap) >= rightX) {
          break t;
        }
      }
    }

    
    // Scroll arrows show while cards overflow the grid or during a drag.
    if(size>(rows*columns)||dragging){
      int arrowX = startX;
      int arrowY = clipY + (gap) + (h >> 1);
      screen.animator.drawArrow(7, arrowX, arrowY,screen.sprites, screen.images,6, 0, 0, screenWidth, screenHeight);
      arrowX = rightX;
      arrowY +=  (rows - 1) * (h + rowGap);
      screen.animator.drawArrow(8, arrowX, arrowY,screen.sprites, screen.images,4, 0, 0, screenWidth, screenHeight);
    }
    // Runs after the hit tests, so the cursor reflects this frame's pointer.
    applyHover();
  }
}
