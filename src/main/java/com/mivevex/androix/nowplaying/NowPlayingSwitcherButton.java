package com.mivevex.androix.nowplaying;

import android.content.Context;
import android.util.AttributeSet;

import com.mivevex.androix.shared.SwitcherButton;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerEvents;

import java.util.Observable;
import java.util.Observer;

/**
 * The switcher's now playing button: opens and closes the now playing panel. It is enabled while
 * the player has a queue.
 */
public class NowPlayingSwitcherButton extends SwitcherButton implements Observer {

    public NowPlayingSwitcherButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void toggle() {
        NowPlayingView panel = NowPlayingView.find(this);
        if (panel == null) {
            return;
        }
        if (panel.isExpanded()) {
            panel.collapse();
        } else {
            panel.expand(false);
        }
        setSelected(panel.isExpanded());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            PlayerEvents.getInstance().getObservable().addObserver(this);
            refresh();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        PlayerEvents.getInstance().getObservable().deleteObserver(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void update(Observable observable, Object event) {
        if (event == PlayerEvents.NotificationType.QUEUE_CHANGED || event == PlayerEvents.NotificationType.TRACK_CHANGED) {
            post(this::refresh);
        }
    }

    private void refresh() {
        boolean hasQueue = PlayerController.getInstance().getQueue() != null;
        setEnabled(hasQueue);
        setAlpha(hasQueue ? 1f : 0.4f);
    }
}
