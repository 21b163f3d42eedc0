/*
 * Shows the player's current track (artwork, numbered title, album link, artist, source link and
 * wishlist state), or an empty placeholder when the player has no current track. Touch handling is
 * layered: SwipeTouchListener turns vertical drags on the screen into drag, collapse and expand
 * calls on the now playing panel, and its subclasses add tap actions on top of that (play/pause
 * with an overlay on the art, navigation, wishlist toggle, more menu). Between onResume and
 * onPause the fragment observes the wishlist, player and theme observables. update reposts each
 * notification to the main thread, where onObservedChange reloads the track, reapplies the theme
 * or flips the wishlist button. loadCurrentTrack and updateAlbumName use views found in
 * onCreateView, so they need the view to have been created.
 */
package com.mivevex.androix.nowplaying;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import services.AppServices;
import app.stats.StatsController;
import app.talrevia.TalreviaActions;
import app.talrevia.TalreviaMoreMenu;
import app.ui.BaseScreen;
import app.util.SpannableFactory;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.widget.WishlistButton2;
import com.mivevex.androix.widget.ArtView;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerEvents;
import com.mivevex.fanapp.player.data.TrackInfo;

import java.util.Observable;
import java.util.Observer;

/**
 * Fragment for displaying the "now playing" UI.
 */
public class NowPlayingFragment extends BaseScreen implements Observer {
    /**
     * Toggled as a pair by loadCurrentTrack: one container is visible and the other is GONE,
     * depending on whether there is a current track.
     */
    public ConstraintLayout playingTrackContainer;
    public LinearLayout nothingPlayingContainer;

    public TextView trackNameView;
    public TextView albumNameView;
    public TextView artistNameView;

    public ViewGroup artOverlay;
    /**
     * Doubles as the "overlay shown" flag: it is non-null after showOverlay and null after
     * hideOverlay, and ArtTouchListener toggles playback only while it is non-null.
     */
    public ViewPropertyAnimator overlayAnimator;
    public ArtView artView;
    public ImageView playPauseImage;

    /**
     * Last theme passed to applyTheme; it stays null until then, and while it is null the album
     * link keeps its default link colors.
     */
    public NowPlayingTheme.Theme theme;
    public NowPlayingSourceLink sourceLink;
    public WishlistButton2 wishlistButton;

    /**
     * Snapshot taken by loadCurrentTrack; wishlisted is later changed optimistically by
     * onWishlistTap and by observed wishlist events without reloading the track.
     */
    public TrackInfo track;
    public boolean purchased;
    public boolean wishlisted;

    /**
     * Each field holds its own listener instance, so gesture state such as the start point and the
     * moved flag is never shared between the views they are attached to.
     */
    public final View.OnTouchListener swipeListener = new SwipeTouchListener();
    public final View.OnTouchListener artTouchListener = new ArtTouchListener();
    public final View.OnTouchListener metadataTouchListener = new ClickTouchListener(v -> onMetadataTap(v));
    public final View.OnTouchListener wishlistTouchListener = new ClickTouchListener(v -> onWishlistTap(v));
    public final View.OnTouchListener moreTouchListener = new ClickTouchListener(v -> onMoreTap(v));

    /**
     * Touch listener that detects swipes and delegates them to the
     * now playing panel.
     */
    public static class SwipeTouchListener implements View.OnTouchListener {
        /**
         * Start of the gesture in raw screen coordinates, which do not shift when the touched view
         * or panel moves under the finger.
         */
        public float startX = 0;
        public float startY = 0;
        /**
         * Y of the previous event, so deltaY is the step of one move, while totalDeltaY in onTouch
         * is measured from the down point.
         */
        public float lastY = 0;
        public float deltaX = 0;
        public float deltaY = 0;
        /**
         * Read again from ViewConfiguration on each ACTION_DOWN.
         */
        public float touchSlop = 0;

