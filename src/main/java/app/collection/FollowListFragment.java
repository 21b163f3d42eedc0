/*
 * Shows a fan's followers or following list under two tabs, backed by a pager that always holds
 * one page. Picking a tab swaps in a new pager adapter for that list, and picking the followers
 * tab also clears any new-followers state. Tab building and badge redraws are posted to the
 * platform dispatcher, so they run after the calling method returns and must check that the
 * context and binding still exist. Tab counts come first from the arguments and then from the fan
 * bio callback. Newness notifications set the new-followers badge at most once until it is
 * cleared.
 */
package app.collection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.fanapp.fan.FanController;
import com.mivevex.fanapp.fan.data.FanBio;
import com.mivevex.fanapp.sync.data.NewnessResponse;
import com.mivevex.fanapp.sync.data.SocialNewCounts;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;
import com.google.android.material.tabs.TabLayout;

import app.ui.BaseScreen;
import app.util.DeviceUtils;
import services.AppServices;
import app.databinding.FragmentFollowListBinding;
import app.connectivity.ConnectionManager;
import fan.profile.FollowersFragment;
import fan.profile.FollowingFragment;

import java.util.Observable;
import java.util.Observer;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Screen with a followers tab and a following tab. It observes newness updates to put a
 * new-followers badge on the followers tab. It registers as an observer in onCreateView and
 * unregisters in onStop.
 */
public class FollowListFragment extends BaseScreen implements Observer {
	/**
	 * These values are used directly as TabLayout positions, and buildTabs and updateTabBadges
	 * loop from followersTab to followingTab, so they must stay 0 and 1.
	 */
	public final int followersTab = 0;
	public final int followingTab = 1;

