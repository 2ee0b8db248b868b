import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * A restart of the program: a second JVM starts the MIDlet again with the file record store under
 * the same user.home, so the program reads the saved record back at start-up as it does on a
 * phone. When the start menu is up, main prints what the start-up read (the card table's rule
 * rows, the options) and exits.
 */
public final class SecondStart {

	/** Makes a fresh user.home for the first run's file record store (MicroEmulator keeps it in user.home/.microemulator). */
	static File freshHome() throws Exception {
		// Claims a unique temp name as a file, then deletes it and makes a directory under that
		// name. user.home also points there for this JVM.
		File home = File.createTempFile("jobC-home", "");
		home.delete();
		home.mkdirs();
		System.setProperty("user.home", home.getPath());
		return home;
	}

	static void delete(File f) {
		// listFiles gives null for a plain file, which ends the recursion.
		File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++) {
			delete(in[i]);
		}
		f.delete();
	}

	/** Waits until the first run has ended and written its record (NET_Lizard.destroyApp drops the game after saveData). */
	static void waitForTheEnd() {
		Phone.waitFor("the program to end and save its record", 20000, () -> NET_Lizard.game == null);
	}

	/** Starts the program again in a second JVM and returns what it read at start-up. */
	static Properties restart(File home) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + home.getPath(), "-cp",
				System.getProperty("java.class.path"), "SecondStart");
		pb.redirectErrorStream(true);
		Process p = pb.start();
		Properties read = new Properties();
		StringBuilder all = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Reads all output to the end so the child never blocks on a full pipe. Only lines of the
		// form "read.key=value" are kept, split at the first '='.
		for (String line; (line = in.readLine()) != null;) {
			all.append(line).append('\n');
			if (line.startsWith("read.")) {
				int eq = line.indexOf('=');
				read.setProperty(line.substring(5, eq), line.substring(eq + 1));
			}
		}
		p.waitFor(60, TimeUnit.SECONDS);
		// menu=yes is printed last, so finding it shows every earlier line was printed. The full
		// output goes into the failure message.
		assertEquals("the second start reached the start menu:\n" + all, "yes", read.getProperty("menu"));
		return read;
	}

	/** One grid row, cards 1..36, as the second start prints it. */
	static String row(GameScreen game, int row) {
		StringBuilder s = new StringBuilder();
		for (int card = 1; card <= 36; card++) {
			s.append(card > 1 ? "," : "").append(game.cardState[row][card]);
		}
		return s.toString();
	}

	public static void main(String[] args) {
		GameScreen game = Phone.startToMenu("file");
		for (int r = 1; r <= 8; r++) {
			System.out.println("read.grid" + r + "=" + row(game, r));
		}
		System.out.println("read.blink=" + game.fourKingsRule);
		System.out.println("read.record260=" + Resources.data[260]);
		System.out.println("read.dialogs=" + game.dialogsOn);
		System.out.println("read.vibration=" + GameScreen.vibrationEnabled);
		System.out.println("read.frame=" + game.interfaceOn);
		System.out.println("read.background=" + game.bgIndex);
		System.out.println("read.rating=" + GameScreen.FLIP_ITEMS(1));
		System.out.println("read.ratingDate=" + GameScreen.MENU_DEPLOY(0));
		System.out.println("read.menu=yes");
		// Flushed before the exit so the parent reads every line. The exit closes the stream,
		// which ends restart's read loop.
		System.out.flush();
		System.exit(0);
	}
}
