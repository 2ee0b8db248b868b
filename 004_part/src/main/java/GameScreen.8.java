/*
 * Paints a game canvas one way per screen state and turns one pending key code into game actions.
 * On the paint side, paint chooses once between drawing straight to the screen or through an
 * off-screen image. paintWithOverlay then paints the current state, may paint overlayState on top,
 * and finally resets the static per-frame touch flags. On the input side, processPendingKey runs
 * dispatchKeyAction, which turns pressedKey into at most one key flag. That method then applies
 * view toggles, input lockouts and two three-key code sequences, and calls one handler. Both paths
 * read and change the same instance fields, above all state, menu, introTimer, actionPending and
 * pressedKey.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static instance field holds a GameScreen that resetFrameFlags calls updateTouch on, so it
 * must be set before the first paint reaches that method.
 */
public final class GameScreen extends BaseCanvas implements Runnable {

	/**
	 * Reads the field pressedKey once and does not clear it; clearing is left to
	 * processPendingKey, which decides from canPlace whether the key is used up.
	 */
	private final void dispatchKeyAction() {
		// A key that arrives while actionPending is set only clears that flag and does nothing else, so
		// the first key press after it is set is used up.
		if (pressedKey != 0 && this.actionPending) {
			this.actionPending = false;
			return;
		}
		// canSelect is set before any lockout below, so it becomes true even when the key is later
		// swallowed.
		this.canSelect = true;
		// The switch sets at most one of these flags, and codes it does not list, including 0,
		// leave all of them false, so at most one handler at the end runs per call.
		boolean digit1Pressed = false, digit9Pressed = false, digit4Pressed = false, digit6Pressed = false, hashPressed = false, digit5Pressed = false;
		boolean starPressed = false, digit0Pressed = false, digit7Pressed = false, digit8Pressed = false, digit2Pressed = false, digit3Pressed = false;
		// Map the pending key code to the key that was pressed
		switch (pressedKey) {
		case Canvas.KEY_NUM1:
			digit1Pressed = true;
			break;
		case Canvas.KEY_NUM9:
			digit9Pressed = true;
			break;
		case Canvas.KEY_NUM4:
			digit4Pressed = true;
			break;
		case Canvas.KEY_NUM6:
			digit6Pressed = true;
			break;
		case Canvas.KEY_POUND:
			hashPressed = true;
			break;
		case Canvas.KEY_NUM5:
			digit5Pressed = true;
			break;
		case Canvas.KEY_STAR:
			starPressed = true;
			break;
		case Canvas.KEY_NUM0:
			digit0Pressed = true;
			break;
		case Canvas.KEY_NUM7:
			digit7Pressed = true;
			break;
		case Canvas.KEY_NUM8:
			digit8Pressed = true;
			break;
		case Canvas.KEY_NUM2:
			digit2Pressed = true;
			break;
		case Canvas.KEY_NUM3:
			digit3Pressed = true;
			break;
		default:
			break;
		}
		// With a nonzero bgIndex, '*' toggles interfaceOn, but only while no menu is open.
		// Otherwise, in state 2 and outside debug mode, '*' toggles tableHidden. Any other key
		// shows the table again.
		if (this.bgIndex > 0) {
			// When bgIndex is nonzero this branch is the only place '*' changes a view flag, and
			// runFrame(false) is called straight after the toggle, before any lockout check.
			if (starPressed && this.menu == null) {
				this.interfaceOn = !this.interfaceOn;
				this.runFrame(false);
			}
		} else if (starPressed && this.state == 2 && !this.debugMode) {
			this.tableHidden = !this.tableHidden;
		} else if (this.tableHidden) {
			// This branch needs no key at all, so a call with pressedKey 0 also clears tableHidden
			// when bgIndex is 0.
			this.tableHidden = false;
		}
		// '0' with no menu open calls changeBackground here, and the same press reaches
		// activateSlotZero further down unless a lockout returns first.
		if (digit0Pressed && this.menu == null) {
			this.changeBackground("strip_on_of", false);
		}
		// While introTimer is counting (from 1 up to introDuration - 1), input is ignored.
		// paintScreen advances introTimer once per frame, so the lockout lasts about introDuration
		// frames.
		if (GameScreen.effectsOn && this.introTimer < this.introDuration && this.introTimer != 0) {
			// With effectsOn false this lockout never applies, whatever introTimer holds.
			return;
		}
		// In state 2, every key except '#' is swallowed while a combo is running. The same happens
		// while dialogs are on, cards are in flight, and the top stack card is not in state 1.
		if (!hashPressed && (this.state == 2 && this.dialogsOn && this.hasCardsInFlight() && this.cardState[3][this.getFromStack((byte) 0)] != 1 || this.state == 2 && this.repaintFrames > 0)) {
			// && binds tighter than ||, so the test is: not '#', and either all four of state 2,
			// dialogsOn, cards in flight and top stack card state not 1, or state 2 with
			// repaintFrames above 0.
			return;
		}
		// Two three-key sequences are tracked: '#','2','5' through pictureCodeStep and '#','8','5'
		// through debugCodeStep. Each press can move a sequence forward by one step only. For
		// example, '#' moves pictureCodeStep from 0 to 1, '2' from 1 to 2, and '5' finishes it,
		// clearing debugMode and setting pictureSelection.
		if (this.menu != null) {
			// The saved steps let any key that fails to advance a sequence reset it to -1.
			// Example: '#' moves both sequences from 0 to 1; '2' then moves pictureCodeStep to 2,
			// while debugCodeStep stays at 1, equals its saved value and drops to -1.
			byte savedPictureStep = this.pictureCodeStep;
			byte savedDebugStep = this.debugCodeStep;
			// While this menu is open, a step of -1 is raised to 0 before the checks. Its saved
			// value is still -1, so a stray key leaves the sequence at 0, ready to start again,
			// instead of resetting it.
			if (this.menu.stage == 30 && this.menu.tag == "cr") {
				if (this.pictureCodeStep == -1) {
					this.pictureCodeStep = 0;
				}
				if (this.debugCodeStep == -1) {
					this.debugCodeStep = 0;
				}
			}
			if (this.pictureCodeStep == 0 && hashPressed) {
				this.pictureCodeStep = 1;
			}
			if (this.pictureCodeStep == 1 && digit2Pressed) {
				this.pictureCodeStep = 2;
			}
			if (this.pictureCodeStep == 2 && digit5Pressed) {
				// Finishing sets the step to -1, which differs from the saved 2, so the reset
				// below leaves it as is. pictureSelection and debugMode are always set to opposite
				// values.
				this.pictureCodeStep = -1;
				this.debugMode = false;
				this.pictureSelection = true;
			}
			if (this.debugCodeStep == 0 && hashPressed) {
				this.debugCodeStep = 1;
			}
			if (this.debugCodeStep == 1 && digit8Pressed) {
				this.debugCodeStep = 2;
			}
			if (this.debugCodeStep == 2 && digit5Pressed) {
				this.debugCodeStep = -1;
				this.debugMode = true;
				this.pictureSelection = false;
			}
			if (savedPictureStep == this.pictureCodeStep) {
				this.pictureCodeStep = -1;
			}
			if (savedDebugStep == this.debugCodeStep) {
				this.debugCodeStep = -1;
			}
		}
		// Handlers run in this fixed order. Because only one flag can be true, a '5' that finishes
		// a code sequence above still goes on to processMenu in the same call.
		if (digit0Pressed) {
			this.activateSlotZero();
		}
		if (digit1Pressed) {
			this.activateSlotOne();
		}
		if (digit3Pressed) {
			this.activateSlotTwo();
		}
		if (digit7Pressed) {
			this.selectUnit();
		}
		if (digit9Pressed) {
			this.cycleSpeed();
		}
		if (starPressed) {
			this.toggleStatsView();
		}
		if (hashPressed) {
			this.handleCancelKey();
		}
		if (digit6Pressed) {
			this.handleNextKey();
		}
		if (digit4Pressed) {
			this.handlePrevKey();
		}
		if (digit2Pressed) {
			this.handleBackKey();
		}
		if (digit8Pressed) {
			this.handleSelectKey();
		}
		if (digit5Pressed) {
			this.processMenu();
		}
	}

