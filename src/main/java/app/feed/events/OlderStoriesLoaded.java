package app.feed.events;

/**
 * Posted by a story source after a page of older stories was appended.
 */
public class OlderStoriesLoaded {
}
