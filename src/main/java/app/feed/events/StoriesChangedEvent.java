package app.feed.events;

import com.mivevex.fanapp.home.data.StoryGroup;

import java.util.Collection;

/**
 * Asks the feed showing these groups to scroll up and refresh; the first one that does consumes it.
 */
public class StoriesChangedEvent {
  private final Collection<StoryGroup> groups;
  private boolean consumed;

  public StoriesChangedEvent(Collection<StoryGroup> groups) {
    this.groups = groups;
  }

  public Collection<StoryGroup> getGroups() {
    return groups;
  }

  public void consume() {
    consumed = true;
  }

  public boolean isConsumed() {
    return consumed;
  }
}
