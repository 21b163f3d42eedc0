package app.state;

/**
 * The fan's own profile (name, photo, banner) was changed.
 */
public class ProfileUpdateEvent {
}
