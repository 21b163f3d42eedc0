/*
 * Shows one fan's followers in a RecyclerView with an optional swipe-to-refresh. Every load goes
 * through FanController.loadFollowers with this fragment as the callback. onResult then builds a
 * new FollowersAdapter, shows an offline screen, or reports the failure while keeping the current
 * list. The scroll position is captured under one key in onPause and onSaveInstanceState and
 * reapplied whenever a new adapter is set. While the fragment is started, observer events also
 * scroll the list to the top on collection changes and update canFollow on connectivity changes.
 */
package fan.profile;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.BaseScreen;
import app.ui.status.LoadingAdapter;
import app.ui.status.OfflineMessageAdapter;
import app.fan.profile.FollowersAdapter;
import app.collection.CollectionContainerFragment;
import app.holder.ServiceHolder;

import com.mivevex.androix.R;
import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.fanapp.fan.FanController;
import com.mivevex.fanapp.fan.data.FanFollowers;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;

import services.AppServices;
import app.navigation.AppPlatform.NetworkMonitor;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows a fan's followers. Loads in onStart, and reloads on swipe refresh and when the followers tab is
 * reselected. Tracks connectivity in canFollow for the adapter.
 */
public class FollowersFragment extends BaseScreen implements Observer,
                                                             SwipeRefreshLayout.OnRefreshListener,
                                                            FanController.FanFollowersCallback {

  /**
   * Null until the first successful load; onResult uses that to choose between the full offline
   * screen and a snackbar.
   */
  public FollowersAdapter followersAdapter;
  /**
   * Layout manager state that showFollowers and showError reapply; it comes from the
   * saved-instance bundle or from the onPause snapshot.
   */
  public Parcelable savedLayoutState;
  public Bundle savedState;
  public long fanId;
  public boolean isForUser;
  /**
   * Null when the argument is missing or 0.
   */
  public Long newnessDate;
  /**
   * Last known online state, handed to each new adapter and updated by connectivity events.
   */
  public boolean canFollow;

  /**
   * Shared by both offline message adapter variants in showError.
   */
  public final View.OnClickListener retryListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      onRetryClick(v);
    }
  };

  @Override
  public boolean isTopLevelScreen() {
    return false;
  }

  /**
   * Puts the loading placeholder back and reloads. The offline dialog is shown even when the view
   * is gone.
   */
  private void onRetryClick(View view) {
    View root = getView();
    if (root != null) {
      RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
      recyclerView.setAdapter(new LoadingAdapter());
      onRefresh();
    }

    OfflineMessageView.showOfflineDialog();
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);

    if (savedInstanceState != null) {
      // Restores the position written by onSaveInstanceState under "main_recycler_view".
      savedLayoutState = savedInstanceState.getParcelable("main_recycler_view");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Bundle args = getArguments();
    if (args != null) {
      fanId = args.getLong("fan_id");
      isForUser = args.getBoolean("is_for_user", false);
      // getLong yields 0 for a missing key, so a missing date and an explicit 0 both become null
      // below.
      newnessDate = args.getLong("newness_date");
      if (newnessDate == 0) {
        newnessDate = null;
      }
    }
    // isForUser picks the collection layout. Both layouts must contain recycler_view and
    // swipe_to_refresh, because later code looks them up by id.
    View fragmentView = inflater.inflate(isForUser ?
        R.layout.collection_followers_fragment :
        R.layout.refreshable_tiled_bg_recyclerview,
        container, false);
    RecyclerView recyclerView = (RecyclerView) fragmentView.findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new MonkeyLinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
    // The loading placeholder stays until onResult replaces it.
    recyclerView.setAdapter(new LoadingAdapter());
    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)fragmentView.findViewById(R.id.swipe_to_refresh);
    swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(
        inflater.getContext(), R.color.shared_bc_aqua));
    return fragmentView;
  }

  @Override
  public void onResult(FanFollowers fanFollowers, Throwable exception) {
    View v = getView();
    // A result that arrives after the view is destroyed is dropped.
    if (v == null) {
      return;
    }
    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_to_refresh);
    // The spinner is touched only when refresh is enabled. onStart enables it only for a logged-in user
    // with isForUser.
    if (swipeRefreshLayout.isEnabled()) {
      swipeRefreshLayout.setRefreshing(false);
    }

    // A network failure with nothing loaded yet replaces the list with the offline screen; with a
    // list already shown, that list stays and a snackbar appears. Any other failure keeps the
    // current view and shows a toast.
    if (exception != null) {
      if (exception instanceof IOException) {
        if (followersAdapter == null) {
          showError();
        }
        else {
          AppServices.getNavigation().showOfflineSnackbar(getBaseActivity());
        }
      }
      else {
        Toast.makeText(v.getContext(), R.string.followers_load_error, Toast.LENGTH_LONG).show();
      }
    }
    else {
      // Success always builds a fresh adapter, including on refresh.
      showFollowers(fanFollowers);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // This snapshot is read back in onResume into savedLayoutState, which covers returns that bring no
    // saved-instance bundle.
    savedState = new Bundle();
    View v = getView();
    if (v != null) {
      RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
      if (recyclerView.getLayoutManager() != null) {
        savedState.putParcelable("main_recycler_view", recyclerView.getLayoutManager().onSaveInstanceState());
      }
    }
  }

  @Override
  public void onRefresh() {
    View v = getView();
    if (v == null) {
      return;
    }

    SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_to_refresh);
    // The spinner is shown only when refresh is enabled, and onResult hides it under the same
    // check.
    if (refreshLayout.isEnabled()) {
      refreshLayout.setRefreshing(true);
    }
    // The result comes back through onResult.
    FanController.getInstance().loadFollowers(fanId, this);
  }

  @Override
  public void update(Observable observable, Object o) {
    View v = getView();
    if (v == null) {
      return;
    }

    RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
    if (o instanceof ServiceHolder) {
      // Reselecting the followers tab jumps to the top and reloads; canScrollVertically(-1) is
      // true only when the list is not already at the top.
      if (((ServiceHolder)o).getService().getId() == R.id.collection_followers_tab) {
        if (recyclerView.canScrollVertically(-1)) {
          recyclerView.scrollToPosition(0);
        }
        onRefresh();
      }
    }
    else if (o instanceof CollectionContainerFragment.CollectionChangedEvent) {
      // Collection changes only scroll to the top, with no reload.
      if (recyclerView.canScrollVertically(-1)) {
        recyclerView.scrollToPosition(0);
      }
    }
    else if (o instanceof NetworkMonitor.ConnectivityEvent) {
      // Reads the current state rather than anything in the event, and applies it on the
      // dispatcher only when it differs from canFollow.
      final boolean isOnline = Platform.getNetwork().isOnline();
      if (canFollow != isOnline) {
        Platform.getDispatcher().post(new Runnable() {
          @Override
          public void run() {
            setCanFollow(isOnline);
          }
        });
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // savedState is null before the first pause, so on the first resume any position from the
    // saved-instance bundle is kept.
    if (savedState != null) {
      savedLayoutState = savedState.getParcelable("main_recycler_view");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    View v = getView();
    if (v != null) {
      RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
      if (recyclerView.getLayoutManager() != null) {
        // Same key that onPause and onViewStateRestored use.
        outState.putParcelable("main_recycler_view", recyclerView.getLayoutManager().onSaveInstanceState());
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    View v = getView();
    // Without a view, nothing is registered or loaded here.
    if (v == null) {
      return;
    }

    // Set before the load so the first adapter gets the current state.
    canFollow = Platform.getNetwork().isOnline();

    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_to_refresh);
    swipeRefreshLayout.setOnRefreshListener(this);
    // Pull-to-refresh is enabled only for a logged-in user and only with isForUser.
    swipeRefreshLayout.setEnabled(Login.getInstance().isLoggedIn() && isForUser);
    // Runs on every start, so returning to the screen refetches.
    FanController.getInstance().loadFollowers(fanId, this);

    // Both registrations are undone in onStop, so keep the two lists paired.
    AppServices.getAccountService().accountChanges.addObserver(this);
    Platform.getNetwork().addObserver(this);
  }

  @Override
  public void onStop() {
    super.onStop();

    View v = getView();
    // If the view is already gone, the listener and observer removals below are skipped.
    if (v == null) {
      return;
    }

    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_to_refresh);
    swipeRefreshLayout.setOnRefreshListener(null);

    AppServices.getAccountService().accountChanges.deleteObserver(this);
    Platform.getNetwork().removeObserver(this);
  }

  public final void showFollowers(FanFollowers fanFollowers) {
    View v = getView();
    if (v == null) {
      return;
    }

    RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
    // canFollow is read once here; later changes reach the adapter through setCanFollow.
    followersAdapter = new FollowersAdapter(v.getContext(), fanFollowers, isForUser, newnessDate, canFollow);
    recyclerView.setAdapter(followersAdapter);
    // Restores the scroll position once the new adapter is attached.
    if (savedLayoutState != null && recyclerView.getLayoutManager() != null) {
      recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutState);
    }
  }

  public final void showError() {
    View v = getView();
    if (v == null) {
      return;
    }

    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_to_refresh);
    // Disables pull-to-refresh, so onRefresh and onResult leave the spinner alone until onStart
    // enables it again; retrying goes through retryListener.
    swipeRefreshLayout.setEnabled(false);

    RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
    // With isForUser the offline adapter also gets the white color.
    if (isForUser) {
      recyclerView.setAdapter(new OfflineMessageAdapter(
          v.getContext(), R.color.shared_white, retryListener));
    }
    else {
      recyclerView.setAdapter(new OfflineMessageAdapter(v.getContext(), retryListener));
    }
    if (savedLayoutState != null && recyclerView.getLayoutManager() != null) {
      recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutState);
    }
  }

  private void setCanFollow(boolean canFollow) {
    this.canFollow = canFollow;
    // The value goes to the adapter's setHighlightNew; before the first load there is no adapter
    // and only the field changes.
    if (followersAdapter != null) {
      followersAdapter.setHighlightNew(canFollow);
    }
  }
}