        /**
         * This class clears moved on ACTION_DOWN. ClickTouchListener and ArtTouchListener also
         * clear it after ACTION_UP.
         */
        public boolean moved = false;
        /**
         * Direction of the most recent move event only, which decides collapse or expand on
         * ACTION_UP. Example: dragging down 200px and then moving up 5px on the last event gives a
         * negative deltaY, so the panel expands.
         */
        public boolean swipingDown = false;

        public NowPlayingView nowPlayingView;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final float x = event.getRawX();
            final float y = event.getRawY();
            // Looked up again on every event; when there is no panel the event is ignored here and
            // false is returned, although subclasses still run their own handling after calling
            // super.
            nowPlayingView = AppServices.getNowPlayingHost().getNowPlayingView();
            if (nowPlayingView == null) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = x;
                    startY = y;
                    lastY = y;
                    moved = false;
                    touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                    // Panel scrolling is turned off at the start of every gesture so this listener
                    // can drive the drag. It is turned back on by a horizontal swipe, by
                    // ACTION_UP or by ACTION_CANCEL.
                    nowPlayingView.setScrollEnabled(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Any change from the start point sets moved, even one smaller than the touch
                    // slop, so a slightly jittery press no longer counts as a tap.
                    if (x != startX || y != startY) {
                        moved = true;
                        float totalDeltaY = y - startY;
                        deltaX = x - startX;
                        deltaY = y - lastY;
                        lastY = y;
                        swipingDown = deltaY > 0;
                        // Horizontal is chosen only while expanded, when the total sideways
                        // distance passes the slop and exceeds this event's vertical step rather
                        // than the total vertical distance.
                        if (nowPlayingView.isExpanded() &&
                                Math.abs(deltaX) > touchSlop &&
                                Math.abs(deltaX) > Math.abs(deltaY)) {
                            // Swiping left/right should not affect the panel so
                            // restore normal scrolling
                            nowPlayingView.setScrollEnabled(true);
                        } else {
                            // Drag the panel once the downward movement passes the touch slop
                            if (totalDeltaY > touchSlop) {
                                // The panel is dragged by the total distance from the down point,
                                // not by this step. Example: down at y=100 with a slop of 16, a
                                // move to y=130 calls dragBy(30); a move to y=110 drags nothing.
                                nowPlayingView.dragBy(Math.max(0, totalDeltaY));
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    nowPlayingView.setScrollEnabled(true);
                    // Without movement the gesture is a tap, so the panel state is left alone and
                    // subclasses handle it.
                    if (moved) {
                        if (swipingDown) {
                            nowPlayingView.collapse();
                        } else {
                            nowPlayingView.expand(false);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    nowPlayingView.setScrollEnabled(true);
                    break;
            }
            // Consuming the event keeps the rest of the gesture coming to this listener.
            return true;
        }
    }

    /**
     * Touch listener that performs an action when the user taps,
     * without consuming the event.
     **/
    public static class ClickTouchListener extends SwipeTouchListener {
        public View.OnClickListener clickListener;

        public ClickTouchListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The base handling runs first, so moved already reflects this event when the tap is
            // checked below.
            super.onTouch(view, event);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A tap is an ACTION_UP with no movement since ACTION_DOWN; performClick is called
                // after the callback so the view's click handling and accessibility click still
                // happen.
                if (!moved && clickListener != null) {
                    clickListener.onClick(view);
                    view.performClick();
                }
                // Reset here as well so the flag is clear as soon as the gesture ends.
                moved = false;
            }
            // Not consuming the event lets the view's own onTouchEvent run as well.
            return false;
        }
    }

    /**
     * Touch listener to manage the overlay and consume the event.
     * Manage the overlay, send play/pause events and delegate swipes to now playing panel.
     */
    public class ArtTouchListener extends SwipeTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            super.onTouch(view, event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The overlay shows on press with an icon picked from the current play state.
                    showOverlay();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Any movement turns the press into a swipe, so the overlay is hidden at once.
                    if (moved) hideOverlay();
                    break;
                case MotionEvent.ACTION_UP:
                    // overlayAnimator is also null when showOverlay returned early for lack of a
                    // context, in which case the tap does not toggle playback.
                    if (!moved && overlayAnimator != null) {
                        PlayerController.getInstance().playPause();
                        StatsController.getInstance().recordEvent("nowplaying_artwork_tap");
                        hideOverlay();
                        view.performClick();
                    } else {
                        hideOverlay();
                    }
                    moved = false;
                    break;
                // Last case, so it needs no break.
                case MotionEvent.ACTION_CANCEL:
                    hideOverlay();
            }
            return true;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Without a context no view is created.
        if (context == null) return null;

        View screenView = inflater.inflate(R.layout.now_playing_fragment, container, false);

        // The root view gets the swipe listener so drags over empty background also move the
        // panel.
        screenView.setOnTouchListener(swipeListener); // for swipe over the background

        nothingPlayingContainer = screenView.findViewById(R.id.nothing_playing_container);
        playingTrackContainer = screenView.findViewById(R.id.playing_track_container);

        artView = screenView.findViewById(R.id.art);
        artView.setOnTouchListener(artTouchListener);

        artOverlay = screenView.findViewById(R.id.talrevia_art_overlay);
        playPauseImage = screenView.findViewById(R.id.talrevia_art_play_pause);

        LinearLayout linear = screenView.findViewById(R.id.now_playing_track_metadata_container);
        linear.setOnTouchListener(metadataTouchListener);

        sourceLink = screenView.findViewById(R.id.now_playing_source_link);

        wishlistButton = screenView.findViewById(R.id.wishlist_button);
        wishlistButton.setOnTouchListener(wishlistTouchListener);

        ImageView more = screenView.findViewById(R.id.more_button);
        more.setOnTouchListener(moreTouchListener);

        ImageView empty = nothingPlayingContainer.findViewById(R.id.empty_art);
        // On short screens the placeholder art gets 75dp of horizontal margin, converted to
        // pixels: at density 2.0 that is 150px on each side.
        if (FanApp.getInstance().isShortScreen()) {
            final float density = context.getResources().getDisplayMetrics().density;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) empty.getLayoutParams();
            int margin = (int) (75.0f * density);
            lp.setMargins(margin, 0, margin, 0);
        }

