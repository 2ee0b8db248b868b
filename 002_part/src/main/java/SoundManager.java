/*
 * Plays game music and sound effects through MIDP media Players held in a static array with slots
 * 0 to difficulty2, where the last slot loads /mm.mid and the others load "/<index>.mid". A
 * caller's requestPlay either plays at once or, in threaded mode, leaves the index in pendingIndex
 * for a low-priority worker that polls about every 20 ms. Either way switchTo stops the current
 * track, brings the target player up to prefetched, sets its loop count and volume, starts it and
 * records currentIndex. All state is static and shared by the caller and the worker. init must run
 * before the first request so that the worker has an instance to run, and shutdown stops the
 * worker before closing every player. vibrate throttles vibration on the same display.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Runnable {
   static boolean releaseIdle;
   static GameScreen game;
   static boolean running;
   static boolean fixedTrackCount;
   static boolean skipPrefetch;
   /**
    * When set, a repeat request for the track that is already playing is ignored.
    */
   static boolean keepCurrent = false;
   static Player[] players;
   /**
    * When set, a lower-numbered request does not interrupt a playing track unless that track is
    * slot difficulty2, 3 or 4.
    */
   static boolean keepLower = true;
   static boolean threaded;
   static SoundManager instance;
   /**
    * Index the worker should play next; -1 means nothing is waiting.
    */
   static int pendingIndex;
   static int requestedIndex;
   /**
    * Slot last handed to switchTo, or -1 before anything has played.
    */
   static int currentIndex;
   static boolean useVolume;
   static Thread worker;
   /**
    * Time in milliseconds before which further vibrate calls are dropped.
    */
   static long vibrateUntil;
   static int volume;

   static {
      skipPrefetch = true;
      fixedTrackCount = true;
      releaseIdle = false;
      threaded = true;
      requestedIndex = -1;
      volume = 100;
      useVolume = false;
      running = true;
      currentIndex = -1;
      vibrateUntil = 0L;
   }

   private SoundManager(GameScreen screen) {
      game = screen;
      if (fixedTrackCount) {
         // With fixedTrackCount set, the track count is forced to 6 before the players array is sized
         // from difficulty2.
         GameScreen.difficulty2 = 6;
      }

   }

   /**
    * Fills one slot with a realized Player; the slot is nulled first, so any failure on the way
    * leaves it null and a later preparePlayer call tries again.
    */
   private static void loadPlayer(String path, int index) {
      players[index] = null;
      InputStream stream = null;

      try {
         stream = game.getClass().getResourceAsStream(path);
      } catch (Exception ignored) {
      }

      try {
         // fall back to an AMR file when the MIDI resource is missing
         if (stream == null && path.endsWith(".mid")) {
            path = path.substring(0, path.length() - 4) + ".amr";
            stream = game.getClass().getResourceAsStream(path);
         }
      } catch (Exception ignored) {
      }

      try {
         String contentType = "audio/midi";
         if (path.endsWith(".amr")) {
            contentType = "audio/amr";
         }

         // A null stream, when neither file exists, makes createPlayer throw, and the catch leaves
         // the slot null.
         players[index] = Manager.createPlayer(stream, contentType);
         players[index].realize();
         if (!skipPrefetch) {
            players[index].prefetch();
         }
      } catch (Exception ignored) {
      }

   }

   /**
    * Loads a slot only when it is empty or closed. For example, index 2 loads "/2.mid", while
    * index 6, which is difficulty2 when the count is fixed, loads "/mm.mid".
    */
   private static void preparePlayer(int index) {
      if (fixedTrackCount) {
         GameScreen.difficulty2 = 6;
      }

      if (players == null) {
         // One extra slot beyond difficulty2 holds the /mm.mid track, so the array has 7 entries
         // when the count is fixed at 6.
         players = new Player[GameScreen.difficulty2 + 1];
      }

      if (players[index] == null || players[index].getState() == Player.CLOSED) {
         String path = "/" + index + ".mid";
         if (index == GameScreen.difficulty2) {
            path = "/mm.mid";
         }

         loadPlayer(path, index);
      }

   }

   /**
    * Loads the players if needed and starts the worker only once. The worker runs instance, so
    * init must already have been called.
    */
   private static void ensureThread() {
      if (players == null) {
         initPlayers();
      }

      if (threaded) {
         running = true;
         if (worker == null) {
            worker = new Thread(instance);
            worker.start();
         }

         // The lowest priority keeps playback work behind the game loop.
         if (worker.getPriority() != Thread.MIN_PRIORITY) {
            worker.setPriority(Thread.MIN_PRIORITY);
         }

      }
   }

   /**
    * Loads every empty slot eagerly, so the first play of each track does not wait on resource
    * loading.
    */
   private static void initPlayers() {
      if (players == null) {
         players = new Player[GameScreen.difficulty2 + 1];
      }

      for (int index = 0; index < players.length; ++index) {
         if (players[index] == null) {
            preparePlayer(index);
         }
      }

   }

   /**
    * Worker loop. It switches tracks, releases an idle player and serves pendingIndex until
    * running is cleared by shutdown.
    */
   public final void run() {
      if (players == null) {
         initPlayers();
      }

      int lastIndex = -1;

      while (running) {
         // Switching to requestedIndex happens only once something has been played and the
         // current player is no longer started.
         if (requestedIndex >= 0 && lastIndex >= 0 && lastIndex != requestedIndex && !isCurrentPlaying()) {
            switchTo(requestedIndex, false);
            currentIndex = lastIndex = requestedIndex;
         }

         // With releaseIdle set and no track requested, a finished track is deallocated once;
         // resetting lastIndex stops this from repeating.
         if (skipPrefetch && releaseIdle && requestedIndex < 0 && lastIndex >= 0 && !isCurrentPlaying()) {
            deallocatePlayer(lastIndex);
            lastIndex = -1;
         }

         try {
            Thread.sleep(3L);
         } catch (Exception ignored) {
         }

         // pendingIndex is taken between the two sleeps, so a request set by requestPlay waits at
         // most about one 20 ms cycle; it is cleared before playing, so a request made meanwhile
         // waits for the next cycle.
         int index = pendingIndex;
         if (index >= 0) {
            pendingIndex = -1;
            playNow(index);
            lastIndex = index;
         }

         try {
            Thread.sleep(17L);
         } catch (Exception ignored) {
         }
      }

   }

   /**
    * In threaded mode a newer request overwrites one the worker has not yet taken, so only the
    * latest index plays.
    */
   public static final void requestPlay(int index) {
      if (players == null) {
         ensureThread();
      }

      if (threaded) {
         pendingIndex = index;
      } else {
         playNow(index);
      }

   }

   private static void playNow(int index) {
      if (players == null) {
         ensureThread();
      }

      switchTo(index, true);
   }

   /**
    * The slot is nulled even when stop or close throws, so preparePlayer will reload it.
    */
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

   public static void shutdown() {
      pendingIndex = -1;
      requestedIndex = -1;
      if (threaded) {
         // Clearing running ends the worker loop; waiting for the worker to end lets a track it is
         // loading or starting finish before the players are closed.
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
            for (int index = 0; index < players.length; ++index) {
               closePlayer(index);
            }
         } catch (Exception ignored) {
         }
      }

      players = null;
   }

   /**
    * Only a prefetched player is released; it drops back to realized, and realizePlayer prefetches
    * it again before its next start.
    */
   private static void deallocatePlayer(int index) {
      try {
         if (players[index] != null && players[index].getState() == Player.PREFETCHED) {
            players[index].deallocate();
         }
      } catch (Exception ignored) {
      }

   }

   private static void stopCurrent() {
      if (currentIndex >= 0) {
         stopPlayer(currentIndex);
      }

   }

   /**
    * Moves the player forward one state at a time: null or closed reloads it, an unrealized one is
    * realized, a realized one is prefetched.
    */
   private static void realizePlayer(int index) {
      try {
         if (players[index] == null) {
            preparePlayer(index);
         }

         if (players[index] != null) {
            if (players[index].getState() == Player.CLOSED) {
               preparePlayer(index);
            }

            if (players[index].getState() == Player.UNREALIZED) {
               players[index].realize();
            }

            if (players[index].getState() == Player.REALIZED) {
               players[index].prefetch();
            }
         }
      } catch (Exception ignored) {
      }

   }

   /**
    * With start false, the player is prepared, rewound and recorded as current without being
    * started.
    */
   private static void switchTo(int index, boolean start) {
      // With keepCurrent set, a request for the track already playing leaves it playing.
      if (keepCurrent && isCurrentPlaying() && index == currentIndex) {
         return;
      }

      // For example, with track 2 playing a request for 1 is dropped, but with track 3 playing a
      // request for 1 replaces it.
      if (keepLower && isCurrentPlaying() && index < currentIndex && currentIndex != GameScreen.difficulty2 && currentIndex != 3 && currentIndex != 4) {
         return;
      }

      stopCurrent();
      if (skipPrefetch && index != currentIndex) {
         deallocatePlayer(currentIndex);
      }

      realizePlayer(index);

      try {
         // Under MMAPI a negative media time is clamped to zero, so this rewinds the track to its
         // start.
         players[index].setMediaTime(-1L);
      } catch (Exception ignored) {
      }

      if (start) {
         try {
            // The difficulty2 slot plays three times; every other track plays once.
            if (index == GameScreen.difficulty2) {
               players[index].setLoopCount(3);
            } else {
               players[index].setLoopCount(1);
            }
         } catch (Exception ignored) {
         }
      }

      if (useVolume) {
         try {
            ((VolumeControl)players[index].getControl("VolumeControl")).setLevel(volume);
         } catch (Exception ignored) {
         }
      }

      try {
         if (start) {
            players[index].start();
         }

         // currentIndex moves only if start did not throw, or when no start was asked for.
         currentIndex = index;
      } catch (Exception ignored) {
      }

   }

   public static final void init(GameScreen screen) {
      instance = new SoundManager(screen);
      if (fixedTrackCount) {
         GameScreen.difficulty2 = 6;
      }

   }

   /**
    * Any exception, such as a null players array, counts as not playing.
    */
   private static boolean isCurrentPlaying() {
      try {
         return currentIndex >= 0 && players[currentIndex] != null && players[currentIndex].getState() == Player.STARTED;
      } catch (Exception e) {
         return false;
      }
   }

   private static void stopPlayer(int index) {
      if (index >= 0 && players[index] != null) {
         try {
            if (players[index].getState() == Player.STARTED) {
               players[index].stop();
            }
         } catch (Exception ignored) {
         }
      }

   }

   public static void stopAllPlayers() {
      if (players != null) {
         try {
            for (int index = 0; index < players.length; ++index) {
               stopPlayer(index);
            }
         } catch (Exception ignored) {
         }
      }

   }

   /**
    * Drops calls made while an earlier vibration is still running. For example, vibrate(110) at
    * time 1000 sets vibrateUntil to 1117, so a call at 1100 does nothing.
    */
   public static void vibrate(int duration) {
      long now = System.currentTimeMillis();
      if (now >= vibrateUntil) {
         try {
            Display.getDisplay(NET_Lizard.instance).vibrate(duration);
         } catch (Exception ignored) {
         }

         vibrateUntil = now + duration + 7L;
      }
   }

   public static void vibrateBriefly() {
      vibrate(110);
   }
}
