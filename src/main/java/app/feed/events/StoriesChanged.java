package app.feed.events;

/**
 * Posted by a story source when its stories were replaced, so views reload them.
 */
public class StoriesChanged {
}
