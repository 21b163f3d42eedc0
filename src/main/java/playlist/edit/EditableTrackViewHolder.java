/*
 * Binds one track row of an editable playlist and lets the user reorder it by dragging. bind fills
 * in the title, an optional album line, the artist line, an accessibility description, the
 * private-track warning and the position number, and hooks up the remove button and the drag
 * handle. Touching the handle hands this holder to the shared ItemTouchHelper. applyDragScale and
 * resetScale give the row a lifted look during a drag and then restore it. trackId and albumTitle
 * keep the last bound values from one bind to the next.
 */
package playlist.edit;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.widget.SmartArtView;
import com.mivevex.fanapp.collection.data.CollectionTrack;

import java.util.Locale;

import util.StringUtils;
import androidx.fragment.app.FragmentManager;

public class EditableTrackViewHolder extends RecyclerView.ViewHolder {
  public final Context context;

  /**
   * Shared helper that performs the drag; handleTouch passes this holder to it.
   */
  public final ItemTouchHelper dragHelper;

  //views
  public final LinearLayout container;
  public final ImageView removeButton;
  public final TextView trackNumberView;
  public final SmartArtView artView;
  public final TextView titleView;
  public final TextView albumView;
  public final LinearLayout metadataContainer;
  public final TextView artistView;
  public final LinearLayout privateWarning;
  public final View dragHandle;

  /**
   * Last bound values; trackId stays null until the first bind and lets bind skip reloading art
   * when it gets the same track again.
   */
  public String albumTitle;
  public Long trackId;

  public EditableTrackViewHolder(View itemView, Context context, ItemTouchHelper dragHelper) {
    super(itemView);

    this.dragHelper = dragHelper;
    this.context = context;

    container = itemView.findViewById(R.id.container);
    removeButton = itemView.findViewById(R.id.remove);
    trackNumberView = itemView.findViewById(R.id.track_number);
    artView = itemView.findViewById(R.id.art);
    metadataContainer = itemView.findViewById(R.id.track_metadata_container);
    titleView = itemView.findViewById(R.id.title);
    albumView = itemView.findViewById(R.id.album);
    artistView = itemView.findViewById(R.id.artist);
    dragHandle = itemView.findViewById(R.id.drag);
    privateWarning = itemView.findViewById(R.id.private_warning);
  }

  /**
   * Touch handler for the drag handle. Pressing down starts the drag at once, with no long press,
   * and lifting calls performClick so click handling and accessibility still see a click.
   * Returning true consumes every event, moves included.
   */
  private boolean handleTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        dragHelper.startDrag(this);
        break;
      case MotionEvent.ACTION_UP:
        v.performClick();
        break;
    }

    return true;
  }

  /**
   * Undoes applyDragScale, returning the row to normal size and full opacity.
   */
  public void resetScale() {
    container.setScaleX(1.0f);
    container.setScaleY(1.0f);
    container.setAlpha(1.0f);
  }

  public void bind(FragmentManager parent, final CollectionTrack track, PlaylistEditAdapter.RemoveTrackClickListener removeClickListener, int trackPosition) {
    // Art is reloaded only when this holder shows a different track, so rebinding the same row
    // does not redraw it.
    if (trackId == null || trackId != track.getID()) {
      // Don't redraw art if binding the same item
      artView.bindCollectionArt(track.getArtID());
    }

    // Screen readers get one sentence built from the title, album and album artist instead of
    // reading the separate text views.
    metadataContainer.setContentDescription(String.format(context.getString(R.string.track_name_from_album_name_by_artist_name), track.getTitle(), track.getAlbumTitle(), track.getAlbumArtist()));

    this.trackId = track.getID();
    removeButton.setOnClickListener(removeClickListener);

    setTrackNumber(trackPosition);

    titleView.setText(track.getTitle());

    // The album title is stored in albumTitle while it is tested. An empty title hides the album
    // line and clears any text a recycled row still holds.
    if(StringUtils.isEmpty(albumTitle = track.getAlbumTitle())) {
      albumView.setVisibility(View.GONE);
      albumView.setText("");
    }
    else {
      albumView.setVisibility(View.VISIBLE);
      albumView.setText(albumTitle);
    }

    artistView.setText(String.format(context.getString(R.string.queue_by_artist_name), track.getBandName()));
    // The warning shows only for tracks that are not visible in public playlists.
    privateWarning.setVisibility(track.isVisibleInPublicPlaylists() ? View.GONE : View.VISIBLE);

    // Set again on every bind; only the handle, not the whole row, starts a drag.
    dragHandle.setOnTouchListener((v, e) -> handleTouch(v, e));
  }

  /**
   * Lifted look while dragging: 10% larger and 70% opaque.
   */
  public void applyDragScale() {
    container.setScaleX(1.1f);
    container.setScaleY(1.1f);
    container.setAlpha(0.7f);
  }

  /**
   * Locale.US keeps ASCII digits whatever the device language, so position 3 becomes "3.".
   */
  public void setTrackNumber(int trackPosition) {
    trackNumberView.setText(String.format(Locale.US,"%d.", trackPosition));
  }
}
