/*
 * Shows a two-page pager, albums and tracks first and playlists second, under a tab strip, and
 * remembers which page was showing. onCreateView inflates the layout and calls setupTabs, which
 * builds the tabs, the pager adapter and a TabLayoutMediator, then picks the starting tab from the
 * arguments, shared preferences or saved state. The mediator is attached in onResume and detached
 * in onPause. onPause and onSaveInstanceState write the selected position to preferences, so a
 * later fresh open can return to that page once.
 */
package fan.profile;

import app.collection.CollectionPagerAdapter;
import app.navigation.AppGlobals;
import app.ui.BaseScreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.mivevex.androix.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

public class FanCollectionFragment extends BaseScreen {
    public ViewPager2 pager;
    public TabLayoutMediator tabMediator;
    /**
     * These positions are both indexes into the titles array and pager pages, matching the order
     * in which setupTabs adds the two pages.
     */
    public final static Integer TAB_ALBUMS_AND_TRACKS = 0;
    public final static Integer TAB_PLAYLISTS = 1;
    /**
     * Equals the -1 that TabLayout.getSelectedTabPosition reports when no tab is selected, so a
     * stored -1 means keep the default page.
     */
    public final static Integer TAB_NONE = -1;
    public SharedPreferences prefs;
    public TabLayout tabLayout;

    public void setupTabs(Bundle savedInstanceState) {
        Context context = getContext();
        Bundle args = getArguments();
        // Returning here builds no tabs, adapter or mediator and leaves tabMediator null, which
        // onPause and onResume check for.
        if (context == null || args == null) return;

        // The position of each page class in this list must match the position of its tab added
        // alongside it.
        List screenList = new ArrayList<>();
        tabLayout.addTab(tabLayout.newTab().setTag(R.id.collection_albums_and_tracks).setCustomView(R.layout.collection_subtab_layout).setText(getString(R.string.collection_tab_albums_and_tracks)));
        screenList.add(FanItemsFragment.class);
        tabLayout.addTab(tabLayout.newTab().setTag(R.id.collection_playlist).setCustomView(R.layout.collection_subtab_layout).setText(getString(R.string.collection_tab_playlists)));
        screenList.add(FanPlaylistsFragment.class);
        // Every page gets its bundle from getArguments(), the same source read into args above.
        pager.setAdapter(new CollectionPagerAdapter(this, getViewLifecycleOwner().getLifecycle(), this::getArguments, screenList));
        String[] titles = new String[2];
        titles[TAB_ALBUMS_AND_TRACKS] = getString(R.string.collection_tab_albums_and_tracks);
        titles[TAB_PLAYLISTS] = getString(R.string.collection_tab_playlists);
        // When attach runs in onResume, the mediator rebuilds the tab strip from the pager's pages
        // and calls this lambda for each position, so the text and custom view set here must match
        // the tabs added above.
        tabMediator = new TabLayoutMediator(tabLayout, pager, (tab, position) -> {tab.setText(titles[position]); tab.setCustomView(R.layout.collection_subtab_layout);});

        // This is a per-app private file. onCreateView opens the same name again.
        prefs = context.getSharedPreferences("fan_collection_fragment", Context.MODE_PRIVATE);
        int selectedTab = TAB_NONE;
        // An explicit argument wins. With no saved state, the value stored at the last pause is
        // used and then reset. Otherwise the saved bundle is used, and its getInt gives 0 when the
        // key is missing. Example: the user leaves on Playlists, onPause stores 1, the next fresh
        // open selects Playlists and writes -1 back.
        if (args.containsKey("FanCollectionFragment.selectedTab")) {
            selectedTab = args.getInt("FanCollectionFragment.selectedTab", TAB_NONE);
        } else if (savedInstanceState == null) {
            selectedTab = prefs.getInt("FanCollectionFragment.selectedTab", TAB_NONE);
            // clear the stored tab so the next open starts on the default tab
            prefs.edit().putInt("FanCollectionFragment.selectedTab", TAB_NONE).apply();
        } else {
            selectedTab = savedInstanceState.getInt("FanCollectionFragment.selectedTab");
        }
        // Moving the pager without animation keeps it in step with the selected tab from the first
        // frame.
        if (selectedTab != TAB_NONE) {
            tabLayout.selectTab(tabLayout.getTabAt(selectedTab));
            pager.setCurrentItem(selectedTab, false);
        }

        // Keeps the pager in step with tab taps, including before the mediator is attached.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                if (pager != null) {
                    pager.setCurrentItem(tab.getPosition());
                }
            }
            @Override public void onTabReselected(TabLayout.Tab tab) {}
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppGlobals.LOG.debug("CollectionFragment.onCreateView");
        Context context = inflater.getContext();
        if (context == null) return null;

        View view = inflater.inflate(R.layout.fan_profile_collection_fragment, container, false);
        pager = view.findViewById(R.id.viewpager);
        tabLayout = view.findViewById(R.id.collection_subtabs);

        // setupTabs reads pager and tabLayout, so both must be found before this call.
        setupTabs(savedInstanceState);

        // Picks a tab again with the same priority as setupTabs, but only selects the tab, because
        // the pager was already moved.
        prefs = context.getSharedPreferences("fan_collection_fragment", Context.MODE_PRIVATE);
        int selectedTab = TAB_NONE;
        Bundle args = getArguments();
        if (args != null && args.containsKey("FanCollectionFragment.selectedTab")) {
            selectedTab = args.getInt("FanCollectionFragment.selectedTab", TAB_NONE);
        } else if (savedInstanceState == null) {
            selectedTab = prefs.getInt("FanCollectionFragment.selectedTab", TAB_NONE);
            // clear the stored tab so the next open starts on the default tab
            prefs.edit().putInt("FanCollectionFragment.selectedTab", TAB_NONE).apply();
        } else {
            selectedTab = savedInstanceState.getInt("FanCollectionFragment.selectedTab");
        }
        if (selectedTab != TAB_NONE) {
            tabLayout.selectTab(tabLayout.getTabAt(selectedTab));
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // The pager's adapter is dropped before super.onDestroyView().
        pager.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A -1 from getSelectedTabPosition is read back later as TAB_NONE. Detaching here pairs
        // with attach in onResume, because attaching a mediator that is already attached throws
        // IllegalStateException.
        prefs.edit().putInt("FanCollectionFragment.selectedTab", tabLayout.getSelectedTabPosition()).apply();
        if (tabMediator != null) tabMediator.detach();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tabMediator != null) tabMediator.attach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // tabLayout is null when no view was created. The position goes to the bundle for
        // recreation and to preferences for a later fresh open.
        if (tabLayout != null) {
            outState.putInt("FanCollectionFragment.selectedTab", tabLayout.getSelectedTabPosition());
            prefs.edit().putInt("FanCollectionFragment.selectedTab", tabLayout.getSelectedTabPosition()).apply();
        }
    }
}