        trackNameView = screenView.findViewById(R.id.now_playing_track_name);
        albumNameView = screenView.findViewById(R.id.now_playing_album_name);
        // A transparent highlight stops the album link from showing a colored background while
        // pressed.
        albumNameView.setHighlightColor(context.getColor(R.color.transparent));
        artistNameView = screenView.findViewById(R.id.now_playing_artist_name);

        // Tall screens get larger 23sp text for all three metadata lines.
        if (FanApp.getInstance().isTallScreen()) {
            trackNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
            albumNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
            artistNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        }

        return screenView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // These observers are removed here and added again in onResume, so updates only arrive between
        // onResume and onPause.
        ModelController.getInstance().getWishlistChanged().deleteObserver(this);
        PlayerEvents.getInstance().getObservable().deleteObserver(this);
        NowPlayingTheme.getInstance().getThemeObservable().deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observe changes to the wishlist so we can update the icon
        ModelController.getInstance().getWishlistChanged().addObserver(this);
        // Player events bring TRACK_CHANGED, and the theme observable brings ThemeEvent.
        PlayerEvents.getInstance().getObservable().addObserver(this);
        NowPlayingTheme.getInstance().getThemeObservable().addObserver(this);

        // Track changes made while paused were not observed, so the view is refreshed from the
        // player here.
        loadCurrentTrack();
        // Apply the current theme, which may have been set while not observing
        applyTheme(NowPlayingTheme.getInstance().getTheme());
    }

    /**
     * Does nothing when the overlay is already hidden; otherwise fades the overlay out, brings the
     * art back to full opacity and clears the shown flag.
     */
    public final void hideOverlay() {
        if (overlayAnimator == null) return;
        artOverlay.animate().alpha(0);
        artView.animate().alpha(1);
        overlayAnimator = null;
    }

