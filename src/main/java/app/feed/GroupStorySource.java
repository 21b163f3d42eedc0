/*
 * Presents one StoryGroup as a StorySource by forwarding each call, together with that group, to
 * the app's shared StoryStore. Reading, refreshing, paging older stories, removing a story and
 * recording a view all act on the store's state, so sources for different groups see one feed.
 */
package app.feed;

import com.mivevex.androix.home.model.StorySource;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.shared.data.Token;

import services.AppServices;

import java.util.Collections;
import java.util.List;
import java.util.Observable;

/**
 * The stories of one feed group, read from the app's StoryStore.
 */
public class GroupStorySource implements StorySource {
  public final StoryGroup group;

  public GroupStorySource(StoryGroup group) {
    this.group = group;
  }

  @Override
  public Promise<List<Story>> getStories() {
    return AppServices.getStoryStore().getStories(group);
  }

  @Override
  public Promise<Void> updateStories() {
    // Marks only this group stale, but StoryStore shares a refresh already running, so the promise
    // may belong to a load another group started.
    return AppServices.getStoryStore().refreshGroups(Collections.singleton(group));
  }

  @Override
  public Promise<Integer> fetchOlderStories() {
    return AppServices.getStoryStore().fetchOlderStories(group);
  }

  @Override
  public Promise<List<Story>> removeStory(Token storyToken) {
    return AppServices.getStoryStore().removeStory(group, storyToken);
  }

  @Override
  public void storyHasBeenSeen(Story story) {
    AppServices.getStoryStore().recordStoryView(story);
  }

  @Override
  public StoryGroup getCategory() {
    return group;
  }

  /**
   * Stories shown from the cached feed don't count as seen until a fresh feed arrives.
   */
  @Override
  public boolean isActive() {
    return !FeedController.getInstance().fromCache;
  }

  @Override
  public Observable getEventTarget() {
    // The store's single observable is returned, so observers also get events caused by other
    // groups; StoriesChanged carries no group.
    return AppServices.getStoryStore().getEvents();
  }
}
