package checkout.ui;

import android.view.View;

/**
 * A fixed header row that separates sections of the order.
 */
public class SpacerHolder extends BaseHolder {
  public SpacerHolder(View itemView) {
    super(itemView);
  }
}
