/*
 * MIDlet entry point: the constructor records the singleton and creates Resources and the
 * GameScreen once. startApp calls startGame only while appState is 0, and pauseApp sets it to 2,
 * so resuming skips the restart. destroyApp stops the game, releases resources and resets appState
 * to 0.
 */
import javax.microedition.midlet.MIDlet;

public final class NET_Lizard extends MIDlet {
	static NET_Lizard instance = null;
	static int appState = 0;
	static GameScreen game;

	static boolean running = true;
	public NET_Lizard() {
		instance = this;
		if (Resources.instance == null) {
			Resources.createInstance();
		}
		if (game == null) {
			game = new GameScreen();
		}
	}

	public final void destroyApp(boolean unconditional) {
		if (running) {
			try {
				game.running = false;
			} catch (Exception e) {
			}
		}
		Resources.clearInstance();
		try {
			game.backBuffer = null;

		} catch (Exception e) {
		}
		game = null;
		appState = 0;
		notifyDestroyed();
	}

	public final void pauseApp() {
		appState = 2;
		notifyPaused();
	}
	public static void exit() {
		// Cleared first, so destroyApp leaves game.running unchanged.
		running=false;
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public final void startApp() {
		if (appState == 0) {
			game.startGame();
		}
		appState = 1;
		running = true;
	}
}
