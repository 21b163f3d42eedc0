/*
 * A button and a progress bar, inflated together from one layout, that show the download status of
 * a cache item. updateState turns the item's progress fraction and its stopped or error state into
 * a label, a progress value and a top icon, which applyIcon picks from a DownloadState.
 * setQueuedState sets the queued look directly without an item. Click listeners set on this view
 * go to the inner button.
 */
package com.mivevex.androix.talrevia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.mivevex.androix.R;
import com.mivevex.fanapp.player.cache.CacheItem;

import androidx.core.content.ContextCompat;

public class DownloadButton extends LinearLayout {
	
	/**
	 * The display states that applyIcon maps to drawables; only ERROR takes its drawable from a
	 * DownloadError instead of a fixed resource.
	 */
	public enum DownloadState {
		DOWNLOAD,
		DOWNLOADING,
		DOWNLOADED,
		ERROR,
	}
	
	
	public Button button;
	public ProgressBar progressBar;
	
	
	public DownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateViews();
	}
	
	public void inflateViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, the returned view is this layout, so the lookups below search
		// the children just added.
		View view = inflater.inflate(R.layout.download_button, this, true);

		button = (Button) view.findViewById(R.id.button);

		progressBar = (ProgressBar) view.findViewById(R.id.progress);
	}
	
	/**
	 * A null item resets the button to the initial download look. cacheItemType is read only on
	 * the completed branch.
	 */
	public void updateState(CacheItem.CacheItemType cacheItemType, CacheItem item) {
		if (item == null) {
			progressBar.setProgress(0);
			setImage(DownloadButton.DownloadState.DOWNLOAD);
			button.setText(getContext().getString(R.string.label_download));
			button.setContentDescription(null);
			
		} else {
			// getProgress is scaled as a fraction, and the cast truncates: 0.425 gives 42, and
			// 0.999 gives 99, so only exactly 1.0 reaches the completed branch.
			int progress = (int) (item.getProgress() * 100.0);
			// A stopped item counts as failed only when its error is ERROR or NONE. A stopped item
			// with any other DownloadError falls through to the progress checks.
			boolean error = item.getState() == CacheItem.State.STOPPED
								&& (item.getDownloadError() == CacheItem.DownloadError.ERROR
								|| item.getDownloadError() == CacheItem.DownloadError.NONE);
			
			progressBar.setVisibility((error || progress == 100) ? View.INVISIBLE : View.VISIBLE);
			progressBar.setProgress(progress);
			
			// The error check comes first, so a stopped item at 100 still shows as failed rather
			// than downloaded.
			if (error) {
                applyIcon(DownloadState.ERROR, item.getDownloadError());
			    button.setText(R.string.label_download_failed);

			} else if (progress == 100) {
				setImage(DownloadButton.DownloadState.DOWNLOADED);
				button.setText(R.string.label_downloaded);
				
				if (cacheItemType.equals(CacheItem.CacheItemType.PLAYLIST)) {
					button.setContentDescription(getContext().getString(R.string.label_remove_download));
				}
				
			} else if (progress == 0) {
				// No error and 0 progress means the item is queued but has not started.
				setImage(DownloadButton.DownloadState.DOWNLOADING);
				button.setText(R.string.label_download_queued);

			} else { 
				setImage(DownloadButton.DownloadState.DOWNLOADING);
				button.setText(getProgressLabel(item.getCompletedTrackCount(), item.getTrackCount()));
			}
		}
	}
	
	private void setImage(DownloadState state) {
	    applyIcon(state, null);
	}

	/**
	 * Returns the plain downloading label for a single-track item or before any track completes.
	 * Otherwise it passes both counts to the template, e.g. completed 3 and total 10.
	 */
	public final String getProgressLabel(int completed, int total) {
		if (total == 1 || completed == 0) {
			return getContext().getString(R.string.label_downloading);
		} else {
			return getContext().getString(R.string.label_downloading_tracks, completed, total);
		}
	}
	
	/**
	 * NONE and ERROR give the error icon, and every other value gives the downloading icon. A null
	 * argument makes the switch throw NullPointerException, so setImage, which passes null, must
	 * not be called with ERROR.
	 */
	public static int iconForStatus(CacheItem.DownloadError downloadError) {
	    switch (downloadError) {
	        case NONE:
	        case ERROR:
                return R.drawable.ic_talrevia_download_error;
            default:
                return R.drawable.ic_talrevia_downloading;
        }
    }

    /**
     * The chosen drawable becomes the button's top compound drawable at its intrinsic size, and
     * the left, right and bottom slots are cleared.
     */
    public final void applyIcon(DownloadState state, CacheItem.DownloadError downloadError) {
    	int iconId;
        switch (state) {
            case DOWNLOAD:
                iconId = R.drawable.ic_talrevia_download;
                break;
            case DOWNLOADING:
                iconId = R.drawable.ic_talrevia_downloading;
                break;
            case DOWNLOADED:
                iconId = R.drawable.ic_talrevia_downloaded;
                break;
            case ERROR:
            default:
                iconId = iconForStatus(downloadError);
        }

        Drawable icon = ContextCompat.getDrawable(getContext(), iconId);
        button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }

	/**
	 * Gives the same text and icon as updateState's queued branch, but leaves the progress bar's
	 * visibility as it was.
	 */
	public void setQueuedState() {
		progressBar.setProgress(0);
		setImage(DownloadButton.DownloadState.DOWNLOADING);
		button.setText(getContext().getString(R.string.label_download_queued));		
	}

	/**
	 * Click listeners go to the inner button, so taps are handled by the button rather than this
	 * container.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		button.setOnClickListener(l);
	}
}
