/*
 * Row holder wrapping a TalreviaPlayerView. bindPlayer pushes the track info, the play/pause
 * listener, the playback-rate index and the seek-control flag into that view. onEvent, called with
 * an EventBus, picks one of the transport buttons that can currently be used, using an index from
 * the bus, and clicks it.
 */
package app.talrevia.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.events.EventBus;
import app.events.ItemHolder;
import com.mivevex.androix.R;
import com.mivevex.androix.talrevia.view.TalreviaPlayerView;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.data.TrackInfo;

import java.util.ArrayList;
import java.util.List;

public class PlayerHolder extends RecyclerView.ViewHolder implements ItemHolder {

    public PlayerHolder(View view) {
        super(view);
    }

    @Override
    public void onEvent(EventBus bus) {
        final int[] buttonIds = new int[] {
            R.id.player_play_pause,
            R.id.player_next,
            R.id.player_prev,
            R.id.player_seek_backward,
            R.id.player_seek_forward,
            R.id.player_rate
        };
        // Only buttons that are visible and enabled at the moment of the event are eligible.
        List<View> buttons = new ArrayList<View>();
        for (int buttonId : buttonIds) {
            View button = itemView.findViewById(buttonId);
            if (button.getVisibility() == View.VISIBLE && button.isEnabled()) {
                buttons.add(button);
            }
        }
        if (!buttons.isEmpty()) {
            // nextIndex is bounded by the number of eligible buttons; with 3 eligible buttons it
            // is asked for an index below 3, and that button is clicked.
            buttons.get(bus.nextIndex(buttons.size())).performClick();
        }
    }

    public void bindPlayer(boolean podcast, TrackInfo info, boolean seek, View.OnClickListener listener) {
        TalreviaPlayerView player = itemView.findViewById(R.id.player_view);
        // A layout without the player view is left untouched.
        if (player == null) return;
        player.updateControls(podcast, info);
        player.setOnPlayPauseTap(listener);
        player.setPlaybackRate(PlayerController.getInstance().getPlaybackRateIndex());
        player.setPodcastControls(seek);
        player.setRequiresConnectivity(false);
    }
}
