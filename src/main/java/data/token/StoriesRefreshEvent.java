package data.token;

/**
 * Asks story sources to reload their newest stories.
 */
public class StoriesRefreshEvent {
}
