/*
 * Lays out one flat list: position 0 is always the details row, positions 1 to trackCount are
 * tracks, and when episodes exist a header follows, then episode rows holding two episodes each.
 * For example, 3 tracks and 5 episodes give 3 episode rows and 1 + 3 + 1 + 3 = 8 items, with the
 * header at position 4 and rows 0 to 2 at positions 5 to 7. Every setter calls
 * notifyDataSetChanged, so the whole list rebinds on each change.
 */
package radio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.PurchaseInfoActivity;
import com.mivevex.fanapp.radio.data.RadioEpisode;
import com.mivevex.fanapp.radio.data.RadioEpisodeDetails;
import com.mivevex.fanapp.radio.data.RadioTrackInfo;

import app.radio.RadioBaseHolder;
import app.radio.RadioDetailsHolder;
import app.radio.RadioShowHolder;
import app.radio.RadioTrackHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The radio tab's list: the chosen show's details and tracks, then the past episodes two to a row.
 * Binding the last row asks for more episodes.
 */
public class RadioEpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface LoadMoreListener {
        void onLoadMore();
    }

    private static final int TYPE_DETAILS = 0;
    private static final int TYPE_TRACK = 1;
    private static final int TYPE_EPISODES_HEADER = 2;
    private static final int TYPE_EPISODES = 3;

    private final View.OnClickListener trackListener;
    private final View.OnClickListener episodeListener;
    private final LoadMoreListener loadMoreListener;
    private final List<RadioEpisode> episodes = new ArrayList<>();
    private RadioEpisodeDetails details;
    private boolean playing;
    private Integer currentTrack;

    public RadioEpisodeAdapter(View.OnClickListener trackListener, View.OnClickListener episodeListener,
                               LoadMoreListener loadMoreListener) {
        this.trackListener = trackListener;
        this.episodeListener = episodeListener;
        this.loadMoreListener = loadMoreListener;
    }

    public void setDetails(RadioEpisodeDetails details) {
        this.details = details;
        // The old show's track index would otherwise highlight a track of the new show.
        currentTrack = null;
        notifyDataSetChanged();
    }

    public void setEpisodes(List<RadioEpisode> newEpisodes) {
        episodes.clear();
        episodes.addAll(newEpisodes);
        notifyDataSetChanged();
    }

    public void appendEpisodes(List<RadioEpisode> more) {
        episodes.addAll(more);
        notifyDataSetChanged();
    }

    /**
     * No episodes are listed.
     */
    public boolean isEmpty() {
        return episodes.isEmpty();
    }

    /**
     * The date (seconds) of the oldest episode listed, from which older ones are asked for.
     */
    public String getPagingKey() {
        if (episodes.isEmpty()) {
            return null;
        }
        // The last episode listed is taken as the oldest; an episode without a date gives a null
        // key.
        Long date = episodes.get(episodes.size() - 1).getDateSeconds();
        return date == null ? null : String.valueOf(date);
    }

    /**
     * Whether the shown show is the one playing; its playing track is then set apart.
     */
    public void setPlaying(boolean playing) {
        if (this.playing != playing) {
            this.playing = playing;
            notifyDataSetChanged();
        }
    }

    public void setCurrentTrack(int trackIndex) {
        // Null is checked first so unboxing currentTrack for the comparison never meets null.
        if (currentTrack == null || currentTrack != trackIndex) {
            currentTrack = trackIndex;
            notifyDataSetChanged();
        }
    }

    /**
     * Takes away the playing track's highlight.
     */
    public void clear() {
        if (currentTrack != null) {
            currentTrack = null;
            notifyDataSetChanged();
        }
    }

    public int positionOf(int trackIndex) {
        // Shifts past the details row at position 0, matching the position - 1 used when binding
        // tracks.
        return trackIndex + 1;
    }

    private int trackCount() {
        return details == null || details.getTracks() == null ? 0 : details.getTracks().size();
    }

    private int episodeRows() {
        // Rounds up, so 5 episodes need 3 rows and the last holds one.
        return (episodes.size() + 1) / 2;
    }

    @Override
    public int getItemCount() {
        // The details row is counted even while details is null; header and episode rows only
        // appear with at least one episode.
        return 1 + trackCount() + (episodes.isEmpty() ? 0 : 1 + episodeRows());
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_DETAILS;
        }
        if (position <= trackCount()) {
            return TYPE_TRACK;
        }
        return position == trackCount() + 1 ? TYPE_EPISODES_HEADER : TYPE_EPISODES;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_DETAILS:
                return new RadioDetailsHolder(inflater.inflate(R.layout.radio_details_item, parent, false));
            case TYPE_TRACK:
                return new RadioTrackHolder(inflater.inflate(R.layout.radio_track_item, parent, false));
            case TYPE_EPISODES_HEADER:
                return new RadioBaseHolder(inflater.inflate(R.layout.radio_episodes_header, parent, false));
            default:
                return new RadioShowHolder(inflater.inflate(R.layout.radio_show_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RadioDetailsHolder) {
            ((RadioDetailsHolder) holder).bindDetails(details);
        } else if (holder instanceof RadioTrackHolder) {
            int index = position - 1;
            // Only reached when trackCount is above zero, which needs details and its track list
            // to be non-null.
            RadioTrackInfo track = details.getTracks().get(index);
            // A track is highlighted only when the shown show is playing and its index matches the
            // current track.
            boolean isPlaying = playing && currentTrack != null && currentTrack == index;
            ((RadioTrackHolder) holder).bindTrack(details.getShowId(), track,
                    new PurchaseInfoActivity.RadioTrackPurchasable(track), isPlaying, trackListener);
        } else if (holder instanceof RadioShowHolder) {
            // Skips the details row, the tracks and the header: with 3 tracks, position 5 gives
            // row 0 and position 7 gives row 2.
            int row = position - trackCount() - 2;
            RadioEpisode first = episodes.get(row * 2);
            // With an odd episode count the final row has no second episode.
            RadioEpisode second = row * 2 + 1 < episodes.size() ? episodes.get(row * 2 + 1) : null;
            ((RadioShowHolder) holder).bindShows(first, second, episodeListener);
            // Binding the final row asks for more episodes; after they are appended, the new final
            // row asks again when it is bound.
            if (position == getItemCount() - 1 && loadMoreListener != null) {
                loadMoreListener.onLoadMore();
            }
        }
    }
}
