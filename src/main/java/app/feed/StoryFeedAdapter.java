/*
 * Drives a grouped RecyclerView feed in which each story is a group whose rows come from the first
 * matching StoryLayout decorator. Stories arrive from a StorySource as promises resolved on the
 * main thread. When a load returns none or fails, a delegate adapter (empty state or offline)
 * takes over counts, view types, holder creation and binding. While loading, an extra group for a
 * loading row can be added after the last story. The adapter observes the story source and player
 * events: story changes reload the list, player events refresh visible player holders, and each
 * reload extends the player queue with stories that follow the previously last one.
 */
package app.feed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.home.model.StorySource;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.fanapp.feed.data.FeedStory;
import com.mivevex.fanapp.home.data.FeedToken;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.home.data.story.TalreviaStory;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerEvents;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.BCLog;

import app.dialog.TalreviaAlerts;
import app.fan.collect.CollectorPager;
import app.feed.holder2.PlayerHolder;
import app.feed.holder2.StoryViewHolder;
import app.feed.layout.StoryLayout;
import app.feed2.StoryViewHolderFactory;
import app.navigation.GroupedAdapter;
import app.events.DoneButtonHidden;
import app.events.DoneButtonShown;
import app.feed.events.OlderStoriesLoaded;
import app.feed.events.StoriesChanged;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

public class StoryFeedAdapter extends GroupedAdapter<StoryViewHolder> implements Observer {
  public final StorySource storySource;
  public final OfflineFeedAdapter offlineAdapter;
  /**
   * When non-null, this answers every structural query and bind in place of this adapter's
   * stories. It is set to null whenever a load returns stories.
   */
  public GroupedAdapter<StoryViewHolder> delegate;
  public final EmptyStateAdapter emptyAdapter;

  /**
   * Held weakly so a detached RecyclerView is not kept alive. It is empty until attached, and
   * while empty refreshVisibleHolders does nothing.
   */
  public WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

  /**
   * When a load returns no stories, this flag picks the empty-state delegate over the offline one.
   * It is also passed to each holder on bind.
   */
  public boolean showFooter = true;

  public final List<StoryLayout> decorators;

  /**
   * Must be mutable for replaceStory. The initial empty list is never edited, because no index is
   * ever found in it.
   */
  public List<Story> stories;
  public StateListener listener;

  /**
   * Group index of the loading row, equal to the story count when loading began. It is set to -1
   * once loading ends.
   */
  public int loadingIndex;
  public boolean loading = false;

  public final View.OnClickListener tagClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Only views tagged with a story token string start playback; other tags are ignored.
      Object tagToken = v.getTag(R.id.item_tag_token);