    /**
     * Does nothing when detached or already shown. The icon shows the action a tap will take:
     * pause while playing, play otherwise.
     */
    public final void showOverlay() {
        Context context = getContext();
        if (context == null || overlayAnimator != null) return;

        boolean isPlaying = PlayerController.getInstance().isPlaying();
        final int activeIconRes = isPlaying ? R.drawable.shared_ic_pause : R.drawable.shared_ic_play;

        playPauseImage.setImageDrawable(ContextCompat.getDrawable(context, activeIconRes));

        // Only the overlay animator is kept; the art is dimmed to 80% opacity underneath it.
        overlayAnimator = artOverlay.animate().alpha(1);
        artView.animate().alpha(0.80f);
    }

    public final void loadCurrentTrack() {
        Context context = getContext();
        if (context == null) return;

        // A null track means nothing is playing and selects the placeholder branch below.
        track = PlayerController.getInstance().getCurrentTrack();

        ModelController model = ModelController.getInstance();
        purchased = model.ownsTrack(track);
        wishlisted = model.isTrackWishlisted(track);

        if (track == null) {
            nothingPlayingContainer.setVisibility(View.VISIBLE);
            playingTrackContainer.setVisibility(View.GONE);
        } else {
            nothingPlayingContainer.setVisibility(View.GONE);
            playingTrackContainer.setVisibility(View.VISIBLE);

            // A track without art ID loads art ID 0.
            long artId = track.getArtID() == null ? 0 : track.getArtID();
            Artwork.loadIntoImageView(artView, artId);

            Integer trackNum = track.getTrackNumber();
            // Track numbers below 1 or missing are left out. Example: number 3 fills the numbered
            // format with 3 and the title, in that order.
            if (trackNum != null && trackNum >= 1) {
                String numberedTitle = context.getString(R.string.queue_numbered_track_name);
                trackNameView.setText(String.format(numberedTitle, trackNum, track.getTitle()));
            } else {
                trackNameView.setText(track.getTitle());
            }

            updateAlbumName();

            String artistName = context.getString(R.string.queue_by_artist_name);
            artistNameView.setText(String.format(artistName, track.getArtistDisplay()));

            sourceLink.setTrack(track);

            // The button shows both flags together: wishlisted and purchased.
            wishlistButton.setState(wishlisted, purchased);
        }
    }

    /**
     * Rebuilds the album line from the current track; it is hidden when SpannableFactory returns
     * no link.
     */
    public final void updateAlbumName() {
        Context context = getContext();
        if (context == null) return;
        SpannableString albumTitle = SpannableFactory.buildAlbumLink(context, track, NowPlayingFragment::openTrackSource, null);
        if (albumTitle != null) {
            albumNameView.setVisibility(View.VISIBLE);
            albumNameView.setText(albumTitle);
            // LinkMovementMethod is what makes the link span respond to taps, which then call
            // openTrackSource.
            albumNameView.setMovementMethod(LinkMovementMethod.getInstance());
            if (theme != null) {
                albumNameView.setLinkTextColor(theme.getTextColors());
            }
        } else {
            albumNameView.setVisibility(View.GONE);
        }
    }

    /**
     * Static so it can be passed as a method reference; it minimizes the panel when one exists,
     * then navigates for the tapped track.
     */
    public static void openTrackSource(TrackInfo track) {
        // Album link tapped: minimize the panel and navigate to the track
        NowPlayingView panel = AppServices.getNowPlayingHost().getNowPlayingView();
        if (panel != null) {
            panel.minimize(false);
        }
        FanApp.getInstance().navigateForTrack(track, true);
    }

    /**
     * Same navigation as openTrackSource, plus a stats event; taps with no current track are
     * ignored.
     */
    private void onMetadataTap(View v) {
        if (track == null) return;
        NowPlayingView panel = AppServices.getNowPlayingHost().getNowPlayingView();
        if (panel != null) {
            panel.minimize(false);
        }
        FanApp.getInstance().navigateForTrack(track, true);
        StatsController.getInstance().recordEvent("nowplaying_metadata_tap");
    }

