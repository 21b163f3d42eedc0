/*
 * Resolves the downloads_fragment views (app bar, PlayAllSortControls, content area and recycler)
 * from one root at construction. inflate creates the tree and bind wraps an existing one. Both
 * return a new binding, so two bindings over the same root hold the same views.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import com.mivevex.androix.collection.view.PlayAllSortControls;

import com.mivevex.androix.R;

/**
 * View binding of R.layout.downloads_fragment: its root and the views its screen uses.
 */
public final class DownloadsFragmentBinding {
  public final View rootView;
  public final AppBarLayout appBar;
  public final PlayAllSortControls controls;
  public final View content;
  public final RecyclerView recyclerView;

  public DownloadsFragmentBinding(View rootView) {
    this.rootView = rootView;
    appBar = rootView.findViewById(R.id.app_bar);
    // The assignment casts the result to PlayAllSortControls, so a view of another class under
    // this id fails here with a ClassCastException.
    controls = rootView.findViewById(R.id.controls);
    content = rootView.findViewById(R.id.content);
    recyclerView = rootView.findViewById(R.id.recycler_view);
  }

  public View getRoot() {
    return rootView;
  }

  public static DownloadsFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.downloads_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DownloadsFragmentBinding bind(View rootView) {
    return new DownloadsFragmentBinding(rootView);
  }
}
