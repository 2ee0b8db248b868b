import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, in this JVM, and presses its keys the
 * way the phone does: through GameScreen's keyPressed and keyReleased.
 */
final class Phone {
	/**
	 * MIDP key codes are the ASCII codes of '0', '2', '4', '5', '6', '8', '*' and '#'.
	 */
	static final int KEY_0 = 48, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, STAR = 42, POUND = 35;

	/**
	 * The game of the last start; every helper below acts on it.
	 */
	static GameScreen game;

	interface Condition {
		boolean holds();
	}

	/** Starts the MIDlet on the project's phone, with the record stores in memory or in files. */
	static GameScreen start(final String rms) {
		// The system class loader makes the MIDlet's classes the ones the tests read, so statics
		// such as NET_Lizard.game and Resources.data are shared.
		final String[] args = { "--device", "emulator/phone.xml", "--rms", rms, "--appclassloader", "system",
				"--logCallLocation", "false", "NET_Lizard" };
		// The emulator runs on its own thread; the start is awaited through NET_Lizard.game being
		// set.
		new Thread() {
			public void run() {
				org.microemu.app.Headless.main(args);
			}
		}.start();
		waitFor("the MIDlet", 20000, new Condition() {
			public boolean holds() {
				return NET_Lizard.game != null;
			}
		});
		game = NET_Lizard.game;
		return game;
	}

	/** Starts and goes past the logo and the preloader's press-5 message to the start menu. */
	static GameScreen startToMenu() {
		return startToMenu("memory");
	}

	/** Like startToMenu(), with the record stores in memory ("memory") or in files under user.home ("file"). */
	static GameScreen startToMenu(String rms) {
		start(rms);
		waitFor("the preloader's message", 20000, new Condition() {
			public boolean holds() {
				return game.state == -1 && game.message != null && game.message.length() > 0;
			}
		});
		press(KEY_5);
		waitFor("the start menu", 20000, new Condition() {
			public boolean holds() {
				return game.state == 0 && game.menu != null;
			}
		});
		return game;
	}

	/** Opens the menu with the blank kind, as GameScreen's openScreen opens a menu, from just behind the blank test. */
	static MenuView openBlankMenu() {
		game.state = 0;
		game.menu = new MenuView((short) game.screenWidth, (short) game.screenHeight, "", game);
		return game.menu;
	}

	/** Presses 8 until the open menu's cursor is on the entry. */
	static void select(final int entry) {
		// At most 20 presses, so an entry the cursor never reaches fails the assert instead of
		// looping.
		for (int i = 0; i < 20 && game.menu.selected != entry; i++) {
			press(KEY_8);
		}
		assertTrue("the cursor reaches entry " + entry, game.menu.selected == entry);
	}

	/** From the start menu as the running program shows it: Restart, Yes, until the game is played. */
	static void startGameFromMenu() {
		// Entry 6 is Restart.
		while (game.menu.selected != 6) {
			press(KEY_8);
		}
		press(KEY_5);
		press(KEY_2);
		press(KEY_5);
		waitForYourTurn();
	}

	/** Until it is your turn with no card in flight; closes the hint box (state 7) on the way. */
	static void waitForYourTurn() {
		waitFor("your turn", 60000, new Condition() {
			public boolean holds() {
				if (game.state == 7) {
					// Presses inside the condition close hint boxes while waiting.
					press(KEY_5);
				}
				return game.state == 2 && game.currentPlayer == 0 && !game.closeDialogShown && !Play.flying(game)
						&& game.messages == null;
			}
		});
	}

	/** One short press: down and up, then until the game has taken the key and drawn a frame. */
	static void press(int key) {
		game.keyPressed(key);
		game.keyReleased(key);
		waitFor("key " + key + " to be taken", 5000, new Condition() {
			public boolean holds() {
				// pendingKey goes back to 0 once the loop has handled the key; the 60 ms sleep
				// then leaves time for a frame.
				return game.pendingKey == 0;
			}
		});
		sleep(60);
	}

	/** Exit, the menu's last entry, then Yes on its confirm page. */
	static void exitAndYes() {
		select(game.gameMenuLabels[0].length - 1);
		press(KEY_5);
		press(KEY_2);
		press(KEY_5);
	}

	static void press(int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
	}

	static void waitFor(String what, long millis, Condition c) {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			// The message adds state and player to help diagnose a timeout; it fails once the
			// deadline has passed.
			assertTrue("waited for " + what + (game == null ? "" : ", state " + game.state + ", player " + game.currentPlayer),
					System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
