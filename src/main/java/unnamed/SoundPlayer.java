/*
 * Plays one music track at a time from jar files named by id, trying MIDI, then WAV, then MP3. It
 * also vibrates the device through the midlet's Display, and a flag switches each feature on or
 * off.
 */
package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
   private boolean musicEnabled = true;
   private boolean vibrationEnabled = true;

   private final GameMIDletZUMA midlet;
   private Player player = null;

   public SoundPlayer(GameMIDletZUMA m) {
      midlet = m;
   }

   /**
    * Disabling music only blocks later playMusic calls; a track already playing goes on until
    * stop.
    */
   public final void setMusicEnabled(boolean enabled) {
      musicEnabled = enabled;
   }

   public final void setVibrationEnabled(boolean enabled) {
      vibrationEnabled = enabled;
   }

   public final void stop() {
      if (player != null) {
         player.close();
         player = null;
      }
   }

   public final void playMusic(int aId) {
      if (musicEnabled) {
         // Any previous player is closed first, so only one track plays.
         stop();
         try {
            player = Manager.createPlayer(getClass()
                     .getResourceAsStream("/" + aId + ".mid"), "audio/midi");
            player.start();
         } catch (Exception e) {
            e.printStackTrace();
            stop();
            // Each fallback opens the next format when creating or starting the previous player
            // threw. A player that was created but failed to start is closed before it is
            // replaced.
            try {
               player = Manager.createPlayer(getClass().getResourceAsStream(
                        "/" + aId + ".wav"), "audio/x-wav");
               player.start();
            } catch (Exception e2) {
               e2.printStackTrace();
               try {
                  if (player != null) {
                     player.close();
                  }
                  player = Manager.createPlayer(getClass()
                           .getResourceAsStream("/" + aId + ".mp3"),
                           "audio/mpeg");
                  player.realize();
                  player.prefetch();
                  player.start();
               } catch (Exception e3) {
                  e3.printStackTrace();
               }
            }
         }
      }
   }

   /**
    * Does nothing while vibration is disabled, and errors from the display are swallowed.
    */
   public final void vibrate(int millis) {
      if (vibrationEnabled) {
         try {
            Display.getDisplay(midlet).vibrate(millis);
         } catch (Exception e) {
         }
      }
   }
}
