/*
 * Draws and drives the game's menus in two modes, one built from the game's main-menu texts and
 * one from its pause-menu texts. The `screen` field picks what is shown. Screen 20 is an options
 * list of MenuItem objects backed by `itemStates`. Screen 30 is a scrolling text page built by
 * `layoutText`. The other screens are rows taken from `menuItems`, where "!!!" hides a row. Each
 * frame the caller runs `paint`, which draws the current screen and turns touches into the game's
 * key flags. Key handling then calls `selectNext`, `selectPrevious`, `increase`, `decrease`,
 * `activate` and `getCommand`. `getCommand` switches screens, saving and restoring the selection
 * per screen, and returns a command string for the caller. `selectedIndex` and `topIndex` are
 * shared by all screens; on screen 30 `topIndex` counts text lines rather than entries.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
    /**
     * Animation array from `Renderer.createAnimation`, advanced once per `paint`. In the main-menu
     * mode its element 0 slides the panel horizontally, because the left edge is `indent +
     * screenWidth - viewport[0]`.
     */
    short[] viewport;

    /**
     * Bounces by one step per frame between -1 and half the game spacing plus one; `paint` adds 2
     * to it to get the pulse that pushes the selection markers outward.
     */
    private byte blinkPhase;
    /**
     * Oscillator created on the first `paint` and advanced on later frames; element 0 makes the up
     * and down arrows bob.
     */
    byte[] arrowPulse;
    /**
     * Heading drawn on screens 20 and 30 and inside one-character entries; it is also carried into
     * the confirm screens. It is cleared when those screens are left.
     */
    private String title;
    private boolean pulseUp;
    /**
     * When set, the next `paint` of screens 20 or 30, or of the main-menu list, repaints or dims
     * the whole screen once and then clears the flag.
     */
    boolean needsRedraw;
    private TextFont font;
    private TextFont titleFont;
    private Game game;
    /**
     * Static, so it is shared by every MenuScreen. The first instance sets it to font height plus
     * item padding, and later instances keep that value because the constructor only writes it
     * while it is zero.
     */
    static int rowHeight=0;


    /**
     * Pointer movement summed while dragging over the rows of a list screen; `paint` uses it up in
     * steps of one row height, moving the view one row per step.
     */
    int scrollDelta;

    /**
     * Vertical centre of the title: height/16 plus twice the spacing. For example, a height of 320
     * and a spacing of 4 give 20 + 8 = 28.
     */
    private short titleY;

    /**
     * Height available to option rows on screen 20: the screen height minus the first item's
     * vertical margin twice and one font height. `countVisibleItems` fits rows into it.
     */
    private short contentLimit;
    /**
     * Combined height of the leading option items that stay off screen when the list is scrolled
     * to its end; `paint` uses it as the scroll range of the scrollbar.
     */
    int visibleSpan=0;


    /**
     * Count of blank text lines reserved after each line that holds an inline-image marker.
     */
    short imageLines;
    private short height;
    private short fontHeight;

    /**
     * Lines of the screen-30 text after wrapping, blank-line padding for images, and removal of a
     * leading '-'. It is null outside screen 30, and `paint` draws nothing for screen 30 while it
     * is null.
     */
    private String[] wrappedLines;

    Image arrowUp;
    Image arrowDown;
    Image sideImage;

    /**
     * Vertical space between rows: a quarter of the font height, plus a full font height on touch
     * devices, plus one more when the font type is 4.
     */
    private short itemPadding;
    private short footerHeight;

    private short headerHeight;


    /**
     * Extra horizontal distance kept between a label and its markers.
     */
    private byte gap;
    /**
     * One triple per option item: [0] current choice, [1] changed flag, [2] number of choices.
     * `transferOptions` fills and reads it, and `increase`, `decrease` and `syncToggleItems` edit
     * it.
     */
    byte[][] itemStates;
    /**
     * Number of text lines that fit in one page of screen 30. Page-wise scrolling moves `topIndex`
     * by this amount.
     */
    private short pageSize;

    MenuItem[] items;
    /**
     * Number of option items; it sets the length of `items` and `itemStates`.
     */
    byte itemCount;
    /**
     * Number of list rows shown at once. It is first the count of non-hidden entries, then capped
     * by the space the constructor finds on screen.
     */
    private short visibleCount;


    public String mode;
    String fileName;


    /**
     * Renderer taken from the game; it creates and advances the animations, springs, oscillators
     * and the text box.
     */
    Renderer renderer;
    Image[] backgroundImages;
    /**
     * Layout array from `Renderer.createTextBox`, rebuilt by each `layoutText` and scrolled by the
     * selection methods on screen 30.
     */
    short[][] textBox;

    /**
     * Value of `topIndex` when the current `scrollOffset` spring was built. When the two differ,
     * `paint` rebuilds the spring so the drawn position does not jump.
     */
    int anchorIndex;


    /**
     * Spring array for screen 20 whose element 0 is a pixel offset added to every row's y. It is
     * created on the first frame of that screen and rebuilt to ease back to 0 after a drag or a
     * change of `topIndex`.
     */
    short[] scrollOffset;
    /**
     * Per-screen memory of `topIndex` and `selectedIndex`, indexed by screen number and sized to
     * the number of text groups. `saveOrRestoreSelection` reads and writes it.
     */
    byte[] savedTopIndex;
    byte[] savedSelection;
    /**
     * Entry and screen a confirm screen was opened from. `getCommand` compares them to decide
     * which command a confirmation returns.
     */
    byte previousItem;
    byte previousScreen;
    private short scrollbarWidth;
    private short topIndex;
    private short scrollStep;
    short selectedIndex;
    private String[][] menuItems;
    /**
     * Side of the last tap on a row in this frame: -1 for the left half of the screen, 1 for the
     * right half, 0 for none. `paint` clears it every frame, and `getCommand` reads it to add - or
     * + to the strip commands.
     */
    int tapSide;
    /**
     * Pointer y from the previous frame of a drag on screen 20, or -1 when no drag is in progress.
     */
    int lastPointerY;
    /**
     * Drag distance on screen 20 not yet turned into a change of `topIndex`.
     */
    int dragRemainder;
    /**
     * Y centre of the selected row as last drawn. While dragging, comparing the pointer with it
     * decides whether a step selects the next or the previous entry.
     */
    short selectedCenterY;
    /**
     * Current screen number. The code handles 0, 1, 2, 3, 4, 7, 16, 20 and 30: 20 is the option
     * list, 30 the text page, and the rest are rows of `menuItems`.
     */
    public short screen;

    /**
     * Horizontal inset of the text box: the spacing plus the width of a measured string, which is
     * halved unless the font type is 1.
     */
    private short margin;
    private short width;
    /**
     * Panel width: the full width in the main-menu mode and half the screen width in the pause
     * mode.
     */
    private short itemWidth;

    short indent;
    /**
     * Pointer y from the previous frame of a drag on a list screen, or -1 when no drag is in
     * progress.
     */
    int pointerAnchor;
    /**
     * Top and bottom of the panel of list rows. In the main-menu mode they centre the panel
     * vertically; in the pause mode the panel starts at 0 and ends at `contentEnd`.
     */
    short listTop;
    short listBottom;

    /**
     * Offset added to every row's x and y. `paint` shrinks it by `scrollAnimStep` each frame until
     * it reaches 0, and `resetScrollAnim` sets it to 0 at once.
     */
    private short scrollAnim;
    private short scrollAnimStep;
    /**
     * Number of items scrolled across while the spring is still moving. `paint` draws that many
     * items above `topIndex` so rows leaving the view stay visible until the offset settles.
     */
    int scrolledItems;


    /**
     * The order of steps matters. `initFields` sets defaults first. The fonts must exist before
     * `buildItems`, which changes their character spacing. `width` must be set before
     * `buildItems`, which derives `itemWidth` from it. `itemWidth` must exist before the side
     * image choice reads it.
     */
    public MenuScreen(short width, short screenHeight, String mode, Game game) {
        initFields();
        this.mode = mode;
        this.game = game;
        this.renderer = game.renderer;


        // Puts the game into the UI state this screen runs under.
        game.uiState = 5;

        this.viewport = Renderer.createAnimation(0, game.spacing, width, 5, 0, game.spacing+game.spacing+game.spacing, 200);


        this.titleFont = game.defaultFont;
        // With font type 1, a separate font is loaded only when both resource probes report a
        // positive size. In every other case both fields share the game's default font.
        if (game.fontType==1) {
            if (Resources.instance.probeResourceSize("")>0 && Resources.instance.probeResourceSize("")>0 ) {
                this.font = TextFont.load("2","2");
                titleFont = this.font;
            } else {
                this.font = titleFont;
            }
        } else {
            this.font = titleFont;
        }

        this.width = width;
        this.height = screenHeight;

        buildItems();
        // Only the main-menu mode loads a side image, picking one of two files at random. Load
        // errors and out-of-memory errors are ignored, which leaves `sideImage` null.
        if (this.mode == "") {
            try {
                try {
                    // 50%
                    if (game.random((byte) 100) < 50) {
                        this.indent = (short) (game.screenWidth - itemWidth);
                        this.sideImage = Resources.loadImageWithFallback("/l2.png");
                    } else {
                        this.indent = 0;
                        this.sideImage = Resources.loadImageWithFallback("/r0.png");
                    }
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError error) {
            }
        }

        System.gc();
        try {
            // Arrow images are needed further down, because the header and footer heights are
            // taken from the up-arrow's height. Load errors are ignored here.
            this.arrowUp = Resources.loadImage("/a1.png");
            this.arrowDown = Resources.loadImage("/a2.png");
        } catch (Exception e) {
        }

        // One saved slot per text group, so a screen number at or above the group count is never
        // saved (see `saveOrRestoreSelection`).
        this.savedSelection = new byte[this.menuItems.length];
        this.savedTopIndex = new byte[this.menuItems.length];

        int labelWidth=game.fontType == 1 ? this.font.stringWidth("") : this.font.stringWidth("") >> 1;
        this.margin = (short) (game.spacing + labelWidth);


        this.titleY = (short) ((this.height >> 4) + (game.spacing << 1));
        // Entry 0 is selected in the main-menu mode and entry 1 in the pause mode.
        this.selectedIndex = 1;
        if (this.mode == "") {
            this.selectedIndex = 0;
        }
        this.screen = 0;


        this.topIndex = 0;

        this.fontHeight = (short) this.font.getHeight();


        // Counts the non-hidden entries of the first screen's group: group 0 in the main-menu mode
        // and group 1 in the pause mode. For example, six entries with one "!!!" give 5.
        if ( this.mode=="")
        {
            this.indent = 0;
            visibleCount = (short) this.menuItems[0].length;
            for(byte i=0;i<this.menuItems[0].length;++i)
            {
                if (this.menuItems[0][i]=="!!!")visibleCount--;
            }
        } else {
            visibleCount = (short) this.menuItems[1].length;
            for(byte i=0;i<this.menuItems[1].length;++i)
            {
                if (this.menuItems[1][i]=="!!!")visibleCount--;
            }
        }
        // Example: a 12-pixel font on a touch device with font type other than 4 gives 3 + 12 = 15
        // pixels of padding.
        this.itemPadding = (short) ((this.font.getHeight() >> 2) + (Game.touchEnabled ? this.font.getHeight() : 0) + ((game.fontType == 4 ? this.font.getHeight() : 0)));
        // Header and footer each reserve the up-arrow's height plus twice the spacing, leaving
        // room for the arrows drawn there.
        this.headerHeight = (short) (this.arrowUp.getHeight() + (game.spacing << 1));
        this.footerHeight = (short) (this.arrowUp.getHeight() + (game.spacing << 1));
        // Only the first instance sets the shared row height, so later menus reuse its value even
        // with another font.
        if(rowHeight == 0) {
            rowHeight = this.fontHeight + this.itemPadding;
        }
        this.scrollAnim = 0;
        this.scrollAnimStep = 20;
        this.gap = 1;
        this.listTop = 0;
        this.listBottom = this.height;




        if (this.mode == "") {
            // Caps the row count by the free height below the header and two footers, scaled by
            // the reciprocal table for one row. Above 3 rows, a quarter and an eighth (both
            // rounded down) are removed, but no fewer than 3 remain. For example, 8 becomes 8 - 2
            // - 1 = 5, and 4 becomes 3.
            this.visibleCount = (short) Math.min(this.visibleCount, ((game.screenHeight - this.headerHeight) - (this.footerHeight << 1)) * Game.reciprocals[this.itemPadding + this.fontHeight] >> 16);
            if (this.visibleCount > 3) {
                this.visibleCount = (short) Math.max(3, this.visibleCount - (this.visibleCount >> 2)-(this.visibleCount >> 3));
            }

            this.needsRedraw = true;
            // Centres the panel. For example, with a height of 320, 5 rows of 27 pixels, and a
            // header and footer of 30 each, (320 - 195) / 2 gives `listTop` = 62 and `listBottom`
            // = 258.
            this.listTop = (short) ((this.height - ((this.visibleCount * (this.fontHeight + this.itemPadding)) + (this.headerHeight+this.footerHeight))) >> 1);
            this.listBottom = (short) (this.height - this.listTop);
        } else {
            // The pause mode sizes header and footer from a sprite height plus padding. It drops
            // the game's menu background and loads the logo only once. If the logo fails to load,
            // the game is stopped and the constructor returns before the remaining fields are set.
            this.headerHeight = (short) (game.spriteSizes[3][12] + this.itemPadding);
            this.footerHeight = this.headerHeight;
            game.menuBackground = null;
            if (game.menuLogo == null) {
                try {
                    game.menuLogo = Resources.loadImage("/nl.png");
                } catch (Exception e) {
                    game.running = false;
                    return;
                }
            }
            game.initMenuGraphics();
            // The pause mode also leaves room for the logo and one shared row height. The panel
            // then runs from 0 to `contentEnd`, the total height of its rows plus header and
            // footer.
            this.visibleCount = (short) Math.min(this.visibleCount, (((game.screenHeight - this.headerHeight) - this.footerHeight) - game.menuLogo.getHeight()-rowHeight) * Game.reciprocals[this.itemPadding + this.fontHeight] >> 16);
            this.contentEnd = (short) ((this.visibleCount * (this.fontHeight + this.itemPadding)) + (this.headerHeight+this.footerHeight));
            this.listBottom = this.contentEnd;
        }
        this.scrollStep = 1;
        if (this.mode == "") {
            this.selectedIndex = 0;
        }
    }

    /**
     * Field defaults applied before anything else in the constructor. `itemCount` = 10 fixes the
     * size of the option arrays, and -1 in the pointer fields means no drag is in progress.
     */
    private void initFields() {
        this.pulseUp = false;
        this.blinkPhase = 1;
        this.scrollStep = 1;
        this.itemCount = 10;
        this.indent = 0;
        this.needsRedraw = false;
        this.backgroundImages = null;
        this.textBox = null;
        this.previousScreen = 0;
        this.tapSide = 0;
        this.previousItem = 0;
        this.pointerAnchor = -1;
        this.scrolledItems = 0;
        this.scrollDelta = 0;
        this.selectedCenterY = 0;
        this.scrollOffset = null;
        anchorIndex = 0;
        lastPointerY = -1;
        dragRemainder = 0;
        arrowPulse = null;
    }

    /**
     * Bottom of the panel content. It is set in the pause mode, and in the main-mode sub-screens
     * `paint` sets it to the height of the visible rows.
     */
    private short contentEnd;


    /**
     * Keeps options 0 and 1, and options 3 and 4, as pairs whose choices differ. When the item
     * just changed now equals its partner, the partner is flipped between 0 and 1, its MenuItem is
     * updated and it is marked changed, so `transferOptions(true)` writes it too. For example, if
     * selected 1 is set to 1 while item 0 is 1, item 0 becomes 0. When item 4 is selected, item 3
     * is marked changed even if no flip was needed.
     */
    private void syncToggleItems() {
        if (this.selectedIndex == 1 && this.itemStates[0][0] == this.itemStates[1][0]) {
            if (this.itemStates[0][0] == 0) {
                this.itemStates[0][0] = 1;
            } else if (this.itemStates[0][0] == 1) {
                this.itemStates[0][0] = 0;
            }
            this.items[0].selected = this.itemStates[0][0];
            this.itemStates[0][1] = 1;
        }
        if (this.selectedIndex == 0 && this.itemStates[1][0] == this.itemStates[0][0]) {
            if (this.itemStates[1][0] == 0) {
                this.itemStates[1][0] = 1;
            } else if (this.itemStates[1][0] == 1) {
                this.itemStates[1][0] = 0;
            }
            this.items[1].selected = this.itemStates[1][0];
            this.itemStates[1][1] = 1;
        }
        if (this.selectedIndex == 3 && this.itemStates[4][0] == this.itemStates[3][0]) {
            if (this.itemStates[4][0] == 0) {
                this.itemStates[4][0] = 1;
            } else if (this.itemStates[4][0] == 1) {
                this.itemStates[4][0] = 0;
            }
            this.items[4].selected = this.itemStates[4][0];
            this.itemStates[4][1] = 1;
        } else if (this.selectedIndex == 4) {
            if (this.itemStates[3][0] == this.itemStates[4][0]) {
                if (this.itemStates[3][0] == 0) {
                    this.itemStates[3][0] = 1;
                } else if (this.itemStates[3][0] == 1) {
                    this.itemStates[3][0] = 0;
                }
                this.items[3].selected = this.itemStates[3][0];
            }
            this.itemStates[3][1] = 1;
        }
    }


    public final String[] getWrappedLines() {
        return this.wrappedLines;
    }



    /**
     * Copies every text group row by row, so marking entries hidden below writes only to this
     * screen's arrays and not to the game's tables. It also sets character spacing and the panel
     * width.
     */
    private final void buildItems() {
        String[][] source = this.mode == "" ? this.game.mainMenuTexts : this.game.pauseMenuTexts;
        this.menuItems = new String[source.length][];
        int i = 0;
        while (i < source.length) {
            this.menuItems[i] = new String[source[i].length];
            int j = 0;
            while (j < source[i].length) {
                this.menuItems[i][j] = source[i][j];
                j++;
            }
            i++;
        }


        // The main-menu mode hides entry 3 of group 2 and hides entries of group 1 according to
        // the game's flags and a saved data byte. Every list method then skips these entries.
        if (mode == "") {
            // "!!!" marks a hidden entry
            this.menuItems[2][3] = "!!!";
            if (!Game.bonusEntryEnabled) {
                this.menuItems[1][4] = "!!!";
            }
            if (!this.game.extraEntryEnabled) {
                this.menuItems[1][2] = "!!!";
            }
            if (Resources.data[16] != 31 || this.game.continueDisabled) {
                menuItems[1][1] = "!!!";
            }
            if (!this.game.linkEntryEnabled) {
                this.menuItems[1][3] = "!!!";
            }
        }

        // Both fonts get spacing 0, or -1 with font type 1; the spacing set here lasts until
        // `wrapText` or the exit from screen 30 changes it.
        font.charSpacing = 0;
        titleFont.charSpacing = 0;
        if (this.game.fontType == 4) {
            titleFont.charSpacing = 0;
            font.charSpacing = 0;
        }
        if (game.fontType == 1) {
            titleFont.charSpacing = -1;
            font.charSpacing = -1;
        }


        // The main-menu mode uses the full width for the panel; the pause mode uses half the
        // screen width.
        this.itemWidth = this.width;
        if (this.mode != "") {
            this.itemWidth = (short) (this.game.screenWidth >> 1);
        }
    }


    /**
     * First loads `itemStates` from the game settings, then builds ten MenuItems from the option
     * texts and current choices. Items 0–5 use kind 1 with no icons. Items 6–8 use kind 2 with
     * icon 35. Item 9 uses icon 33 or 34, depending on the choice of item 2. After that it
     * measures the space needed to scroll the list.
     */
    private final void createItems() {
        transferOptions(false);
        String[][] texts = this.game.optionTexts;
        this.items = new MenuItem[this.itemCount];
        byte index = 0;
        while (index < this.items.length) {
            switch (index) {
                case 0:
                    items[index] = new MenuItem((byte) (index + 1), (byte) 1, new int[0][], texts[index][0], this.itemStates[index][0], this.game);
                    break;
                case 1:
                    items[index] = new MenuItem((byte) (index + 1), (byte) 1, new int[0][], texts[index][0], this.itemStates[index][0], this.game);
                    break;
                case 2:
                    items[index] = new MenuItem((byte) (index + 1), (byte) 1, new int[0][], texts[index][0], this.itemStates[index][0], this.game);
                    break;
                case 3:
                    items[index] = new MenuItem((byte) (index + 1), (byte) 1, new int[0][], texts[index][0], this.itemStates[index][0], this.game);
                    break;
                case 4:
                    items[index] = new MenuItem((byte) (index + 1), (byte) 1, new int[0][], texts[index][0], this.itemStates[index][0], this.game);
                    break;
                case 5:
                    items[index] = new MenuItem((byte) (index + 1), (byte) 1, new int[0][], texts[index][0], this.itemStates[index][0], this.game);
                    break;
                case 6:
                    items[index] = new MenuItem((byte) (index + 1), (byte) 2, new int[][]{new int[]{35}},texts[index][0], this.itemStates[index][0], this.game);
                    break;
                case 7:
                    items[index] = new MenuItem((byte) (index + 1), (byte) 2, new int[][]{new int[]{35}},texts[index][0], this.itemStates[index][0], this.game);
                    break;
                case 8:
                    items[index] = new MenuItem((byte) (index + 1), (byte) 2, new int[][]{new int[]{35}},texts[index][0], this.itemStates[index][0], this.game);
                    break;
                case 9:
                    int iconId=this.itemStates[2][0] == (byte) 0?33:34;
                    items[index] = new MenuItem((byte) (index + 1),(byte)  2, new int[][]{new int[]{iconId}} , texts[index][0], this.itemStates[index][0], this.game);
                    break;
            }
            index = (byte) (index + 1);
        }
        // Walks the items from last to first, subtracting heights from the free space while it
        // lasts, and adds each item that no longer fits to `visibleSpan`, including the one that
        // made the space negative. For example, with a limit of 100 and five items of 30, items 4,
        // 3 and 2 fit with 10 left, and items 1 and 0 give a span of 60.
        this.scrollbarWidth = this.game.spriteSizes[2][6];
        this.contentLimit = (short) ((this.height - this.items[0].verticalMargin) - (this.items[0].verticalMargin + this.font.getHeight()));
        short remaining = this.contentLimit;
        this.visibleSpan = 0;
        int i = this.items.length - 1;
        while (i >= 0) {
            if (remaining >= 0) {
                remaining -= this.items[i].blockHeight;
            }
            if (remaining < 0) {
                this.visibleSpan += this.items[i].blockHeight;
            }
            i--;
        }
    }


    /**
     * Reads the text named by `fileName`, wraps it to the page width and reserves blank lines
     * under lines with inline images. It then sizes a page and builds the text box for screen 30.
     * It must run before `screen` becomes 30, because `paint` skips drawing while `wrappedLines`
     * is null.
     */
    private final void layoutText() {
        String text = Resources.instance.readText(this.fileName);
        if (this.fileName =="") {
            text = text + this.game.linkUrl;
        }

        // Leaves three margins of horizontal room: one on each side plus one more.
        int textWidth=(width - margin * 3);

        String[] lines = wrapText(text, (short) textWidth );
        // number of lines an inline image occupies
        this.imageLines = (short) (this.game.inlineImageHeight * Game.reciprocals[this.titleFont.getHeight()] >> 16);
        // Counts image markers: a line needs extra space only when '<' appears with at least two
        // characters after it, and only its first such '<' counts. The loop limit is recomputed
        // each pass from the current line's length.
        short extraLines = 0;
        short j = 0;
        while (j < lines.length) {
            short k = 0;
            int i = lines[j].length() - 3;
            for (; k <= i; i = lines[j].length() - 3) {
                if (lines[j].charAt(k) == '<') {
                    extraLines = (short) (extraLines + this.imageLines);
                    break;
                }
                k++;
            }
            j++;
        }
        this.wrappedLines = new String[(lines.length + extraLines)];

        // Copies the lines and puts `imageLines` empty strings after each marked line, with
        // `offset` shifting later lines down. For example, with `imageLines` 2, [A, "B<01", C]
        // becomes [A, "B<01", "", "", C].
        short offset = 0;
        short line = 0;
        while (line < lines.length) {
            this.wrappedLines[(line + offset)] = new String(lines[line]);
            short pos = 0;
            int lastPos = lines[line].length() - 3;
            for (; pos <= lastPos; lastPos = lines[line].length() - 3) {
                if (lines[line].charAt(pos) == '<') {
                    short blank = 1;
                    while (blank <= this.imageLines) {
                        this.wrappedLines[(line + blank + offset)] = "";
                        blank = (short) (blank + 1);
                    }
                    offset = (short) (offset + this.imageLines);
                    break;
                } else {
                    pos = (short) (pos + 1);
                }
            }
            line = (short) (line + 1);
        }
        short index = 0;
        // The existing strip of a leading '-' rebuilds the line one character at a time, dropping
        // only the first character.
        while (index < this.wrappedLines.length) {
            // strip a leading '-'
            if (this.wrappedLines[index].length() > 0 && this.wrappedLines[index].charAt(0) == '-') {
                String stripped = "";
                int k = 1;
                for (; k < this.wrappedLines[index].length(); k++) {
                    stripped = (stripped + "") + this.wrappedLines[index].charAt(k);
                }
                this.wrappedLines[index] = stripped;
            }
            index = (short) (index + 1);
        }
        // Height between the two title bands, minus one title line (or two when the width is at
        // least 170), scaled by the title-font reciprocal. For example, a height of 320, `titleY`
        // 28 and a 16-pixel font give 320 - 56 - 32 = 232 pixels to divide into lines.
        this.pageSize = (short) ((((this.height - (this.titleY << 1)) - (this.titleFont.getHeight() * (this.width < 170 ? 1 : 2))) * Game.reciprocals[this.titleFont.getHeight()]) >> 16);
        this.scrollbarWidth = this.game.spriteSizes[2][6];
        // The text area starts under the title lines and ends above a footer as tall as a sprite
        // plus twice the spacing.
        short textTop = (short) (this.titleY + (this.titleFont.getHeight() * (this.width < 170 ? 1 : 2)));
        short textBottom = (short) (this.game.screenHeight - (this.game.spriteSizes[3][17] + (this.game.spacing << 1)));
        // The three frame images are loaded on the first layout and kept for later visits to
        // screen 30.
        if (this.backgroundImages == null) {
            this.backgroundImages = new Image[3];
            int i = 0;
            while (i < this.backgroundImages.length) {

                this.backgroundImages[i] = this.renderer.loadImage("" + i + ".png", false);
                ++i;
            }
        }

        this.textBox = this.renderer.createTextBox(this.margin, textTop, this.game.screenWidth - (this.margin << 1), textBottom - textTop, rowHeight, this.titleFont, this.backgroundImages[0], this.backgroundImages[1], this.backgroundImages[2], 0, 0, true, false, true);
    }

    /**
     * Counts how many consecutive items starting at `topIndex` fit in `contentLimit`. For example,
     * with a limit of 100 and items of 30, it returns 3, since a fourth would need 120. It returns
     * 0 when the first item alone is too tall.
     */
    private final byte countVisibleItems() {
        byte visible = 0;
        short usedHeight = 0;
        while (((this.topIndex + visible) < this.items.length) && (this.items[(this.topIndex + visible)].blockHeight + usedHeight) <= this.contentLimit) {
            usedHeight = (short) (usedHeight + this.items[this.topIndex + visible].blockHeight);
            visible = (byte) (visible + 1);
        }
        return visible;
    }


    /**
     * Draws one frame of the current screen and reads touches into the game's key flags. Screen 20
     * draws MenuItems on a spring, screen 30 draws the text box, and the other screens draw rows
     * from `menuItems` with value texts and markers. It also corrects `selectedIndex` and
     * `topIndex` as it goes, so it must run each frame before key handling.
     */
    public final void paint(Graphics g) {
        if (this.arrowPulse == null) {
            this.arrowPulse = this.renderer.createOscillator(0, this.game.spacing, 1, 1, false, 1, 100);
        } else {
            Renderer.updateOscillator(this.arrowPulse);
        }


        // A hidden entry under the selection moves it forward by one per frame, wrapping to 0, so
        // several hidden entries in a row take several frames. Screens 20 and 30 are left out
        // because they do not select from `menuItems`.
        if (this.screen != 20 && this.screen != 30 && this.menuItems[this.screen][this.selectedIndex].equals("!!!")) {
            this.selectedIndex = (short) (this.selectedIndex + 1);
            if (this.selectedIndex >= this.menuItems[this.screen].length) {
                this.selectedIndex = 0;
            }
        }


        // Cleared each frame so that only a tap in this frame can set a side for `getCommand`.
        this.tapSide = 0;
        if (this.topIndex <= 0) {
            this.topIndex = 0;
        }
        Renderer.updateAnimation(this.viewport);

        // In the main-menu mode the panel slides with the viewport animation. For example, a
        // screen width of 240 and `viewport[0]` of 200 shift it 40 pixels right.
        int left = this.indent + (this.mode.equals("") ? this.game.screenWidth - this.viewport[0] : 0);



        if (rowHeight<=0)rowHeight =this.font.getHeight();


        // The header height may grow for this frame only: in main-mode sub-screens it becomes the
        // space left over by the screen's rows, but never less than before. The original value is
        // put back at the end of `paint`.
        short savedHeaderHeight = headerHeight;
        if (this.mode == "" && this.screen > 0) {
            this.headerHeight = (short) (this.contentEnd - ((this.menuItems[this.screen].length * (this.fontHeight + this.itemPadding)) + (this.headerHeight + this.footerHeight)));
            this.contentEnd = (short) (this.visibleCount * (this.fontHeight + this.itemPadding));
            if (this.headerHeight < savedHeaderHeight) {
                this.headerHeight = savedHeaderHeight;
            }
        }


        // blinking offset of the selection markers
        if (this.blinkPhase < 0 || this.blinkPhase > game.spacing >> 1) {
            // Example with a spacing of 4: the phase runs 1, 0, -1, then turns and climbs 0, 1, 2,
            // 3, then turns again, so the pulse stays between 1 and 5.
            this.pulseUp = !this.pulseUp;
        }
        if (this.pulseUp) {
            this.blinkPhase = (byte) (this.blinkPhase + 1);
        } else {
            this.blinkPhase = (byte) (this.blinkPhase - 1);
        }
        byte pulse = (byte) (this.blinkPhase + 2);

        // Screen 20, the option list: spring-based scrolling, drag handling, touch zones and a
        // scrollbar.
        if (this.screen == 20) {

            if (this.needsRedraw) {
                this.needsRedraw = false;

                g.setClip(0, 0, this.width, this.height);
                g.setColor(23, 97, 10);
                g.fillRect(0, 0, width, height);
            }

            // The framed panel stops one pixel short of the scrollbar column.
            game.drawFramedPanel((short) 0, (short) 0, (short) (this.width-game.spriteSizes[2][6]-1), this.height, (byte) 1, g);




            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            // The title is centred over the area left of the scrollbar. Screens narrower than 170
            // pixels draw it half a font height from the top instead of at `titleY`.
            this.titleFont.drawString(g, this.title, ((this.width - this.game.getScrollbarWidth()) >> 1) - (this.titleFont.stringWidth(this.title) >> 1), game.screenWidth < 170 ? this.titleFont.getHeight()>>1: this.titleY - (this.titleFont.getHeight() >> 1), 20);
            // The first frame on this screen creates a resting spring and records the current top
            // item. Drags are only read from the next frame on.
            if (this.scrollOffset == null) {
                this.anchorIndex = this.topIndex;
                this.scrollOffset = this.renderer.createSpring(0, 0,  (game.spacing ));

            }



            else {
                // While the pointer drags in the list (the right column one row wide is left out),
                // the offset follows the pointer. The remainder collects the movement. When a
                // downward drag leaves the remainder negative, earlier items are brought back one
                // at a time, and each item's height is subtracted from the offset so the rows stay
                // in place on screen.
                if (Game.isDraggedIn(0, 0, game.screenWidth - rowHeight, game.screenHeight)) {
                    if (this.lastPointerY >= 0) {
                        int swipeDelta = this.lastPointerY - Game.pointerY;
                        this.dragRemainder += swipeDelta;
                        this.scrollOffset[0] = (short) (this.scrollOffset[0] - swipeDelta);


                        while (this.dragRemainder < 0 && this.topIndex > 0 && this.anchorIndex > 0) {
                            short itemHeight = this.items[this.topIndex - 1].blockHeight;
                            this.topIndex = (short) (this.topIndex - 1);
                            this.anchorIndex--;
                            this.dragRemainder += itemHeight;
                            this.scrollOffset[0] = (short) (this.scrollOffset[0] - itemHeight);
                        }
                    }
                    this.lastPointerY = Game.pointerY;
                } else {
                    this.lastPointerY = -1;
                    if (this.anchorIndex != this.topIndex || (Renderer.isAnimating(this.scrollOffset) && this.scrollOffset[0] != 0 && !Game.isDraggedIn(0, 0, game.screenWidth, game.screenHeight))) {
                        int accumulated = this.scrollOffset[0];
                        // Turns the offset into whole items. A negative offset moves `topIndex`
                        // down past items that are fully above the view, as long as more items
                        // remain below. A positive offset moves it up while a whole item fits in
                        // the offset.
                        if (this.topIndex == this.anchorIndex) {
                            if (accumulated < 0) {
                                while (this.topIndex + countVisibleItems() < this.items.length && this.items[this.topIndex].blockHeight + accumulated <= 0) {
                                    accumulated += this.items[this.topIndex].blockHeight;
                                    this.topIndex = (short) (this.topIndex + 1);
                                    if (this.anchorIndex < this.items.length) {
                                        this.anchorIndex++;
                                    }
                                }
                            } else if (accumulated > 0) {
                                while (this.topIndex > 0 && accumulated - this.items[this.topIndex - 1].blockHeight >= 0) {
                                    this.topIndex = (short) (this.topIndex - 1);
                                    accumulated -= this.items[this.topIndex].blockHeight;
                                    if (this.anchorIndex > 0) {
                                        this.anchorIndex--;
                                    }
                                }
                            }
                        }
                        // Keeps the selection in view: one step up when it is above the top, and
                        // as many steps down as needed when it lies past the visible rows.
                        if (this.selectedIndex < this.topIndex && this.topIndex > 0) {
                            this.topIndex = (short) (this.topIndex - 1);
                            accumulated -= this.items[this.topIndex].blockHeight;
                            if (this.anchorIndex > 0) {
                                this.anchorIndex--;
                            }
                        }
                        while (this.selectedIndex >= this.topIndex + countVisibleItems()) {
                            this.scrolledItems++;
                            accumulated += this.items[this.topIndex].blockHeight;
                            this.topIndex = (short) (this.topIndex + 1);
                            if (this.anchorIndex < this.items.length) {
                                this.anchorIndex++;
                            }
                        }
                        // Adds the heights of the items between the old and new top so the new
                        // spring starts where the rows appear now and eases to 0. For example, an
                        // anchor of 2 and a top of 4 add the heights of items 2 and 3.
                        int from = Math.min(this.anchorIndex, this.topIndex);
                        int to = Math.max(this.anchorIndex, this.topIndex);
                        int direction = this.anchorIndex < this.topIndex ? 1 : -1;
                        for (int j = from; j < to; ++j) {
                            if (j < this.items.length && this.items[j] != null) {
                                this.scrolledItems++;
                                accumulated += this.items[j].blockHeight * direction;
                            }
                        }

                        this.scrollOffset = this.renderer.createSpring(accumulated, 0, game.spacing);
                        this.anchorIndex = this.topIndex;
                        Renderer.updateAnimation(this.scrollOffset);
                        this.dragRemainder = 0;
                    } else {
                        Renderer.updateAnimation(this.scrollOffset);
                    }
                }
            }
            // When the spring comes to rest, there are no rows leaving the view left to draw.
            if (this.scrollOffset[0] == 0) {
                this.scrolledItems = 0;
            }
            byte row = 0;
            // Rows start below the first item's margin and one title line; screens narrower than
            // 170 pixels start two title lines down.
            short startY = (short) (this.items[0].verticalMargin + this.titleFont.getHeight());
            if (this.game.screenWidth < 170) {
                startY = (short) (this.titleFont.getHeight() << 1);
            }

            // Clip band shared with MenuItem through static fields, so each item clips itself
            // between the title area and the bottom button bar.
            MenuItem.clipTop = startY - (game.spacing >> 1);
            MenuItem.clipHeight = (game.screenHeight-(game.spriteSizes[3][18] + (game.spacing )) - MenuItem.clipTop);
            int viewBottom = MenuItem.clipTop + MenuItem.clipHeight;
            int listHeight = game.screenHeight - rowHeight - MenuItem.clipTop;
            // While the spring moves, drawing starts up to `scrolledItems` items above `topIndex`,
            // so rows sliding out stay visible. For example, with `topIndex` 5 and 2 scrolled
            // items, drawing starts at item 3, two item heights higher, with row -2.
            if (this.scrolledItems != 0) {
                int startIdx = Math.max(this.topIndex - this.scrolledItems, 0);
                this.scrolledItems = 0;

                while (startIdx < this.topIndex) {
                    startY = (short) (startY - this.items[startIdx].blockHeight);
                    this.scrolledItems++;

                    startIdx++;
                }
                row = (byte) (-this.scrolledItems);

            }
            g.setClip(0, this.headerHeight, this.game.screenWidth, (this.game.screenHeight - this.footerHeight) - this.headerHeight);
            while (this.topIndex + row < this.items.length) {
                // Each item returns the height it drew; a height of 0 ends the loop.
                short drawnHeight = this.items[this.topIndex + row].draw(g, this.topIndex + row == this.selectedIndex, (short) (startY + this.scrollOffset[0]), (short) viewBottom);
                if (Game.touchEnabled) {


                    short itemHeight = this.items[this.topIndex + row].blockHeight;

                    // Pressing an unselected row moves the selection to it; tapping the row that
                    // is already selected acts as the select key.
                    if (this.selectedIndex != this.topIndex + row && Game.isPressedInClipped(0, (startY + this.scrollOffset[0]), this.game.screenWidth - rowHeight, itemHeight, 0, MenuItem.clipTop, this.game.screenWidth - rowHeight, listHeight)) {
                        this.selectedIndex = (short) (this.topIndex + row);
                    }
                    if (this.selectedIndex == this.topIndex + row && Game.isTappedInClipped(0, (startY + this.scrollOffset[0]), this.game.screenWidth - rowHeight, itemHeight, 0, MenuItem.clipTop, this.game.screenWidth - rowHeight, listHeight)) {
                        this.game.selectKeyPressed = (byte) 1;
                    }
                }
                startY = (short) (startY + drawnHeight);
                if (drawnHeight == 0) {
                    break;
                }
                row = (byte) (row + 1);
            }
            // Touch zones around the list: above it acts as the up key; below it, the left corner
            // is select, the right corner is back, and the middle is down.
            if (Game.touchEnabled) {
                if (Game.isTapped(0, 0, this.game.screenWidth - rowHeight, MenuItem.clipTop)) {
                    this.game.upKeyPressed = (byte) 1;
                }
                int barTop = MenuItem.clipTop + listHeight;
                int barHeight = this.game.screenHeight - barTop;
                if (Game.isTapped(0, barTop, rowHeight, barHeight)) {
                    this.game.selectKeyPressed = (byte) 1;
                }
                if (Game.isTapped(this.game.screenWidth - rowHeight, barTop, rowHeight, barHeight)) {
                    this.game.backKeyPressed = (byte) 1;
                }
                if (Game.isTapped(rowHeight, barTop, this.game.screenWidth - (rowHeight << 1), barHeight)) {
                    this.game.downKeyPressed = (byte) 1;
                }
            }
            // Pixel distance scrolled so far: the heights of all items above the top, minus the
            // spring offset.
            int scrollPos = this.scrollOffset == null ? 0 : -this.scrollOffset[0];
            for(int i=0;i<this.topIndex;i++) {
                scrollPos+=this.items[i].blockHeight;
            }

            // The thumb starts below the top-end sprite and moves along the remaining track in
            // proportion to the scrolled distance over `visibleSpan`. Both values are divided by 4
            // before they are combined.
            game.drawScrollbar(true, (short) (this.width - this.game.getScrollbarWidth()), (short) 0, this.height, (short) (this.game.spriteSizes[3][14] + (((scrollPos >> 2) * ((this.height - (this.game.spriteSizes[3][14] << 1)) - this.scrollbarWidth) * Game.reciprocals[this.visibleSpan >> 2]) >> 16)), g);
            return;

        } else if (this.screen != 30) {

            menuBlock:
            {
                // In the main-menu mode, the rows left empty because entries are hidden. For
                // example, `visibleCount` 5 with only 3 visible entries gives two rows of padding.
                // The pause panel shortens by it, and the footer tap zone moves up by it.
                int bottomPadding = 0;

                if (this.mode.equals("")) {
                    int visibleItems = this.menuItems[this.screen].length;
                    for(int k=0;k<this.menuItems[this.screen].length;++k)
                    {
                        if (this.menuItems[this.screen][k].equals("!!!"))
                        {
                            --visibleItems;
                        }

                    }
                    if (visibleItems < this.visibleCount) {
                        short hiddenRows = (short) (this.visibleCount - visibleItems);
                        bottomPadding= hiddenRows *  (this.itemPadding + this.fontHeight) ;


                    }

                }
                byte skips = 0;
                try {
                    // While a transition frame is running, other than frame 0, the screen is only
                    // dimmed (when alpha is supported), and the labelled break skips the list. The
                    // code after the catch still runs.
                    if (Game.transitionsEnabled && game.transitionFrame < game.transitionFrames && game.transitionFrame != 0) {
                        g.setClip(0, 0, this.width, this.height);
                        if (renderer.alphaSupported) {
                            this.game.fillAlphaRect(g, 0, 0, this.width, this.height, 0, 95);
                        }

                        break menuBlock;
                    } else if (this.mode == "") {
                        // The main-menu mode dims the screen once per redraw request, then draws
                        // the panel every frame.
                        if (this.needsRedraw) {
                            this.needsRedraw = false;
                            g.setClip(0, 0, this.width, this.height);

                            if (renderer.alphaSupported) {
                                this.game.fillAlphaRect(g, 0, 0, this.width, this.height, 0, 65);
                            }
                        }
                        game.drawPanel((short) left, this.listTop, this.itemWidth, (short)(this.listBottom - this.listTop), g);

                    } else {
                        // The pause mode draws inside an overlay opened here and closed at the end
                        // of the try block.
                        this.game.beginOverlay(g, (byte) 0);
                        this.game.drawFramedPanel((short) left, this.listTop, this.itemWidth, (short) (((this.listBottom - this.listTop) - bottomPadding)), (byte) 10, g);

                    }

                    short rows = (short) (this.visibleCount < this.menuItems[this.screen].length ? this.visibleCount : this.menuItems[this.screen].length);
                    // The up arrow is shown only when the list is scrolled. It sits just above the
                    // header and bobs with the arrow oscillator.
                    if (this.topIndex != 0) {
                        g.setClip(left, 0, this.width, this.height);

                        int arrowY=(this.listTop + this.headerHeight) - this.arrowUp.getHeight() - this.arrowPulse[0];
                        g.drawImage(this.arrowUp, (left + ((this.itemWidth>>1) - (this.arrowUp.getWidth() >> 1))), arrowY , 20);
                    }
                    if (Game.isTapped(left, 0, this.itemWidth, this.headerHeight)) {
                        this.game.upKeyPressed = (byte) 1;
                    }

                    skips = 0;
                    g.setClip(left, 0, this.width, this.height);
                    int topY = this.game.screenHeight;
                    int bottomY = 0;
                    byte i = 0;
                    while (i < rows) {
                        if (this.topIndex + i >= this.menuItems[this.screen].length) {
                            break;
                        }

                        // Hidden entries are skipped by moving `topIndex` itself forward, so row i
                        // shows the i-th visible entry. For example, with [A, "!!!", B, C] and top
                        // 0, the rows are A, B and C, and the top is lowered again by the number
                        // of skips after the loop.
                        while ((this.topIndex + i) < this.menuItems[this.screen].length && this.menuItems[this.screen][this.topIndex + i] == "!!!") {
                            this.topIndex = (short) (this.topIndex + 1);
                            skips = (byte) (skips + 1);
                        }

                        // A value text is added to some entries. In the main-menu mode this is
                        // screen 0, entries 1–5: sound, vibration, dialog and interface flags read
                        // from group 2 (entry 0 when set, 1 otherwise), and the strip level, or
                        // group 6's text when it is 0. In the pause mode it is screens 2, 3 and 4,
                        // read from groups 5, 6 and 7.
                        String valueText = "";
                        if (this.mode == "") {
                            if (this.screen == 0) {
                                if (this.topIndex + i == 5) {
                                    valueText = "" + (this.game.stripLevel == 0 ? this.menuItems[6][0] : "" + this.game.stripLevel);
                                }
                                if (this.topIndex + i == 4) {
                                    valueText = "" + this.menuItems[2][this.game.interfaceEnabled ? 0 : 1];
                                }
                                if (topIndex + i == 3) {
                                    valueText = "" + this.menuItems[2][this.game.dialogsEnabled ? 0 : 1];
                                }
                                if (topIndex + i == 2) {
                                    valueText = "" + this.menuItems[2][Game.vibrationEnabled ? 0 : 1];
                                }
                                if (topIndex + i == 1) {
                                    valueText = "" + this.menuItems[2][Game.soundEnabled ? 0 : 1];
                                }
                            }
                        } else {
                            if (this.screen == 2) {
                                if (this.topIndex + i == 2) {
                                    valueText = "" + this.menuItems[5][this.game.dialogsEnabled ? 0 : 1];
                                }
                                if (this.topIndex + i == 1) {
                                    valueText = "" + this.menuItems[5][Game.vibrationEnabled ? 0 : 1];
                                }
                                if (this.topIndex + i == 0) {
                                    valueText = "" + this.menuItems[5][Game.soundEnabled ? 0 : 1];
                                }
                            }
                            if (this.screen == 3 && this.topIndex + i == 2) {
                                valueText = "" + this.menuItems[6][this.game.graphicsLevel];
                            }
                            if (this.screen == 4 && this.topIndex + i == 0) {
                                valueText = "" + this.menuItems[7][(Resources.data[260] == 31 ? 1 : 0) + 1];
                            }
                        }

                        short pulseOffset = 0;
                        if (this.topIndex + i == this.selectedIndex) {
                            pulseOffset = pulse;
                        }
                        String label;
                        // The entry text, a separator from group 4 (main-menu mode) or group 9
                        // (pause mode), and the value text.
                        if (valueText != "") {
                            label = this.menuItems[this.screen][this.topIndex + i] + (this.mode == "" ? this.menuItems[4][0] : this.menuItems[9][0]) + valueText;
                        } else {
                            label = this.menuItems[this.screen][this.topIndex + i];
                        }
                        short itemX = (short) ((left + (this.itemWidth >> 1)) - (this.font.stringWidth(label) >> 1) + this.scrollAnim);
                        // The row's y position is the panel top plus half the padding, the header
                        // and i rows, centred on the font height and shifted by the scroll
                        // animation. For example, with top 62, padding 15, header 30, font 12 and
                        // i = 2, that is 62 + 7 + 30 + 54 + 6 - 6 = 153.
                        short itemY = (short) (((this.listTop + (this.itemPadding >> 1) + this.headerHeight) + ((this.itemPadding + this.fontHeight) * i)) + (this.fontHeight >> 1));
                        itemY = (short) (itemY - (this.font.getHeight() >> 1));
                        itemY = (short) (itemY + this.scrollAnim);
                        // Tracks the highest and lowest row centres; they bound the drag area and
                        // split the tap zones above and below the rows.
                        if (topY > (itemY + (this.fontHeight >> 1))) {
                            topY = (short) (itemY + (this.fontHeight >> 1));
                        }
                        if (bottomY < ((itemY + (this.fontHeight >> 1)))) {
                            bottomY = (itemY + (this.fontHeight >> 1));
                        }
                        if (this.selectedIndex == this.topIndex + i) {

                            this.selectedCenterY = (short) ((itemY + (this.fontHeight >> 1)));
                        }
                        if (this.topIndex + i != this.selectedIndex) {
                            // In the main-menu mode, entry 5 gets arrows on both sides even when
                            // it is not selected.
                            if (this.mode == "" && this.topIndex + i == 5) {
                                Renderer.drawArrow(g, (short) (itemX - (pulseOffset >> 1) - this.gap - this.font.charSpacing - (game.spacing << 1)), (short) ( itemY + ((this.font.getHeight() - this.font.glyphHeight) >> 1)), 16752128, game.spacing, 4);
                                Renderer.drawArrow(g, (itemX + (pulseOffset >> 1)) + this.font.stringWidth(label) + this.gap + (game.spacing << 1), (short) ( itemY + ((this.font.getHeight() - this.font.glyphHeight) >> 1)), 16752128, game.spacing, 6);
                            }
                        }



                        else {
                            // The selected row gets sprites 16 and 15 on its left and right,
                            // pushed out by the pulse; entry 5 gets twice the pulse. In the pause
                            // mode the selection is shown as a translucent box with an outline.
                            if (this.mode == "") {
                                this.game.drawSprite((short) ((itemX - pulseOffset * (this.topIndex + i == 5 ? 2 : 1)) - this.game.spriteSizes[2][16] - this.gap - this.font.charSpacing - game.spacing), (short) ((itemY + ((this.font.getHeight() - this.font.glyphHeight) >> 1)) - (this.game.spriteSizes[3][16] >> 1)), (byte) 16, this.game.spriteSheet, this.game.spriteSizes, g);
                                this.game.drawSprite((short) ((itemX + pulseOffset * (this.topIndex + i == 5 ? 2 : 1)) + this.font.stringWidth(label) + this.gap + game.spacing), (short) ((itemY + ((this.font.getHeight() - this.font.glyphHeight) >> 1)) - (this.game.spriteSizes[3][15] >> 1)), (byte) 15, this.game.spriteSheet, this.game.spriteSizes, g);

                            } else {
                                // highlight behind the selected entry
                                g.setColor(0);
                                g.setClip(left, 0, this.width, this.height);
                                this.game.fillAlphaRect(g, left + 1, (itemY - (this.itemPadding >> 1)), (this.itemWidth - 2), (this.titleFont.getHeight() + ((this.itemPadding >> 1) << 1)), 0, 120);
                                g.setColor(16752128);
                                g.drawRect(left, (itemY - (this.itemPadding >> 1)), (this.itemWidth - 1), (this.titleFont.getHeight() + ((this.itemPadding >> 1) << 1)));
                            }
                        }
                        // Touch on rows that are not one-character title rows. A tap selects the
                        // row, presses select and records which half of the screen was hit; a
                        // press only selects. The main-menu mode leaves out the right column one
                        // row wide.
                        if (Game.touchEnabled && this.menuItems[this.screen][this.topIndex + i].length() != 1) {

                            int rightInset;
                            if (mode.equals("")){
                                rightInset = rowHeight;
                            }
                            else {
                                rightInset=0;
                            }
                            if (Game.isTapped(left, itemY - (this.itemPadding >> 1), this.itemWidth-rightInset, this.titleFont.getHeight() + ((this.itemPadding >> 1) << 1))) {
                                this.selectedIndex = (short) (this.topIndex + i);
                                this.game.selectKeyPressed = (byte) 1;
                                if (Game.pointerX < this.game.screenWidth >> 1) {
                                    this.tapSide = -1;
                                } else {
                                    this.tapSide = 1;
                                }
                            }
                            if (Game.isPressedIn(left, itemY - (this.itemPadding >> 1), this.itemWidth-rightInset, this.titleFont.getHeight() + ((this.itemPadding >> 1) << 1))) {
                                this.selectedIndex = (short) (this.topIndex + i);
                            }
                        }


                        String shownText;
                        boolean highlighted = this.topIndex + i == this.selectedIndex;
                        // a one-character entry shows the current title
                        if (this.menuItems[this.screen][this.topIndex + i].length() == 1) {
                            shownText = this.title + (this.mode == "" ? this.menuItems[5][0] : this.menuItems[10][0]);
                            if (this.mode == "") {
                                highlighted = true;
                            }
                            itemX = (short) ((left + (this.itemWidth >> 1)) - (this.font.stringWidth(shownText) >> 1) + this.scrollAnim);
                        } else {
                            shownText = label;
                        }

                        // The main-menu mode draws plain centred text over the whole screen. The
                        // pause mode draws text that scrolls within the panel width.
                        if (this.mode == "") {
                            g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                            this.font.drawString(g, shownText, itemX, itemY, 20);
                        } else {
                            Resources.drawScrollingText(g, this.titleFont, shownText, left + this.game.spacing, itemY - (this.titleFont.getHeight() << 1), this.itemWidth - (this.game.spacing << 1), this.titleFont.getHeight() << 2, highlighted, left + (this.itemWidth >> 1), itemY + (this.titleFont.glyphHeight >> 1) + 1, 17);
                        }


                        // After the last row, a tap on the footer acts as the down key, and the
                        // down arrow is drawn if entries remain below.
                        if (i == rows - 1) {
                            if (Game.isTapped(left, (this.contentEnd - this.footerHeight) - bottomPadding, this.itemWidth, this.footerHeight)) {
                                this.game.downKeyPressed = (byte) 1;
                            }
                            if (this.topIndex + rows < this.menuItems[this.screen].length) {
                                g.setClip(left, 0, this.width, this.height);
                                int arrowY=(this.listBottom - this.footerHeight) + this.arrowPulse[0];
                                g.drawImage(this.arrowDown, (left + (this.itemWidth >> 1)) - (this.arrowDown.getWidth() >> 1), arrowY, 20);
                            }
                        }

                        i = (byte) (i + 1);
                    }


                    this.topIndex = (short) (this.topIndex - skips);
                    skips = 0;
                    // A drag over the rows moves the list one step each time the summed movement
                    // passes half a row. Each step calls `selectNext` or `selectPrevious`,
                    // depending on which side of the selected row the pointer is, until `topIndex`
                    // moves; the selection is then put back. A move in the wrong direction is
                    // undone. The counter limits the work in one frame to 50 passes.
                    if (Game.isDraggedIn(0, topY, this.game.screenWidth, bottomY - topY)) {

                        int step=this.itemPadding+this.fontHeight;
                        if (pointerAnchor >= 0) {
                            this.scrollDelta = this.scrollDelta + (this.pointerAnchor - Game.pointerY);
                        }
                        this.pointerAnchor = Game.pointerY;


                        int infiniteLoopPrevention=50;
                        while (Math.abs(this.scrollDelta) > step >> 1) {
                            infiniteLoopPrevention--;
                            short oldSelectedIndex = this.selectedIndex;
                            short oldTopIndex = this.topIndex;
                            while (infiniteLoopPrevention>0 && oldTopIndex == this.topIndex) {
                                infiniteLoopPrevention--;
                                if (this.scrollDelta > 0) {
                                    if (Game.pointerY < this.selectedCenterY) {
                                        selectNext();
                                    }
                                    if (oldTopIndex <= this.topIndex) {
                                        continue;
                                    }
                                } else {
                                    if (Game.pointerY > this.selectedCenterY) {
                                        selectPrevious();
                                    }
                                    if (oldTopIndex >= this.topIndex) {
                                        continue;
                                    }
                                }
                                // undo a scroll against the drag direction
                                this.topIndex = oldTopIndex;
                                break;
                            }
                            // Each step takes one row minus one pixel off the sum. For example,
                            // with a row of 27, a sum of 40 is above 13, so it drops to 14 and
                            // then to -12, making two steps.
                            if (this.scrollDelta > (step >> 1) && Math.abs(this.scrollDelta) > (step >> 1)) {
                                this.scrollDelta -= step - 1;
                            }
                            if (this.scrollDelta < (-(step >> 1)) && Math.abs(this.scrollDelta) > (step >> 1)) {
                                this.scrollDelta += step - 1;
                            }
                            this.selectedIndex = oldSelectedIndex;
                        }
                    } else {
                        this.pointerAnchor = -1;
                        this.scrollDelta = 0;
                    }
                    // Taps above the top row or below the bottom row (outside the right column)
                    // act as up or down, unless select was already pressed this frame.
                    if (Game.touchEnabled) {
                        if (!(this.game.selectKeyPressed != 0)) {
                            if (Game.isTapped(0, 0, this.game.screenWidth - rowHeight, topY)) {
                                this.game.upKeyPressed = (byte) 1;
                            }
                            if (Game.isTapped(0, bottomY, this.game.screenWidth - rowHeight, this.game.screenHeight - bottomY)) {
                                this.game.downKeyPressed = (byte) 1;
                            }
                        }
                    }
                    if (this.mode != "") {
                        this.game.endOverlay(g, (byte) 0);
                    }
                }
                catch (Exception e) {
                }
                // `skips` is 0 here after a normal pass. If an exception stopped the row loop,
                // this undoes the skips made so far.
                this.topIndex = (short) (this.topIndex - skips);
                // The scroll animation shrinks by one step per frame. For example, 50 with a step
                // of 20 becomes 30, 10, then 0.
                if (this.scrollAnim != 0) {
                    if (this.scrollAnim < this.scrollAnimStep) {
                        this.scrollAnim = 0;
                    } else {
                        this.scrollAnim = (short) (this.scrollAnim - this.scrollAnimStep);
                    }
                }
            }
        } else {
            // Screen 30: panel, centred title with pulsing sprites on each side, and the text box.
            if (this.wrappedLines == null) {
                return;
            }

            if (this.needsRedraw) {



                this.needsRedraw = false;
                g.setClip(0, 0, this.width, this.height);

                g.setColor(23, 97, 10);
                g.fillRect(0, 0, width, height);
            }
            this.game.drawPanel((short) 0, (short) 0,  (short) (width - game.getScrollbarWidth()), this.height, g);
            g.setClip(0, 0, this.width, this.height);
            this.titleFont.drawString(g, this.title, (this.width - this.game.getScrollbarWidth() >> 1) - (this.titleFont.stringWidth(this.title) >> 1), (this.titleY - (this.titleFont.getHeight() >> 1)) + 1, 20);


            this.game.drawSprite((short) (((this.width - this.game.getScrollbarWidth()) >> 1) - (this.titleFont.stringWidth(this.title) >> 1) - this.game.spriteSizes[2][15] - pulse - this.gap - game.spacing), (short) ((this.titleY + (this.game.spriteSizes[3][16] >> 1)) - this.game.spriteSizes[3][16]), (byte) 16, this.game.spriteSheet, this.game.spriteSizes, g);
            this.game.drawSprite((short) ((((this.width - this.game.getScrollbarWidth()) >> 1) + (this.titleFont.stringWidth(this.title) >> 1)) + pulse + this.gap - this.titleFont.charSpacing + game.spacing), (short) ((this.titleY + (this.game.spriteSizes[3][15] >> 1)) - this.game.spriteSizes[3][15]), (byte) 15, this.game.spriteSheet, this.game.spriteSizes, g);
            g.setClip(0, 0, this.width, this.height);

            this.renderer.drawTextBox(this.textBox, this.backgroundImages[0], this.backgroundImages[1], this.backgroundImages[2], this.titleFont, this.wrappedLines, 4);


        }
        // Puts back the header height that main-mode sub-screens may have changed for this frame.
        this.headerHeight = savedHeaderHeight
        ;
    }


    /**
     * Draws only the inline icons found in the text, moving x across as it goes. A '<' is followed
     * by two digits that give the icon number: for example, "<12" gives (1 × 10) + 2 = 12. After
     * each icon the index moves 3 places and the loop adds one more, so each marker takes four
     * characters. X moves by half an icon width when another '<' follows at once, and by a full
     * width plus 1 otherwise.
     */
    final void drawTextWithMarkers(Graphics g,  String text, int xStart, int yStart, int clipTop, int clipBottom) {
        int iconIndex = 0;
        int x = xStart;
        for (short i = 0; i < text.length(); i = (short) (i + 1)) {
            // "<NN" draws inline icon NN
            if (text.charAt(i) == '<') {
                iconIndex = ((text.charAt(i + 1) - 48) * 10) + (text.charAt(i + 2) - 48);
                g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                this.game.drawInlineIcon((short) clipTop, (short) clipBottom, true, true,(short) x, (short) yStart, (byte) iconIndex, g);
                i = (short) (i + 3);
                x = x + (short) (i + 1 < text.length() && text.charAt(i + 1) == '<' ? this.game.iconWidth >> 1 : this.game.iconWidth + 1);
            }
        }
    }

    /**
     * Leaves screen 20 or screen 7 and returns to entry 1 of screen 4. It drops the option items
     * and their states without writing them to the settings; any other screen does nothing.
     */
    private void closeSubmenu() {
        if (this.screen != 20 && this.screen != 7) {
            return;
        }
        this.title = null;
        this.itemStates = null;
        this.items = null;
        resetScrollAnim();
        this.topIndex = 0;
        this.screen = 4;
        this.selectedIndex = 1;
    }

    /**
     * Moves `topIndex` so the selection lies within `visibleCount` rows. When it had to move down,
     * it moves up again once for each hidden entry between the top and the selection, since hidden
     * entries take no row. For example, with 3 rows, selection 4 and top 0, the top becomes 2; if
     * entry 3 is hidden, it becomes 1.
     */
    private void clampScroll() {
        int pageOverflow = 0;
        while (this.selectedIndex < this.topIndex) {
            this.topIndex = (short) (this.topIndex - 1);
        }
        while (this.selectedIndex >= this.topIndex + this.visibleCount) {
            this.topIndex = (short) (this.topIndex + 1);
            pageOverflow++;
        }


        int cursor = this.selectedIndex;

        // hidden entries above the cursor take no row
        if (pageOverflow > 0) {
            for (; cursor >= this.topIndex && this.topIndex > 0; cursor--) {
                if (this.menuItems[this.screen][cursor] == "!!!") {
                    this.topIndex = (short) (this.topIndex -1);
                }
            }
        }
    }


    /**
     * Moves the selection down by one. Screen 20 stops at the last item and advances `topIndex`
     * until the selection fits. Screen 30 scrolls one line, keeping `topIndex` no more than one
     * page before the end. The list screens wrap to 0 and skip hidden entries and one-character
     * rows.
     */
    public final void selectNext() {
        if (this.screen == 20) {
            if (this.selectedIndex + 1 < this.items.length) {
                this.selectedIndex = (short) (this.selectedIndex + 1);
                if (this.selectedIndex > this.items.length - 1) {
                    this.selectedIndex = 0;
                    this.topIndex = 0;
                } else {
                    while (this.selectedIndex >= this.topIndex + countVisibleItems()) {
                        this.topIndex = (short) (this.topIndex + 1);
                    }
                }
            }
        } else if (this.screen == 30) {


            this.renderer.scrollTextBox(this.textBox, 1);
            if (this.wrappedLines != null && this.topIndex < this.wrappedLines.length - this.pageSize) {
                this.topIndex = (short) (this.topIndex + this.scrollStep);
                if (this.topIndex >= this.wrappedLines.length - this.pageSize)
                {
                    this.topIndex = (short) (this.wrappedLines.length - this.pageSize);
                }
            }
        } else {
            short shownRows = (short) (this.visibleCount < this.menuItems[this.screen].length ? this.visibleCount : this.menuItems[this.screen].length);
            this.selectedIndex = (short) (this.selectedIndex + 1 == this.menuItems[this.screen].length ? 0 : this.selectedIndex + 1);

            byte skipped = 0;
            while (this.menuItems[this.screen][this.selectedIndex] == "!!!" && this.menuItems[this.screen].length > this.selectedIndex) {
                this.selectedIndex = (short) (this.selectedIndex + 1);
            }
            // Hidden entries before the selection take no row, so the visible position is the
            // index minus their count. For example, with 4 shown rows and no hidden entries,
            // moving to entry 4 with top 0 gives top 1, so entry 4 is the last row.
            for (byte i = 0; i < this.selectedIndex; i = (byte) (i + 1)) {
                if (this.menuItems[this.screen][i] == "!!!") {
                    skipped = (byte) (skipped + 1);
                }
            }
            if (this.selectedIndex == 0 ) {
                this.topIndex = 0;
            } else if (this.selectedIndex - skipped > this.topIndex + (shownRows - 1)) {
                this.topIndex = (short) ((this.selectedIndex - skipped) - (shownRows - 1));
            }
            // A one-character entry is a title row, so the selection moves past it.
            if (this.menuItems[this.screen][this.selectedIndex].length() == 1) {
                this.selectedIndex = (short) (this.selectedIndex + 1);
            }
            clampScroll();

        }
    }


    /**
     * Acts on the selected entry: it changes screens and state, and returns a command string that
     * the caller carries out. Leaving a screen saves its selection and coming back restores it.
     * Moves that show a transition set `transitionFrame` to 1. In the main-menu mode, screen 1
     * entries that are not handled directly, and screen 2, fall through to the settings switch
     * below.
     */
    public final String getCommand() {
        if (this.mode == "") {
            switch (this.screen) {
                // From screen 0, sound is turned on and the menu moves to screen 1. Entry 1 is
                // preselected there only when the same data byte and continue flag that
                // `buildItems` checks leave it visible.
                case 0: {
                    this.game.transitionFrame = 1;
                    resetScrollAnim();
                    this.screen = 1;
                    Game.soundEnabled = true;
                    String command;
                    if ((command = this.selectedIndex == 1 ? "" : "") == "") {
                        Game.onTitleConfirmed();
                    }
                    this.selectedIndex = 0;
                    if (Resources.data[16] == 31 && !this.game.continueDisabled) {
                        this.selectedIndex = 1;
                    }
                    return command;
                }
                case 1:
                    if (this.selectedIndex == 0) {
                        this.game.transitionFrame = 1;
                        saveOrRestoreSelection(true);
                        this.topIndex = 0;
                        resetScrollAnim();
                        this.screen = 3;
                        this.selectedIndex = 0;
                        return "";
                    }
                    // Opens confirm screen 7 and records which entry led there, so a confirmation
                    // returns "continue".
                    if (this.selectedIndex == 1 && Resources.data[16] == 31) {
                        this.game.transitionFrame = 1;
                        saveOrRestoreSelection(true);
                        this.title = this.menuItems[this.screen][this.selectedIndex];
                        this.topIndex = 0;
                        resetScrollAnim();
                        this.previousItem = (byte) this.selectedIndex;
                        this.previousScreen = (byte) this.screen;
                        this.screen = 7;
                        this.selectedIndex = 1;
                        return "";
                    }
                    if (this.selectedIndex == 2) {
                        this.game.transitionFrame = 1;
                        openHelp();
                        return "";
                    }
                    if (this.selectedIndex == 4) {
                        this.game.transitionFrame = 1;
                        return "";
                    }
                    // If entry 2 of group 16 is hidden, the primary action runs at once; otherwise
                    // screen 16 is opened to choose.
                    if (this.selectedIndex == 5) {
                        if (this.menuItems[16][2].equals("!!!")) {
                            this.game.launchPrimary();
                            return "";
                        }
                        this.title = this.menuItems[1][5];
                        saveOrRestoreSelection(true);
                        this.topIndex = 0;
                        this.screen = 16;
                        this.selectedIndex = 0;
                        return "";
                    }
                    if (this.selectedIndex == 6) {
                        this.game.transitionFrame = 1;
                        saveOrRestoreSelection(true);
                        this.topIndex = 0;
                        resetScrollAnim();
                        this.screen = 2;
                        this.selectedIndex = 0;
                        return "";
                    }
                    // Entries 3, 7 and 8 open a text page; entry 9 opens a confirm screen that
                    // returns "end". Any other entry breaks out to the settings switch.
                    if (this.selectedIndex != 7 && this.selectedIndex != 8 && this.selectedIndex != 3) {
                        if (this.selectedIndex == 9) {
                            this.game.transitionFrame = 1;
                            saveOrRestoreSelection(true);
                            this.title = this.menuItems[this.screen][this.selectedIndex];
                            this.topIndex = 0;
                            resetScrollAnim();
                            this.previousItem = (byte) this.selectedIndex;
                            this.previousScreen = (byte) this.screen;
                            this.screen = 7;
                            this.selectedIndex = 1;
                            return "";
                        }
                        break;
                    }
                    this.game.transitionFrame = 1;
                    if (this.selectedIndex == 7) {
                        this.fileName = "";
                        this.title = this.menuItems[1][7];
                    }
                    if (this.selectedIndex == 8) {
                        this.fileName = "";
                        this.title = this.menuItems[1][8];
                    }
                    // Entry 3 first tries the link. When the request goes through, the game is
                    // stopped and nothing else happens; the text page opens only if the request
                    // threw.
                    if (this.selectedIndex == 3) {
                        if (!launchUrl()) {
                            return "";
                        }
                        this.fileName = "";
                        this.title = this.menuItems[1][3];
                    }
                    // Opening a text page: save the selection, ask for a full redraw, hide the
                    // game's menu background and lay out the text before switching to screen 30.
                    saveOrRestoreSelection(true);
                    this.needsRedraw = true;
                    this.game.showMenuBackground = false;
                    layoutText();
                    this.topIndex = 0;
                    this.screen = 30;
                    resetScrollAnim();
                    return "";
                case 2:
                    break;
                // Screen 3: entry 0 asks for confirmation to start, entry 1 opens screen 4, entry
                // 2 returns "graph++" and entry 3 goes back to screen 1.
                case 3:
                    switch (this.selectedIndex) {
                        case 0:
                            this.game.transitionFrame = 1;
                            saveOrRestoreSelection(true);
                            this.title = this.menuItems[this.screen][this.selectedIndex];
                            this.topIndex = 0;
                            resetScrollAnim();
                            this.previousItem = (byte) this.selectedIndex;
                            this.previousScreen = (byte) this.screen;
                            this.screen = 7;
                            this.selectedIndex = 1;
                            return "";
                        case 1:
                            this.game.transitionFrame = 1;
                            saveOrRestoreSelection(true);
                            this.topIndex = 0;
                            resetScrollAnim();
                            this.previousScreen = (byte) this.screen;
                            this.screen = 4;
                            this.selectedIndex = 1;
                            return "";
                        case 2:
                            return "graph++";
                        case 3:
                            this.topIndex = 0;
                            resetScrollAnim();
                            this.screen = 1;
                            this.selectedIndex = 0;
                            saveOrRestoreSelection(false);
                            return "";
                        default:
                            return "";
                    }
                case 4:
                    switch (this.selectedIndex) {
                        case 0:
                            restoreDefaults();
                            return "";
                        // Opens the option list. `createItems` must run before `paint` shows
                        // screen 20, because that screen reads `items`. Help lines are wrapped to
                        // the width left of the scrollbar and icon, and a hint delay is set when
                        // they exist.
                        case 1: {
                            this.game.transitionFrame = 1;
                            saveOrRestoreSelection(true);
                            this.needsRedraw = true;
                            this.topIndex = 0;
                            resetScrollAnim();
                            this.previousScreen = (byte) this.screen;
                            this.screen = 20;
                            createItems();
                            this.selectedIndex = 0;
                            this.title = this.menuItems[3][1];
                            String helpText;
                            if ((helpText = Resources.instance.readText("hl1.png")) != null && helpText != null) {
                                this.game.helpLines = Resources.instance.wrapText(helpText, this.titleFont, this.width - this.game.getScrollbarWidth() - this.game.iconWidth, true);
                            }
                            if (this.game.helpLines != null) {
                                this.game.hintDelay = (byte) 10;
                            }
                            return "";
                        }
                        case 2:
                            this.topIndex = 0;
                            resetScrollAnim();
                            this.screen = 3;
                            this.selectedIndex = 0;
                            saveOrRestoreSelection(false);
                            return "";
                        default:
                            return "";
                    }
                // Confirm screen: entry 1 confirms and entry 2 cancels. The command depends on
                // where the screen was opened from. Coming from the option list, a confirm writes
                // the changed options to the settings and applies them. It then returns to screen
                // 4, whose saved selection replaces the 2 set here; a cancel discards the changes.
                case 7:
                    switch (this.selectedIndex) {
                        case 1:
                            this.game.transitionFrame = 1;
                            this.title = null;
                            if (this.previousItem == 0 && this.previousScreen == 3) {
                                return "start_game";
                            }
                            if (this.previousItem == 1 && this.previousScreen == 1) {
                                return "continue";
                            }
                            if (this.previousItem == 9 && this.previousScreen == 1) {
                                return "end";
                            }
                            if (this.previousScreen == 20) {
                                this.title = null;
                                transferOptions(true);
                                this.game.applyOptions();
                                this.itemStates = null;
                                this.items = null;
                                resetScrollAnim();
                                this.topIndex = 0;
                                this.screen = 4;
                                this.selectedIndex = 2;
                                saveOrRestoreSelection(false);
                            }
                            return "";
                        case 2:
                            if (this.previousScreen == 20) {
                                closeSubmenu();
                                return "";
                            }
                            this.topIndex = 0;
                            resetScrollAnim();
                            this.screen = this.previousScreen;
                            this.selectedIndex = 0;
                            this.title = null;
                            saveOrRestoreSelection(false);
                            return "";
                        default:
                            return "";
                    }
                case 16:
                    if (this.selectedIndex == 0) {
                        this.game.launchPrimary();
                    }
                    if (this.selectedIndex == 1) {
                        if (this.game.continueDisabled) {
                            openHelp();
                            return "";
                        }
                        this.game.launchSecondary();
                    }
                    if (this.selectedIndex == 2) {
                        this.topIndex = 0;
                        this.screen = 1;
                        this.selectedIndex = 0;
                        saveOrRestoreSelection(false);
                    }
                    return "";
                case 20:
                    return increase();
                // Leaving the text page resets the font spacing changed by `wrapText`, shows the
                // background again and drops the wrapped lines before returning to screen 1.
                case 30:
                    this.font.charSpacing = 0;
                    if (this.game.fontType == 1) {
                        this.titleFont.charSpacing = -1;
                        this.font.charSpacing = -1;
                    }
                    if (this.game.fontType == 4) {
                        this.titleFont.charSpacing = 0;
                        this.font.charSpacing = 0;
                    }
                    this.game.showMenuBackground = true;

                    this.topIndex = 0;
                    this.wrappedLines = null;
                    resetScrollAnim();
                    this.screen = 1;
                    this.selectedIndex = 0;
                    this.title = null;
                    saveOrRestoreSelection(false);
                    return "";
                default:
                    return "";
            }
            // settings entries
            switch (this.selectedIndex) {
                case 0:
                    return "";
                case 1:
                    return "vibrator_on_of";
                case 2:
                    return "dialog_on_of";
                case 3:
                    if (this.tapSide < 0) {
                        return "strip_on_of-";
                    }
                    if (this.tapSide > 0) {
                        return "strip_on_of+";
                    }
                    return "strip_on_of";
                case 4:
                    this.game.saveSettings();
                    this.topIndex = 0;
                    resetScrollAnim();
                    this.screen = 1;
                    this.selectedIndex = 0;
                    saveOrRestoreSelection(false);
                    return "";
                default:
                    return "";
            }
        }

        // In the pause mode, screen 0 returns commands for its entries. Entries 6–8 open confirm
        // screen 3 with entry 2 selected, recording the entry they came from.
        if (this.screen == 0) {
            if (this.selectedIndex == 0) {
                return "exit_menu";
            }
            if (this.selectedIndex == 1) {
                return "";
            } else if (this.selectedIndex == 2) {
                return "vibrator_on_of";
            } else if (this.selectedIndex == 3) {
                return "dialog_on_of";
            } else if (this.selectedIndex == 4) {
                return "interface_on_of";
            } else if (this.selectedIndex == 5) {
                if (this.tapSide < 0) {
                    return "strip_on_of-";
                }
                if (this.tapSide > 0) {
                    return "strip_on_of+";
                }
                return "strip_on_of";
            } else if (this.selectedIndex == 8 || this.selectedIndex == 7 || this.selectedIndex == 6) {

                saveOrRestoreSelection(true);

                this.title = this.menuItems[this.screen][this.selectedIndex];
                this.topIndex = 0;
                resetScrollAnim();
                this.previousScreen = (byte) this.screen;
                this.screen = 3;
                this.previousItem = (byte) this.selectedIndex;
                this.selectedIndex = 2;
                return "";
            }
        }
        // Pause confirm screen: entry 2 goes back, and entry 1 returns a command chosen by the
        // entry that opened it. The last entry of screen 0 returns "end", and entry 6 returns
        // "start_game" or "restart" depending on the game's start mode.
        if (this.screen == 3) {
            if (this.selectedIndex == 2) {
                this.topIndex = 0;
                resetScrollAnim();
                this.screen = this.previousScreen;
                this.selectedIndex = 0;
                saveOrRestoreSelection(false);
                return "";
            } else if (this.selectedIndex == 1) {
                if (this.previousItem == 7 && this.previousScreen == 0) {
                    return "open_start_menu";
                }
                if (this.previousItem == 6 && this.previousScreen == 0) {
                    return this.game.startMode == (byte) 1 ? "start_game" : "restart";
                }
                if (this.previousItem == this.menuItems[this.previousScreen].length - 1 && this.previousScreen == 0) {
                    saveOrRestoreSelection(false);
                    return "end";
                }
                this.topIndex = 0;
                resetScrollAnim();
                this.screen = this.previousScreen;
                this.selectedIndex = 0;
                saveOrRestoreSelection(false);
                return "";
            }
            return "";
        }
        return "";
    }


    /**
     * Moves the selection to the last entry of the current screen and returns "SelectedEnter". On
     * list screens, `selectPrevious` then `selectNext` run so that hidden-entry skipping and
     * `topIndex` adjustment apply to the new selection. On screen 20 it opens confirm screen 7
     * instead, remembering 20 so that confirming writes the options and cancelling discards them.
     */
    public final String activate() {
        switch (this.screen) {
            case 0:
                if (this.mode == "") {
                    this.selectedIndex = (short) ((byte) (this.menuItems[0].length - 1));
                } else {
                    this.selectedIndex = 0;
                }
                return "SelectedEnter";
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
                this.selectedIndex = (short) ((byte) (this.menuItems[this.screen].length - 1));
                selectPrevious();
                selectNext();
                return "SelectedEnter";
            case 20:
                this.title = this.menuItems[8][0];
                this.topIndex = 0;
                resetScrollAnim();
                this.previousScreen = (byte) this.screen;
                this.screen = 7;
                this.selectedIndex = 1;
                return "";
            default:
                if (this.screen == 30) {
                    return "";
                }
                return "";
        }
    }

    /**
     * Left key. In the main-menu mode, screen 0 entry 5 returns the strip decrease command. Screen
     * 30 scrolls the box three lines back and `topIndex` one page back, no lower than 0. On screen
     * 20 the selected option steps down, wrapping from 0 to its last choice: for example, 0 with 3
     * choices becomes 2. The option is marked changed and its pair partner is synced.
     */
    public final String decrease() {
        String command;
        if (this.screen == 0) {
            if (this.mode == "" && this.selectedIndex == 5) {
                return "strip_on_of-";
            }
            return "";
        } else if (this.screen == 30) {
            this.renderer.scrollTextBox(this.textBox, -1);
            this.renderer.scrollTextBox(this.textBox, -1);
            this.renderer.scrollTextBox(this.textBox, -1);

            if (this.topIndex > 0) {

                this.topIndex = (short) (this.topIndex - this.pageSize);
                if (this.topIndex <= 0) {
                    this.topIndex = 0;
                }
            }
            command = "";
        } else if (this.screen != 20) {
            return "";
        } else {
            this.itemStates[this.selectedIndex][1] = 1;
            this.itemStates[this.selectedIndex][0] = (byte) (this.itemStates[this.selectedIndex][0] - 1);


            if (this.itemStates[this.selectedIndex][0] < 0) {
                this.itemStates[this.selectedIndex][0] = (byte) (this.itemStates[this.selectedIndex][2] - 1);
            }
            this.items[this.selectedIndex].selected = this.itemStates[this.selectedIndex][0];
            syncToggleItems();


            return "";
        }
        return command;
    }


    /**
     * Right key, and also select on screen 20. It mirrors `decrease`: the strip increase command,
     * three lines and one page forward on screen 30 (ending no later than one page before the last
     * line), or the next option choice wrapping back to 0. For example, choice 1 of 2 becomes 0.
     */
    public final String increase() {
        String command;
        if (this.screen == 0) {
            if (this.mode == "" && this.selectedIndex == 5) {
                return "strip_on_of+";
            }
            return "";
        } else if (this.screen == 30) {
            this.renderer.scrollTextBox(this.textBox, 1);
            this.renderer.scrollTextBox(this.textBox, 1);
            this.renderer.scrollTextBox(this.textBox, 1);
            if (this.wrappedLines.length - this.pageSize > this.topIndex) {
                this.topIndex += this.pageSize;
                if (this.wrappedLines.length - this.pageSize < this.topIndex) {
                    this.topIndex = (short) (this.wrappedLines.length - this.pageSize);
                }
            }
            command = "";
        } else if (this.screen != 20) {
            return "";
        } else {
            this.itemStates[this.selectedIndex][1] = 1;
            this.itemStates[this.selectedIndex][0] = (byte) (this.itemStates[this.selectedIndex][0] + 1);

            if (this.itemStates[this.selectedIndex][0] >= this.itemStates[this.selectedIndex][2]) {
                this.itemStates[this.selectedIndex][0] = 0;
            }
            this.items[this.selectedIndex].selected = this.itemStates[this.selectedIndex][0];
            syncToggleItems();


            return "";
        }
        return command;
    }


    /**
     * Moves the selection up by one. Screen 20 stops at 0 and moves the top up one when the
     * selection leaves the view. Screen 30 scrolls one line back. List screens wrap to the last
     * entry from the first selectable one, which is entry 1 when entry 0 is a one-character title
     * row. They skip hidden entries backward and then call `clampScroll`.
     */
    public final void selectPrevious() {
        if (this.screen == 20) {
            if (this.selectedIndex - 1 >= 0) {
                this.selectedIndex = (short) (this.selectedIndex - 1);
            }
            if (this.selectedIndex < this.topIndex && this.topIndex > 0) {

                this.topIndex--;
                return;
            }
            return;
        } else if (this.screen != 30) {
            short shownRows = (short) (this.visibleCount < this.menuItems[this.screen].length ? this.visibleCount : this.menuItems[this.screen].length);
            this.selectedIndex = (short) ((this.menuItems[this.screen][0].length() == 1 ? this.selectedIndex == 1 : this.selectedIndex == 0) ? this.menuItems[this.screen].length - 1 : this.selectedIndex - 1);

            while (this.menuItems[this.screen][this.selectedIndex] == "!!!" && this.menuItems[this.screen].length > this.selectedIndex) {
                this.selectedIndex--;
            }
            int skips = 0;
            int i = 0;
            while (i < this.selectedIndex) {
                if (this.menuItems[this.screen][i] == "!!!") {
                    skips++;
                }
                i++;
            }
            // Wrapping to the last entry shows the final page. For example, 6 entries, 4 rows and
            // no hidden entries give top 2.
            if (this.selectedIndex == this.menuItems[this.screen].length - 1) {
                this.topIndex = (short) ((this.menuItems[this.screen].length - shownRows) - skips);
            } else if (this.selectedIndex < this.topIndex) {
                this.topIndex = this.selectedIndex;
            }
            clampScroll();

        } else {
            this.renderer.scrollTextBox(this.textBox, -1);
            if (this.topIndex > 0) {
                this.topIndex = (short) (this.topIndex - this.scrollStep);
                if (this.topIndex <= 0) {
                    this.topIndex = 0;
                }
            }
        }
    }



    /**
     * Wraps with the body font after setting character spacing to -1, or to 0 with font type 4.
     * The spacing stays changed until the exit from screen 30 resets it.
     */
    private final String[] wrapText(String str, short width) {
        font.charSpacing = -1;
        if (game.fontType == 4) {
            titleFont.charSpacing = 0;
            font.charSpacing = 0;
        }

        return Resources.instance.wrapText(str, font, width, true);

    }


    private void resetScrollAnim() {
        this.scrollAnim = 0;
    }


    /**
     * Clears data byte 260, lets the game reset its options and reloads `itemStates`. When the
     * option list is open, items 0 to length - 2 show their reset choices.
     */
    private final void restoreDefaults() {
        Resources.data[260] = (byte) 0;
        this.game.resetOptions();
        transferOptions(false);
        if (this.items != null) {
            for (byte i = 0; i < this.items.length - 1; i = (byte) (i + 1)) {
                if (this.items != null) {
                    this.items[i].setSelected(this.itemStates[i][0]);
                }
            }
        }
    }


    /**
     * With `load` false, reads the game settings into `itemStates`, allocating it once, and clears
     * every changed flag. With `load` true, writes only the items marked changed back to the
     * settings. Items are written in index order, so later items win where they share cells. Item
     * 9 overwrites columns 33 and 34 of rows 5 and 6, which item 2 also writes. After writing, an
     * item's choice is set to 0.
     */
    private final void transferOptions(boolean load) {
        if (!load) {
            if (this.itemStates == null) {
                this.itemStates = new byte[this.itemCount][3];
            }
            // [0] current choice, [1] changed flag, [2] number of choices
            for (byte item = 0; item < this.itemStates.length; item++) {
                switch (item) {
                    case 0:
                        // Items 0 and 1 are opposite readings of the same cell, settings[1][1]
                        // equal to 2. This is why `syncToggleItems` keeps their choices apart.
                        this.itemStates[item][0] = (byte) (this.game.settings[1][1] == 2 ? 0 : 1);
                        this.itemStates[item][1] = 0;
                        this.itemStates[item][2] = 2;
                        break;
                    case 1:
                        this.itemStates[item][0] = (byte) (this.game.settings[1][1] == 2 ? 1 : 0);
                        this.itemStates[item][1] = 0;
                        this.itemStates[item][2] = 2;
                        break;
                    case 2:
                        this.itemStates[item][0] = (byte) (this.game.settings[4][6] == 1 ? 0 : 1);
                        this.itemStates[item][1] = 0;
                        this.itemStates[item][2] = 2;
                        break;
                    case 3:
                        this.itemStates[item][0] = (byte) (this.game.settings[2][3] == 1 ? 1 : 0);
                        this.itemStates[item][1] = 0;
                        this.itemStates[item][2] = 2;
                        break;
                    case 4:
                        // Three choices: 0 when settings[3][9] is 1, else 1 when settings[3][3] is
                        // 1, else 2. The writer below sets exactly these cells, so for each choice
                        // a write and a read agree.
                        this.itemStates[item][0] = (byte) (this.game.settings[3][9] == 1 ? 0 : this.game.settings[3][3] == 1 ? 1 : 2);
                        this.itemStates[item][1] = 0;
                        this.itemStates[item][2] = 3;
                        break;
                    case 5:
                        this.itemStates[item][0] = (byte) (this.game.extraOptionEnabled ? 0 : 1);
                        this.itemStates[item][1] = 0;
                        this.itemStates[item][2] = 2;
                        break;
                    case 6:
                        this.itemStates[item][0] = (byte) (this.game.settings[1][35] == 5 ? 1 : 0);
                        this.itemStates[item][1] = 0;
                        this.itemStates[item][2] = 2;
                        break;
                    case 7:
                        this.itemStates[item][0] = (byte) (this.game.settings[2][35] == 1 ? 1 : 0);
                        this.itemStates[item][1] = 0;
                        this.itemStates[item][2] = 2;
                        break;
                    case 8:
                        this.itemStates[item][0] = (byte) (this.game.settings[5][35] == 60 ? 1 : 0);
                        this.itemStates[item][1] = 0;
                        this.itemStates[item][2] = 2;
                        break;
                    case 9:
                        // The choice is 1 when either column 33 or column 34 of row 5 holds 40,
                        // which matches the 40 written for choice 1 below.
                        this.itemStates[item][0] = (byte) (this.game.settings[5][33] == 40 || this.game.settings[5][34] == 40 ? 1 : 0);
                        this.itemStates[item][1] = 0;
                        this.itemStates[item][2] = 2;
                        break;
                }
            }


            return;
        }
        int item = 0;
        while (item < this.itemStates.length) {
            if (this.itemStates[item][1] != 0) {
                switch (item) {
                    // Columns 1, 10, 19 and 28 and the column after each get a value pair in rows
                    // 1 and 2. For example, choice 0 sets settings[1][1] = 2, [2][1] = 1, [1][2] =
                    // 1 and [2][2] = 0.
                    case 0:
                        byte j = 1;
                        while (j < 37) {
                            if (this.itemStates[item][0] == 0) {
                                this.game.settings[1][j] = (byte) 2;
                                this.game.settings[2][j] = (byte) 1;
                                this.game.settings[1][j + 1] = (byte) 1;
                                this.game.settings[2][j + 1] = (byte) 0;
                            } else {
                                this.game.settings[1][j] = (byte) 1;
                                this.game.settings[2][j] = (byte) 0;
                                this.game.settings[1][j + 1] = (byte) 2;
                                this.game.settings[2][j + 1] = (byte) 1;
                            }
                            j += 9;
                        }
                        this.itemStates[item][0] = 0;
                        break;
                    case 1:
                        byte j1 = 1;
                        while (j1 < 37) {
                            if (this.itemStates[item][0] == 1) {
                                this.game.settings[1][j1] = (byte) 2;
                                this.game.settings[2][j1] = (byte) 1;
                                this.game.settings[1][j1 + 1] = (byte) 1;
                                this.game.settings[2][j1 + 1] = (byte) 0;
                            } else {
                                this.game.settings[1][j1] = (byte) 1;
                                this.game.settings[2][j1] = (byte) 0;
                                this.game.settings[1][j1 + 1] = (byte) 2;
                                this.game.settings[2][j1 + 1] = (byte) 1;
                            }
                            j1 += 9;
                        }
                        this.itemStates[item][0] = 0;
                        break;
                    // Columns 6, 15, 24 and 33 paired with the next column. The chosen column gets
                    // row-4 flag 1 and keeps the larger of the two row-5 and row-6 values; the
                    // other column gets 0, 10 and 0.
                    case 2:
                        byte j2 = 6;
                        while (j2 < 37) {
                            if (this.itemStates[item][0] == 0) {
                                this.game.settings[4][j2] = (byte) 1;
                                this.game.settings[4][j2 + 1] = (byte) 0;
                                this.game.settings[5][j2] = (byte) Math.max(this.game.settings[5][j2 + 1], this.game.settings[5][j2]);
                                this.game.settings[5][j2 + 1] = (byte) 10;
                                this.game.settings[6][j2] = (byte) Math.max(this.game.settings[6][j2 + 1], this.game.settings[6][j2]);
                                this.game.settings[6][j2 + 1] = (byte) 0;
                            } else {
                                this.game.settings[4][j2] = (byte) 0;
                                this.game.settings[4][j2 + 1] = (byte) 1;
                                this.game.settings[5][j2 + 1] = (byte) Math.max(this.game.settings[5][j2 + 1], this.game.settings[5][j2]);
                                this.game.settings[5][j2] = (byte) 10;
                                this.game.settings[6][j2 + 1] = (byte) Math.max(this.game.settings[6][j2 + 1], this.game.settings[6][j2]);
                                this.game.settings[6][j2] = (byte) 0;
                            }
                            j2 += 9;
                        }
                        this.itemStates[item][0] = 0;
                        break;
                    // Columns 3, 12, 21 and 30 paired with the column six places on: choice 0 sets
                    // 0 and 1, and choice 1 sets 1 and 0 in row 2.
                    case 3:
                        byte j3 = 3;
                        while (j3 < 37) {
                            if (this.itemStates[item][0] == 0) {
                                this.game.settings[2][j3] = (byte) 0;
                                this.game.settings[2][j3 + 6] = (byte) 1;
                            }
                            if (this.itemStates[item][0] == 1) {
                                this.game.settings[2][j3] = (byte) 1;
                                this.game.settings[2][j3 + 6] = (byte) 0;
                            }
                            j3 += 9;
                        }
                        this.itemStates[item][0] = 0;
                        break;
                    // Same columns as item 3 in row 3. The third choice clears both cells.
                    case 4:
                        byte j4 = 3;
                        while (j4 < 37) {
                            if (this.itemStates[item][0] == 0) {
                                this.game.settings[3][j4] = (byte) 0;
                                this.game.settings[3][j4 + 6] = (byte) 1;
                            }
                            if (this.itemStates[item][0] == 1) {
                                this.game.settings[3][j4] = (byte) 1;
                                this.game.settings[3][j4 + 6] = (byte) 0;
                            }
                            if (this.itemStates[item][0] == 2) {
                                this.game.settings[3][j4] = (byte) 0;
                                this.game.settings[3][j4 + 6] = (byte) 0;
                            }
                            j4 += 9;
                        }
                        this.itemStates[item][0] = 0;
                        break;


                    case 5:
                        if (this.itemStates[item][0] == 0) {
                            this.game.extraOptionEnabled = true;
                        } else {
                            this.game.extraOptionEnabled = false;
                        }
                        this.itemStates[item][0] = 0;
                        break;

                    case 6:
                        if (this.itemStates[item][0] == 0) {
                            this.game.settings[1][35] = (byte) 0;
                        } else {
                            this.game.settings[1][35] = (byte) 5;
                        }
                        this.itemStates[item][0] = 0;
                        break;
                    case 7:
                        if (this.itemStates[item][0] == 0) {
                            this.game.settings[2][35] = (byte) 0;
                        } else {
                            this.game.settings[2][35] = (byte) 1;
                        }
                        this.itemStates[item][0] = 0;
                        break;
                    case 8:
                        byte worth;
                        if (this.itemStates[item][0] == 0) {
                            worth = 10;
                        } else {
                            worth = 60;
                        }
                        this.game.settings[5][35] = worth;
                        this.itemStates[item][0] = 0;
                        break;
                    // Whichever of columns 33 and 34 has the larger row-6 value gets 20 in rows 5
                    // and 6 for choice 0, or 40 for choice 1; the other column gets 10 and 0. Ties
                    // go to column 34.
                    case 9:
                        if (this.itemStates[item][0] == 0) {
                            if (this.game.settings[6][33] > this.game.settings[6][34]) {
                                this.game.settings[5][33] = 20;
                                this.game.settings[6][33] = 20;
                                this.game.settings[5][34] = (byte) 10;
                                this.game.settings[6][34] = (byte) 0;
                            } else {
                                this.game.settings[5][33] = (byte) 10;
                                this.game.settings[6][33] = (byte) 0;
                                this.game.settings[5][34] = (byte) 20;
                                this.game.settings[6][34] = 20;
                            }
                        } else if (this.game.settings[6][33] > this.game.settings[6][34]) {
                            this.game.settings[5][33] = (byte) 40;
                            this.game.settings[6][33] = 40;
                            this.game.settings[5][34] = (byte) 10;
                            this.game.settings[6][34] = (byte) 0;
                        } else {
                            this.game.settings[5][33] = (byte) 10;
                            this.game.settings[6][33] = (byte) 0;
                            this.game.settings[5][34] = 40;
                            this.game.settings[6][34] = 40;
                        }
                        this.itemStates[item][0] = 0;
                        break;
                }
            }
            item = (byte) (item + 1);
        }
    }

    /**
     * Per-screen memory of selection and top row. Screens numbered at or above the group count
     * (such as 20 and 30 when there are fewer groups) are neither saved nor restored. Values are
     * stored as bytes.
     */
    private void saveOrRestoreSelection(boolean isSaving) {
        if (this.screen < this.menuItems.length) {
            if (isSaving) {
                this.savedSelection[this.screen] = (byte) this.selectedIndex;
                this.savedTopIndex[this.screen] = (byte) this.topIndex;
                return;
            }
            this.selectedIndex = this.savedSelection[this.screen];
            this.topIndex = this.savedTopIndex[this.screen];
        }
    }



    /**
     * Marks help as requested on the game before the platform opens it.
     */
    private final void openHelp() {
        this.game.helpRequested = true;
        Platform.openHelp();
    }

    /**
     * Asks the platform to open the game's link URL. On success it stops the game and returns
     * false; if the request throws, it returns true so the caller shows the text page instead.
     */
    private final boolean launchUrl() {
        try {
            NET_Lizard.instance.platformRequest(this.game.linkUrl);
            this.game.running = false;
            return false;
        } catch (Exception e) {
            return true;
        }
    }


}
