import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
    extends BaseCanvas
    implements Runnable
{
  final int screenHeight;
  static boolean showFooter;
  final int screenWidth = getWidth();
  static boolean gameOver;
  short gameState;
  boolean bonusTurn;
  static boolean soundEnabled = true;
  boolean digitsLoaded;
  boolean autoPlay;
  short[][] cellSizes;
  boolean showHints;
  String[][] studentDisplay;
  boolean extendedMode;
  byte backgroundIndex;
  boolean newGame;
  boolean menuOpen;
  byte currentPlayer;
  byte startCell;
  byte selectedOption;
  boolean redraw;
  boolean musicOn;
  boolean backgroundDirty;
  boolean hasBackgrounds;
  boolean extraTurn;
  boolean ready;
  boolean customRules;
  boolean needsRepaint;
  byte menuIndex;
  boolean waiting;
  byte hintIndex;
  boolean animating;
  byte diceValue;
  boolean resumeGame;
  byte lastMove;
  byte homeCell;
  boolean singlePanel;
  byte[] panelSlots;
  byte selectedPiece;
  int footerHeight;
  byte panelStyle;
  byte aiLevel;
  byte opponentCount;
  byte margin;
  short rowHeight;
  Image cursorImage;
  Image backdrop;
  Image background;
  byte backgroundRetries;
  Image chipImage0;
  Image chipImage2;
  Image digitsImage;
  byte gap;
  static int dataLength;
  byte leftImageIndex;
  boolean leftImagePending;
  byte rightImageIndex;
  boolean rightImagePending;
  byte loadProgress;
  byte loadStep;
  byte[][] grid;
  boolean timedMode;
  static int[] scaleTable;
  short tableSize;
  Piece[] pieces;
  TextRenderer font;
  CardPile[] cards;
  MenuView menu;
  byte moveCount;
  byte lastCell;
  byte difficulty;
  byte panelCount;
  byte speed;
  byte rounds;
  byte throwCount;
  byte sixCount;
  boolean diceRolled;
  boolean altTheme;
  byte[] history;
  byte sideMode;
  byte historyIndex;
  Settings settings;
  boolean restored;
  short[][] scores;
  byte[][] scoreFlags;
  boolean showTips;
  byte savedState;
  byte handicap;
  byte bonusPoints;
  short[][] pendingState;
  final int fontSize;
  byte winner;
  byte nextPlayer;
  String[][] labels;
  String currentText;
  String[] messages;
  byte tutorialStep;
  String[][] options;
  String[][] screenText0;
  String[][] screenText1;
  static String[] tileNames;
  long lastTick;
  byte layoutMode;
  byte bestScore;
  byte gamesPlayed;
  byte gamesWon;
  byte statLimit;
  byte gamesLost;
  static boolean tutorialDone;
  short cellSize;

  private void loadBgName() {
	  advanceTurn();
	  // The value 31 at offset 260 marks that a saved grid block starts at 262 with its flag at
	  // 261.
	  if (ImageLoader.data[260] == 31)
	        {
	 readGridData((short) 262);
	 customRules = ImageLoader.data[261]==1;
	        }
   }

  private void loadStudentNames(){
	  try {
	if (studentDisplay == null)
	      studentDisplay = ImageLoader.loader.readStrings("rr.png");
	}catch (Exception e) {
	}
  }

  public final void advanceTurn()
  {
	  // customRules is set here, but loadBgName overwrites it from offset 261 when a valid block
	  // follows.
	  customRules = true;
	  byte[] l;
	    // The file is read in 8-byte records; record i fills column i+1 of grid rows 1 to 8, so
	    // the grid must have at least k+1 columns.
	    int k = (l = ImageLoader.loader.readFile("rul.png", -1)).length / 8;
	    int n = 0;
	    for (int i = 0; i < k; i++) {
	      int j = 0;
	      for (; (j < 8) && (n < l.length); j++) {
	    	  grid[(j + 1)][(i + 1)] = l[n];
	        n++;
	      }
	    }
	}

  private void initEngine()
  {
      this.font = TextRenderer.create();
      this.font.fontSize = this.fontSize;
      this.settings = new Settings(this);
      soundEnabled = this.settings.trG;
          if (this.fontSize == 1) {
              this.font.offsetY = -1;
          }
  }

  private void loadResources()
  {
	this.labels = ImageLoader.loader.readStrings("lstr.png");
    this.options = ImageLoader.loader.readStrings("opt.png");
      this.screenText1 = ImageLoader.loader.readStrings("st1");
      this.screenText0 = ImageLoader.loader.readStrings("st0");
        loadStudentNames();
      this.hasBackgrounds = ImageLoader.loader.size("/bgs.png") > 0;
      this.currentPlayer = ((byte)-1);
      this.lastCell = 36;
        this.selectedPiece = ((byte)-1);
          // tableSize must be set before this point; the table is shared with Settings.
          scaleTable = new int[tableSize];
          for (int k = 1; k < this.tableSize; k++) {
            // Entry k holds 65536/k, so (x * scaleTable[k]) >> 16 divides x by k without a
            // division; entry 0 stays 0 and must not be used as a divisor.
            scaleTable[k] = (65536 / k);
          }
          this.settings.scaleTable = scaleTable;
          setupBoard();
          this.cellSize = this.cellSizes[2][24];
          this.rowHeight = this.cellSizes[3][24];
          // The gap is one seventh of the cell size, for example a cell of 28 gives a gap of 4.
          this.gap = (byte) (this.cellSize * scaleTable[7] >> 16);
    // Rows 0 to 8 by cells 0 to 36; cell index 0 is unused by the loops, which start at 1.
    this.grid = new byte[9][37];
    // The grid must exist before loadBgName and the saved-data readers write into it.
    loadBgName();
    readOptions();
    readDifficulty();
    loadTileNames();
    try
    {
        this.digitsImage = ImageLoader.loadImage("/nl.png");
        prepareDigits();
    }
    catch (Exception localException)
    {
        this.digitsLoaded = false;
    }

    openScreen("st1");

    try
    {
        try
        {
            this.chipImage2 = ImageLoader.loadImage("/c2.png");
        }
        catch (OutOfMemoryError localException)
        {
        }
    }
    catch (Exception localException1)
    {
    }

    try
    {
        try
        {
            this.backdrop = ImageLoader.loadRawImage("/bg.png");
            this.backdrop = this.settings.scaleImage(this.backdrop);
        }
        catch (OutOfMemoryError localException2)
        {
        }
    }
    catch (Exception localException3)
    {
    }

    try
    {
    	 this.cursorImage = ImageLoader.loadImage("/c1.png");
    	 this.cursorImage = this.settings.scaleImage(this.cursorImage);
    }
    catch (OutOfMemoryError localException4)
    {
        return;
    }
    catch (Exception localException5)
    {
    }
  }

  // Runs one loading step per call, keeping at least 100 ms between steps
  private final void tick()
  {
      // The step delay is 100 * 65536/k >> 16, about 100/k: with k=3 that is 33 (about three steps
      // fill the bar), otherwise 14 (k=7, for the longer new-game sequence).
      byte b2 = (byte) (100 * scaleTable[this.cards != null && !this.newGame ? 3 : 7] >> 16);
      // An open menu means a new game is starting, so the menu is dropped and loading restarts
      // from step 1.
      if (this.menu != null)
      {
          this.newGame = true;
          this.loadProgress = 0;
          this.menu = null;
      }
      if (this.loadStep == 0)
      {
          this.lastTick = System.currentTimeMillis();
          this.loadProgress = 0;
          // A new game runs steps 1 to 9; resuming or replaying skips the setup steps 1 to 4 and
          // starts at 5.
          this.loadStep = (this.newGame ? (byte) 1 : 5);
      }
      else
      {
          this.loadProgress = (byte) (this.loadProgress + b2);
          this.loadStep = (byte)( this.loadStep + 1);
      }
      long l=System.currentTimeMillis() - this.lastTick;
      // The sleep pads each step out to at least 100 ms; a zero difference (same clock reading)
      // does not sleep.
      if ((l != 0L) && (l < 100L)) {
          try
          {
              Thread.sleep(100L - l);
          }
          catch (Exception localException) {
          }
       }
      this.lastTick = System.currentTimeMillis();
      if (this.newGame)
      {
          if (this.loadStep == 1)
          {
              // The background and the digit image are released before the heavier setup steps to
              // free memory.
              this.background = null;
              prepareDigits();
              this.digitsImage = null;
              return;
          }
          if (this.loadStep == 2)
          {
              initialize();
              return;
          }
          if (this.loadStep == 3)
          {
              buildPanels();
              return;
          }
          if (this.loadStep == 4)
          {
              endRound();
              return;
          }
      }
      if (this.loadStep == 5)
      {
          resetLevel();
          return;
      }
      if (this.loadStep == 6)
      {
          placeTiles();
          return;
      }
      if (this.loadStep == 7)
      {
          prepareBoard();
          return;
      }
      if (this.loadStep == 8)
      {
          this.resumeGame = false;
          this.newGame = false;
          this.leftImagePending = true;
          this.rightImagePending = true;
          return;
      }
      if (this.loadStep == 9)
      {
          if (!this.resumeGame) {
              // A fresh game enters state 2; a resumed one returns to the state stored at offset
              // 19 of the saved data.
              this.gameState = 2;
          } else {
              this.gameState = this.savedState;
          }
          this.resumeGame = false;
          // A loadProgress of -1 together with loadStep 0 marks loading as finished, and the next
          // call starts a fresh sequence.
          this.loadProgress = -1;
          this.loadStep = 0;
          this.loadProgress = -1;
          return;
      }
  }

  private void buildPanels()
  {
      if (!this.resumeGame)
      {
          // Two panels plus one per opponent; above four, layout 1 is used and one panel is
          // removed, so the count never goes past four here.
          this.panelCount = ((byte)(this.opponentCount + 2));
          if (this.panelCount > 4)
          {
              if (!this.resumeGame) {
                  this.layoutMode = 1;
              }
              this.panelCount = ((byte)(this.panelCount - 1));
          }
          else
          {
              if (!this.resumeGame) {
                  this.layoutMode = 0;
              }
          }
      }
      // Layout 1 and four-panel games cannot use background 0 and move to background 1.
      if (((this.layoutMode == 1) || (this.panelCount >= 4)) && (this.backgroundIndex == 0)) {
          this.backgroundIndex = 1;
      }
      // The footer takes one row plus a gap only while it is shown.
      this.footerHeight = (showFooter ? this.rowHeight + this.gap : 0);
      this.cards = new CardPile[this.panelCount];
      short s1 = 0;
      short s2 = 100;
      short s3 = 0;
      short s4 = 100;
      for (byte b1 = 0; b1 < this.panelCount; b1 = (byte)(b1 + 1))
      {
          if (b1 == 0)
          {
              // Panel 0 starts a quarter cell in from the left and sits at the bottom; without a
              // footer it loses one more cell width on the right.
              s1 = (short)(this.cellSize - (short)(this.cellSize >> 2));
              short s5 = (short)(this.screenWidth - this.cellSize);
              if (!showFooter) {
                  s5 = (short)(s5 - this.cellSize);
              }
              s2 = (short)(s5 + this.cellSize);
              s4 = s3 = (short)(this.screenHeight - this.rowHeight - this.margin * 2);
              // In single-panel mode panel 0 uses style 0 and the side and top slots are skipped.
              if (this.singlePanel)
              {
                  this.cards[b1] = new CardPile(s1, s3, s2, s4, b1, (byte)0, this);
                  continue;
              }
          }
          // Left slot: panel 1 for three or four panels in layout 0, or slot 1 in layout 1.
          if (((this.layoutMode == 0) && (((this.panelCount == 3) && (b1 == 1)) || ((this.panelCount == 4) && (b1 == 1)))) || ((this.layoutMode == 1) && (this.panelSlots[b1] == 1)))
          {
              s2 = s1 = (short)(-(this.cellSize >> 1) + this.gap);
              s3 = (short)(Math.max(this.cellSizes[3][19] >> 1, this.cellSizes[3][11]) + this.cellSizes[3][19] + this.margin * 2);
              s4 = (short)(this.screenHeight - (this.rowHeight >> 1) * 5 - this.footerHeight);
          }
          // Top slot: panel 1 of two, or panel 2 of four, in layout 0, or slot 2 in layout 1.
          if (((this.layoutMode == 0) && (((this.panelCount == 2) && (b1 == 1)) || ((this.panelCount == 4) && (b1 == 2)))) || ((this.layoutMode == 1) && (this.panelSlots[b1] == 2)))
          {
              s1 = (short)(this.cellSizes[2][19] * 2 + this.gap * 3);
              s2 = (short)(this.screenWidth - this.cellSizes[2][19] - this.gap * 4 - (this.cellSize >> 1));
              s4 = s3 = (short)-(this.rowHeight >> 1);
          }
          // Right slot: the last panel of three or four in layout 0, or slot 3 in layout 1.
          if (((this.layoutMode == 0) && (((this.panelCount == 3) && (b1 == 2)) || ((this.panelCount == 4) && (b1 == 3)))) || ((this.layoutMode == 1) && (this.panelSlots[b1] == 3)))
          {
              s2 = s1 = (short)(this.screenWidth - (this.cellSize >> 1) - this.gap);
              s3 = (short)(Math.max(this.cellSizes[3][19] >> 1, this.cellSizes[3][11]) + this.cellSizes[3][19] + this.margin * 2);
              s4 = (short)(this.screenHeight - (this.rowHeight >> 1) * 5 - this.footerHeight);
          }
          // Positions not changed by any slot rule carry over from the previous panel.
          this.cards[b1] = new CardPile(s1, s3, s2, s4, b1, this.panelStyle, this);
      }
      layoutPanels();
   }

  private final void drawBackground()
  {
      if (((this.layoutMode == 1) || (this.panelCount >= 4) || (this.altTheme)) && (this.backgroundIndex == 0)) {
          this.backgroundIndex = 1;
      }
      if ((this.gameState == 7) || (this.gameState == 4) || (this.gameState == 2) || ((this.menu != null) && (this.menu.state != 20) && (this.menu.state != 30) && (this.menu.name != "st0")))
      {
          int i1 = 0;
          // Only the playing states 2, 4 and 7 with background 0 compose side images (marker 10);
          // other cases load a plain background.
          if (((this.gameState == 7) || (this.gameState == 4) || (this.gameState == 2)) && (this.backgroundIndex == 0)) {
              i1 = 10;
          }
          // A failed load clears hasBackgrounds, so no later call tries again.
          if (((i1 != 10) && (this.backgroundDirty)) || ((this.background == null) && (this.hasBackgrounds)))
          {
              try
              {
                  try
                  {
                      this.backgroundDirty = false;
                      this.background = null;
                      this.background = this.settings.loadPng("bg" + (this.backgroundIndex == 0 ? "s" : "" + this.backgroundIndex) + ".png", true);
                  }
                  catch (OutOfMemoryError localOutOfMemoryError)
                  {
                      this.hasBackgrounds = false;
                  }
              }
              catch (Exception localException1)
              {
                  this.hasBackgrounds = false;
              }
          }
          if (i1 == 10)
          {
              boolean bool = false;
              // Side images are only drawn in layouts with fewer than four panels; sideMode -1
              // allows both sides, 1 only the left, 2 only the right.
              if ((this.layoutMode != 1) && (this.panelCount < 4))
              {
                  if (this.sideMode == -1) {
                      bool = ((this.leftImagePending) && (!this.altTheme) && (ImageLoader.loader.size("/l" + this.leftImageIndex + ".png") > 0)) || ((this.rightImagePending) && (!this.altTheme) && (ImageLoader.loader.size("/l" + this.rightImageIndex + ".png") > 0));
                  }
                  if (this.sideMode == 1) {
                      bool = (this.leftImagePending) && (!this.altTheme) && (ImageLoader.loader.size("/l" + this.leftImageIndex + ".png") > 0);
                  }
                  if (this.sideMode == 2) {
                      bool = (this.rightImagePending) && (!this.altTheme) && (ImageLoader.loader.size("/l" + this.rightImageIndex + ".png") > 0);
                  }
              }
              if (bool)
              {
                  // The chip images are dropped to free memory for the full-screen image and
                  // loaded again at the end.
                  this.chipImage2 = null;
                  this.chipImage0 = null;
                  if (this.backgroundDirty)
                  {
                      try
                      {
                          try
                          {
                              this.background = null;
                              this.background = this.settings.loadPng("bg" + (this.backgroundIndex == 0 ? "s" : "" + this.backgroundIndex) + ".png", true);
                          }
                          catch (Exception localException)
                          {
                              this.hasBackgrounds = false;
                          }
                      }
                      catch (OutOfMemoryError localOutOfMemoryError)
                      {
                          this.hasBackgrounds = false;
                      }
                  }
                  this.backgroundDirty = true;
                  // Compose the background and side images into one screen-sized image
                  Image image;
                  try
                  {
                      try
                      {
                          image = Image.createImage(this.screenWidth, this.screenHeight);
                      }
                      catch (Exception localException)
                      {
                          image = null;
                      }
                  }
                  catch (OutOfMemoryError localOutOfMemoryError)
                  {
                      image = null;
                  }
                  // If the first allocation fails, the background is dropped to make room and the
                  // allocation is tried once more without a catch.
                  if (image == null)
                  {
                      this.background = null;
                      image = Image.createImage(this.screenWidth, this.screenHeight);
                  }
                  Graphics graphics = image.getGraphics();
                  if (this.background != null)
                  {
                      // A background smaller than the screen is centred on black.
                      if ((this.background.getWidth() < this.screenWidth) || (this.background.getHeight() < this.screenHeight))
                      {
                          graphics.setColor(0);
                          graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                      }
                      graphics.drawImage(this.background, (this.screenWidth >> 1) - (
                       		      this.background.getWidth() >> 1), (
                       		      this.screenHeight >> 1) - (
                       		      this.background.getHeight() >> 1), 20);
                  } else {
                      // Without a background a solid green fill is used.
                      graphics.setColor(23, 97, 10);
                      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  }
                  this.background = null;
                  if (((this.leftImagePending) && (!this.altTheme) && (ImageLoader.loader.size("/l" + this.leftImageIndex + ".png") > 0)) || ((this.rightImagePending) && (!this.altTheme) && (ImageLoader.loader.size("/l" + this.rightImageIndex + ".png") > 0))) {
                      if (this.sideMode != 2) {
                          // Pending flags are cleared so the side images are drawn only once per
                          // load.
                          this.leftImagePending = false;
                          // Steps down to the highest side-image index whose file exists, stopping
                          // at 0.
                          while ((ImageLoader.loader.size("/l" + this.leftImageIndex + ".png") <= 0) && (this.leftImageIndex > 0)) {
                              this.leftImageIndex = ((byte)(this.leftImageIndex - 1));
                          }
                          try
                          {
                              try
                              {
                                  Image localImage = ImageLoader.loadRawImage("/l" + this.leftImageIndex + ".png");
                                  graphics.drawImage(localImage, 0, this.screenHeight - localImage.getHeight(), 20);
                              }
                              catch (OutOfMemoryError localOutOfMemoryError) {
                              }
                          }
                          catch (Exception localException2)
                          {
                          }
                      }
                      if (this.sideMode != 1) {
                          this.rightImagePending = false;
                          while ((ImageLoader.loader.size("/l" + this.rightImageIndex + ".png") <= 0) && (this.rightImageIndex > 0)) {
                              this.rightImageIndex = ((byte)(this.rightImageIndex - 1));
                          }
                          try
                          {
                              try
                              {
                                  Image localImage = ImageLoader.loadRawImage("/r" + this.rightImageIndex + ".png");
                                  graphics.drawImage(localImage, this.screenWidth - localImage.getWidth(), this.screenHeight - localImage.getHeight(), 20);
                              }
                              catch (OutOfMemoryError localOutOfMemoryError1) {
                              }
                          }
                          catch (Exception localException3)
                          {
                          }
                      }
                  }
                  this.background = image;
                  this.chipImage2 = this.settings.loadImage("/c2.png", false);
                  this.chipImage0 = this.settings.loadImage("/c0.png", false);
              }
              else {
                  try
                  {
                      try
                      {
                          // Retries are limited by backgroundRetries; a successful load resets the
                          // count to 5.
                          if ((this.background == null) && (this.backgroundRetries > 0))
                          {
                              this.backgroundRetries = ((byte)(this.backgroundRetries - 1));
                              this.background = this.settings.loadPng("bg" + (this.backgroundIndex == 0 ? "s" : "" + this.backgroundIndex) + ".png", true);
                              this.background = this.settings.scaleImage(this.background);
                              if (this.background != null) {
                                  this.backgroundRetries = 5;
                              }
                          }
                      }
                      catch (OutOfMemoryError localOutOfMemoryError2)
                      {
                          this.hasBackgrounds = false;
                      }
                  }
                  catch (Exception localException4)
                  {
                      this.hasBackgrounds = false;
                  }
              }
          }
      }
      // New text is split into lines once and then cleared so it is not split again.
      if (this.currentText != null)
      {
          this.messages = null;
          this.messages = splitLines(this.currentText);
          this.currentText = null;
      }
  }

  // Reads six grid rows from the saved data; -1 introduces the value for the cells that follow, 31 ends a row
  private short readGridData(short offset)
  {
      byte value = 0;
      for (byte col = 1; col < 7; col = (byte)(col + 1))
      {
          for (byte row = 0; row < 37; row = (byte)(row + 1)) {
              this.grid[col][row] = 0;
          }
          offset++;
          while (ImageLoader.data[offset] != 31) {
              if (ImageLoader.data[offset] == -1)
              {
                  offset++;
                  if (ImageLoader.data[offset] != 31)
                  {
                      value = ImageLoader.data[offset];
                      offset++;
                  }
              } else {
                  // The data byte is used as a cell index, so it must lie in 0..36.
                  this.grid[col][ImageLoader.data[offset]] = value;
                  offset++;
              }
          }
      }
      // Returns the offset just past the last row's terminator, where the next block can start.
      return (short) (offset+1);
  }

  private void openScreen(String paramString)
  {
      this.gameState = 0;
        if (paramString.equals("st1"))
      {
          this.background = null;
          this.background = this.settings.loadPng("bgs.png", true);
      }
      this.menu = new MenuView((short)this.screenWidth, (short)this.screenHeight, paramString, this);
  }

  private void readDifficulty()
  {
      // Offset 370 holds 31 only when a valid opponent count is stored at 371.
      if (ImageLoader.data[370] == 31) {
          this.opponentCount = ImageLoader.data[371];
      }
  }

  private void readOptions()
  {
      // The options block is read only when offset 360 holds the marker 31.
      if (ImageLoader.data[360] != 31) {
          return;
      }
      this.showHints = (ImageLoader.data[361] == 1);
      this.extendedMode = false;
      // Values of 50 and above carry the extended-mode flag; for example 53 means extended mode
      // with background 3. The stored byte is lowered in place, so a second call no longer sees
      // the flag.
      if (ImageLoader.data[362] >= 50)
      {
          ImageLoader.data[362] -= 50;
          this.extendedMode = true;
      }
      this.backgroundIndex = ImageLoader.data[362];
      // The alternate theme has no background 0, so it is moved to 1.
      if ((this.altTheme) && (this.backgroundIndex == 0)) {
          this.backgroundIndex = 1;
      }
      tutorialDone = (ImageLoader.data[363] == 1);
      loadState(ImageLoader.data, 411);
  }

  private final void applyPending()
  {
      if (this.pendingState == null) {
          return;
      }
      for (byte b1 = 0; b1 < this.cards.length; b1 = (byte)(b1 + 1)) {
          this.cards[b1].loadState(this.pendingState);
      }
      // Row 0, column cards.length of the pending state holds the restored flag, so that row needs
      // cards.length+1 entries.
      this.restored = (this.pendingState[0][this.cards.length] == 1);
      // Pending state is applied once and then dropped.
      this.pendingState = null;
  }

  // Restores part of a saved game from fixed offsets in the saved data
  private void readSection(byte sectionType)
  {
      if (sectionType == 1)
      {
          // Reads offsets 17 to 22 and stops at 22; offset 16 is not used.
          for (short offset = 16; offset < dataLength; offset++)
          {
              byte value = ImageLoader.data[offset];
              switch (offset)
              {
                  case 17:
                      this.opponentCount = value;
                      break;
                  case 18:
                      this.currentPlayer = value;
                      break;
                  case 19:
                      this.savedState = value;
                      break;
                  case 20:
                      this.nextPlayer = value;
                      break;
                  case 21:
                      this.startCell = value;
                      break;
                  case 22:
                      this.layoutMode = value;
                      break;
                  default:
                      break;
              }
              if (offset == 22) {
                  break;
              }
          }
      }
      if (sectionType == 1)
      {
          for (short offset = 75; offset < dataLength; offset++)
          {
              byte value = ImageLoader.data[offset];
              switch (offset)
              {
                  case 75:
                      this.panelStyle = value;
                      break;
                  case 79:
                      this.handicap = value;
                      break;
                  case 80:
                      this.bonusPoints = value;
                      break;
                  case 81:
                      this.customRules = (value == 1);
                      break;
                  case 85:
                      if (this.scores == null)
                      {
                          this.scoreFlags = new byte[4][4];
                          this.scores = new short[4][4];
                      }
                      // The 16 score bytes start at offset 85 and run to 100, leaving the loop
                      // below 105.
                      for (byte row = 0; row < this.scores.length; row = (byte)(row + 1)) {
                          for (byte col = 0; col < this.scores.length; col = (byte)(col + 1))
                          {
                              this.scoreFlags[row][col] = 0;
                              this.scores[row][col] = (short)ImageLoader.data[offset];
                              if (row != 3) {
                                  // For rows 0 to 2 the stored value v becomes v + 120 * (v % 5),
                                  // for example 7 becomes 247; row 3 keeps the raw value.
                                  for (byte b16 = (byte)(this.scores[row][col] % 5); b16 > 0; b16--) {
                                      this.scores[row][col] = (short)(this.scores[row][col] + 120);
                                  }
                              }
                              offset++;
                          }
                      }
                      break;
                  default:
                      break;
              }
              if (offset == 105) {
                  break;
              }
          }
      }
      if (sectionType == 2)
      {
          byte row = 1;
          for (short offset = 120; offset < dataLength; offset++)
          {
              // Offsets 120 to 155 fill grid row 0, cells 1 to 36.
              this.grid[0][row] = ImageLoader.data[offset];
              row = (byte)(row + 1);
              if (row == 37) {
                  break;
              }
          }
          readGridData((short)160);
          for (short offset = 23; offset < dataLength; offset++)
          {
              byte value = ImageLoader.data[offset];
              switch (offset)
              {
                  case 23:
                      this.timedMode = (value == 1);
                      break;
                  case 24:
                      this.winner = value;
                      break;
                  case 25:
                      this.historyIndex = value;
                      break;
                  case 26:
                      this.diceRolled = (value == 1);
                      break;
                  case 27:
                      this.bonusTurn = (value == 1);
                      break;
                  case 28:
                      this.extraTurn = (value == 1);
                      break;
                  case 29:
                      this.diceValue = value;
                      break;
                  case 30:
                      this.homeCell = value;
                      break;
                  case 31:
                      this.lastMove = value;
                      break;
                  case 32:
                      this.throwCount = value;
                      break;
                  case 33:
                      this.sixCount = value;
                      break;
                  // History bytes are read from offset 35 onwards and leave the offset past them.
                  case 35:
                      for (byte b18 = 0; (offset < dataLength) && (b18 < this.history.length); offset++, b18++) {
                          this.history[b18] = ImageLoader.data[offset];
                      }
                      break;
                  case 50:
                     // Four 4-byte records per panel start at offset 50; records beyond the panel
                     // count are skipped but still consumed.
                     for (byte b18 = 0; b18 < 4; b18++) {
                        if(b18 < this.cards.length){
                          this.cards[b18].points = ImageLoader.data[offset];
                          this.cards[b18].bonus = ImageLoader.data[offset + 1];
                          this.cards[b18].finished = (ImageLoader.data[(offset + 2)] == 1);
                          this.cards[b18].active = (ImageLoader.data[(offset + 3)] == 1);
                        }
                          offset += 4;
                      }
                      break;
                  // Panel 0 cursor data takes a 4-byte record at offset 70; after it the offset
                  // passes 75 and the loop ends.
                  case 70:
                      this.cards[0].scrollStart = ImageLoader.data[(offset + 0)];
                      this.cards[0].scrollEnd = ImageLoader.data[(offset + 1)];
                      this.cards[0].cursor = ImageLoader.data[(offset + 2)];
                      offset += 4;
                      break;
                  default:
                      break;
              }
              if (offset == 75) {
                  break;
              }
          }
          for (short offset = 380; offset < dataLength; offset++)
          {
              byte value = ImageLoader.data[offset];
              switch (offset)
              {
                  case 380:
                      this.rounds = value;
                      break;
                  case 381:
                      this.musicOn = (value == 1);
                      break;
                  case 382:
                      this.speed = value;
                      break;
                  // Offsets 382 and 383 both write speed, so 383 wins when both are read.
                  case 383:
                      this.speed = value;
                      break;
                  case 384:
                      this.showTips = (value == 1);
                      break;
                  case 385:
                      this.autoPlay = (value == 1);
                      break;
                  case 388:
                      this.leftImageIndex = value;
                      break;
                  case 389:
                      this.rightImageIndex = value;
                      break;
                  case 390:
                      this.difficulty = value;
                      break;
                  case 392:
                      this.aiLevel = value;
                      break;
                  case 393:
                      this.tutorialStep = value;
                      break;
                  default:
                      break;
              }
              if (offset == 395) {
                  break;
              }
          }
      }
      if (sectionType == 1)
      {
          for (short offset = 406; offset < dataLength; offset++)
          {
              byte value = ImageLoader.data[offset];
              switch (offset)
              {
                  case 406:
                      this.panelCount = value;
                      break;
                  case 407:
                      this.panelSlots[0] = value;
                      break;
                  case 408:
                      this.panelSlots[1] = value;
                      break;
                  case 409:
                      this.panelSlots[2] = value;
                      break;
                  case 410:
                      this.panelSlots[3] = value;
                      break;
                  default:
                      break;
              }
              if (offset == 410) {
                  break;
              }
          }
      }
      if (sectionType == 3)
      {
          for (short offset = 105; offset < dataLength; offset++)
          {
              byte value = ImageLoader.data[offset];
              switch (offset)
              {
                  case 105:
                      this.gamesPlayed = value;
                      break;
                  case 106:
                      this.gamesWon = value;
                      break;
                  case 107:
                      this.gamesLost = value;
                      break;
                  case 108:
                      // The limit is fixed at 18 whatever byte is stored at 108.
                      this.statLimit = 18;
                      break;
                  case 109:
                      this.bestScore = value;
                      break;
                  default:
                      break;
              }
              // Stops after offset 111.
              if (offset >= 111) {
                  return;
              }
          }
          return;
      }
  }

  private static void loadTileNames()
  {
      try
      {
          String[][] names = ImageLoader.loader.readStrings("tm.png");
          byte count = 0;
          // Counts every string first so the flat array has the exact size; a read failure leaves
          // tileNames unchanged.
          for (byte row = 0; row < names.length; row++) for (byte col = 0; col < names[row].length; col++) count++;
          tileNames = new String[count];
          byte index = 0;
          for (byte row = 0; row < names.length; row++) for (byte col = 0; col < names[row].length; col++) {
	          tileNames[index] = names[row][col];
	          index++;
	        }
          return;
      }
      catch (Exception localException) {
          return;
      }
  }

  private void resetLevel()
  {
      if (this.resumeGame)
      {
          this.moveCount = 0;
          for (byte cardIdx = 0; cardIdx < this.cards.length; cardIdx = (byte)(cardIdx + 1)) {
              this.cards[cardIdx].reset();
          }
          if (this.history != null) {
        	  this.history = null;
          }
          this.history = new byte[10];
          if (this.pieces != null) {
              this.pieces = null;
          }
          this.pieces = new Piece[37];
          for (byte col = 1; col < this.grid[0].length; col = (byte)(col + 1))
          {
              this.grid[0][col] = 0;
              if (this.grid[4][col] == 1) {
                  this.homeCell = this.grid[7][col];
              }
          }
      }
      if (!this.resumeGame)
      {
          this.moveCount = 0;
          this.currentPlayer = 0;
          // The start cell is derived from 35 by scaleByte and is never 0, since cell 0 is not
          // part of the board.
          this.startCell = scaleByte((byte)35);
          if (this.startCell == 0) {
              this.startCell = ((byte)(this.startCell + 1));
          }
          this.diceValue = 0;
          this.extraTurn = false;
          this.throwCount = 0;
          this.bonusTurn = false;
          this.sixCount = 0;
          this.selectedPiece = -1;
          for (byte cardIdx = 0; cardIdx < this.cards.length; cardIdx = (byte)(cardIdx + 1)) {
              this.cards[cardIdx].reset();
          }
          if (this.history != null) {
              this.history = null;
          }
          this.history = new byte[10];
          // History is filled from its last slot downwards.
          this.historyIndex = (byte)(this.history.length - 1);
          if (this.pieces != null) {
              this.pieces = null;
          }
          this.pieces = new Piece[37];
          for (byte col = 1; col < this.grid[0].length; col = (byte)(col + 1))
          {
              this.grid[0][col] = 0;
              if (this.grid[4][col] == 1) {
                  this.homeCell = this.grid[7][col];
              }
          }
          return;
      }
  }

  private void placeTiles()
  {
      if (this.resumeGame) {
          readSection((byte)2);
      }
      if (!this.resumeGame)
      {
          // Deals five rounds, one slot per panel each round, marking the owner as player index +
          // 1.
          for (byte b17 = 0; b17 < 5; b17 = (byte)(b17 + 1)) {
              for (byte b18 = 0; b18 < this.cards.length; b18 = (byte)(b18 + 1))
              {
                  byte b12 = findPlayerSlot(this.nextPlayer);
                  this.grid[0][b12] = ((byte)(this.nextPlayer+1));
                  advanceTurn2();
              }
          }
          this.currentPlayer = this.nextPlayer;
          if (this.currentPlayer > -1)
          {
              boolean[] emptySlot = new boolean[37];
              for (byte index = 0; index < emptySlot.length; index = (byte)(index + 1)) {
                  emptySlot[index] = true;
              }
              byte col = this.startCell;
              this.pendingState = null;
              byte b21 = 0;
              // Cells owned by the player after the current one get sprites, beginning at
              // startCell and wrapping from 36 to 1.
              this.nextPlayer = ((byte)((this.currentPlayer + 1) < this.cards.length ? this.currentPlayer + 1 : 0));
              // Keep cycling over the cells until five passes in a row place nothing
              do
              {
                  if ((emptySlot[col]) && (this.grid[0][col] == this.nextPlayer+1))
                  {
                      emptySlot[col] = false;
                      spawnSprite(true, col, this.nextPlayer);
                      advanceTurn2();
                      b21 = 0;
                  }
                  col = (byte)(col + 1);
                  if (col == 37)
                  {
                      col = 1;
                      b21 = (byte)(b21 + 1);
                  }
              }
              while (b21 <= 5);
              return;
          }
          return;
      }
    }
}
