import javax.microedition.lcdui.Graphics;

public final class MoveEffect {
	boolean active;
	private boolean isPlayerSide;
	private Game game;
	byte slot;
	byte owner;
	private short lifeTicks;
	byte delay;
	boolean playerTurn;
	private short posX;
	private short targetX;
	private short posY;
	private short targetY;
	public MoveEffect(boolean active, short srcX, short srcY, short dstX, short dstY, byte slot, byte lifeTicks, byte owner, Game game, boolean isPlayerSide, boolean playerTurn) {
		this.active = active;
		byte maxElapsed = 0;
		this.game = game;
		// Starts after the longest pending delay plus 2 ticks, so new effects play one after
		// another.
		for (byte i = 0; i < this.game.moveEffects.length; i++) {
			if (this.game.moveEffects[i] != null && this.game.moveEffects[i].delay > maxElapsed) {
				maxElapsed = this.game.moveEffects[i].delay;
			}
		}
		delay = (byte) (maxElapsed + 2);
		this.playerTurn = playerTurn;
		if (this.playerTurn && this.game.activePlayer == 0) {
			byte count = 0;
			if (this.game.chainMode && this.game.cardTable[7][slot] == 8) {
				// Counts up to five trailing slots in slotOrder that hold the value 8.
				for (byte i = 0; i < 5 && this.game.cardTable[7][this.game.slotOrder[this.game.slotOrder.length - 1 - i]] == 8; i++) {
					count += 1;
				}
			}
			if (this.game.stackCount - count > 0 && this.game.maxSlotIndex > 1) {
				this.game.carryCount = (byte) (this.game.stackCount - count);
			}
			this.game.stackCount = count;
		}
		this.isPlayerSide = isPlayerSide;
		this.owner = owner;
		this.slot = slot;
		this.posX = srcX;
		this.posY = srcY;
		this.targetX = dstX;
		this.targetY = dstY;
		if (this.playerTurn) {
			// Shifts the target by half a card width per stacked card; the direction depends on
			// side.
			this.targetX -= (this.game.stackCount + 1) * (this.game.cardWidth >> 1) * (this.game.side == 0 ? -1 : 1);
		} else {
			this.posX += this.game.offsetX;
		}
		this.lifeTicks = lifeTicks;
	}
	public final boolean update() {
		// While another player is waiting on an effect, this one stays frozen until any effect has
		// no delay left, or none remain.
		if (game.state == 7 && game.selectedIndex == -1 && game.activePlayer != 0 && game.phase != 0 && game.cardTable[1][game.playerAt((byte) (game.activePlayer + 1))] == 0 && game.cardTable[2][game.playerAt((byte) (game.activePlayer + 1))] == 1) {
			byte count = 0;
			for (byte i = 0; i < game.moveEffects.length; i++) {
				if (game.moveEffects[i] != null) {
					count++;
					if (game.moveEffects[i].delay == 0) {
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
				// easing holds fixed-point fractions with 16 fraction bits; a value of 32768 moves
				// half the remaining distance per tick.
				posX = (short) (posX - ((Math.abs(posX - targetX)) * Game.easing[lifeTicks] >> 16));
			} else {
				posX = (short) (posX + ((Math.abs(posX - targetX)) * Game.easing[lifeTicks] >> 16));
			}
			if (targetY - posY < 0) {
				posY = (short) (posY - ((Math.abs(posY - targetY) * Game.easing[lifeTicks]) >> 16));
			} else {
				posY = (short) (posY + ((Math.abs(posY - targetY) * Game.easing[lifeTicks]) >> 16));
			}
		}
		// The counter drops even when it starts at zero or less, so the effect always ends on this
		// tick.
		lifeTicks--;
		if (lifeTicks <= 0) {
			if (!isPlayerSide) {
				for (byte i = (byte) (game.slotOrder.length - 1); i >= 0; i--) {
					if (game.slotOrder[i] == slot) {
						if (i > game.maxSlotIndex) {
							game.maxSlotIndex = i;
						}
						break;
					}
				}
			}
			if (!isPlayerSide) {
				game.stackCount++;
			}
			if (isPlayerSide) {
				game.players[owner].addCard(slot);
				if (active) {
					game.players[owner].counter = 0;
				}
				if (owner == 0) {
					game.players[owner].refresh();
					if (game.players[owner].finished && game.players[owner].winning) {
						game.gameOver = true;
					}
				}
				if (game.tutorialEnabled && game.phase == 0 && owner == 0 && game.selectedIndex == -1 && game.menuIndex == -1) {
					game.tutorialStep = 1;
					game.showTutorial((byte) 1);
				}
			}
			if (playerTurn && owner == 0) {
				Game.playSound(0);
			}
			// Returning false tells the caller the effect has finished.
			return false;
		}
		return true;
	}
	public final void paint(Graphics g) {
		if (delay <= 0) {
			game.prepareDraw();
			if (owner != 0 && playerTurn) {
				game.drawCardBack((byte) lifeTicks, (byte) (game.playerCount > 2 && owner == 1 ? 2 : 3), posX, posY, g);
			} else {
				game.drawCard(playerTurn, true, posX, posY, slot, g);
			}
		}
	}
}
