import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {
	/** The host has no MIDI line, so the menu music's slot holds a player that only keeps its state. */
	static Player stateOnlyPlayer() {
		// A one-element array lets the handler change the state it captures.
		final int[] state = { Player.PREFETCHED };
		return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getState":
						return state[0];
					case "start":
						state[0] = Player.STARTED;
						return null;
					case "stop":
						state[0] = Player.PREFETCHED;
						return null;
					case "close":
						state[0] = Player.CLOSED;
						return null;
					case "getDuration":
					case "getMediaTime":
					case "setMediaTime":
						// These methods return long, so the handler returns 0L; an Integer would
						// fail the proxy's unboxing with a ClassCastException.
						return 0L;
					default:
						// Any other method gets null, which suits void methods and object results
						// but would throw on a primitive result.
						return null;
					}
				});
	}

	@Test
	public void hidingStopsTheMusicAndPauseAndResumeKeepOneThread() throws Exception {
		GameScreen game = Phone.startToMenu();
		// music on, and the menu music that the sound question starts
		GameScreen.musicEnabled = true;
		GameScreen.playMenuMusic();
		// pendingIndex -1 shows that the music thread has taken the first request.
		Phone.waitFor("the music thread to take the request", 5000, () -> MusicPlayer.pendingIndex == -1);
		// it could not start the menu music here; again with a player that can
		Player music = stateOnlyPlayer();
		MusicPlayer.players[GameScreen.menuTrack] = music;
		GameScreen.playMenuMusic();
		Phone.waitFor("the menu music", 5000, () -> music.getState() == Player.STARTED);
		game.hideNotify();
		assertEquals("stopped", Player.PREFETCHED, music.getState());
		game.showNotify();

		Thread loop = game.thread;
		// Pause then start: appState goes 2, then 1, and the same loop thread must carry on
		// instead of a second one starting.
		NET_Lizard.instance.pauseApp();
		assertEquals(2, NET_Lizard.appState);
		NET_Lizard.instance.startApp();
		assertEquals(1, NET_Lizard.appState);
		assertSame(loop, NET_Lizard.game.thread);
		assertTrue(loop.isAlive());
		// the game goes on: the menu still takes keys
		short selected = game.menu.selected;
		Phone.press(Phone.KEY_8);
		assertTrue(selected != game.menu.selected);
	}
}
