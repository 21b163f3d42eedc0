/*
 * Shows a list of stories for the groups in the "groups" argument. The first group drives the
 * GroupStorySource and the empty state. The source and adapter are created once and reused across
 * views; onDestroyView detaches the adapter and onCreateView attaches it again. onResume adds the
 * per-run pieces (a pagination listener, the AppServices observer and a ScrollToTopObserver), and
 * onPause removes them. Swipe-to-refresh, the new-stories button and matching StoriesChangedEvents
 * all lead to a refresh. A token scroll requested before the view exists is held in pendingToken
 * and replayed by onResume.
 */
package app.feed;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.feed.events.RefreshEnabledEvent;
import app.feed.events.StoriesChangedEvent;
import app.feed.holder2.StoryViewHolder;
import app.feed.layout.InboxMessageStoryLayout;
import app.feed.layout.NonFolloweePurchaseStoryLayout;
import app.feed.layout.SuggestedFansStoryLayout;
import app.feed.layout.TalreviaStoryLayout;
import app.feed.layout2.DefaultMessageLayout;
import app.feed.layout2.ThanksMessageLayout;
import app.feed2.StoryPrecacher;
import app.feed3.LoadingIndicatorDecoration;
import app.feed3.NewStoriesButtonController;
import app.feed3.ScrollToTopObserver;
import app.feed3.StoryPaginationListener;
import app.feed3.StoryRefreshListener;
import app.feed3.StoryViewTracker;
import app.recycler.NoScrollLinearLayoutManager;
import services.AppServices;
import app.connectivity.ConnectionManager;
import app.ui.BaseScreen;

import com.mivevex.androix.R;
import com.mivevex.androix.home.model.StorySource;
import com.mivevex.androix.home.widget.FeedLayoutManager;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.fanapp.home.data.FeedToken;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import androidx.core.content.res.ResourcesCompat;

/**
 * Shows the stories of the groups passed in the "groups" argument. It observes AppServices between
 * onResume and onPause: it registers in onResume and is deleted in onPause.
 */
public class FeedFragment extends BaseScreen implements Observer {
  /**
   * Created on the first onCreateView from the first group and kept, so later refreshers and the
   * adapter share it.
   */
  public GroupStorySource storySource;

  /**
   * Rebuilt with each view; update forwards every observed event to it.
   */
  public NewStoriesButtonController feedHelper;

  public StoryRefreshListener refreshHandler;

  public SwipeRefreshLayout swipeRefreshLayout;

  public RecyclerView recyclerView;

  public StoryFeedAdapter adapter;

  /**
   * Replaced on each onResume; onPause removes the current instance.
   */
  public StoryPaginationListener scrollListener;

  public ScrollToTopObserver scrollToTopObserver;

  /**
   * Set when scrollToToken runs before recyclerView exists; cleared once a scroll is scheduled.
   */
  public FeedToken pendingToken;

  /**
   * Called once per onCreateView with the shared storySource.
   */
  public StoryRefreshListener createRefresher(SwipeRefreshLayout swipeLayout, StorySource source) {
    return new StoryRefreshListener(swipeLayout, source);
  }

  public void attachScrollListener(RecyclerView recyclerView) {
    recyclerView.addOnScrollListener(new StoryScrollListener(recyclerView.getContext(), getAdapter()));
  }

  public StoryFeedAdapter getAdapter() {
    return adapter;
  }

  @Override
  public boolean isCastEnabled() {
    return false;
  }

  /**
   * Builds a new list on each call. A missing arguments bundle or a missing "groups" array logs an
   * error and yields an empty list. Each element is cast to StoryGroup.
   */
  public final ArrayList<StoryGroup> getStoryGroups() {
    Bundle arguments = getArguments();
    if (arguments == null) {
      BCLog.uiLog.error("No arguments available.");
      return new ArrayList<>();
    }

    Parcelable[] groups = arguments.getParcelableArray("groups");
    if (groups == null) {
      BCLog.uiLog.error("No groups supplied for fragment.");
      return new ArrayList<>();
    }

    ArrayList<StoryGroup> list = new ArrayList<>(groups.length);
    for (Parcelable group : groups) {
      list.add((StoryGroup) group);
    }

    return list;
  }

