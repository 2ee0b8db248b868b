import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Vibration goes to Display.vibrate through MusicPlayer.vibrate, which records when the next one
 * may start (vibrateUntil = start + length + 7 ms); MicroEmulator's Display.vibrate records nothing.
 */
public class VibrationTest {
	/** Waits for the next vibration and returns its length in ms (within a few ms). */
	static long nextVibration() {
		long end = System.currentTimeMillis() + 5000;
		while (MusicPlayer.vibrateUntil == 0) {
			assertTrue("waited for a vibration", System.currentTimeMillis() < end);
			Phone.sleep(1);
		}
		// vibrateUntil is start + length + 7, so the remainder is read slightly after the start.
		// For example, a 110 ms vibration read 3 ms late gives 107.
		return MusicPlayer.vibrateUntil - 7 - System.currentTimeMillis();
	}

	static void assertLength(long expected, long measured) {
		// The measure may fall short by up to 14 ms, but it never exceeds the expected length.
		assertTrue("vibrated " + measured + " ms, not " + expected, measured <= expected && measured > expected - 15);
	}

	@Test
	public void switchingVibrationOnVibratesOnceAndATapVibratesShortly() {
		GameScreen game = Phone.startToMenu();
		assertTrue(GameScreen.vibrationEnabled);
		while (game.menu.selected != 2) {
			Phone.press(Phone.KEY_8);
		}
		// off: no vibration
		MusicPlayer.vibrateUntil = 0;
		Phone.press(Phone.KEY_5);
		assertEquals(false, GameScreen.vibrationEnabled);
		Phone.sleep(300);
		assertEquals(0, MusicPlayer.vibrateUntil);
		// on: one short vibration
		game.keyPressed(Phone.KEY_5);
		game.keyReleased(Phone.KEY_5);
		assertLength(110, nextVibration());
		assertTrue(GameScreen.vibrationEnabled);

		// a tap that closes the round's first hint
		Game.startRound(game);
		Phone.waitFor("the hint", 10000, () -> game.state == 7 && game.messages != null && game.messages.length > 1);
		// Reset after the pause, so only the tap's vibration is measured.
		Phone.sleep(300);
		MusicPlayer.vibrateUntil = 0;
		game.pointerPressed(120, 60);
		game.pointerReleased(120, 60);
		assertLength(36, nextVibration());
		Phone.waitFor("the hint to close", 5000, () -> game.state == 2);
	}
}
