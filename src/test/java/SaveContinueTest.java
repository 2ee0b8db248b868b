import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Save and continue across a real restart: the first run is a JVM of its own (main below) that
 * plays, opens the in-game menu and ends through Exit; the record store stays in files under a
 * temporary user.home (MicroEmulator's --rms file keeps it in user.home/.microemulator/suite-null),
 * and this JVM starts the MIDlet again on it.
 */
public class SaveContinueTest {
	/** What the user sees of a game: the cards in each hand, the pile, scores and the current player. */
	static List<String> table(GameScreen game) {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < game.players.length; i++) {
			// the record keeps where each card is, not its place in the hand
			byte[] hand = game.players[i].cards.clone();
			Arrays.sort(hand);
			lines.add("hand " + i + " " + Arrays.toString(hand));
		}
		lines.add("pile " + Arrays.toString(game.history));
		for (int i = 0; i < game.scores.length; i++) {
			lines.add("scores " + i + " " + Arrays.toString(game.scores[i]));
		}
		lines.add("current " + game.currentPlayer);
		return lines;
	}

	/** The first run: plays a few turns, opens the in-game menu, writes down the table, and exits. */
	public static void main(String[] args) {
		try {
			firstRun(new File(args[0]));
		} catch (Throwable t) {
			t.printStackTrace();
			// The parent test treats any exit code other than 0 as a failed first run.
			System.exit(1);
		}
		System.exit(0);
	}

	static void firstRun(File dir) throws Exception {
		GameScreen game = Phone.startToMenu("file");
		Phone.startGameFromMenu();
		// a few turns of drawing and passing; a suit you are to order (your wild) is taken as shown
		for (int turns = 0; turns < 3;) {
			Phone.waitForYourTurn();
			if (game.suitChoice != 0) {
				Phone.press(Phone.KEY_5);
				continue;
			}
			Phone.press(Phone.KEY_8);
			Phone.press(Phone.KEY_2);
			turns++;
		}
		Phone.waitForYourTurn();
		// The menu is opened only on a turn with no suit choice pending.
		while (game.suitChoice != 0) {
			Phone.press(Phone.KEY_5);
			Phone.waitForYourTurn();
		}
		// scores as after earlier rounds (previous totals, round points, totals, rounds counter); the
		// record keeps totals up to 120 in a byte, and its reading assumes multiples of 5
		short[][] scores = { { 20, 55, 0, 0 }, { 15, 30, 10, 0 }, { 35, 85, 10, 0 }, { 2, 1, 0, 0 } };
		for (int i = 0; i < scores.length; i++) {
			System.arraycopy(scores[i], 0, game.scores[i], 0, 4);
		}
		Phone.press(Phone.POUND);
		Phone.waitFor("the in-game menu", 5000, () -> game.menu != null && game.menu.menuKind == "st0");
		// The snapshot is written once the menu is up, which is the state the save is made from.
		Files.write(new File(dir, "table.txt").toPath(), table(game));
		Phone.exitAndYes();
		Phone.waitFor("the MIDlet to be destroyed", 10000, () -> NET_Lizard.game == null);
	}

	@Test
	public void continuesTheSavedGameAfterARestart() throws Exception {
		File home = Files.createTempDirectory("save-continue").toFile();
		// Setting user.home puts the child's file record store in the temp directory. Under Maven,
		// the test class path comes from surefire.test.class.path.
		Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + home, "-Djava.awt.headless=true", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"SaveContinueTest", home.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(home, "first-run.log")).start();
		boolean ended = first.waitFor(3, TimeUnit.MINUTES);
		// exitValue is read only after waitFor has returned true, because on a running process it
		// throws.
		if (!ended || first.exitValue() != 0) {
			first.destroyForcibly();
			System.out.println(new String(Files.readAllBytes(new File(home, "first-run.log").toPath())));
			fail("the first run did not end well");
		}
		// This record store file shows that the first run saved.
		assertTrue(new File(home, ".microemulator/suite-null/bkg1.rs").isFile());
		List<String> saved = Files.readAllLines(new File(home, "table.txt").toPath());

		// Set before the MIDlet starts in this JVM, so it reads the same record store.
		System.setProperty("user.home", home.getPath());
		GameScreen game = Phone.startToMenu("file");
		assertEquals("the save marker read back", 31, Resources.data[16]);
		// the start menu's own pages, from just behind the blank kind: the sound question, then
		// the main menu with the cursor on Continue, then Yes
		game.menu = new MenuView((short) game.screenWidth, (short) game.screenHeight, "", game);
		game.state = 0;
		Phone.press(Phone.KEY_5);
		assertEquals(1, game.menu.state);
		assertEquals("the cursor on Continue", 1, game.menu.selected);
		Phone.press(Phone.KEY_5);
		assertEquals(7, game.menu.state);
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the restored game", 20000, () -> game.state == 2 && game.menu == null);
		assertEquals(saved, table(game));
	}
}
