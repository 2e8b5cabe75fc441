// Stand-in for ijkplayer's native IjkMediaPlayer. The native player is a renderer; here Android's
// MediaPlayer (see AndroidMediaPlayer) renders instead. Decoder options are the native decoder's
// own knobs, which MediaPlayer has no counterpart for, so they are accepted and not applied.
package tv.danmaku.ijk.media.player;

import android.media.PlaybackParams;
import android.os.Build;

public class IjkMediaPlayer extends AndroidMediaPlayer {
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private float speed = 1f;

    public void setOption(int category, String name, long value) {
    }

    /** Kept and applied whenever playback runs: a non-zero speed would start a paused MediaPlayer. */
    public void setSpeed(float speed) {
        this.speed = speed;
        applySpeed();
    }

    @Override
    public void start() {
        super.start();
        applySpeed();
    }

    private void applySpeed() {
        if (Build.VERSION.SDK_INT >= 23 && player.isPlaying()) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }
}
