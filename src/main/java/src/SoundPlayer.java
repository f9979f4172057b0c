/*
 * Plays a Player that is assigned from outside, looping forever at a stored volume. stop closes
 * the player and drops the reference, so play and applyVolume do nothing until another player is
 * set.
 */
package src;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    public int volume;
    Player player;
    private VolumeControl volumeControl = null;

    public SoundPlayer() {
        player = null;
    }

    public final void applyVolume() {
        if (player != null) {
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
        }
    }

    public final void play() {
        // A volume of 0 or below closes the player rather than muting it.
        if(volume <= 0) {
            this.stop();
            return;
        }

        try {
            // Starts only from the PREFETCHED state, and any other state is ignored.
            if (player != null && player.getState() == Player.PREFETCHED) {
                // 无限循环播放
                player.setLoopCount(-1);
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void stop() {
        if (player != null) {
            player.close();
            player = null;
        }

    }
}
