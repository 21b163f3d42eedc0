/*
 * Shows a one-line label for the track given to setTrack, chosen from the track's type, and hides
 * itself whenever no label applies. The track is kept so that a later click can pass it to
 * NowPlayingFragment.openTrackSource. Until a non-null track is set, clicks do nothing.
 */
package com.mivevex.androix.nowplaying;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.mivevex.androix.R;
import com.mivevex.fanapp.player.data.TrackInfo;

/**
 * Names where the playing track comes from (its album, a playlist, the feed, a fan's collection,
 * the radio); a tap goes there.
 */
public class NowPlayingSourceLink extends AppCompatTextView implements View.OnClickListener {

    /**
     * This is the last track passed to setTrack. While it is null, onClick does nothing.
     */
    private TrackInfo track;

    public NowPlayingSourceLink(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setTrack(TrackInfo track) {
        this.track = track;
        // A null track, a null track type, or a default-type track with no album title all give
        // null text. That hides the view with GONE instead of showing an empty label.
        CharSequence text = track == null ? null : sourceText(track);
        setText(text);
        setVisibility(text == null ? GONE : VISIBLE);
    }

    private CharSequence sourceText(TrackInfo track) {
        Context context = getContext();
        if (track.getTrackType() == null) {
            return null;
        }
        switch (track.getTrackType()) {
            case FEED:
                return context.getString(R.string.now_playing_from_feed);
            case RADIO:
                return context.getString(R.string.now_playing_from_radio);
            case FAN_PROFILE:
                return context.getString(R.string.now_playing_from_fan_collection);
            case OWNED_PLAYLIST:
            case UNOWNED_PLAYLIST:
                return context.getString(R.string.now_playing_from_playlist);
            // Any type not listed above falls back to the album. For example, an album title
            // "Blue" is formatted into now_playing_from_album, and with no album title the link
            // hides.
            default:
                return track.getAlbumTitle() == null ? null
                        : context.getString(R.string.now_playing_from_album, track.getAlbumTitle());
        }
    }

    @Override
    public void onClick(View v) {
        if (track != null) {
            NowPlayingFragment.openTrackSource(track);
        }
    }
}
