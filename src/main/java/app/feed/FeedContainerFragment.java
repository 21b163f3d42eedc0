/*
 * Hosts a toolbar, a tab strip and a view pager of story groups, and keeps the tabs and pager in
 * step through paired listeners that are swapped out whenever the view is rebuilt. The inflated
 * view is kept in containerView and returned again by later onCreateView calls. onResume sets the
 * toolbar as action bar, builds or refreshes the FeedPagerAdapter through showFeedPages, then
 * registers with the app bar, the AppServices observable, FanApp.logger and EventBus; onPause
 * removes the same registrations. onRestoreState can park groups and a story token in
 * pendingGroups, queuedGroups and pendingToken until the pager is ready, and showFeedPages applies
 * and clears them.
 */
package app.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.account.AccountChangeEvent;
import app.account.LoggedInEvent;
import app.auth.LoginController;
import app.events.EventBus;
import app.events.ItemHolder;
import app.feed.events.AppBarExpandedEvent;
import app.feed3.LoadingIndicatorDecoration;
import press.PressStateTracker;
import login.LoginClickListener;
import app.navigation.AppGlobals;
import services.AppServices;
import app.stats.StatsController;
import app.ui.ActionListener;
import app.ui2.InsetsPaddingListener;
import app.ui2.TabViewPagerListener;
import util.StringUtils;
import touch.TouchPressListener;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.auth.model.AuthReferrer;
import com.mivevex.androix.cast.CastController;
import com.mivevex.androix.cast.CastMenuFragment;
import com.mivevex.androix.shared.EnvironmentLabelLayout;
import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.fanapp.home.data.FeedToken;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.Collection;
import java.util.Collections;
import java.util.Observable;
import java.util.Set;

import androidx.core.view.ViewCompat;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the tab pager of feed groups. It listens to the app bar, AppServices, FanApp.logger and
 * EventHub between onResume and onPause.
 */
