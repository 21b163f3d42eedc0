package checkout.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of the confirm-order list.
 */
public class BaseHolder extends RecyclerView.ViewHolder {
  public BaseHolder(View itemView) {
    super(itemView);
  }
}
