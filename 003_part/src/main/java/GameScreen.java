import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
  final int screenHeight;
  int timerLimit;
  byte menuIndex;
  String statusText;
  static boolean pointerDown;
  final int screenWidth = getWidth();
  static boolean pointerDragged;
  short state;
  short selectedItem;
  int offsetX;
  int offsetY;
  byte focusRow;
  byte focusColumn;
  short messageTimer;
  boolean needsRepaint;
  boolean menuOpen;
  boolean gameOver;
  byte roundNumber;
  static boolean soundEnabled = true;
  boolean loaded;
  short[][] layout;
  boolean firstFrame;
  boolean waitingForCard;
  short[][] spriteRects;
  boolean exitRequested;
  boolean centerPlayed;
  String[][] menuTexts;
  boolean showHints;
  boolean debugMode;
  boolean showScores;
  boolean avatarSelection;
  byte optionIndex;
  boolean skipConfirmed;
  boolean firstRun;
  boolean loading;
  byte pendingAction;
  byte volume;
  byte animFrame;
  boolean showIntro;
  boolean restartPending;
  boolean keyLeftHeld;
  boolean keyRightHeld;
  boolean skipDialogShown;
  boolean keepTurn;
  boolean vibration;
  boolean music;
  byte repaintFrames;
  boolean fastMode;
  byte tutorialStep;
  boolean showCursor;
  byte chosenType;
  boolean autoEndTurn;
  boolean menuChanged;
  boolean refresh;
  boolean saved;
  byte dialogStep;
  byte dialogTimer;
  byte firstHandSlot;
  boolean showAnimations;
  byte[] avatarIndices;
  Graphics bufferGraphics;
  static GameScreen instance;
  byte nextPlayer;
  static int levelIndex;
  int pointerHoldTime;
  boolean menuVisible;
  byte aiLevel;
  byte selectedAiLevel;
  byte startAiLevel;
  byte minOpponents;
  byte maxOpponents;
  byte speed;
  short cardHeight;
  Image panelBorder;
  Image panelTile;
  Image logoImage;
  byte deckSize;
  Image cardBackImage;
  Image spriteSheet;
  Image titleImage;
  Image shadeImage;
  short[] shadeRows;
  static short[] sineTable = null;
  byte padding;
  boolean soundLoaded;
  boolean musicLoaded;
  int musicPosition;
  boolean canResume;
  boolean interrupted;
  static int gameSpeed;
  static int randomSeed;
  byte leftAvatar;
  boolean leftAvatarChanged;
  byte rightAvatar;
  boolean rightAvatarChanged;
  byte avatarCount;
  byte resultScroll;
  byte resultPage;
  Image arrowImage;
  short scrollSpeed;
  byte[][] cardTable;
  boolean deckEmpty;
  static int[] ratios;
  short timeLimit;
  private Random random;
  Sprite[] sprites;
  TextRenderer font;
  CardPile[] players;
  MenuView menu;
  byte dealer;
  byte hintIndex;
  byte hintCount;
  byte turnTicks;
  byte winner;
  byte viewedPlayer;
  byte playerCount;
  byte loserIndex;
  byte selectedCard;
  byte targetCard;
  byte cardsLeft;
  byte dialogFrames;
  static String backgroundName;
  boolean soundPlaying;
  boolean recordChecked;
  byte[] playedCards;
  byte lastWinner;
  byte remainingPlays;
  static boolean hasRecord;
  Settings settings;
  boolean shaking;
  short[][] playerStats;
  byte[][] hands;
  static boolean keyUp;
  static boolean keyDown;
  static boolean keyLeft;
  static boolean keyRight;
  boolean flipped;
  byte shakeFrames;
  byte dragColumn;
  byte dragRow;
  short dragX0;
  short dragY0;
  int bestScore;
  String playerName;
  static byte[][] savedData;
  Image bufferImage;
  int bufferMode;
  short[] cardPositions;
  static boolean initialized;
  short[][] pilePositions;
  final int scale;
  boolean textReady;
  static int frameCounter;
  static boolean firstStart;
  byte spriteSpeed;
  byte currentPlayer;
  boolean showTitle;
  String[][] helpTexts;
  String popupText;
  String[] messages;
  String inputText;
  int inputCursor;
  byte pageCount;
  String[][] menuLabels;
  String[][] ruleLabels;
  String[][] aboutLabels;
  static String[] texts;
  Thread thread;
  long startTime;
  long lastFrameTime;
  long pauseTime;
  long elapsedTime;
  static long lastTick;
  static long lastPointerTime;
  short sleepDelay;
  short defaultSleepDelay;
  byte upCount;
  byte downCount;
  byte leftCount;
  byte rightCount;
  byte fireCount;
  byte backPressed;
  byte selectPressed;
  int pendingKey;
  Image[] avatarImages;
  final int cursorSize;
  byte tipIndex;
  int lastKeyCode;
  byte gameMode;
  byte menuTop;
  byte menuScroll;
  byte menuItem;
  byte menuDepth;
  byte menuPrevious;
  static boolean soundSupported;
  static boolean vibraSupported;
  static boolean musicSupported;
  static boolean pointerSupported;
  static boolean colorSupported;
  short cellWidth;
  short pileX;
  short handY;
  byte soundIndex;
  static int pointerStartX;
  static int pointerStartY;
  short pileY;
  short pileBottom;
  static int pointerX;
  static int pointerY;

  static {
    levelIndex = 1;
    savedData = null;
    randomSeed = 712;
    backgroundName = "bkg1";
    initialized = false;
    gameSpeed = 1;
    firstStart = true;
    colorSupported = true;
    pointerDown = false;
    pointerDragged = false;
    hasRecord = false;
    keyRight = false;
    keyDown = false;
    keyLeft = false;
    keyUp = false;
  }

  public GameScreen() {
    screenHeight = getHeight();
    random = new Random();
    bestScore = 100000;
    playerName = "";
    keyLeftHeld = false;
    keyRightHeld = false;
    offsetX = 0;
    offsetY = 0;
    debugMode = false;
    loading = false;
    pendingKey = -1;
    showTitle = true;
    bufferMode = -1;
    bufferImage = null;
    bufferGraphics = null;
    messageTimer = 10;
    textReady = false;
    menuIndex = 0;
    dialogFrames = 0;
    shakeFrames = 0;
    resultScroll = 0;
    resultPage = 0;
    firstRun = true;
    hintIndex = 0;
    hintCount = 7;
    elapsedTime = 0L;
    firstFrame = true;
    refresh = false;
    pauseTime = 0L;
    deckSize = 5;
    // The values in these three arrays are never read after construction.
    int[] packedWords = {1296389185, 759778886, 793592142, 1229342035, 1412320582};
    int[] packedWordsTail = {1399874915, 1768319331, 1635019119, 1845493760};
    int[] packedWordsShort = {1296647248, 758263344};
    (new int[1])[0] = 1684368640;
    (new int[1])[0] = 1819934720;
    exitRequested = false;
    // 1 to 4 depending on the screen width
    scale = screenWidth < 176 ? 1 : screenWidth < 240 ? 2 : screenWidth < 360 ? 3 : 4;
    recordChecked = false;
    gameOver = false;
    inputText = "";
    inputCursor = 0;
    repaintFrames = 0;
    pageCount = 1;
    selectedAiLevel = 0;
    leftAvatarChanged = false;
    rightAvatarChanged = false;
    leftAvatar = 0;
    rightAvatar = 0;
    avatarCount = 7;
    optionIndex = 0;
    showScores = true;
    winner = 0;
    music = true;
    showHints = true;
    gameMode = -1;
    soundIndex = 0;
    needsRepaint = true;
    selectedCard = -1;
    restartPending = false;
    autoEndTurn = true;
    loserIndex = 0;
    dialogStep = 1;
    flipped = false;
    waitingForCard = false;
    volume = 10;
    defaultSleepDelay = 50;
    sleepDelay = defaultSleepDelay;
    fastMode = false;
    showIntro = true;
    menuChanged = false;
    dragColumn = 0;
    dragRow = 0;
    startAiLevel = 0;
    aiLevel = startAiLevel;
    roundNumber = 0;
    padding = 1;
    showCursor = true;
    showAnimations = true;
    shaking = false;
    playerCount = 0;
    deckEmpty = false;
    spriteSpeed = 5;
    minOpponents = 1;
    maxOpponents = 4;
    centerPlayed = true;
    menuOpen = false;
    skipDialogShown = false;
    vibration = true;
    keepTurn = false;
    chosenType = 0;
    dialogTimer = 0;
    soundPlaying = false;
    tutorialStep = 0;
    state = -1;
    timeLimit = 300;
    scrollSpeed = 2;
    shadeRows = null;
    menuScroll = 0;
    menuItem = 0;
    menuPrevious = -1;
    menuDepth = 0;
    menuTop = 0;
    popupText = null;
    saved = false;
    speed = 1;
    lastWinner = -1;
    menuVisible = false;
    avatarSelection = false;
    selectedItem = -1;
    skipConfirmed = false;
    focusColumn = -1;
    focusRow = -1;
    timerLimit = 35;
    musicLoaded = false;
    soundLoaded = false;
    musicPosition = 0;
    canResume = true;
    interrupted = false;
    pointerHoldTime = 0;
    cardPositions = null;
    loaded = false;
    cursorSize = scale * 7;
    upCount = 0;
    fireCount = 0;
    downCount = 0;
    selectPressed = 0;
    backPressed = 0;
    leftCount = 0;
    rightCount = 0;
    animFrame = 0;
    lastKeyCode = -1;
    tipIndex = 0;
    thread = new Thread(this);
    instance = this;
  }

  public final void playCard(short x, short y, byte card, byte origin) {
    // Only cards coming from origin 0 with centerPlayed set get this shift: up by the card offset
    // and left by a quarter of a cell.
    if (origin == 0 && centerPlayed) {
      y -= getCardOffsetY();
      x -= (short) (cellWidth >> 2);
    }
    byte slot = 0;
    while (slot < sprites.length) {
      if (sprites[slot] != null) {
        slot++;
        continue;
      }
      // Fills the first empty sprite slot; when all slots are taken no sprite is created and the
      // history, card table and play counter are left unchanged.
      sprites[slot] = new Sprite(false, x, y, pileX, (short) (pileY - CardPile.smoothedValue()), card, spriteSpeed, origin, this, false, true);
      // the history keeps the most recent card in its last slot
      if (playedCards[playedCards.length - 1] != 0) {
        for (byte i = 1; i < playedCards.length; i++) {
          playedCards[i - 1] = playedCards[i];
        }
      }
      playedCards[playedCards.length - 1] = card;
      // Row 0 of the card table gets the value 5 for the played card.
      cardTable[0][card] = 5;
      // A negative remainingPlays is left as is, so the count never goes below zero through this
      // path.
      if (remainingPlays > 0) {
        remainingPlays--;
      }
      break;
    }
    // With auto end turn on, a card played by the human player (index 0) passes the turn right
    // away.
    if (autoEndTurn && currentPlayer == 0) {
      dialogStep = 1;
      nextTurn((byte) 1);
    }
  }

  final void createBackgroundShades() {
    if (shadeImage != null) {
      // Shade rows are built only when the shade image exists; otherwise shadeRows keeps its
      // previous value.
      shadeRows = settings.createShades(shadeImage.getHeight());
    }
  }

  /**
   * Style 10 skips the tiled or filled background and draws a translucent fill only when settings
   * allow it; every style gets the outline, the optional top and bottom border image and the two
   * top corner sprites.
   */
  public final void drawPanel(short x, short y, short width, short height, byte style, Graphics graphics) {
    graphics.setClip(x, y, width, height);
    if (style != 10) {
      if (panelTile != null) {
        // tile the image when it is smaller than the panel
        if (panelTile.getWidth() < width || panelTile.getHeight() < height) {
          // Loops compare the offset from the panel origin against the size, so the last tile may
          // overrun the panel and is cut by the clip set above.
          for (short tileX = x; tileX - x < width; tileX += panelTile.getWidth()) {
            for (short tileY = y; tileY - y < height; tileY += panelTile.getHeight()) {
              graphics.drawImage(panelTile, tileX, tileY, 20);
            }
          }
        } else {
          graphics.drawImage(panelTile, x, y, 20);
        }
      } else {
        graphics.setColor(23, 97, 10);
        graphics.fillRect(x, y, width, height);
      }
    } else if (settings.translucent) {
      fillTranslucent(graphics, x, y, width, height, 16776960, 75);
    }
    graphics.setColor(16752128);
    graphics.drawRect(x, y, width - 1, height - 1);
    if (panelBorder != null) {
      // The border image is centred over the panel horizontally; a border 20 wider than a panel of
      // 100 starts 10 pixels left of x.
      graphics.drawImage(panelBorder, x - (panelBorder.getWidth() - width >> 1), y, 20);
      graphics.drawImage(panelBorder, x - (panelBorder.getWidth() - width >> 1), y + height - 1, 20);
    }
    // Styles 0 and 10 share the bottom corner sprites 10 and 9, style 1 uses 18 and 17, and style
    // 2 mixes 10 on the left with 17 on the right.
    if (style == 0 || style == 10) {
      drawSprite((short) (x + 1), (short) (y + height - spriteRects[3][10] - 1), (byte) 10, spriteSheet, spriteRects, graphics);
      drawSprite((short) (x + width - spriteRects[2][9] - 1), (short) (y + height - spriteRects[3][9] - 1), (byte) 9, spriteSheet, spriteRects, graphics);
    }
    if (style == 1) {
      drawSprite(x, (short) (y + height - spriteRects[3][18]), (byte) 18, spriteSheet, spriteRects, graphics);
      drawSprite((short) (x + width - spriteRects[2][17]), (short) (y + height - spriteRects[3][17]), (byte) 17, spriteSheet, spriteRects, graphics);
    }
    if (style == 2) {
      drawSprite((short) (x + 1), (short) (y + height - spriteRects[3][10] - 1), (byte) 10, spriteSheet, spriteRects, graphics);
      drawSprite((short) (x + width - spriteRects[2][17]), (short) (y + height - spriteRects[3][18]), (byte) 17, spriteSheet, spriteRects, graphics);
    }
    drawSprite((short) (x + 1), (short) (y + 1), (byte) 12, spriteSheet, spriteRects, graphics);
    drawSprite((short) (x + width - spriteRects[2][11] - 1), (short) (y + 1), (byte) 11, spriteSheet, spriteRects, graphics);
  }

  public final void drawDefaultPanel(short x, short y, short width, short height, Graphics graphics) {
    drawPanel(x, y, width, height, (byte) 0, graphics);
  }

  /**
   * Draws the type choice or skip dialog over a dimmed screen, and for a computer player advances
   * it by timer; returns false only when a computer already played the chosen type and the dialog
   * is dropped.
   */
  private final boolean drawCardDialog(Graphics graphics) {
    // While repaintFrames counts down during state 2, a repaint is requested every frame.
    if (repaintFrames > 0) {
      repaintFrames--;
      if (state == 2) {
        needsRepaint = true;
      }
    } else {
      repaintFrames = 0;
    }
    int count = 0;
    // Ends the choice when the last played card already has the chosen type and a computer is on
    // turn.
    if (chosenType != 0 && !skipDialogShown && currentPlayer != 0 && cardTable[8][playedCards[playedCards.length - 1]] == chosenType) {
      dialogTimer = 0;
      chosenType = 0;
      return false;
    }
    // The dialog is centred vertically: its top is half of the screen height less the card,
    // padding, an optional sprite half height and, for a human, one text line.
    short top = (short) (screenHeight - cardHeight - padding * 9 - (spriteRects[4][4] == 31 ? 0 : spriteRects[3][18] >> 1) - font.getHeight() * (players[currentPlayer].isComputer ? 0 : 1) >> 1);
    int column = 0;
    // The height mirrors the top margin, so the panel stays centred.
    short height = (short) (screenHeight - top * 2);
    short width = (short) screenWidth;
    if (chosenType != 0 || skipDialogShown) {
      if (chosenType != 0 && !skipDialogShown) {
        if (!players[currentPlayer].isComputer) {
          // A human picks from four cards, so the width fits four cells plus padding, capped by
          // the screen width.
          width = (short) Math.min(screenWidth, cellWidth * 4 + padding * 13 + padding * 5);
        } else {
          String label = texts[1];
          width = (short) Math.min(screenWidth, cellWidth + padding * 6 + font.stringWidth(label) + padding * 5);
        }
      }
      if (skipDialogShown) {
        String prefix = texts[2];
        String label;
        if (!players[currentPlayer].isComputer) {
          label = new StringBuffer().append(prefix).append(texts[13]).toString();
        } else {
          label = new StringBuffer().append(prefix).append(texts[14]).toString();
        }
        width = (short) Math.min(screenWidth, cellWidth + padding * 4 + font.stringWidth(label) + padding * 5);
      }
    }
    short left = (short) (screenWidth - width >> 1);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (settings.translucent) {
      fillTranslucent(graphics, 0, 0, screenWidth, screenHeight, 0, 65);
    }
    drawDialogFrame:
    {
      drawPanel(left, top, width, height, (byte) (skipDialogShown && currentPlayer == 0 ? 1 : 0), graphics);
    }
    if ((chosenType != 0 || skipDialogShown) && !isAnimating()) {
      if (chosenType != 0 && !skipDialogShown) {
        String title = texts[0];
        if (players[currentPlayer].isComputer) {
          title = "";
        }
        // ratios hold 16.16 fixed-point factors
        short gap = (short) ((height - font.getHeight() - cardHeight) * ratios[5] >> 16);
        short textY = (short) (top + (gap >> 1) + gap);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        font.drawString(graphics, title, (short) (left + (width - font.stringWidth(title) >> 1)), textY, 20);
        short cardY = (short) (textY + (gap + font.getHeight()));
        short spacing = (short) ((width - cellWidth * 4) * ratios[7] >> 16);
        // Cards are centred with seven spacing gaps counted in the row margin, and the first card
        // begins two gaps further right.
        short cardX = (short) (left + (width - cellWidth * 4 - spacing * 7 >> 1) + spacing * 2);
        if (!players[currentPlayer].isComputer) {
          int hitLeft = -1;
          // Pointer hit testing is only enabled when the press lies within the dialog's vertical
          // range.
          if (pointerDown && pointerY >= top && pointerY <= top + height) {
            hitLeft = 0;
          }
          // Slots are visited in steps of 9 from firstHandSlot, one candidate card per type.
          for (byte slot = this.firstHandSlot; slot < cardTable[0].length; slot += 9) {
            if (chosenType == cardTable[8][slot]) {
              graphics.setClip(0, 0, screenWidth, screenHeight);
              graphics.setColor(16752128);
              graphics.drawRect(cardX - padding, cardY - padding, cellWidth + padding * 2, cardHeight + padding * 2);
            }
            drawCard(true, slot == currentPlayer, cardX, cardY, slot, graphics);
            cardX += spacing + cellWidth;
            if (hitLeft >= 0) {
              // Each card's hit area runs from the previous boundary to the middle of the gap
              // after it, so taps between cards go to the nearer one.
              int hitRight = cardX - (spacing >> 1);
              if (isPointerOver(hitLeft, cardY, hitRight - hitLeft, height)) {
                chosenType = cardTable[8][slot];
              }
              // A release over a card both picks its type and counts as a select press.
              if (wasReleasedIn(hitLeft, cardY, hitRight - hitLeft, height)) {
                chosenType = cardTable[8][slot];
                selectPressed = 1;
              }
              hitLeft = hitRight;
            }
          }
        } else {
          // Shows the first card of the chosen type whose row 4 entry is 1; with no match card 0
          // is shown.
          byte shownCard = 0;
          for (byte i = 0; i < cardTable[0].length; i++) {
            if (cardTable[8][i] == chosenType && cardTable[4][i] == 1) {
              shownCard = i;
              break;
            }
          }
          String label = texts[1];
          drawCard(true, true, (short) (left + (width - font.stringWidth(label) - cellWidth - padding >> 1)), (short) ((screenHeight >> 1) - (cardHeight >> 1)), shownCard,
              graphics);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          font.drawString(graphics, label, (short) (left + (width - font.stringWidth(label) - cellWidth - padding >> 1) + padding + cellWidth),
              (short) ((screenHeight >> 1) - (font.getHeight() >> 1)), 20);
          // Each pass sleeps one sleepDelay while dialogTimer counts down, which slows the
          // computer's display.
          if (dialogTimer > 0) {
            try {
              Thread.sleep(sleepDelay);
            } catch (Exception ignored) {}
            dialogTimer--;
          } else if (players[currentPlayer].isComputer && chosenType != 0) {
            // The last matching card replaces the most recent history entry, and the search starts
            // at 1 so card 0 is never chosen.
            for (byte i = 1; i < cardTable[0].length; i++) {
              if (cardTable[4][i] == 1 && cardTable[8][i] == chosenType) {
                playedCards[playedCards.length - 1] = i;
              }
            }
            chosenType = 0;
            needsRepaint = true;
            refresh = true;
          }
        }
      } else if (skipDialogShown) {
        // Tapping the left half of the screen confirms and the right half goes back.
        if (wasTappedIn(0, 0, screenWidth >> 1, screenHeight)) {
          selectPressed = 1;
        }
        if (wasTappedIn(screenWidth >> 1, 0, screenWidth >> 1, screenHeight)) {
          backPressed = 1;
        }
        String prefix = texts[2];
        String label;
        if (!players[currentPlayer].isComputer) {
          label = new StringBuffer().append(prefix).append(texts[13]).toString();
        } else {
          label = new StringBuffer().append(prefix).append(texts[14]).toString();
        }
        if (players[currentPlayer].isComputer) {
          drawSprite((short) (left + (width - font.stringWidth(label) - spriteRects[2][19] - padding >> 1)), (short) ((screenHeight >> 1) - (spriteRects[3][19] >> 1)),
              (byte) (19 + avatarIndices[currentPlayer]), spriteSheet, spriteRects, graphics);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        font.drawString(graphics, label,
            (short) (left + ((width - font.stringWidth(label) - (players[currentPlayer].isComputer ? spriteRects[2][19] : (short) 0) - padding >> 1)
            + (players[currentPlayer].isComputer ? 1 : 0) * padding + (players[currentPlayer].isComputer ? spriteRects[2][19] : (short) 0))),
            (short) ((screenHeight >> 1) - (font.getHeight() >> 1)), 20);
        if (dialogTimer > 0) {
          try {
            Thread.sleep(sleepDelay);
          } catch (Exception ignored) {}
          dialogTimer--;
        } else if (players[currentPlayer].isComputer && skipDialogShown) {
          refresh = true;
          // With keepTurn set, the player who skipped takes the next turn too.
          if (keepTurn) {
            nextPlayer = currentPlayer;
          }
          skipDialogShown = false;
          skipConfirmed = true;
        }
      }
    }
    // The dialog animation runs for at most 7 frames per showing.
    if (skipDialogShown && dialogFrames < 7) {
      dialogFrames++;
      animateDialog();
    }
    return true;
  }

  private void clearRound() {
    messages = null;
    sprites = null;
    playedCards = null;
    remainingPlays = -1;
  }

  /**
   * In game mode 1 the round result removes the top scorer, compacts the players and raises the
   * computers' skill; in other modes it only returns to state 1.
   */
  private final void finishRound() {
    if (gameMode == 1) {
      if (players[1].skill == 0) {
        for (byte i = 1; i < players.length; i++) {
          players[i].skill++;
        }
      }
      short highest = 0;
      for (byte i = 0; i < players.length; i++) {
        // Only scores above 120 count; highest stays 0 when no one passes, and then nothing is
        // removed.
        if (playerStats[2][i] > 120 && highest < playerStats[2][i]) {
          highest = playerStats[2][i];
        }
      }
      if (highest != 0) {
        // the player with the highest score above 120 drops out
        for (byte i = 0; i < players.length; i++) {
          // Setting highest to -1 after the first removal makes sure only one player drops even on
          // a tie.
          if (playerStats[2][i] == highest && highest != -1) {
            avatarIndices[i] = -1;
            players[i] = null;
            highest = -1;
            playerStats[3][i] = 0;
          } else {
            playerStats[3][i]++;
          }
          playerStats[0][i] = 0;
          playerStats[1][i] = 0;
          playerStats[2][i] = 0;
        }
        // When the human player is removed the game ends with one of two messages depending on how
        // many players there were.
        if (players[0] == null) {
          if (players.length > 3) {
            ImageLoader.states[16] = 0;
            messages = ImageLoader.instance.wrapText(texts[9], font, screenWidth - cellWidth, true);
          } else {
            ImageLoader.states[16] = 0;
            messages = ImageLoader.instance.wrapText(texts[10], font, screenWidth - cellWidth, true);
          }
          state = 8;
          dialogStep = 1;
          return;
        }
        // The new array has exactly one fewer entry, which holds because exactly one player was
        // removed above.
        CardPile[] remaining = new CardPile[players.length - 1];
        short removed = 0;
        for (byte i = 0; i < players.length; i++) {
          if (players[i] == null) {
            removed++;
          } else {
            remaining[i - removed] = players[i];
            remaining[i - removed].setIndex((byte) (i - removed));
            avatarIndices[i - removed] = avatarIndices[i];
            playerStats[3][i - removed] = playerStats[3][i];
          }
        }
        players = null;
        players = remaining;
        // Each elimination raises the computer level by 3, capped at 10; from 0 it goes 3, 6, 9,
        // 10.
        aiLevel += 3;
        if (aiLevel > 10) {
          aiLevel = 10;
        }
        for (byte i = 1; i < players.length; i++) {
          players[i].skill = aiLevel;
        }
        playerCount = (byte) players.length;
        // Fewer than two remaining players ends the game with the win message instead of starting
        // a new round.
        if (players.length < 2) {
          ImageLoader.states[16] = 0;
          messages = ImageLoader.instance.wrapText(texts[11], font, screenWidth - cellWidth, true);
          state = 8;
          dialogStep = 1;
          return;
        }
        startRound();
      }
    }
    resultPage = 0;
    state = 1;
  }

  private final void handleKeyFire() {
    if (debugMode && state == 2) {
      tick();
      // In debug mode, after at least 5 ticks with no pending action, a playable card is submitted
      // automatically.
      if (state == 2 && pendingAction == -1 && turnTicks >= 5) {
        byte card;
        if ((card = findPlayableCard((byte) 0)) != -1) {
          submitCard(true, card, (byte) 0);
        }
        return;
      }
      return;
    }
  }

  private final void handleKeyLeft() {
    if (state != 2) {
      return;
    }
    if (debugMode) {
      tick();
      if (state != 2 || pendingAction != -1 || turnTicks < 5) {
        return;
      }
      byte card;
      if ((card = findPlayableCard((byte) 1)) != -1) {
        submitCard(true, card, (byte) 1);
      }
    }
    // Avatar cycling wraps from avatarCount back to 0; with fewer than three players it applies
    // only when seat 1 shows avatar 1.
    if (avatarSelection && (playerCount == 3 || playerCount < 3 && avatarIndices[1] == 1) && gameMode == 0) {
      leftAvatarChanged = true;
      leftAvatar++;
      if (leftAvatar == avatarCount) {
        leftAvatar = 0;
      }
    }
  }

  private final void handleKeyRight() {
    if (state != 2) {
      return;
    }
    if (debugMode) {
      tick();
      if (state != 2 || pendingAction != -1 || turnTicks < 5) {
        return;
      }
      byte card;
      if ((card = findPlayableCard((byte) 1)) != -1) {
        submitCard(true, card, (byte) 2);
      }
    }
    if (avatarSelection && (playerCount == 3 || playerCount < 3 && avatarIndices[1] == 2) && gameMode == 0) {
      rightAvatarChanged = true;
      rightAvatar++;
      if (rightAvatar == avatarCount) {
        rightAvatar = 0;
      }
    }
  }

  private final void handleKeySkip() {
    if (debugMode && state == 2) {
      refresh = true;
      nextPlayer = currentPlayer;
      return;
    }
  }

  private final void handleKeyLevel() {
    if (debugMode && state == 2) {
      refresh = true;
      if (selectedAiLevel < 10) {
        selectedAiLevel++;
      } else {
        selectedAiLevel = 0;
      }
      // The selected level wraps from 10 to 0, and the computers' skill follows it.
      aiLevel = selectedAiLevel < 11 ? selectedAiLevel : (byte) 10;
      for (byte i = 1; i < players.length; i++) {
        if (players[i] != null) {
          players[i].skill = aiLevel;
        }
      }
      return;
    }
  }

  private final void handleKeySelect() {
    refresh = false;
    switch (state) {
      case 0:
        menu.select();
        return;
      case 2:
        // When a computer is on turn, or no dialog is open, select triggers the current player's
        // action.
        if (!skipDialogShown && chosenType == 0 || currentPlayer != 0) {
          if (chosenType == 0) {
            waitingForCard = false;
            refresh = true;
            players[currentPlayer].takeAction();
            return;
          }
          break;
        }
        if (skipDialogShown) {
          skipDialogShown = false;
          break;
        }
        if (chosenType != 0) {
          confirmChosenType();
        }
        return;
      case 6:
        {
          byte tries = 0;
          // Moves to the next player with non-zero status, wrapping around, and gives up after 8
          // tries.
          do {
            viewedPlayer++;
            if (players[0].highlighted) {
              players[0].highlighted = false;
            }
            if (viewedPlayer > players.length - 1) {
              viewedPlayer = 0;
            }
            tries++;
            if (players[viewedPlayer].status != 0) {
              return;
            }
          } while (tries < 8);
          return;
        }
      case 7:
        closeScreen();
        refresh = true;
        return;
      case 10:
        closeScreen();
        break;
      default:
        break;
    }
  }
}
