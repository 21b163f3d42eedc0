package app.feed.events;

/**
 * Posted when the counts of new stories changed.
 */
public class StoryCountsChanged {
}
