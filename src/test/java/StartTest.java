import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughTheLogoAndThePreloaderToTheStartMenu() throws Exception {
		GameScreen game = Phone.start("memory");
		// State -1 with a non-empty message is the preloader waiting for a key. There is no menu
		// until 5 is pressed.
		Phone.waitFor("the preloader's message", 20000, () -> game.state == -1 && game.message.length() > 0);
		assertEquals(null, game.menu);
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the start menu", 20000, () -> game.state == 0 && game.menu != null);
		assertEquals("st1", game.menu.menuKind);
		// the card rules, the start menu's table and the sprite metrics are loaded
		assertEquals(9, game.cardState[7][36]);
		assertEquals(4, game.cardState[8][36]);
		assertEquals("Continue", game.gameMenuLabels[0][0]);
		assertEquals(game.spriteMetrics[2][24], game.cellWidth);
		// the save record was created at its full size
		RecordStore store = RecordStore.openRecordStore("bkg1", false);
		// The record is 712 bytes from the first start, before anything has been saved into it.
		assertEquals(712, store.getRecordSize(1));
		store.closeRecordStore();
		assertTrue(game.running);
	}
}
