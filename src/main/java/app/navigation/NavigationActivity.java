package app.navigation;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.activity.ToolbarActivity;

/**
 * Activity whose action bar is a toolbar from its own layout or from the front screen's layout,
 * with the home button going back.
 */
public class NavigationActivity extends AppCompatActivity implements ToolbarActivity {
  /**
   * The toolbar currently serving as action bar; null until one is set.
   */
  public Toolbar toolbar;

  @Override
  public void setToolbar(Toolbar toolbar) {
    this.toolbar = toolbar;
    setSupportActionBar(toolbar);
  }

  /**
   * Makes the toolbar with this id in the current view hierarchy the action bar. The content view
   * (or the screen holding the toolbar) must be in place first.
   */
  public void setupToolbar(int toolbarId, boolean homeEnabled) {
    Toolbar found = findViewById(toolbarId);
    if (found == null) {
      return;
    }
    setToolbar(found);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(homeEnabled);
    }
  }

  /**
   * Public, so a helper acting for the activity (the image picker's delete option) can hand it a
   * result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
