/*
 * Adapter for the playlist edit screen with fixed rows: art at position 0, title at 1, description
 * or add-description at 2, summary at 3, and tracks from 4 onward, so track k sits at position k +
 * 4. Title, track order and track removals are written straight into the shared Playlist object
 * and also reported to editListener. Changes that affect the art or summary rows trigger
 * notifyItemChanged on positions 0 and 3. Image upload state is held in imagePending and shown by
 * the art row.
 */
package playlist.edit;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import util.StringUtils;

import com.mivevex.androix.R;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.playlist.data.Playlist;

import addtoplaylist.PlaylistActionListener;

import java.util.Collections;
import java.util.List;

public class PlaylistEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final FragmentManager fragmentManager;
    public final Playlist playlist;
    public final View.OnClickListener artClickListener;
    public final PlaylistActionListener editListener;
    public final ItemTouchHelper touchHelper;
    /**
     * One watcher is shared by every TitleViewHolder; TitleViewHolder detaches it while setting
     * text so that binding does not count as an edit.
     */
    public final TextWatcher titleWatcher;
    public boolean imagePending = false;

    public PlaylistEditAdapter(FragmentManager fragmentManager, Playlist playlist, View.OnClickListener artClickListener, PlaylistActionListener editListener, ItemTouchHelper touchHelper) {
        this.fragmentManager = fragmentManager;
        this.playlist = playlist;
        this.artClickListener = artClickListener;
        this.touchHelper = touchHelper;
        this.editListener = editListener;
        titleWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Fires on each keystroke, so the listener and the playlist title stay in step
                // with the field.
                String newTitle = charSequence.toString();
                editListener.onTitleChanged(newTitle);
                playlist.setTitle(newTitle);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return FIRST;
        } else if (position == 1) {
            return TITLE;
        } else if (position == 2) {
            return StringUtils.isEmpty(playlist.getDescription()) ? ADD_DESCRIPTION : DESCRIPTION;
        } else if (position == 3) {
            return DURATION;
        } else {
            return TRACK;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        if (i == 0) {
            ((PlaylistArtViewHolder) viewHolder).bind(playlist, imagePending, artClickListener);
        } else if (i == 1) {
            ((TitleViewHolder) viewHolder).bindTitle(playlist.getTitle());
        } else if (i == 2) {
            // The add-description row has nothing to bind; it is used when the description is
            // empty.
            if (!StringUtils.isEmpty(playlist.getDescription())) {
                ((PlaylistDescriptionViewHolder) viewHolder).setDescription(playlist.getDescription());
            }
        } else if (i == 3) {
            ((PlaylistDurationViewHolder)viewHolder).bind(getTracks());
        } else {
            // Adapter position minus 4 gives the track index; i - 3 is passed as the 1-based
            // place, so position 4 gives track 0 and number 1.
            CollectionTrack track = getTracks().get(i - 4);
            ((EditableTrackViewHolder) viewHolder).bind(fragmentManager, track, new RemoveTrackClickListener(track), i - 3);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        if (viewType == FIRST) {
            return new PlaylistArtViewHolder(inflater.inflate(R.layout.playlist_edit_art_view, viewGroup, false));
        } else if (viewType == TITLE) {
            return new TitleViewHolder(inflater.inflate(R.layout.playlist_edit_title_view, viewGroup, false), titleWatcher);
        } else if (viewType == DESCRIPTION || viewType == ADD_DESCRIPTION) {
            // The add row is used when the description is empty, the edit row otherwise. Each
            // has its own view type, so a changed description gets a new holder.
            if (viewType == ADD_DESCRIPTION) {
                return new AddDescriptionViewHolder(inflater.inflate(R.layout.playlist_add_description_view, viewGroup, false), editListener, fragmentManager);
            } else {
                return new PlaylistDescriptionViewHolder(inflater.inflate(R.layout.playlist_edit_description_view, viewGroup, false), editListener, fragmentManager, playlist.getDescription());
            }
        } else if (viewType == DURATION) {
            return new PlaylistDurationViewHolder(inflater.inflate(R.layout.playlist_edit_duration_view, viewGroup, false), viewGroup.getContext());
        } else {
            return new EditableTrackViewHolder(inflater.inflate(R.layout.playlist_edit_track_view, viewGroup, false), viewGroup.getContext(), touchHelper);
        }
    }

    public List<CollectionTrack> getTracks() {
        return playlist.getTracks();
    }

    /**
     * Takes adapter positions and exchanges the two tracks; for example, positions 5 and 6 swap
     * tracks 1 and 2.
     */
    public void moveTrack(int fromPosition, int toPosition) {
        List<CollectionTrack> tracks = playlist.getTracks();
        List<Long> oldArtIds = playlist.getTrackArtIDs();

        Collections.swap(tracks, fromPosition - 4, toPosition - 4);
        List<Long> newArtIds = playlist.getTrackArtIDs();
        notifyItemMoved(fromPosition, toPosition);
        // The art row is refreshed only when the order of track art ids differs after the swap.
        if (!oldArtIds.equals(newArtIds)) {
            notifyItemChanged(0);
        }
        editListener.onTracksChanged(tracks);
    }

    public class RemoveTrackClickListener implements View.OnClickListener {
        public final CollectionTrack track;

        public RemoveTrackClickListener(CollectionTrack track) {
            this.track = track;
        }

        @Override
        public void onClick(View v) {
            List<CollectionTrack> tracks = PlaylistEditAdapter.this.getTracks();
            // The index is read before removal so that the removed row's position, index + 4, can
            // be reported; rows 0 and 3 follow because the art and summary depend on the tracks.
            int index = PlaylistEditAdapter.this.getTracks().indexOf(track);
            tracks.remove(track);
            PlaylistEditAdapter.this.notifyItemRemoved(index + 4);
            PlaylistEditAdapter.this.notifyItemChanged(0);
            PlaylistEditAdapter.this.notifyItemChanged(3);
            PlaylistEditAdapter.this.editListener.onTracksChanged(tracks);
        }
    }

    public void setImagePending(boolean pending) {
        // Only a real change triggers a refresh of the art row.
        if (imagePending != pending) {
            imagePending = pending;
            notifyItemChanged(0);
        }
    }

    /**
     * Clears the pending flag and stores the new image together, so a single refresh of row 0
     * shows the result.
     */
    public void onImageUploaded(Long imgId, String imgUrl) {
        imagePending = false;
        playlist.setUserImageID(imgId, imgUrl);
        notifyItemChanged(0);
    }

    /**
     * The view type ids only need to differ from one another; ADD_DESCRIPTION and DESCRIPTION are
     * kept separate so the description row gets the right holder.
     */
    private static final int FIRST = 1;
    private static final int TITLE = 2;
    private static final int DESCRIPTION = 3;
    private static final int DURATION = 4;
    private static final int TRACK = 5;
    private static final int ADD_DESCRIPTION = 6;

    @Override
    public int getItemCount() {
        // Four fixed rows plus one per track, so an empty playlist still has 4 rows.
        return getTracks().size() + 4;
    }
}
