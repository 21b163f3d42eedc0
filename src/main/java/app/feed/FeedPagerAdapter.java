package app.feed;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.androix.R;
import com.mivevex.androix.home.model.ParcelableStoryGroup;
import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.fanapp.home.data.FeedToken;
import com.mivevex.fanapp.home.data.StoryGroup;

import app.feed.events.StoriesVisibilityChanged;
import services.AppServices;

import java.util.Collection;

/**
 * One FeedFragment page per feed tab: featured, feed and messages. Each tab's custom view shows
 * its title and new-story count, and the tab carries its FeedTab as tag.
 */
public class FeedPagerAdapter extends FragmentStatePagerAdapter {
  private static final int[] TITLES = {
      R.string.feed_tab_featured, R.string.feed_tab_feed, R.string.feed_tab_messages
  };

  private final Context context;
  private final SparseArray<FeedFragment> pages = new SparseArray<>();
  private TabLayout tabs;
  private ViewPager pager;
  private boolean collapsed;

  // a story to scroll to once the page at pendingPosition exists
  private int pendingPosition = -1;
  private FeedToken pendingToken;

  public FeedPagerAdapter(Context context, FragmentManager fragmentManager, TabLayout tabs, ViewPager pager) {
    super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    this.context = context;
    attach(tabs, pager);
  }

  /**
   * Takes new views: the tabs are built again for them.
   */
  public void attach(TabLayout tabs, ViewPager pager) {
    this.tabs = tabs;
    this.pager = pager;
    tabs.removeAllTabs();
    LayoutInflater inflater = LayoutInflater.from(context);
    for (FeedController.FeedTab feedTab : FeedController.FeedTab.allValues) {
      View tabView = inflater.inflate(R.layout.feed_tab_view, tabs, false);
      ((TextView) tabView.findViewById(R.id.title)).setText(TITLES[feedTab.getValue()]);
      tabs.addTab(tabs.newTab().setCustomView(tabView).setTag(feedTab), false);
    }
    updateTabCounts();
  }

  /**
   * Shows the current new-story counts on the tabs and rebinds the pages.
   */
  public void refreshPages() {
    updateTabCounts();
    notifyDataSetChanged();
  }

  private void updateTabCounts() {
    for (int i = 0; i < tabs.getTabCount(); i++) {
      TabLayout.Tab tab = tabs.getTabAt(i);
      FeedController.FeedTab feedTab = (FeedController.FeedTab) tab.getTag();
      TextView count = tab.getCustomView().findViewById(R.id.new_count);
      int newStories = feedTab.getNewStoryCount();
      count.setText(String.valueOf(newStories));
      count.setVisibility(newStories > 0 ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   * While the app bar is collapsed the tabs with their counts are out of sight, so the feed's
   * "new stories" button may show instead.
   */
  public void setCollapsed(boolean collapsed) {
    if (this.collapsed != collapsed) {
      this.collapsed = collapsed;
      AppServices.getInstance().observable.notifyObservers(new StoriesVisibilityChanged(collapsed));
    }
  }

  public void showGroups(Collection<StoryGroup> groups) {
    int position = positionOf(groups);
    if (position >= 0) {
      pager.setCurrentItem(position, false);
      selectTab(position);
    }
  }

  /**
   * Shows the page of the groups, scrolled to the story.
   */
  public void showGroupsAt(Collection<StoryGroup> groups, FeedToken token) {
    int position = positionOf(groups);
    if (position < 0) {
      return;
    }
    FeedFragment page = pages.get(position);
    if (page != null) {
      page.scrollToToken(token);
    } else {
      pendingPosition = position;
      pendingToken = token;
    }
    pager.setCurrentItem(position, false);
    selectTab(position);
  }

  /**
   * Shows the feed page, which the app opens on.
   */
  public void loadDefault(boolean smoothScroll) {
    int position = FeedController.FeedTab.MUSIC_FEED.getValue();
    pager.setCurrentItem(position, smoothScroll);
    selectTab(position);
  }

  private void selectTab(int position) {
    TabLayout.Tab tab = tabs.getTabAt(position);
    if (tab != null && !tab.isSelected()) {
      tab.select();
    }
  }

  // each page shows one group, so the first group decides
  private int positionOf(Collection<StoryGroup> groups) {
    return groups.isEmpty() ? -1 : groups.iterator().next().toFeedTab().getValue();
  }

  @Override
  public Fragment getItem(int position) {
    StoryGroup group = StoryGroup.fromFeedTab(FeedController.FeedTab.fromValue(position));
    Bundle args = new Bundle();
    args.putParcelableArray("groups", new Parcelable[] { new ParcelableStoryGroup(group) });
    FeedFragment page = new FeedFragment();
    page.setArguments(args);
    return page;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    FeedFragment page = (FeedFragment) super.instantiateItem(container, position);
    pages.put(position, page);
    if (position == pendingPosition) {
      page.scrollToToken(pendingToken);
      pendingPosition = -1;
      pendingToken = null;
    }
    return page;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    pages.remove(position);
    super.destroyItem(container, position, object);
  }

  @Override
  public int getCount() {
    return FeedController.FeedTab.allValues.size();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return context.getString(TITLES[position]);
  }
}
