/*
 * Hosts a TalreviaPlayerView row. bind pushes the active flag, the track, the play/pause handler
 * and the PlayerController's current playback-rate index into the view. onEvent is an automation
 * hook that clicks one of the row's player controls chosen by the event bus.
 */
package app.talrevia.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.talrevia.view.TalreviaPlayerView;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.data.TrackInfo;
import app.events.EventBus;
import app.events.ItemHolder;

import java.util.ArrayList;

public class PlayerViewHolder extends RecyclerView.ViewHolder implements ItemHolder {
    public PlayerViewHolder(View view) {
        super(view);
    }

    @Override
    public void onEvent(EventBus eventBus) {
        int[] controlIds = {R.id.player_play_pause, R.id.player_next, R.id.player_prev, R.id.player_seek_backward, R.id.player_seek_forward, R.id.player_rate};
        ArrayList clickableControls = new ArrayList();
        // The bound of 6 matches the length of controlIds.
        for (int i = 0; i < 6; i++) {
            View control = this.itemView.findViewById(controlIds[i]);
            // Only visible, enabled controls are candidates. When none qualify, nothing is
            // clicked; otherwise eventBus.nextIndex picks one of them by position.
            if (control.getVisibility() == View.VISIBLE && control.isEnabled()) {
                clickableControls.add(control);
            }
        }
        if (!clickableControls.isEmpty()) {
            ((View) clickableControls.get(eventBus.nextIndex(clickableControls.size()))).performClick();
        }
    }

    public void bind(boolean isActive, TrackInfo trackInfo, View.OnClickListener onClickListener) {
        TalreviaPlayerView talreviaPlayerView = (TalreviaPlayerView) this.itemView.findViewById(R.id.player_view);
        // A layout without the player view makes bind do nothing.
        if (talreviaPlayerView != null) {
            talreviaPlayerView.updateControls(isActive, trackInfo);
            talreviaPlayerView.setOnPlayPauseTap(onClickListener);
            talreviaPlayerView.setPlaybackRate(PlayerController.getInstance().getPlaybackRateIndex());
            talreviaPlayerView.setRequiresConnectivity(false);
        }
    }
}
