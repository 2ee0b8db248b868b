/*
 * Plays music through MIDP Player objects, one per track index from 0 to Game.menuMusicTrack,
 * loaded from "/<index>.mid", or "/mm.mid" for the menu track, with an AMR fallback. init creates
 * the singleton. requestTrack then either plays at once or, in threaded mode, stores pendingTrack
 * for a minimum-priority worker whose run loop polls about every 20 ms. switchTrack decides
 * whether the current track may be interrupted, and stopAll ends the worker and closes every
 * player, so the next request rebuilds them. Vibration is rate-limited here too.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Runnable {
	static boolean releaseIdle = false;

	static Game game;

	static boolean running = true;

	/**
	 * While true, menuMusicTrack is forced to 6, so the player array has 7 slots.
	 */
	static boolean forceMaxTrack = true;

	static boolean skipPrefetch = false;

	/**
	 * While true, asking again for the track that is already playing does not restart it.
	 */
	static boolean keepPlaying = false;

	static Player[] players;

	static boolean threaded = true;

	static Thread worker;

	static SoundManager instance;

	static int requestedTrack = -1;

	static int pendingTrack;

	/**
	 * While true, a playing track is only cut off by a track of equal or higher index, or when the
	 * current track is the menu track, 3 or 4.
	 */
	static boolean priorityLocked = true;

	static int currentTrack = -1;

	static boolean volumeControlEnabled = false;

	static int volumeLevel = 100;

	private SoundManager(Game owner) {
		game = owner;
		if (forceMaxTrack) {
			Game.menuMusicTrack = 6;
		}
	}

	private static void loadPlayer(String path, int index) {
		// Clearing the slot first means any failure below leaves it null rather than holding a
		// stale player.
		players[index] = null;
		InputStream stream = null;

		try {
			stream = (game.getClass()).getResourceAsStream(path);
		} catch (Exception ignored) {
		}

		// fall back to an AMR file when the MIDI resource is missing
		try {
			if (stream == null && path.endsWith(".mid")) {
				path = path.substring(0, path.length() - 4) + ".amr";
				stream = (game.getClass()).getResourceAsStream(path);
			}
		} catch (Exception ignored) {
		}

		try {
			String type = "audio/midi";
			if (path.endsWith(".amr")) {
				type = "audio/amr";
			}

			// If no stream was found, createPlayer throws; the catch leaves the slot null.
			players[index] = Manager.createPlayer(stream, type);
			players[index].realize();
			if (!skipPrefetch) {
				players[index].prefetch();
			}
		} catch (Exception ignored) {
		}

	}

	private static void preparePlayer(int index) {
		if (forceMaxTrack) {
			Game.menuMusicTrack = 6;
		}

		if (players == null) {
			// The menu track has the highest index, so it takes the last slot.
			players = new Player[Game.menuMusicTrack + 1];
		}

		// A closed player can't be restarted, so it is rebuilt from
		// the resource.
		if (players[index] == null || players[index].getState() == Player.CLOSED) {
			String path = "/" + index + ".mid";
			if (index == Game.menuMusicTrack) {
				path = "/mm.mid";
			}

			loadPlayer(path, index);
		}
	}

	private static void startThread() {
		if (players == null) {
			// Loads every track before the worker starts, so the first request can be slow.
			initPlayers();
		}

		if (threaded) {
			running = true;
			if (worker == null) {
				worker = new Thread(instance);
				worker.start();
			}

			// The minimum priority keeps audio work below the game loop.
			if (worker.getPriority() != Thread.MIN_PRIORITY) {
				worker.setPriority(Thread.MIN_PRIORITY);
			}
		}
	}

	private static void initPlayers() {
		if (players == null) {
			players = new Player[Game.menuMusicTrack + 1];
		}

		for (int i = 0; i < players.length; ++i) {
			if (players[i] == null) {
				preparePlayer(i);
			}
		}

	}

	public final void run() {
		if (players == null) {
			initPlayers();
		}

		int lastTrack = -1;

		while (running) {
			// A requestedTrack that differs from the last one is switched to only after the
			// current track stops; start is false, so it is only prepared and rewound.
			if (requestedTrack >= 0 && lastTrack >= 0 && lastTrack != requestedTrack && !isCurrentPlaying()) {
				switchTrack(requestedTrack, false);
				currentTrack = lastTrack = requestedTrack;
			}

			// When prefetching is skipped and releasing is on, the idle player gives back its
			// resources.
			if (skipPrefetch && releaseIdle && requestedTrack < 0 && lastTrack >= 0 && !isCurrentPlaying()) {
				deallocatePlayer(lastTrack);
				lastTrack = -1;
			}

			try {
				Thread.sleep(3L);
			} catch (Exception ignored) {
			}

			// pendingTrack is taken and cleared by this thread before the track is played, so a
			// request that requestTrack makes meanwhile is kept for the next pass and the newest
			// request wins.
			int track = pendingTrack;
			if (track >= 0) {
				pendingTrack = -1;
				playTrack(track);
				lastTrack = track;
			}

			try {
				Thread.sleep(17L);
			} catch (Exception ignored) {
			}
		}

	}

	public static final void requestTrack(int id) {
		if (players == null) {
			startThread();
		}

		if (threaded) {
			pendingTrack = id;
		} else {
			// Without the worker the switch happens on the caller's thread.
			playTrack(id);
		}

	}

	private static void playTrack(int id) {
		if (players == null) {
			startThread();
		}

		switchTrack(id, true);
	}

	private static void closePlayer(int index) {
		try {
			if (players[index].getState() == Player.STARTED) {
				players[index].stop();
			}

			players[index].close();
		} catch (Exception ignored) {
		}

		players[index] = null;
	}

	public static void stopAll() {
		pendingTrack = -1;
		requestedTrack = -1;
		if (threaded) {
			// This ends the run loop; the worker is waited for, so the players are never closed
			// under it, even while it is realizing or prefetching one.
			running = false;

			try {
				if (worker != null) {
					worker.join();
				}
			} catch (Exception ignored) {
			}
			worker = null;
		}

		if (players != null) {
			try {
				for (int i = 0; i < players.length; ++i) {
					closePlayer(i);
				}
			} catch (Exception ignored) {
			}
		}

		// With the array gone, the next requestTrack starts the thread again and reloads all
		// players.
		players = null;
	}

	private static void deallocatePlayer(int index) {
		try {
			// Only a PREFETCHED player is dropped back to REALIZED.
			if (players[index] != null && players[index].getState() == Player.PREFETCHED) {
				players[index].deallocate();
			}
		} catch (Exception ignored) {
		}

	}

	private static void stopCurrent() {
		if (currentTrack >= 0) {
			stopPlayer(currentTrack);
		}

	}

	private static void realizePlayer(int id) {
		try {
			if (players[id] == null) {
				preparePlayer(id);
			}

			if (players[id] != null) {
				if (players[id].getState() == Player.CLOSED) {
					preparePlayer(id);
				}

				// The states UNREALIZED, REALIZED, PREFETCHED are walked in order,
				// so a player in any of these ends up prefetched.
				if (players[id].getState() == Player.UNREALIZED) {
					players[id].realize();
				}

				if (players[id].getState() == Player.REALIZED) {
					players[id].prefetch();
				}
			}
		} catch (Exception ignored) {
		}

	}

	private static void switchTrack(int track, boolean start) {
		if (!keepPlaying || !isCurrentPlaying() || track != currentTrack) {
			if (!priorityLocked || !isCurrentPlaying() || track >= currentTrack || currentTrack == Game.menuMusicTrack || currentTrack == 3 || currentTrack == 4) {
				stopCurrent();
				// The player being left is deallocated only when prefetching is skipped and the
				// track changes.
				if (skipPrefetch && track != currentTrack) {
					deallocatePlayer(currentTrack);
				}

				realizePlayer(track);

				try {
					players[track].setMediaTime(-1L);
				} catch (Exception ignored) {
				}

				if (start) {
					try {
						if (track == Game.menuMusicTrack) {
							// The menu track loops 3 times; any other track plays once.
							players[track].setLoopCount(3);
						} else {
							players[track].setLoopCount(1);
						}
					} catch (Exception ignored) {
					}
				}

				if (volumeControlEnabled) {
					try {
						((VolumeControl) players[track].getControl("VolumeControl")).setLevel(volumeLevel);
					} catch (Exception ignored) {
					}
				}

				try {
					if (start) {
						players[track].start();
					}

					// If start throws, currentTrack keeps its old value.
					currentTrack = track;
				} catch (Exception ignored) {
				}

			}
		}
	}

	public static final void init(Game owner) {
		instance = new SoundManager(owner);
		if (forceMaxTrack) {
			Game.menuMusicTrack = 6;
		}

	}

	/**
	 * Returns true while the current player is STARTED, meaning still playing.
	 */
	private static boolean isCurrentPlaying() {
		try {
			if (currentTrack >= 0 && players[currentTrack] != null && players[currentTrack].getState() == Player.STARTED) {
				return true;
			}
		} catch (Exception ignored) {
		}

		return false;
	}

	private static void stopPlayer(int id) {
		if (id >= 0 && players[id] != null) {
			try {
				if (players[id].getState() == Player.STARTED) {
					players[id].stop();
				}
			} catch (Exception ignored) {
			}

		}
	}

	public static void stopAllPlayers() {
		if (players != null) {
			try {
				for (int i = 0; i < players.length; ++i) {
					stopPlayer(i);
				}
			} catch (Exception ignored) {
			}
		}

	}

	static long nextVibrateTime = 0;

	public static void vibrate(final int duration) {
		long now = System.currentTimeMillis();
		// Calls that come before the previous vibration has ended, plus 7 ms, are dropped;
		// vibrate(110) at 1000 ms blocks calls until 1117 ms.
		if (now < nextVibrateTime) return;
		try {
			Display.getDisplay(NET_Lizard.instance).vibrate(duration);
		} catch (Exception ignored) {
		}
		nextVibrateTime = now + duration + 7;
	}

	public static void vibrateShort() {
		vibrate(110);
	}
}
