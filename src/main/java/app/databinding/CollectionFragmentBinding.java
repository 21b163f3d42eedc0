/*
 * Inflates or wraps the collection_fragment layout and looks up its app bar, header, swipe-refresh
 * and recycler views once, so callers read them as fields instead of repeating lookups. inflate
 * and bind both end in the constructor, which does every lookup.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.appbar.AppBarLayout;

import com.mivevex.androix.R;

/**
 * View binding of R.layout.collection_fragment: its root and the views its screen uses.
 */
public final class CollectionFragmentBinding {
  public final View rootView;
  public final AppBarLayout appBar;
  public final View header;
  public final SwipeRefreshLayout swipeRefresh;
  public final RecyclerView recyclerView;

  /**
   * Each field is fixed here by a findViewById search under rootView. A missing id leaves its
   * field null, and views added to the tree later are never picked up.
   */
  public CollectionFragmentBinding(View rootView) {
    this.rootView = rootView;
    appBar = rootView.findViewById(R.id.app_bar);
    header = rootView.findViewById(R.id.header);
    swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
    recyclerView = rootView.findViewById(R.id.recycler_view);
  }

  public View getRoot() {
    return rootView;
  }

  public static CollectionFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.collection_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static CollectionFragmentBinding bind(View rootView) {
    return new CollectionFragmentBinding(rootView);
  }
}
