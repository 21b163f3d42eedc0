/*
 * Wraps one curator_row view and resolves its profile container, image, name, subtitle, follow and
 * bio views up front. inflate builds the row and adds it to the parent only when asked. bind wraps
 * a row that is already inflated. Both hand off to the constructor.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.androix.R;

/**
 * View binding of R.layout.curator_row: its root and the views its screen uses.
 */
public final class CuratorRowBinding {
  public final View rootView;
  public final View profileContainer;
  public final ImageView fanImage;
  public final TextView displayName;
  public final TextView subtitle;
  public final TextView followButton;
  public final TextView bio;

  public CuratorRowBinding(View rootView) {
    this.rootView = rootView;
    profileContainer = rootView.findViewById(R.id.profile_container);
    fanImage = rootView.findViewById(R.id.fan_image);
    displayName = rootView.findViewById(R.id.display_name);
    subtitle = rootView.findViewById(R.id.subtitle);
    followButton = rootView.findViewById(R.id.follow_button);
    bio = rootView.findViewById(R.id.bio);
  }

  public View getRoot() {
    return rootView;
  }

  public static CuratorRowBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false gives the row layout params that match the parent's
    // type without adding it; the add is left to the flag below.
    View root = inflater.inflate(R.layout.curator_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static CuratorRowBinding bind(View rootView) {
    return new CuratorRowBinding(rootView);
  }
}
