import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class LinkTest {
	static final String LINK = "http://example.org/more-games";

	@Test
	public void theLinkEntryHandsTheLinkToThePhoneAndEndsTheGame() throws Exception {
		// The link setting is read at start; with it set, linkEnabled is true and the start menu
		// shows the link entry.
		System.setProperty("engine.link", LINK);
		List<String> messages = new ArrayList<String>();
		// The emulator reports the MIDlet's URL request as a message; the listener collects the
		// texts to find it.
		Message.addListener((level, title, text, throwable) -> messages.add(text));
		GameScreen game = Phone.startToMenu();
		assertTrue(game.linkEnabled);
		// the start menu's own pages, from just behind the blank kind: past the sound question
		// to the main menu, then the link entry (3), shown because the setting gives a link
		game.menu = new MenuView((short) game.screenWidth, (short) game.screenHeight, "", game);
		game.state = 0;
		Phone.press(Phone.KEY_5);
		assertEquals(1, game.menu.state);
		while (game.menu.selected != 3) {
			Phone.press(Phone.KEY_8);
		}
		// Direct key calls: the game loop ends after this key, so Phone.press's wait for the key
		// to be taken is not used.
		game.keyPressed(Phone.KEY_5);
		game.keyReleased(Phone.KEY_5);
		Phone.waitFor("the MIDlet to be destroyed", 10000, () -> NET_Lizard.game == null);
		game.thread.join(5000);
		assertFalse("the game loop has ended", game.thread.isAlive());
		Phone.waitFor("the phone to take the link", 5000,
				() -> messages.contains("MIDlet requests that the device handle the following URL: " + LINK));
	}
}
