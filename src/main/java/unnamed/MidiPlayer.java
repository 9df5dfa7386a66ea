package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one MIDI resource at a time through a single static Player. play stops any current player
 * and remembers the path and loop count so replay can start the same track again. stop removes the
 * shared listener and closes the player. playerUpdate ignores every event.
 */
public final class MidiPlayer implements PlayerListener {
   private static Player player = null;
   private static String midiPath = null;
   private static int loopCount;
   private static PlayerListener listener;

   /**
    * count goes to Player.setLoopCount, where -1 loops without end; on failure the error is
    * printed and player may be left null.
    */
   public static void play(String path, int count) {
      if (player != null) {
         stop();
      }

      midiPath = path;
      loopCount = count;

      try {
         Thread.sleep(50L);
         InputStream is = "".getClass().getResourceAsStream(path);
         player = Manager.createPlayer(is, "audio/midi");
         if (listener == null) {
            listener = new MidiPlayer();
         }

         player.addPlayerListener(listener);
         player.setLoopCount(count);
         player.start();
         player.getControl("VolumeControl");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void stop() {
      try {
         if (player != null) {
            player.removePlayerListener(listener);
            player.close();
            player = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Same as stop, but anything thrown is swallowed.
    */
   public static void stopQuietly() {
      try {
         if (player != null) {
            stop();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Restarts the last track from the start with its loop count; nothing happens if play was never
    * called.
    */
   public static void replay() {
      try {
         if (player != null) {
            stop();
         }

         if (midiPath != null && player == null) {
            play(midiPath, loopCount);
         }
      } catch (Exception e) {
      }

   }

   public final void playerUpdate(Player source, String event, Object data) {
   }
}
