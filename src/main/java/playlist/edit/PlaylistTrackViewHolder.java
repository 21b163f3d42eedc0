/*
 * Binds a read-only track row in the playlist preview: art, title, an album line that hides when
 * empty, and a "by artist" line. trackId remembers the last bound track, so art is reloaded only
 * when the row shows a different one.
 */
package playlist.edit;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.widget.SmartArtView;
import com.mivevex.fanapp.collection.data.CollectionTrack;

import util.StringUtils;

public class PlaylistTrackViewHolder extends RecyclerView.ViewHolder {
  public final Context context;

  //views
  public final SmartArtView artView;
  public final TextView titleView;
  public final TextView albumView;
  public final TextView artistView;

  public String albumTitle;
  public Long trackId;

  public PlaylistTrackViewHolder(View itemView, Context context) {
    super(itemView);

    this.context = context;

    artView = itemView.findViewById(R.id.art);
    titleView = itemView.findViewById(R.id.title);
    albumView = itemView.findViewById(R.id.album);
    artistView = itemView.findViewById(R.id.artist);
  }

  public void bind(final CollectionTrack track) {
    // Skips rebinding art for the same track, which avoids a reload when a row is refreshed.
    if (trackId == null || trackId != track.getID()) {
      // Don't redraw art if binding the same item
      artView.bindCollectionArt(track.getArtID());
    }

    this.trackId = track.getID();

    titleView.setText(track.getTitle());

    // An empty album hides the line and clears any text left from a recycled row.
    if(StringUtils.isEmpty(albumTitle = track.getAlbumTitle())) {
      albumView.setVisibility(View.GONE);
      albumView.setText("");
    }
    else {
      albumView.setVisibility(View.VISIBLE);
      albumView.setText(albumTitle);
    }

    // The band name is placed into a localized format string.
    artistView.setText(String.format(context.getString(R.string.queue_by_artist_name), track.getBandName()));
  }
}
