import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Music through MusicPlayer and MicroEmulator's MIDI players. The test JVM plays on
 * SilentAudioDevice, so the players open and run as on a phone; the music files are silent tracks
 * of 1 s (card sound, /0.mid) and 40 s (menu music, /mm.mid).
 */
public class SoundTest {
	static boolean started(int track) {
		Player[] p = MusicPlayer.players;
		// The players array, or an entry in it, may still be null.
		return p != null && p[track] != null && p[track].getState() == Player.STARTED;
	}

	@Test
	public void theSoundQuestionStartsTheMenuMusicAndYourCardOnThePileReplacesItWithTrack0() {
		GameScreen game = Phone.startToMenu();
		// the sound question, from just behind the blank kind: either answer starts the menu music
		game.menu = new MenuView((short) game.screenWidth, (short) game.screenHeight, "", game);
		game.state = 0;
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the menu music", 10000, () -> MusicPlayer.currentIndex == 6 && started(6));
		assertEquals(1, game.menu.state);

		Game.startRound(game);
		Game.playYourCard(game);
		Phone.waitFor("track 0", 10000, () -> MusicPlayer.currentIndex == 0 && started(0));
		assertFalse("the menu music stopped", started(6));
		// Track 0 lasts 1 s, well within the 10 s wait.
		Phone.waitFor("track 0 to end", 10000, () -> !started(0));

		// with the music flag off, your next card plays nothing
		GameScreen.musicEnabled = false;
		Game.playYourCard(game);
		// Forty checks 25 ms apart cover one second, the length of track 0.
		for (int i = 0; i < 40; i++) {
			assertFalse("a track started with the music off", started(0) || started(6));
			Phone.sleep(25);
		}
	}
}
