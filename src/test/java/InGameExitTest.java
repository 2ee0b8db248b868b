import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

/**
 * The in-game menu's Exit: after a yes the options go into the record (bytes 360-363), the program
 * saves the record and ends, and a second start reads the options back.
 */
public class InGameExitTest {
	static final int EXIT = 8;

	@Test
	public void exitAfterYesSavesTheOptionsAndTheNextStartReadsThemBack() throws Exception {
		// A fresh user.home keeps the record in files, so the restart reads only what this run
		// wrote; the finally block removes the directory.
		File home = SecondStart.freshHome();
		try {
			GameScreen game = Phone.startToMenu("file");
			InGameMenuTest.startAGame();
			MenuView menu = InGameMenuTest.openMenu();
			Phone.select(InGameMenuTest.VIBRATION);
			Phone.press(Phone.KEY_5); // off
			Phone.press(Phone.KEY_8);
			Phone.press(Phone.KEY_5); // dialogs off
			Phone.select(InGameMenuTest.BACKGROUND);
			Phone.press(Phone.KEY_5);
			Phone.press(Phone.KEY_5); // background 2; the frame stays on
			// Byte 360 stays 0 while options change in the menu; the record bytes are only written
			// at the Exit's yes.
			assertEquals(0, Resources.data[360]);

			Phone.select(EXIT);
			Phone.press(Phone.KEY_5);
			assertEquals(3, menu.state);
			// No returns to the menu's list (state 0) and saves nothing.
			Phone.press(Phone.KEY_5); // no
			assertEquals(0, menu.state);
			assertEquals(0, game.state);

			Phone.exitAndYes();
			assertEquals(31, Resources.data[360]);
			assertEquals("dialogs", 0, Resources.data[361]);
			assertEquals("background 2 + 50 for the frame", 52, Resources.data[362]);
			assertEquals("vibration", 0, Resources.data[363]);
			SecondStart.waitForTheEnd();

			// A second start reads back the options this run saved.
			Properties read = SecondStart.restart(home);
			assertEquals("false", read.getProperty("vibration"));
			assertEquals("false", read.getProperty("dialogs"));
			assertEquals("true", read.getProperty("frame"));
			assertEquals("2", read.getProperty("background"));
		} finally {
			SecondStart.delete(home);
		}
	}
}
