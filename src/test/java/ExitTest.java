/*
 * Checks that Exit then Yes from the running start menu stops the game loop, shuts the music,
 * destroys the MIDlet and writes the record with the options. The two static helpers read MIDlet's
 * private destroyed flag by reflection and record 1 of the bkg1 store, and DestroyTest uses them
 * as well.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {
	static boolean destroyed(MIDlet midlet) throws Exception {
		java.lang.reflect.Field f = MIDlet.class.getDeclaredField("destroyed");
		f.setAccessible(true);
		return f.getBoolean(midlet);
	}

	static byte[] storedRecord() throws Exception {
		// False means the store is not created, so an absent store throws instead of being read as
		// empty.
		RecordStore store = RecordStore.openRecordStore("bkg1", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	@Test
	public void exitAndYesSavesTheOptionsWritesTheRecordAndDestroysTheMIDlet() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("exit").toString());
		GameScreen game = Phone.startToMenu("file");
		MIDlet midlet = NET_Lizard.instance;
		// Byte 360 marks stored options: 0 in a fresh record, 31 once Exit has saved them; byte
		// 363 holds vibration.
		assertEquals("no options stored yet", 0, storedRecord()[360]);
		// the running start menu offers the in-game entries: Vibration (2), then Exit (last) and Yes
		boolean vibration = game.vibrationEnabled;
		Phone.select(2);
		Phone.press(Phone.KEY_5);
		assertEquals(!vibration, game.vibrationEnabled);
		Phone.exitAndYes();
		Phone.waitFor("the MIDlet to be destroyed", 10000, () -> NET_Lizard.game == null);
		game.thread.join(5000);
		assertFalse("the game loop has ended", game.thread.isAlive());
		assertFalse(game.running);
		assertEquals(9, game.state);
		assertTrue("notifyDestroyed", destroyed(midlet));
		assertNull("the music is shut down", MusicPlayer.players);
		byte[] record = storedRecord();
		assertEquals(712, record.length);
		assertEquals("the options marker", 31, record[360]);
		assertEquals("vibration as switched", !vibration, record[363] == 1);
	}
}
