package app.events;

/**
 * The done button of the feed's empty-state setup was hidden.
 */
public class DoneButtonHidden {
}
