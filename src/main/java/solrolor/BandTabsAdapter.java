/*
 * Builds the tab pages of a band screen: an artists tab for labels, then a music tab and a merch
 * tab only when those lists are non-empty. Each page gets its own copy of a bundle carrying
 * "band_id". The adapter remembers which position each tab landed on, so setPrimaryItem can record
 * a stats event when the user moves to a different page.
 */
package solrolor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import app.stats.StatsController;
import app.ui.tabs.ServiceProvider;
import app.ui.tabs.TabPagerAdapter;
import com.mivevex.androix.band.model.BandFull;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import androidx.fragment.app.FragmentManager;

public class BandTabsAdapter extends TabPagerAdapter {
    public final BandFull band;
    /**
     * -1 marks a tab that is not present; buildPages resets all three before recomputing them.
     */
    public int artistsTabIndex = -1;
    public int musicTabIndex = -1;
    public int merchTabIndex = -1;

    public BandTabsAdapter(Context context, FragmentManager fm, TabLayout tabLayout, ViewPager pager, BandFull band) {
        super(context, fm, tabLayout, pager);
        this.band = band;
    }

    @Override
    public List<ServiceProvider> buildPages() {
        artistsTabIndex = -1;
        musicTabIndex = -1;
        merchTabIndex = -1;
        List<ServiceProvider> pagers = new ArrayList<ServiceProvider>();
        int i = 0;
        Bundle bundle = new Bundle();
        bundle.putLong("band_id", band.getID());
        if (band.isLabel()) {
            // i counts the pages added so far. For example, a label with merch but no discography
            // gets artists at 0 and merch at 1, and music stays at -1.
            artistsTabIndex = i++;
            pagers.add(new ServiceProvider(band.getNavTitle("a"), ArtistsFragment.class, new Bundle(bundle)));
        }

        if (!band.getDiscography().isEmpty()) {
            musicTabIndex = i++;
            pagers.add(new ServiceProvider(band.getNavTitle("m"), DiscographyFragment.class, new Bundle(bundle)));
        }

        if (!band.getMerchography().isEmpty()) {
            // No increment is needed because merch is the last possible tab.
            merchTabIndex = i;
            pagers.add(new ServiceProvider(band.getNavTitle("p"), MerchographyFragment.class, new Bundle(bundle)));
        }

        View tabView = getTabView();
        if (tabView != null) {
            // The tab strip is hidden when there are zero pages or one page.
            tabView.setVisibility(pagers.size() <= 1 ? View.GONE : View.VISIBLE);
        }

        return pagers;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Events fire only when the primary page actually changes, not on each repeated call for
        // the same page.
        if (getPrimaryItem() != object) {
            if (position == artistsTabIndex) {
                StatsController.getInstance().recordEvent("artist_profile_artists_tab_pressed");
            } else if (position == musicTabIndex) {
                StatsController.getInstance().recordEvent("artist_profile_music_tab_pressed");
            } else if (position == merchTabIndex) {
                StatsController.getInstance().recordEvent("artist_profile_merch_tab_pressed");
            }
        }

        super.setPrimaryItem(container, position, object);

    }
}
