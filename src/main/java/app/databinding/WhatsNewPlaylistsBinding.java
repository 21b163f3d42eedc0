/*
 * Exposes the whats_new_playlists description text, go button and cancel button, all found from
 * the root when the binding is built through inflate or bind.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mivevex.androix.R;

/**
 * View binding of R.layout.whats_new_playlists: its root and the views its screen uses.
 */
public final class WhatsNewPlaylistsBinding {
  public final View rootView;
  public final TextView descriptionText;
  /**
   * goButton is typed Button while cancelButton is only a TextView. Each view under those ids must
   * match its field's class, or the assignment throws.
   */
  public final Button goButton;
  public final TextView cancelButton;

  public WhatsNewPlaylistsBinding(View rootView) {
    this.rootView = rootView;
    descriptionText = rootView.findViewById(R.id.description_text);
    goButton = rootView.findViewById(R.id.go_button);
    cancelButton = rootView.findViewById(R.id.cancel_button);
  }

  public View getRoot() {
    return rootView;
  }

  public static WhatsNewPlaylistsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.whats_new_playlists, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static WhatsNewPlaylistsBinding bind(View rootView) {
    return new WhatsNewPlaylistsBinding(rootView);
  }
}
