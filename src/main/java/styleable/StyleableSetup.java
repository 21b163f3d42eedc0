package styleable;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * App-wide styling set once at start-up, before any view is inflated.
 */
public class StyleableSetup {

    /**
     * Lets vector drawables referenced from resources (selectors, compound drawables, layer
     * lists) load through AppCompat on every API level.
     */
    public static void setup(Application application) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
