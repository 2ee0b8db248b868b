import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the ad platform SDK's overlay panel, which is outside code that can't be had.
 * There is no overlay: it draws nothing and consumes no key.
 */
public final class IntroScreen {
	static void init(GameScreen game, TextRenderer font) {
	}

	static void setArea(int areaTop, int areaHeight) {
	}

	static void setContent(String text) {
	}

	static void setImage(Image image) {
	}

	static boolean handleKey(int key) {
		return false;
	}

	static boolean handleRelease() {
		return false;
	}

	static boolean drawIntro(Graphics g) {
		return false;
	}
}