    /**
     * Purchased tracks navigate instead of toggling. Otherwise the flag and button flip at once,
     * before the request, and the error callback flips them back on the main thread if the request
     * fails.
     */
    private void onWishlistTap(View v) {
        if (track == null) return;

        String talreviaType = track.getTalreviaType();
        long talreviaId = track.getTalreviaID();
        long bandId = track.getBandID();
        // The referrer is sent only on add; it is null when the track has no metadata.
        String recommId = track.getMetadata() == null ? null : track.getMetadata().getReferrer();

        if (purchased) {
            NowPlayingView panel = AppServices.getNowPlayingHost().getNowPlayingView();
            if (panel != null) {
                panel.minimize(false);
            }
            FanApp.getInstance().navigateForTrack(track, true);
        } else if (wishlisted) {
            wishlisted = false;
            wishlistButton.setState(false, purchased);
            AppServices.getWishlistController().removeFromWishlist(talreviaType, talreviaId, bandId).onError(
                    new Promise.MainThreadErrorCallback() {
                        @Override
                        public void rejectOnMain(String t, Throwable e) {
                            // oops, failed. we can set it back.
                            wishlisted = true;
                            wishlistButton.setState(wishlisted, purchased);
                        }
                    });
        } else {
            wishlisted = true;
            wishlistButton.setState(wishlisted, purchased);
            AppServices.getWishlistController().addToWishlist(talreviaType, talreviaId, bandId, recommId).onError(
                    new Promise.MainThreadErrorCallback() {
                        @Override
                        public void rejectOnMain(String t, Throwable e) {
                            // failed. could probably come up with a better ui message than just toggling the little thing...
                            wishlisted = false;
                            wishlistButton.setState(wishlisted, purchased);
                        }
                    });
        }
    }

    private void onMoreTap(View v) {
        if (track == null) return;
        // The menu is opened with the NOW_PLAYING origin for the current track.
        TalreviaActions.ActionContext actionContext = new TalreviaActions.ActionContext(TalreviaActions.ActionOrigin.NOW_PLAYING, null);
        TalreviaMoreMenu menu = new TalreviaMoreMenu(track, actionContext);
        menu.show(getBaseActivity().getSupportFragmentManager(), null);
    }

    /**
     * Runs on the main thread, posted by update, and dispatches on the type of the notification
     * argument; player events other than TRACK_CHANGED are ignored.
     */
    private void onObservedChange(Object arg) {
        if (arg instanceof PlayerEvents.NotificationType) {
            PlayerEvents.NotificationType event = (PlayerEvents.NotificationType) arg;
            if (event == PlayerEvents.NotificationType.TRACK_CHANGED) {
                loadCurrentTrack();
            }
        } else if (arg instanceof NowPlayingTheme.ThemeEvent) {
            NowPlayingTheme.ThemeEvent event = (NowPlayingTheme.ThemeEvent) arg;
            applyTheme(event.getTheme());
        } else if (arg instanceof ModelController.WishlistItemEvent) {
            ModelController.WishlistItemEvent event = (ModelController.WishlistItemEvent) arg;
            // Wishlist events are matched by talrevia key, so changes made elsewhere for this item
            // also update the button.
            if (track != null && event.getTalreviaKey().equals(track.getTalreviaKey())) {
                // Any matching WishlistItemEvent is treated as an add, and
                // WishlistItemRemovedEvent below as a removal.
                wishlisted = true;
                wishlistButton.setState(wishlisted, purchased);
            }
        } else if (arg instanceof ModelController.WishlistItemRemovedEvent) {
            ModelController.WishlistItemRemovedEvent event = (ModelController.WishlistItemRemovedEvent) arg;
            if (track != null && event.getTalreviaKey().equals(track.getTalreviaKey())) {
                wishlisted = false;
                wishlistButton.setState(wishlisted, purchased);
            }
        }
    }

    /**
     * Stores the theme and rebuilds the album link so its colors follow; a null theme is allowed
     * because updateAlbumName checks for it.
     */
    public final void applyTheme(NowPlayingTheme.Theme theme) {
        this.theme = theme;
        updateAlbumName();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Each notification is posted to the main looper, whatever thread sent it, so the views
        // are only touched on the main thread; a new Handler is made per call.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            onObservedChange(arg);
        });
    }
}
