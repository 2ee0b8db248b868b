/*
 * Animates one card moving to a player's hand or to the central pile of a GameScreen. The
 * constructor starts its delay two ticks after the largest delay among the game's current effects,
 * updates the game's fanned and collapsing card counts for pile moves, and shifts the target.
 * update is called once per tick: it counts the delay down, eases the position toward the target
 * using GameScreen.scaleTable, and on the last tick either pushes the card into the owner's hand
 * or records where it landed. It returns false once the move has finished. paint draws nothing
 * until the delay has run out.
 */
import javax.microedition.lcdui.Graphics;

public final class MoveEffect {
	boolean active;
	private boolean toHand;
	private GameScreen game;
	byte slot;
	byte owner;
	private short lifeTicks;
	byte delay;
	boolean toPile;
	private short posX;
	private short targetX;
	private short posY;
	private short targetY;
	public MoveEffect(boolean active, short srcX, short srcY, short dstX, short dstY, byte slot, byte lifeTicks, byte owner, GameScreen game, boolean toHand, boolean toPile) {
		this.active = active;
		byte maxDelay = 0;
		this.game = game;
		// Staggers moves so they play one after another; existing delays of 0 and 4 give this
		// effect a delay of 6.
		for (byte i = 0; i < this.game.effects.length; i++) {
			if (this.game.effects[i] != null && this.game.effects[i].delay > maxDelay) {
				maxDelay = this.game.effects[i].delay;
			}
		}
		delay = (byte) (maxDelay + 2);
		this.toPile = toPile;
		if (this.toPile && this.game.currentPlayer == 0) {
			byte count = 0;
			// The trailing run is only counted when a card was played and this card's value in row
			// 7 is 8.
			if (this.game.cardPlayed && this.game.cardState[7][slot] == 8) {
				// Counts up to five trailing history cards that hold the value 8.
				for (byte i = 0; i < 5 && this.game.cardState[7][this.game.history[this.game.history.length - 1 - i]] == 8; i++) {
					count += 1;
				}
			}
			// With fannedCards 3 and a run of 1, and more than one card landed, collapsingCards
			// becomes 2 and fannedCards drops to 1.
			if (this.game.fannedCards - count > 0 && this.game.lastLandedIndex > 1) {
				this.game.collapsingCards = (byte) (this.game.fannedCards - count);
			}
			this.game.fannedCards = count;
		}
		this.toHand = toHand;
		this.owner = owner;
		this.slot = slot;
		this.posX = srcX;
		this.posY = srcY;
		this.targetX = dstX;
		this.targetY = dstY;
		if (this.toPile) {
			// Moves the target half a cell for each fanned card plus one: right when bgIndex is 0,
			// left otherwise. With 1 fanned card and cellWidth 40 that is 40 pixels.
			this.targetX -= (this.game.fannedCards + 1) * (this.game.cellWidth >> 1) * (this.game.bgIndex == 0 ? -1 : 1);
		} else {
			this.posX += this.game.deckDepth;
		}
		this.lifeTicks = lifeTicks;
	}
	public final boolean update() {
		// When this state test holds, the effect stays alive without counting down or moving as
		// long as some registered effect has zero delay, or no effect is registered at all.
		if (game.state == 7 && game.closingPlayer == -1 && game.currentPlayer != 0 && game.cardsThisTurn != 0 && game.cardState[1][game.historyAt((byte) (game.currentPlayer + 1))] == 0 && game.cardState[2][game.historyAt((byte) (game.currentPlayer + 1))] == 1) {
			byte count = 0;
			for (byte i = 0; i < game.effects.length; i++) {
				if (game.effects[i] != null) {
					count++;
					if (game.effects[i].delay == 0) {
						return true;
					}
				}
			}
			if (count == 0) {
				return true;
			}
		}
		if (delay > 0) {
			delay--;
			return true;
		}
		// ease the position towards the target using the fixed-point table
		if (lifeTicks > 0) {
			if (targetX - posX < 0) {
				// Each tick covers the remaining distance times scaleTable[lifeTicks] / 65536; a
				// remaining 100 pixels with a table value of 32768 moves 50. lifeTicks must stay
				// within the table's bounds.
				posX = (short) (posX - ((Math.abs(posX - targetX)) * GameScreen.scaleTable[lifeTicks] >> 16));
			} else {
				posX = (short) (posX + ((Math.abs(posX - targetX)) * GameScreen.scaleTable[lifeTicks] >> 16));
			}
			if (targetY - posY < 0) {
				posY = (short) (posY - ((Math.abs(posY - targetY) * GameScreen.scaleTable[lifeTicks]) >> 16));
			} else {
				posY = (short) (posY + ((Math.abs(posY - targetY) * GameScreen.scaleTable[lifeTicks]) >> 16));
			}
		}
		// Decremented even when no movement happened, so a lifeTicks of 0 ends the move on the
		// first tick after the delay.
		lifeTicks--;
		if (lifeTicks <= 0) {
			if (!toHand) {
				// Searches history from the newest entry for this card; lastLandedIndex only moves
				// forward.
				for (byte i = (byte) (game.history.length - 1); i >= 0; i--) {
					if (game.history[i] == slot) {
						if (i > game.lastLandedIndex) {
							game.lastLandedIndex = i;
						}
						break;
					}
				}
			}
			if (!toHand) {
				game.fannedCards++;
			}
			if (toHand) {
				game.players[owner].pushCard(slot);
				if (active) {
					game.players[owner].idleTicks = 0;
				}
				if (owner == 0) {
					game.players[owner].refreshCursor();
					// A skipped and waiting human player gets restartPending set as soon as the
					// card arrives.
					if (game.players[owner].skipped && game.players[owner].waiting) {
						game.restartPending = true;
					}
				}
				if (game.autoAdvance && game.cardsThisTurn == 0 && owner == 0 && game.closingPlayer == -1 && game.dealer == -1) {
					game.textPage = 1;
					game.buildText((byte) 1);
				}
			}
			if (toPile && owner == 0) {
				GameScreen.playMusic(0);
			}
			// false tells the caller this effect is finished.
			return false;
		}
		return true;
	}
	public final void paint(Graphics g) {
		if (delay <= 0) {
			game.countDeckCards();
			if (owner != 0 && toPile) {
				// Opponents' pile cards are drawn with drawDirection, using lifeTicks and 2 for
				// owner 1 when there are more than two players, otherwise 3.
				game.drawDirection((byte) lifeTicks, (byte) (game.playerCount > 2 && owner == 1 ? 2 : 3), posX, posY, g);
			} else {
				game.drawCellNoClip(toPile, true, posX, posY, slot, g);
			}
		}
	}
}
