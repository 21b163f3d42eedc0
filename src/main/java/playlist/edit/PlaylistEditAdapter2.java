/*
 * Feeds a RecyclerView that edits a playlist's title and previews its contents. With tracks, the
 * rows are the art, the title field, a duration summary and then one row per track. With no tracks
 * there is only the title field. getItemViewType, onCreateViewHolder and onBindViewHolder must
 * agree on this layout, because binding casts each holder to the class its position implies. Title
 * edits reach the PlaylistActionListener through one shared TextWatcher.
 */
package playlist.edit;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import addtoplaylist.PlaylistActionListener;

import com.mivevex.androix.R;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.playlist.data.Playlist;

public class PlaylistEditAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  public final Playlist playlist;
  /**
   * Created once and handed to every title holder, so each keystroke reports the full current
   * title.
   */
  public final TextWatcher textWatcher;

  public PlaylistEditAdapter2(Playlist playlist, PlaylistActionListener listener) {
    this.playlist = playlist;
    this.textWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Sends the whole text, not only the changed range.
        listener.onTitleChanged(s.toString());
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    };
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    // Positions 0 to 2 are fixed rows and tracks start at position 3.
    if (hasTracks()) {
      if (position == 0) {
        ((PlaylistArtViewHolder2) holder).bind(playlist);
      }
      else if (position == 1) {
        ((PlaylistTitleViewHolder) holder).bind(playlist.getTitle());
      }
      else if (position == 2) {
        ((PlaylistDurationViewHolder2) holder).bind(playlist.getTracks());
      }
      else {
        // Position 3 maps to the first track; with two tracks, position 4 is index 1.
        CollectionTrack track = playlist.getTracks().get(position - 3);
        ((PlaylistTrackViewHolder) holder).bind(track);
      }
    }
    else {
      ((PlaylistTitleViewHolder) holder).bind(playlist.getTitle());
    }
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View v;
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());

    // View type numbers come from getItemViewType: 1 is art, 2 is title, 3 is duration and 4 is a
    // track.
    switch (viewType) {
      case 1:
        v = inflater.inflate(R.layout.playlist_new_art_view, parent, false);
        return new PlaylistArtViewHolder2(v);
      case 4:
        v = inflater.inflate(R.layout.playlist_new_track_view, parent, false);
        return new PlaylistTrackViewHolder(v, parent.getContext());
      case 2:
        v = inflater.inflate(R.layout.playlist_new_view, parent, false);
        // hasTracks is read at this point and stays fixed for the life of the holder as its
        // canEditPlaylist flag.
        return new PlaylistTitleViewHolder(v, parent.getContext(), textWatcher, hasTracks());
      case 3:
        v = inflater.inflate(R.layout.playlist_new_duration_view, parent, false);
        return new PlaylistDurationViewHolder2(v, parent.getContext());
    }

    // Any other view type falls back to a track row.
    v = inflater.inflate(R.layout.playlist_new_track_view, parent, false);
    return new PlaylistTrackViewHolder(v, parent.getContext());
  }

  public final boolean hasTracks() {
    return playlist.getTracks().size() > 0;
  }

  @Override
  public int getItemCount() {
    // Two tracks give 3 + 2 = 5 rows.
    if (hasTracks()) {
      // art, title field, duration and one row per track
      return 3 + playlist.getTracks().size();
    }

    // Only render the title field
    return 1;
  }

  @Override
  public int getItemViewType(int position) {
    if (hasTracks()) {
      if (position == 0) return 1; // art
      if (position == 1) return 2; // title field
      if (position == 2) return 3; // duration view

      // Otherwise render tracks
      return 4;
    } else {
      // If no tracks were added to the playlist, render only the editable title field
      return 2;
    }
  }
}