	/**
	 * canPlace is read only after dispatch, so a handler that sets it during dispatchKeyAction
	 * makes the key count as used in the same call.
	 */
	private final void processPendingKey() {
		this.dispatchKeyAction();
		// pressedKey is cleared only when canPlace was set. Otherwise the same key code stays
		// pending and is dispatched again on the next call.
		if (this.canPlace) {
			this.pressedKey = 0;
			this.canPlace = false;
		}
	}

	/**
	 * screenHeight and screenWidth are read once, when the object is built, and do not follow
	 * later changes to the canvas size.
	 */
	final int screenHeight = this.getHeight();
	String linkText;
	final int screenWidth = this.getWidth();
	static boolean pointerDown;
	short state;
	/**
	 * -1 means no overlay; any other value is painted as a second state on top of state in each
	 * frame.
	 */
	short overlayState;
	int tick;
	byte pictureCodeStep;
	byte debugCodeStep;
	short bannerX;
	boolean paused2;
	boolean armed;
	boolean finished;
	byte frame;
	/**
	 * Shared by all instances and true by default; it only gates the intro input lockout in
	 * dispatchKeyAction.
	 */
	static boolean effectsOn = true;
	boolean dragging;
	short[][] backFrames;
	boolean loopRunning;
	short[][] metrics;
	boolean ready;
	boolean dialogsOn;
	String[][] labels;
	boolean debugMode;
	boolean interfaceOn;
	boolean pictureSelection;
	/**
	 * Zero selects backdrop 10, lets '*' hide the table and lays the pile out to the right;
	 * nonzero selects backdrop 1, stacks the deck and lays the pile out to the left.
	 */
	byte bgIndex;
	boolean actionPending;
	boolean flushing;
	boolean closeDialogShown;
	byte repaintFrames;
	boolean animating;
	byte suitChoice;
	boolean autoAdvance;
	byte pageIndex;
	Graphics backBufferGraphics;
	static GameScreen instance;
	byte closingPlayer;
	boolean tableHidden;
	byte cursor3;
	byte animTick;
	byte gapUnit;
	short itemHeight;
	Image borderImage;
	Image background;
	Image spriteSheet;
	Image imgLoading;
	byte padding;
	/**
	 * 0 means no key; a nonzero code stays pending across calls until canPlace is seen set.
	 */
	int pressedKey;
	boolean canSelect;
	boolean canPlace;
	static int menuTrack;
	byte loadPercent;
	Image splash;
	short loadProgress;
	/**
	 * Only rows 0 and 3 are read here: row 0 entries equal to 5 are counted for the pile number,
	 * and row 3 is indexed by getFromStack((byte) 0).
	 */
	byte[][] cardState;
	/**
	 * Every product with an entry of this table is shifted right by 16, so entries act as 16.16
	 * fixed-point factors.
	 */
	static int[] scaleTable;
	Unit[] effects;
	TextRenderer font;
	Unit2[] players;
	Hero menu;
	byte pendingCount;
	byte introTimer;
	byte introDuration;
	byte deckCount;
	byte fannedCards;
	/**
	 * Read from its end: the shown pile sits just before the last live entries, and a 0 entry is
	 * an empty place that is skipped.
	 */
	byte[] pile;
	static boolean frameSincePress;
	OptionsPanel renderer;
	static boolean pressTracked;
	static boolean pressStarted;
	static boolean releasePending;
	static boolean releaseDeferred;
	short deckHomeX;
	Image backBuffer;
	/**
	 * Negative means not decided yet, 0 means paint straight to the screen, and a positive value
	 * means paint through backBuffer.
	 */
	int bufferMode;
	/**
	 * Example: width 128 gives 1, 176 gives 2, 320 gives 3 and 360 gives 4. It must stay declared
	 * after screenWidth, because initialisers run in source order and an earlier one would read 0
	 * and always give 1.
	 */
	final int sizeMode = this.screenWidth < 176 ? 1 : this.screenWidth < 240 ? 2 : this.screenWidth < 360 ? 3 : 4;
	static final int getFrameDelay() {
		return 4;
	}

