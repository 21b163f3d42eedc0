package app.ui;

import android.os.Bundle;

import com.mivevex.androix.R;

import app.navigation.AppGlobals;

public class BaseScreen extends AppGlobals {

  @Override
  public int getActionBarTitleId() {
    return R.id.action_bar_title;
  }

  /**
   * Returns false here; subclasses may override to enable home.
   */
  public boolean isHomeEnabled() {
    return false;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public void onRestoreState(Bundle state) {}

  /**
   * Whether this screen shows the cast button in its action bar; true here, screens nested in a
   * host that has its own cast button override it to false.
   */
  public boolean isCastEnabled() {
    return true;
  }

}
