package app.ui.tabs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.androix.FanApp;

import java.util.List;

import app.holder.ServiceHolder;

/**
 * Pager of fragment pages, one per ServiceProvider from buildPages, shown under a TabLayout. While
 * resumed, reselecting a tab is announced on FanApp.logger as a ServiceHolder, so its page can
 * scroll back to the top.
 */
public abstract class TabPagerAdapter extends FragmentStatePagerAdapter implements TabLayout.OnTabSelectedListener {
  public final Context context;
  public TabLayout tabLayout;
  public ViewPager viewPager;
  public List<ServiceProvider> pages;
  public Object primaryItem;

  public TabPagerAdapter(Context context, FragmentManager fm, TabLayout tabLayout, ViewPager viewPager) {
    super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    this.context = context;
    bindViews(tabLayout, viewPager);
  }

  /**
   * The pages in tab order. Called on first use and on refresh, after the subclass is set up.
   */
  public abstract List<ServiceProvider> buildPages();

  public final List<ServiceProvider> getPages() {
    if (pages == null) {
      pages = buildPages();
    }
    return pages;
  }

  public Context getContext() {
    return context;
  }

  public ViewPager getViewPager() {
    return viewPager;
  }

  public View getTabView() {
    return tabLayout;
  }

  public Object getPrimaryItem() {
    return primaryItem;
  }

  /**
   * Moves the adapter to newly inflated views. The caller sets it on the pager and links the tabs
   * right after, so the custom tab views are applied once that is done.
   */
  public void bindViews(TabLayout tabLayout, ViewPager viewPager) {
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
    viewPager.post(this::applyTabViews);
  }

  /**
   * Rebuilds the pages, for example after the data behind them changed.
   */
  public void refresh() {
    pages = buildPages();
    notifyDataSetChanged();
    applyTabViews();
  }

  public void resume() {
    tabLayout.addOnTabSelectedListener(this);
  }

  public void pause() {
    tabLayout.removeOnTabSelectedListener(this);
  }

  @Override
  public int getCount() {
    return getPages().size();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return getPages().get(position).getTitle();
  }

  @Override
  public Fragment getItem(int position) {
    ServiceProvider page = getPages().get(position);
    try {
      Fragment fragment = (Fragment) page.fragmentClass.getConstructor().newInstance();
      // Each fragment gets its own copy, so pages never share one bundle.
      fragment.setArguments(page.args == null ? null : new Bundle(page.args));
      return fragment;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("can't create page " + page.fragmentClass.getName(), e);
    }
  }

  /**
   * Pages can change on refresh, so every page is looked up again.
   */
  @Override
  public int getItemPosition(Object object) {
    return POSITION_NONE;
  }

  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    super.setPrimaryItem(container, position, object);
    primaryItem = object;
  }

  /**
   * Gives tabs whose page asks for a custom layout that view, with the title in android.R.id.text1.
   */
  public final void applyTabViews() {
    List<ServiceProvider> list = getPages();
    for (int i = 0; i < tabLayout.getTabCount() && i < list.size(); i++) {
      TabLayout.Tab tab = tabLayout.getTabAt(i);
      ServiceProvider page = list.get(i);
      if (tab == null || page.getLayoutResId() == 0 || tab.getCustomView() != null) {
        continue;
      }
      View view = LayoutInflater.from(context).inflate(page.getLayoutResId(), tabLayout, false);
      TextView title = view.findViewById(android.R.id.text1);
      if (title != null) {
        title.setText(page.getTitle());
      }
      page.id = view.getId();
      tab.setCustomView(view);
    }
  }

  @Override
  public void onTabReselected(TabLayout.Tab tab) {
    if (tab.getPosition() < getPages().size()) {
      FanApp.logger.notifyObservers(new ServiceHolder(getPages().get(tab.getPosition())));
    }
  }

  @Override
  public void onTabSelected(TabLayout.Tab tab) { }

  @Override
  public void onTabUnselected(TabLayout.Tab tab) { }
}
