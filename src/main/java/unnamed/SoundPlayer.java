/*
 * Plays looping MIDI music from resources and drives the device vibrator, each gated by a setting
 * read through SaveData. The track field remembers the current tune. playMusic sets it and skips a
 * request for the same tune. pauseMusic releases the player but keeps track, so resumeMusic can
 * rebuild it. stopMusic sets track to -1, so a later resumeMusic does nothing. vibrate is static
 * and throttled by a shared end time.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    private Player player;
    private int track = -1;
    private static long vibrateUntil = 0L;

    public final void stopMusic() {
        if (player != null) {
            try {
                // Clearing track here, unlike pauseMusic, stops resumeMusic from restarting
                // anything until playMusic picks a new tune.
                track = -1;
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            } catch (Exception e) {
            }
        }

    }

    public final void pauseMusic() {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            } catch (Exception e) {
            }
        }

    }

    public final void playMusic(int track) {
        // track is stored before the player is built, so if loading fails a repeat call with the
        // same number still returns without trying again.
        if (SaveData.getRecord(SaveData.musicSlot) == 1 && this.track != track) {
            this.track = track;
            if (player != null) {
                try {
                    player.stop();
                    player.deallocate();
                    player.close();
                    player = null;
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }

            try {
                // The resource name comes from the number, so track 2 loads "/mid/2.mid".
                player = Manager.createPlayer(this.getClass().getResourceAsStream("/mid/" + track + ".mid"),
                        "audio/midi");
                player.realize();
                player.prefetch();
                player.addPlayerListener(this);
                // A loop count of -1 makes MMAPI repeat the tune without end, until stop is
                // called.
                player.setLoopCount(-1);
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }

    }

    public final void resumeMusic() {
        // The player is rebuilt from the resource, so the tune restarts from its beginning rather
        // than from where it was paused.
        if (SaveData.getRecord(SaveData.musicSlot) == 1 && track >= 0) {
            if (player != null) {
                try {
                    player.stop();
                    player.deallocate();
                    player.close();
                    player = null;
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }

            try {
                player = Manager.createPlayer(this.getClass().getResourceAsStream("/mid/" + track + ".mid"),
                        "audio/midi");
                player.realize();
                player.prefetch();
                player.addPlayerListener(this);
                player.setLoopCount(-1);
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }

    }

    public static void vibrate(int duration) {
        if (SaveData.getRecord(SaveData.vibrationSlot) == 0) {
            return;
        } else {
            // Calls made while a vibration is still running are dropped. After vibrate(1000) at
            // time t, any call before t+1000 ms does nothing.
            if (System.currentTimeMillis() > vibrateUntil) {
                try {
                    DeviceControl.startVibra(0, duration);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                vibrateUntil = System.currentTimeMillis() + duration;
            }

        }
    }

    /**
     * Player events are received but ignored.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
    }
}
