/*
 * Binds a radio show's art and titles into its inflated layout, keeps that show, and sets the
 * play/pause icon by comparing the show with the PlayerController's active track. setCurrentShow
 * stores the show and then calls refresh; refresh can also be called on its own when playback
 * changes. setConnected separately enables or dims the button and toggles the offline notice.
 */
package com.mivevex.androix.radio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.radio.data.RadioEpisodeDetails;

/**
 * The radio tab's header: the chosen show's art and titles and a play/pause button that shows
 * whether that show is playing. Offline the button is off and a notice shows.
 */
public class RadioPlayerView extends FrameLayout {

    private final ImageView art;
    private final TextView title;
    private final TextView subtitle;
    private final ImageView playPause;
    private final View offline;
    /**
     * Null until setCurrentShow is called; while it is null, refresh always shows play.
     */
    private RadioEpisodeDetails show;

    public RadioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.radio_player_view, this, true);
        art = findViewById(R.id.radio_player_art);
        title = findViewById(R.id.radio_player_title);
        subtitle = findViewById(R.id.radio_player_subtitle);
        playPause = findViewById(R.id.radio_player_play_pause);
        offline = findViewById(R.id.radio_player_offline);
    }

    public void setOnPlayPauseTap(View.OnClickListener listener) {
        playPause.setOnClickListener(listener);
    }

    public void setConnected(boolean connected) {
        playPause.setEnabled(connected);
        // Dimmed to 40% opacity while disabled.
        playPause.setAlpha(connected ? 1f : 0.4f);
        offline.setVisibility(connected ? GONE : VISIBLE);
    }

    public void setCurrentShow(RadioEpisodeDetails details) {
        show = details;
        title.setText(details.getTitle());
        subtitle.setText(details.getSubtitle());
        // Uses the screen image id when it is positive; otherwise falls back to the general image
        // id.
        long imageId = details.getScreenImageId() > 0 ? details.getScreenImageId() : details.getImageId();
        Image.loadRadioImageInto(art, imageId);
        // Updates the icon at once, so it matches the new show.
        refresh();
    }

    /**
     * Shows pause while this show plays (or buffers), play otherwise.
     */
    public void refresh() {
        PlayerController player = PlayerController.getInstance();
        TrackInfo current = player.getActiveTrack();
        // Matches on show ids in the active track's radio metadata. A non-radio track, or one with
        // no radio metadata, counts as another show.
        boolean thisShow = show != null && current != null && current.isRadio()
                && current.getRadioMetadata() != null && current.getRadioMetadata().getShowID() == show.getShowId();
        // Buffering counts as playing, so the button offers pause while the stream loads.
        boolean playing = thisShow && (player.isPlaying() || player.isBuffering());
        playPause.setImageResource(playing ? R.drawable.ic_radio_pause : R.drawable.ic_radio_play);
        // The content description follows the icon, so screen readers announce the same action the
        // button shows.
        playPause.setContentDescription(getContext().getString(playing ? R.string.radio_pause : R.string.radio_play));
    }
}
