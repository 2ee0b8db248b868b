/*
 * Runs the game's menu screens. It keeps its own copy of a menu string table and tracks a numeric
 * menuState, a selected index and a topIndex window. The input methods moveUp, moveDown, moveLeft,
 * moveRight, activate and goBack change these fields, and paint reads them on the next frame.
 * paint also changes them itself to skip hidden items, follow drags and take taps. State 20 edits
 * rule options held in optionStates and in TextEntry rows, and state 30 shows wrapped text
 * prepared by buildText. activate returns a string for the caller to act on, and storePosition
 * saves and restores each state's selection when moving between states.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves one opened menu. The mode string picks game.stringsOne or game.stringsTwo as
 * the text table, and it also picks between two layouts and two sets of actions.
 */
public final class GameMenu {
    /**
     * Tween array from ImageLoader.createTween, advanced on every paint; in the stringsOne mode
     * element 0 is subtracted from the screen width to place the panel.
     */
    short[] menuWidths;
    /**
     * Oscillating counter stepped once per paint; paint adds 2 to it to get the pulse that pushes
     * the selection markers in and out.
     */
    private byte pulsePhase;
    /**
     * Created on the first paint and advanced on every later one; element 0 moves the up and down
     * arrow images.
     */
    byte[] arrowBounce;
    private String title;
    private boolean pulseGrowing;
    /**
     * Asks for a one-time full-screen fill; the paint branch that honours it clears it again.
     */
    boolean needsRedraw;
    private BitmapFont menuFont;
    private BitmapFont textFont;
    private GameScreen game;
    /**
     * Static, so a non-zero value carries over to menus built later; the constructor only fills it
     * while it is still zero.
     */
    static int scrollBarWidth = 0;
    /**
     * Vertical drag gathered in the list states, in pixels; each drag of more than half a row
     * shifts the window and is then reduced by one row minus one pixel.
     */
    int dragOffset;
    private short titleY;
    private short listHeight;
    /**
     * Total height of the rule entries that do not fit in listHeight, counted by buildEntries and
     * used to scale the scroll bar thumb.
     */
    int scrollRange = 0;
    /**
     * Number of blank text lines reserved under each text line that carries icon tags.
     */
    short iconLines;
    private short screenHeight;
    private short itemHeight;
    private short listBottom;
    /**
     * Wrapped lines for state 30, built by buildText and set back to null when activate leaves
     * that state.
     */
    private String[] textLines;
    Image arrowUp;
    Image arrowDown;
    Image arrowSide;
    private short itemPadding;
    private short bottomMargin;
    private short topMargin;
    private byte iconGap;
    /**
     * Per rule item: [0] is the current choice, [1] becomes non-zero once the item is changed, [2]
     * is the number of choices. syncOptions fills and applies it.
     */
    byte[][] optionStates;
    private short linesPerPage;
    /**
     * One TextEntry per rule option, used only while in state 20.
     */
    TextEntry[] entries;
    byte maxItems;
    /**
     * Number of list rows the panel has room for, after hidden items and screen space are taken
     * into account.
     */
    private short visibleCount;
    public String mode;
    String content;
    ImageLoader imageLoader;
    Image[] frameImages;
    short[][] frameTiles;
    /**
     * Entry index that the state 20 scroll motion is heading for; when it differs from topIndex,
     * paint folds the difference into a new motion.
     */
    int scrollTarget;
    /**
     * Motion array from createMotion; element 0 is the pixel offset added to every entry's Y in
     * state 20, and it eases toward zero.
     */
    short[] scrollAnim;
    /**
     * One slot per row of texts, written and read by storePosition, so each list state comes back
     * to where it was left.
     */
    byte[] savedTop;
    byte[] savedSelection;
    /**
     * Together with returnState, records where a jump into a confirmation state came from;
     * activate reads the pair to choose an action or to go back.
     */
    byte returnItem;
    byte returnState;
    private short separatorX;
    /**
     * First shown item in the list states, first shown text line in state 30, and first shown
     * entry in state 20.
     */
    private short topIndex;
    /**
     * Lines moved by one up or down step in state 30, whereas left and right move a whole page.
     */
    private short pageStep;
    short selected;
    private String[][] texts;
    /**
     * Reset on each frame; set to -1 or 1 when a tap lands on the left or right half of the
     * screen, so activate can return the minus or plus form of the strip action.
     */
    int touchSide;
    /**
     * -1 while no drag is under way in state 20; otherwise the pointer Y of the previous frame.
     */
    int lastDragY;
    /**
     * Drag distance in state 20 that has not yet been turned into whole entry steps.
     */
    int dragRemainder;
    /**
     * Centre Y of the selected row at the last paint; the list drag compares the pointer with it
     * to decide whether to step.
     */
    short selectedY;
    public short menuState;
    private short menuLeft;
    private short screenWidth;
    private short itemWidth;
    short leftOffset;
    /**
     * Pointer Y of the previous frame for the list-state drag, or -1 when no drag is under way.
     */
    int lastListDragY;
    /**
     * Vertical extent of the drawn panel; in the stringsOne mode the constructor centres it on the
     * screen.
     */
    short panelTop;
    short panelBottom;
    /**
     * Horizontal and vertical shift added to each row; paint moves it back toward zero by
     * slideStep per frame.
     */
    private short slideOffset;
    private short slideStep;
    /**
     * Count of entries above topIndex that state 20 still draws while the scroll motion runs, so
     * rows leaving the top stay visible until the offset reaches zero.
     */
    int pendingShift;

    /**
     * Sets up the fonts, the text table, the images and the panel geometry for the chosen mode.
     * The steps depend on each other: fonts are chosen before initTexts because it writes their
     * spacing, initTexts sets itemWidth before the side choice uses it, and arrowUp is loaded
     * before the margins are measured from its height.
     */
    public GameMenu(short width, short height, String mode, GameScreen screen) {
        pulseGrowing = false;
        pulsePhase = 1;
        pageStep = 1;
        maxItems = 10;
        leftOffset = 0;
        needsRedraw = false;
        frameImages = null;
        frameTiles = null;
        returnState = 0;
        returnItem = 0;
        lastListDragY = -1;
        this.dragOffset = 0;
        selectedY = 0;
        scrollAnim = null;
        this.scrollTarget = 0;
        pendingShift = 0;
        lastDragY = -1;
        dragRemainder = 0;
        touchSide = 0;
        arrowBounce = null;
        this.mode = mode;
        game = screen;
        imageLoader = game.imageLoader;
        game.animFrame = 5;
        menuWidths = ImageLoader.createTween(0, game.borderWidth, width, 5, 0, game.borderWidth * 3, 200);
        textFont = game.font;
        // Only layout tier 1 may load its own bitmap font, which is then used for both menu and
        // body text; every other case shares game.font.
        if (game.layoutTier == 1) {
            if (Assets.textStore.resourceSize("") > 0 && Assets.textStore.resourceSize("") > 0) {
                menuFont = BitmapFont.load("2", "2");
                textFont = menuFont;
            } else {
                menuFont = textFont;
            }
        } else {
            menuFont = textFont;
        }
        this.screenWidth = width;
        screenHeight = height;
        initTexts();
        // Chooses one of two side images through randomByte; the leftOffset set alongside is put
        // back to 0 further down in this same mode. A failed load is swallowed and leaves
        // arrowSide unset.
        if (this.mode == "") {
            try {
                try {
                    if (game.randomByte((byte) 100) < 50) {
                        leftOffset = (short) (game.screenWidth - itemWidth);
                        arrowSide = Assets.loadBackground("/l2.png");
                    } else {
                        leftOffset = 0;
                        arrowSide = Assets.loadBackground("/r0.png");
                    }
                } catch (Exception e) {}
            } catch (OutOfMemoryError e) {}
        }
        System.gc();
        try {
            arrowUp = Assets.loadImage("/a1.png");
            arrowDown = Assets.loadImage("/a2.png");
        } catch (Exception e) {}
        // Both arrays get one slot per row of texts, which storePosition indexes by menuState.
        savedSelection = new byte[texts.length];
        savedTop = new byte[texts.length];
        menuLeft = (short) (game.borderWidth + (game.layoutTier == 1 ? menuFont.stringWidth("") : menuFont.stringWidth("") >> 1));
        // Example: screenHeight 320 and borderWidth 2 give 320 >> 4 = 20, plus 4, so a title Y of
        // 24.
        titleY = (short) ((screenHeight >> 4) + game.borderWidth * 2);
        // Item 1 is the default selection; the stringsOne mode starts on item 0 instead.
        selected = 1;
        if (this.mode == "") {
            selected = 0;
        }
        menuState = 0;
        topIndex = 0;
        itemHeight = (short) menuFont.getHeight();
        // entries marked "!!!" are hidden and not counted
        if (this.mode == "") {
            leftOffset = 0;
            visibleCount = (short) texts[0].length;
            for (byte index = 0; index < texts[0].length; index++) {
                if (texts[0][index] == "!!!") {
                    visibleCount--;
                }
            }
        } else {
            visibleCount = (short) texts[1].length;
            for (byte index = 0; index < texts[1].length; index++) {
                if (texts[1][index] == "!!!") {
                    visibleCount--;
                }
            }
        }
        // Padding is a quarter of the font height, plus a full font height when debugEnabled and
        // another when layoutTier is 4. Example: height 16 with both off gives 4; with both on it
        // gives 36.
        itemPadding = (short) ((menuFont.getHeight() >> 2) + (GameScreen.debugEnabled ? menuFont.getHeight() : 0)
                + (game.layoutTier == 4 ? menuFont.getHeight() : 0));
        topMargin = (short) (arrowUp.getHeight() + game.borderWidth * 2);
        bottomMargin = (short) (arrowUp.getHeight() + game.borderWidth * 2);
        if (scrollBarWidth == 0) {
            scrollBarWidth = itemHeight + itemPadding;
        }
        slideOffset = 0;
        slideStep = 20;
        iconGap = 1;
        panelTop = 0;
        panelBottom = screenHeight;
        // The stringsOne layout caps the row count by the free screen height, shrinks it further,
        // and centres the panel vertically.
        if (this.mode == "") {
            // The free height is the screen minus the top margin and twice the bottom margin; it
            // is scaled by the table entry for one row span and shifted down 16 bits to give a row
            // count.
            visibleCount = (short) Math.min(visibleCount,
                    (game.screenHeight - topMargin - bottomMargin * 2) * GameScreen.fixedPointScale[itemPadding + itemHeight] >> 16);
            // Above three rows, about three eighths are removed, with three as the floor. Example:
            // 8 becomes 8 - 2 - 1 = 5, and 4 becomes 4 - 1 - 0 = 3.
            if (visibleCount > 3) {
                visibleCount = (short) Math.max(3, visibleCount - (visibleCount >> 2) - (visibleCount >> 3));
            }
            needsRedraw = true;
            // Example: screenHeight 320, five rows of span 20 and margins of 30 each give (320 -
            // 160) >> 1 = 80, so the panel spans 80 to 240.
            panelTop = (short) (screenHeight - (visibleCount * (itemHeight + itemPadding) + (topMargin + bottomMargin)) >> 1);
            panelBottom = (short) (screenHeight - panelTop);
        } else {
            // The other mode takes its margins from game.metrics plus the padding, and it needs
            // the logo image to size the list.
            topMargin = (short) (game.metrics[3][12] + itemPadding);
            bottomMargin = topMargin;
            game.hintRows = null;
            // If the logo cannot be loaded, the game is hidden and the constructor returns at
            // once, leaving listBottom and pageStep unset by this path.
            if (game.logoImage == null) {
                try {
                    game.logoImage = Assets.loadImage("/nl.png");
                } catch (Exception e) {
                    game.visible = false;
                    return;
                }
            }
            game.buildRows();
            // Rows are limited by the height left after both margins, the logo and a strip one
            // scrollBarWidth tall.
            visibleCount = (short) Math.min(visibleCount,
                    (game.screenHeight - topMargin - bottomMargin - game.logoImage.getHeight() - scrollBarWidth)
                            * GameScreen.fixedPointScale[itemPadding + itemHeight] >> 16);
            // Example: five rows of span 20 with margins of 10 and 10 give a list bottom of 120.
            listBottom = (short) (visibleCount * (itemHeight + itemPadding) + (topMargin + bottomMargin));
            panelBottom = listBottom;
        }
        pageStep = 1;
        if (this.mode == "") {
            selected = 0;
        }
    }

