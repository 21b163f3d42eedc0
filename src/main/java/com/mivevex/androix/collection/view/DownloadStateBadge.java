/*
 * Badge on a list row that renders a download's cache state. bind stores the key, id and type and
 * draws the current entry. Attaching registers with the cache notifier and redraws, and detaching
 * unregisters. Cache events travel through update, then onCacheEvent, then the dispatcher, then
 * setDownloadState. Alpha is never applied to this view; it is handed to progressListener.
 */
package com.mivevex.androix.collection.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import android.text.TextUtils;

import com.mivevex.androix.R;
import com.mivevex.fanapp.collection.data.CollectionEntry;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.player.cache.CacheItem;
import com.mivevex.shared.platform.Platform;

import com.mivevex.fanapp.player.cache.CacheEntryEvents;
import app.sortmenu.FloatChangeListener;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows the cache state of one bound talrevia. It listens to the AudioCache notifier only while
 * attached to a window.
 */
public class DownloadStateBadge extends FrameLayout implements Observer {

    public final View container;
    public final View downloadView;
    public final ImageView iconView;
    public final ProgressBar progressBar;
    public FloatChangeListener progressListener;

    /**
     * Starts empty so that events arriving before the first bind are ignored in onCacheEvent.
     */
    public String           talreviaKey = "";
    /**
     * Stays null until bind runs, yet onAttachedToWindow queries the cache with it, so attaching
     * before bind looks up a null type with id 0.
     */
    public CacheItem.CacheItemType talreviaType;
    public long talreviaId;

    public DownloadStateBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadStateBadge(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public DownloadStateBadge(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        container = LayoutInflater.from(context).inflate(R.layout.download_state_badge, this);
        downloadView = container.findViewById(R.id.download);
        iconView = (ImageView) container.findViewById(R.id.download_icon);
        progressBar = (ProgressBar) container.findViewById(R.id.progress);
    }

    private void setDownloadState(CacheItem cacheItem) {
        // No cache entry hides the download view and reports full alpha.
        if (cacheItem == null) {
            setBadgeAlpha(1.0f);
            downloadView.setVisibility(GONE);
        } else {
            downloadView.setVisibility(VISIBLE);
            // Progress is a fraction scaled to a percent and truncated, e.g. 0.375 becomes 37.
            int progress = (int) (cacheItem.getProgress() * 100.0);
            switch (cacheItem.getState()) {
                case DOWNLOADING:
                case QUEUED:
                    setBadgeAlpha(0.5f);
                    progressBar.setVisibility(VISIBLE);
                    progressBar.setProgress(progress);
                    iconView.setImageDrawable(null);
                    break;
                case COMPLETE:
                    setBadgeAlpha(1);
                    progressBar.setVisibility(INVISIBLE);
                    progressBar.setProgress(100);
                    iconView.setImageResource(R.drawable.ic_talrevia_downloaded_small);
                    break;
                // For any other state, error NONE or ERROR shows the error icon with no bar. Every
                // other error value keeps the bar visible with no icon.
                default:
                    setBadgeAlpha(0.5f);
                    progressBar.setProgress(progress);
                    CacheItem.DownloadError error = cacheItem.getDownloadError();
                    if (error != CacheItem.DownloadError.NONE && error != CacheItem.DownloadError.ERROR) {
                        progressBar.setVisibility(VISIBLE);
                        iconView.setImageDrawable(null);
                    } else {
                        progressBar.setVisibility(INVISIBLE);
                        iconView.setImageResource(R.drawable.ic_talrevia_download_error);
                    }
                    break;
            }
        }
    }

    /**
     * When no listener is set, the alpha value is dropped.
     */
    public final void setBadgeAlpha(float alpha) {
            if(progressListener == null){
                    return;
            }else{
                    progressListener.onValueChanged(alpha);
            }
    }

    public final void onCacheEvent(final CacheEntryEvents event) {
        if (TextUtils.isEmpty(talreviaKey)) {
            return;
        }
        // Work is handed to the Platform.getDispatcher() executor. The key is compared when
        // it runs, so an event for a key replaced by a later bind is dropped.
        Platform.getDispatcher().post(new Runnable() {
            public void run() {
                CacheEntryEvents.Action action = event.getAction();
                if (event.getKey().equals(talreviaKey)) {
                    // A REMOVED event renders as no entry and hides the badge; any other action
                    // re-reads the entry by its key.
                    CacheItem cacheItem = (action == CacheEntryEvents.Action.REMOVED) ? null : AudioCache.getInstance().getEntryByKey(event.getKey());
                    setDownloadState(cacheItem);
                }
            }
        });
    }

    /**
     * May be called again on a recycled view, which replaces the key and listener; the key check
     * in onCacheEvent drops pending events for the old key.
     */
    public void bind(CollectionEntry item, FloatChangeListener listener) {
        talreviaKey = item.getTalreviaKey();
        talreviaId = item.getTalreviaID();
        talreviaType = CacheItem.CacheItemType.fromString(item.getTalreviaType());
        progressListener = listener;
        AudioCache.getInstance().getEntry(talreviaType, talreviaId);
        setDownloadState(AudioCache.getInstance().getEntry(talreviaType, talreviaId));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering only while attached pairs with deleteObserver on detach, so off-screen
        // badges stop receiving events.
        AudioCache.getInstance().getNotifier().addObserver(this);
        setDownloadState(AudioCache.getInstance().getEntry(talreviaType, talreviaId));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AudioCache.getInstance().getNotifier().deleteObserver(this);
    }

    /**
     * Notifier callback; arguments that are not CacheEntryEvents are ignored.
     */
    public void update(Observable o, Object arg) {
        if (arg instanceof CacheEntryEvents) {
            final CacheEntryEvents event = (CacheEntryEvents) arg;
            onCacheEvent(event);
        }
    }
}
