/*
 * Lays out a playlist as a header row followed by one row per track, or by a single tutorial row
 * when the playlist has no tracks. View type 1 is the header, 2 a track and 3 the tutorial
 * message. Each track row is given a DeleteTrackCallback, so a later successful save of a removal
 * feeds back into this adapter through DeleteTrackTask. The playlist is fetched once in the
 * constructor, and its track list is read live on every count, type and bind.
 */
package app.collection.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.Playlist;

import addtoplaylist.PlaylistActionListener;

import java.util.List;
import androidx.fragment.app.FragmentManager;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final FragmentManager fragmentManager;
    public final long playlistId;
    public final Playlist playlist;
    public final PlaylistHeaderListener headerActions;
    public final PlaylistActionListener trackActions;

    public PlaylistAdapter(
            FragmentManager fragmentManager,
            long playlistId,
            PlaylistHeaderListener headerActions,
            PlaylistActionListener trackActions)
    {
        this.fragmentManager = fragmentManager;
        this.playlistId = playlistId;
        // The result can be null, which getItemCount handles by showing no rows at all.
        this.playlist = ModelController.getInstance().getPlaylist(playlistId, true);
        this.headerActions = headerActions;
        this.trackActions = trackActions;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 1:
                View headerView = inflater.inflate(R.layout.playlist_header_view, parent, false);
                return new PlaylistHeaderHolder(headerView, parent.getContext(), playlistId, headerActions);
            case 2:
                View trackView = inflater.inflate(R.layout.playlist_track_view, parent, false);
                return new TrackViewHolder(trackView, parent.getContext(), playlistId);
        }
        // Any other type falls through to here, which in practice is type 3, the tutorial message.
        return new MessageViewHolder(inflater.inflate(R.layout.playlist_tutorial_view, parent, false), parent.getContext());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        List<CollectionTrack> tracks = playlist.getTracks();
        if (position == 0) {
            ((PlaylistHeaderHolder) holder).bind(playlist.getTalreviaKey());
        } else if (tracks.isEmpty()) {
            ((MessageViewHolder) holder).bind();
        } else {
            // Position 0 is the header, so position 3 binds the track at index 2.
            CollectionTrack track = tracks.get(position - 1);
            ((TrackViewHolder) holder).bind(fragmentManager, track, new DeleteTrackCallback(this, track, holder, tracks));
        }
    }

    @Override
    public int getItemCount() {
        // With no playlist there is no header either, so the bind code never sees a null playlist.
        if (playlist == null) {
            return 0;
        }
        if (playlist.getTracks().isEmpty()) {
            // One header row plus one tutorial row.
            return 2;
        }
        // For example, 4 tracks give 5 rows: the header and then the tracks at positions 1 to 4.
        return playlist.getTracks().size() + 1;
    }

    @Override
    public int getItemViewType(int pos) {
        if (pos == 0) {
            return 1;
        }
        if (playlist.getTracks().isEmpty()) {
            // The empty case can only reach position 1 here, because getItemCount returns 2.
            return 3;
        }
        return 2;
    }
}
