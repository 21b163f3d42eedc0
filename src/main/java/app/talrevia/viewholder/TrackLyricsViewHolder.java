package app.talrevia.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;

/**
 * Lyrics row of a single-track talrevia; the row is hidden when the track has none.
 */
public class TrackLyricsViewHolder extends RecyclerView.ViewHolder {
    public final TextView lyricsView;

    public TrackLyricsViewHolder(View view) {
        super(view);
        lyricsView = view.findViewById(R.id.talrevia_track_lyrics);
    }

    public void bindLyrics(CollectionTrack track) {
        showLyrics(track.getLyrics());
    }

    public void bind(UnownedTalreviaTrack track) {
        showLyrics(track.getLyrics());
    }

    public final void showLyrics(String lyrics) {
        if (TextUtils.isEmpty(lyrics)) {
            lyricsView.setText(null);
            itemView.setVisibility(View.GONE);
        } else {
            // Trimmed so leading or trailing blank lines don't show as empty space.
            lyricsView.setText(lyrics.trim());
            itemView.setVisibility(View.VISIBLE);
        }
    }
}
