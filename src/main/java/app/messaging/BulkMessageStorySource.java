/*
 * Supplies one band's messages as a StorySource: the newest page (the head) is fetched first, then
 * older pages are appended using the oldest loaded story as the cursor. The stories list stays
 * null until the head request settles, and getStories, fetchOlderStories and isHeadLoading check
 * for that. headPromise and olderPromise hold requests in flight and are cleared when each
 * completes, so repeated calls join a pending request. Results are filtered against dismissed
 * stories, and changes reach observers through eventNotifier, while repository events trigger
 * refreshes or drop removed messages.
 */
package app.messaging;

import com.mivevex.androix.home.model.StorySource;
import com.mivevex.androix.messaging.model.DismissedStoriesFilter;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;

import app.filter.StoryFilters;
import data.token.LoadingEvent;
import data.token.MessageTokenHolder;
import data.token.StoriesRefreshEvent;
import app.feed.events.OlderStoriesLoaded;
import app.feed.events.StoriesChanged;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BulkMessageStorySource implements StorySource, Observer {
  // the api endpoint takes basically the last story that we loaded (ie, the oldest one),
  // and goes backwards in time (ie, forwards in the list)
  private final MessageRepository messagesApi;
  /**
   * Named from the band id, e.g. band 42 gives "bulk-messages-42"; the fragment observes it for
   * loading, failure and change events.
   */
  private final NamedObservable eventNotifier;

  private final long bandId;
  private final long bandImageId;
  private final String bandName;

  /**
   * Null means the head has not settled yet. An empty list means it settled with nothing, either
   * because there are no messages or because the load failed.
   */
  private List<Story> stories;
  /**
   * Set when a head load fails and cleared when one succeeds; getStories checks it only while
   * stories is null.
   */
  private boolean headFailed;

  private Promise<List<Story>> headPromise;
  private Promise<List<Story>> olderPromise;

  private final DismissedStoriesFilter dismissedFilter;

  public BulkMessageStorySource(long bandId, long bandImageId, String bandName, MessageRepository messagesApi) {
    this.bandId = bandId;
    this.bandImageId = bandImageId;
    this.bandName = bandName;
    this.eventNotifier = new NamedObservable("bulk-messages-" + bandId);
    this.messagesApi = messagesApi;

    this.dismissedFilter = new DismissedStoriesFilter(messagesApi);
    // Registers for repository events for this object's life; update reacts to refresh requests
    // and to removed messages.
    messagesApi.getEvents().addObserver(this);
  }

  @Override
  public Observable getEventTarget() {
    return this.eventNotifier;
  }

  @Override
  public StoryGroup getCategory() {
    // there is no one specific story group to which this feed corresponds
    return null;
  }

  @Override
  public Promise<Integer> fetchOlderStories() {
    if (olderPromise != null) {  // the caller already requested fetch, so return it
      return olderPromise.map(new Promise.Mapper<List<Story>, Integer>() {
        @Override
        public Integer apply(List<Story> stories) {
          return stories.size();
        }
      });
    }

    // you *have* to call getStories once to trigger the fetch of the head
    if (stories == null) {
      throw new UnsupportedOperationException("hmm");
    }

    // An empty head has no cursor story, so no request is made and 0 comes back.
    if (stories.isEmpty()) { // nothing to fetch
      return new Promise<Integer>().resolve(0);
    }

    // Both branches resolve to the size of the newly fetched batch, not the total: with 20 stories
    // loaded and a batch of 15, the promise yields 15 while stories grows to 35.
    loadOlderStories();
    return olderPromise.map(new Promise.Mapper<List<Story>, Integer>() {
      @Override
      public Integer apply(List<Story> stories) {
        return stories.size();
      }
    });
  }

  @Override
  public Promise<List<Story>> getStories() {
    if (stories == null) {
      // A new head request starts only if none is pending or the last one failed; otherwise
      // callers share the pending promise.
      if (headFailed || headPromise == null) {
        fetchHead();
      }

      return headPromise;
    } else {
      // Stored stories are filtered again on every call, so stories dismissed since the load drop
      // out before being handed back.
      this.stories = StoryFilters.filterStories(stories, this.dismissedFilter);
      return new Promise<List<Story>>().resolve(this.stories);
    }
  }

  @Override
  public boolean isActive() {
    return true;
  }

  public boolean isHeadLoading() {
    // when this is false and stories.size() == 0, we have no stories to show
    return (stories == null || stories.isEmpty()) && headPromise != null;
  }

  /**
   * Passing null as the cursor asks for the newest page. Completion clears headPromise so a later
   * updateStories starts a fresh request. Success stores the filtered list and sends a
   * LoadingEvent. Failure stores an empty list, sets headFailed and sends a MessageTokenHolder
   * with a null token, which the fragment treats as the end of loading.
   */
  private void fetchHead() {
    this.headPromise = this.messagesApi.loadBandMessages(this.bandId, null, this.bandImageId, this.bandName)
      .onCompletion(new Promise.MainThreadCompletionCallback() {
        @Override
        public void runOnMain() {
          BulkMessageStorySource.this.headPromise = null;
        }
      })
      .map(new Promise.Mapper<List<Story>, List<Story>>() {
        @Override
        public List<Story> apply(List<Story> stories) {
          return StoryFilters.filterStories(stories, BulkMessageStorySource.this.dismissedFilter);
        }
      })
      .onValue(new Promise.MainThreadValueCallback<List<Story>>() {
        @Override
        public void acceptOnMain(List<Story> value) {
          BulkMessageStorySource.this.stories = value;
          BulkMessageStorySource.this.headFailed = false;
          BulkMessageStorySource.this.eventNotifier.notifyObservers(new LoadingEvent());
        }
      })
      .onError(new Promise.MainThreadErrorCallback() {
        @Override
        public void rejectOnMain(String error, Throwable throwable) {
          BCLog.dataLog.error(throwable, "Could not load the head of messages for band", BulkMessageStorySource.this.bandId, ":", error);
          BulkMessageStorySource.this.stories = Collections.<Story>emptyList();
          BulkMessageStorySource.this.headFailed = true;
          BulkMessageStorySource.this.eventNotifier.notifyObservers(new MessageTokenHolder(null));
        }
      });
  }

  private void loadOlderStories() {
    if (stories == null || stories.isEmpty()) {
      throw new IllegalStateException("Story head has to have been fetched before we can load older stories. Duh.");
    }

    // The last story is the oldest one loaded, so its token is the cursor for the next older page.
    MessageToken lastSeenToken = (MessageToken)stories.get(stories.size() - 1).getStoryToken();
    this.olderPromise = this.messagesApi.loadBandMessages(this.bandId, lastSeenToken, this.bandImageId, this.bandName)
      .onValue(new Promise.MainThreadValueCallback<List<Story>>() {
        @Override
        public void acceptOnMain(List<Story> more) {
          // New stories are appended unfiltered and pass through the dismissed filter on the next
          // getStories call.
          BulkMessageStorySource.this.stories.addAll(more);
          BulkMessageStorySource.this.eventNotifier.notifyObservers(new OlderStoriesLoaded());
        }
      })
      .onError(new Promise.MainThreadErrorCallback() {
        @Override
        public void rejectOnMain(String error, Throwable throwable) {
          BCLog.dataLog.error(throwable, "Could not load more messages for band", BulkMessageStorySource.this.bandId, ":", error);
        }
      })
      .onCompletion(new Promise.MainThreadCompletionCallback() {
        @Override
        public void runOnMain() {
          // Clearing the pending request lets the next fetchOlderStories start a new page instead
          // of reusing this one.
          BulkMessageStorySource.this.olderPromise = null;
        }
      });
  }

  @Override
  public Promise<List<Story>> removeStory(Token token) {
    if (this.stories == null) { // first fetch hasn't finished, whatever
      return new Promise<List<Story>>().resolve(Collections.<Story>emptyList());
    }

    // Builds a new list rather than editing in place and drops every story whose token equals the
    // given one, e.g. [A, B, A] without A leaves [B].
    List<Story> newStories = new ArrayList<>(this.stories.size());
    for (Story story: this.stories) {
      if (!story.getStoryToken().equals(token)) {
        newStories.add(story);
      }
    }
    this.stories = newStories;
    return new Promise<List<Story>>().resolve(newStories);
  }

  @Override
  public void storyHasBeenSeen(Story story) {
    // Only stories flagged to acknowledge when seen are reported. The acknowledgment request and
    // the local acknowledged flag, keyed by the token's string form, are set together.
    if (story.hasAckWhenSeenFlag()) {
      this.messagesApi.acknowledgeStory(story.getStoryToken());
      this.messagesApi.setAcknowledged(story.getStoryToken().toString(), true);
    }
  }

  @Override
  public void update(Observable observable, Object o) {
    if (o instanceof StoriesRefreshEvent) {
      updateStories();
    }

    if (o instanceof MessageTokenHolder) {
      // remove the old one, do our own little optimistic removal
      final MessageTokenHolder holder = (MessageTokenHolder)o;
      // A null token, as in the failure event fetchHead sends, removes nothing. Otherwise the
      // removal is posted to the dispatcher to run later, and observers then hear StoriesChanged.
      if (holder.getMessageToken() != null) {
        Platform.getDispatcher().post(new Runnable() {
          @Override
          public void run() {
            removeStory(holder.getMessageToken());
            eventNotifier.notifyObservers(new StoriesChanged());
          }
        });
      }
    }
  }

  @Override
  public Promise<Void> updateStories() {
    // Joins a pending head request when there is one, otherwise starts a new one; observers get
    // StoriesChanged only when that request succeeds.
    if (headPromise == null) {
      fetchHead();
    }

    return headPromise
      .map(new Promise.Mapper<List<Story>, Void>() {
       @Override
       public Void apply(List<Story> list) {
         return null;
       }
     })
     .onValue(new Promise.MainThreadValueCallback<Void>() {
       @Override
       public void acceptOnMain(Void ignored) {
         eventNotifier.notifyObservers(new StoriesChanged());
       }
     });
  }
}
