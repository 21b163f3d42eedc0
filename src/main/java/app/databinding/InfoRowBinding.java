/*
 * Wraps the info_row layout. It holds playlist art in a SmartArtView with a play button, the
 * title, owner image and name, the description and its container, the art, info and track-action
 * containers, and a summary text. All twelve views are fetched once in the constructor; inflate
 * and bind supply the root.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.androix.widget.SmartArtView;

import com.mivevex.androix.R;

/**
 * View binding of R.layout.info_row: its root and the views its screen uses.
 */
public final class InfoRowBinding {
  public final View rootView;
  public final SmartArtView playlistArt;
  public final View playButton;
  public final TextView title;
  public final View ownerContainer;
  public final ImageView ownerImage;
  public final TextView ownerName;
  public final TextView description;
  public final View descriptionContainer;
  public final View artContainer;
  public final View infoContainer;
  public final View trackActions;
  public final TextView summary;

  /**
   * Every lookup starts from rootView, never from a container field. Each result depends only on
   * its id being somewhere in the tree, so a null container does not stop its named children from
   * being found.
   */
  public InfoRowBinding(View rootView) {
    this.rootView = rootView;
    playlistArt = rootView.findViewById(R.id.playlist_art);
    playButton = rootView.findViewById(R.id.play_button);
    title = rootView.findViewById(R.id.title);
    ownerContainer = rootView.findViewById(R.id.owner_container);
    ownerImage = rootView.findViewById(R.id.owner_image);
    ownerName = rootView.findViewById(R.id.owner_name);
    description = rootView.findViewById(R.id.description);
    descriptionContainer = rootView.findViewById(R.id.description_container);
    artContainer = rootView.findViewById(R.id.art_container);
    infoContainer = rootView.findViewById(R.id.info_container);
    trackActions = rootView.findViewById(R.id.track_actions);
    summary = rootView.findViewById(R.id.summary);
  }

  public View getRoot() {
    return rootView;
  }

  public static InfoRowBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // parent is used here only for layout params; whether the row joins parent is decided by the
    // flag below.
    View root = inflater.inflate(R.layout.info_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static InfoRowBinding bind(View rootView) {
    return new InfoRowBinding(rootView);
  }
}
