/*
 * Draws the end-of-round score table, keeps per-mode ratings and their serialized records, and
 * drives AI card choice plus the closing and suit-choice checks for cards numbered 1 to 36. Every
 * per-card fact lives in a row of cardState indexed by card number. pickCard finds a free card by
 * probing forward and sets state 4 when none remain, and the attack, follow and defense pickers
 * call it again on every retry. changeBackground fades through runFrame, which paces each frame in
 * waitFrame. tryAutoMove reads the pile and players to start a close or a suit choice, then raises
 * repaintFrames or hint text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	final int screenHeight = getHeight();
	final int screenWidth = getWidth();
	short state;
	short overlayState;
	int transitionDirection;
	boolean armed;
	boolean redrawPending;
	short[][] metrics;
	byte bgIndex;
	boolean menuOpen;
	boolean closeDialogShown;
	boolean keepTurn;
	boolean fourKingsRule;
	byte repaintFrames;
	byte suitChoice;
	boolean autoAdvance;
	boolean hintShown;
	boolean sortEnabled;
	boolean dealing;
	byte pageIndex;
	byte actionCount;
	byte suitCardRank;
	byte[] handOrder;
	byte closingPlayer;
	static int frameCounter;
	byte baseLevel;
	Image borderImage;
	Image backgroundImage;
	Image backImage;
	Image spriteSheet;
	/**
	 * One slot per mode, chosen in updateRating (slot 3 for game mode 1, otherwise playerCount -
	 * 2), each kept within 0..32000.
	 */
	static short[] ratings = null;
	byte margin;
	boolean leftPicturePending;
	boolean rightPicturePending;
	/**
	 * Columns are card numbers 1..36. Row 0 is the owner, 0 meaning free; findCard matches row 8
	 * against suit, row 7 against kind, row 5 against minPoints and row 1 against minPower.
	 */
	byte[][] cardState;
	static int[] scaleTable;
	BitmapFont font;
	Unit[] players;
	byte deckCount;
	byte playerCount;
	byte leadIndex;
	boolean roundOver;
	boolean altArt;
	byte[] pile;
	Engine renderer;
	/**
	 * Rows 0..3 hold one value per player for the score screen; scoreFlags has the same shape and
	 * blinks each entry.
	 */
	short[][] scores;
	/**
	 * 0 means steady; 1..3 is a blink counter advanced on each drawn frame, and a number whose
	 * counter is 3 is hidden that frame, so it shows two frames out of three.
	 */
	byte[][] scoreFlags;
	/**
	 * 100000 is a sentinel meaning no score message.
	 */
	int scoreDelta;
	String message;
	static byte[][] ratingRecords;
	byte currentPlayer;
	static String[] uiTexts;
	long frameStart;
	long frameEnd;
	byte leftSoftKeyPulse;
	byte cooldown;
	byte gameMode;
	byte noCardsLeft;

	private final void drawScoreScreen(Graphics graphics) {
		// A tap anywhere on the screen counts as a left soft key press.
		if (isTapped(0, 0, screenWidth, screenHeight)) {
			leftSoftKeyPulse = 1;
		}
		// Compact layout shows only score rows 2 and 3, with icons at the left edge.
		boolean compact = metrics[4][4] == 31;
		drawFrame((short) 0, (short) 0, (short) screenWidth, (short) screenHeight, graphics);
		// Example: a 160 px screen gives (160 >> 4) * 3 = 30.
		short bandHeight = (short) ((screenHeight >> 4) * 3);
		// scaleTable holds 16.16 fixed-point fractions, so "* scaleTable[n] >> 16" scales by
		// scaleTable[n]/65536. For example, 40 px of free space with a ratio of 16384 gives a gap of
		// 10.
		byte gap = (byte) ((screenHeight - bandHeight * 2 - metrics[3][19] - font.getHeight() * 4) * scaleTable[7] >> 16);
		// The subtraction binds before the shift, so this halves the height left after the avatar
		// row, four text lines and seven gaps. Example: 160 - 20 - 40 - 35 = 65, giving top 32.
		short top = (short) (screenHeight - metrics[3][19] - font.getHeight() * 4 - gap * 7 >> 1);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (renderer.effectsEnabled) {
			fillTinted(graphics, 0, 0, screenWidth, top, 0, 65);
		}
		if (renderer.effectsEnabled) {
			fillTinted(graphics, 0, screenHeight - top, screenWidth, top, 0, 65);
		}
		// use the short title when the full one does not fit
		String title;
		if (font.stringWidth(uiTexts[4] + uiTexts[5]) > screenWidth - metrics[2][12] * 2 - margin * 2) {
			title = uiTexts[4];
		} else {
			title = uiTexts[4] + uiTexts[5];
		}
		// Separator lines and border images are drawn only on screens wider than 140 px.
		if (screenWidth > 140) {
			graphics.setColor(16752128);
			graphics.drawLine(0, top, screenWidth, top);
			graphics.drawLine(0, screenHeight - top, screenWidth, screenHeight - top);
			if (borderImage != null) {
				graphics.drawImage(borderImage, (screenWidth >> 1) - (borderImage.getWidth() >> 1), top, 20);
				graphics.drawImage(borderImage, (screenWidth >> 1) - (borderImage.getWidth() >> 1), screenHeight - top, 20);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		font.drawString(graphics, title, (screenWidth >> 1) - (font.stringWidth(title) >> 1),
				(top >> 1) - (font.getHeight() >> 1), 20);
		int bottom = 0;
		short iconWidth;
		if (compact) {
			iconWidth = (short) (metrics[2][19] >> 2 + margin);
		} else {
			// Non-compact icon column is as wide as the widest of icons 0..4.
			iconWidth = (short) (byte) Math.max(metrics[2][0], Math.max(metrics[2][1],
					Math.max(metrics[2][2], Math.max(metrics[2][3], metrics[2][4]))));
		}
		// The free width left after the unit columns and the icon column is split by a
		// per-unit-count ratio. players.length must stay within the range that scaleTable covers.
		byte spacing = (byte) ((screenWidth - metrics[2][19] * players.length - iconWidth) * scaleTable[2 + players.length] >> 16);
		// The last score row gets a tinted band with a separator above it; bottom then works out
		// to screenHeight - top.
		if (!compact) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(16752128);
			graphics.drawLine(0, screenHeight - top - (gap * 2 + font.getHeight()), screenWidth,
					screenHeight - top - (gap * 2 + font.getHeight()));
			if (borderImage != null) {
				graphics.drawImage(borderImage, (screenWidth >> 1) - (borderImage.getWidth() >> 1),
						screenHeight - top - (gap * 2 + font.getHeight()), 20);
			}
			if (renderer.effectsEnabled) {
				fillTinted(graphics, 0, screenHeight - top - (gap * 2 + font.getHeight()), screenWidth,
						gap * 2 + font.getHeight(), 16776960, 65);
			}
			bottom = screenHeight - top - (gap * 2 + font.getHeight()) + gap * 2 + font.getHeight();
		}
		// Row icons end at labelX and the player columns begin one spacing further right.
		short labelX = (short) (iconWidth + spacing);
		short rowY = (short) (top + gap);
		short avatarX = (short) (labelX + spacing);
		for (byte i = 0; i < players.length; i++) {
			// The avatar sprite for each column is 19 plus that player's handOrder entry.
			drawImageUnclipped(avatarX, rowY, (byte) (19 + handOrder[i]), spriteSheet, metrics, graphics);
			avatarX += (short) (spacing + metrics[2][19]);
		}
		if (!compact) {
			drawImageUnclipped((short) (labelX - metrics[2][4]),
					(short) (rowY + (metrics[3][19] >> 1) - (metrics[3][4] >> 1)), (byte) 4, spriteSheet,
					metrics, graphics);
		}
		short scoreY = (short) (rowY + (metrics[3][19] + gap));
		// Centres an icon of height metrics[3][0] on a text line, plus 1 px. Example: font 12,
		// icon 8 gives 3.
		byte iconOffset = (byte) ((font.getHeight() - metrics[3][0] >> 1) + 1);
		// Rows 0..2 use icons 3, 2 and 1; at row 2 icon 0 is also drawn for row 3, one extra gap
		// lower.
		for (byte row = 0; row < 3 && !compact; row++) {
			drawImageUnclipped((short) (labelX - metrics[2][3 - row]),
					(short) (scoreY + row * (font.getHeight() + gap) + iconOffset), (byte) (3 - row), spriteSheet,
					metrics, graphics);
			if (row == 2) {
				drawImageUnclipped((short) (labelX - metrics[2][3 - (row + 1)]),
						(short) (scoreY + (row + 1) * (font.getHeight() + gap) + gap + iconOffset),
						(byte) (3 - (row + 1)), spriteSheet, metrics, graphics);
			}
		}
		byte columnStep = (byte) (metrics[2][19] + spacing);
		short columnX = (short) (labelX + spacing);
		if (compact) {
			drawImageUnclipped(spacing, (short) (scoreY + 0 * (font.getHeight() + gap)), (byte) 1, spriteSheet,
					metrics, graphics);
			drawImageUnclipped(spacing, (short) (scoreY + 2 * (font.getHeight() + gap) + gap), (byte) 0, spriteSheet,
					metrics, graphics);
			for (byte p = 0; p < players.length; p++) {
				// scores[2] is shown only while both its own counter and the row-1 counter are
				// below 3.
				if (scoreFlags[2][p] < 3 && scoreFlags[1][p] < 3) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					int textY = scoreY + 1 * (font.getHeight() + gap);
					font.drawString(graphics, "" + scores[2][p],
							(short) (columnX + columnStep * p + (metrics[2][19] >> 1)
									- (font.stringWidth("" + scores[2][p]) >> 1)), (short) textY, 20);
					bottom = Math.max(textY + font.getHeight(), bottom);
				}
				// blink counters cycle 1..3 while active
				if (scoreFlags[2][p] > 0) {
					if (scoreFlags[2][p] < 3) {
						scoreFlags[2][p]++;
					} else {
						scoreFlags[2][p] = 1;
					}
				}
				if (scoreFlags[1][p] > 0) {
					if (scoreFlags[1][p] < 3) {
						scoreFlags[1][p]++;
					} else {
						scoreFlags[1][p] = 1;
					}
				}
				if (scoreFlags[3][p] < 3) {
					int textY = scoreY + 3 * (font.getHeight() + gap) + gap;
					graphics.setClip(0, 0, screenWidth, screenHeight);
					font.drawString(graphics, "" + scores[3][p],
							(short) (columnX + columnStep * p + (metrics[2][19] >> 1)
									- (font.stringWidth("" + scores[3][p]) >> 1)), (short) textY, 20);
					bottom = Math.max(textY + font.getHeight(), bottom);
				}
				if (scoreFlags[3][p] > 0) {
					if (scoreFlags[3][p] < 3) {
						scoreFlags[3][p]++;
					} else {
						scoreFlags[3][p] = 1;
					}
				}
			}
		} else {
			// Each player's column draws rows 0..2 at one slot each, and row 3 below them with an
			// extra gap; bottom follows the lowest text drawn.
			for (byte p = 0; p < players.length; p++) {
				for (byte row = 0; row < 3; row++) {
					if (scoreFlags[row][p] < 3) {
						int textY = scoreY + row * (font.getHeight() + gap);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						font.drawString(graphics, "" + scores[row][p],
								(short) (columnX + columnStep * p + (metrics[2][19] >> 1)
										- (font.stringWidth("" + scores[row][p]) >> 1)), (short) textY, 20);
						bottom = Math.max(textY + font.getHeight(), bottom);
					}
					if (scoreFlags[row][p] > 0) {
						if (scoreFlags[row][p] < 3) {
							scoreFlags[row][p]++;
						} else {
							scoreFlags[row][p] = 1;
						}
					}
					if (row == 2) {
						if (scoreFlags[row + 1][p] < 3) {
							int textY = scoreY + (row + 1) * (font.getHeight() + gap) + gap;
							graphics.setClip(0, 0, screenWidth, screenHeight);
							font.drawString(graphics, "" + scores[row + 1][p],
									(short) (columnX + columnStep * p + (metrics[2][19] >> 1)
											- (font.stringWidth("" + scores[row + 1][p]) >> 1)), (short) textY,
									20);
							graphics.setClip(0, 0, screenWidth, screenHeight);
							bottom = Math.max(textY + font.getHeight(), bottom);
						}
						if (scoreFlags[row + 1][p] > 0) {
							if (scoreFlags[row + 1][p] < 3) {
								scoreFlags[row + 1][p]++;
							} else {
								scoreFlags[row + 1][p] = 1;
							}
						}
					}
				}
			}
		}
		// The remaining space below the score rows is scaled by scaleTable[3] to separate the two
		// message lines. The lines sit centred in the space between bottom and the screen edge.
		int messageGap = (screenHeight - bottom - font.getHeight() * 2) * scaleTable[3] >> 16;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		String[] lines;
		// Message lines appear only while scoreDelta holds a real value.
		if ((lines = buildScoreMessage()) != null) {
			// Both lines are centred on the midpoint between bottom and the screen edge, split by
			// messageGap. Example: height 160, bottom 120, font 10, messageGap 10: midpoint 140,
			// first line at 125, second at 145.
			font.drawString(graphics, lines[0], (screenWidth >> 1) - (font.stringWidth(lines[0]) >> 1),
					screenHeight - (screenHeight - bottom >> 1) - font.getHeight() - (messageGap >> 1), 20);
			font.drawString(graphics, lines[1], (screenWidth >> 1) - (font.stringWidth(lines[1]) >> 1),
					screenHeight - (screenHeight - bottom >> 1) + (messageGap - (messageGap >> 1)), 20);
		}
	}

	/**
	 * Reading must follow the same order as saveRatings writes: the shorts first, then the byte
	 * arrays.
	 */
	private void loadRatings(byte[] data, int len) {
		// The renderer then reads sequentially from this buffer.
		renderer.buffer = data;
		renderer.bufferLength = len;
		ratings = renderer.readShorts();
		ratingRecords = renderer.readByteArrays();
	}

	/**
	 * Writes ratings, then ratingRecords, into the given buffer through the renderer, the order
	 * loadRatings reads back.
	 */
	private void saveRatings(byte[] data, int len) {
		initStatics();
		renderer.buffer = data;
		renderer.bufferLength = len;
		renderer.writeShorts(ratings);
		renderer.writeByteArrays(ratingRecords);
	}

	private void clearScoreDelta() {
		// buildScoreMessage checks for this value and returns null, so the score screen shows no
		// message lines.
		scoreDelta = 100000;
	}

	private String[] buildScoreMessage() {
		if (scoreDelta == 100000)
			return null;

		String[] msg = new String[2];
		msg[0] = message;
		// Positive deltas get an explicit "+", negative ones keep their own minus, and zero shows
		// no sign. Example: 35 gives "+35".
		msg[1] = uiTexts[19] + (scoreDelta > 0 ? "+" : "") + "" + scoreDelta;
		return msg;
	}

	private void updateRating(int amount) {
		initStatics();
		// Example: amount 85 gives score 35, message "120-85= 35", and the rating slot rises by
		// 35.
		int score = 120 - amount;
		message = "120-" + amount + "= " + score;
		// Game mode 1 uses slot 3. Other modes use playerCount - 2, so playerCount is expected to be
		// at least 2.
		int index = (gameMode == 1) ? 3 : (playerCount - 2);
		scoreDelta = score;
		ratings[index] += score;
		// The rating is clamped to 0..32000 after the update, and the record is rebuilt from the
		// new value.
		if (ratings[index] < 0)
			ratings[index] = 0;
		if (ratings[index] > 32000)
			ratings[index] = 32000;
		ratingRecords[index] = renderer.createRecord();
	}

	/**
	 * Returns a free card number in 1..36, or -1 once every card is taken.
	 */
	private byte pickCard() {
		byte card = randomByte((byte) 36);
		boolean loop = true;

		while (loop) {
			// Rejects random values outside 1..36 and draws again.
			while (!(card > 0 && card <= 36)) {
				card = randomByte((byte) 36);
			}
			byte original = card;

			// walk forward, wrapping around, to the next free card
			while (cardState[0][card] != 0) {

				if (card < 36)
					card++;
				else
					card = 1;

				// Having wrapped back to the start means no card is free. Example: starting at 35
				// with 35 and 36 taken and 1 free returns 1.
				if (card == original) {
					card = -1;
					break;
				}
			}

			if (card == -1) {
				noCardsLeft = 1;
				state = 4;
				return -1;
			}

			else
				loop = false;
		}

		return card;
	}

	/**
	 * With fewer than 3 empty slots the pick is purely random. Otherwise the choice depends on
	 * listType and baseLevel: follow, attack or defense.
	 */
	public final byte chooseCard(byte listType) {
		if (deckCount < 3)
			return pickCard();
		if (listType == 10 && baseLevel > 2)
			return pickFollowCard();
		// Example: listType 10 at baseLevel 2 is neither follow (needs above 2) nor attack
		// (non-zero listType needs 1 or below), so it becomes pickDefenseCard(false).
		if (listType == 0 && baseLevel > 1
				|| listType != 0 && baseLevel <= 1)
			return pickAttackCard(listType != 0);
		return pickDefenseCard(listType == 0);
	}

	/**
	 * Returns the surviving card with the highest row-1 value when minPower is set, otherwise the
	 * first survivor; any filter that leaves nothing, or any exception, gives -1.
	 */
	public final byte findCard(byte owner, byte minPoints, byte suit, byte kind,
			byte minPower, byte prevOwner, boolean includeLoose) {
		try {
			// 37 entries hold up to 36 card numbers and still end with a 0.
			byte[] candidates = new byte[37];
			byte count = 0;
			byte start;

			// scan from a random start to the end, then wrap around from 1
			for (byte i = start = randomByte((byte) 36); i < 37; i++)
				if (cardState[0][i] == owner
						|| includeLoose && cardState[0][i] != 1 && includeLoose && cardState[0][i] != 5) {
					candidates[count] = i;
					count++;
				}

			byte nextOwner = (byte) (prevOwner + 1);
			// The wrapped part of the scan also accepts cards owned by prevOwner + 1.
			for (byte i = 1; i < start; i++) {
				if (cardState[0][i] == owner
						|| cardState[0][i] == nextOwner
						|| includeLoose && cardState[0][i] != 1 && includeLoose && cardState[0][i] != 5) {
					candidates[count] = i;
					count++;
				}
			}

			byte i, offset = 0;

			// Each filter removes failing entries and slides the survivors left by the count
			// removed so far in that filter. The list stays packed, with 0 ending it.
			if (suit != 0)
				for (i = 0; i < 37 && candidates[i] != 0; i++) {
					// Example: [4, 9, 12, 0] with 9 failing becomes [4, 12, 0, 0]; 12 slides left
					// by the one removal.
					if (cardState[8][candidates[i]] != suit) {
						candidates[i] = 0;
						offset++;
					} else if (offset != 0) {
						candidates[i - offset] = candidates[i];
						candidates[i] = 0;
					}
				}

			offset = 0;
			if (kind != 0)
				for (i = 0; i < 37 && candidates[i] != 0; i++) {
					if (cardState[7][candidates[i]] != kind) {
						candidates[i] = 0;
						offset++;
					} else if (offset != 0) {
						candidates[i - offset] = candidates[i];
						candidates[i] = 0;
					}
				}

			offset = 0;
			if (minPoints != 0)
				for (i = 0; i < 37 && candidates[i] != 0; i++) {
					if (cardState[5][candidates[i]] < minPoints) {
						candidates[i] = 0;
						offset++;
					} else if (offset != 0) {
						candidates[i - offset] = candidates[i];
						candidates[i] = 0;
					}
				}

			// maxPower is the list position of the survivor with the highest row-1 value.
			byte maxPower = 0;
			offset = 0;
			if (minPower != 0)
				for (i = 0; i < 37 && candidates[i] != 0; i++) {
					if (cardState[1][candidates[i]] < minPower) {
						candidates[i] = 0;
						offset++;
					} else {
						if (offset != 0) {
							candidates[i - offset] = candidates[i];
							candidates[i] = 0;
						}
						// Positions are read after packing, so maxPower always points at a kept
						// entry.
						if (cardState[1][candidates[i - offset]] > cardState[1][candidates[maxPower]])
							maxPower = (byte) (i - offset);
					}
				}

			if (candidates[0] == 0)
				return -1;

			return candidates[maxPower];

		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * One roll and the last player's level choose at most one redraw rule; retries stop after
	 * limit redraws (5 above level 9, 3 above 6, else 2). Branches are tested in order, so
	 * overlapping ranges go to the earlier one. Example: level 8, roll 45 misses the first two and
	 * redraws while row 5 is at least 10.
	 */
	private byte pickAttackCard(boolean aggressive) {
		byte card = 0;
		int tries;
		if ((card = pickCard()) == -1)
			return -1;
		byte level = (byte) players[players.length - 1].level;
		byte limit = (byte) (level > 9 ? 5 : (level > 6 ? 3 : 2));
		byte rand = randomByte((byte) 100);
		if (rand <= 20 && (level > 8 || aggressive == true)) {
			tries = 0;
			for (; cardState[1][card] >= 1 && tries < limit; card = pickCard(), tries++)
				;
		} else if (20 + (level > 7 ? -10 : 0) <= rand && rand < 40
				&& (level > 7 || aggressive == true)) {
			tries = 0;
			for (; cardState[2][card] == 1 && tries < limit; card = pickCard(), tries++)
				;
		} else if (60 + (level > 7 ? -20 : 0) <= rand
				&& rand < 80 + (level > 8 ? 20 : 0) && (level > 4 || aggressive == true)) {
			tries = 0;
			for (; cardState[5][card] >= 10 && tries < limit; card = pickCard(), tries++)
				;
		} else if (40 + (level > 7 ? -10 : 0) <= rand && rand < 60
				&& (level > 5 || aggressive == true)) {
			tries = 0;
			for (; cardState[3][card] != 1 && tries < limit; card = pickCard(), tries++)
				;
		}
		return card;

	}

	private byte pickFollowCard() {
		byte card = 0;
		int tries;
		if ((card = pickCard()) == -1)
			return -1;
		byte level = (byte) players[players.length - 1].level;
		byte limit = (byte) (level > 9 ? 5 : (level > 6 ? 3 : 2));
		byte rand = randomByte((byte) 100);
		// The follow chance widens from 55 to 80 above level 8, and only players above level 4
		// redraw.
		if (rand <= 55 + (level > 8 ? 25 : 0) && level > 4) {
			tries = 0;
			// Redraws while canTarget reports true for the pile's top card against the drawn card.
			for (; canTarget(pile[pile.length - 1], card)
					&& tries < limit; card = pickCard(), tries++)
				;
		}
		return card;
	}

	private byte pickDefenseCard(boolean defense) {
		byte card = 0;
		int tries;
		if ((card = pickCard()) == -1)
			return -1;
		byte level = (byte) players[players.length - 1].level;
		byte limit = (byte) (level > 9 ? 5 : (level > 6 ? 3 : 2));

		byte rand = randomByte((byte) 100);

		// The two stages share one roll and run in sequence. Example: level 10, roll 25 skips the
		// points stage (needs above 30), then redraws while row 2 is not 1.
		if (rand > 30 && rand <= 50 + (level > 8 ? (level > 9 ? 30 : 20) : 0)
				&& (level > 3 || defense == true)) {
			tries = 0;
			for (; cardState[5][card] < 5 && tries < limit; card = pickCard(), tries++)
				;
		}

		if (rand <= (20) && (level > 7 || defense == true)) {
			tries = 0;
			for (; cardState[1][card] <= 1 && tries < limit; card = pickCard(), tries++)
				;
		} else if (20 + (level > 7 ? -10 : 0) <= rand && rand < 40
				&& (level > 5 || defense == true)) {
			tries = 0;
			for (; cardState[2][card] != 1 && tries < limit; card = pickCard(), tries++)
				;
		}
		return card;
	}

	private void changeBackground(String eventType, boolean onlyBufferImage) {
		if (renderer.effectsEnabled) {
			transitionDirection = 2;
			for (int i = 0; i < 3; i++)
				runFrame(onlyBufferImage);
			transitionDirection = 0;
		}

		// these modes always need a background image
		boolean requireImage = altArt || gameMode == 1 || playerCount >= 4;

		// This event steps back; on underflow it wraps to the highest existing bgN.png. Example:
		// bg1..bg3 present and index 0 gives -1, the probe stops at missing bg4, and the index
		// becomes 3.
		if (eventType.equals("strip_on_of-")) {
			bgIndex--;

			if (bgIndex < 0 || (requireImage && bgIndex <= 0)) {
				bgIndex = 2;

				while (ResourceLoader.instance.resourceSize("bg" + bgIndex
						+ ".png") > 0)
					bgIndex++;
				bgIndex--;
			}
		} else {
			bgIndex++;
			// Stepping forward past the last file returns to 0, or stays at 1 when already 1.
			if (ResourceLoader.instance.resourceSize("bg" + bgIndex
					+ ".png") < 0) {
				if (bgIndex == 1)
					bgIndex = 1;
				else
					bgIndex = 0;
			}
		}

		if (requireImage && bgIndex == 0)
			bgIndex = 1;

		// Index 0 means no background image; the side pictures are marked for redrawing instead.
		if (bgIndex == 0) {
			backgroundImage = null;

			if (gameMode != 1 && playerCount < 4)
				if (bgIndex == 0) {
					leftPicturePending = true;
					rightPicturePending = true;
				}
		} else {
			// References are dropped before loading, so the old images need not stay held while
			// the new ones load.
			spriteSheet = null;
			backImage = null;
			backgroundImage = null;

			backgroundImage = renderer.loadBackground("bg"
					+ bgIndex + ".png", true);
			spriteSheet = renderer.loadImage("/c2.png",
					false);
			backImage = renderer.loadImage("/c0.png", false);
		}

		layoutDeckAndPile();

		// Without effects a single frame replaces the fade-in.
		if (!renderer.effectsEnabled) {
			runFrame(onlyBufferImage);
		}

		if (renderer.effectsEnabled) {
			transitionDirection = -2;
			for (int i = 0; i < 3; i++)
				runFrame(onlyBufferImage);
			transitionDirection = 0;
			return;
		}

	}

	private final void waitFrame() {
		// serviceRepaints makes the paint finish inside the measured time. Example: a 50 ms frame
		// sleeps 27 ms.
		frameStart = System.currentTimeMillis();
		repaint();
		serviceRepaints();
		updateKeyPulses();
		frameEnd = System.currentTimeMillis();

		// keep a frame at about 77 ms
		if ((frameEnd - frameStart) < 77) {
			try {
				Thread.sleep(77 - (frameEnd - frameStart));
			} catch (Exception e) {
			}
		}
	}

	private void runFrame(boolean onlyBufferImage) {
		// Draw failures and OutOfMemoryError are swallowed so a bad frame does not stop the
		// caller.
		if (!onlyBufferImage) {
			try {
				try {
					drawBackground();
					waitFrame();
					try {
						Thread.sleep(7);
					} catch (Exception e) {
					}
				} catch (Exception e) {
				}

			} catch (OutOfMemoryError e) {
			}

		} else {
			// The current state is kept and replaced by state 2 for this frame only. overlayState
			// exposes it during drawing and is reset to -1 afterward.
			short savedState = state;
			overlayState = state;
			state = 2;

			// Clears the first player's selection before drawing this frame.
			if (players != null && players[0] != null)
				players[0].selection = -1;

			try {
				try {
					drawBackground();
					waitFrame();
					try {
						Thread.sleep(7);
					} catch (Exception e) {
					}
				} catch (Exception e) {
				}

			} catch (OutOfMemoryError e) {
			}

			state = savedState;
			overlayState = -1;
		}
	}

	/**
	 * Returns true while a suit choice or a close decision is pending, false otherwise.
	 */
	private boolean tryAutoMove() {
		if (players == null)
			return false;

		// Runs only while a pile exists and nobody has closed yet.
		if (pile != null && closingPlayer == -1) {

			// The check fires once per arming. It needs at least four cards queued, or one when
			// fourKingsRule is set.
			if ((leadIndex >= 4
					|| (fourKingsRule && leadIndex >= 1)) && armed) {
				armed = false;

				closeDialogShown = true;
				if (!fourKingsRule) {
					// Compares the last four pile cards pairwise, so all four must share one kind.
					for (byte i = 2; i <= 4; i++) {
						if (cardState[7][pile[pile.length - i
								+ 1]] != cardState[7][pile[pile.length
								- i]]) {
							closeDialogShown = false;
						}
					}
				} else {
					// In fourKingsRule mode, every one of the last four cards must be of kind 8.
					for (byte i = 1; i <= 4 && closeDialogShown; i++) {
						if (cardState[7][pile[pile.length
								- i]] != 8) {
							closeDialogShown = false;
						}
					}
				}

				if (closeDialogShown == true && players[currentPlayer].isAi) {

					keepTurn = false;

					// An AI closes when its score is at most a threshold: 10 on a roll below 20,
					// else 0. Example: score 8, roll 15 closes.
					if (closeDialogShown == true
							&& players[currentPlayer].getScore() <= (randomByte((byte) 100) < 20 ? 10
									: 0)) {
						closingPlayer = currentPlayer;
						keepTurn = true;
					}

					// && binds tighter than ||: either a rolled close when the first player leads
					// with more than 40, or an AI whose row-2 score plus current score is exactly
					// 120 while stack card 0 has row 6 at 0.
					if (closeDialogShown
							&& players[0].getScore() > 40
							&& players[currentPlayer].getScore() < 15
							&& players[currentPlayer].level > 2
							&& (randomByte((byte) 100) < 40)
							|| (scores[2][currentPlayer] + players[currentPlayer]
									.getScore()) == 120
							&& cardState[6][getFromStack((byte) 0)] == 0) {
						closingPlayer = currentPlayer;
						keepTurn = true;
					}

					if (!keepTurn) {
						closeDialogShown = false;
					}

				} else if (closeDialogShown == true) {
					// Not an AI's turn: the dialog stays up and a cooldown of 5 starts.
					cooldown = 5;
				}

				if (keepTurn && players[currentPlayer].isAi)
					actionCount = 20;
			}

			// A top card whose row-4 value is 1 starts a suit choice.
			if (closingPlayer == -1 && players[currentPlayer].cardsLeft > 0 && leadIndex > 0
					&& cardState[4][pile[pile.length - 1]] == 1) {
				// The last card's suit field seeds the choice. Higher-level AI players sometimes let
				// the next unit pick the suit instead.
				suitChoice = cardState[8][pile[pile.length - 1]];
				if (suitChoice != 0 && players[currentPlayer].isAi) {
					byte rnd = randomByte((byte) 100);
					// The threshold is 25 up to level 7, 80 at levels 8 and 9, and 60 above; the
					// next player is asked only when the current player is neither first nor last.
					if (rnd < 20
							+ (players[currentPlayer].level > 7 ? (players[currentPlayer].level > 9 ? 40
									: 60)
									: 5) && currentPlayer != 0 && currentPlayer != players.length - 1)
						suitChoice = players[currentPlayer + 1].chooseSuit();
					else
						suitChoice = players[currentPlayer].chooseSuit();
					actionCount = 10;
				}
			}

			if (suitChoice != 0 || closeDialogShown) {
				repaintFrames = 2;
			}

			// For the first player with autoAdvance on, hint page 1 explains the pending choice:
			// type 2 for a suit, type 3 for a close.
			if (autoAdvance && currentPlayer == 0 && suitChoice != 0) {
				pageIndex = 1;
				buildHintText((byte) 2);
			}

			if (autoAdvance && currentPlayer == 0 && closeDialogShown) {
				pageIndex = 1;
				buildHintText((byte) 3);
			}

			if (suitChoice == 0 && !closeDialogShown)
				return false;
			return true;
		}
		return false;

	}

}
