/*
 * Holds a RecyclerView row view with no binding logic of its own.
 */
package app.radio;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RadioBaseHolder extends RecyclerView.ViewHolder {

  public RadioBaseHolder(View itemView) {
    super(itemView);
  }
}