    // keeps paired options from holding the same value
    private void resolveConflicts() {
        // The pairs are items 0/1 and 3/4. The item just edited (the selected one) keeps its
        // value; its partner flips between 0 and 1 and is marked changed so syncOptions writes it
        // back. Example: item 0 set to 1 while item 1 is 1 turns item 1 into 0.
        if (selected == 1 && optionStates[0][0] == optionStates[1][0]) {
            if (optionStates[0][0] == 0) {
                optionStates[0][0] = 1;
            } else if (optionStates[0][0] == 1) {
                optionStates[0][0] = 0;
            }
            // The matching TextEntry gets the new index so the row shows the flipped choice.
            entries[0].selectedIndex = optionStates[0][0];
            optionStates[0][1] = 1;
        }
        if (selected == 0 && optionStates[1][0] == optionStates[0][0]) {
            if (optionStates[1][0] == 0) {
                optionStates[1][0] = 1;
            } else if (optionStates[1][0] == 1) {
                optionStates[1][0] = 0;
            }
            entries[1].selectedIndex = optionStates[1][0];
            optionStates[1][1] = 1;
        }
        if (selected == 3 && optionStates[4][0] == optionStates[3][0]) {
            if (optionStates[4][0] == 0) {
                optionStates[4][0] = 1;
            } else if (optionStates[4][0] == 1) {
                optionStates[4][0] = 0;
            }
            entries[4].selectedIndex = optionStates[4][0];
            optionStates[4][1] = 1;
        }
        if (selected == 4) {
            if (optionStates[3][0] == optionStates[4][0]) {
                if (optionStates[3][0] == 0) {
                    optionStates[3][0] = 1;
                } else if (optionStates[3][0] == 1) {
                    optionStates[3][0] = 0;
                }
                entries[3].selectedIndex = optionStates[3][0];
            }
            optionStates[3][1] = 1;
        }
    }

    /**
     * Returns the array itself; it is null until buildText runs and again after activate leaves
     * state 30.
     */
    public final String[] getTextLines() {
        return textLines;
    }

    /**
     * Copies the chosen string table row by row, so the "!!!" markers written next hide items only
     * in this menu's copy and leave the game's tables unchanged. It then sets font spacing and
     * itemWidth, so it must run after both fonts are set.
     */
    private final void initTexts() {
        String[][] source = mode == "" ? game.stringsOne : game.stringsTwo;
        texts = new String[source.length][];
        for (int row = 0; row < source.length; row++) {
            texts[row] = new String[source[row].length];
            for (int col = 0; col < source[row].length; col++) {
                texts[row][col] = source[row][col];
            }
        }
        // In the stringsOne mode, item 3 of row 2 is always hidden, and items of row 1 are hidden
        // by pointer support, game flags and a save value.
        if (mode == "") {
            texts[2][3] = "!!!";
            if (!GameScreen.pointerSupported) {
                texts[1][4] = "!!!";
            }
            if (!game.extraItemEnabled) {
                texts[1][2] = "!!!";
            }
            if (Assets.saveData[16] != 31 || game.continueAvailable) {
                texts[1][1] = "!!!";
            }
            if (!game.urlEnabled) {
                texts[1][3] = "!!!";
            }
        }
        // Spacing is reset here per layout tier; splitText changes it again later, and leaving
        // state 30 puts it back.
        menuFont.spacing = 0;
        textFont.spacing = 0;
        if (game.layoutTier == 4) {
            menuFont.spacing = textFont.spacing = 0;
        }
        if (game.layoutTier == 1) {
            menuFont.spacing = textFont.spacing = -1;
        }
        // Rows span the full width in the stringsOne mode and half of game.screenWidth otherwise;
        // example: 240 gives 120.
        itemWidth = screenWidth;
        if (mode != "") {
            itemWidth = (short) (game.screenWidth >> 1);
        }
    }

    /**
     * Builds one TextEntry per rule option, taking the caption from game.optionTexts and the
     * starting choice from optionStates. Rows 0–5 are kind 1 with no extra data and rows 6–8 are
     * kind 2 with {{35}}. Row 9 is kind 2 with {{33}} or {{34}}, picked by the current choice of
     * option 2. The numbers 33, 34 and 35 are the same cardAttributes columns that syncOptions
     * reads for items 6 to 9.
     */
    private final void buildEntries() {
        // Must come first: it allocates optionStates when it is null and fills the values each row
        // reads.
        syncOptions(false);
        String[][] captions = game.optionTexts;
        // The array has maxItems slots, and the switch fills indices 0 to 9; any other slot would
        // stay null.
        entries = new TextEntry[maxItems];
        for (byte index = 0; index < entries.length; index++) {
            switch (index) {
                case 0:
                    {
                        byte state = optionStates[index][0];
                        entries[index] = new TextEntry((byte) (index + 1), (byte) 1, new int[][]{},
                                captions[index][0], state, game);
                        break;
                    }
                case 1:
                    {
                        byte state = optionStates[index][0];
                        entries[index] = new TextEntry((byte) (index + 1), (byte) 1, new int[][]{},
                                captions[index][0], state, game);
                        break;
                    }
                case 2:
                    {
                        byte state = optionStates[index][0];
                        entries[index] = new TextEntry((byte) (index + 1), (byte) 1, new int[][]{},
                                captions[index][0], state, game);
                        break;
                    }
                case 3:
                    {
                        byte state = optionStates[index][0];
                        entries[index] = new TextEntry((byte) (index + 1), (byte) 1, new int[][]{},
                                captions[index][0], state, game);
                        break;
                    }
                case 4:
                    {
                        byte state = optionStates[index][0];
                        entries[index] = new TextEntry((byte) (index + 1), (byte) 1, new int[][]{},
                                captions[index][0], state, game);
                        break;
                    }
                case 5:
                    {
                        byte state = optionStates[index][0];
                        entries[index] = new TextEntry((byte) (index + 1), (byte) 1, new int[][]{},
                                captions[index][0], state, game);
                        break;
                    }
                case 6:
                    {
                        byte state = optionStates[index][0];
                        entries[index] = new TextEntry((byte) (index + 1), (byte) 2, new int[][]{{35}},
                                captions[index][0], state, game);
                        break;
                    }
                case 7:
                    {
                        byte state = optionStates[index][0];
                        entries[index] = new TextEntry((byte) (index + 1), (byte) 2, new int[][]{{35}},
                                captions[index][0], state, game);
                        break;
                    }
                case 8:
                    {
                        byte state = optionStates[index][0];
                        entries[index] = new TextEntry((byte) (index + 1), (byte) 2, new int[][]{{35}},
                                captions[index][0], state, game);
                        break;
                    }
                case 9:
                    {
                        byte state = optionStates[index][0];
                        entries[index] = new TextEntry((byte) (index + 1), (byte) 2,
                                optionStates[2][0] == 0 ? new int[][]{{33}} : new int[][]{{34}},
                                captions[index][0], state, game);
                        break;
                    }
                default:
                    break;
            }
        }
        separatorX = game.metrics[2][6];
        // The list height is the screen height minus the inset at the top, and minus the inset
        // plus one font line at the bottom.
        listHeight = (short) ((short) (screenHeight - entries[0].listInset) - (short) (entries[0].listInset + menuFont.getHeight()));
        short remaining = listHeight;
        scrollRange = 0;
        // Walks from the last entry upward, using up listHeight; every entry from the one that
        // overruns it up to the first adds to scrollRange. Example: listHeight 100 and ten entries
        // of 30 leave 70, 40, 10, then -20 at index 6, so entries 6 to 0 give 210.
        for (byte index = (byte) (entries.length - 1); index >= 0; index--) {
            if (remaining >= 0) {
                remaining -= entries[index].height;
            }
            if (remaining < 0) {
                scrollRange += entries[index].height;
            }
        }
    }

