package com.mivevex.androix.widget;

import android.widget.Toast;

import com.mivevex.androix.R;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.shared.platform.Platform;

import java.util.Observable;
import java.util.Observer;

/**
 * The player observes network changes only between onResume and onPause.
 */
public class FullscreenVideoPlayer extends com.mivevex.androix.shared.FullscreenVideoPlayer implements Observer {

    @Override
    public void onPause() {
        super.onPause();

        // When we pause the activity, halt observing network changes
        Platform.getNetwork().removeObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pause anything playing or buffering in the background
        PlayerController pc = PlayerController.getInstance();
        // Anything playing or buffering is paused on every resume, so background audio does not
        // overlap the video.
        if (pc.isPlaying() || pc.isBuffering()) {
            pc.pause();
        }

        // When we resume the activity, start observing network changes
        Platform.getNetwork().addObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {

        if (!Platform.getNetwork().isOnline()) {
            // If we go offline, show a message and dismiss player
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any network notification while offline shows the alert and closes the
                    // player. The UI work is posted through handler rather than run inside
                    // update().
                    Toast.makeText(FullscreenVideoPlayer.this, R.string.util_label_offline_alert, Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
            });
        }
    }
}
