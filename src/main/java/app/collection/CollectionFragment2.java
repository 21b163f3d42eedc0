/*
 * Hosts a three-page ViewPager2 (collection items, playlists and downloads) under a TabLayout, and
 * offers static helpers that size the collection grid and precache artwork for its first rows.
 * setupTabs builds the tabs, installs the pager adapter and a TabLayoutMediator, then picks a
 * starting tab from the arguments, the saved state or a one-shot preference; onCreateView then
 * makes the same choice again. The mediator is attached in onResume and detached in onPause. The
 * selected position is written to preferences on pause and on save, so a later fresh creation can
 * reopen that tab.
 */
package app.collection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.Imager;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.sync.data.CollectionHead;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.tabs.TabLayout;

import app.navigation.AppGlobals;
import app.ui.BaseScreen;
import app.util.DeviceUtils;
import services.AppServices;

import java.util.ArrayList;
import java.util.List;
import com.google.android.material.tabs.TabLayoutMediator;

public class CollectionFragment2 extends BaseScreen {

  /**
   * These indices follow the order in which setupTabs adds tabs and pages; NO_TAB means keep the
   * default selection.
   */
  public static final Integer TAB_ALBUMS_AND_TRACKS = 0;
  public static final Integer TAB_PLAYLISTS = 1;
  public static final Integer TAB_DOWNLOADS = 2;

  public static final Integer NO_TAB = -1;

  /**
   * Assigned in setupTabs (only when a context exists) and again in onCreateView; onPause and
   * onSaveInstanceState write through it.
   */
  public SharedPreferences prefs;

  public ViewPager2 viewPager;
  public TabLayout tabLayout;
  public TabLayout.Tab albumsTab;
  public TabLayout.Tab playlistsTab;
  public TabLayout.Tab downloadsTab;

  // change listener is attached and detached when we drop in and out of focus
  public TabLayoutMediator tabMediator;

  /**
   * Column width is the screen width minus the left and right padding dimensions, divided by three
   * and truncated; a 1080 px screen with 24 px on each side gives 1032 / 3 = 344.
   */
  public static GridSpec computeGridSpec(Context context) {
    final float marginRightFactor = 1.0f;
    Resources res = context.getResources();
    int screenWidth = (int) DeviceUtils.getScreenWidth(context);

    // used as the number of columns
    float columnCount = 3f;

    int gridMarginLeft =
        res.getDimensionPixelSize(R.dimen.collection_grid_view_padding_left);
    int gridMarginRight =
        res.getDimensionPixelSize(R.dimen.collection_grid_view_padding_right);
    int subtractables = gridMarginLeft + gridMarginRight;
    int innerScreenWidth = (int)(screenWidth * marginRightFactor);

    int itemsExtent = innerScreenWidth - subtractables;
    int itemWidth = (int)( (float)itemsExtent / columnCount);

    return new GridSpec(itemWidth, (int)columnCount);
  }

  public static class GridSpec {
    public int width;
    public int columns;

    public GridSpec(int width, int columns) {
      this.width = width;
      this.columns = columns;
    }
  }

  /**
   * A null head resolves at once with true, so callers can always wait on the returned promise.
   */
  public static Promise<Boolean> precacheArt(CollectionHead collectionHead) {

    if (collectionHead == null) {
      BCLog.rootLog.info("no collectionHead for precaching art");
      return new Promise<Boolean>().resolve(true);
    }

    GridSpec gridSpec = computeGridSpec(FanApp.getInstance());
    List<CollectionHead.Item> collectionItems = collectionHead.getCollectionItems();
    List<Imager.PrecacheSource> precachables = new ArrayList<>(collectionItems.size());

    final int ROWS = 4;
    // With three columns this caps precaching at 12 items; items without an art ID are skipped, so
    // fewer requests may be made.
    final int MAX_ITEMS = gridSpec.columns * ROWS;

    BCLog.rootLog.info("precaching art for " + MAX_ITEMS + " or " + collectionItems.size() + " collection items");

    int size = collectionItems.size();
    // The loop stops at whichever limit comes first, so a collection shorter than MAX_ITEMS is
    // read only up to its end.
    for (int index = 0;
         (index < MAX_ITEMS && index < size);
         index++) {
      CollectionHead.Item item = collectionItems.get(index);
      Long artId = item.getArtID();
      if (artId != null) {
        // Art is requested at the computed column width, the size the grid cells use.
        Artwork.PrecacheRequest precacheRequest =
            new Artwork.PrecacheRequest(artId, gridSpec.width);
        precachables.add(precacheRequest);
      }
    }

    // The promise returned is the imager's own, filed under the "collection" list.
    return AppServices.imager().precacheList("collection", precachables);
  }

