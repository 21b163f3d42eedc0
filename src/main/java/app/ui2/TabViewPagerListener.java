/*
 * Moves a ViewPager to the page of the tab the user selects. Both widgets are held through weak
 * references, so the listener does nothing once either has been collected.
 */
package app.ui2;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.mivevex.androix.R;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

public class TabViewPagerListener implements TabLayout.OnTabSelectedListener {
    public final WeakReference<TabLayout> tabLayoutRef;
    public final WeakReference<ViewPager> viewPagerRef;

    public TabViewPagerListener(TabLayout tabLayout, ViewPager viewPager) {
        this.tabLayoutRef = new WeakReference<>(tabLayout);
        this.viewPagerRef = new WeakReference<>(viewPager);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // don't need to interact or animate or anything
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        TabLayout tabLayout = tabLayoutRef.get();
        ViewPager viewPager = viewPagerRef.get();

        if (tabLayout == null || viewPager == null) {
            return;
        }

        Boolean ignore = (Boolean) tabLayout.getTag(R.id.ignore_events);
        // A missing tag counts as false, and only a true Boolean under ignore_events stops the
        // pager from following the tab.
        if (ignore == null || !ignore) {
            // The tab position is used as the page index, so tabs and pages must be in the same
            // order.
            viewPager.setCurrentItem(tab.getPosition());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }
}
