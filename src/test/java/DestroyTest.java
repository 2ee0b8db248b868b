/*
 * Checks that destroying the MIDlet during a game ends the game loop and writes the in-memory
 * snapshot, made when # opens the in-game menu, to the record store, which held 0 at byte 16 until
 * then. user.home points at a new temporary directory first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class DestroyTest {
	@Test
	public void thePhonesDestroyAppEndsTheLoopAndWritesTheRecord() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("destroy").toString());
		GameScreen game = Phone.startToMenu("file");
		MIDlet midlet = NET_Lizard.instance;
		Phone.startGameFromMenu();
		Phone.press(Phone.POUND);
		Phone.waitFor("the in-game menu", 5000, () -> game.menu != null && game.menu.menuKind == "st0");
		assertEquals("the snapshot, in memory", 31, Resources.data[16]);
		assertEquals("the record store is not written yet", 0, ExitTest.storedRecord()[16]);
		// the phone closes the MIDlet
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		// The timed join lets a loop that never ends fail the next assertion rather than hang the
		// test.
		game.thread.join(5000);
		assertFalse("the game loop has ended", game.thread.isAlive());
		assertTrue("notifyDestroyed", ExitTest.destroyed(midlet));
		assertEquals("the snapshot, in the record store", 31, ExitTest.storedRecord()[16]);
	}
}