      if (tagToken instanceof String) {
        playStory(v.getContext(), (String) tagToken);
      }
    }
  };

  public StoryFeedAdapter(StorySource storySource, OfflineFeedAdapter fallbackAdapter, EmptyStateAdapter emptyStateAdapter) {
    this.storySource = storySource;
    this.stories = Collections.emptyList();
    decorators = new ArrayList<>(3);
    this.emptyAdapter = emptyStateAdapter;
    this.offlineAdapter = fallbackAdapter;

    this.storySource.getEventTarget().addObserver(this);
    PlayerEvents.getInstance().getObservable().addObserver(this);

    // The first load is posted to the main looper, so it runs after construction returns rather
    // than during it.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        loadStories();
      }
    });
  }

  public void addDecorator(StoryLayout layout) {
    this.decorators.add(layout);
  }

  /**
   * Appends the talrevia stories that follow storyToken to the player queue. This happens only when
   * the current track came from this feed's tab. An unknown token appends nothing.
   */
  public final void queueFromStory(String storyToken) {
    // Example for the loop below: stories A(talrevia), B, C(talrevia), D(other) with token B queue
    // only C. Stories up to and including the token are skipped, as are non-talrevia stories after
    // it.
    if (storyToken == null) return;
    if (stories == null || stories.isEmpty()) return;

    PlayerController pc  = PlayerController.getInstance();
    TrackInfo currentTrack = pc.getCurrentTrack();

    // A source with no category gives a null tab, which matches only a feed track whose tab is
    // also null.
    FeedController.FeedTab currentTab =
      storySource.getCategory() == null ? null : storySource.getCategory().toFeedTab();

    // If the currently playing item is a feed track check to see if we need to queue more story tracks.
    if (currentTrack != null && currentTrack.isFeed() &&
        Objects.equals(currentTab, currentTrack.getFeedMetadata().getFeedTab())) {

      boolean foundToken = false;
      List<FeedStory> additionalTracks = new ArrayList<>(stories.size());

      for (Story story : stories) {
        if (story.getStoryToken().toString().equals(storyToken)) {
          foundToken = true;
        }
        else if (foundToken && story instanceof TalreviaStory) {
          TalreviaStory talrevia = (TalreviaStory) story;
          additionalTracks.add(
            new FeedStory(story.getStoryType(), story.getStoryToken().toString(), talrevia.getTrackInfo(),
                          talrevia.getItemUrl(), story.getFromValue()));
        }
      }

      if (!additionalTracks.isEmpty()) {
        pc.appendFeed(currentTab, additionalTracks);
      }
    }
  }

  /**
   * The first match wins, so the order in which decorators are added decides which layout a story
   * gets.
   */
  public final StoryLayout findDecorator(Story story) {
    for (StoryLayout candidate : decorators) {
      if (candidate.matches(story)) {
        return candidate;
      }
    }
    return null;
  }

  public int indexOfStory(Token storyToken) {
    for (int i=0, m=stories.size(); i<m; i++) {
      if (stories.get(i).getStoryToken().equals(storyToken))
        return i;
    }
    return -1;
  }

  /**
   * Converts a story token into the flat adapter position of its group's first child; an unknown
   * token gives 0.
   */
  public int groupIndexOf(Token storyToken) {
    int index = indexOfStory(storyToken);
    if (index == -1) {
      return 0;
    }
    else {
      return getFlatPosition(index, 0);
    }
  }

  public StorySource getSource() {
    return storySource;
  }

  @Override
  public void onBindChildViewHolder(StoryViewHolder holder, int group, int position) {
    if (delegate != null) {
      delegate.onBindChildViewHolder(holder, group, position);
      return;
    }
    // The loading row is bound with no story, only the footer flag.
    if (loading && group == loadingIndex) {
      holder.bind(0, 0, 0, null, showFooter, null);
      return;
    }
    int total = stories.size();

    // A group past the end of the list is logged and left unbound instead of throwing.
    if (total <= group) {
      BCLog.uiLog.error(new ArrayIndexOutOfBoundsException(group), "Attempted to display a non-existant story at index:",
                        group, "when is_loading=", loading, "loading_index=", loadingIndex, "and num stories=", stories.size());
      return;
    }

    Story story = stories.get(group);
    // Seen tracking is reported only while the source is active.
    if (storySource.isActive()) {
      storySource.storyHasBeenSeen(story);
    }
    // Only player holders get the listener that plays the tagged story.
    View.OnClickListener listener = holder instanceof PlayerHolder ? tagClickListener : null;

    holder.bind(position, group, total, story, showFooter, listener);
  }

  @Override
  public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (delegate != null) {
      return delegate.onCreateViewHolder(parent, viewType);
    }
    return StoryViewHolderFactory.createViewHolder(parent, viewType);
  }

  public void refresh() {
    loadStories();
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    // Re-registers the observers removed on detach, so a reattached adapter gets events again.
    this.recyclerRef = new WeakReference<>(recyclerView);
    this.storySource.getEventTarget().addObserver(this);
    PlayerEvents.getInstance().getObservable().addObserver(this);
  }

  public final void playStory(final Context context, final String storyToken) {
    final PlayerController controller = PlayerController.getInstance();

    TrackInfo currentTrack = controller.getCurrentTrack();
    boolean sameTrack = currentTrack != null && currentTrack.isFeed() &&
      Objects.equals(storyToken, currentTrack.getFeedMetadata().getStoryToken());

    // Tapping the story already loaded as the current feed track toggles playback. Buffering
    // counts as playing, so a tap while buffering pauses.
    if (sameTrack) {
      boolean playing = controller.isPlaying() || controller.isBuffering();

      if (playing) {
        controller.pause();
      }
      else {
        controller.resume();
      }
    }
    else if (storySource.getCategory() != null) {
      // A different story plays only when the source has a category. On the main thread, the queue
      // is built from every talrevia story, and playback starting at the tapped story waits until
      // the user agrees to clear the queue. With no category, the tap does nothing.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          if (stories == null || stories.isEmpty()) return;

          final FeedController.FeedTab tab = storySource.getCategory().toFeedTab();
          final List<FeedStory> tracks = new ArrayList<>(stories.size());

          for (Story story : stories) {
            if (story instanceof TalreviaStory) {
              TalreviaStory talrevia = (TalreviaStory) story;
              tracks.add(
                new FeedStory(story.getStoryType(), story.getStoryToken().toString(), talrevia.getTrackInfo(),
                              talrevia.getItemUrl(), story.getFromValue()));
            }
          }

          TalreviaAlerts.confirmClearUnownedQueue(context, new TalreviaAlerts.QueueClearCallback() {
            @Override
            public void onResult(boolean userAccepted) {
              if (userAccepted) {
                controller.playFeed(tab, tracks, storyToken);
              }
            }
          });
        }
      });
    }
  }

  public final void refreshVisibleHolders(PlayerEvents.NotificationType cause) {
    RecyclerView recyclerView = recyclerRef.get();
    if (recyclerView == null) return;

    LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
    if (layout == null) return;

    int firstVisible = layout.findFirstVisibleItemPosition();
    int lastVisible = layout.findLastVisibleItemPosition();

    // Visible positions are flat adapter positions, and -1 from the layout manager means nothing
    // is laid out. Both bounds are inclusive.
    if (firstVisible > -1 && lastVisible > -1 && lastVisible >= firstVisible) {
      for (int index = firstVisible; index <= lastVisible; index++) {
        RecyclerView.ViewHolder potentialHolder = recyclerView.findViewHolderForAdapterPosition(index);

        if (potentialHolder instanceof PlayerHolder) {
          // Only a TRACK_CHANGED cause passes true to player holders; every other cause passes
          // false.
          boolean isTrackChange = cause == PlayerEvents.NotificationType.TRACK_CHANGED;
          ((PlayerHolder) potentialHolder).updatePlayer(isTrackChange);
        }
      }
    }
  }

  public void removeStory(final FeedToken storyToken) {
    // The position is taken before the source removes the story, so it refers to the list as
    // currently displayed.
    final int index = groupIndexOf(storyToken);

    if (indexOfStory(storyToken) < 0) return;

    storySource.removeStory(storyToken).onValue(new Promise.MainThreadValueCallback<List<Story>>() {
      @SuppressLint("NotifyDataSetChanged")
      @Override
      public void acceptOnMain(List<Story> value) {
        stories = value;

        // Removing the last story swaps in the empty-state delegate and redraws everything,
        // instead of animating one group out.
        if (stories.isEmpty()) {
          delegate = emptyAdapter;
          notifyDataSetChanged();
        }
        else {
          notifyGroupRemoved(index);
        }
      }
    });
  }

  @SuppressLint("NotifyDataSetChanged")
  public void setShowFooter(boolean showFooter) {
    // Redraws only when the flag actually changes.
    if (this.showFooter != showFooter) {
      this.showFooter = showFooter;
      notifyDataSetChanged();
    }
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);
    this.recyclerRef.clear();
    this.storySource.getEventTarget().deleteObserver(this);
    PlayerEvents.getInstance().getObservable().deleteObserver(this);
  }

  public interface StateListener {
    void onLoadingChanged(boolean stillLoading);
  }

  public interface StoryMapper {
    Story map(Story story);
  }

  @SuppressLint("NotifyDataSetChanged")
  public void setLoadingState(boolean isLoading) {
    // Loading rows are never added while a delegate is active, so the state is left as it is.
    if(delegate != null)
      return;
    if(loading == isLoading)
      return;
    int oldGroupCount = getGroupCount();
    loading = isLoading;
    if(loading) {
      // Example: with 5 stories, turning loading on puts the row at group 5 and the group count
      // becomes 6. Turning it off then sees a count of 5, so group 5 is removed.
      loadingIndex = oldGroupCount;
      notifyGroupInserted(oldGroupCount);
    }
    else {
      // If the recorded index is now beyond the group count or negative, a full refresh replaces
      // the targeted removal.
      if(loadingIndex <= getGroupCount() && loadingIndex >= 0) {
        notifyGroupRemoved(loadingIndex);
        loadingIndex = -1;
      }
      else {
        notifyDataSetChanged();
        loadingIndex = -1;
      }

    }
  }

  public void setListener(StateListener listener) {
    this.listener = listener;
  }

  public final void notifyLoading(boolean isLoading) {
    if (listener != null) {
      listener.onLoadingChanged(isLoading);
    }
  }

  public final void loadStories() {
    storySource.getStories().onValue(new Promise.MainThreadValueCallback<List<Story>>() {
      @SuppressLint("NotifyDataSetChanged")
      @Override
      public void acceptOnMain(List<Story> value) {
        // We want to hang on to the last story in the previous list
        // in case this feed was playing when the new stories were loaded
        String previousLastStory = null;
        if (stories != null && !stories.isEmpty()) {
          previousLastStory = stories.get(stories.size() - 1).getStoryToken().toString();
        }
        stories = value;

        if (stories.isEmpty()) {
          // With no stories, the footer flag picks empty state or offline. If the chosen adapter
          // is null, the delegate becomes null and no story groups are shown.
          GroupedAdapter<StoryViewHolder> newDelegate = showFooter ? emptyAdapter : offlineAdapter;
          if (delegate != newDelegate) {
            delegate = newDelegate;
          }
        }
        else {
          delegate = null;
        }

        notifyDataSetChanged();
        // Listeners hear that loading ended whether the load succeeded or failed.
        notifyLoading(false);

        // Appends to the player queue the talrevia stories that now follow the old last story. A
        // null token, from an empty previous list, is ignored.
        queueFromStory(previousLastStory);
      }
    }).onError(new Promise.MainThreadErrorCallback() {
      @SuppressLint("NotifyDataSetChanged")
      @Override
      public void rejectOnMain(String message, Throwable error) {
        BCLog.uiLog.error(error, "Could not fetch stories...");

        // Stories are cleared so a stale list is not shown after a failed load, and the next load
        // starts with no previous last story.
        stories = Collections.emptyList();

        // An IOException means stories may exist but could not be loaded, so show the fallback adapter.
        if (error instanceof IOException || emptyAdapter == null) {
          // A null emptyAdapter also routes here, whatever the error.
          delegate = offlineAdapter;
        }
        else {
          delegate = emptyAdapter;
        }
        notifyDataSetChanged();

        notifyLoading(false);
      }
    });
  }

  /**
   * The story is replaced at the same index and only its group is refreshed. An unknown token
   * changes nothing.
   */
  public void replaceStory(Token storyToken, StoryMapper mapper) {
    int index = indexOfStory(storyToken);
    if (index >= 0 && index < stories.size()) {
      Story oldStory = stories.get(index);

      stories.remove(index);
      stories.add(index, mapper.map(oldStory));

      notifyGroupChanged(index);
    }
  }

  @Override
  public int getChildCount(int group) {
    if (delegate != null) {
      return delegate.getChildCount(group);
    }
    if(loading && group == loadingIndex) {
      return 1;
    }
    // Groups after the loading row map to the story one index lower.
    if(loading && group > loadingIndex){
      group--;
    }
    int numChildren = 0;
    // A stale index is logged and reported as zero children instead of crashing layout. A story
    // with no matching decorator also has zero children.
    try {
      Story story = stories.get(group);
      StoryLayout layout = findDecorator(story);
      if (layout != null) {
        numChildren = layout.getItemCount(story);
      }
    }
    catch(IndexOutOfBoundsException e) {
      BCLog.rootLog.warn(e, "Index out of bounds in getChildCount, isloading:",
                         loading, "loading index:", loadingIndex, "groupIndex:", group);
    }
    return numChildren;
  }

  @Override
  public int getChildViewType(int group, int position) {
    if (delegate != null) {
      return delegate.getChildViewType(group, position);
    }
    if(loading && loadingIndex == group) {
      return R.id.feed_loading_indicator;
    }
    if(loading && group > loadingIndex) {
      group--;
    }
    if (group < stories.size()) {
      Story story = stories.get(group);
      StoryLayout layout = findDecorator(story);
      // A story with no decorator, or a group past the end, reports view type 0.
      return layout != null ? layout.getLayoutId(story, position) : 0;
    }
    else {
      return 0;
    }
  }

  @Override
  public int getGroupCount() {
    if (delegate != null) {
      return delegate.getGroupCount();
    }
    // The loading row adds one group after the stories.
    if(loading) {
      return stories.size() + 1;
    }
    return stories.size();
  }

  @Override
  public void update(Observable observable, final Object event) {
    // The refresh is posted to the main looper, so views are touched only on the UI thread.
    if(event instanceof PlayerEvents.NotificationType) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          refreshVisibleHolders((PlayerEvents.NotificationType) event);
        }
      });
    }
    else if (event instanceof StoriesChanged || event instanceof OlderStoriesLoaded) {
      loadStories();
    }
    else if (event instanceof CollectorPager.PageChangeEvent) {
      // The page owner is assumed to be a TalreviaStory. Only the first equal story is refreshed.
      TalreviaStory pageModel = (TalreviaStory) ((CollectorPager.PageChangeEvent) event).getOwner();
      int total = stories.size();
      for (int i=0; i<total; i++) {
        if (stories.get(i).equals(pageModel)) {
          notifyGroupChanged(i);
          return;
        }
      }
    }
    else if (event instanceof DoneButtonShown) {
      // Done-button events matter only while the empty-state delegate is shown; otherwise they are
      // dropped.
      if (delegate instanceof EmptyStateAdapter) {
        ((EmptyStateAdapter) delegate).setDoneVisible(true);
      }
    }
    else if (event instanceof DoneButtonHidden) {
      if (delegate instanceof EmptyStateAdapter) {
        ((EmptyStateAdapter) delegate).setDoneVisible(false);
      }
    }
  }

  @Override
  public int getItemCount() {
    // Item count and view type come from the delegate when one is set, and otherwise from the
    // superclass.
    if (delegate != null) {
      return delegate.getItemCount();
    }
    return super.getItemCount();
  }

  @Override
  public int getItemViewType(int position) {
    if (delegate != null) {
      return delegate.getItemViewType(position);
    }
    return super.getItemViewType(position);
  }
}
