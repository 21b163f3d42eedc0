/*
 * Keeps the feed's stories per group as a FeedStories built lazily from the FeedResponse that
 * FeedController currently holds, rebuilding it when the controller's feed object changes and has
 * been post-processed. Reads go through current(); refreshGroups marks groups stale and lets all
 * callers share one controller refresh, and fetchOlderStories appends later pages with at most one
 * load per group at a time. The fields are guarded by the instance lock, while observers on events
 * are notified outside it.
 */
package app.feed;

import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.fanapp.feed.data.FeedBandInfo;
import com.mivevex.fanapp.feed.data.FeedFanInfo;
import com.mivevex.fanapp.feed.data.FeedNewCounts;
import com.mivevex.fanapp.feed.data.FeedResponse;
import com.mivevex.fanapp.home.data.DeprecatedFeedBandInfo;
import com.mivevex.fanapp.home.data.DeprecatedFeedFanInfo;
import com.mivevex.fanapp.home.data.FeedStories;
import com.mivevex.fanapp.home.data.StoryFilter;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.NamedObservable;

import app.feed.events.OlderStoriesLoaded;
import app.feed.events.StoriesChanged;
import app.feed.events.StoriesChangedEvent;
import android.util.Pair;
import services.AppServices;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * The feed's stories by group, built from the feed FeedController holds, plus the older pages
 * loaded since. StoriesChanged and OlderStoriesLoaded are posted on getEvents().
 */
public class StoryStore implements Observer {

  private final NamedObservable events = new NamedObservable("stories");

  // built from builtFrom; null until a feed exists
  private FeedStories stories;
  /**
   * Compared by identity in current() to tell whether the controller now holds another feed.
   */
  private FeedResponse builtFrom;

  // groups to load again before they are read
  private final Set<StoryGroup> staleGroups = new HashSet<>();
  /**
   * The refresh in flight, or null; both its success and its failure reset it.
   */
  private Promise<Void> refreshing;
  /**
   * Pending older-page load per group, removed as soon as its page answer arrives.
   */
  private final Map<StoryGroup, Promise<Integer>> olderLoads = new HashMap<>();

  public StoryStore() {
    // The store observes the controller from construction on; update relays new feeds to this
    // store's own observers.
    FeedController.getInstance().observable.addObserver(this);
  }

  public NamedObservable getEvents() {
    return events;
  }

  @Override
  public void update(Observable observable, Object event) {
    // a new feed was set
    if (event instanceof StoriesChangedEvent) {
      // Only an event is posted here; the stories are rebuilt by current() on the next read.
      events.notifyObservers(new StoriesChanged());
    }
  }

  public Promise<List<Story>> getStories(final StoryGroup group) {
    FeedStories current;
    synchronized (this) {
      // A stale group forces a reload even when built stories exist.
      current = staleGroups.contains(group) ? null : current();
    }
    if (current != null) {
      return new Promise<List<Story>>().resolve(current.getStories(group));
    }
    return refreshGroups(Collections.singleton(group))
        .map(new Promise.Mapper<Void, List<Story>>() {
          @Override
          public List<Story> apply(Void value) {
            FeedStories loaded = current();
            // After the refresh, current() rebuilds from the new feed; with no feed held the group
            // reads as empty.
            return loaded == null ? Collections.<Story>emptyList() : loaded.getStories(group);
          }
        });
  }

  /**
   * Loads the feed again; a load already running is shared.
   */
  public synchronized Promise<Void> refreshGroups(Collection<StoryGroup> groups) {
    // Groups are added even when joining a running refresh, and its success clears every stale
    // mark at once.
    staleGroups.addAll(groups);
    if (refreshing != null) {
      // Every caller during a refresh gets the same promise, so only one controller refresh runs.
      return refreshing;
    }
    refreshing = FeedController.getInstance().refresh()
        .map(new Promise.Mapper<FeedResponse, Void>() {
          @Override
          public Void apply(FeedResponse feed) {
            synchronized (StoryStore.this) {
              staleGroups.clear();
              refreshing = null;
            }
            return null;
          }
        })
        .onError(new Promise.ErrorCallback() {
          @Override
          public void onFailure(String message, Throwable error) {
            synchronized (StoryStore.this) {
              // Only the in-flight promise is reset on failure; stale marks remain, so the next
              // read of those groups tries again.
              refreshing = null;
            }
          }
        });
    return refreshing;
  }

  /**
   * The groups load again the next time they are read.
   */
  public void invalidate(Collection<StoryGroup> groups) {
    synchronized (this) {
      staleGroups.addAll(groups);
    }
    // The event is posted after the lock is released.
    events.notifyObservers(new StoriesChanged());
  }

