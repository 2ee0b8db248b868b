/*
 * Plays numbered music tracks through a static array of MIDP media players, one slot per track,
 * with the last slot for the menu track. requestPlay is the entry point. In thread mode it only
 * records pendingIndex under the class lock, and the low-priority polling loop in run picks that
 * up and calls playIndex. Otherwise it plays straight away. switchTo stops the current track,
 * brings the target to PREFETCHED, sets its loop count and volume, and starts it. init must run
 * before the first request because the thread is built from instance, and shutdown stops the loop
 * and closes every slot. vibrate is a separate throttled helper.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
  implements Runnable
{
  static GameScreen owner;
  static Player[] players;
  static boolean noDowngrade = true;
  static boolean sameTrackLock = false;
  static Thread thread;
  static int pendingIndex;
  static int currentIndex = -1;
  static int requestedIndex = -1;
  static boolean threadMode = true;
  static volatile boolean running = true;
  /**
   * While true, menuTrack is forced to 6, giving seven slots, 0 to 6.
   */
  static boolean fixedSlots = true;
  static boolean noPrefetch = false;
  static boolean releaseIdle = false;
  /**
   * The time before which vibrate ignores new calls.
   */
  static long vibrateUntil = 0L;
  static boolean volumeEnabled = false;
  static int volume = 100;
  static MusicPlayer instance;

  private MusicPlayer(GameScreen gs) {
    owner = gs;

    if (fixedSlots) {
      GameScreen.menuTrack = 6;
    }
  }

  /**
   * If the .mid resource is missing, the same base name with .amr is tried, for example "/2.mid"
   * becomes "/2.amr". The MIME type follows the final extension. On failure the slot stays null
   * and the stream is closed if no player was created.
   */
  private static void loadPlayer(String assetName, int idx) {
    players[idx] = null;

    InputStream is = null;

    try {
      is = owner.getClass().getResourceAsStream(assetName);
    } catch (Exception e) {
    }
    try {
      if ((is == null) && (assetName.endsWith(".mid")))
      {
        assetName = new StringBuffer().append(assetName.substring(0, assetName.length() - 4)).append(".amr").toString();
        is = owner.getClass().getResourceAsStream(assetName);
      }
    } catch (Exception e) {
    }
    try {
      String mime = "audio/midi";
      if (assetName.endsWith(".amr"))
        mime = "audio/amr";
      players[idx] = Manager.createPlayer(is, mime);
      players[idx].realize();
      // With noPrefetch set, prefetching is left to realizePlayer when the track is switched to.
      if (!noPrefetch) {
        players[idx].prefetch();
      }

    }
    catch (Exception e)
    {
      try {
        if ((players[idx] == null) && (is != null))
          is.close();
      } catch (Exception e2) {
      }
    }
  }

  private static void preparePlayer(int idx) {
    if (fixedSlots) {
      GameScreen.menuTrack = 6;
    }

    if (players == null) {
      // The array is sized menuTrack + 1 so that index menuTrack is a valid slot.
      players = new Player[GameScreen.menuTrack + 1];
    }

    // Only closed or empty slots are reloaded.
    if ((players[idx] != null) && (players[idx].getState() != Player.CLOSED))
      return;

    // Other slots load "/<idx>.mid", for example slot 2 loads "/2.mid".
    String assetName = new StringBuffer().append("/").append(idx).append(".mid").toString();

    // the last slot holds the menu music
    if (idx == GameScreen.menuTrack) {
      assetName = "/mm.mid";
    }

    loadPlayer(assetName, idx);
  }

  /**
   * All players are loaded before the thread starts. The thread is created only once, from
   * instance, and is kept at minimum priority.
   */
  private static void startThread() {
    if (players == null)
      initPlayers();

    if (threadMode) {
      running = true;
      if (thread == null) {
        thread = new Thread(instance);
        thread.start();
      }
      if (thread.getPriority() != Thread.MIN_PRIORITY)
        thread.setPriority(Thread.MIN_PRIORITY);
    }
  }

  private static void initPlayers()
  {
    if (players == null) {
      players = new Player[GameScreen.menuTrack + 1];
    }

    // Only empty slots are filled, so players that are already loaded are kept.
    for (int i = 0; i < players.length; i++)
      if (players[i] == null) {
        preparePlayer(i);
      }
  }

  /**
   * Each pass sleeps about 20 ms in total (3 ms and 17 ms) and runs until shutdown clears running.
   */
  public final void run()
  {
    if (players == null)
      initPlayers();
    int lastStart = -1;

    while (running)
    {
      // Once the last started track has stopped and a different index is requested, that track is
      // prepared without being started.
      if ((requestedIndex >= 0) && (lastStart >= 0) && (lastStart != requestedIndex) && (!isCurrentPlaying())) {
        switchTo(requestedIndex, false);
        lastStart = requestedIndex;
        currentIndex = lastStart;
      }

      // In noPrefetch and releaseIdle mode, a finished track is deallocated once nothing is
      // requested.
      if ((noPrefetch) && (releaseIdle) && (requestedIndex < 0) && (lastStart >= 0) && (!isCurrentPlaying()))
      {
        deallocatePlayer(lastStart);
        lastStart = -1;
      }
      try
      {
        Thread.sleep(3L);
      } catch (Exception e) {
      }
      int idx;
      // The index is read and cleared under the same lock requestPlay uses, so each request is
      // handled once. A newer request made before pickup replaces the older one.
      synchronized (MusicPlayer.class) {
        idx = pendingIndex;
        pendingIndex = -1;
      }
      if (idx >= 0) {
        playIndex(idx);
        lastStart = idx;
      }
      try {
        Thread.sleep(17L);
      } catch (Exception e) {
      }
    }
  }

  public static final void requestPlay(int idx) {
    if (players == null) {
      startThread();
    }
    if (threadMode) {
      synchronized (MusicPlayer.class) {
        pendingIndex = idx;
      }
      return;
    }
    playIndex(idx);
  }

  private static void playIndex(int idx)
  {
    if (players == null) {
      startThread();
    }
    switchTo(idx, true);
  }

  /**
   * Errors from stop or close are ignored, but the slot is always set to null.
   */
  private static void closePlayer(int idx) {
    try {
      // A running player is stopped before it is closed.
      if (players[idx].getState() == Player.STARTED) {
        players[idx].stop();
      }
      players[idx].close();
    } catch (Exception e) {
    }
    players[idx] = null;
  }

  public static void shutdown() {
    pendingIndex = -1;
    requestedIndex = -1;
    if (threadMode) {
      running = false;
      try {
        // Waits for the polling loop to see running=false and end its pass, so the players are not
        // closed while it loads or starts one.
        thread.join();
      } catch (Exception e) {
      }
      thread = null;
    }
    if (players != null) {
      try {
        for (int i = 0; i < players.length; i++) {
          closePlayer(i);
        }
      }
      catch (Exception e)
      {
      }
    }
    players = null;
  }

  private static void deallocatePlayer(int idx) {
    try {
      // Only PREFETCHED players are deallocated, dropping them back to REALIZED.
      if ((players[idx] != null) && (players[idx].getState() == Player.PREFETCHED))
        players[idx].deallocate();
    }
    catch (Exception e) {
    }
  }

  private static void stopCurrent() {
    if (currentIndex >= 0)
      stopPlayer(currentIndex);
  }

  private static void realizePlayer(int idx)
  {
    try {
      if (players[idx] == null) {
        preparePlayer(idx);
      }
      if (players[idx] != null) {
        if (players[idx].getState() == Player.CLOSED)
          preparePlayer(idx);
        if (players[idx].getState() == Player.UNREALIZED)
          players[idx].realize();
        if (players[idx].getState() == Player.REALIZED)
          players[idx].prefetch();
      }
    }
    catch (Exception e)
    {
    }
  }

  private static void switchTo(int idx, boolean start) {
    // With sameTrackLock, a request for the track already playing does nothing instead of
    // restarting it.
    if ((sameTrackLock) && (isCurrentPlaying()) && (idx == currentIndex)) {
      return;
    }

    // With noDowngrade, a playing track ignores requests for a lower index unless it is the menu
    // track, 3 or 4. For example, a request for 2 is ignored while 5 plays, but not while 4 plays.
    if ((noDowngrade) && (isCurrentPlaying()) && (idx < currentIndex) && (currentIndex != GameScreen.menuTrack) && (currentIndex != 3) && (currentIndex != 4))
    {
      return;
    }

    stopCurrent();

    // With noPrefetch, the previous track's resources are released when a different track takes
    // over.
    if ((noPrefetch) && (idx != currentIndex)) {
      deallocatePlayer(currentIndex);
    }

    realizePlayer(idx);
    try {
      players[idx].setMediaTime(-1L);
    }
    catch (Exception e) {
    }
    if (start) {
      try {
        // The menu track plays three times and every other track plays once.
        if (idx == GameScreen.menuTrack)
          players[idx].setLoopCount(3);
        else {
          players[idx].setLoopCount(1);
        }
      }
      catch (Exception e)
      {
      }
    }

    if (volumeEnabled) {
      try {
        // Volume is applied on every switch. If the control is missing, the exception is
        // swallowed.
        VolumeControl vc = (VolumeControl)players[idx].getControl("VolumeControl");

        vc.setLevel(volume);
      }
      catch (Exception e)
      {
      }
    }
    try
    {
      if (start) {
        players[idx].start();
      }
      // currentIndex moves only if start did not throw, or if no start was requested.
      currentIndex = idx;
    }
    catch (Exception e)
    {
    }
  }

  public static final void init(GameScreen gs)
  {
    instance = new MusicPlayer(gs);

    if (fixedSlots)
      GameScreen.menuTrack = 6;
  }

  private static boolean isCurrentPlaying()
  {
    try {
      if ((currentIndex >= 0) && (players[currentIndex] != null) && (players[currentIndex].getState() == Player.STARTED)) {
        return true;
      }
    }
    catch (Exception e) {
    }
    return false;
  }

  private static void stopPlayer(int idx) {
    if (idx < 0)
      return;
    if (players[idx] == null)
      return;
    try {
      if (players[idx].getState() == Player.STARTED)
        players[idx].stop();
    }
    catch (Exception e) {
    }
  }

  public static void stopAllPlayers()
  {
    if (players == null) {
      return;
    }
    try
    {
      for (int i = 0; i < players.length; i++)
        stopPlayer(i);
    }
    catch (Exception e) {
    }
  }

  /**
   * A call is ignored until the previous duration plus 7 ms has passed. For example, vibrate(110)
   * at 1000 ms blocks further calls until 1117 ms.
   */
  public static void vibrate(int ms) {
    long now = System.currentTimeMillis();

    if (now < vibrateUntil) {
      return;
    }

    try
    {
      Display.getDisplay(NET_Lizard.instance).vibrate(ms);
    } catch (Exception e) {
    }
    vibrateUntil = now + ms + 7L;
  }

  /**
   * A fixed 110 ms pulse, which blocks further calls for 117 ms.
   */
  public static void vibrateShort() {
    vibrate(110);
  }
}