	/**
	 * The value -1 means no tab has been chosen yet. onCreateView reads the starting tab only
	 * while this is -1, so a recreated view on the same instance keeps the current tab.
	 */
	public int selectedTab = -1;
	/**
	 * A null count means the count is not known yet. updateTabBadges does nothing while exactly
	 * one of the two counts is null.
	 */
	public Integer followersCount;
	public Integer followingCount;
	public Long newnessDate;
	public long fanId;
	public boolean loggedIn;
	public Bundle arguments;
	public FragmentFollowListBinding binding;
	public SocialNewCounts newCounts;
	/**
	 * Only clearNewnessCounts sets this, and nothing resets it. Once set, onSocialNewCounts
	 * ignores every later newness update for this instance.
	 */
	public boolean newCountsCleared = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (inflater.getContext() != null) {
			// Saved state takes precedence, and getArguments() is used only when there is none.
			arguments = savedInstanceState;
			if (savedInstanceState == null) {
				arguments = getArguments();
			}
			binding = FragmentFollowListBinding.inflate(inflater, container, false);
			getBaseActivity().setSupportActionBar(binding.toolbar);
			View contentView = binding.topContainer;
			// Only the top padding is replaced, by the status bar height, so the container starts
			// below the status bar. The other three sides keep their padding.
			int topPadding = DeviceUtils.getStatusBarHeight(getContext());
			contentView.setPadding(contentView.getPaddingLeft(), topPadding, contentView.getPaddingRight(), contentView.getPaddingBottom());
			// Initial tab and counts come from the arguments only on first creation
			if (selectedTab == -1) {
				// For example, show_following set to true selects tab 1, while arguments that are
				// missing or lack the key select tab 0.
				selectedTab = (arguments != null && arguments.getBoolean("show_following", false)) ? followingTab : followersTab;
				if (arguments != null) {
					followersCount = arguments.getInt("follow_count", 0);
					followingCount = arguments.getInt("follower_count", 0);
				}
			}
			// Bundle.getLong without a default returns 0 for a missing key, so newnessDate is null
			// only when there are no arguments at all.
			newnessDate = arguments != null ? arguments.getLong("newness_date") : null;
			fanId = arguments.getLong("fan_id");
			// The first two calls only post work, so tabs and badges appear later.
			// updatePagerAdapter runs at once and needs the binding created above.
			loadTabs();
			scheduleBadgeUpdate();
			updatePagerAdapter();
			binding.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override public void onTabUnselected(TabLayout.Tab tab) {}
				@Override public void onTabSelected(TabLayout.Tab tab) {
					selectTab(tab.getPosition());
					if (tab.getPosition() == followersTab) {
						clearNewnessCounts();
					}
				}
				@Override public void onTabReselected(TabLayout.Tab tab) {}
			});
			// The callback updates the counts only when there is no error. On failure the tabs
			// keep the counts taken from the arguments.
			FanController.getInstance().loadBio(fanId, true, bioCallback);
			loggedIn = Login.getInstance().isLoggedIn();
			ConnectionManager.getInstance().getObservable().addObserver(this);
			ConnectionManager.getInstance().refresh();
			return binding.getRoot();
		}
		return null;
	}

	/**
	 * fanBio is read only when error is null. A successful load replaces both counts and queues a
	 * badge redraw.
	 */
	public final FanController.FanBioCallback bioCallback = (FanBio fanBio, Throwable error) -> {
		if (error == null) {
			followingCount = fanBio.getFollowingDisplayCount();
			followersCount = fanBio.getFollowersCount();
			scheduleBadgeUpdate();
		}
	};
	
	/**
	 * Choosing the tab that is already selected does nothing, so the visible page fragment is not
	 * recreated by a new adapter.
	 */
	public final void selectTab(int newTab) {
		if (selectedTab != newTab) {
			selectedTab = newTab;
			updatePagerAdapter();
		}
	}
	
	public final void loadTabs() {
		Platform.getDispatcher().post(this::buildTabs);
	}

	private void buildTabs() {
		// This runs after loadTabs returns, so it skips when getContext() is null or the binding is unset.
		if (getContext() != null && binding != null) {
			// Existing tabs are removed first so that a repeated call does not add duplicates.
			// Each tab is added at position i and selected when i equals selectedTab.
			binding.tabLayout.removeAllTabs();
			for (int i = followersTab; i <= followingTab; i++) {
				int tabTitleResource;
				TabLayout.Tab tab = binding.tabLayout.newTab();
				if (i == followersTab) {
					tab.setId(R.id.collection_followers_tab);
					tabTitleResource = R.string.collection_tab_followers;
				} else {
					tab.setId(R.id.collection_following_tab);
					tabTitleResource = R.string.collection_tab_following;
				}
				// This layout supplies the title and followers_newness views that updateTabBadges
				// later looks up.
				tab.setCustomView(R.layout.tab_follow_container);
				TextView tabTitle = (TextView) tab.getCustomView().findViewById(R.id.title);
				tabTitle.setText(tabTitleResource);
				binding.tabLayout.addTab(tab, i, i == selectedTab);
			}
		}
	}

	public final void updatePagerAdapter() {
		// Only the followers page receives newnessDate. The following page gets null, so its
		// fragment receives no newness_date argument.
		FollowPagerAdapter pagerAdapter = selectedTab == followersTab
			? new FollowPagerAdapter(this, FollowersFragment.class, newnessDate, fanId)
			: new FollowPagerAdapter(this, FollowingFragment.class, null, fanId);
		binding.pager.setAdapter(pagerAdapter);
	}
	
	/** Pager adapter with a single page showing either the followers or the following list. */
	public static class FollowPagerAdapter extends FragmentStateAdapter {
		public final Class<? extends Fragment> fragmentClass;
		public final Long newnessDate;
		public long fanId;

		public FollowPagerAdapter(Fragment hostFragment, Class<? extends Fragment> fragmentClass, Long newnessDate, long fanId) {
			super(hostFragment);
			this.fragmentClass = fragmentClass;
			this.newnessDate = newnessDate;
			this.fanId = fanId;
		}
		
		@Override
		public int getItemCount() {
			// There is exactly one page. Switching lists replaces the whole adapter rather than
			// paging.
			return 1;
		}

		@Override
		public Fragment createFragment(int position) {
			try {
				// The page is created by reflection, so the class needs an accessible no-argument
				// constructor. If creation fails, the trace is printed and null is returned.
				Fragment fragment = fragmentClass.newInstance();
				Bundle arguments = new Bundle();
				arguments.putLong("fan_id", fanId);
				arguments.putBoolean("is_for_user", true);
				if (newnessDate != null) {
					arguments.putLong("newness_date", newnessDate);
				}
				fragment.setArguments(arguments);
				return fragment;
			} catch (IllegalAccessException | java.lang.InstantiationException ex) {
				ex.printStackTrace();
			}
			return null;
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		ConnectionManager.getInstance().getObservable().deleteObserver(this);
	}

	@Override
	public void onRestoreState(Bundle savedInstanceState) {
		super.onRestoreState(savedInstanceState);
		// Restored values are merged only when onCreateView has already set arguments.
		if (arguments != null) {
			arguments.putAll(savedInstanceState);
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Notifications of any other type are ignored. Newness handling is posted to the
		// dispatcher instead of running inside update.
		if (data instanceof NewnessResponse) {
			NewnessResponse response = (NewnessResponse)data;
			SocialNewCounts socialNewCounts = response.getSocialNewCounts();
			Platform.getDispatcher().post(() -> onSocialNewCounts(socialNewCounts));
		}
	}

	private void onSocialNewCounts(SocialNewCounts socialNewCounts) {
		// Only the first update with new followers is taken while logged in and not cleared. For
		// example, a response with 3 new followers sets the badge, and a later one with 5 is
		// ignored because newCounts is already set.
		if (loggedIn && ! newCountsCleared && newCounts == null && socialNewCounts.getNewFollowers() > 0 ) {
			newCounts = socialNewCounts;
			// The collection root tab is marked with true here, and clearNewnessCounts unmarks it
			// with false.
			FanApp.getInstance().selectRootTab(R.id.switcher_collection, true);
			scheduleBadgeUpdate();
		}
	}

	public final void scheduleBadgeUpdate() {
		Platform.getDispatcher().post(this::updateTabBadges);
	}
	
	private void updateTabBadges() {
		FragmentFollowListBinding binding = this.binding;
		if (getContext() == null || binding == null) return;
		// For example, 12 followers with a null following count returns early. If both counts are
		// null, the loop runs and treats both as 0.
		if ((followersCount == null && followingCount != null) || followersCount != null && followingCount == null) return; // Wait until both are loaded

		for (int i = followersTab; i <= followingTab; i++) {
			TabLayout.Tab tab = binding.tabLayout.getTabAt(i);
			int count;
			int tabTitleResource;
			if (i == followersTab) {
				count = followersCount == null ? 0 : followersCount;
				tabTitleResource = R.string.collection_tab_followers;
			} else {
				count = followingCount == null ? 0 : followingCount;
				tabTitleResource = R.string.collection_tab_following;
			}
			View tabView = tab.getCustomView();
			if (tabView != null) {
				TextView title = (TextView) tabView.findViewById(R.id.title);
				TextView followersNewness = (TextView) tabView.findViewById(R.id.followers_newness);
				// The badge is hidden on every pass so that a tab only shows it while newCounts
				// has new followers.
				followersNewness.setVisibility(View.GONE);
				if (newCounts != null && newCounts.getNewFollowers() > 0 && i == followersTab) {
					title.setText(tabTitleResource);
					int newCount = newCounts.getNewFollowers();
					// The badge is capped at two characters: 4 shows "4", and 12 shows "9+".
					String newCountStr = newCount > 9 ? "9+" : String.valueOf(newCount);
					followersNewness.setText(newCountStr);
					followersNewness.setVisibility(View.VISIBLE);
					continue;
				}
				// A zero count shows the plain title with no superscript.
				if (count == 0) {
					((TextView)tab.getCustomView().findViewById(R.id.title)).setText(tabTitleResource);
					continue;
				}
				// The leading space separates the number from the title. For example, 42 followers
				// shows the followers title with " 42" as an 11.5-size superscript.
				String countString = " " + count;
				((TextView)tab.getCustomView().findViewById(R.id.title))
					.setText(AppServices.getViewUtils().createSuperscriptString(getContext(), tabTitleResource, countString, 11.5f));
			}
		}
	}
	
	/**
	 * Setting the cleared flag before nulling newCounts ensures that later newness updates cannot
	 * bring the badge back.
	 */
	public final void clearNewnessCounts() {
		this.newCountsCleared = true;
		this.newCounts = null;
		scheduleBadgeUpdate();
		FanApp.getInstance().selectRootTab(R.id.switcher_collection, false);
	}
}
