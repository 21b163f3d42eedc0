/*
 * Plain holder for rows that need no binding beyond their view.
 */
package app.messages.view;

import android.view.View;

public class SimpleViewHolder extends BaseViewHolder {

  public SimpleViewHolder(final View root) {
    super(root);
  }
}