  /**
   * The inflated layout must contain swipe_to_refresh and recycler_view; new_stories_button is
   * optional.
   */
  public int getLayoutId() {
    return R.layout.home_fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    BCLog.uiLog.debug();

    View rootView = inflater.inflate(getLayoutId(), container, false);
    feedHelper = new NewStoriesButtonController(getStoryGroups(), rootView);

    swipeRefreshLayout = rootView.findViewById(R.id.swipe_to_refresh);
    recyclerView = rootView.findViewById(R.id.recycler_view);

    FeedLayoutManager layoutManager = new FeedLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false);

    // The pool is the shared LoadingIndicatorDecoration instance, which FeedContainerFragment
    // clears when its view is destroyed.
    recyclerView.setRecycledViewPool(LoadingIndicatorDecoration.getInstance());
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.addOnScrollListener(new StoryViewTracker());

    Context context = inflater.getContext();
    swipeRefreshLayout.setColorSchemeColors(
      ResourcesCompat.getColor(context.getResources(), R.color.shared_bc_aqua, context.getTheme()));

    // Requires at least one group in the arguments.
    StoryGroup group = getStoryGroups().get(0);

    if (storySource == null) {
      storySource = new GroupStorySource(group);
    }
    refreshHandler = createRefresher(swipeRefreshLayout, storySource);
    swipeRefreshLayout.setOnRefreshListener(refreshHandler);

