/*
 * Holder for the offline row: on creation it paints the holder view white, if the layout has one,
 * and it can attach a reload click handler.
 */
package app.messages.view;

import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;

import androidx.core.content.ContextCompat;

public class OfflineMessageViewHolder extends BaseViewHolder {

  public OfflineMessageViewHolder(View itemView) {
    super(itemView);
    final View holderView = itemView.findViewById(R.id.offline_message_holder);
    if (holderView != null) {
      holderView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
    }
  }

  /**
   * A null listener leaves the prompt's current handler in place; the layout must contain the
   * reload prompt.
   */
  public void setReloadListener(View.OnClickListener onClickListener) {
    final TextView reloadPrompt = itemView.findViewById(R.id.offline_message_reload_prompt);

    if (onClickListener != null) {
      reloadPrompt.setOnClickListener(onClickListener);
    }
  }
}
