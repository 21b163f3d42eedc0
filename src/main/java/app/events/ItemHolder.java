package app.events;

/**
 * A screen, view or row that the monkey-mode EventBus can drive: onEvent performs one random
 * action, as a user would.
 */
public interface ItemHolder {
    void onEvent(EventBus bus);
}