    // Built only once, so a recreated view gets back the same adapter with its decorators.
    if (adapter == null) {
      EmptyStateAdapter emptyAdapter = EmptyStateAdapter.create(group);
      OfflineFeedAdapter offlineAdapter = new OfflineFeedAdapter(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Tapping the offline row asks ConnectionManager to retry, then shows the offline
          // dialog.
          ConnectionManager.getInstance().retry(null);

          OfflineMessageView.showOfflineDialog();
        }
      });

      adapter = new StoryFeedAdapter(storySource, offlineAdapter, emptyAdapter);
      adapter.addDecorator(new TalreviaStoryLayout());
      adapter.addDecorator(new DefaultMessageLayout());
      adapter.addDecorator(new ThanksMessageLayout());
      adapter.addDecorator(new SuggestedFansStoryLayout());
      adapter.addDecorator(new InboxMessageStoryLayout());
      adapter.addDecorator(new NonFolloweePurchaseStoryLayout());
    }

    recyclerView.setAdapter(adapter);

    attachScrollListener(recyclerView);

    Button newStoriesButton = rootView.findViewById(R.id.new_stories_button);
    if (newStoriesButton != null) {
      newStoriesButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onNewStoriesClicked(FeedFragment.this);
        }
      });
    }

    return rootView;
  }

  /**
   * Static entry point used by the new-stories button's click listener.
   */
  public static void onNewStoriesClicked(FeedFragment feed) {
    feed.scrollToTopAndRefresh();
  }

  /**
   * @param token The token to scroll to.
   */
  public void scrollToToken(final FeedToken token) {
    // Without a list, the token is kept for onResume. Otherwise the scroll runs after a 60 ms
    // post. It is driven by a NoScrollLinearLayoutManager passed to startSmoothScroll, targeting
    // groupIndexOf(token).
    if (recyclerView == null) {
      pendingToken = token;
      return;
    }

    pendingToken = null;

    recyclerView.postDelayed(new Runnable() {
      @Override
      public void run() {
        // The fragment's view may have been destroyed during the delay.
        if (getView() == null) {
          return;
        }

        ((LinearLayoutManager) getRecyclerView(FeedFragment.this).getLayoutManager()).startSmoothScroll(
          new NoScrollLinearLayoutManager(getRecyclerView(FeedFragment.this).getContext(),
            getFeedAdapter(FeedFragment.this).groupIndexOf(token)));
      }
    }, 60);
  }

  /**
   * Jumps to position 0 without animation, then starts a refresh through the handler built in
   * onCreateView; it does nothing without a view.
   */
  public final void scrollToTopAndRefresh() {
    View rootView = getView();
    if (rootView == null) {
      return;
    }

    RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);

    // scroll back to top and fetch
    recyclerView.scrollToPosition(0);
    refreshHandler.startRefresh();
  }

  /**
   * Shows or hides the adapter footer; ignored before the adapter exists.
   */
  public void setLoadingEnabled(boolean enabled) {
    if (adapter != null) {
      adapter.setShowFooter(enabled);
    }
  }

  /**
   * Detaching the adapter makes it stop observing the story store and the player; onCreateView
   * attaches it again.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    recyclerView.setAdapter(null);
  }

  /**
   * onResume adds a new StoryPaginationListener each time, so it must be removed here or listeners would
   * pile up across runs.
   */
  @Override
  public void onPause() {
    super.onPause();

    View rootView = getView();
    if (rootView != null) {
      RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
      recyclerView.removeOnScrollListener(scrollListener);

      if (swipeRefreshLayout != null) {
        // Stops any running refresh indicator and its animation as the fragment leaves the screen.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.destroyDrawingCache();
        swipeRefreshLayout.clearAnimation();
      }

      AppServices.getInstance().observable.deleteObserver(this);
    }

    // Pairs with the adapter.registerAdapterDataObserver call in onResume, which makes a new tracker on each run.
    if (scrollToTopObserver != null) {
      adapter.unregisterAdapterDataObserver(scrollToTopObserver);
    }
  }

  /**
   * Three independent checks run. A StoriesChangedEvent is consumed and triggers a refresh only
   * when its groups match this fragment's groups. A RefreshEnabledEvent toggles swipe-to-refresh.
   * Every event is also passed to feedHelper.
   */
  @Override
  public void update(Observable o, Object arg) {
    View rootView = getView();
    if (rootView == null) {
      return;
    }

    if (arg instanceof StoriesChangedEvent) {
      StoriesChangedEvent event = (StoriesChangedEvent) arg;
      if (StoryGroup.contentsEqual(getStoryGroups(), event.getGroups())) {
        event.consume();
        scrollToTopAndRefresh();
      }
    }

    if (arg instanceof RefreshEnabledEvent) {
      RefreshEnabledEvent event = (RefreshEnabledEvent) arg;
      SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_to_refresh);
      swipeRefreshLayout.setEnabled(event.isEnabled());
    }

    if (feedHelper != null) {
      feedHelper.onEvent(arg);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    View rootView = getView();
    if (rootView != null) {
      RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
      scrollListener = new StoryPaginationListener((LinearLayoutManager) this.recyclerView.getLayoutManager(), adapter);
      recyclerView.addOnScrollListener(scrollListener);

      AppServices.getInstance().observable.addObserver(this);
      // Read directly because no events arrive while paused, when the observer is removed.
      swipeRefreshLayout.setEnabled(AppServices.getInstance().isRefreshEnabled());

      scrollToTopObserver = new ScrollToTopObserver(this.recyclerView);
      adapter.registerAdapterDataObserver(scrollToTopObserver);

      adapter.refresh();

      // a scroll requested before the view existed is done now
      if (pendingToken != null) {
        // recyclerView is set now, so this schedules the scroll and clears pendingToken.
        scrollToToken(pendingToken);
      }
    }
  }

  /**
   * Static accessors used by the Runnable posted in scrollToToken.
   */
  public static RecyclerView getRecyclerView(FeedFragment fragment) {
    return fragment.recyclerView;
  }

  public static StoryFeedAdapter getFeedAdapter(FeedFragment fragment) {
    return fragment.adapter;
  }

  /**
   * When scrolling stops, finds the story in the first visible row and its index in the adapter.
   * Once the source's story list promise yields a value, it precaches stories from that index.
   */
  public static class StoryScrollListener extends RecyclerView.OnScrollListener {
    public final StoryPrecacher precacher;

    public final StoryFeedAdapter adapter;

    public StoryScrollListener(Context context, StoryFeedAdapter adapter) {
      this.precacher = new StoryPrecacher(context, 2);
      this.adapter = adapter;
    }

    @Override
    public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
      if (newState == RecyclerView.SCROLL_STATE_IDLE) {
        LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
        // An empty list gives NO_POSITION, for which findViewByPosition returns null and the
        // method stops.
        View firstVisible = layout.findViewByPosition(layout.findFirstVisibleItemPosition());
        if (firstVisible == null) {
          return;
        }

        // Assumes the first visible row's holder is a StoryViewHolder.
        StoryViewHolder holder = (StoryViewHolder) recyclerView.getChildViewHolder(firstVisible);
        if (holder == null) {
          return;
        }

        Story story = holder.getStory();
        if (story == null) {
          return;
        }

        // Computed before the asynchronous callback and made final so the callback can capture it.
        final int index = adapter.indexOfStory(story.getStoryToken());

        adapter.getSource().getStories().onValue(new Promise.ValueCallback<List<Story>>() {
          @Override
          public void accept(List<Story> stories) {
            precacher.precacheStories(stories, index);
          }
        });
      }
    }
  }
}
