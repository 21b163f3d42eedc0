/*
 * Keeps a navigation button in step with the player. On attach it registers with the PlayerEvents
 * observable and refreshes; on detach it unregisters. Queue and track changes re-run refresh,
 * which sets the enabled state and opacity, loads the current art only when its art id changes,
 * and shows or hides the EQ overlay. State changes only start or pause the EQ animation. A double
 * tap goes to the switcher's listener, and toggle opens or closes the NowPlayingView found in the
 * same window.
 */
package com.mivevex.androix.nowplaying;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.shared.SwitcherItem;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerEvents;
import com.mivevex.fanapp.player.data.TrackInfo;

import java.util.Observable;
import java.util.Observer;

import app.player.queue.TrackQueue;

/**
 * The switcher's now playing button: opens and closes the now playing panel. It is enabled while
 * the player has a queue. It shows the nav icon, the current track's art (@id/button) and the EQ
 * overlay (@id/eq_animation) that AddToNowPlayingAnimator finds inside it.
 */
public class NowPlayingSwitcherButton extends FrameLayout implements SwitcherItem, Observer {

    private final ImageView navBackground;
    private final ImageView art;
    private final LottieAnimationView eqAnimation;
    private final GestureDetector gestureDetector;
    private SwitcherItem.DoubleTapListener doubleTapListener;
    /** Art id shown now; the art is reloaded only when it changes. */
    private long shownArtId = -1;

    public NowPlayingSwitcherButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.now_playing_switcher_button, this, true);
        navBackground = findViewById(R.id.now_playing_nav_bg);
        art = findViewById(R.id.button);
        eqAnimation = findViewById(R.id.eq_animation);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The double tap counts as consumed only when a listener is set and that listener
                // reports it handled the tap.
                return doubleTapListener != null && doubleTapListener.onDoubleTap(NowPlayingSwitcherButton.this);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first. When it does not consume an event, normal View
        // handling such as clicks and pressed state still runs.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void setOnDoubleTapListener(SwitcherItem.DoubleTapListener doubleTapListener) {
        this.doubleTapListener = doubleTapListener;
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
        // The selected state is read from the panel after the call, so the button stays selected
        // while the panel is open.
        setSelected(panel.isExpanded());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In layout preview (edit mode) the player singletons are not touched.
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
            // The work is posted so that it runs on the view's UI thread, whatever thread notifies
            // observers. Other event types are ignored.
            post(this::refresh);
        } else if (event == PlayerEvents.NotificationType.STATE_CHANGED) {
            post(this::updatePlayingState);
        }
    }

    private void refresh() {
        TrackQueue queue = PlayerController.getInstance().getQueue();
        boolean hasQueue = queue != null;
        // Without a queue the button is disabled and drawn at 40% opacity.
        setEnabled(hasQueue);
        setAlpha(hasQueue ? 1f : 0.4f);

        TrackInfo track = hasQueue ? queue.getCurrentTrack() : null;
        // A missing track and a null art id both map to -1, the same value shownArtId uses for no
        // art. For example, a track with art id 12345 followed by one with a null id ends in the
        // reset branch below.
        long artId = track == null || track.getArtID() == null ? -1 : track.getArtID();
        if (artId == -1) {
            // No current track: back to the plain nav icon.
            shownArtId = -1;
            art.setVisibility(View.INVISIBLE);
            eqAnimation.pauseAnimation();
            eqAnimation.setVisibility(View.GONE);
            navBackground.setImageResource(R.drawable.switcher_now_playing);
            return;
        }
        // Comparing with shownArtId stops repeated queue or track events for the same art from
        // restarting the fade-in load. The nav background and the fallback drawable are passed to
        // the loader as well.
        if (artId != shownArtId) {
            shownArtId = artId;
            Artwork.loadIntoNowPlayingSwitcherWithAnimation(art, artId,
                    AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in),
                    navBackground, R.drawable.switcher_now_playing);
        }
        // The overlay is visible whenever there is art. updatePlayingState then decides whether it
        // animates.
        eqAnimation.setVisibility(View.VISIBLE);
        updatePlayingState();
    }

    // Starts or pauses the EQ animation to match the playback state
    private void updatePlayingState() {
        if (PlayerController.getInstance().isPlaying()) {
            // The isAnimating check keeps a running animation from being restarted on each state
            // event.
            if (!eqAnimation.isAnimating()) {
                eqAnimation.playAnimation();
            }
        } else {
            eqAnimation.pauseAnimation();
        }
    }
}
