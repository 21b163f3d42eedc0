package app.feed.events;

/**
 * Says whether the "new stories" count may be shown over the feed.
 */
public class StoriesVisibilityChanged {
  private final boolean visible;

  public StoriesVisibilityChanged(boolean visible) {
    this.visible = visible;
  }

  public boolean isVisible() {
    return visible;
  }
}
