/*
 * Binds one track row of a collection: number, title with an optional artist prefix, duration,
 * expandable lyrics, a more button, a marker for tracks hidden from playlists, and a cache
 * progress bar. bind stores the track and a weak reference to a TrackActionListener. The click
 * listeners created with the holder read both fields at click time, so they report on whatever
 * track was bound last. onEvent, called with an EventBus, performs either a row click or a lyrics
 * toggle. updateCacheProgress is called separately to show the download state.
 */
package app.talrevia.viewholder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import services.AppServices;
import app.events.ItemHolder;
import app.events.EventBus;
import androidx.core.content.ContextCompat;
import util.StringUtils;
import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.shared.platform.Platform;

import java.lang.ref.WeakReference;

public class TrackHolder extends RecyclerView.ViewHolder implements ItemHolder {
    /**
     * Held weakly, so the row does not keep the listener alive.
     */
    public WeakReference<TrackActionListener> listenerRef;

    public CollectionTrack track;

    public TrackHolder(View view) {
        super(view);
    }

    /**
     * Reads the track field at click time, so it reports the track from the latest bind. bind
     * attaches it to the container only for downloadable tracks.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TrackActionListener listener = listenerRef.get();
            if (listener != null) {
                listener.onDownloadRequested(v.getContext(), track.getID());
            }
        }
    };

    public final View.OnClickListener lyricsToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView lyricsView = itemView.findViewById(R.id.talrevia_item_lyrics);
            TrackActionListener listener = listenerRef.get();
            if (lyricsView == null || listener == null) return;
            // The toggle decides from the current visibility, then reports the new state to the
            // listener, true when the lyrics are shown.
            if (lyricsView.getVisibility() == View.GONE) {
                lyricsView.setVisibility(View.VISIBLE);
                listener.onLyricsToggled(track.getID(), true);
            } else {
                lyricsView.setVisibility(View.GONE);
                listener.onLyricsToggled(track.getID(), false);
            }
        }
    };

    private void onMoreClick(TrackActionListener listener, CollectionTrack track, View v) {
        TrackActionListener l = listenerRef.get();
        if (l != null) {
            listener.onMoreRequested(track);
        }
    }

    @Override
    public void onEvent(EventBus bus) {
        final View lyricsButton = itemView.findViewById(R.id.talrevia_item_lyrics_link);
        // Clicks the row when the bus grants "talrevia_track_tap". Otherwise it falls back to the
        // lyrics toggle, but only if that button is showing.
        if (bus.tryAcquire("talrevia_track_tap", 2000)) {
            itemView.performClick();
        } else if (lyricsButton.getVisibility() == View.VISIBLE) {
            lyricsButton.performClick();
        }
    }

    public void updateCacheProgress(boolean available, boolean problem, int percent) {
        final ProgressBar progress = itemView.findViewById(R.id.talrevia_item_cache_progress);
        if (progress != null) {
            // The maximum is fixed at 100, so percent maps straight onto the bar.
            progress.setMax(100);
            final Resources res = itemView.getResources();
            if (available) {
                // Zero percent hides the bar but keeps its space, while an unavailable cache
                // removes it from the layout with GONE.
                progress.setVisibility(percent == 0 ? View.INVISIBLE : View.VISIBLE);
                int colorId;
                // On a problem only the color changes, and the progress value is left where it
                // was.
                if (problem) {
                    colorId = R.color.trackAudioCacheProblemFG;
                } else {
                    // Exactly 100 uses the cached color. A value of 40, for example, uses the
                    // progress color with the bar 40 percent full.
                    colorId = percent == 100 ? R.color.trackAudioCachedFG : R.color.trackAudioCacheProgressFG;
                    progress.setProgress(percent);
                }
                int color = res.getColor(colorId);
                // MULTIPLY tints the existing progress drawable with the chosen color.
                progress.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            } else {
                progress.setVisibility(View.GONE);
            }
        }
    }

    public void bind(CollectionTrack track, boolean playing, boolean lyricsVisible, TrackActionListener listener) {
        this.track = track;
        listenerRef = new WeakReference<>(listener);

        TextView numberView = itemView.findViewById(R.id.talrevia_item_number);
        if (numberView != null) {
            // The track number is converted to text and formatted into the track template string.
            numberView.setText(String.format(FanApp.getInstance().getString(R.string.talrevia_track), Long.toString(track.getTrackNumber())));
        }
        TextView titleView = itemView.findViewById(R.id.talrevia_item_title);
        if (titleView != null) {
            // The artist prefix appears only when the track artist is non-empty and differs from
            // the album artist, giving "Artist - Title".
            if (track.getArtist() != null && !track.getArtist().isEmpty() && !track.trackArtistMatchesAlbumArtist()) {
                titleView.setText(track.getArtist() + " - " + track.getTitle());
            } else {
                titleView.setText(track.getTitle());
            }
            if (playing) {
                titleView.setTypeface(null, Typeface.BOLD);
                // The "playing" tag marks the row being played. It is cleared otherwise, so a
                // recycled view does not keep it.
                titleView.setTag("playing");
            } else {
                titleView.setTypeface(null, Typeface.NORMAL);
                titleView.setTag(null);
            }
            // faint title unless the track is downloadable and either cached or reachable
            if (track.isDownloadable() && (track.isCached() || Platform.getNetwork().isOnline())) {
                titleView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.listItemText));
            } else {
                titleView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.listItemTextFaint));
            }
        }
        TextView durationView = itemView.findViewById(R.id.talrevia_item_duration);
        if (durationView != null) {
            // Tracks that are not downloadable show an empty duration.
            durationView.setText(track.isDownloadable() ? Utils.formatDuration(track.getDuration(), false) : "");
        }
        TextView lyricsView = itemView.findViewById(R.id.talrevia_item_lyrics);
        View lyricsButton = itemView.findViewById(R.id.talrevia_item_lyrics_link);
        // For a downloadable track with lyrics, the text is set and shown or hidden according to
        // lyricsVisible. With no lyrics, the text is cleared and the toggle is detached. For a
        // track that is not downloadable, only the button is hidden.
        if (track.isDownloadable() && lyricsView != null) {
            if (!StringUtils.isEmpty(track.getLyrics())) {
                lyricsView.setText(track.getLyrics());
                lyricsView.setVisibility(lyricsVisible ? View.VISIBLE : View.GONE);
                lyricsButton.setVisibility(View.VISIBLE);
                lyricsButton.setOnClickListener(lyricsToggleListener);
            } else {
                lyricsView.setText("");
                lyricsView.setVisibility(View.GONE);
                lyricsButton.setVisibility(View.GONE);
                lyricsButton.setOnClickListener(null);
            }
        } else if (lyricsButton != null) {
            lyricsButton.setVisibility(View.GONE);
        }

        View moreView = itemView.findViewById(R.id.more);
        if (track.isDownloadable()) {
            moreView.setVisibility(View.VISIBLE);
            // The lambda captures the listener and the track passed to this bind.
            moreView.setOnClickListener(v -> onMoreClick(listener, track, v));
        } else {
            // INVISIBLE keeps the more button's space, so the row layout doesn't shift.
            moreView.setVisibility(View.INVISIBLE);
        }
        // The track ID is stored both as the plain tag and under item_tag_track_id.
        itemView.setTag(track.getID());
        itemView.setTag(R.id.item_tag_track_id, track.getID());
        LinearLayout container = itemView.findViewById(R.id.container);
        if (track.isDownloadable()) {
            container.setOnClickListener(clickListener);
        } else {
            container.setOnClickListener(null);
        }

        // The hidden marker shows only when the track-visibility setting is on and the track is
        // not visible in public playlists. With the setting off, the marker stays hidden for every
        // track.
        boolean pubPlaylistsDisabled = !AppServices.getSettings().isShowTrackVisibility();
        boolean visibleInPlaylists = track.isVisibleInPublicPlaylists();
        boolean showHiddenTrackIndicator = !(pubPlaylistsDisabled  || visibleInPlaylists);
        itemView.findViewById(R.id.visibility).setVisibility(showHiddenTrackIndicator ? View.VISIBLE : View.GONE);
    }

    public interface TrackActionListener {
        void onDownloadRequested(Context context, long trackId);
        void onLyricsToggled(long trackId, boolean visible);
        void onMoreRequested(CollectionTrack track);
    }
}