	/**
	 * Starts menuTrack through startMusic with true as the second argument; menuTrack is static,
	 * so all instances share it.
	 */
	public static final void playMenuMusic() {
		startMusic(GameScreen.menuTrack, true);
	}

	/**
	 * Localized strings start at index 20 of uiTexts, so n = 0 reads uiTexts[20].
	 */
	static final String getLocalizedString(final int n) {
		// Indices 12, 17 and 18 of the same array are read directly by paintScreen, so the
		// localized block must not overlap them.
		return GameScreen.uiTexts[20 + n];
	}

	private static void resetFrameFlags() {
		// updateTouch runs before any flag changes here, so it still sees this frame's press and
		// release flags.
		GameScreen.instance.updateTouch();
		// releasePending and releaseDeferred are read before the per-frame flags are reset, so a
		// request raised during this frame still takes effect once.
		if (GameScreen.releasePending) {
			GameScreen.pressTracked = false;
		}
		// releaseDeferred is not cleared here, so once it is set, pointerDown is cleared again at
		// the end of every frame.
		GameScreen.pressStarted = false;
		GameScreen.releasePending = false;
		GameScreen.frameSincePress = true;
		if (GameScreen.releaseDeferred) {
			GameScreen.pointerDown = false;
		}
	}

	/**
	 * Any exception while painting is caught here, so a failed frame leaves the screen as it was
	 * and is not passed on.
	 */
	public final void paint(final Graphics graphics) {
		if (this.exitRequested) {
			return;
		}
		try {
			// The choice is made on the first paint only: a back buffer is used just when
			// isFlyBuild is true and the canvas reports no double buffering of its own.
			if (this.bufferMode < 0) {
				this.bufferMode = 0;
				if (isFlyBuild() && !isDoubleBuffered()) {
					this.bufferMode = 1;
				}
			}
			if (this.bufferMode > 0) {
				if (this.backBuffer == null) {
					this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
				}
				if (this.backBufferGraphics == null) {
					this.backBufferGraphics = this.backBuffer.getGraphics();
				}
				this.paintWithOverlay(this.backBufferGraphics);
				// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer is copied with its
				// top-left corner at the origin.
				graphics.drawImage(this.backBuffer, 0, 0, 20);
			} else {
				this.paintWithOverlay(graphics);
			}
		} catch (Exception e) {
			
		}
	}

	private void paintWithOverlay(final Graphics graphics) {
		if (this.exitRequested) {
			return;
		}
		// renderer draws through whichever Graphics this frame uses, so it must point at the back
		// buffer or the screen before anything is painted.
		if (this.renderer != null) {
			this.renderer.graphics = graphics;
		}
		this.paintScreen(graphics);
		// Paint the overlay state on top of the current one, then restore it
		if (this.overlayState != -1) {
			// cooldown is set to 2 on every frame that shows an overlay, just before the overlay
			// state is painted.
			final short state = this.state;
			this.cooldown = 2;
			this.state = this.overlayState;
			this.paintScreen(graphics);
			this.state = state;
		}
		// The per-frame flags are reset only after both passes, so the base and overlay pass see
		// the same touch input.
		resetFrameFlags();
	}

