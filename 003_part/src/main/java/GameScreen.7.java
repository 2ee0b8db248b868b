import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	static boolean paused;

	final int screenHeight;

	final int screenWidth = getWidth();

	static boolean sharedFlag;

	TextRenderer font;

	short state;

	byte hintIndex;

	byte hintIndex2;

	byte extraLife;

	byte cursorColumn;

	short cellWidth;

	byte difficulty;

	byte speed;

	byte delay;

	byte idleCount;

	boolean gameOver;

	boolean needsRedraw;

	boolean busy;

	boolean charged;

	boolean dialogOpen;

	boolean autoPlay;

	Image cardFront;

	short[][] cellSizes;

	boolean hardMode;

	byte currentPlayer;

	byte deckIndex;

	byte gameFlag;

	boolean canSave;

	String[] messages;

	byte bottomIndex;

	static int dataLength;

	byte baseLevel;

	byte gameMode;

	byte hitCount;

	boolean active4;

	boolean active3;

	byte difficulty2;

	static boolean musicOn = true;

	static GameScreen instance;

	byte bgIndex;

	static int frameCount;

	static int[] scaleTable;

	byte maxIndex;

	byte bonus;

	byte bonusLevel;

	byte bonusTimer;

	byte redoCount;

	byte selectedIndex;

	boolean blink;

	byte battlePhase;

	byte focusIndex;

	byte actionType;

	byte animStep2;

	static boolean canSave2;

	short damage;

	short bonus2;

	short currentX;

	short currentY;

	byte margin;

	byte[][] grid;

	Effect[] effects;

	Player[] players;

	byte emptyCount;

	byte playerCount;

	byte[] history;

	short[][] cardValues;

	byte cursorX;

	byte difficultyMode;

	byte[] handOrder;

	Graphics screenGraphics;

	/**
	 * Sorts in place into ascending order. The byte counters limit this to arrays of at most 127
	 * entries.
	 */
	public static void sortBytes(byte[] data) {
		byte pass = 0;
		for (; pass < data.length - 1; ++pass) {
			byte i = 0;
			while (i < data.length - 1) {
				if (data[i] > data[i + 1]) {
					byte helper = data[i];
					data[i] = data[i + 1];
					data[i + 1] = helper;
				}
				++i;
			}
		}
	}

	/**
	 * Splits on '#' into paragraphs and wraps each to the screen width minus one cell. Adjacent
	 * '#' characters yield no lines because the segment is still empty.
	 */
	private String[] splitLines(String string) {
		// The scratch array is sized from the string length scaled by a 16.16 fixed-point factor
		// (>> 16). The result is copied into an exact-size array at the end.
		String[] line = new String[string.length() * this.scaleTable[5] >> 16];
		String cache2 = "";
		int i = 0;
		short k = 0;
		for (; k < string.length(); ++k) {
			if (string.charAt(k) != '#' && k != string.length() - 1)
				cache2 = new StringBuffer().append(cache2).append(string.charAt(k)).toString();
			else {
				// The last character is kept unless it is itself a '#', so text without a trailing
				// separator still flushes its final segment.
				if (string.charAt(k) != '#')
					cache2 = new StringBuffer().append(cache2).append(string.charAt(k)).toString();
				if (cache2 != "") {
					String[] cache1 = ImageLoader.textRenderer.wrapText(cache2, font, this.screenWidth - this.cellWidth, true);
					for (byte k2 = 0; k2 < cache1.length; ++k2) {
						line[i] = cache1[k2];
						++i;
					}
					cache2 = "";
				}
			}
		}
		String[] cache1 = new String[i];
		for (byte k2 = 0; k2 < i; ++k2)
			cache1[k2] = line[k2];
		return cache1;
	}

	/**
	 * Reorders the nonzero tail of values, starting at the first nonzero index j2, over ten fixed
	 * steps. The (i2, k2) pair for steps 1, 2, 6 and 7 depends on shuffleId. Steps 0 and 4 both
	 * use i2 = 8, and only step 0 uses k2 = 4.
	 */
	public final void arrangeSequence(byte[] values, byte shuffleId) {
		int i = 0;
		int k = 0;
		int j = 0;
		int i2 = 0;
		int k2 = 0;
		int count = 0;
		boolean[] flagArray = new boolean[values.length];
		// 100 is a "none found" start value. Any nonzero entry lowers j2 to its index.
		byte j2 = 100;
		for (k = 0; k < values.length; ++k) {
			if (values[k] == 0)
				flagArray[k] = false;
			else {
				if (j2 > k)
					j2 = (byte) k;
				flagArray[k] = true;
			}
		}
		byte[] valuesClone = new byte[values.length - j2];
		while (i < 10) {
			switch (i) {
			case 0:
				i2 = 8;
				k2 = 4;
				break;
			case 2:
				if (shuffleId == 1) {
					i2 = 2;
					k2 = 0;
				} else {
					i2 = 5;
					k2 = 0;
				}
				break;
			case 4:
				i2 = 8;
				k2 = 0;
				break;
			case 6:
				if (shuffleId == 1) {
					i2 = 9;
					k2 = 0;
				} else {
					i2 = 1;
					k2 = 0;
				}
				break;
			case 8:
				i2 = 4;
				k2 = 0;
				break;
			case 5:
				i2 = 3;
				k2 = 0;
				break;
			case 3:
				i2 = 7;
				k2 = 0;
				break;
			case 1:
				if (shuffleId == 1) {
					i2 = 1;
					k2 = 0;
				} else {
					i2 = 9;
					k2 = 0;
				}
				break;
			case 9:
				i2 = 6;
				k2 = 0;
				break;
			case 7:
				if (shuffleId == 1) {
					i2 = 5;
					k2 = 0;
				} else {
					i2 = 2;
					k2 = 0;
				}
			}
			// decodeTile returns an index still flagged as unused, or -1 when the current step has
			// no more matches. Each hit is cleared from flagArray so it is taken only once.
			if ((k = decodeTile(values, flagArray, j2, (byte) i2, (byte) k2)) != -1) {
				flagArray[k] = false;
				valuesClone[count] = values[k];
				++count;
				++j;
			} else {
				// move the run just collected to the front of the sequence
				if (j > 1 && i != 8 && i != 9 && count != j) {
					byte[] valuesImg = new byte[j];
					for (k = j; (byte) k > 0; --k) {
						valuesImg[k - 1] = valuesClone[count - k];
						valuesClone[count - k] = 0;
					}
					for (k2 = 0; (byte) k2 < count - j; ++k2)
						valuesClone[count - 1 - k2] = valuesClone[count - 1 - k2 - j];
					for (k2 = 0; (byte) k2 < j; ++k2)
						valuesClone[k2] = valuesImg[k2];
				}
				j = 0;
				++i;
			}
		}
		i = 0;
		while (i < valuesClone.length) {
			values[j2 + i] = valuesClone[i];
			++i;
		}
		// If an entry has grid[3] == 1 and its grid[8] group matches the last history card, the
		// scan looks for another entry in that group. When one is found, the tail is shifted right
		// by one, slot j2 - 1 is zeroed, and the method returns. This writes below j2, so j2 must
		// be at least 1 here.
		for (k = j2; k < values.length; ++k) {
			if (this.grid[3][values[k]] != 1
					|| this.grid[8][this.history[this.history.length - 1]] != this.grid[8][values[k]])
				continue;
			for (i = j2; i < values.length; ++i)
				if (this.grid[8][values[i]] == this.grid[8][values[k]]
						&& this.grid[3][values[k]] != 1) {
					values[j2 - 1] = values[k];
					values[k] = 0;
					for (k2 = k; (byte) k2 >= j2; --k2)
						values[k2] = values[k2 - 1];
					values[j2 - 1] = 0;
					return;
				}
		}
	}

	/**
	 * Bubble sort of values by their grid[7] key. The strict > keeps equal keys in their original
	 * order.
	 */
	public final void loadSave(byte[] values) {
		byte i = 0;
		byte k = 0;
		for (i = 0; i < values.length - 1; ++i) {
			k = 0;
			while (k < values.length - 1) {
				if (this.grid[7][values[k]] > this.grid[7][values[k
						+ 1]]) {
					byte helper = values[k];
					values[k] = values[k + 1];
					values[k + 1] = helper;
				}
				++k;
			}
		}
	}

	private void saveStats() {
		ImageLoader.buffer[370] = 0x1F;
		ImageLoader.buffer[371] = difficulty2;
	}

	/**
	 * Options block: 0x1F marker at 260, the flag at 261, then the grid dump from 262 onward.
	 */
	public final void saveOptions() {
		ImageLoader.buffer[260] = 0x1F;
		this.computeDamage((short) (262));
		ImageLoader.buffer[261] = (byte) (this.blink ? 1 : 0);
	}

	/**
	 * For grid rows 1 to 6, writes 0x1F, -1, and then one group per distinct nonzero value: the
	 * value, every column holding it, and -1. For example, a row with 2 in columns 3 and 5 adds 2,
	 * 3, 5, -1. Column 0 is never scanned. The return value is the offset just past the closing
	 * 0x1F.
	 */
	private short computeDamage(short k) {
		byte j = 0;
		int i = 0;
		boolean[] flagArray = new boolean[37];
		byte j2 = 0;
		i = 1;
		while (i < 7) {
			for (j2 = 0; (byte) j2 < flagArray.length; ++j2) {
				flagArray[j2] = true;
			}
			ImageLoader.buffer[k] = 0x1F;
			ImageLoader.buffer[k + 1] = -1;
			k = (short) (k + 2);
			j = 1;
			while (j < 37) {
				// The first zero in a row disables only that column. Columns already listed are
				// cleared, so each value is written once.
				if (flagArray[j] && this.grid[i][j] == 0)
					flagArray[j] = false;
				if (flagArray[j] && this.grid[i][j] != 0) {
					byte k2 = this.grid[i][j];
					ImageLoader.buffer[k] = k2;
					k = (short) (k + 1);
					for (j2 = j; (byte) j2 < 37; ++j2) {
						if (flagArray[j2] && this.grid[i][j2] == k2) {
							flagArray[j2] = false;
							ImageLoader.buffer[k] = (byte) j2;
							k = (short) (k + 1);
						}
					}
					ImageLoader.buffer[k] = -1;
					k = (short) (k + 1);
				}
				++j;
			}
			++i;
		}
		ImageLoader.buffer[k] = 0x1F;
		return (short) (k + 1);
	}

	/**
	 * Only type 2 writes anything.
	 */
	private void saveSnapshot(byte type) {
		if (type == 2) {
			short k = 120;
			int i = 0;
			final byte[] cArray = new byte[37];
			byte j = 0;
			for (j = 0; (byte) j < cArray.length; ++j) {
				cArray[j] = 0;
			}
			// i counts dead effects. That count is added to hitCount at offset 33.
			for (j = 0; (byte) j < this.effects.length; ++j) {
				if (this.effects[j] != null)
					if (this.effects[j].dead)
						++i;
					else
						cArray[this.effects[j].slot] = (byte) (this.effects[j].playerIndex + 1);
			}
			j = 1;
			// Offsets 120 to 155 hold grid row 0 for slots 1 to 36, with a live effect's player
			// index + 1 taking the place of the grid value.
			for (k = 120; k < dataLength; ++k) {
				if (cArray[j] != 0)
					ImageLoader.buffer[k] = cArray[j];
				else
					ImageLoader.buffer[k] = this.grid[0][j];
				++j;
				if (j == 37)
					break;
			}
			this.computeDamage((short) (160));
			for (k = 16; k < dataLength;) {
				switch (k) {
				case 16:
					ImageLoader.buffer[k] = 0x1F;
					break;
				case 17:
					ImageLoader.buffer[k] = difficulty2;
					break;
				case 18:
					ImageLoader.buffer[k] = focusIndex;
					break;
				case 19:
					ImageLoader.buffer[k] = (byte) state;
					break;
				case 20:
					ImageLoader.buffer[k] = currentPlayer;
					break;
				case 21:
					ImageLoader.buffer[k] = deckIndex;
					break;
				case 22:
					ImageLoader.buffer[k] = battlePhase;
					break;
				case 23:
					ImageLoader.buffer[k] = (byte) (autoPlay ? 1 : 0);
					break;
				case 24:
					ImageLoader.buffer[k] = cursorX;
					break;
				case 25:
					ImageLoader.buffer[k] = maxIndex;
					break;
				case 26:
					ImageLoader.buffer[k] = (byte) (charged ? 1 : 0);
					break;
				case 27:
					ImageLoader.buffer[k] = (byte) (gameOver ? 1 : 0);
					break;
				case 28:
					ImageLoader.buffer[k] = (byte) (dialogOpen ? 1 : 0);
					break;
				case 29:
					ImageLoader.buffer[k] = difficulty;
					break;
				case 30:
					ImageLoader.buffer[k] = speed;
					break;
				case 31:
					ImageLoader.buffer[k] = delay;
					break;
				case 32:
					ImageLoader.buffer[k] = idleCount;
					break;
				case 33:
					ImageLoader.buffer[k] = (byte) (hitCount + i);
					break;
				case 35: {
					for (j = 0; k < dataLength && j < history.length; ++j) {
						ImageLoader.buffer[k] = history[j];
						++k;
					}
					break;
				}
				// Four bytes per player for up to four players (offsets 50 to 65). Slots past
				// players.length are skipped but still advance k. The second byte is forced to 1
				// if the player owns a visible live effect.
				case 50:
					for (j = 0; j < 4; ++j) {
						if (j < players.length) {
							ImageLoader.buffer[k + 0] = players[j].idleTicks;
							ImageLoader.buffer[k + 1] = players[j].lastCard;
							for (byte k2 = 0; k2 < effects.length; ++k2) {
								if (effects[k2] != null
										&& !effects[k2].dead
										&& effects[k2].playerIndex == j
										&& !effects[k2].hidden) {
									ImageLoader.buffer[k + 1] = 1;
								}
							}
							ImageLoader.buffer[k + 2] = (byte) (players[j].waiting ? 1 : 0);
							ImageLoader.buffer[k + 3] = (byte) (players[j].active ? 1 : 0);
						}
						k += 4;
					}
					break;
				// Writes player 0's scroll bytes at 70 to 72, then falls through so baseLevel
				// lands at 74.
				case 70:
					ImageLoader.buffer[k + 0] = players[0].scrollStart;
					ImageLoader.buffer[k + 1] = players[0].scrollEnd;
					ImageLoader.buffer[k + 2] = players[0].cursor;
					k += 4;
					// falls through
				case 75:
					ImageLoader.buffer[k] = baseLevel;
					break;
				case 79:
					ImageLoader.buffer[k] = gameFlag;
					break;
				case 80:
					ImageLoader.buffer[k] = gameMode;
					break;
				case 81:
					ImageLoader.buffer[k] = (byte) (blink ? 1 : 0);
					break;
				// Values above 120 are reduced by 119 until they fit, so 250 becomes 131 and then
				// 12. Row 3 is stored as is. Both loops use cardValues.length as the bound.
				case 85:
					for (j = 0; (byte) j < cardValues.length; ++j) {
						for (byte k2 = 0; (byte) k2 < cardValues.length; ++k2) {
							if (cardValues[j][k2] > 120 && (byte) j != 3) {
								short k3 = cardValues[j][k2];
								while (k3 > 120)
									k3 -= 120 - 1;
								ImageLoader.buffer[k] = (byte) k3;
							} else
								ImageLoader.buffer[k] = (byte) cardValues[j][k2];
							++k;
						}
					}
					break;
				case 105:
					ImageLoader.buffer[k] = hintIndex2;
					break;
				case 106:
					ImageLoader.buffer[k] = extraLife;
					break;
				case 107:
					ImageLoader.buffer[k] = cursorColumn;
					break;
				case 108:
					ImageLoader.buffer[k] = animStep2;
					break;
				case 109:
					ImageLoader.buffer[k] = actionType;
					break;
				case 110:
					ImageLoader.buffer[k] = (byte) (damage != currentY ? 1
							: 0);
				}
				// The fixed block stops after offset 115. The explicit advances inside the cases
				// already move k past multi-byte fields.
				if (k < 115)
					++k;
				else
					break;
			}
			for (k = 380; k < dataLength;) {
				switch (k) {
				case 380:
					ImageLoader.buffer[k] = hintIndex;
					break;
				case 381:
					ImageLoader.buffer[k] = (byte) (needsRedraw ? 1 : 0);
					break;
				case 382:
					ImageLoader.buffer[k] = bottomIndex;
					break;
				case 383:
					ImageLoader.buffer[k] = bottomIndex;
					break;
				case 384:
					ImageLoader.buffer[k] = (byte) (active3 ? 1 : 0);
					break;
				case 385:
					ImageLoader.buffer[k] = (byte) (busy ? 1 : 0);
					break;
				case 388:
					ImageLoader.buffer[k] = bonusTimer;
					break;
				case 389:
					ImageLoader.buffer[k] = redoCount;
					break;
				case 390:
					ImageLoader.buffer[k] = (byte) bonusLevel;
					break;
				case 392:
					ImageLoader.buffer[k] = bonus;
					break;
				case 393:
					ImageLoader.buffer[k] = difficultyMode;
					break;
				}
				if (k < 395)
					++k;
				else
					break;
			}
			for (k = 406; k < dataLength;) {
				switch (k) {
				case 406:
					ImageLoader.buffer[k] = playerCount;
					break;
				case 407:
					ImageLoader.buffer[k] = handOrder[0];
					break;
				case 408:
					ImageLoader.buffer[k] = handOrder[1];
					break;
				case 409:
					ImageLoader.buffer[k] = handOrder[2];
					break;
				case 410:
					ImageLoader.buffer[k] = handOrder[3];
				}
				// The loop ends once handOrder[3] is written at 410.
				if (k != 410)
					++k;
				else
					break;
			}
			return;
		}
	}

	/**
	 * Walks history backward from the newest card while cards share its grid[7] key. It covers at
	 * most idleCount cards and then resets idleCount.
	 */
	private void collectMatches() {
		int k = 0;
		int j = 0;
		int i = 0;
		this.active3 = false;
		if (this.idleCount == 0)
			return;
		this.hintIndex = -1;
		this.bonusLevel = (byte) (this.idleCount);
		j = (byte) (history.length - 1);
		if ((this.grid[1][this.history[j]] != 0)
				|| (this.grid[7][this.history[j]] == 8
						&& this.grid[2][35] == 1)) {
			for (i = j; this.grid[7][this.history[j]] == this.grid[7][this.history[i]]; --i) {
				if (!(j - i < this.idleCount))
					break;
				for (k = 0; k < this.grid[1][this.history[i]]; ++k) {
					this.actionType = 1;
					// The target is the player after selectedIndex, wrapping to 0, or
					// currentPlayer when nothing is selected.
					byte i2 = (byte) ((this.selectedIndex > -1) ? (this.selectedIndex + 1 < this.players.length ? this.selectedIndex + 1
							: 0)
							: this.currentPlayer);
					byte i3 = (byte) this.findPlayerSlot(i2);
					if (i3 != -1)
						this.spawnSprite(true, i3, i2);
					else {
						if (this.cursorColumn != i2)
							this.cursorColumn = i2;
						++this.hintIndex2;
					}
				}
				// A card whose grid[1] value is 5 ends the walk at once and skips the trailing
				// advance.
				if (this.grid[1][this.history[i]] == 5) {
					if (this.selectedIndex == -1) {
						if (this.state == 4)
							++this.extraLife;
						else
							this.advanceTurn2();
					}
					this.idleCount = 0;
					return;
				}
			}
			if (this.grid[2][this.history[j]] != 0 && this.selectedIndex == -1)
				this.advanceTurn2();
		} else {
			if (this.grid[2][this.history[j]] != 0) {
				for (i = j; this.grid[7][this.history[j]] == this.grid[7][this.history[i]]; --i) {
					if (!(j - i < this.idleCount))
						break;
					if (this.selectedIndex == -1) {
						if (this.state == 4)
							++this.extraLife;
						else {
							if (this.grid[7][this.history[j]] == this.grid[7][this.history[i - 1]]) {
								if ((j - (i - 1) < this.idleCount)
										&& this.currentPlayer == this.players.length - 1)
									this.hintIndex = this.history[i];
							}
							this.advanceTurn2();
						}
					}
				}
			}
		}
		this.idleCount = 0;
	}

	/**
	 * Writes the 0x1F-marked block at 360. hardMode is folded into byte 362 by adding 50 to
	 * bgIndex. The buffer is then passed to loadBytes with the length 411.
	 */
	public final void onTick() {
		ImageLoader.buffer[360] = 0x1F;
		ImageLoader.buffer[361] = (byte)(this.active4 ? 1 : 0);
		ImageLoader.buffer[362] = (byte) (this.bgIndex + (this.hardMode ? (byte)50 : 0));
		ImageLoader.buffer[363] = (byte) (canSave2 ? 1 : 0);
		loadBytes(ImageLoader.buffer, 411);
	}

	public final void drawSlot(boolean drawCard, short screenX, short cardTopY, short cellH,
			short cardY, Graphics graphics) {
		short cardW = currentValue();
		graphics.setClip(screenX, cardTopY, cardW, cellH);
		// Keeps the card within one sprite height of the top edge and two sprite heights of the
		// bottom edge.
		if (cardY < this.cellSizes[3][14])
			cardY = (short) (this.cellSizes[3][14]);
		if (cardY > this.screenHeight - this.cellSizes[3][14] * 2)
			cardY = (short) (this.screenHeight - this.cellSizes[3][14] * 2);
		if (musicOn) {
			drawFadeRect(graphics, screenX, cardTopY, cardW, cellH, 0, 75);
		} else {
			graphics.setColor(0);
			graphics.fillRect(screenX, cardTopY, cardW, cellH);
		}
		drawSpriteNoClip((short) (screenX + 1),
				(short) (cardTopY + cellH - this.cellSizes[3][13]), (byte) 13,
				this.cardFront, this.cellSizes, graphics);
		drawSpriteNoClip((short) (screenX + 1), cardTopY, (byte) 14, this.cardFront,
				this.cellSizes, graphics);
		if (drawCard)
			drawSpriteNoClip((short) (screenX + 1), (short) cardY, (byte) 6, this.cardFront,
					this.cellSizes, graphics);
	}

	private void markDirty() {
		this.needsRedraw = true;
		this.busy = true;
	}

	/**
	 * Applies the outcome queued by collectMatches according to actionType (1 to 4). cursorColumn
	 * is cleared to -1 at the end, except on the early return.
	 */
	private void resolveMove() {
		int k = 0;
		int j = 0;
		if (this.selectedIndex != -1) {
			j = this.bonusLevel;
			this.bonusLevel = 0;
			for (byte cache1 = (byte) (this.history.length - 1); cache1 >= 0 && this.grid[6][this.history[cache1]] != 0; --cache1) {
				if (!(j > 0))
					break;
				--j;
				this.bonusLevel -= this.grid[6][this.history[cache1]];
			}
		}
		if (this.actionType == 1) {
			for (k = 0; k < this.hintIndex2; ++k) {
				byte column = this.cursorColumn;
				byte cache2 = (byte) this.findPlayerSlot(column);
				if (cache2 == -1)
					break;
				this.spawnSprite(true, cache2, column);
			}
			for (k = 0; k < this.extraLife; ++k) {
				// hintIndex is set to 0 only for repeats after the first, and only when the last
				// player is current.
				if (!((k + 1 < this.extraLife) && this.currentPlayer == this.players.length - 1))
					;
				else
					this.hintIndex = 0;
				this.advanceTurn2();
			}
			this.hintIndex2 = 0;
			this.extraLife = 0;
			if (this.selectedIndex > -1) {
				this.clearSelection();
			}
			if (this.selectedIndex == -1 && this.difficulty == 0
					&& !this.dialogOpen) {
				if (this.hasEnemies()) {
					this.cursorColumn = -1;
					return;
				}
				this.players[this.cursorColumn].autoPlay();
			}
		}
		if (this.actionType == 2) {
			byte cache2 = (byte) this.findPlayerSlot(this.cursorColumn);
			if (cache2 != -1)
				this.spawnSprite(false, cache2,
						this.cursorColumn);
			this.players[this.cursorColumn].waiting = true;
		}
		if (this.actionType == 3) {
			byte cache2 = (byte) this.findPlayerSlot(this.cursorColumn);
			if (cache2 != -1)
				this.spawnSprite(true, cache2,
						this.cursorColumn);
			if (this.cursorColumn == 0 && this.currentPlayer == 0)
				this.players[0].refreshCursor();
		}
		if (this.actionType == 4) {
			byte cache2 = (byte) this.findPlayerSlot(this.cursorColumn);
			if (cache2 != -1)
				this.spawnSprite(false, cache2,
						this.cursorColumn);
			this.players[this.cursorColumn].waiting = true;
			if (this.grid[3][this.history[this.history.length - 1]] == 1) {
				// advanceTurn2 may set messages. It is put back to null if it was null before this
				// step.
				final boolean noMessages = messages == null;
				this.advanceTurn2();
				if (noMessages)
					messages = null;
				this.players[this.cursorColumn].waiting = false;
			}
		}
		this.cursorColumn = -1;
	}

	/**
	 * animStep2 drives the turn animation: 1 resets, 2 to 5 slide currentX, and 6 and above move
	 * currentY toward damage. Cases 1, 18 and 25 finish the turn unless free slots remain.
	 */
	private void stepTurn() {
		int i = 0;
		int i2 = 0;
		if (this.animStep2 > 1 && this.animStep2 < 6) {
			++this.animStep2;
			if (this.bgIndex != 0) {
				if (this.currentX > this.currentY - this.cellWidth
						- this.margin)
					this.currentX -= (this.currentY - this.cellWidth - this.margin)
							* this.scaleTable[4] >> 16;
				else
					this.currentX = (short) (this.currentY - this.cellWidth - this.margin);
			}
		}
		if (this.animStep2 >= 6) {
			++this.animStep2;
			if (this.currentY < this.damage) {
				if (this.bgIndex == 0)
					this.currentY += (Math.abs(this.damage - this.currentY) * this.scaleTable[18
							- this.animStep2]) >> 16;
				else {
					this.currentY += (this.currentY - this.cellWidth - this.margin)
							* this.scaleTable[12] >> 16;
					this.currentX = (short) (this.currentY - this.cellWidth - this.margin);
				}
			}
		}
		switch (this.animStep2) {
		case 1:
			for (i = 0; i < this.history.length - 1; ++i) {
				this.history[i] = 0;
			}
			for (i2 = 0; i2 < this.players.length; ++i2) {
				this.players[i2].idleTicks = 0;
			}
			for (i2 = 1; i2 < this.grid[0].length; ++i2) {
				if (this.grid[0][i2] == 5
						&& i2 != this.history[this.history.length - 1])
					this.grid[0][i2] = 0;
			}
			this.animStep2 = 2;
			this.hitCount = 1;
			this.currentY -= this.cellWidth + this.margin;
			if (this.bgIndex == 0) {
				this.currentX = (short) (-this.cellWidth * 4);
				this.currentY = this.bonus2;
			}
			countFreeSlots();
			if (emptyCount >= 1)
				return;
			break;
		case 7:
			if (this.bgIndex == 0)
				this.currentX = this.bonus2;
			return;
		case 18:
			if (emptyCount >= 2)
				return;
			break;
		case 25:
			break;
		default:
			return;
		}
		// Snaps to the final positions before resolving, so no partial step is left over. state 2
		// follows.
		this.currentY = this.damage;
		if (this.bgIndex == 0) {
			this.currentX = this.bonus2;
		} else
			this.currentX = (short) (this.currentY - this.cellWidth
					- this.margin);
		this.resolveMove();
		this.animStep2 = 0;
		this.state = 2;
	}
}
