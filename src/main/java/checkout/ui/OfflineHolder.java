package checkout.ui;

import android.view.View;

import com.mivevex.androix.R;

/**
 * The offline message shown when the order could not be loaded.
 */
public class OfflineHolder extends BaseHolder {
  public OfflineHolder(View itemView) {
    super(itemView);
  }

  public void bind(View.OnClickListener reloadListener) {
    itemView.findViewById(R.id.offline_message_reload_prompt).setOnClickListener(reloadListener);
  }
}