  /**
   * Loads the page of the group's stories older than its last one; gives how many came.
   */
  public synchronized Promise<Integer> fetchOlderStories(final StoryGroup group) {
    FeedStories current = current();
    Token tail = current == null ? null : current.getTailToken(group);
    if (tail == null) {
      // With no feed or no tail token for the group there is nothing older to ask for, so 0
      // resolves at once with no request.
      return new Promise<Integer>().resolve(0);
    }
    Promise<Integer> running = olderLoads.get(group);
    if (running != null) {
      return running;
    }

    final Promise<Integer> result = new Promise<>();
    olderLoads.put(group, result);
    // The cursor is the group name and the tail token's string form joined by a colon, for example
    // g and t give "g:t".
    String cursor = group.getName() + ":" + tail;
    FeedController.getInstance().fetchFeedPage(cursor, AppServices.getAccount().getUsername(), new FeedController.FeedListener() {
      @Override
      public void onPageLoaded(FeedResponse page, Throwable t) {
        synchronized (StoryStore.this) {
          // Removed before the result is known, so a later call can start a new load even when
          // this one failed.
          olderLoads.remove(group);
        }
        if (page == null) {
          result.reject("Could not load older stories", t);
          return;
        }
        int count;
        try {
          page.postProcess();
          FeedStories more = build(page);
          // The count covers only this group's stories in the new page, though the appended page
          // may hold other groups too.
          count = more.getStories(group).size();
          synchronized (StoryStore.this) {
            stories = stories.append(more);
          }
        } catch (RuntimeException e) {
          // Any runtime failure while building the page rejects the promise and posts no event.
          result.reject("Could not process older stories", e);
          return;
        }
        events.notifyObservers(new OlderStoriesLoaded());
        result.resolve(count);
      }
    });
    return result;
  }

  public synchronized Promise<List<Story>> removeStory(StoryGroup group, final Token storyToken) {
    FeedStories current = current();
    if (current == null) {
      return new Promise<List<Story>>().resolve(Collections.<Story>emptyList());
    }
    // The filter runs over the whole FeedStories, so the story leaves every group; the group only
    // selects the returned list. The removal lasts until the controller holds another feed and
    // current() rebuilds.
    stories = current.filter(new StoryFilter() {
      @Override
      public boolean filter(Story story) {
        return !story.getStoryToken().equals(storyToken);
      }
    });
    return new Promise<List<Story>>().resolve(stories.getStories(group));
  }

  /**
   * A story scrolled into view: it counts as seen, and one asking for it is acknowledged.
   */
  public void recordStoryView(Story story) {
    // An already seen story is neither reported again nor acknowledged again.
    if (story.hasBeenSeen()) {
      return;
    }
    FeedController.getInstance().onStoryOpened(story);
    if (story.hasAckWhenSeenFlag()) {
      AppServices.getMessageRepository().acknowledgeStory(story.getStoryToken());
    }
  }

  /**
   * New stories and stories with new comments in these groups, as the current feed reports them.
   */
  public Pair<Integer, Integer> getNewStoryCounts(Collection<StoryGroup> groups) {
    int newStories = 0;
    int commented = 0;
    FeedNewCounts counts = FeedController.getInstance().getNewCounts();
    if (counts != null) {
      for (StoryGroup group : groups) {
        // Featured and messages groups take their own counts and any other group the feed counts;
        // for example featured (2, 1) plus feed (5, 0) gives (7, 1).
        FeedNewCounts.NewCounts groupCounts = StoryGroup.TYPE_FEATURED.equals(group.getName()) ? counts.getFeaturedNewCounts()
            : StoryGroup.TYPE_MESSAGES.equals(group.getName()) ? counts.getMessagesNewCounts()
            : counts.getFeedNewCounts();
        if (groupCounts != null) {
          newStories += groupCounts.getStoryCount();
          commented += groupCounts.getCommentedStoryCount();
        }
      }
    }
    return new Pair<>(newStories, commented);
  }

  // the stories of the controller's feed, built again when it holds another feed
  private synchronized FeedStories current() {
    FeedResponse feed = FeedController.getInstance().feed;
    if (feed == null) {
      // the feed was dropped (logout): none of its stories stay
      stories = null;
      builtFrom = null;
    } else if (feed != builtFrom && feed.isPostProcessed()) {
      stories = build(feed);
      builtFrom = feed;
    }
    return stories;
  }

  private static FeedStories build(FeedResponse feed) {
    FeedStories built = new FeedStories(feed.getStories());
    Map<Long, DeprecatedFeedBandInfo> bands = new HashMap<>();
    // Band and fan infos are wrapped one by one under the same ids for the older FeedStories
    // post-processing.
    for (Map.Entry<Long, FeedBandInfo> band : feed.getBandInfo().entrySet()) {
      bands.put(band.getKey(), new DeprecatedFeedBandInfo(band.getValue()));
    }
    Map<Long, DeprecatedFeedFanInfo> fans = new HashMap<>();
    for (Map.Entry<Long, FeedFanInfo> fan : feed.getFanInfo().entrySet()) {
      fans.put(fan.getKey(), new DeprecatedFeedFanInfo(fan.getValue()));
    }
    built.postProcess(bands, fans, feed.getCollectedBy(), feed.getTracks());
    // The suggested-fan stories of HomeController are injected into each build, so they appear in
    // both full feeds and older pages.
    return built.injectPseudoStories(AppServices.getHomeController());
  }
}
