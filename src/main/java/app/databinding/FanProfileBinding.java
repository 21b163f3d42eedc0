/*
 * Binds the fan_profile layout, which has a collapsing app bar with its toolbar and banner images,
 * and a profile details block (photo, names, follow buttons, location, genre, website, bio,
 * follower counts). It also has a tab layout with its ViewPager and a nested LoadingState for the
 * included loading layout. The constructor performs every lookup from the root once; inflate and
 * bind only decide where that root comes from. LoadingState is built last from its own root, so
 * its lookups search only inside the included layout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.mivevex.androix.widget.FollowButton;

import com.mivevex.androix.R;

/**
 * View binding of R.layout.fan_profile: its root and the views its screen uses.
 */
public final class FanProfileBinding {
  public final View rootView;
  public final AppBarLayout appBar;
  public final CollapsingToolbarLayout collapsingToolbar;
  public final Toolbar toolbar;
  /**
   * There are two FollowButton fields: this one under toolbar_follow_button and followButton under
   * follow_button. Each is found on its own, so either is null if its id is absent.
   */
  public final FollowButton toolbarFollowButton;
  public final ImageView bannerBackdrop;
  public final ImageView bannerImage;
  public final View profileDetails;
  public final View detailsLayout;
  public final View titleContainer;
  public final ImageView fanPhoto;
  public final TextView fanName;
  public final TextView compactFanName;
  public final View ownProfileLabel;
  public final View ownProfileBadge;
  public final FollowButton followButton;
  public final View locationRow;
  public final TextView locationText;
  public final View genreRow;
  public final TextView genreText;
  public final TextView websiteLink;
  public final TextView itemsInCommonText;
  public final View bioLayout;
  public final TextView bioText;
  public final TextView followersText;
  public final TextView followingText;
  public final View contentLayout;
  public final TabLayout tabLayout;
  public final ViewPager viewPager;
  public final LoadingState loadingState;

  public FanProfileBinding(View rootView) {
    this.rootView = rootView;
    appBar = rootView.findViewById(R.id.app_bar);
    collapsingToolbar = rootView.findViewById(R.id.collapsing_toolbar);
    toolbar = rootView.findViewById(R.id.toolbar);
    toolbarFollowButton = rootView.findViewById(R.id.toolbar_follow_button);
    bannerBackdrop = rootView.findViewById(R.id.banner_backdrop);
    bannerImage = rootView.findViewById(R.id.banner_image);
    profileDetails = rootView.findViewById(R.id.profile_details);
    detailsLayout = rootView.findViewById(R.id.details_layout);
    titleContainer = rootView.findViewById(R.id.title_container);
    fanPhoto = rootView.findViewById(R.id.fan_photo);
    fanName = rootView.findViewById(R.id.fan_name);
    compactFanName = rootView.findViewById(R.id.compact_fan_name);
    ownProfileLabel = rootView.findViewById(R.id.own_profile_label);
    ownProfileBadge = rootView.findViewById(R.id.own_profile_badge);
    followButton = rootView.findViewById(R.id.follow_button);
    locationRow = rootView.findViewById(R.id.location_row);
    locationText = rootView.findViewById(R.id.location_text);
    genreRow = rootView.findViewById(R.id.genre_row);
    genreText = rootView.findViewById(R.id.genre_text);
    websiteLink = rootView.findViewById(R.id.website_link);
    itemsInCommonText = rootView.findViewById(R.id.items_in_common_text);
    bioLayout = rootView.findViewById(R.id.bio_layout);
    bioText = rootView.findViewById(R.id.bio_text);
    followersText = rootView.findViewById(R.id.followers_text);
    followingText = rootView.findViewById(R.id.following_text);
    contentLayout = rootView.findViewById(R.id.content_layout);
    tabLayout = rootView.findViewById(R.id.tab_layout);
    viewPager = rootView.findViewById(R.id.view_pager);
    // The view under loading_state is passed straight into LoadingState, whose constructor calls
    // findViewById on it. A missing loading_state therefore fails here with an exception rather
    // than leaving a null field.
    loadingState = new LoadingState(rootView.findViewById(R.id.loading_state));
  }

  public View getRoot() {
    return rootView;
  }

  /**
   * The root is inflated unattached with parent supplied, which gives it layout params for that
   * parent. It is added only when attachToParent is true, and parent must then be non-null.
   */
  public static FanProfileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fan_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FanProfileBinding bind(View rootView) {
    return new FanProfileBinding(rootView);
  }

  /**
   * The included R.layout.fan_profile_loading_state.
   */
  public static final class LoadingState {
    /**
     * Root of the included loading layout, separate from the outer rootView.
     */
    public final View rootView;
    public final View placeholder;
    public final Toolbar placeholderToolbar;
    public final View progressOverlay;
    public final View offlineMessage;

    /**
     * Searching from the included root keeps ids such as offline_message scoped to the loading
     * layout, so a view with the same id elsewhere in fan_profile is not picked up.
     */
    public LoadingState(View rootView) {
      this.rootView = rootView;
      placeholder = rootView.findViewById(R.id.placeholder);
      placeholderToolbar = rootView.findViewById(R.id.placeholder_toolbar);
      progressOverlay = rootView.findViewById(R.id.progress_overlay);
      offlineMessage = rootView.findViewById(R.id.offline_message);
    }
  }
}
