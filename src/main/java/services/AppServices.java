package services;

/** The app's service locator: hands out the one instance of each controller and helper. */
public final class AppServices {
}
