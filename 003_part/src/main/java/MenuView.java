/*
 * Runs a multi-page menu in which state names the current page. For ordinary pages, state indexes
 * the labels table and paint draws the rows; state 20 shows a scrollable list of MenuItem controls
 * built from the game's cardState, and state 30 shows wrapped text through a Settings scroller.
 * The caller calls paint every frame and sends keys to selectNext, selectPrev, adjustLeft,
 * adjustRight, activate and confirm. paint also reads the pointer and turns taps into the game's
 * key pulse flags, which then return as key calls. activate and confirm return action strings such
 * as "start_game" for the caller to carry out. Paged navigation and drawing skip entries labelled
 * "!!!", and swapCursor keeps each page's cursor while the user moves between pages.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu screen: start menu, in-game options, control settings list (state 20)
// and scrollable text pages (state 30).
public final class MenuView {

	/**
	 * Animation array made by Settings.createAnimation and advanced by Settings.step on every
	 * paint. For one menu kind, paint subtracts element 0 from screenWidth to get the panel's x
	 * position.
	 */
	short[] layout;
	/**
	 * With blinkDir, this bounces one step per paint and reverses when it leaves 0..margin/2.
	 * Example with margin 6: it cycles through -1..4, so swing (phase + 2) runs from 1 to 6.
	 */
	private byte blinkPhase;
	/**
	 * Built on the first paint by createPulse and ticked on later frames. Element 0 moves the up
	 * arrow up and the down arrow down.
	 */
	byte[] pulseFrames;
	private String title;
	private boolean blinkDir;
	/**
	 * Requests a one-time full-screen clear or fade on the next paint of the page. paint sets it
	 * back to false after drawing.
	 */
	boolean needsRedraw;
	private TextRenderer font;
	private TextRenderer textFont;
	private GameScreen game;
	/**
	 * Static, so all instances share it. The first constructor sets it to lineHeight + itemPad
	 * (for example 16 + 4 = 20). It is also the width of the right-hand touch column and of the
	 * corner buttons in state 20.
	 */
	static int itemSpan = 0;
	/**
	 * Drag distance over the paged list that has not yet been used. paint spends it in steps of
	 * about one row height.
	 */
	int scrollDelta;
	private short topY;
	/**
	 * Pixel height that state 20 rows may fill, set in buildItems. countVisibleItems and the
	 * scrollOffset sum measure against it.
	 */
	private short scrollLimit;
	/**
	 * Total height of the state 20 rows that do not fit on screen at the bottom of the list. It
	 * scales the scrollbar thumb.
	 */
	int scrollOffset = 0;
	/**
	 * Number of blank lines wrapText inserts after each line that contains a '<' icon tag. It is
	 * derived from cellHeight and the text font height.
	 */
	short extraLineCount;
	private short viewHeight;
	private short lineHeight;
	private short bottomY;
	/**
	 * Lines of the open text page after tag padding and '-' stripping. It is null when no text
	 * page is open.
	 */
	private String[] wrappedText;
	Image upArrow;
	Image downArrow;
	Image sideImage;
	private short itemPad;
	private short footerHeight;
	private short headerHeight;
	private byte gap;
	/**
	 * One row per control: [0] is the current value, [1] a changed flag that syncOptions(true)
	 * checks, and [2] the number of values at which adjustLeft and adjustRight wrap.
	 */
	byte[][] itemState;
	/**
	 * Number of text lines that fit on one state 30 page. topItem is clamped to wrappedText.length
	 * - pageSize.
	 */
	private short pageSize;
	MenuItem[] items;
	/**
	 * Number of controls on the state 20 page. The constructor sets it to 10, and the switches in
	 * buildItems and syncOptions cover indices 0 to 9.
	 */
	byte itemCount;
	/**
	 * Number of rows the paged list shows at once. It counts non-hidden labels and is then capped
	 * by the height available.
	 */
	private short visibleCount;
	public String menuKind;
	String message;
	Settings settings;
	Image[] scrollerImages;
	/**
	 * Scroller state made by settings.createScroller. It is passed back to settings.scroll and
	 * drawScroller.
	 */
	short[][] scroller;
	/**
	 * The topItem value that scrollPos was last measured against. When it differs from topItem,
	 * paint converts the difference into pixels so the list does not jump.
	 */
	int scrollTopItem;
	/**
	 * Motion array whose element 0 is a vertical pixel offset added to every state 20 row. It
	 * stays null until the first paint of state 20.
	 */
	short[] scrollPos;
	/**
	 * Per-page saved first row, indexed by state and stored as a byte by swapCursor.
	 */
	byte[] savedTopItems;
	/**
	 * Per-page saved cursor, indexed by state and stored as a byte by swapCursor.
	 */
	byte[] savedSelection;
	/**
	 * Index of the entry that opened a confirmation page. activate uses it with fromMenu to choose
	 * the result.
	 */
	byte prevMenu;
	/**
	 * Page to return to, or to report on, after a confirmation or sub-page.
	 */
	byte fromMenu;
	private short edgeWidth;
	/**
	 * Index of the first shown row, or the first text line in state 30. The paged drawing loop
	 * moves it forward past hidden entries for a short time and then moves it back.
	 */
	private short topItem;
	/**
	 * Lines moved per selectNext or selectPrev on a text page. The constructor sets it to 1.
	 */
	private short stepSize;
	/**
	 * Index of the highlighted entry in labels[state], or in items when state is 20.
	 */
	short selected;
	/**
	 * Per-page copy of the game's label table. Writing "!!!" into this copy hides an entry without
	 * touching the shared table.
	 */
	private String[][] labels;
	/**
	 * Set by a tap in the paged list: -1 for the left half of the screen, 1 for the right half.
	 * Each paint clears it, and activate uses it to pick the "-" or "+" strip action.
	 */
	int dirHint;
	/**
	 * Pointer y from the previous frame of a state 20 drag, or -1 when no drag is in progress.
	 */
	int lastTouchY;
	/**
	 * Drag distance in state 20 that has not yet been turned into whole rows.
	 */
	int dragDelta;
	/**
	 * Vertical centre of the selected row from the last paint. The drag code compares the pointer
	 * against it.
	 */
	short selectedY;
	/**
	 * Page number. Values below labels.length index labels; 20 is the controls list and 30 is a
	 * text page.
	 */
	public short state;
	private short leftX;
	private short width;
	private short itemWidth;
	/**
	 * Horizontal offset added to drawX in paint.
	 */
	short extraOffset;
	/**
	 * Pointer y from the previous frame while dragging over the paged list, or -1.
	 */
	int lastListTouchY;
	/**
	 * Top edge of the panel, centred for one menu kind and 0 for the other.
	 */
	short contentTop;
	/**
	 * Bottom edge of the panel, used for the down arrow's position.
	 */
	short contentBottom;
	/**
	 * Pixel shift added to row text positions. Each paint lowers it by scrollStep, or sets it to 0
	 * once it is smaller than scrollStep.
	 */
	private short scrollAmount;
	private short scrollStep;
	/**
	 * Number of rows above topItem that are still drawn while the state 20 scroll motion has not
	 * settled. It returns to 0 once scrollPos[0] is 0.
	 */
	int hiddenOffset;

	/**
	 * Reads game.settings, font, margin, screen sizes and spriteMetrics, so the game must have
	 * these ready before a view is built.
	 */
	public MenuView(short w, short h, String kind, GameScreen game) {
		blinkDir = false;
		blinkPhase = 1;
		stepSize = 1;
		itemCount = 10;
		extraOffset = 0;
		needsRedraw = false;
		scrollerImages = null;
		scroller = null;
		fromMenu = 0;
		prevMenu = 0;
		lastListTouchY = (-1);
		scrollDelta = 0;
		selectedY = 0;
		scrollPos = null;
		scrollTopItem = 0;
		hiddenOffset = 0;
		lastTouchY = (-1);
		dragDelta = 0;
		dirHint = 0;
		pulseFrames = null;
		this.menuKind = kind;
		this.game = game;
		this.settings = this.game.settings;

		this.game.backgroundRetries = 5;
		this.layout = Settings.createAnimation(0, this.game.margin, w, 5, 0,
				this.game.margin * 3, 200);

		this.textFont = this.game.font;
		// font and textFont are the same object unless fontMode is 1 and both probes succeed, in
		// which case one loaded renderer replaces both. Either way, a spacing change on one
		// applies to the other.
		if (this.game.fontMode == 1) {
			if (Resources.instance.probeResourceSize("") > 0
					&& Resources.instance.probeResourceSize("") > 0) {
				this.font = TextRenderer.load("2", "2");
				this.textFont = this.font;
			} else {
				this.font = this.textFont;
			}
		} else {
			this.font = this.textFont;
		}

		this.width = w;
		this.viewHeight = h;
		// Must run before the side-image step below, because buildLabels sets itemWidth, which
		// that step reads.
		buildLabels();

		if (this.menuKind == "") {
			try {
				// A 50/50 random choice: below 50 puts the side image at the right edge, offset by
				// screenWidth - itemWidth. Load failures, including OutOfMemoryError, are ignored
				// and leave sideImage null.
				if (this.game.randomByte((byte) 100) < 50) {
					this.extraOffset = (short) (this.game.screenWidth - this.itemWidth);
					this.sideImage = Resources.loadImageWithFallback("/l2.png");
				} else {
					this.extraOffset = 0;
					this.sideImage = Resources.loadImageWithFallback("/r0.png");
				}
			} catch (OutOfMemoryError ome) {
			} catch (Exception e) {
			}
		}

		System.gc();
		try {
			this.upArrow = Resources.loadImage("/a1.png");
			this.downArrow = Resources.loadImage("/a2.png");
		} catch (Exception e) {
		}
		// One slot per labels row, so swapCursor can index by any state below labels.length.
		this.savedSelection = new byte[this.labels.length];
		this.savedTopItems = new byte[this.labels.length];

		this.leftX = (short) (this.game.margin + (this.game.fontMode == 1 ? this.font.stringWidth("")
				: this.font.stringWidth("") >> 1));

		// Example: viewHeight 320 and margin 4 give 320/16 + 8 = 28.
		this.topY = (short) ((this.viewHeight >> 4) + this.game.margin * 2);

		this.selected = 1;
		if (this.menuKind == "") {
			this.selected = 0;
		}

		this.state = 0;
		this.topItem = 0;
		this.lineHeight = (short) this.font.getHeight();
		// Counts the page's non-hidden labels. Example: 8 labels with 2 set to "!!!" give 6.
		if (this.menuKind == "") {
			this.extraOffset = 0;
			this.visibleCount = ((short) this.labels[0].length);
			for (int idx = 0; idx < this.labels[0].length; idx++) {
				if (this.labels[0][idx] == "!!!") {
					this.visibleCount -= 1;
				}
			}
		} else {
			this.visibleCount = ((short) this.labels[1].length);
			for (int idx = 0; idx < this.labels[1].length; idx++) {
				if (this.labels[1][idx] == "!!!") {
					this.visibleCount -= 1;
				}
			}
		}

		// A quarter of the font height, plus a full font height for touch input and another in
		// fontMode 4. Example: font 16 without touch gives 4; with touch it gives 20.
		this.itemPad = ((short) ((this.font.getHeight() >> 2)
				+ (GameScreen.touchInput ? this.font.getHeight() : 0)
				+ (this.game.fontMode == 4 ? this.font.getHeight() : 0)));
		// Arrow height plus two margins. The second menuKind branch below replaces both values
		// with a sprite-based height.
		this.headerHeight = ((short) (this.upArrow.getHeight() + this.game.margin * 2));
		this.footerHeight = ((short) (this.upArrow.getHeight() + this.game.margin * 2));

		// Set only while still 0, so the first instance's row span is used by all later ones.
		if (itemSpan == 0) {
			itemSpan = this.lineHeight + this.itemPad;
		}

		this.scrollAmount = 0;
		this.scrollStep = 20;
		this.gap = 1;
		this.contentTop = 0;
		this.contentBottom = this.viewHeight;

		if (this.menuKind == "") {
			// Caps visibleCount by the screen height minus the header and two footers, scaled by
			// the GameScreen.scaleTable factor for one row height and shifted right by 16.
			this.visibleCount = ((short) Math.min(this.visibleCount,
					(this.game.screenHeight - this.headerHeight - this.footerHeight * 2)
							* GameScreen.scaleTable[this.itemPad + this.lineHeight] >> 16));
			// Above 3, trims a quarter and an eighth, but never below 3. Examples: 8 becomes 8 - 2
			// - 1 = 5, 16 becomes 10, and 4 becomes 3.
			if (this.visibleCount > 3) {
				this.visibleCount = ((short) Math.max(3,
						this.visibleCount - (this.visibleCount >> 2)
								- (this.visibleCount >> 3)));
			}
			this.needsRedraw = true;
			// Centres the panel vertically. Example: viewHeight 320, 5 rows of 20 and 40 of header
			// plus footer give (320 - 140) >> 1 = 90, and contentBottom is 230.
			this.contentTop = ((short) (this.viewHeight - (this.visibleCount * (this.lineHeight
					+ this.itemPad) + (this.headerHeight + this.footerHeight)) >> 1));
			this.contentBottom = ((short) (this.viewHeight - this.contentTop));
		} else {
			// Here the header and footer are both sprite metric [3][12] plus itemPad.
			this.headerHeight = ((short) (this.game.spriteMetrics[3][12] + this.itemPad));
			this.footerHeight = this.headerHeight;

			// The banner image is cached on the game, so only the first view loads it. If loading
			// fails, the game is stopped and the constructor returns at once, leaving the
			// remaining fields unset.
			this.game.bannerTween = null;
			if (this.game.bannerImage == null) {
				try {
					this.game.bannerImage = Resources.loadImage("/nl.png");
				} catch (Exception e) {
					this.game.running = false;
					return;
				}
			}
			this.game.createBannerTween();

			// Caps visibleCount by the height left after header, footer, banner and one itemSpan,
			// using the same scaleTable factor as above.
			this.visibleCount = ((short) Math.min(
					this.visibleCount,
					(this.game.screenHeight - this.headerHeight
							- this.footerHeight
							- this.game.bannerImage.getHeight() - itemSpan)
							* GameScreen.scaleTable[this.itemPad + this.lineHeight] >> 16));

			// Height of the list area. Example: 5 rows of 20 plus 30 of header and footer give
			// 130.
			this.bottomY = ((short) (this.visibleCount * (this.lineHeight + this.itemPad)
					+ (this.headerHeight + this.footerHeight)));
			this.contentBottom = this.bottomY;
		}
		this.stepSize = 1;
		if (this.menuKind == "") {
			this.selected = 0;
		}
	}

	// Keeps the paired control options (items 0/1 and 3/4) from holding the same value.
	private void syncExclusiveItems() {
		// selected shows which member of the pair the user just changed, so its partner is the one
		// flipped. Example: items 0 and 1 both 0 with item 1 changed gives item 0 = 1, and its
		// changed flag is set so the new value is written.
		if ((this.selected == 1)
				&& (this.itemState[0][0] == this.itemState[1][0])) {
			if (this.itemState[0][0] == 0) {
				this.itemState[0][0] = 1;
			} else if (this.itemState[0][0] == 1) {
				this.itemState[0][0] = 0;
			}
			this.items[0].selected = this.itemState[0][0];
			this.itemState[0][1] = 1;
		}
		// Mirror of the case above: item 0 was changed, so item 1 is flipped.
		if ((this.selected == 0)
				&& (this.itemState[1][0] == this.itemState[0][0])) {
			if (this.itemState[1][0] == 0) {
				this.itemState[1][0] = 1;
			} else if (this.itemState[1][0] == 1) {
				this.itemState[1][0] = 0;
			}
			this.items[1].selected = this.itemState[1][0];
			this.itemState[1][1] = 1;
		}
		// Item 3 has two values and item 4 has three, so they can be equal only at 0 or 1. The
		// flip toggles between those two.
		if ((this.selected == 3)
				&& (this.itemState[4][0] == this.itemState[3][0])) {
			if (this.itemState[4][0] == 0) {
				this.itemState[4][0] = 1;
			} else if (this.itemState[4][0] == 1) {
				this.itemState[4][0] = 0;
			}
			this.items[4].selected = this.itemState[4][0];
			this.itemState[4][1] = 1;
		}

		// When item 4 changes, item 3 is marked changed even if no flip was needed, so
		// syncOptions(true) rewrites it too.
		if (this.selected == 4) {
			if (this.itemState[3][0] == this.itemState[4][0]) {
				if (this.itemState[3][0] == 0) {
					this.itemState[3][0] = 1;
				} else if (this.itemState[3][0] == 1) {
					this.itemState[3][0] = 0;
				}
				this.items[3].selected = this.itemState[3][0];
			}
			this.itemState[3][1] = 1;
		}
	}

	/**
	 * Returns the lines built by wrapText. After a text page closes in activate, this is null.
	 */
	public final String[] getWrappedText() {
		return this.wrappedText;
	}

	private final void buildLabels() {
		// Each row array is copied, so later "!!!" writes change only this view's table.
		String[][] source = (this.menuKind == "" ? this.game.startMenuLabels
				: this.game.gameMenuLabels);

		this.labels = new String[source.length][];

		for (int r = 0; r < source.length; r++) {
			this.labels[r] = new String[source[r].length];
			for (int c = 0; c < source[r].length; c++) {
				this.labels[r][c] = source[r][c];
			}
		}

		// "!!!" marks an entry that is hidden
		if (this.menuKind == "") {
			// Page 2 entry 3 is always hidden. Page 1 entries are hidden by flags: 4 without
			// pointer events, 2 when quitting is disabled, 1 when Resources.data[16] is not 31 or
			// the game is restricted, and 3 without a link.
			this.labels[2][3] = "!!!";
			if (!GameScreen.hasPointerEvents) {
				this.labels[1][4] = "!!!";
			}
			if (!this.game.quitEnabled) {
				this.labels[1][2] = "!!!";
			}
			if (Resources.data[16] != 31
					|| this.game.restricted) {
				this.labels[1][1] = "!!!";
			}
			if (!this.game.linkEnabled) {
				this.labels[1][3] = "!!!";
			}
		}

		// Both renderers end with spacing 0, or -1 in fontMode 1. wrapLines and activate's
		// text-page exit change this again later.
		this.font.spacing = 0;
		this.textFont.spacing = 0;

		if (this.game.fontMode == 4) {
			this.font.spacing = 0;
			this.textFont.spacing = 0;
		}

		if (this.game.fontMode == 1) {
			this.font.spacing = -1;
			this.textFont.spacing = -1;
		}

		// One kind uses the full view width; the other uses half the screen width.
		this.itemWidth = this.width;
		if (this.menuKind != "") {
			this.itemWidth = (short) (this.game.screenWidth >> 1);
		}
	}

	/**
	 * Builds the state 20 controls from itemState, then measures how much of the list overflows
	 * the screen.
	 */
	private final void buildItems() {
		// Allocates itemState if needed and fills it from cardState before the loop reads
		// itemState[i][0].
		syncOptions(false);
		String[][] src = this.game.optionLabels;
		this.items = new MenuItem[this.itemCount];

		// Control i gets id i + 1, label optionLabels[i][0] and its current value. Controls 0 to 5
		// are type 1 with an empty array; 6 to 9 are type 2 with a one-entry array.
		for (int i = 0; i < this.items.length; i++) {
			switch (i) {
				case 0: {
					byte v = this.itemState[i][0];
					this.items[i] = new MenuItem(
							(byte) (i + 1), (byte) 1,
							new int[][] {
					}, src[i][0],
							v, this.game);
					break;
				}
				case 1: {
					byte v = this.itemState[i][0];
					this.items[i] = new MenuItem(
							(byte) (i + 1), (byte) 1,
							new int[][] {
					}, src[i][0],
							v, this.game);
					break;
				}
				case 2: {
					byte v = this.itemState[i][0];
					this.items[i] = new MenuItem(
							(byte) (i + 1), (byte) 1,
							new int[][] {
					}, src[i][0],
							v, this.game);
					break;
				}
				case 3: {
					byte v = this.itemState[i][0];
					this.items[i] = new MenuItem(
							(byte) (i + 1), (byte) 1,
							new int[][] {
					}, src[i][0],
							v, this.game);
					break;
				}
				case 4: {
					byte v = this.itemState[i][0];
					this.items[i] = new MenuItem(
							(byte) (i + 1), (byte) 1,
							new int[][] {
					}, src[i][0],
							v, this.game);
					break;
				}
				case 5: {
					byte v = this.itemState[i][0];
					this.items[i] = new MenuItem(
							(byte) (i + 1), (byte) 1,
							new int[][] {
					}, src[i][0],
							v, this.game);
					break;
				}
				case 6: {
					byte v = this.itemState[i][0];
					this.items[i] = new MenuItem(
							(byte) (i + 1),
							(byte) 2,
							new int[][] {
									{
											'#'
									}
							}, src[i][0], v,
							this.game);
					break;
				}
				case 7: {
					byte v = this.itemState[i][0];
					this.items[i] = new MenuItem(
							(byte) (i + 1),
							(byte) 2,
							new int[][] {
									{
											'#'
									}
							}, src[i][0], v,
							this.game);
					break;
				}
				case 8: {
					byte v = this.itemState[i][0];
					this.items[i] = new MenuItem(
							(byte) (i + 1),
							(byte) 2,
							new int[][] {
									{
											'#'
									}
							}, src[i][0], v,
							this.game);
					break;
				}
				// Control 9's array depends on control 2's current value. It is fixed when
				// buildItems runs and is not rebuilt when control 2 changes later.
				case 9: {
					byte v = this.itemState[i][0];
					this.items[i] = new MenuItem(
							(byte) (i + 1), (byte) 2,
							this.itemState[2][0] == 0 ? new int[][] {
									{
											'!'
									}
							} : new int[][] {
									{
											'"'
									}
							},
							src[i][0], v, this.game);
					break;
				}
			}
		}

		this.edgeWidth = this.game.spriteMetrics[2][6];
		// View height minus twice the first row's indent and one font height. Example: 320 - 10 -
		// (10 + 16) = 284.
		this.scrollLimit = (short) ((short) (this.viewHeight - this.items[0].indent)
				- (short) (this.items[0].indent + this.font.getHeight()));
		short spaceLeft = this.scrollLimit;
		this.scrollOffset = 0;
		// total height of the items that do not fit on screen
		for (byte i = (byte) (this.items.length - 1); i >= 0; i--) {
			if (spaceLeft >= 0) {
				spaceLeft -= this.items[i].height;
			}
			if (spaceLeft < 0) {
				this.scrollOffset += this.items[i].height;
			}
		}
	}

	private final void wrapText() {
		String text = Resources.instance.readText(this.message);
		if (this.message == "") {
			text = text + this.game.linkText;
		}
		// Wraps to the view width minus three left insets.
		String[] lines = wrapLines(text, (short) (this.width - this.leftX * 3));

		// blank lines reserved below every line holding an icon tag
		this.extraLineCount = (short) (this.game.cellHeight
				* GameScreen.scaleTable[this.textFont.getHeight()] >> 16);

		// First pass: a line counts once however many tags it holds. '<' is only looked for up to
		// length - 3, so two characters can follow it.
		short extraLines = 0;
		for (short i = 0; i < lines.length; i++) {
			for (short j = 0; j <= lines[i].length() - 3; j++) {
				if (lines[i].charAt(j) == '<') {
					extraLines += this.extraLineCount;
					break;
				}
			}
		}

		// Second pass: copies each line and reserves blank lines after tagged ones. Example: with
		// extraLineCount 2, lines A, B<07, C become A, B<07, "", "", C, which fills the array
		// sized in the first pass exactly.
		short inserted = 0;
		this.wrappedText = new String[lines.length + extraLines];
		for (short i = 0; i < lines.length; i++) {
			this.wrappedText[i + inserted] = new String(lines[i]);
			for (short j = 0; j <= lines[i].length() - 3; j++) {
				if (lines[i].charAt(j) == '<') {
					for (short c = 1; c <= this.extraLineCount; c++) {
						this.wrappedText[i
								+ c
								+ inserted] = "";
					}
					inserted += this.extraLineCount;
					break;
				}
			}
		}

		// Drops a leading '-' (char 45) by rebuilding the line from index 1. For example "-abc"
		// becomes "abc" and "-" becomes an empty line.
		for (short i = 0; i < this.wrappedText.length; i++) {
			if ((this.wrappedText[i]
					.length() > 0)
					&& (this.wrappedText[i]
							.charAt(0) == 45)) {
				String stripped = "";
				for (byte pos = 1; pos < this.wrappedText[i].length(); pos++) {
					stripped = stripped
							+ ""
							+ this.wrappedText[i].charAt(pos);
				}
				this.wrappedText[i] = stripped;
			}
		}
		// Text height minus both top insets and a title allowance of one font line on screens
		// under 170 pixels wide (two otherwise), converted to a line count through the scaleTable
		// factor for the font height.
		this.pageSize = (short) ((this.viewHeight - this.topY * 2 - this.textFont.getHeight()
				* (this.width < 170 ? 1 : 2))
				* GameScreen.scaleTable[this.textFont.getHeight()] >> 16);

		this.edgeWidth = this.game.spriteMetrics[2][6];

		// The scroller area runs from below the title (sy) down to the screen height minus sprite
		// metric [3][17] and two margins (ey).
		short sy = (short) (this.topY + this.textFont.getHeight()
				* (this.width < 170 ? 1 : 2));
		short ey = (short) (this.game.screenHeight - (this.game.spriteMetrics[3][17] + this.game.margin * 2));

		// The three scroller images are loaded on the first text page only and reused afterwards.
		if (this.scrollerImages == null) {
			this.scrollerImages = new Image[3];
			for (int i = 0; i < this.scrollerImages.length; i++) {
				this.scrollerImages[i] = this.settings.loadImage("" + i + ".png", false);
			}
		}

		this.scroller = this.settings.createScroller(this.leftX, sy,
				this.game.screenWidth - this.leftX * 2, ey - sy,
				itemSpan, this.textFont,
				this.scrollerImages[0], this.scrollerImages[1], this.scrollerImages[2],
				0, 0, true, false, true);
	}

	/**
	 * Counts how many rows starting at topItem fit within scrollLimit. Example: rows of 30 and a
	 * limit of 100 give 3; it gives 0 if the first row alone is taller than the limit.
	 */
	private final byte countVisibleItems() {
		short sumX = 0;
		byte visibleCount = 0;

		while ((visibleCount + this.topItem < this.items.length)
				&& (sumX + this.items[(visibleCount + this.topItem)].height <= this.scrollLimit)) {
			sumX = (short) (sumX + this.items[(visibleCount + this.topItem)].height);
			visibleCount++;
		}

		return visibleCount;
	}

	/**
	 * Called every frame. Besides drawing, it reads touch input and may change selected, topItem
	 * and the game's key pulse flags. One of three layouts is drawn depending on state.
	 */
	public final void paint(Graphics g) {
		if (this.pulseFrames == null) {
			this.pulseFrames = this.settings.createPulse(0,
					this.game.margin, 1, 1, false, 1, 100);
		} else {
			Settings.tick(this.pulseFrames);
		}

		// On paged menus, a cursor resting on a hidden entry moves one entry forward per frame,
		// wrapping to 0, until it reaches a visible one.
		if ((this.state != 20)
				&& (this.state != 30)
				&& (this.labels[this.state][this.selected].equals("!!!"))) {
			this.selected = ((short) (this.selected + 1));
			if (this.selected >= this.labels[this.state].length) {
				this.selected = 0;
			}
		}
		// Cleared here, so only a tap found in this frame's row loop can set a direction.
		this.dirHint = 0;

		if (this.topItem <= 0) {
			this.topItem = 0;
		}

		Settings.step(this.layout);

		int drawX = this.extraOffset + (this.menuKind.equals("")
				? this.game.screenWidth - this.layout[0]
				: 0);

		if (itemSpan <= 0) {
			itemSpan = this.font.getHeight();
		}

		// The adjusted header is used for this frame only; the end of paint puts this saved value
		// back.
		short savedHeader = this.headerHeight;
		if (this.menuKind == "" && this.state > 0) {
			// Header height becomes whatever bottomY leaves after the page's rows and the header
			// and footer, never less than the saved height. bottomY then becomes the height of the
			// visible rows.
			this.headerHeight = (short) (this.bottomY - (this.labels[this.state].length
					* (this.lineHeight + this.itemPad) + (this.headerHeight + this.footerHeight)));
			this.bottomY = ((short) (this.visibleCount * (this.lineHeight + this.itemPad)));
			if (this.headerHeight < savedHeader) {
				this.headerHeight = savedHeader;
			}
		}

		// Reverses direction once the phase leaves the range 0..margin/2, so it overshoots by one
		// step on each side before turning.
		if ((this.blinkPhase < 0)
				|| (this.blinkPhase > this.game.margin >> 1)) {
			this.blinkDir = (!this.blinkDir);
		}
		if (this.blinkDir) {
			this.blinkPhase = ((byte) (this.blinkPhase + 1));
		} else {
			this.blinkPhase = ((byte) (this.blinkPhase - 1));
		}

		byte swing = (byte) (this.blinkPhase + 2);

		if (this.state == 20) {
			// Clears the screen to a solid colour once after the page is entered, then only the
			// panel is redrawn.
			if (this.needsRedraw) {
				this.needsRedraw = false;

				g.setClip(0, 0, this.width,
						this.viewHeight);
				g.setColor(23, 97, 10);
				g.fillRect(0, 0, this.width,
						this.viewHeight);
			}

			// The panel stops short of the scrollbar strip, which is sprite metric [2][6] wide
			// plus 1 pixel.
			this.game.drawPanel((short) 0, (short) 0,
					(short) (this.width - this.game.spriteMetrics[2][6] - 1),
					this.viewHeight, (byte) 1,
					g);
			g.setClip(0, 0, this.game.screenWidth,
					this.game.screenHeight);
			// The title is centred in the width left of the scrollbar, placed near the top on
			// narrow screens (under 170) and around topY otherwise.
			this.textFont.drawString(g, this.title,
					(this.width - this.game.scrollBarWidth() >> 1)
							- (this.textFont.stringWidth(this.title) >> 1),
					this.game.screenWidth < 170 ? this.textFont.getHeight() >> 1
							: this.topY - (this.textFont.getHeight() >> 1), 20);

			// On the first frame the motion is created and scrollTopItem is lined up with topItem,
			// so no offset is pending.
			if (this.scrollPos == null) {
				this.scrollTopItem = this.topItem;
				this.scrollPos = this.settings.createMotion(0, 0, this.game.margin);
			} else if (GameScreen.isPointerIn(0, 0,
					this.game.screenWidth - itemSpan,
					this.game.screenHeight)) {
				// Dragging moves scrollPos by the finger's delta. Once the drag passes above the
				// top row, the row above becomes topItem and its height is taken back out of
				// scrollPos. Example: a drag of 12 pixels down over 30-pixel rows gives topItem -
				// 1, dragDelta 18 and scrollPos -18, which leaves the old top row still drawn 12
				// pixels lower.
				if (this.lastTouchY >= 0) {
					int deltaY = this.lastTouchY - GameScreen.pointerY;
					this.dragDelta += deltaY;

					this.scrollPos[0] -= deltaY;

					while ((this.dragDelta < 0)
							&& (this.topItem > 0)
							&& (this.scrollTopItem > 0)) {
						short rowHeight = this.items[(this.topItem - 1)].height;

						this.topItem--;
						this.scrollTopItem--;
						this.dragDelta += rowHeight;

						this.scrollPos[0] -= rowHeight;
					}
				}

				this.lastTouchY = GameScreen.pointerY;
			} else {
				// Without a pointer, the offset is rebased when keys changed topItem, or when an
				// unsettled motion is left with no pointer on screen.
				this.lastTouchY = (-1);

				if ((this.scrollTopItem != this.topItem)
						|| ((Settings.isRunning(this.scrollPos))
								&& (this.scrollPos[0] != 0) && (!GameScreen
									.isPointerIn(0, 0, this.game.screenWidth,
											this.game.screenHeight)))) {
					int offset = this.scrollPos[0];

					// Turns whole rows of a drag offset into topItem moves: a negative offset
					// moves forward while later rows remain below, and a positive one moves back.
					if (this.topItem == this.scrollTopItem) {
						if (offset < 0) {
							while ((this.topItem + this.countVisibleItems() < this.items.length)
									&& (offset + this.items[this.topItem].height <= 0)) {
								offset += this.items[this.topItem].height;
								this.topItem++;
								if (this.scrollTopItem < this.items.length) {
									this.scrollTopItem++;
								}
							}
						} else if (offset > 0) {
							while ((this.topItem > 0)
									&& (offset - this.items[(this.topItem - 1)].height >= 0)) {
								this.topItem--;
								offset -= this.items[this.topItem].height;
								if (this.scrollTopItem > 0) {
									this.scrollTopItem--;
								}
							}
						}
					}

					// Keeps the selected row on screen by scrolling one row back or as many rows
					// forward as needed. Each forward row is also counted in hiddenOffset.
					if ((this.selected < this.topItem) && (this.topItem > 0)) {
						this.topItem--;
						offset -= this.items[this.topItem].height;
						if (this.scrollTopItem > 0) {
							this.scrollTopItem--;
						}
					}

					while (this.selected >= this.topItem + this.countVisibleItems()) {
						this.hiddenOffset += 1;
						offset += this.items[this.topItem].height;
						this.topItem++;
						if (this.scrollTopItem < this.items.length) {
							this.scrollTopItem++;
						}
					}

					// Adds the heights of rows between the old and new top so the first frame
					// starts where the list was. Example: keys moved topItem from 2 to 3 and row 2
					// is 30 high, so the offset becomes +30, which matches the 30-pixel rise of
					// the rows.
					int spanStart = Math.min(this.scrollTopItem, this.topItem);
					int spanEnd = Math.max(this.scrollTopItem, this.topItem);
					int sign = this.scrollTopItem < this.topItem ? 1 : -1;

					for (int spanRow = spanStart; spanRow < spanEnd; spanRow++) {
						if ((spanRow < this.items.length)
								&& (this.items[spanRow] != null)) {
							this.hiddenOffset += 1;
							offset += this.items[spanRow].height * sign;
						}
					}

					// A new motion is started from the combined offset, with the rows now counted
					// from topItem.
					this.scrollPos = this.settings.createMotion(offset, 0, this.game.margin);

					this.scrollTopItem = this.topItem;

					Settings.step(this.scrollPos);

					this.dragDelta = 0;
				} else {
					Settings.step(this.scrollPos);
				}
			}

			if (this.scrollPos[0] == 0) {
				this.hiddenOffset = 0;
			}

			byte drawIndex = 0;
			short drawY = (short) (this.items[0].indent + this.textFont.getHeight());

			if (this.game.screenWidth < 170) {
				drawY = (short) (this.textFont.getHeight() * 2);
			}

			// MenuItem's static clip window is shared by all rows: it starts half a margin above
			// the first row and ends above the bottom sprite and a margin.
			MenuItem.clipY = drawY - (this.game.margin >> 1);
			MenuItem.lineHeight = this.game.screenHeight - (this.game.spriteMetrics[3][18]
					+ this.game.margin) - MenuItem.clipY;

			int clipBottom = MenuItem.clipY + MenuItem.lineHeight;
			int visibleHeight = this.game.screenHeight - itemSpan - MenuItem.clipY;

			// items scrolled past in this frame are still drawn above the top
			if (this.hiddenOffset != 0) {
				// Draws rows scrolled past during the motion above the top. Example: topItem 5 and
				// hiddenOffset 2 start at row 3, raise drawY by the heights of rows 3 and 4, and
				// set drawIndex to -2.
				int hiddenIndex = Math.max(this.topItem
						- this.hiddenOffset, 0);
				this.hiddenOffset = 0;
				for (; hiddenIndex < this.topItem; hiddenIndex++) {
					drawY -= this.items[hiddenIndex].height;
					this.hiddenOffset++;
				}

				drawIndex = (byte) -this.hiddenOffset;
			}

			// The clip limits row drawing to the band between header and footer.
			g.setClip(0, this.headerHeight,
					this.game.screenWidth,
					this.game.screenHeight - this.footerHeight
							- this.headerHeight);

			// Each MenuItem.paint returns its drawn height. A result of 0 ends the loop, so rows
			// below the window are not visited.
			while (this.topItem + drawIndex < this.items.length) {
				short rowHeight = this.items[(this.topItem + drawIndex)].paint(
						g,
						this.topItem + drawIndex == this.selected,
						(short) (drawY + this.scrollPos[0]),
						(short) clipBottom);

				// Touch handling for this row: a press on another row moves the selection to it,
				// and a tap on the selected row acts as the left soft key.
				if (GameScreen.touchInput) {
					short itemHeight = this.items[this.topItem + drawIndex].height;
					if ((this.selected != this.topItem + drawIndex)
							&& GameScreen.isPressStartInClipped(0, drawY + this.scrollPos[0],
									this.game.screenWidth - itemSpan, itemHeight, 0, MenuItem.clipY,
									this.game.screenWidth - itemSpan, visibleHeight)) {
						this.selected = ((short) (this.topItem + drawIndex));
					}
					if ((this.selected == this.topItem + drawIndex)
							&& GameScreen.isTappedInClipped(0, drawY + this.scrollPos[0],
									this.game.screenWidth - itemSpan, itemHeight, 0, MenuItem.clipY,
									this.game.screenWidth - itemSpan, visibleHeight)) {
						this.game.leftSoftKeyPulse = 1;
					}
				}

				drawY += rowHeight;
				if (rowHeight != 0) {
					drawIndex++;
					continue;
				}
				if (this.topItem == this.topItem && this.topItem + drawIndex <= this.selected
						&& drawY + this.items[this.topItem + drawIndex].height < MenuItem.clipY
								+ MenuItem.lineHeight) {
				}
				break;
			}
			// Tap zones: above the list acts as up. In the bottom bar, the left corner acts as the
			// left soft key, the right corner as the right soft key, and the middle as down.
			if (GameScreen.touchInput) {
				if (GameScreen.isTapped(0, 0,
						this.game.screenWidth - itemSpan, MenuItem.clipY)) {
					this.game.upKeyPulse = 1;
				}
				int barTop = MenuItem.clipY + visibleHeight;
				int barHeight = this.game.screenHeight - barTop;
				if (GameScreen.isTapped(0, barTop, itemSpan, barHeight)) {
					this.game.leftSoftKeyPulse = 1;
				}
				if (GameScreen.isTapped(this.game.screenWidth - itemSpan, barTop,
						itemSpan, barHeight)) {
					this.game.rightSoftKeyPulse = 1;
				}
				if (GameScreen.isTapped(itemSpan, barTop,
						this.game.screenWidth - itemSpan * 2, barHeight)) {
					this.game.downKeyPulse = 1;
				}
			}

			// Pixels scrolled from the list's top are the heights above topItem minus
			// scrollPos[0]. The thumb y is sprite metric [3][14] plus a quarter of those pixels
			// times the track length, times the scaleTable factor for scrollOffset/4, shifted
			// right by 16.
			int scrolled = this.scrollPos == null ? 0 : -this.scrollPos[0];

			for (int i = 0; i < this.topItem; i++) {
				scrolled += this.items[i].height;
			}

			this.game.drawSlot(true, (short) (this.width - this.game.scrollBarWidth()), (short) 0,
					this.viewHeight, (short) (this.game.spriteMetrics[3][14]
							+ ((scrolled >> 2) * (this.viewHeight - this.game.spriteMetrics[3][14] * 2
									- this.edgeWidth)
									* GameScreen.scaleTable[this.scrollOffset >> 2] >> 16)),
					g);
			return;
		}

		// A labelled block, so the intro fade can leave early and still reach the header restore
		// at the end of paint.
		menu: {
			if (this.state == 30) {
				if (this.wrappedText == null) {
					return;
				}
				if (this.needsRedraw) {
					this.needsRedraw = false;

					g.setClip(0, 0, this.width,
							this.viewHeight);
					g.setColor(23, 97, 10);
					g.fillRect(0, 0, this.width,
							this.viewHeight);
				}

				// Title with sprite 16 on the left and sprite 15 on the right, each pushed out
				// from the text by swing, gap and margin so they pulse with blinkPhase.
				this.game.drawDefaultPanel((short) 0, (short) 0,
						(short) (this.width - this.game.scrollBarWidth()),
						this.viewHeight, g);

				g.setClip(0, 0, this.width,
						this.viewHeight);
				this.textFont.drawString(g, this.title,
						(this.width - this.game.scrollBarWidth() >> 1)
								- (this.textFont.stringWidth(this.title) >> 1),
						this.topY - (this.textFont.getHeight() >> 1) + 1, 20);

				this.game.drawSpriteNoClip((short) ((this.width - this.game.scrollBarWidth() >> 1)
						- (this.textFont.stringWidth(this.title) >> 1)
						- this.game.spriteMetrics[2][15] - swing - this.gap - this.game.margin),
						(short) (this.topY + (this.game.spriteMetrics[3][16] >> 1) - this.game.spriteMetrics[3][16]),
						(byte) 16, this.game.spriteSheet, this.game.spriteMetrics,
						g);

				this.game.drawSpriteNoClip((short) ((this.width - this.game.scrollBarWidth() >> 1)
						+ (this.textFont.stringWidth(this.title) >> 1) + swing + this.gap
						- this.textFont.spacing + this.game.margin),
						(short) (this.topY + (this.game.spriteMetrics[3][15] >> 1) - this.game.spriteMetrics[3][15]),
						(byte) 15, this.game.spriteSheet, this.game.spriteMetrics,
						g);

				g.setClip(0, 0, this.width,
						this.viewHeight);
				// The scroller draws wrappedText; topItem and pageSize are only used for clamping
				// in the key handlers.
				this.settings.drawScroller(this.scroller,
						this.scrollerImages[0], this.scrollerImages[1], this.scrollerImages[2],
						this.textFont, this.wrappedText, 4);
			} else {
				// For one menu kind, pixels of rows that are allowed but unused. Example:
				// visibleCount 6 with 4 shown entries and rows of 20 gives 40.
				int unusedPixels = 0;
				if (this.menuKind.equals("")) {
					int shownCount = this.labels[this.state].length;
					for (int j = 0; j < this.labels[this.state].length; j++) {
						if (this.labels[this.state][j].equals("!!!")) {
							shownCount -= 1;
						}
					}
					if (shownCount < this.visibleCount) {
						unusedPixels = (this.visibleCount - shownCount)
								* (this.itemPad + this.lineHeight);
					}
				}

				// hidden entries skipped while drawing; undone after the loop
				byte skipped = 0;
				// Exceptions while drawing are ignored and end the frame's list. The topItem
				// correction after the catch still runs.
				try {
					// While an intro timer is running with alpha effects, only a dark fade is
					// drawn this frame and the list is skipped.
					if (GameScreen.alphaEffects
							&& (this.game.introTimer < this.game.introDuration)
							&& (this.game.introTimer != 0)) {
						g.setClip(0, 0, this.width,
								this.viewHeight);
						if (this.settings.effectsEnabled) {
							this.game.drawFadeRect(g, 0, 0,
									this.width, this.viewHeight, 0, 95);
						}
						break menu;
					}
					if (this.menuKind == "") {
						if (this.needsRedraw) {
							this.needsRedraw = false;

							g.setClip(0, 0,
									this.width,
									this.viewHeight);
							if (this.settings.effectsEnabled) {
								this.game.drawFadeRect(g, 0, 0,
										this.width, this.viewHeight, 0, 65);
							}
						}

						this.game.drawDefaultPanel((short) drawX,
								this.contentTop, this.itemWidth,
								(short) (this.contentBottom
										- this.contentTop),
								g);
					} else {
						this.game.paintBackground(g, (byte) 0);
						this.game.drawPanel(
								(short) drawX,
								this.contentTop,
								this.itemWidth,
								(short) (this.contentBottom
										- this.contentTop - unusedPixels),
								(byte) 10, g);
					}

					// The number of rows drawn is visibleCount or the page length, whichever is
					// smaller.
					short rows = (short) (this.visibleCount < this.labels[this.state].length
							? this.visibleCount
							: this.labels[this.state].length);

					// The up arrow is shown only when rows are scrolled off the top, and bobs with
					// pulseFrames[0].
					if (this.topItem != 0) {
						g.setClip(drawX, 0,
								this.width, this.viewHeight);
						g.drawImage(
								this.upArrow,
								drawX + (this.itemWidth >> 1)
										- (this.upArrow.getWidth() >> 1),
								this.contentTop
										+ this.headerHeight
										- this.upArrow.getHeight()
										- this.pulseFrames[0], 20);
					}
					if (GameScreen.isTapped(drawX, 0,
							this.itemWidth, this.headerHeight)) {
						this.game.upKeyPulse = 1;
					}
					skipped = 0;

					g.setClip(drawX, 0,
							this.width, this.viewHeight);

					// The smallest and largest row centres drawn this frame mark the drag area and
					// the up and down tap zones.
					int listTop = this.game.screenHeight;
					int listBottom = 0;

					for (int i = 0; (i < rows)
							&& (this.topItem + i < this.labels[this.state].length); i++) {

						// Each hidden label moves topItem forward by one, so row i shows the next
						// visible label. The moves are counted in skipped and undone after the
						// loop.
						while ((this.topItem + i < this.labels[this.state].length)
								&& (this.labels[this.state][(this.topItem + i)] == "!!!")) {
							this.topItem += 1;
							skipped++;
						}

						// Some rows show their current setting after a separator. For this kind,
						// page 0 rows 1 to 4 show labels[2][0] when on and labels[2][1] when off.
						// Row 5 shows bgIndex, or labels[6][0] when it is 0; for example bgIndex 3
						// shows "3".
						String valueText = "";

						if (this.menuKind == "") {
							if (this.state == 0) {
								if (this.topItem + i == 5) {
									valueText = ""
											+ (this.game.bgIndex == 0
													? this.labels[6][0]
													: "" + this.game.bgIndex);
								}
								if (this.topItem + i == 4) {
									valueText = ""
											+ this.labels[2][(this.game.interfaceOn
													? 0
													: 1)];
								}
								if (this.topItem + i == 3) {
									valueText = ""
											+ this.labels[2][(this.game.dialogsOn
													? 0
													: 1)];
								}
								if (this.topItem + i == 2) {
									valueText = ""
											+ this.labels[2][(GameScreen.vibrationEnabled
													? 0
													: 1)];
								}
								if (this.topItem + i == 1) {
									valueText = ""
											+ this.labels[2][(GameScreen.musicEnabled
													? 0
													: 1)];
								}
							}
						} else {
							// For the other kind, page 2 rows 0 to 2 use labels[5] for on and off,
							// page 3 row 2 shows labels[6][playerOption], and page 4 row 0 shows
							// labels[7][1] unless Resources.data[260] is 31, which gives
							// labels[7][2].
							if (this.state == 2) {
								if (this.topItem + i == 2) {
									valueText = ""
											+ this.labels[5][(this.game.dialogsOn
													? 0
													: 1)];
								}
								if (this.topItem + i == 1) {
									valueText = ""
											+ this.labels[5][(GameScreen.vibrationEnabled
													? 0
													: 1)];
								}
								if (this.topItem + i == 0) {
									valueText = ""
											+ this.labels[5][(GameScreen.musicEnabled
													? 0
													: 1)];
								}
							}
							if ((this.state == 3) && (this.topItem + i == 2)) {
								valueText = ""
										+ this.labels[6][(this.game.playerOption)];
							}
							if ((this.state == 4) && (this.topItem + i == 0)) {
								valueText = ""
										+ this.labels[7][(Resources.data[260] != 31 ? 0
												: 1) + 1];
							}
						}

						short pulse = 0;
						if (this.topItem + i == this.selected) {
							pulse = swing;
						}

						String text;
						if (valueText != "") {
							text = this.labels[this.state][(this.topItem + i)]
									+ (this.menuKind == "" ? this.labels[4][0] : this.labels[9][0])
									+ valueText;
						} else {
							text = this.labels[this.state][(this.topItem + i)];
						}

						short textX = (short) (drawX
								+ (this.itemWidth >> 1)
								- (this.font.stringWidth(text) >> 1) + this.scrollAmount);

						// Row top inside the panel. Example: contentTop 90, itemPad 4, header 20,
						// rows of 16 + 4 and font 16 put row 2 at 90 + 2 + 20 + 40 + 8 - 8 = 152.
						short textY = (short) (this.contentTop + (this.itemPad >> 1)
								+ this.headerHeight
								+ (this.itemPad + this.lineHeight) * i
								+ (this.lineHeight >> 1)
								- (this.font.getHeight() >> 1) + this.scrollAmount);

						if (listTop > (textY + (this.lineHeight >> 1))) {
							listTop = (textY + (this.lineHeight >> 1));
						}

						if (listBottom < textY + (this.lineHeight >> 1)) {
							listBottom = (textY + (this.lineHeight >> 1));
						}

						if (this.selected == this.topItem + i) {
							selectedY = (short) (textY + (this.lineHeight >> 1));
						}
						if (this.topItem + i != this.selected) {
							// Row 5 of this kind, when not selected, gets arrows on both sides to
							// show it changes left and right.
							if ((this.menuKind == "")
									&& (this.topItem + i == 5)) {
								Settings.drawArrow(
										g,
										(short) (textX - (swing >> 1) - this.gap - this.font.spacing
												- this.game.margin * 2),
										(short) (textY + (this.font.getHeight() - this.font.charHeight >> 1)),
										16752128,
										this.game.margin,
										4);
								Settings.drawArrow(
										g,
										textX + (swing >> 1) + this.font.stringWidth(text) + this.gap
												+ this.game.margin * 2,
										(short) (textY + (this.font.getHeight() - this.font.charHeight >> 1)),
										16752128, this.game.margin,
										6);
							}
						} else if (this.menuKind == "") {
							// Selected rows of this kind get sprites 16 and 15 on either side. On
							// row 5 they swing twice as far.
							this.game.drawSpriteNoClip(
									(short) (textX - pulse
											* (this.topItem + i == 5 ? 2 : 1)
											- this.game.spriteMetrics[2][16]
											- this.gap
											- this.font.spacing
											- this.game.margin),
									(short) (textY
											+ (this.font.getHeight() - this.font.charHeight >> 1)
											- (this.game.spriteMetrics[3][16] >> 1)),
									(byte) 16,
									this.game.spriteSheet,
									this.game.spriteMetrics,
									g);
							this.game.drawSpriteNoClip(
									(short) (textX
											+ pulse
											* (this.topItem + i == 5 ? 2 : 1)
											+ this.font.stringWidth(text) + this.gap
											+ this.game.margin),
									(short) (textY
											+ (this.font.getHeight() - this.font.charHeight >> 1)
											- (this.game.spriteMetrics[3][15] >> 1)),
									(byte) 15,
									this.game.spriteSheet,
									this.game.spriteMetrics,
									g);
						} else {
							// Selected rows of the other kind get a dark fade box with an outline
							// in place of sprites.
							g.setColor(0);
							g.setClip(drawX, 0,
									this.width, this.viewHeight);

							this.game.drawFadeRect(
									g,
									drawX + 1,
									textY - (this.itemPad >> 1),
									this.itemWidth - 2,
									this.textFont.getHeight()
											+ (this.itemPad >> 1) * 2,
									0, 120);

							g.setColor(16752128);
							g.drawRect(drawX,
									textY - (this.itemPad >> 1),
									this.itemWidth - 1,
									this.textFont.getHeight()
											+ (this.itemPad >> 1) * 2);
						}

						// Rows with a one-character label ignore touch. A tap selects the row and
						// fires the left soft key with a direction hint; a press only moves the
						// selection. One kind leaves out the itemSpan column on the right.
						if ((GameScreen.touchInput)
								&& (this.labels[this.state][(this.topItem + i)]
										.length() != 1)) {
							int minusSpan = this.menuKind.equals("") ? itemSpan
									: 0;

							if (GameScreen.isTapped(drawX,
									textY - (this.itemPad >> 1), this.itemWidth
											- minusSpan,
									this.textFont.getHeight()
											+ (this.itemPad >> 1) * 2)) {
								this.selected = ((short) (this.topItem + i));
								this.game.leftSoftKeyPulse = 1;

								if (GameScreen.pointerX < (this.game.screenWidth >> 1)) {
									this.dirHint = -1;
								} else {
									this.dirHint = 1;
								}
							}

							if (GameScreen.isPressStartIn(drawX,
									textY - (this.itemPad >> 1), this.itemWidth
											- minusSpan,
									this.textFont.getHeight()
											+ (this.itemPad >> 1) * 2)) {
								this.selected = ((short) (this.topItem + i));
							}
						}

						String label = text;
						// For one kind, title rows (one-character labels) always blink.
						boolean shouldBlink = this.topItem + i == this.selected;
						// one-character entries show the title of the current page
						if (this.labels[this.state][(this.topItem + i)]
								.length() == 1) {
							label = this.title
									+ (this.menuKind == "" ? this.labels[5][0]
											: this.labels[10][0]);
							if (this.menuKind == "") {
								shouldBlink = true;
							}
							textX = (short) (drawX
									+ (this.itemWidth >> 1)
									- (this.font.stringWidth(label) >> 1) + this.scrollAmount);
						}

						// Anchor 20 is TOP|LEFT and 17 is HCENTER|TOP in MIDP Graphics. The
						// scrolling text is drawn centred on the row inside a box two font heights
						// above it.
						if (this.menuKind == "") {
							g.setClip(0, 0,
									this.game.screenWidth,
									this.game.screenHeight);

							this.font.drawString(g, label, textX, textY, 20);
						} else {
							Resources.drawScrollingText(
									g,
									this.textFont,
									label,
									drawX + this.game.margin,
									textY - this.textFont.getHeight() * 2,
									this.itemWidth - this.game.margin * 2,
									this.textFont.getHeight() * 4,
									shouldBlink,
									drawX + (this.itemWidth >> 1),
									textY + (this.textFont.charHeight >> 1) + 1,
									17);
						}

						// After the last drawn row: a tap on the footer area acts as down, and the
						// down arrow is shown only while later labels remain.
						if (i == rows - 1) {
							if (GameScreen.isTapped(drawX,
									this.bottomY - this.footerHeight
											- unusedPixels, this.itemWidth,
									this.footerHeight)) {
								this.game.downKeyPulse = 1;
							}

							if (this.topItem + rows < this.labels[this.state].length) {
								g.setClip(drawX, 0,
										this.width, this.viewHeight);
								g.drawImage(this.downArrow,
										drawX + (this.itemWidth >> 1)
												- (this.downArrow.getWidth() >> 1),
										this.contentBottom
												- this.footerHeight
												+ this.pulseFrames[0], 20);
							}
						}
					}

					this.topItem -= skipped;
					skipped = 0;

					// dragging over the list moves the selection one row at a time
					if (GameScreen.isPointerIn(0, listTop, this.game.screenWidth,
							listBottom - listTop)) {
						// One step happens when the drag passes half a row. Example: row step 20
						// and a drag of 25 make one move, then 19 is taken off, leaving 6.
						int rowStep = this.itemPad + this.lineHeight;
						if (this.lastListTouchY >= 0) {
							int delta = this.lastListTouchY - GameScreen.pointerY;
							this.scrollDelta += delta;
						}

						this.lastListTouchY = GameScreen.pointerY;

						// Limits the total work in this frame's drag handling to 50 tries.
						int gateCount = 50;

						while (Math.abs(this.scrollDelta) > (rowStep >> 1)) {
							gateCount--;

							// Calls selectNext or selectPrev only when the pointer is on the
							// correct side of the selected row, and repeats until topItem moves. A
							// move in the wrong direction, such as a wrap to 0, is undone.
							short savedSelected = this.selected;
							short savedTop = this.topItem;

							while (gateCount > 0 && savedTop == this.topItem) {
								gateCount--;

								if (this.scrollDelta > 0) {
									if (GameScreen.pointerY < selectedY) {
										selectNext();
									}
									if (savedTop <= this.topItem) {
										continue;
									}
									this.topItem = savedTop;
								} else {
									if (GameScreen.pointerY > selectedY) {
										selectPrev();
									}
									if (savedTop >= this.topItem) {
										continue;
									}
									this.topItem = savedTop;
								}
								break;
							}

							if ((this.scrollDelta > (rowStep >> 1))
									&& (Math.abs(this.scrollDelta) > (rowStep >> 1))) {
								this.scrollDelta -= rowStep - 1;
							}
							if ((this.scrollDelta < (-(rowStep >> 1)))
									&& (Math.abs(this.scrollDelta) > (rowStep >> 1))) {
								this.scrollDelta += rowStep - 1;
							}
							// The cursor is put back, so dragging scrolls topItem without moving
							// the selection.
							this.selected = savedSelected;
						}
					} else {
						this.lastListTouchY = (-1);
						this.scrollDelta = 0;
					}

					// When no row tap fired this frame, taps above or below the drawn rows act as
					// up or down.
					if (GameScreen.touchInput) {
						if (this.game.leftSoftKeyPulse == 0) {
							if (GameScreen.isTapped(0, 0,
									this.game.screenWidth - itemSpan, listTop)) {
								this.game.upKeyPulse = 1;
							}
							if (GameScreen.isTapped(0, listBottom,
									this.game.screenWidth - itemSpan,
									this.game.screenHeight - listBottom)) {
								this.game.downKeyPulse = 1;
							}
						}
					}

					if (this.menuKind != "") {
						this.game.paintBanner(g, (byte) 0);
					}
				} catch (Exception e) {
				}
				// skipped is reset after the normal undo, so this only takes effect when an
				// exception cut the row loop short.
				this.topItem -= skipped;

				// Example with step 20: 45 becomes 25, then 5, then 0.
				if (this.scrollAmount != 0) {
					if (this.scrollAmount < this.scrollStep) {
						this.scrollAmount = 0;
					} else {
						this.scrollAmount -= this.scrollStep;
					}
				}
			}
		}

		this.headerHeight = savedHeader;
	}

	// Draws the icons referenced by "<NN" tags in the given text.
	final void drawTags(Graphics gr, String t, int x, int y, int clipTop, int clipBottom) {
		for (short z = 0; z < t.length(); z = (short) (z + 1)) {
			if (t.charAt(z) == '<') {
				// A tag is '<' followed by two digits. "<07" gives (0 * 10) + 7 = 7, which is
				// drawn as that cell within the clip range.
				int cell = (t.charAt(z + 1) - '0') * 10
						+ (t.charAt(z + 2) - '0');
				gr.setClip(0, 0,
						this.game.screenWidth, this.game.screenHeight);
				this.game.drawCellAt(
						(short) clipTop,
						(short) clipBottom, true, true, (short) x, (short) y,
						(byte) cell, gr);

				// z is left on the character after the digits, which the loop increment then
				// passes over. If the character after that is another '<', x moves by half a cell;
				// otherwise it moves by a full cell plus 1.
				z = (short) (z + 3);
				if ((z + 1 < t.length()) && (t.charAt(z + 1) == '<')) {
					x += (this.game.cellWidth >> 1);
				} else {
					x += (this.game.cellWidth + 1);
				}
			}
		}
	}

	/**
	 * Leaves the controls page from state 20 or 7 without writing changes: itemState is dropped
	 * without syncOptions(true), so cardState keeps its old values. The view returns to page 4
	 * with entry 1 selected.
	 */
	private void leaveGame() {
		if ((this.state == 20) || (this.state == 7)) {
			this.title = null;
			this.itemState = null;
			this.items = null;
			resetScrollShift();
			this.topItem = 0;
			this.state = 4;
			this.selected = 1;
		}
	}

	/**
	 * Moves topItem so that selected lies in [topItem, topItem + visibleCount). After a downward
	 * move, each hidden entry between selected and the top pulls topItem back one row. Example: 4
	 * rows, selected 6, label 5 hidden gives topItem 3, then 2.
	 */
	private void clampScroll() {
		int shift = 0;

		while (this.selected < this.topItem) {
			this.topItem = ((short) (this.topItem - 1));
		}

		while (this.selected >= this.topItem + this.visibleCount) {
			this.topItem = ((short) (this.topItem + 1));
			shift++;
		}

		int tmpSelected = this.selected;
		if (shift > 0) {
			while ((tmpSelected >= this.topItem) && (this.topItem > 0)) {
				if (this.labels[this.state][tmpSelected] == "!!!") {
					this.topItem = ((short) (this.topItem - 1));
				}
				tmpSelected--;
			}
		}
	}

	public final void selectNext() {
		// The controls list stops at its last row without wrapping, then scrolls until the
		// selected row fits under countVisibleItems.
		if (this.state == 20) {
			if (this.selected + 1 < this.items.length) {
				this.selected = ((short) (this.selected + 1));
				if (this.selected > this.items.length - 1) {
					this.selected = 0;
					this.topItem = 0;
					return;
				}

				while (this.selected >= this.topItem + countVisibleItems()) {
					this.topItem = ((short) (this.topItem + 1));
				}
				return;
			}
			return;
		}

		// A text page moves the scroller one step and topItem by stepSize, never past
		// wrappedText.length - pageSize.
		if (this.state == 30) {
			settings.scroll(scroller, 1);
			if ((this.wrappedText != null)
					&& (this.topItem < this.wrappedText.length - this.pageSize)) {
				this.topItem = ((short) (this.topItem + this.stepSize));
				if (this.topItem >= this.wrappedText.length - this.pageSize) {
					this.topItem = ((short) (this.wrappedText.length - this.pageSize));
				}
			}
			return;
		}

		int rows = this.visibleCount < this.labels[this.state].length ? this.visibleCount
				: this.labels[this.state].length;
		// Paged menus wrap to 0 after the last entry and then skip hidden labels going forward.
		this.selected = ((short) (this.selected + 1 == this.labels[this.state].length ? 0
				: this.selected + 1));

		byte hiddenBefore = 0;
		while ((this.labels[this.state][this.selected] == "!!!")
				&& (this.labels[this.state].length > this.selected)) {
			this.selected = ((short) (this.selected + 1));
		}
		// Hidden entries before the cursor take no row, so the visible position is selected minus
		// hiddenBefore. Example: 4 rows, selected 5 and 1 hidden give position 4, so topItem
		// becomes 1.
		for (byte i = 0; i < this.selected; i++) {
			if (this.labels[this.state][i] == "!!!") {
				hiddenBefore++;
			}
		}
		if (this.selected == 0) {
			this.topItem = 0;
		} else if (this.selected - hiddenBefore > this.topItem + (rows - 1)) {
			this.topItem = ((short) (this.selected - hiddenBefore - (rows - 1)));
		}

		// A one-character label is a title row, so the cursor steps past it.
		if (this.labels[this.state][this.selected].length() == 1) {
			this.selected = ((short) (this.selected + 1));
		}
		clampScroll();
	}

	/**
	 * Chooses an action from menuKind, state and selected. It may switch pages, save or restore
	 * the cursor with swapCursor, and returns an action string for the caller.
	 */
	public final String activate() {
		if (this.menuKind == "") {
			switch (this.state) {
				case 0: {
					// Setting introTimer to 1 starts the fade that paint draws while the timer is
					// between 0 and introDuration.
					this.game.introTimer = 1;
					resetScrollShift();
					this.state = 1;
					GameScreen.musicEnabled = true;
					String s;
					if ((s = this.selected == 1 ? "" : "") == "") {
						GameScreen.playMenuMusic();
					}
					this.selected = 0;
					// Starts on entry 1 under the same condition (data[16] is 31 and the game is
					// not restricted) under which buildLabels keeps page 1 entry 1 visible.
					if (Resources.data[16] == 31 && !this.game.restricted) {
						this.selected = 1;
					}
					return s;
				}
				case 1:
					if (this.selected == 0) {
						this.game.introTimer = 1;
						swapCursor(true);
						this.topItem = 0;
						resetScrollShift();
						this.state = 3;
						this.selected = 0;
						return "";
					}
					if (this.selected == 1 && Resources.data[16] == 31) {
						this.game.introTimer = 1;
						swapCursor(true);
						// Opens confirmation page 7 and records which entry and page led to it, so
						// case 7 can return the matching action.
						this.title = this.labels[this.state][this.selected];
						this.topItem = 0;
						resetScrollShift();
						this.prevMenu = (byte) this.selected;
						this.fromMenu = (byte) this.state;
						this.state = 7;
						this.selected = 1;
						return "";
					}
					if (this.selected == 2) {
						this.game.introTimer = 1;
						quit();
						return "";
					}
					if (this.selected == 4) {
						this.game.introTimer = 1;
						return "";
					}
					if (this.selected == 5) {
						// If page 16's third entry is hidden, this entry clears the overlay text
						// instead of opening page 16.
						if (this.labels[16][2].equals("!!!")) {
							this.game.clearOverlayText();
							return "";
						}
						this.title = this.labels[1][5];
						swapCursor(true);
						this.topItem = 0;
						this.state = 16;
						this.selected = 0;
						return "";
					}
					if (this.selected == 6) {
						this.game.introTimer = 1;
						swapCursor(true);
						this.topItem = 0;
						resetScrollShift();
						this.state = 2;
						this.selected = 0;
						return "";
					}
					if (this.selected != 7 && this.selected != 8 && this.selected != 3) {
						if (this.selected == 9) {
							this.game.introTimer = 1;
							swapCursor(true);
							this.title = this.labels[this.state][this.selected];
							this.topItem = 0;
							resetScrollShift();
							this.prevMenu = (byte) this.selected;
							this.fromMenu = (byte) this.state;
							this.state = 7;
							this.selected = 1;
							return "";
						}
						break;
					}
					this.game.introTimer = 1;
					if (this.selected == 7) {
						this.message = "";
						this.title = this.labels[1][7];
					}
					if (this.selected == 8) {
						this.message = "";
						this.title = this.labels[1][8];
					}
					// openLink returns false when the request went out, and the menu then returns
					// at once. Only a failed request goes on to the text page.
					if (this.selected == 3) {
						if (!openLink()) {
							return "";
						}
						this.message = "";
						this.title = this.labels[1][3];
					}
					// Opening a text page saves the cursor, requests a clear, hides the HUD and
					// wraps the text before switching to state 30.
					swapCursor(true);
					this.needsRedraw = true;
					this.game.showHud = false;
					wrapText();
					this.topItem = 0;
					this.state = 30;
					resetScrollShift();
					return "";
				// Page 2 breaks out to the options switch that follows this one.
				case 2:
					break;
				case 3:
					switch (this.selected) {
						case 0:
							this.game.introTimer = 1;
							swapCursor(true);
							this.title = this.labels[this.state][this.selected];
							this.topItem = 0;
							resetScrollShift();
							this.prevMenu = (byte) this.selected;
							this.fromMenu = (byte) this.state;
							this.state = 7;
							this.selected = 1;
							return "";
						case 1:
							this.game.introTimer = 1;
							swapCursor(true);
							this.topItem = 0;
							resetScrollShift();
							this.fromMenu = (byte) this.state;
							this.state = 4;
							this.selected = 1;
							return "";
						case 2:
							// Returned without changing the page.
							return "graph++";
						case 3:
							this.topItem = 0;
							resetScrollShift();
							this.state = 1;
							this.selected = 0;
							swapCursor(false);
							return "";
						default:
							return "";
					}
				case 4:
					switch (this.selected) {
						case 0:
							saveOptions();
							return "";
						// Opens the controls page: buildItems runs after state is set to 20, and
						// the help text read from "hl1.png" is wrapped to the width left of the
						// scrollbar and one cell. game.state becomes 10 when game.messages is not
						// null.
						case 1: {
							this.game.introTimer = 1;
							swapCursor(true);
							this.needsRedraw = true;
							this.topItem = 0;
							resetScrollShift();
							this.fromMenu = (byte) this.state;
							this.state = 20;
							buildItems();
							this.selected = 0;
							this.title = this.labels[3][1];
							String text;
							if ((text = Resources.instance.readText("hl1.png")) != null
									&& text != null) {
								this.game.messages = Resources.instance.wrapText(text,
										this.textFont,
										this.width - this.game.scrollBarWidth()
												- this.game.cellWidth, true);
							}
							if (this.game.messages != null) {
								this.game.state = 10;
							}
							return "";
						}
						case 2:
							this.topItem = 0;
							resetScrollShift();
							this.state = 3;
							this.selected = 0;
							swapCursor(false);
							return "";
						default:
							return "";
					}
				case 7:
					switch (this.selected) {
						case 1:
							this.game.introTimer = 1;
							this.title = null;
							if (this.prevMenu == 0 && this.fromMenu == 3) {
								return "start_game";
							}
							if (this.prevMenu == 1 && this.fromMenu == 1) {
								return "continue";
							}
							if (this.prevMenu == 9 && this.fromMenu == 1) {
								return "end";
							}
							// Confirming after the controls page writes changed controls into
							// cardState before game.saveOptions, then drops the controls and
							// returns to page 4 with entry 2 selected.
							if (this.fromMenu == 20) {
								this.title = null;
								syncOptions(true);
								this.game.saveOptions();
								this.itemState = null;
								this.items = null;
								resetScrollShift();
								this.topItem = 0;
								this.state = 4;
								this.selected = 2;
								swapCursor(false);
							}
							return "";
						// Cancel: from the controls page this discards changes through leaveGame;
						// otherwise it returns to the page that opened the confirmation.
						case 2:
							if (this.fromMenu == 20) {
								leaveGame();
								return "";
							}
							this.topItem = 0;
							resetScrollShift();
							this.state = this.fromMenu;
							this.selected = 0;
							this.title = null;
							swapCursor(false);
							return "";
						default:
							return "";
					}
				case 16:
					if (this.selected == 0) {
						this.game.clearOverlayText();
					}
					if (this.selected == 1) {
						if (this.game.restricted) {
							quit();
							return "";
						}
						this.game.clearOverlayImage();
					}
					if (this.selected == 2) {
						this.topItem = 0;
						this.state = 1;
						this.selected = 0;
						swapCursor(false);
					}
					return "";
				// Select on a control cycles it forward, the same as a right key.
				case 20:
					return adjustRight();
				// Closing a text page undoes the spacing set by wrapLines, frees the lines, shows
				// the HUD and returns to page 1.
				case 30:
					this.font.spacing = 0;
					if (this.game.fontMode == 1) {
						this.textFont.spacing = -1;
						this.font.spacing = -1;
					}
					if (this.game.fontMode == 4) {
						this.textFont.spacing = 0;
						this.font.spacing = 0;
					}
					this.game.showHud = true;
					this.topItem = 0;
					this.wrappedText = null;
					resetScrollShift();
					this.state = 1;
					this.selected = 0;
					this.title = null;
					swapCursor(false);
					return "";
				default:
					return "";
			}
			// options page of the start menu
			switch (this.selected) {
				case 0:
					return "";
				case 1:
					return "vibrator_on_of";
				case 2:
					return "dialog_on_of";
				case 3:
					if (this.dirHint < 0) {
						return "strip_on_of-";
					}
					if (this.dirHint > 0) {
						return "strip_on_of+";
					}
					return "strip_on_of";
				case 4:
					this.game.saveSettings();
					this.topItem = 0;
					resetScrollShift();
					this.state = 1;
					this.selected = 0;
					swapCursor(false);
					return "";
				default:
					return "";
			}
		}

		// Runs only for a menuKind that fails the first test, because every path inside that block
		// returns.
		if (this.state == 0) {
			if (this.selected == 0) {
				return "exit_menu";
			}
			if (this.selected == 1) {
				return "";
			}
			if (this.selected == 2) {
				return "vibrator_on_of";
			}
			if (this.selected == 3) {
				return "dialog_on_of";
			}
			if (this.selected == 4) {
				return "interface_on_of";
			}
			if (this.selected == 5) {
				if (this.dirHint < 0) {
					return "strip_on_of-";
				}
				if (this.dirHint > 0) {
					return "strip_on_of+";
				}
				return "strip_on_of";
			}
			// Entries 6 to 8 open page 3 as a confirmation, with entry 2 selected and the entry
			// recorded in prevMenu.
			if ((this.selected == 8)
					|| (this.selected == 7)
					|| (this.selected == 6)) {
				swapCursor(true);
				this.title = this.labels[this.state][this.selected];
				this.topItem = 0;
				resetScrollShift();
				this.fromMenu = (byte) this.state;
				this.state = 3;
				this.prevMenu = (byte) this.selected;
				this.selected = 2;
				return "";
			}
		}

		// On page 3, entry 1 returns an action chosen from prevMenu and fromMenu. Entry 2, or
		// entry 1 with no match, returns to fromMenu.
		if (this.state == 3) {
			switch (this.selected) {
				case 1:
					if ((this.prevMenu == 7)
							&& (this.fromMenu == 0)) {
						return "open_start_menu";
					}
					if ((this.prevMenu == 6)
							&& (this.fromMenu == 0)) {
						if (this.game.eliminationMode == 1) {
							return "start_game";
						}
						return "restart";
					}
					// Confirming from the last entry of the page it was opened from returns "end".
					if ((this.prevMenu == this.labels[this.fromMenu].length - 1)
							&& (this.fromMenu == 0)) {
						swapCursor(false);
						return "end";
					}
					break;
				case 2:
					break;
				default:
					return "";
			}
			this.topItem = 0;
			resetScrollShift();
			this.state = this.fromMenu;
			this.selected = 0;
			swapCursor(false);
			return "";
		}
		return "";
	}

	/**
	 * Handles the back or exit key. Ordinary pages move the cursor to their last entry, and state
	 * 20 opens a confirmation.
	 */
	public final String confirm() {
		switch (this.state) {
		case 0: {
			if (this.menuKind == "") {
				this.selected = ((short) (byte) (this.labels[0].length - 1));
			} else {
				this.selected = 0;
			}
			return "SelectedEnter";
		}
		case 1:
		case 2:
		case 3:
		case 4:
		case 7: {
			// Jumps to the last entry, then selectPrev followed by selectNext reruns hidden-entry
			// skipping and scroll adjustment so the cursor and topItem match what stepping would
			// give.
			this.selected = ((short) (byte) (this.labels[this.state].length - 1));
			selectPrev();
			selectNext();
			return "SelectedEnter";
		}
		case 20:
			// From state 20 this opens confirmation page 7 with fromMenu 20 and entry 1 selected.
			// activate then writes the changes or leaves through leaveGame.
			this.title = this.labels[8][0];
			this.topItem = 0;
			resetScrollShift();
			this.fromMenu = (byte) this.state;
			this.state = 7;
			this.selected = 1;
			return "";
		case 30:
			return "";
		default:
			return "";
		}
	}

	public final String adjustLeft() {
		switch (this.state) {
		case 0:
			if ((this.menuKind == "")
					&& (this.selected == 5)) {
				return "strip_on_of-";
			}
			return "";
		case 20:
			// Marks the control changed and steps its value down, wrapping to count - 1. Example
			// with 3 values: 0 becomes 2. syncExclusiveItems then repairs its pair.
			this.itemState[this.selected][1] = 1;
			this.itemState[this.selected][0] = ((byte) (this.itemState[this.selected][0] - 1));
			if (this.itemState[this.selected][0] < 0) {
				this.itemState[this.selected][0] = (byte) (this.itemState[this.selected][2] - 1);
			}
			this.items[this.selected].selected = this.itemState[this.selected][0];

			syncExclusiveItems();
			return "";
		case 30:
			// Pages up: three scroller steps, and topItem falls by pageSize but not below 0.
			this.settings.scroll(this.scroller, -1);
			this.settings.scroll(this.scroller, -1);
			this.settings.scroll(this.scroller, -1);
			if (this.topItem > 0) {
				this.topItem -= this.pageSize;
				if (this.topItem <= 0) {
					this.topItem = 0;
				}
			}
			return "";
		default:
			return "";
		}
	}

	public final String adjustRight() {
		switch (this.state) {
		case 0:
			if ((this.menuKind == "")
					&& (this.selected == 5)) {
				return "strip_on_of+";
			}
			return "";
		case 20:
			// Steps the value up, wrapping at the count in [2]. Example with 3 values: 2 becomes
			// 0.
			this.itemState[this.selected][1] = 1;

			this.itemState[this.selected][0] = ((byte) (this.itemState[this.selected][0] + 1));

			if (this.itemState[this.selected][0] >= this.itemState[this.selected][2]) {
				this.itemState[this.selected][0] = 0;
			}
			this.items[this.selected].selected = this.itemState[this.selected][0];

			syncExclusiveItems();
			return "";
		case 30:
			// Pages down: three scroller steps, and topItem rises by pageSize but stops at
			// wrappedText.length - pageSize. It reads wrappedText, so a text must be open.
			this.settings.scroll(this.scroller, 1);
			this.settings.scroll(this.scroller, 1);
			this.settings.scroll(this.scroller, 1);

			if (this.wrappedText.length - this.pageSize > this.topItem) {
				this.topItem += this.pageSize;
				if (this.wrappedText.length - this.pageSize < this.topItem) {
					this.topItem = ((short) (this.wrappedText.length - this.pageSize));
				}
			}
			return "";
		default:
			return "";
		}
	}

	public final void selectPrev() {
		// The controls list stops at row 0 without wrapping, and scrolls back one row when the
		// cursor goes above the top.
		if (this.state == 20) {
			if (this.selected - 1 >= 0) {
				this.selected = ((short) (this.selected - 1));
			}

			if ((this.selected < this.topItem)
					&& (this.topItem > 0)) {
				this.topItem = ((short) (this.topItem - 1));
			}

			return;
		}

		if (this.state == 30) {
			settings.scroll(scroller, -1);

			if (this.topItem > 0) {
				this.topItem = ((short) (this.topItem - this.stepSize));

				if (this.topItem <= 0) {
					this.topItem = 0;
				}
			}

			return;
		}

		int rows = this.visibleCount < this.labels[this.state].length ? this.visibleCount
				: this.labels[this.state].length;

		// Wraps to the last entry from 0, or from 1 when entry 0 is a one-character title row, so
		// the title is never selected.
		this.selected = ((short) ((this.labels[this.state][0].length() == 1 ? this.selected == 1
				: this.selected == 0)
						? this.labels[this.state].length - 1
						: this.selected - 1));

		while ((this.labels[this.state][this.selected] == "!!!")
				&& (this.labels[this.state].length > this.selected)) {
			this.selected -= 1;
		}

		byte hiddenBefore = 0;
		for (byte i = 0; i < this.selected; i++) {
			if (this.labels[this.state][i] == "!!!") {
				hiddenBefore++;
			}
		}

		// After wrapping to the last entry, the bottom of the list is shown. Example: 8 entries, 5
		// rows and 1 hidden before it give topItem 2.
		if (this.selected == this.labels[this.state].length - 1) {
			this.topItem = ((short) (this.labels[this.state].length - rows - hiddenBefore));
		} else if (this.selected < this.topItem) {
			this.topItem = this.selected;
		}

		clampScroll();
	}

	/**
	 * Leaves spacing at -1, or 0 in fontMode 4, after wrapping. Text pages are drawn with it until
	 * activate's case 30 resets it.
	 */
	private final String[] wrapLines(String text, short width) {
		this.font.spacing = -1;
		if (this.game.fontMode == 4) {
			this.textFont.spacing = 0;
			this.font.spacing = 0;
		}

		return Resources.instance.wrapText(text,
				this.font, width, true);
	}

	/**
	 * Only clears scrollAmount. Most page switches call it so rows start at their resting
	 * position.
	 */
	private void resetScrollShift() {
		this.scrollAmount = 0;
	}

	/**
	 * Sets Resources.data[260] to 0 and reloads the game's rules, then rereads the controls from
	 * cardState and passes each value to its MenuItem except the last.
	 */
	private final void saveOptions() {
		Resources.data[260] = 0;

		this.game.loadRules();

		syncOptions(false);

		if (this.items != null) {
			for (byte i = 0; i < this.items.length - 1; i++) {
				byte v = this.itemState[i][0];
				if (this.items != null) {
					this.items[i].setSelected(v);
				}
			}
		}
	}

	// true: writes the changed control options to the game's cardState; false: reads them from it
	private final void syncOptions(boolean write) {
		if (write) {
			// Only controls with the changed flag set are written. Loops over 1..36 with step 9
			// touch four cells, for example 1, 10, 19 and 28.
			for (byte i = 0; i < this.itemState.length; i++) {
				if (this.itemState[i][1] != 0) {
					switch (i) {
						case 0: {
							for (byte item = 1; item < 37; item += 9) {
								if (this.itemState[i][0] == 0) {
									this.game.cardState[1][item] = 2;
									this.game.cardState[2][item] = 1;
									this.game.cardState[1][(item + 1)] = 1;
									this.game.cardState[2][(item + 1)] = 0;
								} else {
									this.game.cardState[1][item] = 1;
									this.game.cardState[2][item] = 0;
									this.game.cardState[1][(item + 1)] = 2;
									this.game.cardState[2][(item + 1)] = 1;
								}
							}
							break;
						}
						// Control 1 writes the same cells as control 0 with the opposite value
						// test. Since syncExclusiveItems keeps the two different, both write the
						// same pattern.
						case 1: {
							for (byte item = 1; item < 37; item += 9) {
								if (this.itemState[i][0] == 1) {
									this.game.cardState[1][item] = 2;
									this.game.cardState[2][item] = 1;
									this.game.cardState[1][(item + 1)] = 1;
									this.game.cardState[2][(item + 1)] = 0;
								} else {
									this.game.cardState[1][item] = 1;
									this.game.cardState[2][item] = 0;
									this.game.cardState[1][(item + 1)] = 2;
									this.game.cardState[2][(item + 1)] = 1;
								}
							}
							break;
						}
						// For cells 6, 15, 24 and 33 with their neighbours: value 0 makes the
						// first cell the active one. The larger of the two [5] and [6] values
						// moves into it, and the neighbour is reset to 10 and 0; value 1 does the
						// reverse.
						case 2: {
							for (byte item = 6; item < 37; item += 9) {
								if (this.itemState[i][0] == 0) {
									this.game.cardState[4][item] = 1;
									this.game.cardState[4][(item + 1)] = 0;
									this.game.cardState[5][item] =
											(byte) Math.max(this.game.cardState[5][(item + 1)],
													this.game.cardState[5][item]);
									this.game.cardState[5][(item + 1)] = 10;
									this.game.cardState[6][item] =
											(byte) Math.max(this.game.cardState[6][(item + 1)],
													this.game.cardState[6][item]);
									this.game.cardState[6][(item + 1)] = 0;
								} else {
									this.game.cardState[4][item] = 0;
									this.game.cardState[4][(item + 1)] = 1;
									this.game.cardState[5][(item + 1)] =
											(byte) Math.max(this.game.cardState[5][(item + 1)],
													this.game.cardState[5][item]);
									this.game.cardState[5][item] = 10;
									this.game.cardState[6][(item + 1)] =
											(byte) Math.max(this.game.cardState[6][(item + 1)],
													this.game.cardState[6][item]);
									this.game.cardState[6][item] = 0;
								}
							}
							break;
						}
						// Cells 3, 12, 21 and 30 with their partners 6 higher. Value 0 sets the
						// partner in row 2, and value 1 sets the cell itself.
						case 3: {
							for (byte item = 3; item < 37; item += 9) {
								if (this.itemState[i][0] == 0) {
									this.game.cardState[2][item] = 0;
									this.game.cardState[2][(item + 6)] = 1;
								}
								if (this.itemState[i][0] == 1) {
									this.game.cardState[2][item] = 1;
									this.game.cardState[2][(item + 6)] = 0;
								}
							}
							break;
						}
						// Three values in row 3: 0 sets the partner, 1 sets the cell, and 2 clears
						// both. This matches the read branch, where [3][9] = 1 reads as 0.
						case 4: {
							for (byte item = 3; item < 37; item += 9) {
								if (this.itemState[i][0] == 0) {
									this.game.cardState[3][item] = 0;
									this.game.cardState[3][(item + 6)] = 1;
								}
								if (this.itemState[i][0] == 1) {
									this.game.cardState[3][item] = 1;
									this.game.cardState[3][(item + 6)] = 0;
								}
								if (this.itemState[i][0] == 2) {
									this.game.cardState[3][item] = 0;
									this.game.cardState[3][(item + 6)] = 0;
								}
							}
							break;
						}
						case 5: {
							if (this.itemState[i][0] == 0) {
								this.game.fourKingsRule = true;
							} else {
								this.game.fourKingsRule = false;
							}
							break;
						}
						case 6: {
							if (this.itemState[i][0] == 0) {
								this.game.cardState[1][35] = 0;
							} else {
								this.game.cardState[1][35] = 5;
							}
							break;
						}
						case 7: {
							if (this.itemState[i][0] == 0) {
								this.game.cardState[2][35] = 0;
							} else {
								this.game.cardState[2][35] = 1;
							}
							break;
						}
						case 8: {
							if (this.itemState[i][0] == 0) {
								this.game.cardState[5][35] = 10;
							} else {
								this.game.cardState[5][35] = 60;
							}
							break;
						}
						// Picks cell 33 or 34 by the larger [6] value and sets it to 20 (value 0)
						// or 40 (value 1). It runs after control 2 in the same pass, so it sees
						// control 2's move between 33 and 34.
						case 9: {
							if (this.itemState[i][0] == 0) {
								if (this.game.cardState[6][33] > this.game.cardState[6][34]) {
									this.game.cardState[5][33] = 20;
									this.game.cardState[6][33] = 20;
									this.game.cardState[5][34] = 10;
									this.game.cardState[6][34] = 0;
								} else {
									this.game.cardState[5][33] = 10;
									this.game.cardState[6][33] = 0;
									this.game.cardState[5][34] = 20;
									this.game.cardState[6][34] = 20;
								}
							} else {
								if (this.game.cardState[6][33] > this.game.cardState[6][34]) {
									this.game.cardState[5][33] = 40;
									this.game.cardState[6][33] = 40;
									this.game.cardState[5][34] = 10;
									this.game.cardState[6][34] = 0;
								} else {
									this.game.cardState[5][33] = 10;
									this.game.cardState[6][33] = 0;
									this.game.cardState[5][34] = 40;
									this.game.cardState[6][34] = 40;
								}
							}
							break;
						}
					}

					// After a control is written, its value is reset to 0 while its changed flag
					// stays set.
					this.itemState[i][0] = 0;
				}
			}
		} else {
			// Read mode: itemState is allocated on first use, and every row is refilled from
			// cardState with its flag cleared and its value count set.
			if (this.itemState == null) {
				this.itemState = new byte[this.itemCount][3];
			}

			for (byte i = 0; i < this.itemState.length; i++) {
				switch (i) {
					case 0: {
						this.itemState[i][0] = (this.game.cardState[1][1] == 2 ? (byte) 0
								: 1);
						this.itemState[i][1] = 0;
						this.itemState[i][2] = 2;
						break;
					}
					case 1: {
						this.itemState[i][0] = (this.game.cardState[1][1] == 2 ? (byte) 1
								: 0);
						this.itemState[i][1] = 0;
						this.itemState[i][2] = 2;
						break;
					}
					case 2: {
						this.itemState[i][0] = (this.game.cardState[4][6] == 1 ? (byte) 0
								: 1);
						this.itemState[i][1] = 0;
						this.itemState[i][2] = 2;
						break;
					}
					case 3: {
						this.itemState[i][0] = (this.game.cardState[2][3] == 1 ? (byte) 1
								: 0);
						this.itemState[i][1] = 0;
						this.itemState[i][2] = 2;
						break;
					}
					case 4: {
						// Example: [3][9] = 1 reads as 0, else [3][3] = 1 reads as 1, else 2.
						this.itemState[i][0] = (this.game.cardState[3][9] == 1 ? (byte) 0 :
								this.game.cardState[3][3] == 1 ? (byte) 1
										: (byte) 2);
						this.itemState[i][1] = 0;
						this.itemState[i][2] = 3;
						break;
					}
					case 5: {
						this.itemState[i][0] = (!this.game.fourKingsRule ? (byte) 1
								: 0);
						this.itemState[i][1] = 0;
						this.itemState[i][2] = 2;
						break;
					}
					case 6: {
						this.itemState[i][0] = (this.game.cardState[1][35] == 5 ? (byte) 1
								: 0);
						this.itemState[i][1] = 0;
						this.itemState[i][2] = 2;
						break;
					}
					case 7: {
						this.itemState[i][0] = (this.game.cardState[2][35] == 1 ? (byte) 1
								: 0);
						this.itemState[i][1] = 0;
						this.itemState[i][2] = 2;
						break;
					}
					case 8: {
						this.itemState[i][0] = (this.game.cardState[5][35] == 60 ? (byte) 1
								: 0);
						this.itemState[i][1] = 0;
						this.itemState[i][2] = 2;
						break;
					}
					case 9: {
						// Reads 1 if either cell 33 or cell 34 holds 40 in row 5.
						this.itemState[i][0] = (this.game.cardState[5][33] == 40 || this.game.cardState[5][34] == 40 ? (byte) 1
								: 0);
						this.itemState[i][1] = 0;
						this.itemState[i][2] = 2;
						break;
					}
				}
			}
		}
	}

	// Saves (true) or restores (false) the cursor and scroll position of the current page.
	private void swapCursor(boolean save) {
		// States at or beyond labels.length are ignored. Values are stored as bytes, so indices
		// above 127 do not survive. A restore overwrites any selected value set just before the
		// call.
		if (this.state < this.labels.length) {
			if (save) {
				this.savedSelection[this.state] = (byte) this.selected;
				this.savedTopItems[this.state] = (byte) this.topItem;
				return;
			}
			this.selected = this.savedSelection[this.state];
			this.topItem = this.savedTopItems[this.state];
		}
	}

	private final void quit() {
		// The quitting flag is set before Engine.exit is called.
		this.game.quitting = true;
		Engine.exit();
	}

	// Returns true when the link could not be opened.
	private final boolean openLink() {
		try {
			// platformRequest is the MIDP request to open a link. When it does not throw, the
			// game's running flag is cleared.
			NET_Lizard.instance.platformRequest(this.game.linkText);
			this.game.running = false;
			return false;
		} catch (Exception e) {
			return true;
		}
	}
}
