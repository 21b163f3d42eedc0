package app.ui3;

import androidx.appcompat.view.menu.ActionMenuItem;

/**
 * A stand-in for the action bar's home (up) item, so a screen can trigger the same navigation as
 * tapping it: activity.onOptionsItemSelected(new HomeMenuItem()).
 */
public class HomeMenuItem extends ActionMenuItem {
    public HomeMenuItem() {
        // The context is only read when a title or icon is set from a resource, which never
        // happens for this item.
        super(null, 0, android.R.id.home, 0, 0, null);
    }
}
