/*
 * Draws three touch-driven screens of a canvas, a paged text panel and two layouts of a player
 * list, and turns pointer presses, taps and swipes into flag fields set to 1. Each draw method is
 * called per frame and both paints and polls input, sharing the frame counter, the sprite table
 * layout and the font. The text screen cycles frame for its arrow animation. The list screens
 * count frame up to 12, rebuild cardPositions and call each player's setup on frame 1, and draw
 * from frame 2 on. When the players finish, or cardPositions[4][0] is 1, a list screen at frame 12
 * pauses, settles the round and sets state to 3.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	/**
	 * Height is captured once when the instance is built, and every layout below measures against
	 * it and screenWidth.
	 */
	final int screenHeight = getHeight();

	int defaultKey;

	// cooldown between two page-turning swipes
	byte swipeCooldown;

	static boolean initialized;

	final int screenWidth = getWidth();

	/**
	 * Screen mode: drawTextPage uses half the height unless it is 10 and dims below the panel when
	 * it is 8, and the list screens set it to 3 when the turn advances.
	 */
	short state;

	byte subState;

	boolean confirmQuit;

	/**
	 * Per-screen frame counter: the text screen cycles it for the arrow bounce, while the list
	 * screens count it up to 12, set up rows on 1 and draw from 2.
	 */
	byte frame;

	static boolean alphaEffects = true;

	boolean ready;

	boolean running;

	/**
	 * Sprite frame table indexed by frame number; as used here, row 2 holds frame widths and row 3
	 * frame heights.
	 */
	short[][] layout;

	boolean advancing;

	boolean awaitingInput;

	// current page of the text screen, starting at 1
	byte textPage;

	byte waitFrames;

	/**
	 * For each list row, the offset added to frame 19 to pick the sprite drawn at the left of that
	 * row.
	 */
	byte[] cardOrder;

	byte borderSize;

	short cardHeight;

	Image frameImage;

	Image panelTile;

	Image spriteSheet;

	byte margin;

	/**
	 * Indexed by line height; drawTextPage multiplies by the entry and shifts right 16 bits, so
	 * entries act as 16-bit fixed-point factors.
	 */
	static int[] scaleTable;

	TextRenderer font;

	MenuItem[] players;

	/**
	 * Index of the list row last pressed; reset to 0 whenever the rows are set up.
	 */
	byte shownHand;

	byte pageTotal;

	ImageLoader imageLoader;

	boolean firstRun;

	/**
	 * Passed to each player through setup; both list screens rebuild it on frame 1 and read row 4,
	 * column 0 as the advance signal.
	 */
	short[][] cardPositions;

	String[] messages;

	static String[] texts;

	short sleepDelay;

	/**
	 * hitBottom through drawState are input flags: the touch checks below only ever set them to 1
	 * and never clear them.
	 */
	byte hitBottom;

	byte getMenuActive;

	byte hitRight;

	byte getDialogOpen;

	byte hitBottomRight;

	byte drawState;

	/**
	 * Width-scaled swipe distance of 7, 14, 21 or 28 pixels; for screenWidth 240 the second test
	 * fails and 240 < 360 gives 3 * 7 = 21. It reads screenWidth, which is already set because
	 * field initialisers run in declaration order.
	 */
	final int dragThreshold = (screenWidth < 176 ? 1 : screenWidth < 240 ? 2 : screenWidth < 360 ? 3 : 4) * 7;

	byte gestureCooldown;

	short cardWidth;

	/**
	 * Current pointer x; pressX and pressY hold where the press began, so pressX - pointerX is the
	 * horizontal drag.
	 */
	static int pointerX;

	static int pressX;

	static int pressY;

	// Paged text screen; the characters * ~ & ^ in a line are drawn as inline icons.
	private final void drawTextPage(Graphics graphics) {
		// Only state 10 gets the full height; every other state gets the top half.
		short availableHeight = (short) (state != 10 ? screenHeight >> 1 : screenHeight);
		int scrollOffset = 0;
		int textOffset = 0;
		byte linesPerPage = (byte) ((availableHeight - font.lineHeight() * 3) * scaleTable[font.lineHeight()] >> 16);
		short pageHeight;
		byte pageCount;
		boolean hasPaging = false;
		// The panel needs one line per message plus two. If that is too tall, the panel takes the
		// full available height and the loop takes a ceiling: 25 messages at 10 per page go 25,
		// 15, 5, giving 3 pages.
		if ((pageHeight = (short) ((messages.length + 2) * font.lineHeight())) > availableHeight) {
			hasPaging = true;
			pageHeight = availableHeight;
			pageCount = 1;
			short pageRemaining = (short) messages.length;
			while (pageRemaining > linesPerPage) {
				pageRemaining -= linesPerPage;
				pageCount++;
			}
		} else {
			pageCount = 1;
			linesPerPage += 2;
		}
		// State 8 dims the area below the text panel. It uses an alpha fill when alphaEffects is set
		// and a solid black fill otherwise.
		if (state == 8) {
			graphics.setClip(0, pageHeight, screenWidth, screenHeight - pageHeight);
			if(alphaEffects) {
				fillRectAlpha(graphics, 0, pageHeight, screenWidth, screenHeight - pageHeight, 0, 20);
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, pageHeight, screenWidth, screenHeight - pageHeight);
			}
		}
		pageTotal = pageCount;
		drawPanel((short) 0, (short) 0, (short) screenWidth, pageHeight, graphics);
		graphics.setClip(0, 0, screenWidth, pageHeight);

		if(imageLoader.alphaEnabled) {
			fillRectAlpha(graphics, 0, 0, screenWidth, pageHeight, 0xffff00, 65);
		}
		// token collects plain characters until an icon character or the end of the line flushes
		// it.
		String token = "";
		int iconFrame = 0;
		// Page numbers start at 1. A value of 0 or less is lifted to the first page before the
		// line index (textPage - 1) * linesPerPage is used.
		if(textPage < 1) {
			textPage = 1;
		}
		for (byte line = 0; line < linesPerPage &&
				((textPage - 1) * linesPerPage + line) < messages.length; line++) {
			// Each line starts half a cardWidth in from the left edge.
			short penX = (short) (cardWidth >> 1);
			String lineText = messages[(textPage - 1) * linesPerPage + line];
			for (byte charIdx = 0; charIdx < lineText.length(); charIdx++) {
				if (lineText.charAt(charIdx) != '*' &&
						lineText.charAt(charIdx) != '~' &&
						lineText.charAt(charIdx) != '&' &&
						lineText.charAt(charIdx) != '^')
				{
					token = new StringBuffer().append(token).append(lineText.charAt(charIdx)).toString();
				} else {
					// Icon characters map to sprite frames: * to 52, ~ to 50, & to 51 and ^ to 53.
					if (lineText.charAt(charIdx) == '*') {
						iconFrame = 52;
					}
					if (lineText.charAt(charIdx) == '~') {
						iconFrame = 50;
					}
					if (lineText.charAt(charIdx) == '&') {
						iconFrame = 51;
					}
					if (lineText.charAt(charIdx) == '^') {
						iconFrame = 53;
					}

					// Text up to the icon is drawn first, then the icon at the advanced pen, and
					// the pen then moves past the icon width from layout row 2. Anchor 20 is
					// Graphics.TOP | Graphics.LEFT.
					graphics.setClip(0, 0, screenWidth, screenHeight);
					font.drawString(graphics, token, penX, (line + 1) * font.lineHeight() + (font.lineSpacing >> 1), 20);
					penX = (short) (penX + font.stringWidth(token));

					token = "";
					drawFrameAt(penX, (short) ((line + 1) * font.lineHeight()), (byte) iconFrame, spriteSheet, layout, graphics);
					penX = (short) (penX + layout[2][iconFrame]);
				}
			}
			// Reference comparison works here because an empty token is always the "" literal
			// assigned above, while any appended token is a new string.
			if (token != "") {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				font.drawString(graphics, token, penX, (line + 1) * font.lineHeight() + (font.lineSpacing >> 1), 20);
				token = "";
			}
		}
		// With paging, a two-line bar sits at the panel bottom and hintTop starts the page-button
		// tap zone: for lineHeight 16, Banner.size 20 and pageHeight 160, barHeight is 32,
		// bottomBarHeight 52 and hintTop 160 - 16 - 26 = 118.
		int barHeight = hasPaging? font.lineHeight() * 2 : 0;
		int bottomBarHeight = hasPaging? barHeight + Banner.size : 0;
		int hintTop = hasPaging? (pageHeight - (barHeight >> 1) - (bottomBarHeight >> 1)) : pageHeight;
		if (initialized && isTappedIn(0, 0, screenWidth, hintTop)) {
			drawState = 1;
		}
		if (hasPaging) {
			// a horizontal swipe over the text turns the page
			if (pressY < pageHeight && isPressedIn(0, 0, screenWidth, pageHeight)) {
				// A negative delta means the pointer moved right of the press point and sets
				// hitRight; a positive one sets getMenuActive. The 4-call cooldown keeps one long
				// drag from firing every frame, and leaving the panel resets it.
				if (swipeCooldown <= 0) {
					int dragDelta;
					if ((dragDelta = (pressX - pointerX)) < -dragThreshold) {
						hitRight = 1;
						swipeCooldown = 4;
					}
					if (dragDelta > dragThreshold) {
						getMenuActive = 1;
						swipeCooldown = 4;
					}
				} else {
					swipeCooldown--;
				}
			} else {
				swipeCooldown = 0;
			}
			// Tapping the left half of the bar sets getMenuActive and the right half hitRight.
			if (isTappedIn(0, hintTop, screenWidth, bottomBarHeight)) {
				if (pointerX < (screenWidth >> 1)) {
					getMenuActive = 1;
				}
				if (pointerX >= (screenWidth >> 1)) {
					hitRight = 1;
				}
			}
			if (initialized && isPressStartedIn(0, hintTop + bottomBarHeight, screenWidth, screenHeight - (hintTop + bottomBarHeight))) {
				drawState = 1;
			}
			// frame cycles through 0 to 2*margin+1 and drives the arrow bounce.
			if (frame <= margin * 2) {
				frame++;
			} else {
				frame = 0;
			}
			// While frame is below margin, the offset grows as margin + frame/2;
			// after that it shrinks as margin - frame/2. For example, with margin 4,
			// frame values 0, 2, 4 and 8 give offsets 4, 5, 2 and 0.
			byte arrowOffset = (byte) (margin - (frame >> 1) * (frame < margin? -1 : 1));
			graphics.setClip(0, pageHeight - barHeight, screenWidth, barHeight);
			if(imageLoader.alphaEnabled) {
				fillRectAlpha(graphics, 0, pageHeight - barHeight, screenWidth, barHeight, 0xff9e00, 65);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xff9e00);
			graphics.drawLine(0, pageHeight - barHeight, screenWidth, pageHeight - barHeight);
			if(frameImage != null) {
				graphics.drawImage(frameImage, (screenWidth >> 1) - (frameImage.getWidth() >> 1), pageHeight - barHeight, 20);
			}
			short pageLabelX = (short) ((screenWidth >> 1) - (font.stringWidth(new StringBuffer().append(textPage).append("/").append(pageCount).toString()) >> 1));
			// Places the label in the middle of the two-line bar, 1.5 line heights up from the
			// panel bottom.
			short pageLabelY = (short) ( pageHeight - font.lineHeight() - (font.lineHeight() >> 1));
			graphics.setClip(0, 0, screenWidth, screenHeight);
			font.drawString(graphics, new StringBuffer().append(textPage).append("/").append(pageCount).toString(), pageLabelX, pageLabelY + (font.lineSpacing >> 1), 20);
			// The back arrow (frame 7) sits margin pixels left of the label and the forward arrow
			// (frame 8) margin pixels right of it. Each bounces outward by arrowOffset, except the
			// back arrow on page 1 and the forward arrow on the last page, which stay still.
			short arrowLeftX = (short) (pageLabelX - (short) (margin + layout[2][7]));
			short arrowY = (short) (pageLabelY + (font.lineHeight() >> 1) - (layout[3][7] >> 1));
			drawFrameAt((short) (arrowLeftX - (textPage == 1? 0 : arrowOffset)), arrowY, (byte) 7, spriteSheet, layout, graphics);
			drawFrameAt((short) ((short) (arrowLeftX + (short) (margin * 2 + layout[2][7] +
					font.stringWidth(new StringBuffer().append(textPage).append("/").append(pageCount).toString()))) + (pageCount == textPage? 0 : arrowOffset)), arrowY, (byte) 8, spriteSheet, layout, graphics);
		} else {
			// Without paging, a press that starts below the panel sets drawState.
			if (initialized && isPressStartedIn(0, pageHeight, screenWidth, screenHeight - pageHeight)) {
				drawState = 1;
			}
		}
	}

	private final void drawMenuList(Graphics graphics) {
		// Once the players report finished, or cardPositions[4][0] is 1, the turn advances on the
		// frame on which the field frame reaches 12. Control then moves to state 3.
		if ((cardPositions == null && players[0].finished) ||
				((cardPositions != null) && (cardPositions[4][0] == 1)))
			if (frame == 12) {
				try {
					// This pause blocks the calling thread for sleepDelay * 12 milliseconds
					// before the turn advances.
					Thread.sleep(sleepDelay * 3 * 4);
				} catch (Exception e) {}
				applyTileData();
				waitFrames = 0;
				settleRound();
				// The advance check runs before the frame increment and does not return, so the
				// rest of this call still draws.
				state = 3;
			}
		// frame counts up to 12 and stops there. Layout setup runs only on frame 1, and
		// drawing starts from frame 2.
		if (frame < 12) {
			frame++;
		}
		if (frame > 1) {
			drawPanel((short) 0, (short) 0, (short) screenWidth, (short) screenHeight, (byte) 1, graphics);
		}
		// Rows are slotSize tall with slotGap between them; slotSize is the taller of the card and
		// the row sprite, frame 19.
		byte slotGap = (byte) (margin * 2 - borderSize);
		byte slotSize = (byte) Math.max(layout[3][19], cardHeight);
		short panelHeight;
		// This centres the list of players.length slots vertically. For example, with screenHeight
		// 320, 4 slots of size 40 and slotGap 8, the result is (320 - 192 - 8 + 4) >> 1 = 62, used
		// for both the top and bottom bands.
		short panelInset = panelHeight = (short) (screenHeight - players.length * (slotSize + slotGap) - slotGap + (slotGap >> 1) >> 1);
		short itemStartY;
		if (frame > 1) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if(imageLoader.alphaEnabled) {
				fillRectAlpha(graphics, 0, 0, screenWidth, panelHeight, 0, 65);
			}
			if(imageLoader.alphaEnabled) {
				fillRectAlpha(graphics, 0, screenHeight - panelHeight, screenWidth, panelHeight, 0, 65);
			}
			String title = texts[3];
			// Divider lines and the frame image are drawn only on screens wider than 170 pixels.
			if(screenWidth > 170) {
				graphics.setColor(0xff9e00);
				graphics.drawLine(0, panelHeight, screenWidth, panelHeight);
				graphics.drawLine(0, screenHeight - panelHeight, screenWidth, screenHeight - panelHeight);
				if(frameImage != null) {
					graphics.drawImage(frameImage, (screenWidth >> 1) - (frameImage.getWidth() >> 1), panelHeight, 20);
					graphics.drawImage(frameImage, (screenWidth >> 1) - (frameImage.getWidth() >> 1), screenHeight - panelHeight, 20);
				}
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			font.drawString(graphics, title, (screenWidth >> 1) - (font.stringWidth(title) >> 1), (panelHeight >> 1) - (font.lineHeight() >> 1), 20);
		}
		// When cardHeight is taller than the sprite in layout[3][19], the sprite is moved down by half
		// the difference so it sits centred in its slot.
		byte itemOffset = (byte) (layout[3][19] > cardHeight? 0 : (cardHeight - layout[3][19]) >> 1);
		byte itemIndex = 0;
		// Rows begin two border widths below the top band plus one slotGap, and each row steps
		// down by slotSize + slotGap.
		itemStartY = (short) (panelHeight + borderSize * 2);
		if (frame > 1) {
			short itemY = (short) (itemStartY + slotGap);
			while (itemIndex < players.length) {
				drawFrameAt(slotGap, (short) (itemY + itemOffset), (byte) (19 + cardOrder[itemIndex]), spriteSheet, layout, graphics);
				itemIndex++; itemY = (short) (itemY + (slotSize + slotGap));
			}
		}
		// Room at the right for a three-digit value plus margins; screenWidth minus this is the x
		// passed to drawValue.
		byte headerWidth = (byte) (margin * 2 + font.stringWidth("123"));
		if (frame == 1) {
			// Setup runs on this single frame and no row is drawn until frame 2, so every player
			// is set up before its first draw.
			gestureCooldown = 5;
			players[0].hintHidden = true;
			shownHand = 0;
			if (cardPositions != null) {
				cardPositions = null;
			}
			// cardPositions is rebuilt with one spare column. Index players.length in row 0 records
			// whether this is a repeat showing (1) or the first one (0). firstRun is set just
			// after, so only the first setup records 0.
			cardPositions = new short[5][players.length + 1];
			if (firstRun) {
				cardPositions[0][players.length] = 1;
			} else {
				cardPositions[0][players.length] = 0;
			}
			firstRun = true;
			// The mirror of itemOffset: when the row sprite is taller than the card, the card
			// moves down by half the difference, so whichever is smaller is centred in the slot.
			byte anchorOffset = (byte) (cardHeight > layout[3][19]? 0 : (layout[3][19] - cardHeight) >> 1);
			byte unitIndex = 0;
			short itemY = (short) (itemStartY + slotGap);
			while (unitIndex < players.length) {
				// Left x is past the row sprite, three gaps and an arrow width; right x stops
				// short of the value column, two gaps and an arrow width; both ends share one y.
				players[unitIndex].setup(cardPositions, (short) (layout[2][19] + (slotGap * 3) + layout[2][7]), (short) (itemY + anchorOffset), (short) (screenWidth - headerWidth - (slotGap * 2) - layout[2][7]), (short) (itemY + anchorOffset));
				unitIndex++; itemY = (short) (itemY + (slotSize + slotGap));
			}
		}
		byte maxLevel = 0;
		int maxBottom = 0;
		if (frame > 1) {
			for (byte unitIndex = 0; unitIndex < players.length; unitIndex++) {
					if (initialized) {
						// unitY is the top of the row band centred on the card. Pressing across
						// the band selects the row, pressing left of leftEdge sets getMenuActive
						// and right of rightEdge sets hitRight.
						int unitY = players[unitIndex].rowY + (cardHeight >> 1) - (slotSize >> 1) - (slotGap >> 1);
						int unitSpan = slotSize + slotGap;
						if (maxBottom < unitY + unitSpan) {
							maxBottom = unitY + unitSpan;
						}
						if(isPressedIn(0, unitY, screenWidth, slotSize)) {
							shownHand = unitIndex;
						}
						if(isPressedIn(0, unitY, players[unitIndex].leftEdge, unitSpan)) {
							getMenuActive = 1;
						}
						if(isPressedIn(players[unitIndex].rightEdge, unitY, screenWidth - players[unitIndex].rightEdge, unitSpan)) {
							hitRight = 1;
						}
					}
				players[unitIndex].draw(graphics);
				// maxLevel keeps the largest value any player's drawValue returns, for the hint
				// line.
				maxLevel = (byte) Math.max(maxLevel, players[unitIndex].drawValue(graphics, (short) (screenWidth - headerWidth), (short) (slotSize >> 1)));
			}
		}
		// Taps below the last row set drawState on the left half and hitBottomRight on the right.
		// Before rows are drawn, or when initialized is false, maxBottom stays 0 and the zone is
		// the whole screen.
		if (isTappedIn(0, maxBottom, screenWidth, screenHeight - maxBottom)) {
			if (pointerX < (screenWidth >> 1)) {
				drawState = 1;
			}
			else {
				hitBottomRight = 1;
			}
		}
		// Subtraction binds tighter than the shift, so this is half of the bottom band left after
		// the frame 6 height and one line.
		short hintY = (short) (((panelInset - layout[3][6])) - font.lineHeight() >> 1);
		if (!players[0].hintHidden) {
			String hintText = new StringBuffer().append(texts[6]).append(texts[7]).append(texts[8]).append(maxLevel).toString();
			// If the full hint is wider than the screen minus the icon and margin on both sides,
			// texts[7] is dropped from it.
			if (font.stringWidth(hintText) > screenWidth - (layout[2][5] + (margin * 2)) * 2) {
				hintText = new StringBuffer().append(texts[6]).append(texts[8]).append(maxLevel).toString();
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			font.drawString(graphics, hintText, (screenWidth >> 1) - (font.stringWidth(hintText) >> 1), screenHeight - panelInset + (hintY < margin? margin : hintY), 20);
		}
	}

	// Touch zones along the screen edges act as directional and soft keys.
	private final void drawCompactMenu(Graphics graphics) {
		// Zones are Banner.size wide: the bottom-left corner sets drawState, bottom-right
		// hitBottomRight, the top strip getDialogOpen, the bottom strip hitBottom, and the side
		// columns getMenuActive and hitRight. The top corners set nothing.
		if (initialized) {
			int bannerSize = Banner.size;
			if (isTappedIn(0, screenHeight - bannerSize, bannerSize, bannerSize)) {
				drawState = 1;
			}
			if (isTappedIn(screenWidth - bannerSize, screenHeight - bannerSize, bannerSize, bannerSize)) {
				hitBottomRight = 1;
			}
			if (isTappedIn(bannerSize, 0, screenWidth - (bannerSize * 2), bannerSize)) {
				getDialogOpen = 1;
			}
			if (isTappedIn(bannerSize, screenHeight - bannerSize, screenWidth - (bannerSize * 2), bannerSize)) {
				hitBottom = 1;
			}
			if (isTappedIn(0, bannerSize, bannerSize, screenHeight - (bannerSize * 2))) {
				getMenuActive = 1;
			}
			if (isTappedIn(screenWidth - bannerSize, bannerSize, bannerSize, screenHeight - (bannerSize * 2))) {
				hitRight = 1;
			}
		}
		// Same advance rule and pause as drawMenuList.
		if ((cardPositions == null && players[0].finished) ||
				((cardPositions != null) && (cardPositions[4][0] == 1)))
			if (frame == 12) {
				try {
					Thread.sleep(sleepDelay * 3 * 4);
				} catch (Exception e) {}
				applyTileData();
				waitFrames = 0;
				settleRound();
				state = 3;
			}
		if (frame < 12) {
			frame++;
		}
		if (frame > 1) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// Frame 18 sits in the bottom-left corner and frame 17 in the bottom-right, over a
			// darkened strip as tall as frame 17.
			graphics.drawImage(panelTile, 0, 0, 20);

			fillRectAlpha(graphics, 0, screenHeight - layout[3][17], screenWidth, layout[3][17], 0, 65);

			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xff9e00);
			graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);

			drawFrameAt((short) 0, (short) (screenHeight - layout[3][18]), (byte) 18, spriteSheet, layout, graphics);
			drawFrameAt((short) (screenWidth - layout[2][17]), (short) (screenHeight - layout[3][17]), (byte) 17, spriteSheet, layout, graphics);
		}
		byte slotSize = (byte) Math.max(layout[3][19], cardHeight);
		// Space left above the rows after the rows of slotSize + 1 and the bottom strip, never
		// below 2. For screenHeight 128, slotSize 20, 4 rows and a 16-pixel strip: 128 - 84 - 16 =
		// 28.
		short panelHeight = (short) Math.max(2, screenHeight - (slotSize + 1) * players.length - layout[3][17]);
		byte itemOffset = (byte) (layout[3][19] > cardHeight? 0 : (cardHeight - layout[3][19]) >> 1);
		byte itemIndex = 0;
		short itemTop;
		// The title is drawn only if that space is at least three half line heights: lineHeight 12
		// needs 18, so 28 qualifies.
		if (frame > 1 && panelHeight >= (font.lineHeight() >> 1) * 3) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			fillRectAlpha(graphics, 0, 0, screenWidth, panelHeight, 0, 65);

			String titleText = texts[3];
			graphics.setClip(0, 0, screenWidth, screenHeight);
			font.drawString(graphics, titleText, (screenWidth >> 1) - (font.stringWidth(titleText) >> 1), (panelHeight >> 1) - (font.lineHeight() >> 1), 20);
		}
		// Rows use a 1-pixel gap instead of slotGap and start two pixels below the top space.
		itemTop = (short) (panelHeight + 1);

		if (frame > 1) {
			short itemY = (short) (itemTop + 1);
			while (itemIndex < players.length) {
				drawFrameAt((short) 1, (short) (itemY + itemOffset), (byte) (19 + cardOrder[itemIndex]), spriteSheet, layout, graphics);
				itemIndex++; itemY = (short) (itemY + (slotSize + 1));
			}
		}
		byte buttonSpan = (byte) (margin * 2 + font.stringWidth("123"));
		// Unlike drawMenuList, setup here leaves gestureCooldown alone, and rows get no press
		// checks.
		if (frame == 1) {
			players[0].hintHidden = true;
			shownHand = 0;
			if (cardPositions != null) {
				cardPositions = null;
			}
			cardPositions = new short[5][players.length + 1];
			if (firstRun) {
				cardPositions[0][players.length] = 1;
			} else {
				cardPositions[0][players.length] = 0;
			}
			firstRun = true;
			byte anchorOffset = (byte) ((cardHeight) > layout[3][19]? 0 : (layout[3][19] - cardHeight) >> 1);
			byte unitIndex = 0;
			short itemY = (short) (itemTop + 1);
			while (unitIndex < players.length) {
				// Left x is the row sprite width plus 5 plus an arrow width; right x leaves
				// buttonSpan, 2 pixels and an arrow width.
				players[unitIndex].setup(cardPositions, (short) (layout[2][19] + 5 + layout[2][7]), (short) (itemY + anchorOffset), (short) (screenWidth - buttonSpan - 2 - layout[2][7]), (short) (itemY + anchorOffset));
				unitIndex++; itemY = (short) (itemY + (slotSize + 1));
			}
		}
		byte maxLevel = 0;
		if (frame > 1) {
			for (byte unitIndex = 0; unitIndex < players.length; unitIndex++) {
				players[unitIndex].draw(graphics);
				maxLevel = (byte) Math.max(maxLevel, players[unitIndex].drawValue(graphics, (short) (screenWidth - buttonSpan), (short) (slotSize >> 1)));
			}
		}
		if (!players[0].hintHidden) {
			String label = new StringBuffer().append(texts[6]).append(texts[7]).append(texts[8]).append(maxLevel).toString();
			if (font.stringWidth(label) > screenWidth - (layout[2][5] + (margin * 2)) * 2) {
				label = new StringBuffer().append(texts[6]).append(texts[8]).append(maxLevel).toString();
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// The hint goes on the bottom line of the screen, one pixel above the edge.
			font.drawString(graphics, label, (screenWidth >> 1) - (font.stringWidth(label) >> 1), screenHeight - font.lineHeight() - 1, 20);
		}
	}

}
