/*
 * Shows a paged list of playlists: each row displays art, a title and a track-count summary, and a
 * tap opens the playlist by its ID. Entries are appended with addPlaylists, and binding the final
 * row passes the last entry's token to the weakly held PagingListener so the host can fetch the
 * next page. The attached RecyclerView is also tracked weakly and cleared on detach.
 */
package app.fan.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.widget.SmartArtView;
import com.mivevex.fanapp.playlist.data.PlaylistEntry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import services.AppServices;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistHolder> {

    /**
     * Receives the token of the last loaded entry when more rows are wanted.
     */
    public interface PagingListener {
        void onTokenReady(String token);
    }

    /**
     * Weak so the adapter does not keep the listener alive; once it is collected, page requests
     * are dropped.
     */
    public final WeakReference<PagingListener> listenerRef;
    public final List<PlaylistEntry> playlists = new ArrayList<>();

    /**
     * Starts empty and refers to the RecyclerView only between attach and detach.
     */
    public WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    public static void openPlaylist(PlaylistEntry playlist, View view)
    {
        FanApp.getInstance().openUnownedPlaylist(playlist.getID());
    }

    public PlaylistAdapter(PagingListener listener)
    {
        this.listenerRef = new WeakReference<>(listener);
    }

   @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerRef.clear();
    }

    /**
     * Only appends; it sends no change notification itself, while getItemCount reflects the new
     * size at once.
     */
    public void addPlaylists(List<PlaylistEntry> playlists)
    {
        this.playlists.addAll(playlists);
    }

    public final void requestNextPage()
    {
        // Expects at least one entry: on an empty list the index is -1 and get throws.
        PlaylistEntry lastPlaylist = playlists.get(playlists.size() - 1);
        PagingListener listener = listenerRef.get();
        if (listener != null) {
            listener.onTokenReady(lastPlaylist.getToken());
        }
    }

    @NonNull
    @Override
    public PlaylistHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new PlaylistHolder(inflater.inflate(R.layout.fan_profile_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PlaylistHolder holder, int position)
    {
        PlaylistEntry playlist = playlists.get(position);
        holder.bind(playlist);
        // The listener is set on each bind so a recycled row opens the playlist now at its
        // position.
        holder.itemView.setOnClickListener(view -> openPlaylist(playlist, view));
        // binding the last row asks for the next page
        if (position == playlists.size() - 1) {
            // With 20 entries, binding position 19 sends the token of entry 19.
            requestNextPage();
        }
    }

    public static class PlaylistHolder extends RecyclerView.ViewHolder {

        public SmartArtView artView;
        public TextView titleView;
        public TextView durationView;

        public PlaylistHolder(View itemView) {
            super(itemView);
            artView = itemView.findViewById(R.id.art);
            titleView = itemView.findViewById(R.id.title);
            durationView = itemView.findViewById(R.id.duration);
        }

        public void bind(PlaylistEntry playlist) {
            // A user image takes precedence; otherwise the playlist's art IDs are handed to the
            // art view.
            if (playlist.getUserImageID() != null) {
                artView.bindUserImage(playlist.getUserImageID());
            } else {
                artView.setArtIds(playlist.getArtIDs());
            }

            titleView.setText(playlist.getTitle());
            // Track count and duration are formatted into one line by the shared display
            // utilities.
            durationView.setText(AppServices.getDisplayUtils().formatTrackSummary(itemView.getContext(), playlist.getTrackCount(), playlist.getDuration(), true));
        }
    }

    @Override
    public int getItemCount()
    {
        // Counts only loaded entries; there is no separate loading row.
        return playlists.size();
    }
}
