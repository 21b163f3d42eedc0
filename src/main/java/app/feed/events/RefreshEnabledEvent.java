package app.feed.events;

/**
 * Turns pull-to-refresh of the feed on or off.
 */
public class RefreshEnabledEvent {
  private final boolean enabled;

  public RefreshEnabledEvent(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
