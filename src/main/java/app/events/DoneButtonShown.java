package app.events;

/**
 * The done button of the feed's empty-state setup became visible.
 */
public class DoneButtonShown {
}
