import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    final int screenWidth = getWidth();
    final int screenHeight = getHeight();
    byte bonus;
    byte actionCount;
    boolean demoMode;
    String linkText;
    boolean linkEnabled;
    boolean hintsOn;
    TextRenderer font;
    Image backgroundImage;
    Image backImage;
    Image borderImage;
    byte fadeStep;
    short defaultSleepDelay;
    short sleepDelay;
    OptionsPanel renderer;
    Hero menu;
    String[] lines;
    boolean dialogsOn;
    short state;
    boolean loopRunning;
    int pressedKey;
    byte cooldown;
    byte bgIndex;
    boolean timerStarted;
    boolean closeDialogShown;
    boolean animating;
    byte pageIndex;
    boolean autoAdvance;
    int flyBuildState;
    Image background;
    int frame;
    byte currentPlayer;
    byte closingPlayer;
    byte suitChoice;
    byte introDuration;
    byte introTimer;
    byte backgroundRetries;
    byte animTimer;
    byte animTick;
    private Random random = new Random();
    long pauseTime;
    boolean paused2;
    short iconWidth;
    byte aiBonus;
    boolean actionActive;
    boolean backgroundComposed;
    boolean fading;
    boolean exitRequested;
    boolean hasUnits;
    boolean pendingAction;
    boolean confirmed;
    static boolean pointerSupported;
    static boolean musicOn;
    static boolean vibrateTap;
    static boolean vibrateMedium;
    static boolean vibrateShort;
    static boolean vibrateLong;
    static boolean pressTracked;
    static boolean vibrationEnabled;
    static boolean releaseDeferred;
    static boolean hasPointerEventsFlag;
    static boolean frameSincePress;
    static boolean pointerDown;
    static int pointerX;
    static int pointerY;
    static long pressTime;
    static long releaseTime;
    static int menuTrack;

    boolean keyHeldFlag;

    final void paintAll(Graphics graphics) {
        drawFrame((short) 0, (short) 0, (short) screenWidth, (short) screenHeight, graphics);
    }

    // returns a random value in 1..bound-1
    public final byte randomByte(byte bound) {
        // Java's % keeps the sign of the dividend, so nextInt() % bound lies in
        // -(bound-1)..bound-1; the loop redraws until the value is positive. A bound of 1 or less
        // never yields a positive value and loops forever, and a bound of 0 throws
        // ArithmeticException.
        int value = random.nextInt() % bound;
        while ((value >= bound) || (value <= 0)) {
            value = random.nextInt() % bound;
        }
        return (byte) value;
    }

    public final void run() {
        int lastKey = -1000;

        pendingAction = false;
        initRenderer();
        detectPointer();

        if (this.pointerSupported) {
            loadButtonImages();
        }

        checkStripImage();

        Engine.init(this, this.font);
        this.demoMode = Engine.resolveFlag(this.demoMode);
        if (Engine.isExitRequested()) {
            NET_Lizard.quit();
            return;
        }

        this.linkText = Engine.readMessage();
        this.hasPointerEventsFlag = Engine.readSetting();
        Engine.pointerSupported = checkPointerEvents();
        IntroScreen.init(this, this.font);

        this.hintsOn = this.demoMode;
        this.linkEnabled = this.linkText != null;
        Cache.current = null;
        this.pauseTime = System.currentTimeMillis();

        if (this.loopRunning) {
            loadResources();
        }

        ResourceLoader.enabled = true;
        ResourceLoader.start();

        if (this.loopRunning) {
            loadAssets();
        }

        while (this.loopRunning) {
            // stretch the first frame so that startup lasts at least 2.5 s
            if (this.pauseTime != 0L) {
                // On the first pass pauseTime holds the start timestamp. It is turned into time
                // spent so far, then into the remaining wait up to 2500 ms. For example, 900 ms of
                // loading leaves 1600 ms, which is added to the next sleep.
                this.pauseTime = System.currentTimeMillis() - this.pauseTime;
                if (this.pauseTime < 2500L) {
                    this.pauseTime = 2500L - this.pauseTime;
                } else {
                    this.pauseTime = 0L;
                }
            }

            while (this.loopRunning) {
                // On a restart, the current level is dropped and "st1" is reopened at stage 1. The
                // break leaves the inner loop, so the outer loop runs its startup-delay check
                // again.
                if (this.demoMode && Engine.checkRestart(!this.timerStarted && this.menu != null && this.menu.name.equals("st1"))) {
                    this.hintsOn = this.demoMode;
                    this.menu = null;
                    clearState();
                    this.menu = null;
                    openMenu("st1");
                    this.menu.stage = 1;
                    this.pressedKey = 0;
                    this.cooldown = 3;
                    break;
                }
                // While an overlay is active, only repaints happen, every 7 ms, and no game state
                // is updated.
                if (Engine.isOverlayActive()) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(7L);
                    } catch (Exception ignored) {
                    }
                    continue;
                }

                try {
                    Thread.sleep(1L);
                } catch (Exception ignored) {
                }

                if (this.dialogsOn) {
                    if (this.autoAdvance != this.dialogsOn) {

                    }
                }

                this.autoAdvance = this.dialogsOn;
                if (this.state == 1) {
                    updateAnimation();
                }

                try {
                    // While animTimer is above 5, each frame is slowed by an extra 120 ms.
                    if (this.animTimer > 5) {
                        this.pauseTime = 120L;
                    }

                    // The base frame delay is 17 ms. Any startup remainder or the 120 ms slowdown
                    // is added once, and pauseTime is cleared right after so only one frame is
                    // stretched.
                    Thread.sleep(17L + this.pauseTime);
                    this.pauseTime = 0L;
                } catch (Exception ignored) {
                }

                boolean keySeen = false;
                // A pause flag only clears the action state when pressedKey is not '#'; with '#' the
                // pause is handled like any other pending key.
                if (this.paused2 && this.pressedKey != Canvas.KEY_POUND) {
                    this.paused2 = false;
                    this.actionActive = false;
                    this.pressedKey = 0;
                } else if (this.pressedKey != 0) {
                    if (this.fading || this.keyHeldFlag) {
                        processPendingKey();
                        this.fading = false;
                    }
                    keySeen = true;
                } else {
                    this.confirmed = false;
                }

                // keyHeldFlag is set only on frames without a pending key. On frames with one it is
                // cleared, and lastKey remembers the key code so that a repeated key can be
                // told apart.
                if (this.actionActive) {
                    if (keySeen) {
                        if (this.pressedKey == lastKey) {
                            this.keyHeldFlag = false;
                        } else {
                            lastKey = this.pressedKey;
                            this.keyHeldFlag = false;
                        }
                    } else {
                        this.keyHeldFlag = true;
                        lastKey = -1000;
                    }
                }

                // While the engine is busy, the frame stops here, so no drawing, turn advance, key
                // handling or state update happens.
                if (Engine.isBusy()) {
                    continue;
                }
                if (this.timerStarted) {
                    this.cooldown = 3;
                    this.pressedKey = 0;
                }

                this.timerStarted = false;
                // sleepDelay takes the defaultSleepDelay value only when no menu is open,
                // closingPlayer is -1, and either no close-round dialog is shown and no suit is being
                // chosen, or currentPlayer is nonzero.
                if (this.sleepDelay != this.defaultSleepDelay && (!this.closeDialogShown && this.suitChoice == 0 || this.currentPlayer != 0) && this.menu == null && this.closingPlayer == -1) {
                    this.sleepDelay = this.defaultSleepDelay;
                }

                if (this.autoAdvance && this.state == 2 && this.pageIndex != 0 && this.lines != null) {
                    this.state = 7;
                }

                drawBackground();
                // A turn advances only while introTimer is still below introDuration.
                if (this.introTimer < this.introDuration) {
                    advanceTurn();
                }

                waitFrame();
                if (this.animating || this.state == 2) {
                    waitFrame(keySeen, 0L);
                }

                updateState();

            }
        }

        // This shutdown order releases the music before the loader is stopped and the app quits.
        shutdownMusic();
        ResourceLoader.finished = true;
        ResourceLoader.stop();
        NET_Lizard.quit();

    }

    // true if pattern occurs in text
    private static boolean matchesPattern(String text, String pattern, boolean caseless) {
        // Null text or pattern, or a pattern longer than the text, gives false. An empty pattern
        // is never reported as found, because the loop breaks before returning true.
        if ((text == null) || (pattern == null)) {
            return false;
        }
        if (text.length() < pattern.length()) {
            return false;
        }

        int pi = 0;
        for (int ti = 0; ti < text.length(); ti++) {
            if (pi >= pattern.length()) {
                break;
            }

            if (charsMatch(text.charAt(ti), pattern.charAt(pi), caseless)) {
                pi++;
                if (pi >= pattern.length()) {
                    return true;
                }
            } else {
                // After a mismatch the scan starts over at pattern index 0 and keeps going from
                // the next text character, without retrying the current one. So a pattern can be
                // missed where a partial match overlaps the real one, as with "aab" in "aaab".
                pi = 0;
            }
        }

        return false;
    }

    public final void showNotify() {
        super.showNotify();
        try {
            waitFrame();
        } catch (Exception ignored) {
        }
    }

    private static void startMusic(int track, boolean force) {
        // Unless forced, tracks from menuTrack on are ignored. When forced, the track is
        // always replaced by menuTrack.
        if (!force && track >= menuTrack) {
            return;
        }
        if (!musicOn) {
            return;
        }
        // The player is created lazily on the first start after Cache.current was cleared.
        if (Cache.current == null) {
            Cache.create(NET_Lizard.gameScreen);
        }
        if (force) {
            track = menuTrack;
        }
        Cache.select(track);
    }

    public static final void playMusic(int track) {
        if (!musicOn) {
            return;
        }
        startMusic(track, false);
    }

    private static void shutdownMusic() {
        Cache.release();
    }

    private static void stopMusic() {
        Cache.restore();
    }

    private boolean isFlyBuild() {
        // A negative flyBuildState means the check has not run yet. The result is cached as 0 or
        // 1, so the pattern test runs only once.
        if (this.flyBuildState < 0) {
            this.flyBuildState = 0;
            if (matchesPattern("SonyEricsson_W900_240x320", "Fly", false)) {
                this.flyBuildState = 1;
            }
        }
        if (this.flyBuildState > 0) {
            return true;
        }
        return false;
    }

    static final boolean isPointerInClipped(int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
        if (pointerDown) {
            if ((pointerX >= x) && (pointerX < x + w) && (pointerY >= y) && (pointerY < y + h)) {
                // The pointer must also lie inside the inner box.
                if ((pointerX >= clipX) && (pointerX <= clipX + clipW) && (pointerY <= clipY + clipH) && (pointerY >= clipY)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    static final boolean isPointerIn(int x, int y, int w, int h) {
        if (pointerDown) {
            if ((pointerX >= x) && (pointerX < x + w) && (pointerY >= y) && (pointerY < y + h)) {
                return true;
            }
            return false;
        }
        return false;
    }

    // press and release inside the rect, at most 10 px apart and within 410 ms
    static final boolean isTappedInClipped(int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
        // This is a release test: releasePending is set on pointer release. Both the press point
        // (pressX, pressY) and the release point must lie inside the rect.
        if (releasePending) {
            if ((pressX >= x)
                    && (pressX < x + w)
                    && (pressY >= y)
                    && (pressY < y + h)) {
                if ((pointerX >= x)
                        && (pointerX < x + w)
                        && (pointerY >= y)
                        && (pointerY < y + h)) {
                    // The press and release points must be at most 10 px apart on each axis, and
                    // the release must come at most 410 ms after the press.
                    if ((Math.abs(pointerX - pressX) <= 10)
                            && (Math.abs(pointerY - pressY) <= 10)
                            && ((releaseTime - pressTime) <= 410L)) {
                        if ((pointerX >= clipX)
                                && (pointerX <= clipX + clipW)
                                && (pointerY <= clipY + clipH)
                                && (pointerY >= clipY)) {
                            return true;
                        }
                        return false;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    static final boolean isTapped(int x, int y, int w, int h) {
        if (!releasePending) {
            return false;
        }
        if ((pressX >= x) && (pressX < x + w) && (pressY >= y) && (pressY < y + h)) {
            if ((pointerX >= x) && (pointerX < x + w) && (pointerY >= y) && (pointerY < y + h)) {
                if ((Math.abs(pointerX - pressX) <= 10) && (Math.abs(pointerY - pressY) <= 10)
                        && ((releaseTime - pressTime) <= 410L)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    static final boolean isPressStartInClipped(int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
        if (pointerDown) {
            // A drag counts while a press is active and the original press point (pressX, pressY)
            // lies in the rect, wherever the pointer has moved since.
            if (pressStarted) {
                if ((pressX >= x)
                        && (pressX < x + w)
                        && (pressY >= y)
                        && (pressY < y + h)) {
                    if ((pointerX >= clipX)
                            && (pointerX <= clipX + clipW)
                            && (pointerY <= clipY + clipH)
                            && (pointerY >= clipY)) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    static final boolean isPressStartIn(int x, int y, int w, int h) {
        if (pointerDown) {
            if (pressStarted) {
                if ((pressX >= x) && (pressX < x + w) && (pressY >= y) && (pressY < y + h)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    private boolean checkPointerEvents() {
        try {
            // Some devices throw from hasPointerEvents, and any Throwable here is treated as no
            // pointer support.
            return hasPointerEvents();
        } catch (Exception ignored) {
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    protected final void pointerDragged(int x, int y) {
        handlePointer(x, y, false, false, true);
    }

    protected final void pointerPressed(int x, int y) {
        handlePointer(x, y, true, false, false);
    }

    protected final void pointerReleased(int x, int y) {
        handlePointer(x, y, false, true, false);
    }

    static boolean pressStarted;
    static boolean releasePending;
    static int pressX;
    static int pressY;
    private static final void handlePointer(final int x, final int y, boolean pressed, boolean released, boolean dragged) {
        if ((pressed) || (dragged)) {
            // The first pointer event ever is treated as a press, even if it arrives as a drag.
            if (!pressTracked) {
                pressed = true;
            }

            pressTracked = true;
            pointerX = x;
            // pointerYOffset is a vertical offset added to every pointer y. It is adjusted so the
            // shifted y stays within 0..screenHeight-1. For example, with an offset of 0 and y =
            // 330 on a 320 px screen, the offset becomes -11 and pointerY becomes 319.
            pointerY = y + pointerYOffset;
            // shift the offset so the pointer stays within the screen
            if (pointerY < 0) {
                pointerYOffset -= pointerY;
                pointerY = y + pointerYOffset;
            }
            try {
                int limit;
                if ((limit = NET_Lizard.gameScreen.screenHeight - 1) > 0 && pointerY > limit) {
                    pointerYOffset -= (pointerY - limit);
                    pointerY = y + pointerYOffset;
                }
            } catch (Exception ignored) {
            }
            if (pressed) {
                pointerDown = true;
                frameSincePress = false;
                releaseDeferred = false;
                pressStarted = true;
            }
            if (pressed) {
                // The press position and time are kept for the double-tap and drag tests.
                pressX = pointerX;
                pressY = pointerY;
                pressTime = System.currentTimeMillis();
            }
        }
        if (released) {
            releasePending = true;
            releaseTime = System.currentTimeMillis();
            // A release ends the pointer-down state only when frameSincePress was set after the press.
            // Otherwise releaseDeferred marks it to be cleared later.
            if (frameSincePress) {
                pointerDown = false;
            } else {
                releaseDeferred = true;
            }
        }
    }
    static int pointerYOffset;
    private static void stopVibration() {
        if (vibrationEnabled) {
            try {
                Cache.halt();
                return;
            } catch (Exception e) {
            }
        }
    }

    private void runVibration() {
        if (!this.renderer.isVisible()) {
            if ((vibrateTap) || (vibrateShort) || (vibrateMedium) || (vibrateLong)) {
                // The duration depends on the flags: 36 ms by default, 77 if vibrateMedium is set,
                // and 130 if vibrateLong is set. When both are set, the vibrateLong check runs
                // last, so 130 wins.
                int duration = 36;
                if (vibrateMedium) {
                    duration = 77;
                }
                if (vibrateLong) {
                    duration = 130;
                }
                if (vibrationEnabled) {
                    try {
                        Cache.pulse(duration);
                    } catch (Exception ex) {
                    }
                }
                // All four flags are cleared even when the pulse is skipped or throws, so each
                // request is sent at most once.
                vibrateLong = false;
                vibrateMedium = false;
                vibrateShort = false;
                vibrateTap = false;
            }
        }
    }
}
