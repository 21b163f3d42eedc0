/*
 * Lists the fans and bands a fan follows, loaded from the fan service into a FollowingAdapter
 * whose display mode survives reloads and state saves. loadFollows fetches on start, on retry, and
 * on session or account changes. Results reach showFollows on the main thread, which updates a
 * showing adapter in place or builds a new one. Tab reselection and collection changes only scroll
 * to the top. The scroll position is snapshotted in onPause and onSaveInstanceState under the same
 * key.
 */
package fan.profile;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.BaseScreen;
import app.ui.status.LoadingAdapter;
import app.ui.status.OfflineMessageAdapter;
import app.fan.profile.FollowingAdapter;
import app.collection.CollectionContainerFragment;
import app.holder.ServiceHolder;
import com.mivevex.shared.platform.Configuration.Session;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.controller.FollowController;
import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.fanapp.fan.data.FanFollows;
import com.mivevex.shared.platform.Platform;

import services.AppServices;
import app.navigation.AppPlatform.NetworkMonitor;
import app.account.AccountChangeEvent;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * Lists what a fan follows. With isForUser, follow events update it live. A new follow reloads the
 * list, deferred to onResume while isResumed() is false. An unfollow removes the row.
 */
public class FollowingFragment extends BaseScreen implements Observer {

