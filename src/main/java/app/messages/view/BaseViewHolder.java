/*
 * Base for the view holders of the message list, which wrap a row's view.
 */
package app.messages.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

  public BaseViewHolder(final View itemView) {
    super(itemView);
  }


}
