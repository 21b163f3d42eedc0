/*
 * Keeps the row of action buttons for an item: it shows download and queue state on the buttons
 * and wires their click handlers. Each method looks its button up in itemView and skips it when
 * the layout has none, so one holder works for layouts that lack any of the three buttons. The
 * state setters and bindClickListeners are independent and can be called in any order.
 */
package app.talrevia.viewholder;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.talrevia.widget.DownloadButton;
import com.mivevex.fanapp.player.cache.CacheItem;

import app.dialog.TalreviaAlerts;

public class ActionButtonsHolder extends RecyclerView.ViewHolder {

    public ActionButtonsHolder(View view) {
        super(view);
    }

    /**
     * A queued item shows the queued state whatever the cache holds; only when it is not queued
     * does the cache item decide the button's state.
     */
    public void setDownloadState(CacheItem.CacheItemType itemType, CacheItem cache, boolean queued) {
        DownloadButton button = itemView.findViewById(R.id.download_button);
        if (button != null) {
            if (queued) {
                button.setQueuedState();
            } else {
                button.updateState(itemType, cache);
            }
        }
    }

    public void setQueueState(TalreviaAlerts.QueueAction action) {
        Button queueButton = itemView.findViewById(R.id.queue_button);
        if(queueButton != null ) {
            // The queue action's icon goes in the top drawable slot; the zeros leave the left,
            // right and bottom slots empty.
            queueButton.setCompoundDrawablesWithIntrinsicBounds(0, TalreviaAlerts.queueActionTalreviaIcon(action), 0, 0);
        }
    }

    public void bindClickListeners(
        View.OnClickListener detailsListener,
        View.OnClickListener queueListener,
        View.OnClickListener downloadListener,
        View.OnLongClickListener downloadLongClickListener) {
        Button detailsButton = (Button) itemView.findViewById(R.id.more_button);
        if (detailsButton != null) {
            detailsButton.setOnClickListener(detailsListener);
        }

        Button queueButton = (Button) itemView.findViewById(R.id.queue_button);
        if (queueButton != null) {
            queueButton.setOnClickListener(queueListener);
        }

        DownloadButton downloadButton = itemView.findViewById(R.id.download_button);
        if (downloadButton != null) {
            downloadButton.setOnClickListener(downloadListener);
            downloadButton.button.setOnLongClickListener(downloadLongClickListener); // clicks reach the inner button, not the layout
        }
    }
}
