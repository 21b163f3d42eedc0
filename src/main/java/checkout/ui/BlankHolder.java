package checkout.ui;

import android.view.View;

/**
 * A row whose layout shows everything by itself, e.g. the loading spinner.
 */
public class BlankHolder extends BaseHolder {
  public BlankHolder(View itemView) {
    super(itemView);
  }
}