  @Override public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
  }

  /**
   * Returns null when the inflater has no context, in which case no views or tabs are set up.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    AppGlobals.LOG.verbose("CollectionFragment.onCreateView");

    Context context = inflater.getContext();
    if (context == null) { return null; }

    View root = inflater.inflate(R.layout.collection_pager_fragment, container, false);
    viewPager = root.findViewById(R.id.viewpager);
    tabLayout = root.findViewById(R.id.collection_sort_tabs);

    // setupTabs needs viewPager and tabLayout, so it must run after the findViewById calls above.
    setupTabs(savedState);

    prefs = context.getSharedPreferences("collection_fragment", Context.MODE_PRIVATE);

    // set tab position from args, or from the saved state / preferences

    int selectedTab;
    Bundle args = getArguments();
    // A tab passed in the arguments wins; the preference is consulted only on fresh creation, and
    // the saved state only on re-creation.
    if (args != null && args.containsKey("CollectionFragment.selectedTab")) {
      selectedTab =
          args.getInt("CollectionFragment.selectedTab", NO_TAB);
    } else {
      if (savedState == null) {
        // setupTabs has already read and reset this preference, so on this path the value read
        // here is NO_TAB.
        selectedTab = prefs.getInt("CollectionFragment.selectedTab", NO_TAB);
        // clear it if we use it once
        prefs.edit().putInt("CollectionFragment.selectedTab", NO_TAB).apply();
      } else {
        selectedTab = savedState.getInt("CollectionFragment.selectedTab");
      }
    }
    // Selecting the tab triggers the listener added in setupTabs, which moves the pager to the
    // matching page.
    if (selectedTab != NO_TAB) {

      // select the tab via the layout
      tabLayout.selectTab(tabLayout.getTabAt(selectedTab));
    }

    return root;
  }

  /**
   * Tabs are added in the same order as the page classes below, so tab position and page index
   * line up.
   */
  public void setupTabs(Bundle savedState) {

    albumsTab = tabLayout.newTab()
        .setTag(R.id.collection_albums_and_tracks)
        .setCustomView(R.layout.collection_subtab_layout)
        .setText(getString(R.string.collection_tab_albums_and_tracks));

    playlistsTab = tabLayout.newTab()
        .setTag(R.id.collection_playlist)
        .setCustomView(R.layout.collection_subtab_layout)
        .setText(getString(R.string.collection_tab_playlists));

    downloadsTab = tabLayout.newTab()
        .setTag(R.id.collection_downloads)
        .setCustomView(R.layout.collection_subtab_layout)
        .setText(getString(R.string.collection_tab_downloads));

    tabLayout.addTab(albumsTab);
    tabLayout.addTab(playlistsTab);
    tabLayout.addTab(downloadsTab);

    // initially, set viewPager fragments here
    List fragmentList = new ArrayList<>();
    fragmentList.add(CollectionItemsFragment.class);
    fragmentList.add(PlaylistsFragment.class);
    fragmentList.add(DownloadsFragment.class);
    // Pages receive a supplier for the arguments, so they read them when they are created rather
    // than at setup time.
    viewPager.setAdapter(new CollectionPagerAdapter(this, getViewLifecycleOwner().getLifecycle(), this::getArguments, fragmentList));

    // configureTab indexes this array by pager position, so it must hold one name per page.
    String[] tabNames = {getString(R.string.collection_tab_albums_and_tracks),
                         getString(R.string.collection_tab_playlists),
                         getString(R.string.collection_tab_downloads)};

    // The mediator is only constructed here; it is attached in onResume and detached in onPause.
    tabMediator =
        new TabLayoutMediator(
            tabLayout, viewPager,
            (tab, position) -> { configureTab(tabNames, tab, position); });

    // select tab information is passed back, but only on rotation
    // otherwise, it is passed in with the arguments when we are
    // navigated to with the select tab argument on show
    int selectedTab;
    Context context = getContext();
    if (context != null) {
      prefs =
              context.getSharedPreferences("collection_fragment", Context.MODE_PRIVATE);

      Bundle args = getArguments();
      if (args != null && args.containsKey("CollectionFragment.selectedTab")) {
        selectedTab =
                args.getInt("CollectionFragment.selectedTab", NO_TAB);
      } else {
        // The preference is reset to NO_TAB right after it is read, so a stored tab is applied to
        // only one fresh creation.
        if (savedState == null) {
          selectedTab = prefs.getInt("CollectionFragment.selectedTab", NO_TAB);
          // clear it if we use it once
          prefs.edit().putInt("CollectionFragment.selectedTab", NO_TAB).apply();
        } else {
          selectedTab = savedState.getInt("CollectionFragment.selectedTab");
        }
      }

      // The pager is moved without animation, so the page opens directly on the chosen tab.
      if (selectedTab != NO_TAB) {

        // select the tab via the layout
        tabLayout.selectTab(tabLayout.getTabAt(selectedTab));

        // update the viewpager to match the selected tab - this will take care of showing
        // the correct fragment in the pager
        viewPager.setCurrentItem(selectedTab, false);
      }
    }

    // connect the container to the pager
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override public void onTabReselected(TabLayout.Tab tab) {}

      // Keeps the pager in step when the user taps a tab; this move is animated, unlike the
      // restore path.
      @Override public void onTabSelected(TabLayout.Tab tab) {
        if (viewPager != null) {
          viewPager.setCurrentItem(tab.getPosition());
        }
      }

      @Override public void onTabUnselected(TabLayout.Tab tab) {}
    });
  }

  /**
   * i comes from the mediator's page position and must be below tabNames.length, which is three
   * here.
   */
  public static void configureTab(String[] tabNames, TabLayout.Tab tab, int i) {
    tab.setText(tabNames[i]);
    tab.setCustomView(R.layout.collection_subtab_layout);
  }

  /**
   * state must be non-null, because containsKey is called on it; a missing key leaves the current
   * page unchanged.
   */
  @Override public void onRestoreState(Bundle state) {
    super.onRestoreState(state);
    // A route's tab, for pages already shown; new pages read it from their arguments.
    if (viewPager != null && state.containsKey("CollectionFragment.selectedTab")) {
      viewPager.setCurrentItem(state.getInt("CollectionFragment.selectedTab", NO_TAB), false);
    }
  }

  @Override public void onDestroyView() {
    // Clearing the adapter before the view goes away lets the pager release its pages along with
    // the view.
    viewPager.setAdapter(null);
    super.onDestroyView();
  }

  /**
   * Relies on prefs having been set by setupTabs; the position saved here is read back on the next
   * fresh creation.
   */
  @Override public void onPause() {
    super.onPause();

    // save the selected tab for restore
    prefs.edit().putInt(
        "CollectionFragment.selectedTab", tabLayout.getSelectedTabPosition()).apply();

    // detach the change listener
    if (tabMediator != null) {
      tabMediator.detach();
    }
  }

  @Override public void onResume() {
    super.onResume();
    if (tabMediator != null) {
      // Attaching the mediator removes the existing tabs and rebuilds them from the adapter
      // through configureTab, which sets only the text and custom view. Pairing it with detach in
      // onPause keeps it attached at most once.
      tabMediator.attach();
    }
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (tabLayout != null) {
      // The position goes both into the bundle, for re-creation, and into preferences, for a later
      // fresh start.
      outState.putInt("CollectionFragment.selectedTab", tabLayout.getSelectedTabPosition());
      prefs.edit().putInt(
          "CollectionFragment.selectedTab", tabLayout.getSelectedTabPosition()).apply();
    }
  }

}