    /**
     * Loads the text named by content and wraps it to the width between the margins. It then
     * inserts blank lines under lines that carry icons, strips a leading '-' from lines, works out
     * linesPerPage and lays out the frame tiles. The three frame images are loaded once and reused
     * on later calls.
     */
    private final void buildText() {
        String text = Assets.textStore.readText(content);
        if (content == "") {
            text = new StringBuffer().append(text).append(game.label).toString();
        }
        // The wrap width leaves menuLeft on the left and twice that on the right.
        String[] wrapped = splitText(text, (short) (screenWidth - menuLeft * 3));
        // The cell height is turned into text lines through the same 16.16 table product used for
        // the row counts.
        iconLines = (short) (game.cellHeight * GameScreen.fixedPointScale[textFont.getHeight()] >> 16);
        short extraLines = 0;
        // First pass: counts how many lines to add. The scan stops three characters before the
        // end, so a '<' needs two characters after it, which is also the form drawTags reads.
        for (short line = 0; line < wrapped.length; line++) {
            for (short pos = 0; pos <= wrapped[line].length() - 3; pos++) {
                if (wrapped[line].charAt(pos) == '<') {
                    extraLines += iconLines;
                    break;
                }
            }
        }
        textLines = new String[wrapped.length + extraLines];
        short shift = 0;
        for (short line = 0; line < wrapped.length; line++) {
            textLines[line + shift] = new String(wrapped[line]);
            for (short pos = 0; pos <= wrapped[line].length() - 3; pos++) {
                if (wrapped[line].charAt(pos) == '<') {
                    // reserve blank lines below a line carrying icons
                    for (short blank = 1; blank <= iconLines; blank++) {
                        textLines[line + blank + shift] = "";
                    }
                    // shift keeps later wrapped lines below the blanks already inserted.
                    shift += iconLines;
                    break;
                }
            }
        }
        // A leading '-' is removed by rebuilding the line from its second character onward.
        for (short line = 0; line < textLines.length; line++) {
            if (textLines[line].length() > 0 && textLines[line].charAt(0) == '-') {
                String stripped = "";
                for (byte pos = 1; pos < textLines[line].length(); pos++) {
                    stripped = new StringBuffer().append(stripped).append("").append(textLines[line].charAt(pos)).toString();
                }
                textLines[line] = stripped;
            }
        }
        // The page height leaves room for the title above and below, and for one or two title
        // lines depending on whether the screen is narrower than 170.
        linesPerPage = (short) ((screenHeight - titleY * 2 - textFont.getHeight() * (screenWidth < 170 ? 1 : 2))
                * GameScreen.fixedPointScale[textFont.getHeight()] >> 16);
        separatorX = game.metrics[2][6];
        short frameTop = (short) (titleY + textFont.getHeight() * (screenWidth < 170 ? 1 : 2));
        short frameBottom = (short) (game.screenHeight - (game.metrics[3][17] + game.borderWidth * 2));
        if (frameImages == null) {
            frameImages = new Image[3];
            for (int index = 0; index < frameImages.length; index++) {
                frameImages[index] = imageLoader.loadImage(new StringBuffer().append("").append(index).append(".png").toString(), false);
            }
        }
        // The frame spans the full width between the margins, from below the title to the bottom
        // metric strip.
        frameTiles = imageLoader.buildFrame(menuLeft, frameTop, game.screenWidth - menuLeft * 2, frameBottom - frameTop,
                scrollBarWidth, textFont, frameImages[0], frameImages[1], frameImages[2], 0, 0, true, false, true);
    }

    /**
     * Counts the entries from topIndex whose total height still fits in listHeight. Example:
     * listHeight 100 and entries of 30 fit three (90); a fourth would reach 120.
     */
    private final byte countVisibleEntries() {
        byte count = 0;
        for (short used = 0; count + topIndex < entries.length && used + entries[count + topIndex].height <= listHeight;
                used += entries[count + topIndex].height, count++) {}
        return count;
    }

