/*
 * Resolves the fragment_playlist header, back button, title, open button and recycler view from
 * one root, once, at construction. inflate produces a fresh tree and adds it to parent only when
 * asked, while bind wraps a tree the caller already holds.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;

/**
 * View binding of R.layout.fragment_playlist: its root and the views its screen uses.
 */
public final class FragmentPlaylistBinding {
  public final View rootView;
  public final View headerView;
  public final View backButton;
  public final TextView titleView;
  public final View openButton;
  public final RecyclerView recyclerView;

  public FragmentPlaylistBinding(View rootView) {
    this.rootView = rootView;
    headerView = rootView.findViewById(R.id.header_view);
    backButton = rootView.findViewById(R.id.back_button);
    titleView = rootView.findViewById(R.id.title_view);
    openButton = rootView.findViewById(R.id.open_button);
    recyclerView = rootView.findViewById(R.id.recycler_view);
  }

  public View getRoot() {
    return rootView;
  }

  public static FragmentPlaylistBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * bind does no inflation and no checks of its own; it just calls the constructor, so rootView
   * must already be an inflated fragment_playlist root for the lookups to find anything.
   */
  public static FragmentPlaylistBinding bind(View rootView) {
    return new FragmentPlaylistBinding(rootView);
  }
}
