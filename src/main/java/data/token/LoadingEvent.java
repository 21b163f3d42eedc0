package data.token;

/**
 * Posted by a story source when its first load finished.
 */
public class LoadingEvent {
}
