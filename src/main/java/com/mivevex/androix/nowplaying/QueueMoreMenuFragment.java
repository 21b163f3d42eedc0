/*
 * Builds a bottom sheet from queue_more_menu with two rows whose labels and visibility come from
 * the constructor values, and routes taps to listeners set beforehand. The owned-tracks listener
 * must be set before onCreateView runs, or that row is hidden. The clear listener is read only
 * when the row is tapped.
 */
package com.mivevex.androix.nowplaying;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.androix.R;

import app.ui.RoundedBottomSheetFragment;

/**
 * The queue's more menu: clear the queue, and add its owned tracks to a playlist. Each action
 * closes the sheet and hands the tap to its listener.
 */
public class QueueMoreMenuFragment extends RoundedBottomSheetFragment {

    /**
     * Chooses the clear row's wording: clear the whole queue, or clear only the now playing track.
     */
    private final boolean hasQueuedTracks;
    private final int ownedTrackCount;
    private View.OnClickListener clearListener;
    private View.OnClickListener ownedTracksListener;

    public QueueMoreMenuFragment(boolean hasQueuedTracks, int ownedTrackCount) {
        this.hasQueuedTracks = hasQueuedTracks;
        this.ownedTrackCount = ownedTrackCount;
    }

    public void setOnClearClickListener(View.OnClickListener listener) {
        clearListener = listener;
    }

    public void setOnOwnedTracksClickListener(View.OnClickListener listener) {
        ownedTracksListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.queue_more_menu, container, false);

        TextView clear = view.findViewById(R.id.queue_more_clear);
        clear.setText(hasQueuedTracks ? R.string.queue_more_clear_queue : R.string.queue_more_clear_now_playing);
        clear.setOnClickListener(v -> onAction(clearListener, v));

        TextView addOwned = view.findViewById(R.id.queue_more_add_owned);
        if (ownedTrackCount > 0 && ownedTracksListener != null) {
            // The count both selects the plural form and fills the text, so 1 and 3 owned tracks
            // produce different forms of the same string.
            addOwned.setText(getResources().getQuantityString(R.plurals.queue_more_add_owned_tracks, ownedTrackCount, ownedTrackCount));
            addOwned.setOnClickListener(v -> onAction(ownedTracksListener, v));
        } else {
            addOwned.setVisibility(View.GONE);
        }
        return view;
    }

    private void onAction(View.OnClickListener listener, View v) {
        // The sheet closes before the listener runs. A tap with no listener just closes the sheet.
        dismiss();
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