  /**
   * Null until the first successful load. loadFollows and showFollows compare it with the
   * RecyclerView's current adapter to tell a real list from a placeholder or an offline screen.
   */
  public FollowingAdapter adapter;
  public Parcelable savedLayoutState;
  public Bundle savedState;
  /**
   * Mode used only when no adapter exists yet: 0 on a fresh create, or the saved value on
   * recreation. Once an adapter exists, its own mode wins.
   */
  public int mode;
  public long fanId;
  public boolean isForUser;
  /**
   * Set when a follow arrives while the fragment is not resumed.
   */
  public boolean needsReload;
  /**
   * Online state, handed to each new adapter and later pushed through setShowActions.
   */
  public boolean canFollow;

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

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);

    // Both reads need an existing adapter; without one the saved position is not taken here, and
    // mode comes from onCreateView instead.
    if (savedInstanceState != null && adapter != null) {
      savedLayoutState = savedInstanceState.getParcelable("main_recycler_view");
      adapter.setMode(savedInstanceState.getInt("mode"));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Bundle args = getArguments();
    if (args != null) {
      fanId = args.getLong("fan_id");
      isForUser = args.getBoolean("is_for_user", false);
    }
    // The inflated root is the RecyclerView itself. onSaveInstanceState and showFollows cast getView() directly. The
    // findViewById(R.id.recycler_view) lookups work only if that root has this id.
    RecyclerView recyclerView = (RecyclerView)inflater.inflate(isForUser ?
        R.layout.collection_following_fragment :
        R.layout.tiled_bg_recyclerview,
        container, false);
    recyclerView.setLayoutManager(new MonkeyLinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
    recyclerView.setAdapter(new LoadingAdapter());
    if (savedInstanceState != null) {
      // Same key that onSaveInstanceState writes from the adapter.
      mode = savedInstanceState.getInt("mode");
    }
    else {
      mode = 0;
    }

    return recyclerView;
  }

  @Override
  public void onPause() {
    super.onPause();

    // Snapshot read back in onResume, which covers returns that bring no saved-instance bundle.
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
  public void update(Observable aObservable, Object aArgument) {
    // Follow broadcasts matter only with isForUser; other lists ignore them.
    if (aArgument instanceof FollowController.FollowOrigin && isForUser) {
      FollowController.FollowOrigin origin = (FollowController.FollowOrigin)aArgument;
      // Fans and bands are handled the same way: a follow needs a reload to get the new row's
      // data, while an unfollow just drops the row by id once a list exists.
      if ("fans".equals(origin.getName())) {
        if (origin.isFollowing()) {
          if (isResumed()) {
            loadFollows();
          }
          else {
            // The flag is consumed in onResume, which reloads and then clears it.
            needsReload = true;
          }
        }
        else {
          if (adapter != null) {
            adapter.removeFollowedFan(origin.getId());
          }
        }
      }
      else if ("bands".equals(origin.getName())) {
        if (origin.isFollowing()) {
          if (isResumed()) {
            loadFollows();
          }
          else {
            needsReload = true;
          }
        }
        else {
          if (adapter != null) {
            adapter.removeFollowedBand(origin.getId());
          }
        }
      }
    }
    else if (aArgument instanceof Session ||
             aArgument instanceof AccountChangeEvent) {
      // Session or account changes reload through the dispatcher, and reloadIfAttached skips the
      // fetch if the view is gone by the time it runs.
      Platform.getDispatcher().post(new Runnable() {
        @Override
        public void run() {
          reloadIfAttached();
        }
      });
    }
    else if (aArgument instanceof ServiceHolder) {
      View v = getView();
      if (v == null) {
        return;
      }
      RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);

      // Reselecting the following tab smooth-scrolls to the top but, unlike the followers list,
      // does not reload.
      if (((ServiceHolder)aArgument).getService().getId() == R.id.collection_following_tab) {
        if (recyclerView.canScrollVertically(-1)) {
          recyclerView.smoothScrollToPosition(0);
        }
      }
    }
    else if (aArgument instanceof CollectionContainerFragment.CollectionChangedEvent) {
      View v = getView();
      if (v == null) {
        return;
      }
      RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);

      // Collection changes jump to the top without animation.
      if (recyclerView.canScrollVertically(-1)) {
        recyclerView.scrollToPosition(0);
      }
    }
    else if (aArgument instanceof NetworkMonitor.ConnectivityEvent) {
      // Reads the current state and applies it on the dispatcher only when it differs from
      // canFollow.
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

    // Any number of follows seen while paused cause a single reload here.
    if (needsReload) {
      loadFollows();
      needsReload = false;
    }

    if (savedState != null) {
      savedLayoutState = savedState.getParcelable("main_recycler_view");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    View v = getView();
    // Nothing is saved before the first successful load. The view is the RecyclerView itself, so
    // it is cast directly.
    if (v != null && adapter != null) {
      RecyclerView recyclerView = (RecyclerView) v;

      RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

      // Keeps the adapter's mode across recreation; onCreateView reads it back.
      outState.putInt("mode", adapter.getMode());

      if (layoutManager != null) {
        outState.putParcelable("main_recycler_view", layoutManager.onSaveInstanceState());
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Each registration here has a matching removal in onStop. Keep the two lists equal.
    FollowController.followControllers.addObserver(this);
    FanApp.logger.addObserver(this);
    AppServices.getSessionService().sessionChanges.addObserver(this);
    AppServices.getAccountService().accountChanges.addObserver(this);
    Platform.getNetwork().addObserver(this);
    canFollow = Platform.getNetwork().isOnline();

    // Every start refetches; if an adapter is already showing, showFollows updates it in place.
    loadFollows();
  }

  @Override
  public void onStop() {
    super.onStop();

    FollowController.followControllers.deleteObserver(this);
    FanApp.logger.deleteObserver(this);
    AppServices.getSessionService().sessionChanges.deleteObserver(this);
    AppServices.getAccountService().accountChanges.deleteObserver(this);
    Platform.getNetwork().removeObserver(this);
  }

  private void onRetryClick(View aView) {
    View root = getView();
    if (root != null) {
      RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
      recyclerView.setAdapter(new LoadingAdapter());
      loadFollows();
    }

    // Shown even when the view is gone.
    OfflineMessageView.showOfflineDialog();
  }

  public final void loadFollows() {
    // Both callbacks run on the main thread, so they can touch views directly.
    AppServices.getFanService().fetchFollows(fanId)
        .onValue(new Promise.MainThreadValueCallback<FanFollows>() {
          @Override
          public void acceptOnMain(FanFollows fanFollows) {
            // allowAnimate is true for every load made here.
            showFollows(fanFollows, true);
          }
        })
        .onError(new Promise.MainThreadErrorCallback() {
          @Override
          public void rejectOnMain(String message, Throwable exception) {
            View v = getView();
            if (v == null) {
              return;
            }

            // A network failure swaps in the offline screen only when no real list is showing, and
            // shows a snackbar in every case. Any other failure keeps the current view and shows a
            // toast.
            if (exception instanceof IOException) {
              if (adapter == null || ((RecyclerView) v).getAdapter() != adapter) {
                showError();
              }
              AppServices.getNavigation().showOfflineSnackbar(getBaseActivity());
            }
            else {
              Toast.makeText(v.getContext(), R.string.following_load_error, Toast.LENGTH_LONG).show();
            }
          }
        });
  }

  public final void showFollows(FanFollows fanFollows, boolean allowAnimate) {
    View v = getView();
    if (v == null) {
      return;
    }

    RecyclerView recyclerView = (RecyclerView) v;
    // When a real adapter is already showing, it is updated in place and keeps its mode. The
    // update is posted, so it runs after stopScroll().
    if (adapter != null && recyclerView.getAdapter() == adapter) {
      recyclerView.stopScroll();
      recyclerView.post(() -> updateAdapterFollows(fanFollows));
      return;
    }

    // Carries over the mode of the adapter being replaced; mode is used only for the first
    // adapter.
    int adapterMode = adapter != null ? adapter.getMode() : mode;
    adapter = new FollowingAdapter(v.getContext(), fanFollows, adapterMode, allowAnimate, canFollow);
    recyclerView.setAdapter(adapter);
    // Reapplies the saved scroll position on top of the new adapter.
    if (savedLayoutState != null && recyclerView.getLayoutManager() != null) {
      recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutState);
    }
  }

  private void updateAdapterFollows(FanFollows fanFollows) {
    // adapter is non-null here, since showFollows posts this only after checking it.
    adapter.updateFollows(fanFollows);
  }

  private void reloadIfAttached() {
    // Posted runs can arrive after the view is destroyed.
    if (getView() == null) {
      return;
    }
    loadFollows();
  }

  public final void showError() {
    View v = getView();
    if (v == null) {
      return;
    }

    RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
    // With isForUser the offline adapter also gets the white color; retryListener reloads from
    // either variant.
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
    // The value goes to the adapter's setShowActions; without an adapter only the field changes.
    if (adapter != null) {
      adapter.setShowActions(canFollow);
    }
  }
}