    /**
     * Draws one frame for the current state and also applies input for that frame: drags, taps and
     * hidden-item skipping change selected and topIndex here. State 20 has its own branch and
     * returns early; state 30 draws text pages; every other state draws the menu list.
     */
    public final void paint(Graphics graphics) {
        if (arrowBounce == null) {
            arrowBounce = imageLoader.createBounce(0, game.borderWidth, 1, 1, false, 1, 100);
        } else {
            ImageLoader.updateBounce(arrowBounce);
        }
        // A selection resting on a hidden item moves forward one step per frame, wrapping to 0
        // past the end.
        if (menuState != 20 && menuState != 30 && texts[menuState][this.selected].equals("!!!")) {
            this.selected++;
            if (this.selected >= texts[menuState].length) {
                this.selected = 0;
            }
        }
        this.touchSide = 0;
        if (this.topIndex <= 0) {
            this.topIndex = 0;
        }
        ImageLoader.updateTween(this.menuWidths);
        // In the stringsOne mode the panel starts where the width tween has grown in from the
        // right edge.
        int panelX = leftOffset + (mode.equals("") ? game.screenWidth - this.menuWidths[0] : 0);
        if (scrollBarWidth <= 0) {
            scrollBarWidth = menuFont.getHeight();
        }
        // topMargin may be raised below for short submenus in the stringsOne mode; the saved value
        // is restored at the end of the list branch.
        short savedTopMargin = topMargin;
        if (mode == "" && menuState > 0) {
            topMargin = (short) (listBottom - (texts[menuState].length * (itemHeight + itemPadding) + (topMargin + bottomMargin)));
            listBottom = (short) (visibleCount * (itemHeight + itemPadding));
            if (topMargin < savedTopMargin) {
                topMargin = savedTopMargin;
            }
        }
        // The phase turns around once it leaves 0 to borderWidth >> 1, so it overshoots each bound
        // by one. Example: borderWidth 4 gives phases 1, 0, -1, 0, 1, 2, 3, 2 and pulses of 1 to
        // 5.
        if (pulsePhase < 0 || pulsePhase > game.borderWidth >> 1) {
            pulseGrowing = !pulseGrowing;
        }
        if (pulseGrowing) {
            pulsePhase++;
        } else {
            pulsePhase--;
        }
        byte pulse = (byte) (pulsePhase + 2);
        // Rule editor: scrollable TextEntry rows with a drag-driven motion and a scroll bar.
        if (menuState == 20) {
            if (needsRedraw) {
                needsRedraw = false;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(23, 97, 10);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            game.drawBorderedPanel((short) 0, (short) 0, (short) (screenWidth - game.metrics[2][6] - 1), screenHeight, (byte) 1, graphics);
            graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
            textFont.drawString(graphics, title, (screenWidth - game.getOffsetX() >> 1) - (textFont.stringWidth(title) >> 1),
                    game.screenWidth < 170 ? textFont.getHeight() >> 1 : titleY - (textFont.getHeight() >> 1), 20);
            // The first frame only creates a still motion and makes scrollTarget match topIndex.
            if (scrollAnim == null) {
                this.scrollTarget = this.topIndex;
                scrollAnim = imageLoader.createMotion(0, 0, game.borderWidth);
            } else if (GameScreen.isPointerInRect(0, 0, game.screenWidth - scrollBarWidth, game.screenHeight)) {
                if (lastDragY >= 0) {
                    int delta = lastDragY - GameScreen.minScore;
                    dragRemainder += delta;
                    scrollAnim[0] -= delta;
                    // Dragging downward past the first shown entry steps topIndex back by whole
                    // entries and lowers the offset by each entry's height, so the rows stay where
                    // they were drawn.
                    while (dragRemainder < 0 && this.topIndex > 0 && this.scrollTarget > 0) {
                        short entryHeight = entries[this.topIndex - 1].height;
                        this.topIndex--;
                        this.scrollTarget--;
                        dragRemainder += entryHeight;
                        scrollAnim[0] -= entryHeight;
                    }
                }
                lastDragY = GameScreen.minScore;
            } else {
                lastDragY = -1;
                // After release, pending index changes or a leftover offset are turned back into
                // whole-entry steps and a fresh easing motion.
                if (this.scrollTarget != this.topIndex || ImageLoader.isTweenActive(scrollAnim) && scrollAnim[0] != 0
                        && !GameScreen.isPointerInRect(0, 0, game.screenWidth, game.screenHeight)) {
                    int offset = scrollAnim[0];
                    // A negative offset advances topIndex over entries that are fully scrolled
                    // off; a positive one steps back over whole entries above.
                    if (this.topIndex == this.scrollTarget) {
                        if (offset < 0) {
                            while (this.topIndex + countVisibleEntries() < entries.length && offset + entries[this.topIndex].height <= 0) {
                                offset += entries[this.topIndex].height;
                                this.topIndex++;
                                if (this.scrollTarget < entries.length) {
                                    this.scrollTarget++;
                                }
                            }
                        } else if (offset > 0) {
                            while (this.topIndex > 0 && offset - entries[this.topIndex - 1].height >= 0) {
                                this.topIndex--;
                                offset -= entries[this.topIndex].height;
                                if (this.scrollTarget > 0) {
                                    this.scrollTarget--;
                                }
                            }
                        }
                    }
                    // Keeps the selection inside the window: one step back if it lies above, and
                    // as many steps forward as needed if it lies below.
                    if (this.selected < this.topIndex && this.topIndex > 0) {
                        this.topIndex--;
                        offset -= entries[this.topIndex].height;
                        if (this.scrollTarget > 0) {
                            this.scrollTarget--;
                        }
                    }
                    while (this.selected >= this.topIndex + countVisibleEntries()) {
                        pendingShift++;
                        offset += entries[this.topIndex].height;
                        this.topIndex++;
                        if (this.scrollTarget < entries.length) {
                            this.scrollTarget++;
                        }
                    }
                    // Each entry between scrollTarget and topIndex adds its height to the offset,
                    // positive when topIndex has passed scrollTarget. The new motion therefore
                    // starts where the rows were drawn and eases to zero.
                    int from = Math.min(this.scrollTarget, this.topIndex);
                    int to = Math.max(this.scrollTarget, this.topIndex);
                    int direction = this.scrollTarget < this.topIndex ? 1 : -1;
                    for (int index = from; index < to; index++) {
                        if (index < entries.length && entries[index] != null) {
                            pendingShift++;
                            offset += entries[index].height * direction;
                        }
                    }
                    scrollAnim = imageLoader.createMotion(offset, 0, game.borderWidth);
                    this.scrollTarget = this.topIndex;
                    ImageLoader.updateTween(scrollAnim);
                    dragRemainder = 0;
                } else {
                    ImageLoader.updateTween(scrollAnim);
                }
            }
            // Once the offset has settled at zero, no rows above topIndex need drawing.
            if (scrollAnim[0] == 0) {
                pendingShift = 0;
            }
            byte offsetIndex = 0;
            // The first entry starts one font line below the inset; screens narrower than 170 use
            // two font lines from the top instead.
            short entryY = (short) (entries[0].listInset + textFont.getHeight());
            if (game.screenWidth < 170) {
                entryY = (short) (textFont.getHeight() * 2);
            }
            // The clip band is static on TextEntry and shared by every entry painted below.
            TextEntry.clipTop = entryY - (game.borderWidth >> 1);
            TextEntry.clipHeight = game.screenHeight - (game.metrics[3][18] + game.borderWidth) - TextEntry.clipTop;
            int listLimit = TextEntry.clipTop + TextEntry.clipHeight;
            int touchHeight = game.screenHeight - scrollBarWidth - TextEntry.clipTop;
            // Drawing starts pendingShift entries before topIndex, raising the start Y by their
            // heights; offsetIndex becomes negative to match.
            if (pendingShift != 0) {
                int first = Math.max(this.topIndex - pendingShift, 0);
                pendingShift = 0;
                for (; first < this.topIndex; first++) {
                    entryY -= entries[first].height;
                    pendingShift++;
                }
                offsetIndex = (byte) -pendingShift;
            }
            graphics.setClip(0, topMargin, game.screenWidth, game.screenHeight - bottomMargin - topMargin);
            // Each entry paints itself at its Y plus the motion offset and returns the height it
            // used; a return of 0 stops the loop.
            while (this.topIndex + offsetIndex < entries.length) {
                short drawnHeight = entries[this.topIndex + offsetIndex].paint(graphics, this.topIndex + offsetIndex == this.selected,
                        (short) (entryY + scrollAnim[0]), (short) listLimit);
                // With debugEnabled, holding on an entry selects it, and double-tapping the
                // selected entry sets game.anyHit.
                if (GameScreen.debugEnabled) {
                    short entryHeight = entries[this.topIndex + offsetIndex].height;
                    if (this.selected != this.topIndex + offsetIndex && GameScreen.isHoldInRegion(0, entryY + scrollAnim[0],
                            game.screenWidth - scrollBarWidth, entryHeight, 0, TextEntry.clipTop, game.screenWidth - scrollBarWidth, touchHeight)) {
                        this.selected = (short) (this.topIndex + offsetIndex);
                    }
                    if (this.selected == this.topIndex + offsetIndex && GameScreen.isDoubleTapInRegion(0, entryY + scrollAnim[0],
                            game.screenWidth - scrollBarWidth, entryHeight, 0, TextEntry.clipTop, game.screenWidth - scrollBarWidth, touchHeight)) {
                        game.anyHit = 1;
                    }
                }
                entryY += drawnHeight;
                if (drawnHeight != 0) {
                    offsetIndex++;
                    continue;
                }
                if (this.topIndex == this.topIndex && this.topIndex + offsetIndex <= this.selected
                        && entryY + entries[this.topIndex + offsetIndex].height < TextEntry.clipTop + TextEntry.clipHeight) {}
                break;
            }
            // Double taps above the list, or in the bottom-left corner, the bottom-right corner or
            // the bottom middle, each set their own game flag.
            if (GameScreen.debugEnabled) {
                if (GameScreen.isDoubleTapInRect(0, 0, game.screenWidth - scrollBarWidth, TextEntry.clipTop)) {
                    game.flagE = 1;
                }
                int bottomY = TextEntry.clipTop + touchHeight;
                int bottomHeight = game.screenHeight - bottomY;
                if (GameScreen.isDoubleTapInRect(0, bottomY, scrollBarWidth, bottomHeight)) {
                    game.anyHit = 1;
                }
                if (GameScreen.isDoubleTapInRect(game.screenWidth - scrollBarWidth, bottomY, scrollBarWidth, bottomHeight)) {
                    game.bottomEdge = 1;
                }
                if (GameScreen.isDoubleTapInRect(scrollBarWidth, bottomY, game.screenWidth - scrollBarWidth * 2, bottomHeight)) {
                    game.menuBool1 = 1;
                }
            }
            // The thumb position uses the pixels scrolled: heights above topIndex minus the
            // offset. Both that value and scrollRange are quartered, which keeps the ratio while
            // the table index is a quarter of scrollRange.
            int scrolled = scrollAnim == null ? 0 : -scrollAnim[0];
            for (byte index = 0; index < this.topIndex; index++) {
                scrolled += entries[index].height;
            }
            game.drawMenuItem(true, (short) (screenWidth - game.getOffsetX()), (short) 0, screenHeight,
                    (short) (game.metrics[3][14] + ((scrolled >> 2) * (screenHeight - game.metrics[3][14] * 2 - separatorX)
                            * GameScreen.fixedPointScale[scrollRange >> 2] >> 16)), graphics);
            // Returns here, so the rest of paint, including the topMargin restore, is left out for
            // state 20.
            return;
        }
        drawing: {
            if (menuState == 30) {
                // Nothing is drawn until buildText has filled textLines.
                if (textLines == null) {
                    return;
                }
                if (needsRedraw) {
                    needsRedraw = false;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(23, 97, 10);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                game.drawBackground((short) 0, (short) 0, (short) (screenWidth - game.getOffsetX()), screenHeight, graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                textFont.drawString(graphics, title, (screenWidth - game.getOffsetX() >> 1) - (textFont.stringWidth(title) >> 1),
                        titleY - (textFont.getHeight() >> 1) + 1, 20);
                // Sprites 16 and 15 flank the title, pushed out by the pulse, the icon gap and the
                // border width.
                game.drawSpriteFull((short) ((screenWidth - game.getOffsetX() >> 1) - (textFont.stringWidth(title) >> 1)
                                - game.metrics[2][15] - pulse - iconGap - game.borderWidth),
                        (short) (titleY + (game.metrics[3][16] >> 1) - game.metrics[3][16]), (byte) 16, game.spriteSheet, game.metrics, graphics);
                game.drawSpriteFull((short) ((screenWidth - game.getOffsetX() >> 1) + (textFont.stringWidth(title) >> 1)
                                + pulse + iconGap - textFont.spacing + game.borderWidth),
                        (short) (titleY + (game.metrics[3][15] >> 1) - game.metrics[3][15]), (byte) 15, game.spriteSheet, game.metrics, graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                imageLoader.drawFrame(frameTiles, frameImages[0], frameImages[1], frameImages[2], textFont, textLines, 4);
            } else {
                // In the stringsOne mode, a submenu with fewer shown items than visibleCount
                // leaves spare height. Example: five rows with three shown and a span of 20 give
                // 40.
                int emptySpace = 0;
                if (mode.equals("")) {
                    int shown = texts[menuState].length;
                    for (int index = 0; index < texts[menuState].length; index++) {
                        if (texts[menuState][index].equals("!!!")) {
                            shown--;
                        }
                    }
                    if (shown < visibleCount) {
                        emptySpace = (visibleCount - shown) * (itemPadding + itemHeight);
                    }
                }
                byte skipped = 0;
                try {
                    // While a transition is stepping, only a faded cover is drawn, and the list is
                    // skipped for this frame.
                    if (GameScreen.running && game.animStep2 < game.animTotal && game.animStep2 != 0) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        if (imageLoader.translucencySupported) {
                            game.drawFadedRect(graphics, 0, 0, screenWidth, screenHeight, 0, 95);
                        }
                        break drawing;
                    }
                    if (mode == "") {
                        if (needsRedraw) {
                            needsRedraw = false;
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            if (imageLoader.translucencySupported) {
                                game.drawFadedRect(graphics, 0, 0, screenWidth, screenHeight, 0, 65);
                            }
                        }
                        game.drawBackground((short) panelX, panelTop, itemWidth, (short) (panelBottom - panelTop), graphics);
                    } else {
                        game.drawOverlay(graphics, (byte) 0);
                        game.drawBorderedPanel((short) panelX, panelTop, itemWidth, (short) (panelBottom - panelTop - emptySpace), (byte) 10, graphics);
                    }
                    // Rows drawn are the smaller of visibleCount and the item count.
                    short shownCount = (short) (visibleCount < texts[menuState].length ? visibleCount : texts[menuState].length);
                    // An up arrow shows whenever the window does not start at item 0.
                    if (this.topIndex != 0) {
                        graphics.setClip(panelX, 0, screenWidth, screenHeight);
                        graphics.drawImage(arrowUp, panelX + (itemWidth >> 1) - (arrowUp.getWidth() >> 1),
                                panelTop + topMargin - arrowUp.getHeight() - arrowBounce[0], 20);
                    }
                    if (GameScreen.isDoubleTapInRect(panelX, 0, itemWidth, topMargin)) {
                        game.flagE = 1;
                    }
                    skipped = 0;
                    graphics.setClip(panelX, 0, screenWidth, screenHeight);
                    int topY = game.screenHeight;
                    int bottomY = 0;
                    // Hidden items are stepped over by advancing topIndex for the duration of the
                    // loop; skipped counts the steps so they can be undone afterward.
                    for (short row = 0; row < shownCount && this.topIndex + row < texts[menuState].length; row++) {
                        while (this.topIndex + row < texts[menuState].length && texts[menuState][this.topIndex + row] == "!!!") {
                            this.topIndex++;
                            skipped++;
                        }
                        // Settings rows get a value suffix: on or off words from texts[2] or
                        // texts[5], the strip level (or texts[6][0] when it is 0), the option name
                        // from texts[6], or a word from texts[7] chosen by a save value.
                        String valueText = "";
                        if (mode == "") {
                            if (menuState == 0) {
                                if (this.topIndex + row == 5) {
                                    valueText = new StringBuffer().append("")
                                            .append(game.stripLevel == 0 ? texts[6][0]
                                            : new StringBuffer().append("").append(game.stripLevel).toString()).toString();
                                }
                                if (this.topIndex + row == 4) {
                                    valueText = new StringBuffer().append("").append(texts[2][game.interfaceEnabled ? 0 : 1]).toString();
                                }
                                if (this.topIndex + row == 3) {
                                    valueText = new StringBuffer().append("").append(texts[2][game.dialogsEnabled ? 0 : 1]).toString();
                                }
                                if (this.topIndex + row == 2) {
                                    valueText = new StringBuffer().append("").append(texts[2][GameScreen.debugMode ? 0 : 1]).toString();
                                }
                                if (this.topIndex + row == 1) {
                                    valueText = new StringBuffer().append("").append(texts[2][GameScreen.firstLaunch ? 0 : 1]).toString();
                                }
                            }
                        } else {
                            if (menuState == 2) {
                                if (this.topIndex + row == 2) {
                                    valueText = new StringBuffer().append("").append(texts[5][game.dialogsEnabled ? 0 : 1]).toString();
                                }
                                if (this.topIndex + row == 1) {
                                    valueText = new StringBuffer().append("").append(texts[5][GameScreen.debugMode ? 0 : 1]).toString();
                                }
                                if (this.topIndex + row == 0) {
                                    valueText = new StringBuffer().append("").append(texts[5][GameScreen.firstLaunch ? 0 : 1]).toString();
                                }
                            }
                            if (menuState == 3 && this.topIndex + row == 2) {
                                valueText = new StringBuffer().append("").append(texts[6][game.optionIndex]).toString();
                            }
                            if (menuState == 4 && this.topIndex + row == 0) {
                                valueText = new StringBuffer().append("").append(texts[7][(Assets.saveData[260] == 31 ? 1 : 0) + 1])
                                        .toString();
                            }
                        }
                        short pulseShift = 0;
                        if (this.topIndex + row == this.selected) {
                            pulseShift = pulse;
                        }
                        String itemText;
                        // A row with a value joins label, separator and value; the separator comes
                        // from texts[4] or texts[9] depending on the mode.
                        if (valueText != "") {
                            itemText = new StringBuffer().append(texts[menuState][this.topIndex + row])
                                    .append(mode == "" ? texts[4][0] : texts[9][0]).append(valueText).toString();
                        } else {
                            itemText = texts[menuState][this.topIndex + row];
                        }
                        // The text is centred in the panel; Y is the row's slot below the top
                        // margin, with the font centred in an item height.
                        short textX = (short) (panelX + (itemWidth >> 1) - (menuFont.stringWidth(itemText) >> 1) + slideOffset);
                        short textY = (short) (panelTop + (itemPadding >> 1) + topMargin + (itemPadding + itemHeight) * row
                                + (itemHeight >> 1) - (menuFont.getHeight() >> 1) + slideOffset);
                        // topY and bottomY track the highest and lowest row centres, which bound
                        // the drag area checked after the loop.
                        if (topY > textY + (itemHeight >> 1)) {
                            topY = textY + (itemHeight >> 1);
                        }
                        if (bottomY < textY + (itemHeight >> 1)) {
                            bottomY = textY + (itemHeight >> 1);
                        }
                        if (this.selected == this.topIndex + row) {
                            selectedY = (short) (textY + (itemHeight >> 1));
                        }
                        if (this.topIndex + row != this.selected) {
                            // In the stringsOne mode an unselected row 5 gets arrows on both
                            // sides; when selected, it gets sprite markers instead, pushed out
                            // twice as far by the pulse.
                            if (mode == "" && this.topIndex + row == 5) {
                                ImageLoader.drawArrow(graphics, (short) (textX - (pulse >> 1) - iconGap - menuFont.spacing - game.borderWidth * 2),
                                        (short) (textY + (menuFont.getHeight() - menuFont.glyphHeight >> 1)), 16752128, game.borderWidth, 4);
                                ImageLoader.drawArrow(graphics, textX + (pulse >> 1) + menuFont.stringWidth(itemText) + iconGap + game.borderWidth * 2,
                                        (short) (textY + (menuFont.getHeight() - menuFont.glyphHeight >> 1)), 16752128, game.borderWidth, 6);
                            }
                        } else if (mode == "") {
                            game.drawSpriteFull((short) (textX - pulseShift * (this.topIndex + row == 5 ? 2 : 1) - game.metrics[2][16]
                                            - iconGap - menuFont.spacing - game.borderWidth),
                                    (short) (textY + (menuFont.getHeight() - menuFont.glyphHeight >> 1) - (game.metrics[3][16] >> 1)),
                                    (byte) 16, game.spriteSheet, game.metrics, graphics);
                            game.drawSpriteFull((short) (textX + pulseShift * (this.topIndex + row == 5 ? 2 : 1) + menuFont.stringWidth(itemText)
                                            + iconGap + game.borderWidth),
                                    (short) (textY + (menuFont.getHeight() - menuFont.glyphHeight >> 1) - (game.metrics[3][15] >> 1)),
                                    (byte) 15, game.spriteSheet, game.metrics, graphics);
                        } else {
                            // In the other mode the selected row is marked with a faded bar and an
                            // outline.
                            graphics.setColor(0);
                            graphics.setClip(panelX, 0, screenWidth, screenHeight);
                            game.drawFadedRect(graphics, panelX + 1, textY - (itemPadding >> 1), itemWidth - 2,
                                    textFont.getHeight() + (itemPadding >> 1) * 2, 0, 120);
                            graphics.setColor(16752128);
                            graphics.drawRect(panelX, textY - (itemPadding >> 1), itemWidth - 1, textFont.getHeight() + (itemPadding >> 1) * 2);
                        }
                        // Single-character rows cannot be tapped. A double tap selects a row, sets
                        // game.anyHit and records which half of the screen was touched; a hold
                        // only selects.
                        if (GameScreen.debugEnabled && texts[menuState][this.topIndex + row].length() != 1) {
                            int inset = mode.equals("") ? scrollBarWidth : 0;
                            if (GameScreen.isDoubleTapInRect(panelX, textY - (itemPadding >> 1), itemWidth - inset,
                                    textFont.getHeight() + (itemPadding >> 1) * 2)) {
                                this.selected = (short) (this.topIndex + row);
                                game.anyHit = 1;
                                if (GameScreen.startX < game.screenWidth >> 1) {
                                    this.touchSide = -1;
                                } else {
                                    this.touchSide = 1;
                                }
                            }
                            if (GameScreen.isHoldInRect(panelX, textY - (itemPadding >> 1), itemWidth - inset,
                                    textFont.getHeight() + (itemPadding >> 1) * 2)) {
                                this.selected = (short) (this.topIndex + row);
                            }
                        }
                        String drawText = itemText;
                        boolean highlighted = this.topIndex + row == this.selected;
                        // single-character entries show the title as a caption
                        if (texts[menuState][this.topIndex + row].length() == 1) {
                            drawText = new StringBuffer().append(title).append(mode == "" ? texts[5][0] : texts[10][0]).toString();
                            if (mode == "") {
                                highlighted = true;
                            }
                            textX = (short) (panelX + (itemWidth >> 1) - (menuFont.stringWidth(drawText) >> 1) + slideOffset);
                        }
                        if (mode == "") {
                            graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                            menuFont.drawString(graphics, drawText, textX, textY, 20);
                        } else {
                            Assets.drawWrappedText(graphics, textFont, drawText, panelX + game.borderWidth, textY - textFont.getHeight() * 2,
                                    itemWidth - game.borderWidth * 2, textFont.getHeight() * 4, highlighted, panelX + (itemWidth >> 1),
                                    textY + (textFont.glyphHeight >> 1) + 1, 17);
                        }
                        // On the last drawn row, a double tap in the bottom margin sets
                        // game.menuBool1, and a down arrow shows if items remain below the window.
                        if (row == shownCount - 1) {
                            if (GameScreen.isDoubleTapInRect(panelX, listBottom - bottomMargin - emptySpace, itemWidth, bottomMargin)) {
                                game.menuBool1 = 1;
                            }
                            if (this.topIndex + shownCount < texts[menuState].length) {
                                graphics.setClip(panelX, 0, screenWidth, screenHeight);
                                graphics.drawImage(this.arrowDown, panelX + (itemWidth >> 1) - (this.arrowDown.getWidth() >> 1),
                                        panelBottom - bottomMargin + arrowBounce[0], 20);
                            }
                        }
                    }
                    // Undoes the hidden-item steps; skipped is zeroed so the fallback after the
                    // try block only acts when an exception cut the loop short.
                    this.topIndex -= skipped;
                    skipped = 0;
                    // A drag inside the band of drawn rows is gathered frame by frame in
                    // dragOffset, measured from the last pointer Y.
                    if (GameScreen.isPointerInRect(0, topY, game.screenWidth, bottomY - topY)) {
                        int rowSpan = itemPadding + itemHeight;
                        if (lastListDragY >= 0) {
                            int delta = lastListDragY - GameScreen.minScore;
                            this.dragOffset += delta;
                        }
                        lastListDragY = GameScreen.minScore;
                        int guard = 50;
                        // dragging by half a row moves the selection by one
                        while (Math.abs(this.dragOffset) > rowSpan >> 1) {
                            guard--;
                            short prevSelected = this.selected;
                            short prevTop = this.topIndex;
                            while (guard > 0 && prevTop == this.topIndex) {
                                guard--;
                                if (this.dragOffset > 0) {
                                    if (GameScreen.minScore < selectedY) {
                                        moveDown();
                                    }
                                    if (prevTop <= this.topIndex) {
                                        continue;
                                    }
                                    this.topIndex = prevTop;
                                } else {
                                    if (GameScreen.minScore > selectedY) {
                                        moveUp();
                                    }
                                    if (prevTop >= this.topIndex) {
                                        continue;
                                    }
                                    this.topIndex = prevTop;
                                }
                                break;
                            }
                            // Example: rowSpan 20 lets a drag of 11 pass the threshold of 10, and
                            // it is then reduced by 19 to -8.
                            if (this.dragOffset > rowSpan >> 1 && Math.abs(this.dragOffset) > rowSpan >> 1) {
                                this.dragOffset -= rowSpan - 1;
                            }
                            if (this.dragOffset < -(rowSpan >> 1) && Math.abs(this.dragOffset) > rowSpan >> 1) {
                                this.dragOffset += rowSpan - 1;
                            }
                            this.selected = prevSelected;
                        }
                    } else {
                        // Leaving the row band ends the drag and throws away any partial distance.
                        lastListDragY = -1;
                        this.dragOffset = 0;
                    }
                    // Double taps above or below the rows, minus the scroll bar strip, set their
                    // flags only if no row took the tap.
                    if (GameScreen.debugEnabled && game.anyHit == 0) {
                        if (GameScreen.isDoubleTapInRect(0, 0, game.screenWidth - scrollBarWidth, topY)) {
                            game.flagE = 1;
                        }
                        if (GameScreen.isDoubleTapInRect(0, bottomY, game.screenWidth - scrollBarWidth, game.screenHeight - bottomY)) {
                            game.menuBool1 = 1;
                        }
                    }
                    if (mode != "") {
                        game.finishOverlay(graphics, (byte) 0);
                    }
                } catch (Exception e) {}
                this.topIndex -= skipped;
                // The slide moves back by slideStep per frame, and a value smaller than one step
                // snaps to zero.
                if (slideOffset != 0) {
                    if (slideOffset < slideStep) {
                        slideOffset = 0;
                    } else {
                        slideOffset -= slideStep;
                    }
                }
            }
        }
        // Puts back the margin changed for short submenus in the stringsOne mode.
        topMargin = savedTopMargin;
    }

    // draws the icons encoded as "<NN" tags in a text line
    final void drawTags(Graphics graphics, String text, int x, int y, int originX, int originY) {
        for (short pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '<') {
                // Each '<' must be followed by two digit characters, which form the icon number;
                // example: "<07" gives 0 * 10 + 7 = 7.
                int icon = (text.charAt(pos + 1) - 48) * 10 + (text.charAt(pos + 2) - 48);
                graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                game.drawIcon((short) originX, (short) originY, true, true, (short) x, (short) y, (byte) icon, graphics);
                // pos moves to just past the tag, and the loop's own step skips the next
                // character. A '<' one character after the tag gets a half-size advance; otherwise
                // the next icon moves on by baseSize + 1.
                if ((pos += 3) + 1 < text.length() && text.charAt(pos + 1) == '<') {
                    x += (short) (game.baseSize >> 1);
                } else {
                    x += (short) (game.baseSize + 1);
                }
            }
        }
    }

    /**
     * Leaves the rule editor without calling syncOptions(true), so the edits in optionStates are
     * dropped, and lands on item 1 of state 4. It does nothing unless in state 20 or 7.
     */
    private void closeRules() {
        if (menuState != 20 && menuState != 7) {
            return;
        }
        title = null;
        optionStates = null;
        entries = null;
        resetSlide();
        topIndex = 0;
        menuState = 4;
        selected = 1;
    }

    /**
     * Moves topIndex so the selection lies within visibleCount rows of it. After a forward shift,
     * it steps back once for each hidden item between topIndex and the selection, because paint
     * skips those items when drawing.
     */
    private void ensureVisible() {
        int shifted = 0;
        while (this.selected < topIndex) {
            topIndex--;
        }
        while (this.selected >= topIndex + visibleCount) {
            topIndex++;
            shifted++;
        }
        int index = this.selected;
        if (shifted > 0) {
            for (; index >= topIndex && topIndex > 0; index--) {
                if (texts[menuState][index] == "!!!") {
                    topIndex--;
                }
            }
        }
    }

    public final void moveDown() {
        // The rule editor stops at the last entry instead of wrapping, then advances topIndex
        // until the selection fits the window.
        if (menuState == 20) {
            if (selected + 1 < entries.length) {
                selected++;
                if (selected > entries.length - 1) {
                    selected = 0;
                    topIndex = 0;
                    return;
                }
                while (selected >= topIndex + countVisibleEntries()) {
                    topIndex++;
                }
                return;
            }
            return;
        }
        // Example: 20 lines with linesPerPage 8 let topIndex go up to 12 and no further.
        if (menuState == 30) {
            imageLoader.scrollFrame(frameTiles, 1);
            if (textLines != null && topIndex < textLines.length - linesPerPage) {
                topIndex += pageStep;
                if (topIndex >= textLines.length - linesPerPage) {
                    topIndex = (short) (textLines.length - linesPerPage);
                }
            }
            return;
        }
        short shownCount = (short) (visibleCount < texts[menuState].length ? visibleCount : texts[menuState].length);
        // Wraps to 0 after the last item, then moves forward past hidden items.
        selected = (short) (selected + 1 == texts[menuState].length ? 0 : selected + 1);
        byte hiddenBefore = 0;
        while (texts[menuState][selected] == "!!!" && texts[menuState].length > selected) {
            selected++;
        }
        for (byte index = 0; index < selected; index++) {
            if (texts[menuState][index] == "!!!") {
                hiddenBefore++;
            }
        }
        // The window uses the selection's position among shown items. Example: selection 6 with
        // one hidden item before it and shownCount 4 puts topIndex at 6 - 1 - 3 = 2.
        if (selected == 0) {
            topIndex = 0;
        } else if (selected - hiddenBefore > topIndex + (shownCount - 1)) {
            topIndex = (short) (selected - hiddenBefore - (shownCount - 1));
        }
        // Single-character caption rows cannot be selected, so the selection moves one further.
        if (texts[menuState][selected].length() == 1) {
            selected++;
        }
        ensureVisible();
    }

    /**
     * Carries out the selected item for the current state and mode, either by changing menuState
     * and selection or by returning an action string for the caller. Before leaving a list state,
     * the branches call storePosition(true). When they come back, they set menuState first and
     * then call storePosition(false), so the selection saved for the state being entered is
     * restored.
     */
    public final String activate() {
        if (mode == "") {
            switch (menuState) {
                case 0:
                    {
                        game.animStep2 = 1;
                        resetSlide();
                        menuState = 1;
                        GameScreen.firstLaunch = true;
                        String result;
                        if ((result = selected == 1 ? "" : "") == "") {
                            GameScreen.clearKeys();
                        }
                        selected = 0;
                        // Starts on item 1 under the same condition that keeps item 1 of row 1
                        // shown in initTexts.
                        if (Assets.saveData[16] == 31 && !game.continueAvailable) {
                            selected = 1;
                        }
                        return result;
                    }
                case 1:
                    if (selected == 0) {
                        game.animStep2 = 1;
                        storePosition(true);
                        topIndex = 0;
                        resetSlide();
                        menuState = 3;
                        selected = 0;
                        return "";
                    }
                    // Item 1 leads to state 7 only when the save value matches; returnItem and
                    // returnState record the origin for state 7 to act on.
                    if (selected == 1 && Assets.saveData[16] == 31) {
                        game.animStep2 = 1;
                        storePosition(true);
                        title = texts[menuState][selected];
                        topIndex = 0;
                        resetSlide();
                        returnItem = (byte) selected;
                        returnState = (byte) menuState;
                        menuState = 7;
                        selected = 1;
                        return "";
                    }
                    if (selected == 2) {
                        game.animStep2 = 1;
                        quit();
                        return "";
                    }
                    if (selected == 4) {
                        game.animStep2 = 1;
                        return "";
                    }
                    // If item 2 of row 16 is hidden, the scroll position is reset instead of
                    // opening state 16.
                    if (selected == 5) {
                        if (texts[16][2].equals("!!!")) {
                            game.resetScrollTop();
                            return "";
                        }
                        title = texts[1][5];
                        storePosition(true);
                        topIndex = 0;
                        menuState = 16;
                        selected = 0;
                        return "";
                    }
                    if (selected == 6) {
                        game.animStep2 = 1;
                        storePosition(true);
                        topIndex = 0;
                        resetSlide();
                        menuState = 2;
                        selected = 0;
                        return "";
                    }
                    if (selected != 7 && selected != 8 && selected != 3) {
                        if (selected == 9) {
                            game.animStep2 = 1;
                            storePosition(true);
                            title = texts[menuState][selected];
                            topIndex = 0;
                            resetSlide();
                            returnItem = (byte) selected;
                            returnState = (byte) menuState;
                            menuState = 7;
                            selected = 1;
                            return "";
                        }
                        // Unmatched items of state 1 break out, as state 2 does, to the settings
                        // switch below.
                        break;
                    }
                    // Items 7, 8 and 3 open the text view: buildText fills textLines and
                    // game.canAct is cleared until activate leaves state 30.
                    game.animStep2 = 1;
                    if (selected == 7) {
                        content = "";
                        title = texts[1][7];
                    }
                    if (selected == 8) {
                        content = "";
                        title = texts[1][8];
                    }
                    if (selected == 3) {
                        // Item 3 first asks the platform to open game.label; only when that
                        // request throws does the text view open.
                        if (!openPlatformUrl()) {
                            return "";
                        }
                        content = "";
                        title = texts[1][3];
                    }
                    storePosition(true);
                    needsRedraw = true;
                    game.canAct = false;
                    buildText();
                    topIndex = 0;
                    menuState = 30;
                    resetSlide();
                    return "";
                case 2:
                    break;
                case 3:
                    switch (selected) {
                        case 0:
                            game.animStep2 = 1;
                            storePosition(true);
                            title = texts[menuState][selected];
                            topIndex = 0;
                            resetSlide();
                            returnItem = (byte) selected;
                            returnState = (byte) menuState;
                            menuState = 7;
                            selected = 1;
                            return "";
                        case 1:
                            game.animStep2 = 1;
                            storePosition(true);
                            topIndex = 0;
                            resetSlide();
                            returnState = (byte) menuState;
                            menuState = 4;
                            selected = 1;
                            return "";
                        case 2:
                            return "graph++";
                        case 3:
                            topIndex = 0;
                            resetSlide();
                            menuState = 1;
                            selected = 0;
                            storePosition(false);
                            return "";
                        default:
                            return "";
                    }
                case 4:
                    switch (selected) {
                        case 0:
                            resetRules();
                            return "";
                        case 1:
                            {
                                game.animStep2 = 1;
                                storePosition(true);
                                needsRedraw = true;
                                topIndex = 0;
                                resetSlide();
                                returnState = (byte) menuState;
                                menuState = 20;
                                buildEntries();
                                selected = 0;
                                title = texts[3][1];
                                String helpText;
                                if ((helpText = Assets.textStore.readText("hl1.png")) != null && helpText != null) {
                                    game.messages = Assets.textStore.wrapText(helpText, textFont, screenWidth - game.getOffsetX() - game.baseSize, true);
                                }
                                if (game.messages != null) {
                                    game.state = 10;
                                }
                                return "";
                            }
                        case 2:
                            topIndex = 0;
                            resetSlide();
                            menuState = 3;
                            selected = 0;
                            storePosition(false);
                            return "";
                        default:
                            return "";
                    }
                // Confirmation state: item 1 acts on the recorded origin and item 2 goes back to
                // it.
                case 7:
                    switch (selected) {
                        case 1:
                            game.animStep2 = 1;
                            title = null;
                            if (returnItem == 0 && returnState == 3) {
                                return "start_game";
                            }
                            if (returnItem == 1 && returnState == 1) {
                                return "continue";
                            }
                            if (returnItem == 9 && returnState == 1) {
                                return "end";
                            }
                            // Confirming from the rule editor writes the changed options into
                            // cardAttributes, has the game apply them, and lands on item 2 of
                            // state 4.
                            if (returnState == 20) {
                                title = null;
                                syncOptions(true);
                                game.applyRules();
                                optionStates = null;
                                entries = null;
                                resetSlide();
                                topIndex = 0;
                                menuState = 4;
                                selected = 2;
                                storePosition(false);
                            }
                            return "";
                        case 2:
                            if (returnState == 20) {
                                closeRules();
                                return "";
                            }
                            topIndex = 0;
                            resetSlide();
                            menuState = returnState;
                            selected = 0;
                            title = null;
                            storePosition(false);
                            return "";
                        default:
                            return "";
                    }
                case 16:
                    // Item 0 resets the scroll position, item 1 quits or restores the saved game
                    // depending on continueAvailable, and item 2 returns to state 1.
                    if (selected == 0) {
                        game.resetScrollTop();
                    }
                    if (selected == 1) {
                        if (game.continueAvailable) {
                            quit();
                            return "";
                        }
                        game.restoreState();
                    }
                    if (selected == 2) {
                        topIndex = 0;
                        menuState = 1;
                        selected = 0;
                        storePosition(false);
                    }
                    return "";
                case 20:
                    // Activating a rule row cycles its choice, like a right key.
                    return moveRight();
                case 30:
                    // Leaving the text view undoes the spacing set by splitText, lets the game act
                    // again and frees textLines.
                    menuFont.spacing = 0;
                    if (game.layoutTier == 1) {
                        menuFont.spacing = textFont.spacing = -1;
                    }
                    if (game.layoutTier == 4) {
                        menuFont.spacing = textFont.spacing = 0;
                    }
                    game.canAct = true;
                    topIndex = 0;
                    textLines = null;
                    resetSlide();
                    menuState = 1;
                    selected = 0;
                    title = null;
                    storePosition(false);
                    return "";
                default:
                    return "";
            }
            // Settings items return toggle actions. Item 3 returns the minus or plus strip form
            // when a tap on the left or right half set touchSide.
            switch (selected) {
                case 0:
                    return "";
                case 1:
                    return "vibrator_on_of";
                case 2:
                    return "dialog_on_of";
                case 3:
                    if (touchSide < 0) {
                        return "strip_on_of-";
                    }
                    if (touchSide > 0) {
                        return "strip_on_of+";
                    }
                    return "strip_on_of";
                case 4:
                    // Item 4 resets the settings and returns to state 1.
                    game.resetSettings();
                    topIndex = 0;
                    resetSlide();
                    menuState = 1;
                    selected = 0;
                    storePosition(false);
                    return "";
                default:
                    return "";
            }
        }
        // The stringsTwo mode: state 0 returns actions directly, and items 6, 7 and 8 go to
        // confirmation state 3 with their origin recorded.
        if (menuState == 0) {
            if (selected == 0) {
                return "exit_menu";
            }
            if (selected == 1) {
                return "";
            }
            if (selected == 2) {
                return "vibrator_on_of";
            }
            if (selected == 3) {
                return "dialog_on_of";
            }
            if (selected == 4) {
                return "interface_on_of";
            }
            if (selected == 5) {
                if (touchSide < 0) {
                    return "strip_on_of-";
                }
                if (touchSide > 0) {
                    return "strip_on_of+";
                }
                return "strip_on_of";
            }
            if (selected == 8 || selected == 7 || selected == 6) {
                storePosition(true);
                title = texts[menuState][selected];
                topIndex = 0;
                resetSlide();
                returnState = (byte) menuState;
                menuState = 3;
                returnItem = (byte) selected;
                selected = 2;
                return "";
            }
        }
        if (menuState == 3) {
            switch (selected) {
                case 1:
                    // Item 1 confirms, with the action picked by the origin; for the origin's last
                    // item, the saved position is restored before "end" is returned.
                    if (returnItem == 7 && returnState == 0) {
                        return "open_start_menu";
                    }
                    if (returnItem == 6 && returnState == 0) {
                        if (game.autoPlay == 1) {
                            return "start_game";
                        }
                        return "restart";
                    }
                    if (returnItem == texts[returnState].length - 1 && returnState == 0) {
                        storePosition(false);
                        return "end";
                    }
                    break;
                case 2:
                    break;
                default:
                    return "";
            }
            // Item 2, and an origin with no action, go back to the origin state with its saved
            // position.
            topIndex = 0;
            resetSlide();
            menuState = returnState;
            selected = 0;
            storePosition(false);
            return "";
        }
        return "";
    }

    /**
     * Moves the selection to a closing item and reports it with "SelectedEnter", or opens the
     * confirmation for leaving the rule editor.
     */
    public final String goBack() {
        switch (menuState) {
            case 0:
                if (mode == "") {
                    selected = (byte) (texts[0].length - 1);
                } else {
                    selected = 0;
                }
                return "SelectedEnter";
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
                // Selects the last item, then calls moveUp and moveDown so those methods recompute
                // topIndex around the selection.
                selected = (byte) (texts[menuState].length - 1);
                moveUp();
                moveDown();
                return "SelectedEnter";
            // Leaving the rule editor asks for confirmation first; returnState 20 makes state 7
            // apply or drop the edits.
            case 20:
                title = texts[8][0];
                topIndex = 0;
                resetSlide();
                returnState = (byte) menuState;
                menuState = 7;
                selected = 1;
                return "";
            case 30:
                return "";
            default:
                return "";
        }
    }

    public final String moveLeft() {
        switch (menuState) {
            case 0:
                if (mode == "" && selected == 5) {
                    return "strip_on_of-";
                }
                return "";
            case 20:
                // Steps the choice back with wraparound, marks the item changed and updates its
                // row. Example: with three choices, 0 goes to 2.
                optionStates[selected][1] = 1;
                optionStates[selected][0]--;
                if (optionStates[selected][0] < 0) {
                    optionStates[selected][0] = (byte) (optionStates[selected][2] - 1);
                }
                entries[selected].selectedIndex = optionStates[selected][0];
                resolveConflicts();
                return "";
            case 30:
                imageLoader.scrollFrame(frameTiles, -1);
                imageLoader.scrollFrame(frameTiles, -1);
                imageLoader.scrollFrame(frameTiles, -1);
                if (topIndex > 0) {
                    topIndex -= linesPerPage;
                    if (topIndex <= 0) {
                        topIndex = 0;
                    }
                }
                return "";
            default:
                return "";
        }
    }

    public final String moveRight() {
        switch (menuState) {
            case 0:
                if (mode == "" && selected == 5) {
                    return "strip_on_of+";
                }
                return "";
            case 20:
                // Steps the choice forward, wrapping past the count. Example: with three choices,
                // 2 goes to 0.
                optionStates[selected][1] = 1;
                optionStates[selected][0]++;
                if (optionStates[selected][0] >= optionStates[selected][2]) {
                    optionStates[selected][0] = 0;
                }
                entries[selected].selectedIndex = optionStates[selected][0];
                resolveConflicts();
                return "";
            case 30:
                imageLoader.scrollFrame(frameTiles, 1);
                imageLoader.scrollFrame(frameTiles, 1);
                imageLoader.scrollFrame(frameTiles, 1);
                // Pages forward by linesPerPage, stopping where the last page fills the view.
                if (textLines.length - linesPerPage > topIndex) {
                    topIndex += linesPerPage;
                    if (textLines.length - linesPerPage < topIndex) {
                        topIndex = (short) (textLines.length - linesPerPage);
                    }
                }
                return "";
            default:
                return "";
        }
    }

    public final void moveUp() {
        // The rule editor stops at entry 0 instead of wrapping, and pulls the window back one
        // entry when the selection moves above it.
        if (menuState == 20) {
            if (selected - 1 >= 0) {
                selected--;
            }
            if (selected < topIndex && topIndex > 0) {
                topIndex--;
            }
            return;
        }
        if (menuState == 30) {
            imageLoader.scrollFrame(frameTiles, -1);
            if (topIndex > 0) {
                topIndex -= pageStep;
                if (topIndex <= 0) {
                    topIndex = 0;
                }
            }
            return;
        }
        short shownCount = (short) (visibleCount < texts[menuState].length ? visibleCount : texts[menuState].length);
        // Wraps to the last item from the first selectable one, which is item 1 when item 0 is a
        // single-character caption; then moves back past hidden items.
        selected = (short) ((texts[menuState][0].length() == 1 ? selected == 1 : selected == 0) ? texts[menuState].length - 1 : selected - 1);
        while (texts[menuState][selected] == "!!!" && texts[menuState].length > selected) {
            selected--;
        }
        byte hiddenBefore = 0;
        for (byte index = 0; index < selected; index++) {
            if (texts[menuState][index] == "!!!") {
                hiddenBefore++;
            }
        }
        // On wrap, the window shows the last shownCount items. Example: six items, shownCount 4
        // and one hidden item before the selection give topIndex 6 - 4 - 1 = 1.
        if (selected == texts[menuState].length - 1) {
            topIndex = (short) (texts[menuState].length - shownCount - hiddenBefore);
        } else if (selected < topIndex) {
            topIndex = selected;
        }
        ensureVisible();
    }

    /**
     * Wraps with menuFont at spacing -1, or 0 for layout tier 4. This spacing stays in effect
     * until activate leaves state 30 and resets it.
     */
    private final String[] splitText(String text, short maxWidth) {
        menuFont.spacing = -1;
        if (game.layoutTier == 4) {
            menuFont.spacing = textFont.spacing = 0;
        }
        return Assets.textStore.wrapText(text, menuFont, maxWidth, true);
    }

    private void resetSlide() {
        slideOffset = 0;
    }

    /**
     * Clears save value 260, has the game reload its rules, reads the options again, and updates
     * the choice shown by entries 0 up to the second-to-last.
     */
    private final void resetRules() {
        Assets.saveData[260] = 0;
        game.loadRules();
        syncOptions(false);
        if (entries != null) {
            for (byte index = 0; index < entries.length - 1; index++) {
                byte state = optionStates[index][0];
                if (entries != null) {
                    entries[index].setSelectedIndex(state);
                }
            }
        }
    }

    // reads the rule options from the card table, or writes the changed ones back
    private final void syncOptions(boolean apply) {
        if (!apply) {
            // Reading allocates the table on first use and sets each item's choice from
            // cardAttributes, clears its changed flag and sets its choice count.
            if (optionStates == null) {
                optionStates = new byte[maxItems][3];
            }
            for (byte item = 0; item < optionStates.length; item++) {
                switch (item) {
                    case 0:
                        // Items 0 and 1 read the same cell with opposite mappings, so they start
                        // with different values, and a choice of 0 on item 0 writes the same
                        // pattern as 1 on item 1; resolveConflicts keeps them apart.
                        optionStates[item][0] = (byte) (game.cardAttributes[1][1] == 2 ? 0 : 1);
                        optionStates[item][1] = 0;
                        optionStates[item][2] = 2;
                        break;
                    case 1:
                        optionStates[item][0] = (byte) (game.cardAttributes[1][1] == 2 ? 1 : 0);
                        optionStates[item][1] = 0;
                        optionStates[item][2] = 2;
                        break;
                    case 2:
                        optionStates[item][0] = (byte) (game.cardAttributes[4][6] == 1 ? 0 : 1);
                        optionStates[item][1] = 0;
                        optionStates[item][2] = 2;
                        break;
                    case 3:
                        optionStates[item][0] = (byte) (game.cardAttributes[2][3] == 1 ? 1 : 0);
                        optionStates[item][1] = 0;
                        optionStates[item][2] = 2;
                        break;
                    case 4:
                        // Item 4 has three choices: 0 when row 3 column 9 is 1, otherwise 1 when
                        // column 3 is 1, otherwise 2.
                        optionStates[item][0] = (byte) (game.cardAttributes[3][9] == 1 ? 0 : game.cardAttributes[3][3] == 1 ? 1 : 2);
                        optionStates[item][1] = 0;
                        optionStates[item][2] = 3;
                        break;
                    case 5:
                        optionStates[item][0] = (byte) (game.ruleEnabled ? 0 : 1);
                        optionStates[item][1] = 0;
                        optionStates[item][2] = 2;
                        break;
                    case 6:
                        optionStates[item][0] = (byte) (game.cardAttributes[1][35] == 5 ? 1 : 0);
                        optionStates[item][1] = 0;
                        optionStates[item][2] = 2;
                        break;
                    case 7:
                        optionStates[item][0] = (byte) (game.cardAttributes[2][35] == 1 ? 1 : 0);
                        optionStates[item][1] = 0;
                        optionStates[item][2] = 2;
                        break;
                    case 8:
                        optionStates[item][0] = (byte) (game.cardAttributes[5][35] == 60 ? 1 : 0);
                        optionStates[item][1] = 0;
                        optionStates[item][2] = 2;
                        break;
                    case 9:
                        optionStates[item][0] = (byte) (game.cardAttributes[5][33] == 40 || game.cardAttributes[5][34] == 40 ? 1 : 0);
                        optionStates[item][1] = 0;
                        optionStates[item][2] = 2;
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // Writing only touches items whose changed flag is set. Afterward, each of them has its
        // choice set back to 0, either on its own branch or at the end of the loop body.
        for (byte item = 0; item < optionStates.length; item++) {
            if (optionStates[item][1] != 0) {
                switch (item) {
                    case 0:
                        // The same pattern is written to four column groups nine apart: columns 1,
                        // 10, 19 and 28, together with the column after each.
                        for (byte col = 1; col < 37; col += 9) {
                            if (optionStates[item][0] == 0) {
                                game.cardAttributes[1][col] = 2;
                                game.cardAttributes[2][col] = 1;
                                game.cardAttributes[1][col + 1] = 1;
                                game.cardAttributes[2][col + 1] = 0;
                            } else {
                                game.cardAttributes[1][col] = 1;
                                game.cardAttributes[2][col] = 0;
                                game.cardAttributes[1][col + 1] = 2;
                                game.cardAttributes[2][col + 1] = 1;
                            }
                        }
                        break;
                    case 1:
                        for (byte col = 1; col < 37; col += 9) {
                            if (optionStates[item][0] == 1) {
                                game.cardAttributes[1][col] = 2;
                                game.cardAttributes[2][col] = 1;
                                game.cardAttributes[1][col + 1] = 1;
                                game.cardAttributes[2][col + 1] = 0;
                            } else {
                                game.cardAttributes[1][col] = 1;
                                game.cardAttributes[2][col] = 0;
                                game.cardAttributes[1][col + 1] = 2;
                                game.cardAttributes[2][col + 1] = 1;
                            }
                        }
                        break;
                    case 2:
                        // Columns 6, 15, 24 and 33 and the next column swap roles; row 5 keeps the
                        // larger of the pair in the active column and puts 10 in the other, and
                        // row 6 likewise keeps the larger one and puts 0 in the other.
                        for (byte col = 6; col < 37; col += 9) {
                            if (optionStates[item][0] == 0) {
                                game.cardAttributes[4][col] = 1;
                                game.cardAttributes[4][col + 1] = 0;
                                game.cardAttributes[5][col] = (byte) Math.max(game.cardAttributes[5][col + 1], game.cardAttributes[5][col]);
                                game.cardAttributes[5][col + 1] = 10;
                                game.cardAttributes[6][col] = (byte) Math.max(game.cardAttributes[6][col + 1], game.cardAttributes[6][col]);
                                game.cardAttributes[6][col + 1] = 0;
                            } else {
                                game.cardAttributes[4][col] = 0;
                                game.cardAttributes[4][col + 1] = 1;
                                game.cardAttributes[5][col + 1] = (byte) Math.max(game.cardAttributes[5][col + 1], game.cardAttributes[5][col]);
                                game.cardAttributes[5][col] = 10;
                                game.cardAttributes[6][col + 1] = (byte) Math.max(game.cardAttributes[6][col + 1], game.cardAttributes[6][col]);
                                game.cardAttributes[6][col] = 0;
                            }
                        }
                        break;
                    case 3:
                        // Columns 3, 12, 21 and 30 and the columns six further on are set as a
                        // pair, with one of them set to 1.
                        for (byte col = 3; col < 37; col += 9) {
                            if (optionStates[item][0] == 0) {
                                game.cardAttributes[2][col] = 0;
                                game.cardAttributes[2][col + 6] = 1;
                            }
                            if (optionStates[item][0] == 1) {
                                game.cardAttributes[2][col] = 1;
                                game.cardAttributes[2][col + 6] = 0;
                            }
                        }
                        break;
                    case 4:
                        for (byte col = 3; col < 37; col += 9) {
                            if (optionStates[item][0] == 0) {
                                game.cardAttributes[3][col] = 0;
                                game.cardAttributes[3][col + 6] = 1;
                            }
                            if (optionStates[item][0] == 1) {
                                game.cardAttributes[3][col] = 1;
                                game.cardAttributes[3][col + 6] = 0;
                            }
                            if (optionStates[item][0] == 2) {
                                game.cardAttributes[3][col] = 0;
                                game.cardAttributes[3][col + 6] = 0;
                            }
                        }
                        break;
                    case 5:
                        if (optionStates[item][0] == 0) {
                            game.ruleEnabled = true;
                        } else {
                            game.ruleEnabled = false;
                        }
                        optionStates[item][0] = 0;
                        continue;
                    case 6:
                        if (optionStates[item][0] == 0) {
                            game.cardAttributes[1][35] = 0;
                        } else {
                            game.cardAttributes[1][35] = 5;
                        }
                        optionStates[item][0] = 0;
                        continue;
                    case 7:
                        if (optionStates[item][0] == 0) {
                            game.cardAttributes[2][35] = 0;
                        } else {
                            game.cardAttributes[2][35] = 1;
                        }
                        optionStates[item][0] = 0;
                        continue;
                    case 8:
                        if (optionStates[item][0] == 0) {
                            game.cardAttributes[5][35] = 10;
                        } else {
                            game.cardAttributes[5][35] = 60;
                        }
                        optionStates[item][0] = 0;
                        continue;
                    case 9:
                        // Item 9 raises whichever of columns 33 and 34 has the larger row 6 value:
                        // to 20 for choice 0, or to 40 otherwise. The other column gets 10 in row
                        // 5 and 0 in row 6.
                        if (optionStates[item][0] == 0) {
                            if (game.cardAttributes[6][33] > game.cardAttributes[6][34]) {
                                game.cardAttributes[5][33] = 20;
                                game.cardAttributes[6][33] = 20;
                                game.cardAttributes[5][34] = 10;
                                game.cardAttributes[6][34] = 0;
                            } else {
                                game.cardAttributes[5][33] = 10;
                                game.cardAttributes[6][33] = 0;
                                game.cardAttributes[5][34] = 20;
                                game.cardAttributes[6][34] = 20;
                            }
                        } else if (game.cardAttributes[6][33] > game.cardAttributes[6][34]) {
                            game.cardAttributes[5][33] = 40;
                            game.cardAttributes[6][33] = 40;
                            game.cardAttributes[5][34] = 10;
                            game.cardAttributes[6][34] = 0;
                        } else {
                            game.cardAttributes[5][33] = 10;
                            game.cardAttributes[6][33] = 0;
                            game.cardAttributes[5][34] = 40;
                            game.cardAttributes[6][34] = 40;
                        }
                        break;
                    default:
                        continue;
                }
                optionStates[item][0] = 0;
            }
        }
    }

    /**
     * Saving stores the current selection and topIndex under menuState. Restoring reads them back
     * for whatever menuState is set at the time, so callers switch state before restoring. States
     * at or beyond texts.length are skipped.
     */
    private void storePosition(boolean save) {
        if (menuState < texts.length) {
            if (save) {
                savedSelection[menuState] = (byte) selected;
                savedTop[menuState] = (byte) topIndex;
                return;
            }
            selected = savedSelection[menuState];
            topIndex = savedTop[menuState];
        }
    }

    /**
     * Marks the game for exit and shuts the engine down.
     */
    private final void quit() {
        game.exitRequested = true;
        Engine.shutdown();
    }

    /**
     * Passes game.label to platformRequest on the shared MIDlet instance and hides the game. It
     * returns false when the request is accepted and true when it throws, which is the case where
     * activate opens the text view instead.
     */
    private final boolean openPlatformUrl() {
        try {
            NET_Lizard.instance.platformRequest(game.label);
            game.visible = false;
            return false;
        } catch (Exception e) {
            return true;
        }
    }
}
