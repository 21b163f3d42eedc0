package state;

/**
 * App-wide state flags read across screens.
 */
public class AppState {

    /**
     * Set while the app works on the fan's downloaded collection; FanProfilePagerAdapter shows the
     * downloaded collection tabs only then.
     */
    public static volatile boolean busy;
}