	/**
	 * Engine and IntroScreen may take over the whole frame first. After that, flushing paints only
	 * a tint and actionPending paints nothing, before the screen for state is chosen.
	 */
	private void paintScreen(final Graphics graphics) {
		if (Engine.paintOverlay(graphics)) {
			return;
		}
		if (IntroScreen.paintOverlay(graphics)) {
			return;
		}
		// Set on every frame that gets this far, before any state is painted.
		Unit2.redrawAll = true;
		if (this.flushing) {
			if (this.renderer.shadingEnabled) {
				this.fillTinted(graphics, 0, 0, this.screenWidth, this.screenHeight, 0, 50);
			}
			return;
		}
		if (this.actionPending) {
			return;
		}
		// introTimer advances only while it is between 1 and introDuration - 1. It stops at
		// introDuration, and 0 means the timer is idle.
		if (this.introTimer < this.introDuration && this.introTimer > 0) {
			++this.introTimer;
		}
		// Touching anywhere on screen while closingPlayer is below -50 sets leftSoftKeyPulse to 1.
		if (this.closingPlayer < -50 && this.isPointerIn(0, 0, this.screenWidth, this.screenHeight)) {
			this.leftSoftKeyPulse = 1;
		}
		switch (this.state) {
		// State -1 shows the loading bar while loadProgress is below screenWidth; from then on it
		// shows the centred splash with an optional caption.
		case -1: {
			try {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			if (this.loadProgress < this.screenWidth) {
				graphics.drawImage(this.splash, (this.screenWidth >> 1) - (this.splash.getWidth() >> 1), (this.screenHeight >> 3) * 3 - (this.splash.getHeight() >> 1), 20);
				graphics.drawImage(this.imgLoading, (this.screenWidth >> 1) - (this.imgLoading.getWidth() >> 1), this.screenHeight - (this.screenHeight >> 3) - (this.imgLoading.getHeight() >> 1), 20);
				graphics.setColor(185, 185, 185);
				// The solid middle of the bar is 1.5 times loadProgress wide and centred. For
				// example, loadProgress 40 gives x = centre - 30 and width 60. It is 1 pixel tall
				// when sizeMode is at most 3, otherwise 2.
				graphics.fillRect((this.screenWidth >> 1) - (this.loadProgress >> 1) - (this.loadProgress >> 2), this.screenHeight - (this.screenHeight >> 4), this.loadProgress + (this.loadProgress >> 1), (this.sizeMode <= 3) ? 1 : 2);
				// Example with loadProgress 64: each step is 10, so the level falls from 730 to
				// 100 and the colour channel, level >> 2, falls from 182 to 25. The last level is
				// always 740 minus a multiple of loadProgress no larger than 640, so it never goes
				// below 100.
				final int stepR = 640 / this.loadProgress;
				final int stepG = 640 / this.loadProgress;
				final int stepB = 640 / this.loadProgress;
				int levelR = 740;
				int levelG = 740;
				int levelB = 740;
				// Progress bar fades out towards both ends
				for (short step = 0; step < this.loadProgress; ++step) {
					levelR -= stepR;
					levelG -= stepG;
					levelB -= stepB;
					graphics.setColor(levelR >> 2, levelG >> 2, levelB >> 2);
					// The fading columns start at centre minus and plus half of loadProgress,
					// inside the solid part. Example with loadProgress 40: the solid part spans
					// centre - 30 to centre + 29, while the left fade runs from centre - 21 out to
					// centre - 60.
					graphics.fillRect((this.screenWidth >> 1) - (this.loadProgress >> 1) - step - 1, this.screenHeight - (this.screenHeight >> 4), 1, (this.sizeMode <= 3) ? 1 : 2);
					graphics.fillRect((this.screenWidth >> 1) + (this.loadProgress >> 1) + step, this.screenHeight - (this.screenHeight >> 4), 1, (this.sizeMode <= 3) ? 1 : 2);
				}
			} else {
				graphics.drawImage(this.splash, (this.screenWidth >> 1) - (this.splash.getWidth() >> 1), (this.screenHeight >> 1) - (this.splash.getHeight() >> 1), 20);
				// The caption is drawn only while blinkCounter is at most 5, and a double tap
				// anywhere clears it for good.
				if (this.caption.length() > 0) {
					if (this.isTapped(0, 0, this.screenWidth, this.screenHeight)) {
						this.caption = "";
					}
					if (this.blinkCounter <= 5) {
						graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
						// The tinted band is centred on two-thirds of the screen height and is the
						// text height plus 2 * sizeMode on both sides.
						final int baseY = this.screenHeight / 3 * 2;
						final int pad = this.sizeMode * 2;
						final int textH = this.font.getHeight() - this.font.spacing;
						this.fillTinted(graphics, 0, baseY - (textH >> 1) - pad, this.screenWidth, textH + pad * 2, 0, 120);
						this.font.drawString(graphics, this.caption, (this.screenWidth >> 1) - (this.font.stringWidth(this.caption) >> 1), baseY - (textH >> 1), 20);
					}
				}
			}
				// break leaves the switch normally, so the return below runs only after an
				// exception has been caught.
				break;
			} catch (Exception e) {
			}
			return;
		}
		// In state 10 with lines present, pages are shown over a tint; otherwise the menu is
		// painted when there is one, and the menu button is added only for scene "st0".
		case 0:
		case 10:
			try {
			if (this.state == 10 && this.lines != null) {
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				if (this.renderer.shadingEnabled) {
					this.fillTinted(graphics, 0, 0, this.screenWidth, this.screenHeight, 0, 5);
				}
				this.paintPages(graphics);
				return;
			}
			if (this.menu != null) {
				this.menu.paint(graphics);
				if (this.menu.sceneName.equals("st0")) {
					this.drawMenuButton(graphics);
				}
				break;
			}
			return;
			} catch (Exception e) {
				return;
			}
		case 1: {
			try {
			// A negative loadPercent paints nothing; 0 paints the full frame with title and
			// counter; a positive value repaints only the bottom band and the row of sprite-6
			// tiles.
			if (this.loadPercent < 0) {
				return;
			}
			final short topH = (short)(this.screenHeight - this.metrics[3][6] - this.padding * 2 >> 1);
			final short scale = (short)((this.screenWidth - this.metrics[2][6]) * GameScreen.scaleTable[this.metrics[2][6] + this.gapUnit] >> 16);
			final short startX = (short)(this.screenWidth - (this.metrics[2][6] + this.gapUnit) * scale >> 1);
			// bottomH takes up what the two topH bands, padding and sprite height leave. Example:
			// height 220, sprite height 20, padding 3 gives topH 97 and bottomH 0; height 221
			// gives bottomH 1.
			final byte bottomH = (byte)(this.screenHeight - topH * 2 - this.padding * 2 - this.metrics[3][6]);
			if (this.loadPercent == 0) {
				this.drawFrame((short)0, (short)0, (short)this.screenWidth, (short)this.screenHeight, graphics);
				this.drawFrame((short)0, (short)0, (short)this.screenWidth, topH, graphics);
				this.drawFrame((short)0, (short)(this.screenHeight - topH - bottomH), (short)this.screenWidth, (short)(topH + bottomH), graphics);
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				if (this.renderer.shadingEnabled) {
					this.fillTinted(graphics, 0, (short)(this.screenHeight - topH - bottomH), (short)this.screenWidth, (short)(topH - bottomH), 0, 65);
				}
				if (this.renderer.shadingEnabled) {
					this.fillTinted(graphics, 0, 0, (short)this.screenWidth, topH, 0, 65);
				}
				final short lineY = (short)(topH - (topH * GameScreen.scaleTable[3] >> 16));
				final short textX = (short)((this.screenWidth >> 1) - (this.font.stringWidth(this.dialogLines[0][0]) >> 1));
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				this.font.drawString(graphics, this.dialogLines[0][0], textX, lineY, 20);
				this.drawImageUnclipped((short)(textX - (this.padding * 2 + this.metrics[2][16])), (short)(lineY + (this.font.getHeight() + this.font.spacing >> 1) + (this.metrics[3][16] >> 1) - this.metrics[3][16]), (byte)16, this.spriteSheet, this.metrics, graphics);
				this.drawImageUnclipped((short)(this.screenWidth - (textX - this.padding * 2)), (short)(lineY + (this.font.getHeight() + this.font.spacing >> 1) + (this.metrics[3][15] >> 1) - this.metrics[3][15]), (byte)15, this.spriteSheet, this.metrics, graphics);
				final short counterX = (short)((this.screenWidth >> 1) - (this.font.stringWidth(this.loadPercent + GameScreen.uiTexts[12]) >> 1));
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				this.font.drawString(graphics, this.loadPercent + GameScreen.uiTexts[12], counterX, this.screenHeight - this.font.getHeight() - lineY, 20);
			}
			if (this.loadPercent > 0) {
				// The loop below draws count + 1 tiles, so at least one tile is shown as soon as
				// loadPercent is positive; tiles are metrics[2][6] + gapUnit apart from startX.
				final short count = (short)(this.loadPercent * scale * GameScreen.scaleTable[100] >> 16);
				this.drawFrame((short)0, (short)(this.screenHeight - topH - bottomH), (short)this.screenWidth, (short)(topH + bottomH), graphics);
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				final short lineY = (short)(topH - (topH * GameScreen.scaleTable[3] >> 16));
				final short counterX = (short)((this.screenWidth >> 1) - (this.font.stringWidth(this.loadPercent + GameScreen.uiTexts[12]) >> 1));
				if (this.renderer.shadingEnabled) {
					this.fillTinted(graphics, 0, (short)(this.screenHeight - topH - bottomH), (short)this.screenWidth, topH - bottomH, 0, 65);
				}
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				this.font.drawString(graphics, this.loadPercent + GameScreen.uiTexts[12], counterX, this.screenHeight - this.font.getHeight() - lineY, 20);
				final short rowY = (short)(topH + this.padding);
				for (byte col = 0; col < count + 1; ++col) {
					this.drawImageUnclipped((short)(startX + col * (this.metrics[2][6] + this.gapUnit)), rowY, (byte)6, this.spriteSheet, this.metrics, graphics);
				}
			}
				break;
			} catch (Exception e) {
				return;
			}
		}
		case 2:
		case 4:
		case 7: {
				// States 2, 4 and 7 share the table view; players[0] has its target cleared on
				// every frame before painting.
				this.players[0].setTarget(null);
				// Every table element below is drawn extraH pixels higher, so the bottom band and
				// the deck and pile labels move together.
				final int extraH = Unit2.getOffsetY();
				try {
				if (this.bgIndex != 0) {
					this.paintBackdrop(graphics, (byte)1);
					if (this.interfaceOn) {
						graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
						if (this.renderer.shadingEnabled) {
							this.fillTinted(graphics, 0, this.screenHeight - this.itemHeight - 3 * this.padding - extraH, this.screenWidth, this.itemHeight + 3 * this.padding + extraH, 0, 75);
						}
						graphics.setColor(16752128);
						graphics.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
						graphics.setColor(16752128);
						graphics.drawLine(0, 0, this.screenWidth, 0);
						graphics.drawLine(0, 0 + this.screenHeight - 1, this.screenWidth, 0 + this.screenHeight - 1);
						if (this.borderImage != null) {
							graphics.drawImage(this.borderImage, (this.screenWidth >> 1) - (this.borderImage.getWidth() >> 1), 0, 20);
							graphics.drawImage(this.borderImage, (this.screenWidth >> 1) - (this.borderImage.getWidth() >> 1), 0 + this.screenHeight - 1, 20);
						}
						this.drawImageUnclipped((short)1, (short)(0 + this.screenHeight - this.metrics[3][10] - 1), (byte)10, this.spriteSheet, this.metrics, graphics);
						this.drawImageUnclipped((short)(0 + this.screenWidth - this.metrics[2][9] - 1), (short)(0 + this.screenHeight - this.metrics[3][9] - 1), (byte)9, this.spriteSheet, this.metrics, graphics);
						this.drawImageUnclipped((short)1, (short)1, (byte)12, this.spriteSheet, this.metrics, graphics);
						this.drawImageUnclipped((short)(0 + this.screenWidth - this.metrics[2][11] - 1), (short)1, (byte)11, this.spriteSheet, this.metrics, graphics);
					} else {
						graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
						if (this.renderer.shadingEnabled) {
							this.fillTinted(graphics, 0, this.screenHeight - this.itemHeight - 3 * this.padding - extraH, this.screenWidth, this.itemHeight + 3 * this.padding + extraH, 0, 75);
						}
					}
				} else {
					this.paintBackdrop(graphics, (byte)10);
					// Returning here leaves paintScreen at once, so with a hidden table not even
					// the menu button is drawn.
					if (this.tableHidden) {
						return;
					}
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					if (this.renderer.shadingEnabled) {
						this.fillTinted(graphics, 0, this.screenHeight - this.itemHeight - 3 * this.padding - extraH, this.screenWidth, this.itemHeight + 3 * this.padding + extraH, 0, 75);
					}
					if (this.interfaceOn) {
						graphics.setColor(16752128);
						graphics.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
						graphics.setColor(16752128);
						graphics.drawLine(0, 0, this.screenWidth, 0);
						graphics.drawLine(0, 0 + this.screenHeight - 1, this.screenWidth, 0 + this.screenHeight - 1);
						if (this.borderImage != null) {
							graphics.drawImage(this.borderImage, (this.screenWidth >> 1) - (this.borderImage.getWidth() >> 1), 0, 20);
							graphics.drawImage(this.borderImage, (this.screenWidth >> 1) - (this.borderImage.getWidth() >> 1), 0 + this.screenHeight - 1, 20);
						}
					}
				}
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(16752128);
				// The separator sits at the same y as the top of the tinted bottom band:
				// screenHeight - itemHeight - 3 * padding - extraH.
				graphics.drawLine(0, this.screenHeight - this.itemHeight - 3 * this.padding - extraH, this.screenWidth, this.screenHeight - this.itemHeight - 3 * this.padding - extraH);
				if (this.borderImage != null) {
					graphics.drawImage(this.borderImage, (this.screenWidth >> 1) - (this.borderImage.getWidth() >> 1), this.screenHeight - this.itemHeight - 3 * this.padding - extraH, 20);
				}
				// A negative deckCount is refreshed through countDeck before the deck and its
				// number are drawn.
				if (this.deckCount < 0) {
					this.countDeck();
				}
				if (this.state == 2 || this.state == 7) {
					byte slots;
					int step;
					if (this.bgIndex != 0) {
						// Fewer than 6 free slots are stacked one card per slot, 4 pixels apart.
						// With more, only 3 + deckCount/4 cards are drawn, 2 pixels apart; for
						// example, 12 slots give 6 cards. hitHeight follows the stack depth and is
						// clamped to 0 when no slot is free.
						if (this.deckCount < 6) {
							slots = this.deckCount;
							step = 4;
						} else {
							step = 2;
							slots = (byte)(3 + (this.deckCount >> 2));
						}
						for (byte k = 0; k < slots; ++k) {
							this.drawCardClipless(false, true, (short)(this.deckX + k * step), (short)(this.deckY - extraH), (byte)1, graphics);
						}
						// Example: deckCount 3 gives 3 cards 4 pixels apart and hitHeight 8;
						// deckCount 0 gives -4, clamped to 0.
						this.hitHeight = (byte)((slots - 1) * step);
						if (this.hitHeight < 0) {
							this.hitHeight = 0;
						}
					} else {
						this.hitHeight = 0;
						if (this.deckCount > 0) {
							this.drawCardClipless(false, true, this.deckX, (short)(this.deckY - extraH), (byte)1, graphics);
						}
					}
					if (this.deckCount > 0) {
						graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
						this.font.drawString(graphics, "" + this.deckCount, this.deckX + (this.cardXSpan >> 1) - (this.font.stringWidth("" + this.deckCount) >> 1), this.deckY - this.font.getHeight() - extraH, 20);
					}
				}
				// The pile number is the count of row-0 cards in state 5 minus live effects.
				// Example: 7 such cards with 2 effects in flight shows 5; the number is hidden at
				// 0 or below.
				byte live = 0;
				// An entity whose update returns false is removed here, before painting. Only
				// effects still in flight count as live.
				for (byte idx = 0; idx < this.effects.length; ++idx) {
					if (this.effects[idx] != null) {
						if (!this.effects[idx].update()) {
							this.effects[idx] = null;
						} else if (this.effects[idx].inFlight) {
							++live;
						}
					}
				}
				short matching = 0;
				for (byte idx = 0; idx < this.cardState[0].length; ++idx) {
					if (this.cardState[0][idx] == 5) {
						++matching;
					}
				}
				short remaining;
				if ((remaining = (short)(matching - live)) > 0) {
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					this.font.drawString(graphics, "" + remaining, this.pileX + (this.cardXSpan >> 1) - (this.font.stringWidth("" + remaining) >> 1), this.pileY - this.font.getHeight() - extraH, 20);
				}
				// At 1 or fewer the preview stops at once instead of waiting for its decay.
				if (remaining <= 1) {
					this.pendingCount = 0;
				}
				short shift = 0;
				// pendingCount decays every frame: it halves while above 2, then drops by one, so
				// 8 goes 8, 4, 2, 1, 0. The cards it shows are read from the pile just before the
				// visible run.
				if (this.pendingCount != 0) {
					// Example: pile length 52, fannedCards 3, live 1 puts the shown cards at
					// indices 47 to 50; pendingCount 2 reads the preview from 45 and 46.
					shift = (short)(this.pendingCount * (this.cardXSpan >> 2));
					for (byte idx = 0; idx < this.pendingCount; ++idx) {
						if (this.pile[this.pile.length - this.fannedCards + idx - 1 - live - this.pendingCount] != 0) {
							this.drawCardClipless(true, idx == this.currentPlayer, (short)(this.pileX - (this.cardXSpan >> 2) * ((this.bgIndex == 0) ? -idx : idx)), (short)(this.pileY - extraH), this.pile[this.pile.length - this.fannedCards + idx - 1 - live - this.pendingCount], graphics);
						}
					}
					if (this.pendingCount > 2) {
						this.pendingCount >>= 1;
					} else {
						--this.pendingCount;
					}
				}
				// fannedCards + 1 places are drawn half a card width apart. An empty place pulls
				// the following cards back by half a width, so no gap is shown.
				for (byte idx = 0; idx < this.fannedCards + 1; ++idx) {
					if (this.pile[this.pile.length - this.fannedCards + idx - 1 - live] != 0) {
						// With bgIndex 0 the row grows to the right of pileX; otherwise it grows
						// to the left.
						this.drawCardClipless(true, idx == this.currentPlayer, (short)(this.pileX - ((this.cardXSpan >> 1) * idx + shift) * ((this.bgIndex == 0) ? -1 : 1)), (short)(this.pileY - extraH), this.pile[this.pile.length - this.fannedCards + idx - 1 - live], graphics);
					} else {
						shift -= (short)(this.cardXSpan >> 1);
					}
				}
				// Players are painted after the pile and before effects, so effects appear on top
				// of both.
				for (byte idx = 0; idx < this.players.length; ++idx) {
					this.players[idx].paint(graphics);
				}
				short drawn = 0;
				for (byte idx = 0; idx < this.effects.length; ++idx) {
					if (this.effects[idx] != null) {
						this.effects[idx].paint(graphics);
						++drawn;
					}
				}
				// In state 4, slideStep 2 to 6 shows image frames 0 to 4 only when bgIndex is 0.
				// With nonzero bgIndex, steps 8 to 17 map to frames 0 to 4 by (slideStep - 8) >>
				// 1; with bgIndex 0 those steps show the card back.
				if (this.state == 4 && this.slideStep > 1) {
					if (this.slideStep <= 6 && this.slideStep > 1 && this.bgIndex == 0) {
						this.drawIndexedImage((byte)(this.slideStep - 2), (byte)1, this.deckX, (short)(this.deckY - Unit2.getOffsetY()), graphics);
					} else if (this.slideStep > 6 && this.slideStep < 18) {
						if (this.bgIndex != 0) {
							this.drawIndexedImage((byte)(this.slideStep - 8 >> 1), (byte)1, this.deckX, (short)(this.deckY - Unit2.getOffsetY()), graphics);
						} else {
							this.drawCardClipless(false, true, this.deckX, (short)(this.deckY - Unit2.getOffsetY()), (byte)1, graphics);
						}
					} else if (this.slideStep >= 18) {
						// From slideStep 18 on, every frame plays music 0 and puts deckX back at
						// deckHomeX before shaking.
						playMusic(0);
						if (this.deckX != this.deckHomeX) {
							this.deckX = this.deckHomeX;
						}
						// Shake the card around its resting position
						for (byte idx = 0; idx < 3; ++idx) {
							final byte jitterX = (byte)(this.randomByte((byte)this.itemHeight) - (this.itemHeight >> 1));
							final byte jitterY = (byte)(this.randomByte((byte)this.itemHeight) - (this.itemHeight >> 1));
							// Each of the three passes draws a moved copy and then the card at
							// rest, so the resting card ends up on top.
							this.drawCardClipless(false, true, (short)(this.deckX - jitterX), (short)(this.deckY - jitterY - Unit2.getOffsetY()), (byte)1, graphics);
							this.drawCardClipless(false, true, this.deckX, (short)(this.deckY - Unit2.getOffsetY()), (byte)1, graphics);
						}
					}
				}
				if (this.debugMode) {
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					this.font.drawString(graphics, "" + this.players[1].count, 5, this.screenHeight - this.font.getHeight() * 2, 20);
				}
				// The choice dialog is drawn only when no effect was painted this frame. If
				// drawChoices returns false, paintScreen ends before pages and the menu button.
				if ((this.closeDialogShown || this.suitChoice != 0) && drawn == 0 && !this.drawChoices(graphics)) {
					return;
				}
			} catch (Exception e) {
				
			}
			// This runs even after an exception in the table code, since the catch above is empty.
			if (this.autoAdvance && this.state == 7 && this.pageIndex != 0 && this.lines != null) {
				this.paintPages(graphics);
			}
			// The menu button is painted last, above the table and any pages.
			if (this.state != 8) {
				this.drawMenuButton(graphics);
				return;
			}
			break;
		}
		// An exception in the score screen falls through to the break and ends the frame.
		case 3:
			try {
				this.drawScoreScreen(graphics);
				return;
			} catch (Exception e) {
				break;
			}
		case 6:
			try {
				// The compact list is used when the players, two sprite-11 heights and padding do
				// not fit the screen height.
				if (this.screenHeight <= this.itemHeight * this.players.length + this.metrics[3][11] * 2 + this.padding * 2) {
					// Example: itemHeight 20, 4 players, sprite-11 height 15, padding 3 gives 116,
					// so a screen 116 pixels tall or less uses the compact list.
					this.paintCompactHandList(graphics);
					break;
				}
				this.paintHandList(graphics);
			} catch (Exception e) {
			}
			return;
		// State 8 paints only pages, and only when lines is set.
		case 8: {
			if (this.lines != null) {
				this.paintPages(graphics);
				return;
			}
			break;
		}
		case 20:
			try {
			final String line1 = GameScreen.uiTexts[17];
			final String line2 = GameScreen.uiTexts[18];
			final int boxX = this.screenWidth - Math.max(this.font.stringWidth(line1), this.font.stringWidth(line2)) - this.metrics[2][17] * 2 - this.padding * 4 >> 1;
			final int boxY = this.screenHeight - this.font.getHeight() * 2 - (this.font.getHeight() >> 1) * 3 - this.padding * 2 >> 1;
			this.drawFrame((short)boxX, (short)boxY, (short)(this.screenWidth - boxX * 2), (short)(this.screenHeight - boxY * 2), graphics);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.font.drawString(graphics, line1, (this.screenWidth >> 1) - (this.font.stringWidth(line1) >> 1), boxY + this.padding + (this.font.getHeight() >> 1), 20);
			this.font.drawString(graphics, line2, (this.screenWidth >> 1) - (this.font.stringWidth(line2) >> 1), boxY + this.font.getHeight() + this.padding + (this.font.getHeight() >> 1) * 2, 20);
				break;
			} catch (Exception e) {
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Compared with each pile position while drawing, which decides the second argument passed to
	 * drawCardClipless.
	 */
	byte currentPlayer;
	/**
	 * When set, paint and paintWithOverlay return at once and nothing is drawn.
	 */
	boolean exitRequested;
	String[][] dialogLines;
	/**
	 * When not null, state 8 and state 10 paint pages; state 7 does the same when autoAdvance is
	 * set and pageIndex is nonzero.
	 */
	String[] lines;
	String caption;
	/**
	 * The splash caption is drawn only while this is at most 5.
	 */
	int blinkCounter;
	/**
	 * Indices 12, 17, 18 and 20 onward are read here; index 12 is appended to the load percentage.
	 */
	static String[] uiTexts;
	byte leftSoftKeyPulse;
	byte cooldown;
	/**
	 * Drives the state 4 deck animation; from 18 upward the deck shakes at deckHomeX.
	 */
	byte slideStep;
	short cardXSpan;
	short pileX;
	short deckX;
	/**
	 * Set every table frame from the depth of the deck stack, and 0 when bgIndex is 0.
	 */
	byte hitHeight;
	short pileY;
	short deckY;
}
