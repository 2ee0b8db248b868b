/*
 * Runs a turn-based card game on a MIDP canvas. It seats the players, deals cards by recording
 * each card's owner in cardState[0], moves the current seat on, and steps a state machine once per
 * update. setupTable, dealInitialCards and finishDeal share the resumed, dealer and currentPlayer
 * fields. A resumed game reloads its data through readSaveData with sections 1, 2 and 3 instead of
 * dealing fresh. In updateState, state 2 holds the turn logic and returns early while effects
 * still has a card in flight. Cards are drawn by mapping cardState rows 7 and 8 to sprite frames:
 * drawCardAt paints through the renderer's drawFrame, and the other drawing methods end in
 * drawImageClipped.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	
	final int screenHeight = getHeight();
	byte selection;
	String message;
	static boolean pointerSupported;
	final int screenWidth = getWidth();
	short state;
	int frameCount;
	byte menuItem;
	short slideX;
	boolean paused;
	boolean timerStarted;
	byte cursor;
	static boolean firstRun = true;
	boolean soundOn;
	/**
	 * Frame table for backImage, in the same row layout as metrics, used only by drawIndexedImage.
	 */
	short[][] backFrames;
	boolean keyLocked;
	boolean waitingForCard;
	/**
	 * Frame table for spriteSheet: per frame, source offset in rows 0-1, size in rows 2-3 and draw
	 * offset in rows 4-5.
	 */
	short[][] metrics;
	boolean demoMode;
	String[][] lines;
	boolean dialogOpen;
	boolean dialogResult;
	/**
	 * Set to the seat reached after dealing; any value above -1 makes updateState close that
	 * seat's turn once and then reset it to -1.
	 */
	byte dealer;
	byte startCell;
	boolean cancelled;
	boolean closeDialogShown;
	byte repaintFrames;
	boolean fastMode;
	byte setupSteps;
	boolean ready;
	byte suitChoice;
	boolean autoAdvance;
	boolean resumed;
	boolean gameFinished;
	boolean confirmed;
	byte pageIndex;
	byte actionCount;
	byte animStep;
	boolean needsRedraw;
	/**
	 * Seat ids by seat index; with two players seat 1 holds opponentSide (1 or 2) rather than its
	 * own index.
	 */
	byte[] handOrder;
	Graphics bufferGraphics;
	/**
	 * -1 means no round closing is under way; values below -50 trigger the blinking pause in
	 * updateState, and values 0 to 4 also run applyMoveQueue.
	 */
	byte closingPlayer;
	byte startPlayer;
	byte roundCount;
	byte firstPlayer;
	byte playerOption;
	short itemHeight;
	byte blinkState;
	Image backImage;
	Image spriteSheet;
	static short[] ratings = null;
	byte slideSpeed;
	int pressedKey;
	byte team1Points;
	boolean leftPicturePending;
	byte team2Points;
	boolean rightPicturePending;
	/**
	 * Per-card tables indexed by card number 1..36. Row 0 holds the owner as seat+1, with 0
	 * meaning still in the deck. Rows 1, 2 and 3 are flags read for the top pile card, and rows 7
	 * and 8 pick the face frames.
	 */
	byte[][] cardState;
	boolean hasBanner;
	/**
	 * A non-null slot marks a card still in flight; hasCardsInFlight and advanceTurn scan it.
	 */
	CardEffect[] effects;
	TextRenderer font;
	Unit[] players;
	byte deckCount;
	byte playerCount;
	byte cardsThisTurn;
	boolean turnHeld;
	/**
	 * The last element is the top card; getFromStack(0) and pile[pile.length - 1] both read it.
	 */
	byte[] pile;
	byte partnerIndex;
	OptionsPanel renderer;
	boolean dealt;
	short[][] scores;
	byte[][] scoreFlags;
	boolean cardPlayed;
	static byte[][] ratingRecords;
	short[][] hintMoves;
	boolean canRetry;
	byte currentPlayer;
	String[] hintLines;
	byte opponentSide;
	long frameStart;
	long frameEnd;
	short sleepDelay;
	byte rightSoftKeyPulse;
	Image[] buttonImages;
	byte teamMode;
	byte gameMode;
	short cardXSpan;
	short deckY;
	
	/**
	 * With n seats, 5 rounds each give one card to the current seat and advance, so every seat
	 * ends up owning 5 cards in cardState[0] if each advance moves one seat.
	 */
	private void dealInitialCards() {
		if (this.resumed) {
			this.readSaveData((byte) 2);
		}
		if (!this.resumed) {
			for (byte round = 0; round < 5; round++) {
				for (byte player = 0; player < this.players.length; player++) {
					byte card = this.drawCardFor(this.currentPlayer);
					this.cardState[0][card] = (byte) (this.currentPlayer + 1);
					this.advanceTurn();
				}
			}
			this.dealer = this.currentPlayer;
			if (this.dealer > -1) {
				// One flag per card index 0..36, so each card can be handed to giveCard at most
				// once during the scan.
				boolean[] unchecked = new boolean[37];
				for (byte i = 0; i < unchecked.length; i++) {
					unchecked[i] = true;
				}
				byte card = this.startCell;
				this.hintMoves = null;
				byte passes = 0;
				// The scan starts at the seat after the dealer; for example, with 4 players and
				// dealer 3 it starts at seat 0.
				this.currentPlayer = (byte) (this.dealer + 1 < this.players.length ? this.dealer + 1 : 0);
				// cycle through the cards until five full passes find nothing more to move
				do {
					// A card is given only when its owner matches the seat whose turn it is, so
					// cards leave hands in turn order; each give resets passes so the scan keeps
					// going.
					if (unchecked[card] && this.cardState[0][card] == this.currentPlayer + 1) {
						unchecked[card] = false;
						this.giveCard(true, card, this.currentPlayer);
						this.advanceTurn();
						passes = 0;
					}
					// Wrapping goes to 1, so card 0 is visited only when startCell is 0; the loop
					// ends once passes reaches 6 with no give since the last reset.
					if (++card == 37) {
						card = 1;
						passes++;
					}
				} while (passes <= 5);
			}
		}
	}
	
	/**
	 * Runs after dealing. A resumed game either repeats the giveCard scan, when a dealer was
	 * saved, or rebuilds hands and the deck count from cardState[0]. A new game moves the turn
	 * round to the last seat and records it as dealer.
	 */
	private void finishDeal() {
		if (this.resumed) {
			if (this.dealer > -1) {
				boolean[] unchecked = new boolean[37];
				for (byte i = 0; i < unchecked.length; i++) {
					unchecked[i] = true;
				}
				byte card = this.startCell;
				this.hintMoves = null;
				byte passes = 0;
				this.currentPlayer = (byte) (this.dealer + 1 < this.players.length ? this.dealer + 1 : 0);
				do {
					if (unchecked[card] && this.cardState[0][card] == this.currentPlayer + 1) {
						unchecked[card] = false;
						this.giveCard(true, card, this.currentPlayer);
						this.advanceTurn();
						passes = 0;
					}
					if (++card == 37) {
						card = 1;
						passes++;
					}
				} while (passes <= 5);
			} else {
				// The same 36-entry array is zeroed and refilled for each seat, so entries past
				// that seat's card count stay 0.
				byte[] hand = new byte[36];
				for (byte player = 0; player < this.players.length; player++) {
					byte count = 0;
					for (byte i = 0; i < hand.length; i++) {
						hand[i] = 0;
					}
					for (byte card = 1; card < this.cardState[0].length; card++) {
						if (this.cardState[0][card] == player + 1) {
							hand[count] = card;
							count++;
						}
					}
					this.players[player].setHand(hand);
				}
				if (this.state == 4) {
					this.readSaveData((byte) 3);
				}
				// deckCount becomes the number of cards 1..36 with owner 0, that is, cards not
				// held by any seat.
				this.deckCount = 0;
				for (byte card = 1; card < 37; card++) {
					if (this.cardState[0][card] == 0) {
						this.deckCount++;
					}
				}
			}
		}
		if (!this.resumed) {
			// Calls advanceTurn once for each seat after the first; starting from seat 0 with 4
			// players, three single steps land on seat 3.
			for (byte player = 1; player < this.players.length; player++) {
				this.advanceTurn();
			}
			this.dealer = this.currentPlayer;
			// With autoAdvance on, hint text of type 10 is built from its first page.
			if (this.autoAdvance) {
				this.pageIndex = 1;
				this.buildHintText((byte) 10);
			}
		}
	}
	
	/**
	 * handOrder is always reallocated. A resumed game therefore keeps only the playerCount and
	 * picture flags restored by readSaveData, and seat ids fall back to zeros.
	 */
	private void setupTable() {
		// -1 means no partner; only the two-player case below sets it.
		this.partnerIndex = -1;
		this.handOrder = new byte[4];
		if (!this.resumed) {
			for (byte i = 0; i < 4; i++) {
				this.handOrder[i] = i;
			}
			this.startPlayer = this.firstPlayer;
			this.scores = new short[4][4];
			this.scoreFlags = new byte[4][4];
			this.dealt = false;
			if (!this.resumed) {
				// Option values 0..2 map to 2..4 players. An option giving more than 4 is pulled
				// back by one and switches teamMode to 1.
				this.playerCount = (byte) (this.playerOption + 2);
				if (this.playerCount > 4) {
					if (!this.resumed) {
						this.teamMode = 1;
					}
					this.playerCount--;
				} else if (!this.resumed) {
					this.teamMode = 0;
				}
			}
			if (this.playerCount == 2) {
				// With 2 players, seat 1 is randomly assigned id 1 or 2, at even odds. That id
				// decides which picture flag and partnerIndex are set below.
				this.opponentSide = (byte) (this.randomByte((byte) 100) < 50 ? 1 : 2);
				this.handOrder[1] = this.opponentSide;
			}
			this.roundCount = 0;
			// Three players show both side pictures; two players show only the side named by seat
			// 1's id, which also becomes partnerIndex.
			if (this.playerCount == 3) {
				this.leftPicturePending = true;
				this.rightPicturePending = true;
			} else if (this.playerCount == 2) {
				if (this.handOrder[1] == 1) {
					this.leftPicturePending = true;
					this.partnerIndex = 1;
				}
				if (this.handOrder[1] == 2) {
					this.rightPicturePending = true;
					this.partnerIndex = 2;
				}
			}
			this.team1Points = 0;
			this.team2Points = 0;
			this.currentPlayer = 0;
		} else {
			this.dealt = false;
			// Section 1 of the save restores the table; the picture and partner flags are then
			// derived from it exactly as for a new game.
			this.readSaveData((byte) 1);
			if (this.playerCount == 3) {
				this.leftPicturePending = true;
				this.rightPicturePending = true;
			} else if (this.playerCount == 2) {
				if (this.handOrder[1] == 1) {
					this.leftPicturePending = true;
					this.partnerIndex = 1;
				}
				if (this.handOrder[1] == 2) {
					this.rightPicturePending = true;
					this.partnerIndex = 2;
				}
			}
		}
		// If loading fails, the exception is caught and backImage keeps its previous value.
		try {
			this.backImage = ImageLoader.load("/c0.png");
		} catch (Exception e) {
		}
	}
	
	/**
	 * Sleeps out the rest of the frame budget in 8 ms slices: 100 ms when frameMode is 0,
	 * otherwise 77 ms. In state 2 the first frame after confirmed is cleared gets 100 ms extra,
	 * and later frames only 10 ms. The run loop throttles only while a key is held, and the wait
	 * ends early once pressedKey reads 0, that is once the key is let go.
	 */
	private final void waitFrame(boolean throttle, long frameMode) {
		if (throttle) {
			long delay = (frameMode == 0L) ? 100L : 77L;
			if (this.state == 2) {
				if (this.confirmed == false) {
					this.confirmed = true;
					delay += 100L;
				} else {
					delay = 10L;
				}
			}
			if (this.frameEnd - this.frameStart < delay) {
				try {
					// Subtraction binds before the shift, so with a 100 ms budget and 36 ms
					// already used, (100 - 36) >> 3 gives 8 slices of 8 ms.
					long slices = delay - (this.frameEnd - this.frameStart) >> 3;
					for (int i = 0; i < slices; i++) {
						Thread.sleep(8L);
						if (this.pressedKey == 0) {
							return;
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Returns true as soon as one effects slot is non-null; a null array counts as nothing in
	 * flight.
	 */
	private boolean hasCardsInFlight() {
		if (this.effects == null) {
			return false;
		}
		for (byte i = 0; i < this.effects.length; i++) {
			if (this.effects[i] != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Called once per update; dispatches on state, and most branches return as soon as they have
	 * done one thing.
	 */
	private void updateState() {
		// In state 4 with fastMode and gameMode above 1, the game is saved as section 2, the "st0"
		// menu opens and fastMode is cleared.
		if (this.state == 4 && this.fastMode && this.gameMode > 1) {
			this.saveGame((byte) 2);
			this.openMenu("st0");
			this.fastMode = false;
			return;
		}
		// State 5 waits for seat 0 to finish, then pauses sleepDelay * 7 ms (700 ms for a delay of
		// 100) before ending the round.
		if (this.state == 5) {
			if (this.players[0].finished) {
				try {
					Thread.sleep(this.sleepDelay * 7);
				} catch (Exception e) {
				}
				this.gameFinished = true;
				this.endRound();
			}
			return;
		}
		if (this.state == 2) {
			if (this.pile == null) {
				return;
			}
			// Turn logic runs only while no close-round dialog is shown and no suit is being chosen.
			if (this.closeDialogShown == false && this.suitChoice == 0) {
				// While repaintFrames is counting down, paused is set on every update.
				if (this.repaintFrames > 0) {
					this.repaintFrames--;
					this.paused = true;
				} else {
					this.repaintFrames = 0;
				}
				if (this.fastMode && this.closingPlayer == -1) {
					this.fastMode = false;
					this.cancelMenu();
				}
				if (this.closingPlayer < -50) {
					resetKeys();
					short savedState = this.state;
					this.state = 20;
					boolean showSaved = true;
					// blink for at least a second, then until key 5 arrives
					for (long elapsed = 0L; elapsed <= 1000L || this.pressedKey != Canvas.KEY_NUM5; elapsed += 500L) {
						if (showSaved) {
							this.state = savedState;
						} else {
							this.state = 20;
						}
						showSaved = !showSaved;
						this.repaintNow();
						try {
							Thread.sleep(500L);
						} catch (Exception e) {
						}
					}
					this.state = savedState;
					this.pressedKey = 0;
					// closingPlayer was below -50 to reach this branch. Adding 100 brings it back to
					// a non-negative value, so the branch does not fire again on the next update.
					this.closingPlayer += 100;
					// Moves to state 6 with one setup step and actionCount 20; the state-6 branch
					// waits for actionCount to reach 0 before settling the round.
					this.state = 6;
					this.setupSteps = 1;
					this.actionCount = 20;
					this.cursor = 0;
					if (this.demoMode) {
						this.timerStarted = true;
						GameMidlet.endGame();
						GameMidlet.nextScreen = 7L;
					}
					return;
				}
				if (this.hasCardsInFlight()) {
					return;
				}
				// A pending card request is served only once nothing was played and no hint is
				// showing; seat 0 then plays by the select-key handler.
				if (this.waitingForCard && !this.cardPlayed && this.hintLines == null) {
					this.waitingForCard = false;
					if (this.currentPlayer == 0) {
						this.players[0].updatePlayable();
						if (this.players[0].canPlay) {
							this.handleSelectKey();
							// With the deck empty, or once state has become 4, seat 0's turn is
							// marked done right away.
							if (this.deckCount < 1 || this.state == 4) {
								this.players[0].turnDone = true;
							}
						}
						return;
					}
				}
				if (this.cancelled) {
					this.cancelled = false;
					if (this.currentPlayer == 0) {
						this.players[0].updatePlayable();
						if (this.players[0].canPlay) {
							this.handleBackKey();
						}
						return;
					}
				}
				// While dealer is above -1, the current turn is closed here once, and dealer is reset to -1.
				if (this.dealer > -1) {
					this.players[this.currentPlayer].turnDone = true;
					this.players[this.currentPlayer].endTurn();
					this.writeTypeTable(this.players[0].lastResult);
					if (this.currentPlayer == 0) {
						this.players[0].updatePlayable();
						if (this.currentPlayer == 0 && this.players[0].canPlay) {
							this.handleBackKey();
						}
					}
					this.dealer = -1;
					return;
				}
				if (this.closingPlayer > -1) {
					this.players[0].canPlay = true;
					if (this.closingPlayer < 5) {
						this.applyMoveQueue();
						this.cardsThisTurn = 0;
					}
					// Stops if state has become 4 during the calls above, so no further turn logic
					// runs in that update.
					if (this.state == 4) {
						return;
					}
					this.stepRoundEnd();
				}
				// Takes the seat step that advanceTurn held back after a successful tryAutoMove.
				if (this.turnHeld && this.closingPlayer == -1) {
					this.advanceTurn();
					this.turnHeld = false;
				}
				if (this.players[this.currentPlayer].turnDone == false && this.closingPlayer == -1) {
					try {
						// Seat 0 waits 10 ms; other seats wait sleepDelay milliseconds, which
						// paces the computer players.
						Thread.sleep(this.currentPlayer == 0 ? 10 : this.sleepDelay);
					} catch (Exception e) {
					}
					// hasBanner is set by advanceTurn whenever the seat changes, and leads to
					// applyMoveQueue here.
					if (this.hasBanner) {
						this.applyMoveQueue();
						this.cardsThisTurn = 0;
					}
					if (this.state == 4) {
						return;
					}
				}
				if (this.waitingForCard && this.currentPlayer == 0) {
					// If no hint is showing and the top pile card has cardState[1] set to 1, hint
					// type 1 is built and the update ends there.
					if (this.hintLines == null && this.cardState[1][this.getFromStack((byte) 0)] == 1) {
						this.pageIndex = 1;
						this.buildHintText((byte) 1);
						return;
					}
					this.waitingForCard = false;
					if (this.currentPlayer == 0) {
						this.players[0].updatePlayable();
						if (this.players[0].canPlay) {
							this.handleSelectKey();
						}
					}
					if (this.currentPlayer == 0) {
						return;
					}
				}
				if (this.cancelled && this.currentPlayer == 0) {
					this.cancelled = false;
					this.players[0].updatePlayable();
					if (this.players[0].canPlay) {
						this.handleBackKey();
					}
					return;
				}
				// Only when nothing else is pending does the current seat play its turn.
				if (this.closingPlayer == -1 && this.suitChoice == 0 && this.closeDialogShown == false) {
					if (this.hasCardsInFlight()) {
						return;
					}
					this.players[this.currentPlayer].playTurn();
					if (this.state == 4) {
						return;
					}
				}
			}
			return;
		}
		if (this.state == 4) {
			this.animateState();
			return;
		}
		// State 6 counts down setupSteps one step per update. It moves on to state 3 only once
		// actionCount is 0.
		if (this.state == 6) {
			// Each step calls the next-key and then the previous-key handler.
			if (this.setupSteps > 0) {
				this.setupSteps--;
				this.handleNextKey();
				this.handlePrevKey();
			}
			if (this.actionCount > 0) {
				return;
			}
			// settleRound runs once, and the state then becomes 3.
			this.settleRound();
			this.state = 3;
			return;
		}
		// State 7 with canRetry pauses 100 ms once, then clears the flag.
		if (this.state == 7 && this.canRetry) {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
			this.canRetry = false;
		}
	}
	
	/**
	 * Indexes pile from its end: 0 is the last element, 1 the one before it. A null pile yields
	 * 0.
	 */
	public final byte getFromStack(byte depth) {
		if (this.pile == null) {
			return 0;
		}
		return this.pile[this.pile.length - 1 - depth];
	}
	
	/**
	 * Allocates the static ratings tables only when they are null, so every instance shares the
	 * same arrays.
	 */
	private static void initStatics() {
		if (ratings == null) {
			ratings = new short[4];
		}
		if (ratingRecords == null) {
			ratingRecords = new byte[4][6];
		}
	}
	
	/**
	 * Moves to the next seat unless the top queued card has cardState[3] set to 1. A successful
	 * tryAutoMove may take the step instead, but only once until turnHeld is cleared. With no
	 * players the wrap limit is playerCount.
	 */
	public final void advanceTurn() {
		byte lastIndex = this.currentPlayer;
		// When the top card's cardState[3] is 1, the seat does not change, and the updates below
		// run for the same seat.
		if (this.pile == null || this.cardState[3][this.pile[this.pile.length - 1]] != 1) {
			if (this.turnHeld == false && this.tryAutoMove() == true) {
				this.turnHeld = true;
			} else {
				this.currentPlayer++;
				if (this.currentPlayer >= ((this.players == null) ? this.playerCount : this.players.length)) {
					this.currentPlayer = 0;
				}
				this.hasBanner = true;
			}
		}
		if (this.players == null) {
			return;
		}
		// The seat now on turn starts with moveCount 0 and turnDone false.
		this.players[this.currentPlayer].moveCount = 0;
		this.players[this.currentPlayer].turnDone = false;
		if (this.currentPlayer == 0) {
			this.players[0].updatePlayable();
		}
		// The hint is type 0 when the turn has just come to seat 0, and type 1 when seat 0 keeps
		// the turn.
		if (this.autoAdvance == true && this.currentPlayer == 0 && this.dealer == -1 && this.suitChoice == 0 && this.closeDialogShown == false) {
			if (lastIndex != this.currentPlayer) {
				this.pageIndex = 1;
				this.buildHintText((byte) 0);
			} else {
				this.pageIndex = 1;
				this.buildHintText((byte) 1);
			}
		}
		if (this.currentPlayer == 0 && lastIndex == this.currentPlayer && this.closingPlayer == -1) {
			if (this.closeDialogShown || this.suitChoice > 0) {
				this.players[0].canPlay = true;
				return;
			}
			if (this.cardState[3][this.pile[this.pile.length - 1]] == 1) {
				this.players[0].updatePlayable();
				if (this.players[0].canPlay == true) {
					// markReady runs only when the scan reaches the last slot and no earlier
					// pending effect can target the top card; with an empty effects array it never
					// runs.
					for (byte i = 0; i < this.effects.length; i++) {
						if (this.effects[i] != null && this.effects[i].done == false && this.canTarget(this.pile[this.pile.length - 1], this.effects[i].card)) {
							return;
						}
						if (i == this.effects.length - 1) {
							this.markReady();
						}
					}
				}
			}
		} else if (this.currentPlayer == 0 && lastIndex != this.currentPlayer && this.dealer == -1 && this.closingPlayer == -1) {
			this.players[0].updatePlayable();
			// If seat 0 played cards this turn and the top card has cardState[2] set to 1, canPlay
			// is forced true and markReady is skipped.
			if (this.cardsThisTurn > 0 && this.cardPlayed && this.cardState[2][this.pile[this.pile.length - 1]] == 1) {
				this.players[0].canPlay = true;
				return;
			}
			this.players[0].updatePlayable();
			if (this.players[0].canPlay == true) {
				this.markReady();
			}
		}
	}
	
	private void drawMenuButton(Graphics graphics) {
		if (!pointerSupported) {
			return;
		}
		// The button's height is at least Hud.iconSize, or exactly that when no button image is
		// loaded.
		int buttonHeight = (this.buttonImages == null || this.buttonImages[0] == null) ? Hud.iconSize : Math.max(this.buttonImages[0].getHeight(), Hud.iconSize);
		int top = this.screenHeight >> 1;
		int panelHeight = Unit.getPanelHeight();
		// Lifts the button so that its lower half plus two slide steps stays above the deck panel,
		// which starts at deckY - panelHeight.
		if (top + (buttonHeight >> 1) + this.slideSpeed * 2 >= this.deckY - panelHeight) {
			top = this.deckY - panelHeight - (buttonHeight >> 1) * 2 - this.slideSpeed * 2;
		}
		if (this.buttonImages != null && this.buttonImages[0] != null) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			// slide the button in from the right edge
			if (this.slideX < this.buttonImages[0].getWidth()) {
				this.slideX += this.slideSpeed;
				if (this.slideX >= this.buttonImages[0].getWidth()) {
					this.slideX = (short) this.buttonImages[0].getWidth();
				}
				// Anchor 6 is VCENTER|LEFT in MIDP Graphics, so the image's left edge sits at
				// screenWidth - slideX.
				graphics.drawImage(this.buttonImages[0], this.screenWidth - this.slideX, top, 6);
				graphics.drawImage(this.buttonImages[0], this.screenWidth - this.slideX, top, 6);
			}
			graphics.drawImage(this.buttonImages[0], this.screenWidth - this.slideX, top, 6);
		}
		// The hit area is an iconSize square at the right edge, centred vertically on top; a
		// pointer there sets rightSoftKeyPulse.
		if (this.isPointerIn(this.screenWidth - Hud.iconSize, top - (Hud.iconSize >> 1), Hud.iconSize, Hud.iconSize)) {
			this.rightSoftKeyPulse = 1;
		}
	}
	
	/**
	 * Draws one card at x, y through the renderer, clipped to the given box: the face when faceUp,
	 * otherwise frame 24 when highlighted or 25 when not.
	 */
	public final void drawCardAt(int clipTop, int clipBottom, int clipLeft, int clipRight,
								 boolean faceUp, boolean highlighted,
								 int x, int y,
								 int card, Graphics g) {
		clipRight -= clipLeft;
		clipBottom -= clipTop;
		// From here on clipRight and clipBottom hold the clip's width and height.
		// Card values above 40 are drawn as special faces from the 41–44 table with "x" labels.
		// Value 0 draws nothing.
		boolean special = card > 40;
		if (special) {
			faceUp = true;
		}
		if (card == 0) {
			return;
		}
		if (faceUp) {
			int suitFrame = 0;
			int rankFrame = 0;
			if (special) {
				rankFrame = 0;
				switch (card) {
					case 41: {
						suitFrame = 6;
						break;
					}
					case 42: {
						suitFrame = 4;
						break;
					}
					case 43: {
						suitFrame = 5;
						break;
					}
					case 44: {
						suitFrame = 7;
						break;
					}
					default: {
						break;
					}
				}
			} else {
				// Row 8 values 1 to 4 pick frames 6, 4, 5 and 7, any other value picks 32, and
				// values above 2 also move the row 7 frame by 9. For example, row 7 = 3 and row 8
				// = 3 give rankFrame 43 and suitFrame 29 after the +24 shift.
				suitFrame = this.cardState[8][card] == 1 ? 6 : this.cardState[8][card] == 2 ? 4 : this.cardState[8][card] == 3 ? 5 : this.cardState[8][card] == 4 ? 7 : 32;
				rankFrame = this.cardState[7][card] + 7;
				rankFrame += (this.cardState[8][card] > 2) ? 9 : 0;
			}
			suitFrame += 24;
			rankFrame += 24;
			// Frame 27 is drawn first under every face.
			this.renderer.drawFrame(27, x, y, this.metrics, this.spriteSheet, 1, clipLeft, clipTop, clipRight, clipBottom);
			if (special) {
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				this.font.drawString(g, "x", x + this.metrics[4][34], y + this.metrics[5][34], 20);
				// For special cards the second "x" is right- and bottom-aligned inside the
				// cardXSpan by itemHeight box, using column 34 of the offset rows as its margin.
				int w = this.font.stringWidth("x");
				int h = this.font.getHeight();
				this.font.drawString(g, "x", (short) (x + this.cardXSpan - w - this.metrics[4][34]), (short) (y + this.itemHeight - h - this.metrics[5][34]), 20);
			} else {
				this.renderer.drawFrame(rankFrame, x, y, this.metrics, this.spriteSheet, 1, clipLeft, clipTop, clipRight, clipBottom);
				// The rank frame is drawn at the top left and again aligned to the bottom-right
				// corner; subtracting twice the draw offset cancels the offset that drawing adds.
				this.renderer.drawFrame(rankFrame, x + this.cardXSpan - this.metrics[2][rankFrame] - this.metrics[4][rankFrame] * 2, y + this.itemHeight - this.metrics[3][rankFrame] - this.metrics[5][rankFrame] * 2, this.metrics, this.spriteSheet, 1, clipLeft, clipTop, clipRight, clipBottom);
			}
			// The suit frame goes to the bottom-left and top-right corners, the opposite corners
			// to the rank.
			this.renderer.drawFrame(suitFrame, x, y + this.itemHeight - this.metrics[3][suitFrame] - this.metrics[5][suitFrame] * 2, this.metrics, this.spriteSheet, 1, clipLeft, clipTop, clipRight, clipBottom);
			this.renderer.drawFrame(suitFrame, x + this.cardXSpan - this.metrics[2][suitFrame] - this.metrics[4][suitFrame] * 2, y, this.metrics, this.spriteSheet, 1, clipLeft, clipTop, clipRight, clipBottom);
		} else if (highlighted) {
			this.renderer.drawFrame(24, x, y, this.metrics, this.spriteSheet, 1, clipLeft, clipTop, clipRight, clipBottom);
		} else {
			this.renderer.drawFrame(25, x, y, this.metrics, this.spriteSheet, 1, clipLeft, clipTop, clipRight, clipBottom);
		}
	}
	
	/**
	 * Same face logic as drawCardAt, but drawn through drawImageClipped, so only top and bottom
	 * bounds apply, and -1 leaves a bound open.
	 */
	public final void drawCardScaled(short clipTop, short clipBottom,
									 boolean faceUp, boolean highlighted,
									 short x, short y,
									 byte card, Graphics g) {
		boolean special = card > 40;
		if (special) {
			faceUp = true;
		}
		if (card == 0) {
			return;
		}
		if (faceUp) {
			int suitFrame = 0;
			int rankFrame = 0;
			if (special) {
				rankFrame = 0;
				switch (card) {
					case 41: {
						suitFrame = 6;
						break;
					}
					case 42: {
						suitFrame = 4;
						break;
					}
					case 43: {
						suitFrame = 5;
						break;
					}
					case 44: {
						suitFrame = 7;
						break;
					}
					default: {
						break;
					}
				}
			} else {
				suitFrame = this.cardState[8][card] == 1 ? 6 : this.cardState[8][card] == 2 ? 4 : this.cardState[8][card] == 3 ? 5 : this.cardState[8][card] == 4 ? 7 : 32;
				rankFrame = this.cardState[7][card] + 7;
				rankFrame += (this.cardState[8][card] > 2) ? 9 : 0;
			}
			suitFrame += 24;
			rankFrame += 24;
			this.drawImageClipped(clipTop, clipBottom, x, y, (byte) 27, this.spriteSheet, this.metrics, g);
			if (special) {
				// The text clip spans the full width; for example, clipTop -1 and clipBottom 200
				// give setClip(0, 0, screenWidth, 200).
				g.setClip(0, clipTop == -1 ? 0 : clipTop, this.screenWidth, (clipBottom == -1 ? this.screenHeight : clipBottom) - (clipTop == -1 ? 0 : clipTop));
				this.font.drawString(g, "x", x + this.metrics[4][34], y + this.metrics[5][34], 20);
				int w = this.font.stringWidth("x");
				int h = this.font.getHeight();
				this.font.drawString(g, "x", (short) (x + this.cardXSpan - w - this.metrics[4][34]), (short) (y + this.itemHeight - h - this.metrics[5][34]), 20);
			} else {
				this.drawImageClipped(clipTop, clipBottom, x, y, (byte) rankFrame, this.spriteSheet, this.metrics, g);
				this.drawImageClipped(clipTop, clipBottom, (short) (x + this.cardXSpan - this.metrics[2][rankFrame] - this.metrics[4][rankFrame] * 2), (short) (y + this.itemHeight - this.metrics[3][rankFrame] - this.metrics[5][rankFrame] * 2), (byte) rankFrame, this.spriteSheet, this.metrics, g);
			}
			this.drawImageClipped(clipTop, clipBottom, x, (short) (y + this.itemHeight - this.metrics[3][suitFrame] - this.metrics[5][suitFrame] * 2), (byte) suitFrame, this.spriteSheet, this.metrics, g);
			this.drawImageClipped(clipTop, clipBottom, (short) (x + this.cardXSpan - this.metrics[2][suitFrame] - this.metrics[4][suitFrame] * 2), y, (byte) suitFrame, this.spriteSheet, this.metrics, g);
		} else if (highlighted) {
			this.drawImageClipped(clipTop, clipBottom, x, y, (byte) 24, this.spriteSheet, this.metrics, g);
		} else {
			this.drawImageClipped(clipTop, clipBottom, x, y, (byte) 25, this.spriteSheet, this.metrics, g);
		}
	}
	
	public final void drawCardClipless(boolean faceUp, boolean highlighted, short x, short y, byte card, Graphics g) {
		drawCardScaled((short) -1, (short) -1, faceUp, highlighted, x, y, card, g);
	}
	
	/**
	 * Draws one frame from a sheet through a clip rectangle. A value of -1 for clipTop or clipBottom
	 * means that bound is not applied. Frames wholly off screen, or starting below clipBottom, are
	 * skipped.
	 */
	public final void drawImageClipped(short clipTop, short clipBottom, short x, short y, byte frame, Image image, short[][] sheetMetrics, Graphics graphics) {
		// frame table rows: 0-1 source offset, 2-3 size, 4-5 draw offset
		short imageTop = (short) (y + sheetMetrics[5][frame]);
		short imageLeft = (short) (x + sheetMetrics[4][frame]);
		if (imageTop > this.screenHeight || imageLeft > this.screenWidth || imageTop + sheetMetrics[3][frame] < 0 || imageLeft + sheetMetrics[2][frame] < 0) {
			return;
		}
		y = imageTop;
		short imageHeight = sheetMetrics[3][frame];
		// Trims from the top; for example, a 40-pixel frame at y 10 with clipTop 30 becomes 20
		// pixels tall at y 30.
		if (clipTop != -1) {
			if (y < clipTop) {
				imageHeight -= clipTop - y;
				y = clipTop;
			}
		}
		if (clipBottom != -1) {
			if (y > clipBottom) {
				return;
			}
			// Trims the bottom so the frame ends exactly at clipBottom.
			if (y + imageHeight > clipBottom) {
				imageHeight -= y + imageHeight - clipBottom;
			}
		}
		graphics.setClip(imageLeft, y, sheetMetrics[2][frame], imageHeight);
		// The whole sheet is drawn shifted by the frame's source offset, so that only the frame
		// lands inside the clip set above.
		graphics.drawImage(image, imageLeft - sheetMetrics[0][frame], imageTop - sheetMetrics[1][frame], 20);
	}
	
	public final void drawImageUnclipped(short x, short y, byte frame, Image image, short[][] sheetMetrics, Graphics graphics) {
		drawImageClipped((short) -1, (short) -1, x, y, frame, image, sheetMetrics, graphics);
	}
	
	/**
	 * Picks one of 12 backFrames entries: direction 1 gives offset, 2 gives 6 + offset, 3 gives 5
	 * - offset and 4 gives 11 - offset; any other direction gives 0. For example, direction 3 with
	 * offset 2 gives index 3.
	 */
	public final void drawIndexedImage(byte direction, byte offset, short x, short y, Graphics graphics) {
		byte index = 0;
		if (direction == 1) {
			index = offset;
		} if (direction == 2) {
			index = (byte) (6 + offset);
		} if (direction == 3) {
			index = (byte) (5 - offset);
		} if (direction == 4) {
			index = (byte) (11 - offset);
		} if (index > 11) {
			return;
		} if (index < 0) {
			return;
		}
		drawImageClipped((short) -1, (short) -1, x, y, index, this.backImage, this.backFrames, graphics);
	}
}
