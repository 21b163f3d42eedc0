/*
 * Holds typed references to the root and the child views of the collection_container layout, each
 * looked up once by id in the constructor. inflate creates the layout without attaching it, adds
 * it to the parent itself when asked, and then calls bind, which only wraps an already inflated
 * root. The layout's root must be a CollectionContainerView, or the constructor's cast throws
 * ClassCastException.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.mivevex.androix.collection.view.CollectionContainerView;
import com.mivevex.androix.widget.RoundedCornerImageView;

import com.mivevex.androix.R;

/**
 * View binding of R.layout.collection_container: its root and the views its screen uses.
 */
public final class CollectionContainerBinding {
  public final CollectionContainerView rootView;
  public final AppBarLayout appBarLayout;
  public final Toolbar toolbar;
  public final View headerContainer;
  public final RoundedCornerImageView avatarView;
  public final ImageView bannerView;
  public final ImageView bannerTouchView;
  public final View titleView;
  public final TextView nameView;
  public final TextView bioView;
  public final View locationRow;
  public final TextView locationView;
  public final View locationSeparator;
  public final TextView websiteView;
  public final View expandButton;
  public final View followersButton;
  public final View followersBadge;
  public final TabLayout tabLayout;
  public final ViewPager2 viewPager;
  public final View loadingView;

  public CollectionContainerBinding(View rootView) {
    // The cast fails with ClassCastException when the root is not a CollectionContainerView.
    this.rootView = (CollectionContainerView) rootView;
    // findViewById returns null for an id missing from the tree, and no field is checked, so such
    // a field would stay null.
    appBarLayout = rootView.findViewById(R.id.app_bar_layout);
    toolbar = rootView.findViewById(R.id.toolbar);
    headerContainer = rootView.findViewById(R.id.header_container);
    avatarView = rootView.findViewById(R.id.avatar_view);
    bannerView = rootView.findViewById(R.id.banner_view);
    bannerTouchView = rootView.findViewById(R.id.banner_touch_view);
    titleView = rootView.findViewById(R.id.title_view);
    nameView = rootView.findViewById(R.id.name_view);
    bioView = rootView.findViewById(R.id.bio_view);
    locationRow = rootView.findViewById(R.id.location_row);
    locationView = rootView.findViewById(R.id.location_view);
    locationSeparator = rootView.findViewById(R.id.location_separator);
    websiteView = rootView.findViewById(R.id.website_view);
    expandButton = rootView.findViewById(R.id.expand_button);
    followersButton = rootView.findViewById(R.id.followers_button);
    followersBadge = rootView.findViewById(R.id.followers_badge);
    tabLayout = rootView.findViewById(R.id.tab_layout);
    viewPager = rootView.findViewById(R.id.view_pager);
    loadingView = rootView.findViewById(R.id.loading_view);
  }

  public CollectionContainerView getRoot() {
    return rootView;
  }

  public static CollectionContainerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false still lets the parent supply layout params, and the returned
    // view stays the inflated root rather than the parent; with attachToParent true the parent
    // must not be null.
    View root = inflater.inflate(R.layout.collection_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Does no inflation: the view must already come from collection_container for the lookups to
   * find their ids.
   */
  public static CollectionContainerBinding bind(View rootView) {
    return new CollectionContainerBinding(rootView);
  }
}
