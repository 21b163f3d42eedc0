/*
 * Base for a tags screen. On create it sets the subclass's layout, then sets up a toolbar titled
 * with the subclass's resource only when that title is not null.
 */
package app.ui3;

import android.os.Bundle;

import app.ui.BaseActivity;

import com.mivevex.shared.util.BCLog;

public abstract class SearchTagsBaseActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BCLog.rootLog.debug("SearchTagsActivity created");

        setContentView(getLayoutResId());

        Integer titleResId = getTagsTitleResId();
        if (titleResId != null) {
            setupToolbar(titleResId.intValue(), true);
        }
    }

    public abstract int getLayoutResId();

    public abstract Integer getTagsTitleResId();

}
