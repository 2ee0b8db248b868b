import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    final int screenHeight;
    String currentText2;
    static boolean bonusVisible;
    final int screenWidth = getWidth();
    static boolean pointerDown;
    short state;
    boolean blocked;
    boolean menuReset;
    boolean running;
    boolean autoPlay2;
    boolean groups;
    boolean active;
    boolean active2;
    boolean active3;
    byte difficulty;
    boolean gameFlag;
    boolean menuFlag;
    boolean levelFlag;
    boolean dialogVisible;
    boolean enableNewFonts;
    boolean alwaysRedraw;
    byte popupState;
    boolean previousGroups;
    boolean keyLatch;
    boolean keyConsumed;
    byte textPage;
    byte playerLevel;
    byte pendingAction;
    boolean hintShown;
    byte level;
    byte baseLevel;
    byte fontSize;
    Image image;
    Image image2;
    Image image3;
    byte currentTile;
    Image image4;
    Image image5;
    boolean keyPending;
    boolean keyReady;
    int motionX;
    static int musicLimit;
    byte frameDelayLevel;
    private Random rnd;
    TextRenderer font;
    MenuView menu;
    byte progressStep;
    byte progressSteps;
    static boolean pressCancelled;
    Settings options;
    static boolean hasPointer;
    static boolean pressStarted;
    static boolean pointerTapped;
    static boolean releaseReady;
    static boolean flashingFormatB;
    static int pointerYOffset;
    static boolean musicEnabled;
    byte overrideSwitch;
    boolean eventsReady;
    String[] textLines;
    long ts;
    static long pressTime;
    static long releaseTime;
    short currentScreen;
    short pendingScreen;
    int flyBuildState;
    byte alertCount;
    static boolean vibrateMedium;
    static boolean vibrateShort;
    static boolean vibrateTap;
    static boolean vibrateStrong;
    static boolean vibrationEnabled;
    static int pointerX;
    static int pressX;
    static int pointerY;
    static int pressY;

    protected final void pointerDragged(int x, int y) {
        handlePointer(x, y, false, false, true);
    }

    protected final void pointerPressed(int x, int y) {
        handlePointer(x, y, true, false, false);
    }

    protected final void pointerReleased(int x, int y) {
        handlePointer(x, y, false, true, false);
    }

    final void paintScreen(Graphics graphics) {
        paintArea((short) 0, (short) 0, (short) screenWidth, (short) screenHeight, graphics);
    }

    public final byte scaleByte(byte bound) {
        int result;
        // draw until the value lies strictly between 0 and bound
        for (result = rnd.nextInt() % bound; result >= bound || result <= 0; result = rnd.nextInt() % bound) {
        }
        return (byte) result;
    }

    public final void run() {
        eventsReady = false;
        initEngine();
        detectPointer();
        if (bonusVisible) {
            loadPages();
        }
        loadCustomBackground();
        Engine.attach(this, font);
        autoPlay2 = Engine.readSetting(autoPlay2);
        if (Engine.shouldQuit()) {
            NET_Lizard.quit();
            return;
        }
        currentText2 = Engine.readText();
        flashingFormatB = Engine.readFlag();
        Engine.pointerSupported = checkPointerEvents();
        IntroScreen.init(this, font);
        enableNewFonts = autoPlay2;
        active = currentText2 != null;
        MusicPlayer.instance = null;
        ts = System.currentTimeMillis();
        if (running) {
            setupFirstRun();
        }
        int lastKey = -1000;
        ImageLoader.startRequested = true;
        ImageLoader.start();
        if (running) {
            loadResources();
        }
        // The outer loop is only re-entered through a break from the inner loop, which happens on
        // a restart that reopens the "st1" menu.
        while (running) {
            // keep the start-up screen visible for at least 2.5 seconds
            if (ts != 0L) {
                // ts turns from a start timestamp into the time still left out of 2500 ms; after
                // 900 ms it becomes 1600. The next frame sleeps 17 ms plus that remainder, and ts
                // is then cleared.
                ts = System.currentTimeMillis() - ts;
                if (ts < 2500L) {
                    ts = 2500L - ts;
                } else {
                    ts = 0L;
                }
            }
            while (running) {
                if (autoPlay2 && Engine.restartRequested(!menuReset && menu != null && menu.menuKind.equals("st1"))) {
                    enableNewFonts = autoPlay2;
                    menu = null;
                    clearState();
                    menu = null;
                    openMenu("st1");
                    menu.state = 1;
                    motionX = 0;
                    alertCount = 3;
                    break;
                }
                // In repaint-only mode each frame only repaints and sleeps 7 ms, and logic and
                // input are skipped.
                if (Engine.isRepaintOnly()) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(7L);
                    } catch (Exception e) {
                    }
                    continue;
                }
                try {
                    Thread.sleep(1L);
                } catch (Exception e) {
                }
                if (groups && previousGroups != groups) {
                }
                previousGroups = groups;
                if (state == 1) {
                    tick();
                }
                try {
                    // Above frame delay level 5, every frame sleeps an extra 120 ms on top of the
                    // normal 17.
                    if (frameDelayLevel > 5) {
                        ts = 120L;
                    }
                    Thread.sleep(17L + ts);
                    ts = 0L;
                } catch (Exception e) {
                }
                boolean keyHeld = false;
                // While blocked, input is dropped until motionX equals 35. The first frame with
                // any other key clears the block and discards that key.
                if (blocked && motionX != 35) {
                    blocked = false;
                    keyLatch = false;
                    motionX = 0;
                } else if (motionX != 0) {
                    if (keyPending || keyReady) {
                        processInput();
                        keyPending = false;
                    }
                    keyHeld = true;
                } else {
                    keyConsumed = false;
                }
                // With keyLatch set, a held key sets keyReady only once it is let go, so
                // processInput runs on repeat only when keyPending is set again. lastKey is reset
                // to -1000 so the next key always counts as new.
                if (keyLatch) {
                    if (keyHeld) {
                        if (motionX == lastKey) {
                            keyReady = false;
                        } else {
                            lastKey = motionX;
                            keyReady = false;
                        }
                    } else {
                        keyReady = true;
                        lastKey = -1000;
                    }
                }
                // While suspended, input is still tracked but screen switching, logic and drawing
                // wait.
                if (Engine.isSuspended()) {
                    continue;
                }
                if (menuReset) {
                    alertCount = 3;
                    motionX = 0;
                }
                menuReset = false;
                // The pending screen only takes effect when no menu is open and no action is
                // pending, and either no dialog or popup is showing or overrideSwitch is set.
                if (currentScreen != pendingScreen && (!dialogVisible && popupState == 0 || overrideSwitch != 0) && menu == null && pendingAction == -1) {
                    currentScreen = pendingScreen;
                }
                if (previousGroups && state == 2 && textPage != 0 && textLines != null) {
                    state = 7;
                }
                updateLogic();
                if (progressStep < progressSteps) {
                    drawLevelStartScreen();
                }
                drawGameScreenPanel();
                if (alwaysRedraw || state == 2) {
                    waitFrame(keyHeld, 0L);
                }
                finishFrame();
            }
        }
        shutdownMusic();
        ImageLoader.stopRequested = true;
        ImageLoader.stop();
        NET_Lizard.quit();
    }

    /**
     * This checks whether part appears in text, comparing through charsMatch with the given flag.
     * After a mismatch the scan goes on from the next character without stepping back, so a
     * partial match that overlaps a real one can be missed. A null argument returns false.
     */
    private static boolean containsText(String text, String part, boolean flag) {
        if (text != null && part != null) {
            if (text.length() < part.length()) {
                return false;
            }
            int matched = 0;
            for (int i = 0; i < text.length() && matched < part.length(); i++) {
                if (charsMatch(text.charAt(i), part.charAt(matched), flag)) {
                    matched++;
                    if (matched >= part.length()) {
                        return true;
                    }
                } else {
                    matched = 0;
                }
            }
            return false;
        }
        return false;
    }

    public final void showNotify() {
        super.showNotify();
        try {
            drawGameScreenPanel();
        } catch (Exception e) {
        }
    }

    private static void startMusic(int track, boolean force) {
        // Without force, a track at or above musicLimit is ignored. With force, musicLimit is
        // played instead of the given track.
        if (!force && track >= musicLimit) {
            return;
        }
        if (musicEnabled) {
            // The player is created on first use against the shared game screen.
            if (MusicPlayer.instance == null) {
                MusicPlayer.create(NET_Lizard.gameScreen);
            }
            if (force) {
                track = musicLimit;
            }
            MusicPlayer.requestPlay(track);
        }
    }

    public static final void playMusic(int track) {
        if (!musicEnabled) {
            return;
        }
        startMusic(track, false);
    }

    private static void shutdownMusic() {
        MusicPlayer.shutdown();
    }

    private static void stopMusic() {
        MusicPlayer.stop();
    }

    private boolean isFlyBuild() {
        // the result is computed once and cached
        if (flyBuildState < 0) {
            flyBuildState = 0;
            if (containsText("MIDP2.0_240x320pck", "Fly", false)) {
                flyBuildState = 1;
            }
        }
        if (flyBuildState > 0) {
            return true;
        }
        return false;
    }

    static final boolean isPointerInClipped(int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
        // The clipped form tests the pointer against the clip's left, right and bottom edges, and
        // tests the box's own y against the clip's top.
        if (pointerDown && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h && pointerX >= clipX
                && pointerX <= clipX + clipW && pointerY <= clipY + clipH && y >= clipY) {
            return true;
        }
        return false;
    }

    static final boolean isPointerIn(int x, int y, int w, int h) {
        if (pointerDown && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h) {
            return true;
        }
        return false;
    }

    static final boolean isTappedInClipped(int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
        if (pointerTapped && pressX >= x && pressX < x + w && pressY >= y && pressY < y + h && pointerX >= x
                && pointerX < x + w && pointerY >= y && pointerY < y + h && Math.abs(pointerX - pressX) <= 10
                && Math.abs(pointerY - pressY) <= 10 && releaseTime - pressTime <= 410L && pointerX >= clipX
                && pointerX <= clipX + clipW && pointerY <= clipY + clipH && y >= clipY) {
            return true;
        }
        return false;
    }

    static final boolean isTapped(int x, int y, int w, int h) {
        // A tap needs both the press point and the current point inside the box, at most 10 pixels
        // of travel on each axis, and no more than 410 ms between press and release.
        if (pointerTapped && pressX >= x && pressX < x + w && pressY >= y && pressY < y + h && pointerX >= x
                && pointerX < x + w && pointerY >= y && pointerY < y + h && Math.abs(pointerX - pressX) <= 10
                && Math.abs(pointerY - pressY) <= 10 && releaseTime - pressTime <= 410L) {
            return true;
        }
        return false;
    }

    static final boolean isPressStartInClipped(int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
        if (pointerDown && pressStarted && pressX >= x && pressX < x + w && pressY >= y && pressY < y + h
                && pointerX >= clipX && pointerX <= clipX + clipW && pointerY <= clipY + clipH && y >= clipY) {
            return true;
        }
        return false;
    }

    static final boolean isPressStartIn(int x, int y, int w, int h) {
        if (pointerDown && pressStarted && pressX >= x && pressX < x + w && pressY >= y && pressY < y + h) {
            return true;
        }
        return false;
    }

    /**
     * hasPointerEvents may fail on some devices, so any Throwable counts as no pointer support.
     */
    private boolean checkPointerEvents() {
        try {
            return hasPointerEvents();
        } catch (Exception e) {
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Shared handler for press, drag and release. A drag seen before any press is promoted to a
     * press, so pressX, pressY and pressTime are always set before a drag moves the pointer.
     */
    private static final void handlePointer(int x, int y, boolean pressed, boolean released, boolean dragged) {
        if (pressed || dragged) {
            if (!hasPointer) {
                pressed = true;
            }
            hasPointer = true;
            pointerX = x;
            // pointerYOffset is kept across events and only moves enough to pull the adjusted y
            // back inside 0..screenHeight-1. With offset 0, a raw y of -4 raises the offset to 4
            // and the stored y becomes 0.
            pointerY = y + pointerYOffset;
            // shift the offset so the adjusted y stays on the screen
            if (pointerY < 0) {
                pointerYOffset += -pointerY;
                pointerY = y + pointerYOffset;
            }
            try {
                int maxY;
                // NET_Lizard.gameScreen may not be ready yet, so the clamp is skipped on any
                // exception, and also when the height is 1 or less.
                if ((maxY = NET_Lizard.gameScreen.screenHeight - 1) > 0 && pointerY > maxY) {
                    pointerYOffset -= pointerY - maxY;
                    pointerY = y + pointerYOffset;
                }
            } catch (Exception e) {
            }
            if (pressed) {
                pointerDown = true;
                pressCancelled = false;
                releaseReady = false;
                pressStarted = true;
            }
            if (pressed) {
                pressX = pointerX;
                pressY = pointerY;
                pressTime = System.currentTimeMillis();
            }
        }
        if (released) {
            pointerTapped = true;
            releaseTime = System.currentTimeMillis();
            // A cancelled press is released without setting releaseReady, but pointerTapped and
            // releaseTime are still updated.
            if (pressCancelled) {
                pointerDown = false;
                return;
            }
            releaseReady = true;
        }
    }

    private static void cancelVibration() {
        if (vibrationEnabled) {
            try {
                MusicPlayer.stopVibration();
            } catch (Exception e) {
            }
        }
    }

    private void stopVibration() {
        // The pending vibration runs only when saveOptions returns false and some vibration flag
        // is set. The strongest flag decides the length: 36, 77 or 130 ms. All flags are cleared
        // whether or not vibration is enabled.
        if (!options.saveOptions() && (vibrateTap || vibrateShort || vibrateMedium || vibrateStrong)) {
            int duration = 36;
            if (vibrateMedium) {
                duration = 77;
            }
            if (vibrateStrong) {
                duration = 130;
            }
            if (vibrationEnabled) {
                try {
                    MusicPlayer.vibrate(duration);
                } catch (Exception e) {
                }
            }
            vibrateStrong = false;
            vibrateMedium = false;
            vibrateShort = false;
            vibrateTap = false;
        }
    }
}
