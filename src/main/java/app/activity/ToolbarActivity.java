package app.activity;

import androidx.appcompat.widget.Toolbar;

/**
 * An activity that takes a screen's toolbar as its action bar.
 */
public interface ToolbarActivity {
  void setToolbar(Toolbar toolbar);
}
