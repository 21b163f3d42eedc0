/*
 * Base screen for editing a custom list. It shows an EditItemsFragment and a title that the
 * subclass provides. When the fragment reports it is finished or the done action is used, it
 * returns RESULT_OK with the fragment's result intent. On recreation it reuses the fragment the
 * fragment manager restored instead of adding a second one.
 */
package app.discover;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mivevex.androix.R;

import androidx.core.view.MenuItemCompat;

import app.ui.BaseActivity;

public abstract class EditCustomActivity extends BaseActivity {
    public EditItemsFragment fragment;
    public View doneButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_custom_activity);
        setTitle(null);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView title = (TextView)findViewById(R.id.action_bar_title);
        if (title != null) {
            title.setText(getTitleResId());
        }

        fragment = (EditItemsFragment)getSupportFragmentManager().findFragmentById(R.id.list_view_fragment);
        boolean restored = fragment != null;
        if (!restored) {
            fragment = getFragment();
        }
        // Set on every creation, including for a restored fragment, so the fragment reports to
        // this activity rather than a destroyed one.
        fragment.setOnFinishListener(new EditItemsFragment.OnFinishListener() {
            @Override
            public void onFinished(EditItemsFragment fragment) {
                finishWithResult();
            }
        });

        if (!restored) {
            getSupportFragmentManager().beginTransaction()
                .add(R.id.list_view_fragment, fragment)
                .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_custom_genres, menu);

        MenuItem item = menu.findItem(R.id.done);
        doneButton = MenuItemCompat.getActionView(item);
        // A custom action view does not route taps to onOptionsItemSelected, so the done view gets
        // its own click listener.
        doneButton.setOnClickListener(doneClickListener);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.done:
            finishWithResult();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    public abstract EditItemsFragment getFragment();

    public abstract int getTitleResId();

    public View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finishWithResult();
        }
    };

    /**
     * Every finish path in this class lands here, and DiscoverFragment.onActivityResult acts only
     * on RESULT_OK.
     */
    public final void finishWithResult() {
        setResult(RESULT_OK, fragment.buildResultIntent());
        finish();
    }

}
