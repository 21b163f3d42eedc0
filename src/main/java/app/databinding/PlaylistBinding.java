/*
 * Resolves the playlist layout's toolbar background, its back, share-art, cancel-edit-art and
 * save-art buttons, the art title, header info and recycler view from one root at construction.
 * inflate and bind both return a new binding over that root. The fields are final and never change
 * afterwards.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;

/**
 * View binding of R.layout.playlist: its root and the views its screen uses.
 */
public final class PlaylistBinding {
  public final View rootView;
  public final View toolbarBackground;
  public final View backButton;
  public final View shareArtButton;
  public final View cancelEditArtButton;
  public final View saveArtButton;
  public final TextView artTitle;
  public final View headerInfo;
  public final RecyclerView recyclerView;

  /**
   * The three art buttons are separate fields found independently. The binding itself never shows,
   * hides or enables any of them, leaving their state to callers.
   */
  public PlaylistBinding(View rootView) {
    this.rootView = rootView;
    toolbarBackground = rootView.findViewById(R.id.toolbar_background);
    backButton = rootView.findViewById(R.id.back_button);
    shareArtButton = rootView.findViewById(R.id.share_art_button);
    cancelEditArtButton = rootView.findViewById(R.id.cancel_edit_art_button);
    saveArtButton = rootView.findViewById(R.id.save_art_button);
    artTitle = rootView.findViewById(R.id.art_title);
    headerInfo = rootView.findViewById(R.id.header_info);
    recyclerView = rootView.findViewById(R.id.recycler_view);
  }

  public View getRoot() {
    return rootView;
  }

  public static PlaylistBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but attach set to false gives the root layout params for that parent;
    // the explicit add happens only on the flag.
    View root = inflater.inflate(R.layout.playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PlaylistBinding bind(View rootView) {
    return new PlaylistBinding(rootView);
  }
}
