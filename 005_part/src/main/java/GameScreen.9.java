/*
 * Runs the game on its own thread. run() sets up the session, pointer detection, platform and
 * assets, then repeats a frame cycle until running goes false: sleep, key handling, state update,
 * delay and finish. After the loop it releases sound and assets and quits. Pointer callbacks all
 * pass through handlePointer, which stores position, press and release data in static fields. The
 * static hit-test helpers read those fields to decide whether an area is held or tapped. Sound and
 * vibration helpers wrap Sound calls behind musicEnabled, soundLimit and the vibrate flags.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable
{
	/**
	 * Read once at construction; handlePointer reads it through NET_Lizard.screen to clamp pointer
	 * Y.
	 */
	final int screenHeight = getHeight();
	byte mode;
	String platformName;
	static boolean preloadImages;
	final int screenWidth = getWidth();
	static boolean pointerDown;
	short state;
	byte level;
	boolean keyReleased;
	boolean quitting;
	boolean running;
	short[][] grid;
	boolean bannerEnabled;
	boolean softKeyDown;
	boolean hasPlatformName;
	byte difficulty;
	byte lives;
	byte score;
	boolean gameOver;
	boolean paused;
	boolean closeDialogShown;
	boolean bannerActive;
	boolean showCursor;
	byte suitChoice;
	boolean autoAdvance;
	boolean repeatKeys;
	boolean keyHandled;
	byte textPage;
	byte menuIndex;
	byte closingPlayer;
	int timer;
	boolean showHelp;
	byte direction;
	byte speed;
	short frameCount;
	Image backgroundImage;
	Image logoImage;
	Image fontImage;
	byte imageIndex;
	Image iconImage;
	boolean keyPending;
	boolean repeatReady;
	int keyCode;
	/**
	 * startSound skips indexes at or above this unless useLimit is set, in which case it plays
	 * this index instead.
	 */
	static int soundLimit;
	byte loadLevel;
	private Random random = new Random();
	TextRenderer textRenderer;
	Banner banner;
	byte introTimer;
	byte introDuration;
	static boolean pressCancelled;
	Options options;
	static boolean pointerActive;
	static boolean pressArmed;
	static boolean releaseArmed;
	static boolean releasePending;
	static boolean platformReady;
	/**
	 * Shift added to raw pointer Y so that the stored pointerY stays on screen; it persists across
	 * events.
	 */
	static int pointerYOffset;
	static boolean musicEnabled;
	byte currentPlayer;
	boolean suspended;
	String[] messages;
	/**
	 * Holds the start timestamp first, then the remaining start-screen wait, and is added to one
	 * frame's sleep.
	 */
	long extraDelay;
	static long pointerPressTimestamp;
	static long pointerReleaseTimestamp;
	short sleepMillis;
	short defaultSleepDelay;
	/**
	 * A negative value means not yet checked; isFlyDevice caches 0 or 1 here.
	 */
	int flyCheck;
	byte skipFrames;
	static boolean vibrateMedium;
	static boolean vibrateTap;
	static boolean vibrateShort;
	static boolean vibrateLong;
	static boolean vibrationOn;
	static int pointerX;
	static int pressX;
	static int pointerY;
	static int pressY;
	

	protected final void pointerDragged(int x, int y)
	{
		handlePointer(x, y, false, false, true);
	}
	
	protected final void pointerPressed(int x, int y)
	{
		handlePointer(x, y, true, false, false);
	}
	
	protected final void pointerReleased(int x, int y)
	{
		handlePointer(x, y, false, true, false);
	}
	
	/**
	 * Draws one panel over the full screen size captured at construction.
	 */
	final void paintFrame(Graphics g) 
	{
		drawPanel((short)0, (short)0, (short)screenWidth, (short)screenHeight, g);
	}

	/**
	 * Retries until the remainder is in 1..limit-1, since nextInt()%limit can be negative or zero;
	 * with limit 6, a draw of 17 gives 5 and is kept, while -13 gives -1 and 12 gives 0, and both
	 * are retried.
	 */
	public final byte nextRandomByte(byte limit)
	{
		int rnd;
		for (rnd = random.nextInt() % limit; rnd >= limit || rnd <= 0; rnd = random.nextInt() % limit)
			;
		
		return (byte)rnd;
	}
	
	public final void run()
	{
		suspended = false;
		
		initSession();
		detectPointer();
		
		if (preloadImages)
			loadImages();
		
		checkNoStrip();
		Platform.init(this, textRenderer);
		bannerEnabled = Platform.resolveBanner(bannerEnabled);
		
		// Exiting here skips Assets.start, so the stop path at the end is never reached.
		if (Platform.shouldExit())
		{
			NET_Lizard.quit();
			return;
		}
		
		platformName = Platform.getName();
		platformReady = Platform.isReady();
		Platform.hasPointer = supportsPointer();
		PlatformUi.init(this, textRenderer);
		bannerActive = bannerEnabled;
		hasPlatformName = platformName != null;
		Sound.player = null;
		// Start timestamp; the outer loop turns it into the time still owed to the start screen.
		extraDelay = System.currentTimeMillis();
		
		if (running)
			prepareRound();
		
		// -1000 stands for no remembered key in the repeat tracking below.
		int lastKey = -1000;
		
		Assets.started = true;
		Assets.start();
		
		if (running)
			loadResources();
		
		while (running)
		{
			// keep the start screen up for at least 2.5 seconds
			if (extraDelay != 0)
			{
				extraDelay = System.currentTimeMillis() - extraDelay;
				
				if (extraDelay < 2500)
					extraDelay = 2500 - extraDelay;
				else
					extraDelay = 0;
			}
			
			while (running)
			{
				// On a banner reload the game resets, shows banner "st1" in state 1, drops the key
				// and skips 3 frames, then breaks to the outer loop.
				if (bannerEnabled && Platform.bannerNeedsReload(!quitting && banner != null && banner.name.equals("st1")))
				{
					bannerActive = bannerEnabled;
					banner = null;
					reset();
					banner = null;
					loadBanner("st1");
					banner.state = 1;
					keyCode = 0;
					skipFrames = 3;
					break;
				}
				
				// While a platform overlay is shown, only repaint and sleep 7 ms; no game logic
				// runs.
				if (Platform.isOverlayShown())
				{
					repaint();
					serviceRepaints();
					try
					{
						Thread.sleep(7);
					}
					catch (Exception ex) {}
					continue;
				}
				
				try
				{
					Thread.sleep(1);
				}
				catch (Exception ex)
				{
				}
				
				if (softKeyDown && autoAdvance != softKeyDown)
				{
				}
				autoAdvance = softKeyDown;
				
				if (state == 1)
					runLoadingStep();
				
				try
				{
					// A loadLevel above 5 stretches this frame's sleep to 137 ms.
					if (loadLevel > 5)
						extraDelay = 120;
					
					Thread.sleep(17 + extraDelay);
					extraDelay = 0;
				}
				catch (Exception ex)
				{
				}
				
				boolean hasKey = false;
				
				// the '#' key survives a key release
				if (keyReleased && keyCode != Canvas.KEY_POUND)
				{
					keyReleased = false;
					repeatKeys = false;
					keyCode = 0;
				}
				else if (keyCode != 0)
				{
					// A held key is resent through repeatKey when a new press is pending or
					// repeating has been re-armed.
					if (keyPending || repeatReady)
					{
						repeatKey();
						keyPending = false;
					}
					
					hasKey = true;
				}
				else
					keyHandled = false;
				
				// repeatReady becomes true only in a frame with no key, so holding one key repeats
				// it once until it is released.
				if (repeatKeys)
					if (hasKey)
					{
						if (keyCode == lastKey)
							repeatReady = false;
						else
						{
							lastKey = keyCode;
							repeatReady = false;
						}
					}
					else
					{
						repeatReady = true;
						lastKey = -1000;
					}
				
				// A busy platform ends the frame before the state update and drawing.
				if (Platform.isBusy())
					continue;
				
				// The frame after quitting clears the key and skips 3 frames, so the key that
				// closed something does not act again.
				if (quitting)
				{
					skipFrames = 3;
					keyCode = 0;
				}
				
				quitting = false;
				
				// sleepMillis is only set back to defaultSleepDelay when no banner is showing, closingPlayer is
				// -1, and either closeDialogShown is false with suitChoice 0 or currentPlayer is nonzero.
				if (sleepMillis != defaultSleepDelay
						&& ((!closeDialogShown && suitChoice == 0) || currentPlayer != 0)
						&& banner == null
						&& closingPlayer == -1)
					sleepMillis = defaultSleepDelay;
				
				// In state 2, auto-advance with a text page and messages moves to state 7.
				if (autoAdvance && state == 2 && textPage != 0 && messages != null)
					state = 7;
				
				updateState();
				
				if (introTimer < introDuration)
					catchUp();
				
				frameDelay();
				
				if (showCursor || state == 2)
					pause(hasKey, 0);
				
				finishFrame();
			}
		}
		
		// Runs only once running is false: sound is released before assets stop and the app quits.
		releaseSound();
		Assets.stopped = true;
		Assets.stop();
		NET_Lizard.quit();
	}
	

	/**
	 * Looks for part as a run of characters inside text. After a mismatch j goes back to 0 without
	 * rechecking the current character, so some overlapping matches are missed. Null input, or a text
	 * shorter than part, gives false.
	 */
	private static boolean containsChars(String text, String part, boolean ignoreCase)
	{
		if (text == null)
			return false;
		
		if (part == null)
			return false;
		
		if (text.length() < part.length())
			return false;
		
		int i = 0;
		int j = 0;
		boolean finished = false;
		// Example: text "aab", part "ab": 'a' matches, the second 'a' fails and resets j, then 'b'
		// is compared with 'a', so the result is false.
		while(i < text.length() && j < part.length() && !finished)
		{
			if ( charsEqual( text.charAt(i), part.charAt(j), ignoreCase) )
			{
				if (++j >= part.length() )
					finished = true;
			}
			else
				j = 0;
			
			i++;
		}
		
		return finished;
	}

	public final void showNotify()
	{
		super.showNotify();
		try
		{
			// Any exception from the frame delay is ignored, so showing the canvas cannot fail
			// here.
			frameDelay();
		}
		catch (Exception ex)
		{
			
		}
	}
	
	private static void startSound(int index, boolean useLimit)
	{
	    // Example with soundLimit 4: index 5 returns silently and index 2 plays. The player is
	    // created on first use.
	    if (!useLimit && index >= soundLimit)
	        return;

	    if (musicEnabled)
	    {
	        if (Sound.player == null)
	        {
	            Sound.init(NET_Lizard.screen);
	        }

	        if (useLimit)
	        {
	            index = soundLimit;
	        }

	        Sound.play(index);
	    }
	}
	
	public static final void playSound(int index)
	{
		// Checked here as well as in startSound, so nothing happens while music is off.
		if (!musicEnabled)
			return;
		
		startSound(index, false);
	}
	
	private static void releaseSound()
	{
		Sound.release();
	}

	private static void stopSound()
	{
		Sound.stop();
	}
	
	private boolean isFlyDevice()
	{
		// The test runs once on a fixed string, and the outcome is cached in flyCheck.
		if (flyCheck < 0)
		{
			flyCheck = 0;
			
			if (containsChars("Nokia_S40.2_240x320_2","Fly", false))
				flyCheck = 1;			
		}
		
		return flyCheck > 0;
	}

	
	static final boolean isPressedInClipped(int x, int y, int w, int h, int px, int py, int pw, int ph)
	{
		// Same as isPressedIn, but also requires the pointer to lie inside the clip rectangle (px,
		// py, pw, ph).
		return ((pointerDown && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h && pointerX >= px && pointerX <= px + pw && pointerY <= py + ph && pointerY >= py));
	}
	
	/**
	 * Half-open area: with x=10 and w=20, pointer X 10..29 counts. It is true only while
	 * pointerDown is set.
	 */
	static final boolean isPressedIn(int x, int y, int w, int h)
	{
		return (pointerDown && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h);
	}
	
	// a tap: pressed and released inside the area, barely moved and quickly released
	static final boolean isTappedInClipped(int x, int y, int w, int h, int px, int py, int pw, int ph)
	{
		// The press and current points must both lie in the area and differ by at most 10 px on
		// each axis, released within 410 ms. The clip edges are inclusive, unlike the area's right
		// and bottom edges.
		return ((releaseArmed && pressX >= x && pressX < x + w && pressY >= y && pressY < y + h) && (pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h) && (java.lang.Math.abs(pointerX - pressX) <= 10) && (java.lang.Math.abs(pointerY - pressY) <= 10) && (pointerReleaseTimestamp - pointerPressTimestamp <= 410L) && pointerX >= px && pointerX <= px + pw && pointerY <= py + ph && pointerY >= py);
	}
	
	static final boolean isTappedIn(int x, int y, int w, int h)
	{
		// Example: press at (50,50), then release at (58,45) after 300 ms inside the area gives
		// true; a 12 px move or 500 ms gives false.
		return ((releaseArmed && pressX >= x && pressX < x + w && pressY >= y && pressY < y + h) && (pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h) && (java.lang.Math.abs(pointerX - pressX) <= 10) && (java.lang.Math.abs(pointerY - pressY) <= 10) && (pointerReleaseTimestamp - pointerPressTimestamp <= 410L));
	}
	
	static final boolean isPressStartedInClipped(int x, int y, int w, int h, int px, int py, int pw, int ph)
	{
		// The area is tested against the press origin, but the clip is tested against the current
		// pointer.
		return ((pointerDown && pressArmed && pressX >= x && pressX < x + w && pressY >= y && pressY < y + h) && pointerX >= px && pointerX <= px + pw && pointerY <= py + ph && pointerY >= py);
	}
	
	
	static final boolean isPressStartedIn(int x, int y, int w, int h)
	{
		// pressArmed must still be set, so the press must be current.
		return (pointerDown && pressArmed && pressX >= x && pressX < x + w && pressY >= y && pressY < y + h);
	}
	
	private boolean supportsPointer()
	{
		try
		{
			// Any Throwable, such as a missing API, is treated as no pointer.
			return hasPointerEvents();
		}
		catch (Exception ex)
		{
			return false;
		}
		catch(Throwable e)
		{
			return false;
		}
	}
	
	private static final void handlePointer(int x, int y, boolean press, boolean release, boolean drag)
	{
		if (press || drag)
		{
			// the first pointer event seen counts as a press
			if (pointerActive == false)
				press = true;
			
			pointerActive = true;
			pointerX = x;
			// pointerYOffset is kept so that pointerY stays within 0..screenHeight-1. The offset
			// carries over between events, shifting later readings too.
			pointerY = y + pointerYOffset;
			
			// Example: y=-5 with offset 0 makes the offset 5 and pointerY 0.
			if (pointerY < 0)
			{
				pointerYOffset += (-pointerY);
				pointerY = y + pointerYOffset;
			}
			
			try
			{
				int maxY = NET_Lizard.screen.screenHeight - 1;
				
				// Example: screenHeight 320 and pointerY 330 lower the offset by 11, giving
				// pointerY 319. A failure reading the screen leaves Y unclamped.
				if (maxY > 0 && pointerY > maxY)
				{
					pointerYOffset -= (pointerY - maxY);
					pointerY = y + pointerYOffset;
				}
			}
			catch (Exception e)
			{}
			
			
			// A new press clears cancellation and pending release and arms press checks.
			if (press == true)
			{
				pointerDown = true;
				pressCancelled = false;
				releasePending = false;
				pressArmed = true;
			}
			// The press origin and time are what the tap checks compare against.
			if (press == true)
			{
				pressX = pointerX;
				pressY = pointerY;
				pointerPressTimestamp = System.currentTimeMillis();
			}
		}
		if (release)
		{
			// Release time is always recorded; pointerDown is cleared here only for a cancelled
			// press, and otherwise a release is marked pending.
			releaseArmed = true;
			pointerReleaseTimestamp = System.currentTimeMillis();
			
			if (pressCancelled == true)
			{
				pointerDown = false;
				return;
			}
			else
				releasePending = true;
		}
	}
	
	
	private static void pulseVibration()
	{
		// Stops vibration only when vibration is on, and ignores errors.
		if (vibrationOn)
		{
			try
			{
				Sound.stopVibration();
			}
			catch (Exception ex)
			{}
		}
	}

	private void applyVibration()
	{
		if (!options.isSilent())
			if (vibrateShort || vibrateTap || vibrateMedium || vibrateLong)
			{
				// Long (130 ms) wins over medium (77 ms), which wins over short or tap (36 ms).
				int duration = 36;
				
				if (vibrateMedium)
					duration = 77;
				
				if (vibrateLong)
					duration = 130;
				
				if (vibrationOn)
					try
					{
						Sound.vibrate(duration);
					}
					catch (Exception ex) {}			
				
				// The flags are cleared even when vibration is off, so requests do not build up;
				// in silent mode they stay set.
				vibrateLong = false;
				vibrateMedium = false;
				vibrateTap = false;
				vibrateShort = false;
			}
	}


}
