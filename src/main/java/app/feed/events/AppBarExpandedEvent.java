package app.feed.events;

/**
 * Asks the feed to expand or collapse its app bar.
 */
public class AppBarExpandedEvent {
  private final boolean expanded;

  public AppBarExpandedEvent(boolean expanded) {
    this.expanded = expanded;
  }

  public boolean isExpanded() {
    return expanded;
  }
}
