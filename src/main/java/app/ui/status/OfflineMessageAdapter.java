/*
 * Adapter with one offline-message row whose reload prompt calls a listener and whose background
 * may be recoloured. The listener is held weakly, so the adapter does not keep it alive; if it has
 * been collected by the time a view is created, the prompt gets no click handler. messageRes is
 * passed to setHolderColor as a color resource, and the tiled_background drawable id is its
 * default.
 */
package app.ui.status;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;

import java.lang.ref.WeakReference;

import androidx.core.content.ContextCompat;

public class OfflineMessageAdapter extends RecyclerView.Adapter<OfflineMessageAdapter.OfflineMessageHolder> {

  /**
   * Weak, so the listener can be collected while the adapter lives; get() then returns null.
   */
  public WeakReference<View.OnClickListener> listener;
  public int messageRes;

  public OfflineMessageAdapter(Context context, int messageRes, View.OnClickListener listener) {
    this.messageRes = messageRes;
    this.listener = new WeakReference<>(listener);
  }

  public OfflineMessageAdapter(Context context, View.OnClickListener listener) {
    this.messageRes = R.drawable.tiled_background;
    this.listener = new WeakReference<>(listener);
  }

  // tiled_background marks the default, which leaves the layout's own background
  @Override
  public void onBindViewHolder(OfflineMessageHolder holder, int position) {
    if (messageRes != R.drawable.tiled_background) {
      holder.setHolderColor(messageRes);
    }
  }

  @Override
  public OfflineMessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // The listener is read at creation time; a null result leaves the prompt without a handler.
    return new OfflineMessageHolder(inflater.inflate(R.layout.offline_message_holder, parent, false),
        listener.get());

  }

  @Override
  public int getItemCount() {
    return 1;
  }

  @Override
  public int getItemViewType(final int position) {
    // Returns the same constant for every position, so the row has one view type.
    return R.id.offline_message_holder;
  }

  public static class OfflineMessageHolder extends RecyclerView.ViewHolder {


    public OfflineMessageHolder(final View itemView, final View.OnClickListener onClick) {
      super(itemView);
      final TextView reloadPrompt = itemView.findViewById(R.id.offline_message_reload_prompt);

      if (onClick != null) {
        reloadPrompt.setOnClickListener(onClick);
      }
    }

    /**
     * Skips silently when the layout has no offline_message view.
     */
    public void setHolderColor(int colorRes) {
      final View offlineMessage = itemView.findViewById(R.id.offline_message);

      if (offlineMessage != null) {
        offlineMessage.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), colorRes));
      }
    }


  }
}
