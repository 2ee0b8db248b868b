import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the ad platform SDK's main class, which is outside code that can't be had.
 * It shows no ads and takes nothing over: settings keep the game's own defaults, it never asks the
 * game to quit, restart, repaint only or wait, draws no overlay and consumes no key. The one thing
 * it gives is the link for the main menu's link entry, read from the system property "engine.link"
 * (null when unset).
 */
public final class Engine {
	static boolean pointerSupported;
	static long timer;

	static void attach(GameScreen game, TextRenderer font) {
	}

	static boolean readSetting(boolean value) {
		return value;
	}

	static boolean shouldQuit() {
		return false;
	}

	static String readText() {
		return System.getProperty("engine.link");
	}

	static boolean readFlag() {
		return false;
	}

	static boolean restartRequested(boolean atTitle) {
		return false;
	}

	static boolean isRepaintOnly() {
		return false;
	}

	static boolean isSuspended() {
		return false;
	}

	static boolean handleKey(int key) {
		return false;
	}

	static boolean handleRelease() {
		return false;
	}

	static boolean drawOverlay(Graphics g) {
		return false;
	}

	static void reset() {
	}

	static void exit() {
	}
}
