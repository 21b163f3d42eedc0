/*
 * Shows a talrevia's cover art under a touch overlay that fades in a play or pause icon on press
 * and calls a click listener on release. bind stores the details and a weak reference to the
 * listener, loads the art and registers this holder as the overlay's touch listener. onTouch
 * drives the overlay, using overlayAnimator as the "pressed" flag: it is set on ACTION_DOWN and
 * cleared by hideOverlay. shouldShowPlay asks the PlayerController singleton which icon to show.
 */
package app.talrevia.viewholder;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;

import java.lang.ref.WeakReference;
import androidx.core.content.ContextCompat;

public class ArtViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
    public UnownedTalreviaDetails details;
    public WeakReference<View.OnClickListener> clickListenerRef;
    /**
     * Non-null while the overlay is shown for a press that may still become a click; null
     * otherwise.
     */
    public ViewPropertyAnimator overlayAnimator;
    /**
     * downX, downY and touchSlop hold the press origin and the slop threshold that ACTION_MOVE
     * compares against.
     */
    public float downX;
    public float downY;
    public int touchSlop;

    public ArtViewHolder(View view) {
        super(view);
    }

    /**
     * Fades the given view to transparent and clears overlayAnimator so the next ACTION_DOWN can
     * start a new press. It does nothing when no press is active or the view is null.
     */
    public final void hideOverlay(View view) {
        if (this.overlayAnimator != null && view != null) {
            view.animate().alpha(0.0f);
            this.overlayAnimator = null;
        }
    }

    public void bind(UnownedTalreviaDetails unownedTalreviaDetails, View.OnClickListener onClickListener) {
        this.details = unownedTalreviaDetails;
        // Only a weak reference is held, so this holder doesn't keep the listener alive; once it
        // is collected, presses still show the overlay but release calls nothing.
        this.clickListenerRef = new WeakReference<>(onClickListener);
        ImageView imageView = (ImageView) this.itemView.findViewById(R.id.talrevia_art);
        Point point = new Point();
        ((WindowManager) this.itemView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(point);
        // A null art id is passed on as 0.
        Artwork.loadIntoImageView(imageView, unownedTalreviaDetails.getArtId() != null ? unownedTalreviaDetails.getArtId().longValue() : 0);
        ((ViewGroup) this.itemView.findViewById(R.id.talrevia_art_overlay)).setOnTouchListener(this);
    }

    /**
     * Whether the overlay should offer "play" rather than "pause" for this talrevia.
     */
    public final boolean shouldShowPlay() {
        // Shows play when no details are bound, the player is idle, no track is loaded, the player
        // is only buffering, or the current track belongs to another talrevia. Matching needs both
        // id and type.
        boolean showPlay = false;
        // With no bound details the result is false, so the pause icon is chosen.
        if (this.details == null) {
            return false;
        }
        PlayerController instance = PlayerController.getInstance();
        if (!instance.isPlaying() && !instance.isBuffering()) {
            return true;
        }
        TrackInfo currentTrack = instance.getCurrentTrack();
        if (currentTrack == null) {
            return true;
        }
        // A match needs both the same id and an equal type.
        boolean sameTalrevia = this.details.getId() == currentTrack.getTalreviaID() && this.details.getType().equals(currentTrack.getTalreviaType());
        // Reached only while playing or buffering with a track loaded. Buffering gives play;
        // playing another talrevia gives play; playing this one gives false, which means pause.
        if (!instance.isPlaying() || !sameTalrevia) {
            showPlay = true;
        }
        return showPlay;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A disabled overlay returns false, so the event is not consumed.
        if (!view.isEnabled()) {
            return false;
        }
        ViewGroup viewGroup = (ViewGroup) this.itemView.findViewById(R.id.talrevia_art_overlay);
        ImageView imageView = (ImageView) this.itemView.findViewById(R.id.talrevia_art_play_pause);
        if (viewGroup == null || imageView == null) {
            return false;
        }
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A second ACTION_DOWN while a press is active is consumed without resetting the
                // origin or the icon.
                if (this.overlayAnimator != null) {
                    return true;
                }
                // The slop comes from ViewConfiguration, scaled for the screen density, and is
                // read again on each press.
                this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                this.downX = motionEvent.getX(0);
                this.downY = motionEvent.getY(0);
                // The icon is chosen once at press time and is not updated during the press.
                imageView.setImageDrawable(ContextCompat.getDrawable(view.getContext(), shouldShowPlay() ? R.drawable.shared_ic_play : R.drawable.shared_ic_pause));
                this.overlayAnimator = viewGroup.animate().alpha(1.0f);
                // Returning true on ACTION_DOWN is what makes Android deliver the rest of the
                // gesture (MOVE, UP) to this listener.
                return true;
            case MotionEvent.ACTION_UP:
                // A release clicks only if the press is still active. A move past the slop or a
                // cancel has already cleared overlayAnimator, so such a release does nothing. The
                // stored listener gets the play/pause image, and performClick then also runs that
                // image's own click handling.
                if (this.overlayAnimator != null) {
                    View.OnClickListener onClickListener = this.clickListenerRef.get();
                    if (onClickListener != null) {
                        onClickListener.onClick(imageView);
                        imageView.performClick();
                    }
                    hideOverlay(viewGroup);
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, with a slop of 8 px and a press at x=100, a move to x=109 (9 > 8)
                // ends the press, while x=108 does not.
                boolean movedX = Math.abs(motionEvent.getX(0) - this.downX) > this.touchSlop;
                boolean movedY = Math.abs(motionEvent.getY(0) - this.downY) > this.touchSlop;
                if (movedX || movedY) {
                    hideOverlay(viewGroup);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                hideOverlay(viewGroup);
                break;
        }
        return false;
    }
}