public class FeedContainerFragment extends CastMenuFragment
  implements ActionListener, AppBarLayout.OnOffsetChangedListener, ItemHolder {
  /**
   * Kept so a rebuilt view can remove the listener the previous onCreateView attached;
   * onDestroyView sets it to null.
   */
  public TabLayout.TabLayoutOnPageChangeListener pageChangeListener;

  /**
   * Outlives the view: showFeedPages reattaches it to a new tab layout and pager instead of
   * building another one.
   */
  public FeedPagerAdapter feedPagerAdapter;

  /**
   * True until the first showFeedPages call, so loadDefault(false) runs at most on that first
   * pass.
   */
  public boolean firstLoad = true;

  /**
   * Groups for the next showFeedPages call, taken from AppServices' requested groups or else
   * queuedGroups; cleared once applied.
   */
  public Collection<StoryGroup> pendingGroups;

  /**
   * Set only by onRestoreState; it is the fallback for pendingGroups and is preferred over them
   * when pendingToken is set.
   */
  public Collection<StoryGroup> queuedGroups;

  /**
   * Story token to show within the groups; set only by onRestoreState when the pager is not ready
   * yet.
   */
  public FeedToken pendingToken;

  public View containerView;

  /**
   * Reused buffer for the theme lookup in onOffsetChanged, so each scroll callback avoids a new
   * allocation.
   */
  public final TypedValue typedValue = new TypedValue();

  public Toolbar toolbar;

  /**
   * Turns toolbar touches into press types; a TAP opens the admin screen, and onDestroyView resets
   * it.
   */
  public PressStateTracker<Toolbar> toolbarTouchHandler;

  /**
   * Removed from the tab layout before a replacement is added, for the same reason as
   * pageChangeListener.
   */
  private TabViewPagerListener tabSelectedListener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public AppGlobals.ActionBarVisibility getActionBarVisibility() {
    return AppGlobals.ActionBarVisibility.SHOW;
  }

  /**
   * AppBarLayout reports 0 when fully expanded and more negative offsets as it collapses. Expanded
   * means exactly 0; collapsed means the scrolled distance is at least one action bar height from
   * the theme. Example: with a 56px bar, -30 gives expanded false and collapsed false, while -56
   * gives collapsed true.
   */
  @Override
  public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
    AppServices.getInstance().setAppBarExpanded(verticalOffset == 0);

    // Fallback height for themes that do not define actionBarSize.
    int actionBarSizePx = (int) AppServices.display().dpToPx(30.0F);
    if (appBarLayout.getContext().getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
      actionBarSizePx = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
    }

    // AppServices and the adapter receive the same flag; the adapter is null until showFeedPages
    // creates it.
    if (Math.abs(verticalOffset) >= actionBarSizePx) {
      AppServices.getInstance().setAppBarCollapsed(true);
      if (feedPagerAdapter != null) {
        feedPagerAdapter.setCollapsed(true);
      }
    } else {
      AppServices.getInstance().setAppBarCollapsed(false);
      if (feedPagerAdapter != null) {
        feedPagerAdapter.setCollapsed(false);
      }
    }
  }

  /**
   * Inflates only when no view is kept. Each call replaces both the page change and tab-selected
   * listeners, so the pager and tab strip stay linked one-to-one even on a reused view.
   */
  @Override
  @SuppressLint("ClickableViewAccessibility")
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = containerView;
    if (view == null) {
      view = inflater.inflate(R.layout.feed_container_fragment, container, false);
    }

    TabLayout tabLayout = view.findViewById(R.id.tabs);

    ViewPager pager = view.findViewById(R.id.feed_viewpager);

    if (pageChangeListener != null) {
      // remove the listener left from a previous view
      pager.removeOnPageChangeListener(pageChangeListener);
    }

    pageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
    pager.addOnPageChangeListener(pageChangeListener);
    // ViewPager raises values below 1 to its default of one page on each side.
    pager.setOffscreenPageLimit(0);

    if (tabSelectedListener != null) {
      tabLayout.removeOnTabSelectedListener(tabSelectedListener);
    }
    tabSelectedListener = new TabViewPagerListener(tabLayout, pager);
    tabLayout.addOnTabSelectedListener(tabSelectedListener);

    toolbar = view.findViewById(R.id.toolbar);
    toolbarTouchHandler = new PressStateTracker<Toolbar>(toolbar);
    toolbarTouchHandler.setListener(new PressStateTracker.Listener<Toolbar>() {
      @Override
      public void onPress(Toolbar target, int type) {
        // Press types other than TAP are ignored.
        if (type == PressStateTracker.TAP) {
          FanApp.getInstance().openAdmin();
        }
      }
    });

    toolbar.setOnTouchListener(new TouchPressListener<Toolbar>(toolbarTouchHandler));

    // Shown only while logged out here; updateLoginButton later switches it as login state
    // changes.
    if (!LoginController.isLoggedIn()) {
      TextView loginButton = view.findViewById(R.id.login_button_left);
      loginButton.setVisibility(View.VISIBLE);
      loginButton.setOnClickListener(new LoginClickListener(AuthReferrer.FEED_ACTIONBAR_BUTTON));
    }

    containerView = view;

    // onResume calls requestApplyInsets, so this listener runs again each time the fragment
    // returns.
    ViewCompat.setOnApplyWindowInsetsListener(view, new InsetsPaddingListener((ViewGroup) view));
    containerView.requestLayout();

    return containerView;
  }

  /**
   * Does nothing without a view. It first sets up the adapter (create or reattach on a fresh
   * pager, refreshPages otherwise), then picks one thing to show in priority order: the default
   * feed if AppServices asks for it, then pending groups (at pendingToken when one is set), and
   * only on the first load the adapter's default content.
   */
  public final void showFeedPages() {
    View rootView = getView();
    if (rootView == null) {
      return;
    }

    Collection<StoryGroup> requestedGroups = AppServices.getInstance().getRequestedGroups();
    // Groups requested through AppServices win over groups queued by onRestoreState.
    pendingGroups = requestedGroups != null ? requestedGroups : queuedGroups;

    TabLayout tabLayout = rootView.findViewById(R.id.tabs);

    ViewPager pager = rootView.findViewById(R.id.feed_viewpager);
    // A kept adapter from a destroyed view must be attached to the new tab layout and pager before
    // it is set on the pager.
    if (!(pager.getAdapter() instanceof FeedPagerAdapter)) {
      if (feedPagerAdapter == null) {
        feedPagerAdapter = new FeedPagerAdapter(getActivity(), getChildFragmentManager(), tabLayout, pager);
      } else {
        feedPagerAdapter.attach(tabLayout, pager);
      }

      pager.setAdapter(feedPagerAdapter);
    } else {
      feedPagerAdapter.refreshPages();
    }

    if (AppServices.getInstance().shouldShowDefaultFeed(true)) {
      feedPagerAdapter.showGroups(Collections.singleton(StoryGroup.FEED));
    } else if (pendingGroups != null) {
      if (pendingToken != null) {
        // With a token, queuedGroups is used because onRestoreState sets that token together with
        // queuedGroups.
        Collection<StoryGroup> group = queuedGroups != null ? queuedGroups : pendingGroups;
        feedPagerAdapter.showGroupsAt(group, pendingToken);
      } else {
        feedPagerAdapter.showGroups(pendingGroups);
      }

      // Pending state is cleared once used, so the next onResume does not apply it again.
      pendingGroups = null;
      pendingToken = null;
      queuedGroups = null;
    } else if (firstLoad) {
      feedPagerAdapter.loadDefault(false);
    }

    firstLoad = false;
  }

  /**
   * Clears the shared LoadingIndicatorDecoration instance that FeedFragment uses as its recycled
   * view pool. It then removes every child of containerView's parent, including containerView, so
   * the kept view can be added to a new parent by the next onCreateView.
   */
  @SuppressLint("ClickableViewAccessibility")
  @Override
  public void onDestroyView() {
    BCLog.uiLog.debug();

    LoadingIndicatorDecoration.clearInstance();

    super.onDestroyView();

    View view = containerView;
    if (view != null) {
      ViewGroup parentView = (ViewGroup) view.getParent();
      if (parentView != null) {
        parentView.removeAllViews();
      }
    }

    // Relies on onCreateView having set toolbar and toolbarTouchHandler.
    toolbar.setOnTouchListener(null);
    toolbarTouchHandler.reset();

    if (view != null && pageChangeListener != null) {
      ViewPager pager = view.findViewById(R.id.feed_viewpager);
      pager.removeOnPageChangeListener(pageChangeListener);
    }
    pageChangeListener = null;
  }

  /**
   * Undoes each registration made in onResume; when there is no view, nothing is removed.
   */
  @Override
  public void onPause() {
    BCLog.uiLog.debug();

    super.onPause();

    View rootView = getView();
    if (rootView != null) {
      AppBarLayout appBar = rootView.findViewById(R.id.appbar);

      // unregister listeners
      appBar.removeOnOffsetChangedListener(this);
      AppServices.getInstance().observable.deleteObserver(this);
      FanApp.logger.deleteObserver(this);
      EventBus.getInstance().unregister(this);
    }
  }

  /**
   * Each argument type is checked on its own. App bar events move the bar without animation,
   * account and login events refresh the login button and options menu, and cast state is passed
   * to CastMenuFragment.
   */
  @Override
  public void update(Observable o, Object arg) {
    if (arg instanceof AppBarExpandedEvent) {
      View rootView = getView();
      if (rootView != null) {
        AppBarLayout appBar = rootView.findViewById(R.id.appbar);

        AppBarExpandedEvent event = (AppBarExpandedEvent) arg;
        appBar.setExpanded(event.isExpanded(), false);
      }
    }

    if (arg instanceof AccountChangeEvent || arg instanceof LoggedInEvent) {
      updateLoginButton();
      Activity activity = getActivity();
      if (activity != null) {
        activity.invalidateOptionsMenu();
      }
    }

    if (arg instanceof CastController.CastState) {
      super.update(o, arg);
    }
  }

  /**
   * Reads containerView rather than getView, so it returns early only before the first
   * onCreateView; it toggles between VISIBLE and GONE based on the current login state.
   */
  public final void updateLoginButton() {
    View rootView = containerView;
    if (rootView == null) {
      return;
    }
    TextView loginButton = rootView.findViewById(R.id.login_button_left);
    if (LoginController.isLoggedIn()) {
      loginButton.setVisibility(View.GONE);
    } else {
      loginButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Pages are shown before observers and the event bus are registered, so incoming events find the
   * adapter already built. Nothing is registered when the activity or view is missing.
   */
  @Override
  public void onResume() {
    BCLog.uiLog.debug();

    super.onResume();

    AppCompatActivity activity = (AppCompatActivity) getActivity();
    View view = getView();
    if (activity != null && view != null) {
      activity.setSupportActionBar(view.findViewById(R.id.toolbar));

      ViewCompat.requestApplyInsets(view);

      showFeedPages();

      AppBarLayout appBar = view.findViewById(R.id.appbar);

      appBar.addOnOffsetChangedListener(this);

      AppServices.getInstance().observable.addObserver(this);
      FanApp.logger.addObserver(this);

      updateLoginButton();

      EventBus.getInstance().register(this);

      getBaseActivity().stopTrackingReferrer();

      if (LoginController.isLoggedIn()) {
        // The view event is recorded only for logged-in users.
        StatsController.getInstance().recordEvent("feed_full_view");
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.cast_menu_home, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * Enables this fragment's options menu and rebuilds the menu. It also initializes AppServices
   * once if nothing has done so yet.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    BCLog.uiLog.debug();

    super.onActivityCreated(savedInstanceState);

    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity == null) {
      return;
    }

    setHasOptionsMenu(true);

    activity.invalidateOptionsMenu();

    if (!AppServices.getInstance().isInitialized()) {
      AppServices.getInstance().initialize();
    }
  }

  /**
   * Acts only when saved state asks for now-playing and the current track came from the feed. It
   * shows that track's tab, at its story token when the token parses. It returns early when there
   * is no tab or the token is empty. Before resume or before the adapter exists, it stores the
   * request for showFeedPages.
   */
  @Override
  public void onRestoreState(Bundle savedInstanceState) {
    super.onRestoreState(savedInstanceState);

    if (savedInstanceState.getBoolean("com.mivevex.androix.root.RootActivity.SHOW_NOW_PLAYING")) {
      TrackInfo info = PlayerController.getInstance().getCurrentTrack();
      if (info == null || !info.isFeed()) {
        return;
      }

      FeedController.FeedTab feedTab = info.getFeedMetadata().getFeedTab();
      String token = info.getFeedMetadata().getStoryToken();
      if (feedTab == null || StringUtils.isEmpty(token)) {
        return;
      }

      // A null parse result leads to showing the groups without a token, both here and in
      // showFeedPages.
      FeedToken feedToken = FeedToken.parse(token);
      Set<StoryGroup> groups = Collections.singleton(StoryGroup.fromFeedTab(feedTab));

      if (!isResumed() || feedPagerAdapter == null) {
        // shown once the pages are set up
        pendingGroups = groups;
        pendingToken = feedToken;
        queuedGroups = groups;
        return;
      }

      if (feedToken != null) {
        feedPagerAdapter.showGroupsAt(groups, feedToken);
      } else {
        feedPagerAdapter.showGroups(groups);
      }
    }
  }

  /**
   * Moves the pager to the index chosen by the bus with a smooth scroll, but only when tryAcquire
   * for "feed_page_change" succeeds and the pager has an adapter.
   */
  @Override
  public void onEvent(EventBus eventHub) {
    View rootView = getView();
    if (rootView == null) {
      return;
    }

    ViewPager viewPager = rootView.findViewById(R.id.feed_viewpager);

    PagerAdapter adapter = viewPager.getAdapter();
    if (adapter == null) {
      return;
    }

    if (eventHub.tryAcquire("feed_page_change", 1000)) {
      viewPager.setCurrentItem(eventHub.nextIndex(adapter.getCount()), true);
    }
  }

  /**
   * Ignored until showFeedPages has created the adapter.
   */
  @Override
  public void onViewReady(EnvironmentLabelLayout labelLayout, View content) {
    if (feedPagerAdapter == null) {
      return;
    }

    feedPagerAdapter.loadDefault(true);
  }
}
