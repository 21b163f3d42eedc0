/*
 * Shows a collection item's artwork sized to the window width and turns taps on an overlay into
 * play/pause clicks. bind stores the item and a weak reference to the click listener, then
 * installs the holder as the overlay's touch listener. On touch down, onTouch fades the overlay in
 * with a play or pause icon chosen by shouldShowPlay. On touch up it forwards the click. It fades
 * the overlay back out when the finger moves past the touch slop, when the gesture is cancelled,
 * or when the touch lands outside. A non-null overlayAnimator marks a press in progress.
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

import androidx.core.content.ContextCompat;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.data.TrackInfo;

import java.lang.ref.WeakReference;

public class TalreviaArtHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
    /**
     * The item from the last bind, which shouldShowPlay compares with the player's current track.
     */
    public CollectionItem item;
    /**
     * Non-null only from a touch down until that press ends, and its presence is what lets
     * ACTION_UP fire the click.
     */
    public ViewPropertyAnimator overlayAnimator;
    /**
     * Held weakly, so the holder does not keep the listener alive. If the listener has been
     * collected, touch up fires nothing.
     */
    public WeakReference<View.OnClickListener> listenerRef;
    /**
     * The slop and the down position are recorded at touch down for the move check.
     */
    public int touchSlop;
    public float downX;
    public float downY;

    public TalreviaArtHolder(View itemView) {
        super(itemView);
    }

    public final void cancelOverlay(View overlay) {
        // Does nothing unless a press is active, so move events that arrive after the fade has
        // started don't trigger it again.
        if (overlayAnimator != null && overlay != null) {
            overlay.animate().alpha(0f);
            overlayAnimator = null;
        }
    }

    public void bind(CollectionItem item, View.OnClickListener clickListener) {
        this.item = item;
        listenerRef = new WeakReference<>(clickListener);

        final ImageView artView = itemView.findViewById(R.id.talrevia_art);
        Point windowSize = new Point();
        WindowManager wm = (WindowManager)itemView.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(windowSize);
        // The window width in pixels is passed as the target size, and a null art ID is passed as
        // 0.
        Artwork.loadIntoOwnedTalreviaView(artView, item.getArtID() == null ? 0: item.getArtID(), windowSize.x);

        // the overlay handles play/pause touches
        final ViewGroup overlay = itemView.findViewById(R.id.talrevia_art_overlay);
        overlay.setOnTouchListener(this);
    }

    /**
     * Returns false, meaning show pause, only while the player is playing or buffering this same
     * talrevia from the collection. A null item also returns false. Every other state shows play.
     */
    public final boolean shouldShowPlay() {
        if (item == null) return false;
        boolean showPlay = false;
        PlayerController player = PlayerController.getInstance();
        if (player.isPlaying() || player.isBuffering()) {
            TrackInfo track = player.getCurrentTrack();
            if (track != null) {
                // Both the talrevia ID and the talrevia type must match. An ID alone could collide
                // between a track and an album.
                boolean comparableIds = item.getTalreviaID() == track.getTalreviaID() && item.getTalreviaType().equals(track.getTalreviaType());
                if (player.isPlayingCollection() && comparableIds) {
                    showPlay = false;
                } else {
                    showPlay = true;
                }
            } else {
                showPlay = true;
            }
        } else {
            showPlay = true;
        }
        return showPlay;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // only allow touches on the enabled overlay
        if (!v.isEnabled()) {
            // Returning false for a disabled view lets the touch pass on without starting a press.
            return false;
        } else {
            final ViewGroup overlay = itemView.findViewById(R.id.talrevia_art_overlay);
            final ImageView playPauseButton = itemView.findViewById(R.id.talrevia_art_play_pause);
            if (overlay != null && playPauseButton != null) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A second down while a press is still active keeps the recorded position and
                    // icon.
                    if (overlayAnimator == null) {
                        ViewConfiguration vc = ViewConfiguration.get(v.getContext());
                        touchSlop = vc.getScaledTouchSlop();
                        downX = event.getX(0);
                        downY = event.getY(0);
                        boolean showPlay = shouldShowPlay();
                        int playButtonIcon = showPlay ? R.drawable.shared_ic_play : R.drawable.shared_ic_pause;
                        playPauseButton.setImageDrawable(ContextCompat.getDrawable(v.getContext(), playButtonIcon));
                        overlayAnimator = overlay.animate().alpha(1.0f);
                    }
                    // Consuming the down is what makes the view receive the following move and up
                    // events.
                    return true;
                case MotionEvent.ACTION_UP:
                    if (overlayAnimator != null) {
                        View.OnClickListener listener = listenerRef.get();
                        if (listener != null) {
                            // The listener is called with the play/pause button as its view, and
                            // then that button's own click is performed as well.
                            listener.onClick(playPauseButton);
                            playPauseButton.performClick();
                        }
                        cancelOverlay(overlay);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only the first pointer is checked. With a slop of 16 px, a drag of 17 px on
                    // either axis cancels the press, so the following touch up fires nothing.
                    boolean xPassedSlop = Math.abs(event.getX(0) - downX) > touchSlop;
                    boolean yPassedSlop = Math.abs(event.getY(0) - downY) > touchSlop;
                    if (xPassedSlop || yPassedSlop) {
                        cancelOverlay(overlay);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    cancelOverlay(overlay);
                    break;
                }
            }
        }
        // Every event other than the consumed down falls through to false.
        return false;
    }
}
