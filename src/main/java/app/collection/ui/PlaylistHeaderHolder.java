/*
 * Binds the playlist header row, which holds play, edit, download and more buttons that forward to
 * PlaylistHeaderListener. It also shows the artwork, the track count and duration, the title, the
 * visibility, the creation date and a description that expands on tap. Pressing the artwork
 * overlay fades it in with a pause or play icon, chosen by whether the player is currently playing
 * this playlist. Releasing the press within the touch slop fires a play click. headerAnimator is
 * the state the touch events share: it is non-null while a press is in progress. setPlaying
 * updates the play button later, looking the entry up by "q" followed by the id.
 */
package app.collection.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.androix.talrevia.widget.DownloadButton;
import com.mivevex.androix.view.EllipsisTextView;
import com.mivevex.androix.widget.SmartArtView;
import com.mivevex.fanapp.collection.data.CollectionEntry;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.player.cache.CacheItem;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.playlist.data.PlaylistEntry;

import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import services.AppServices;

import util.StringUtils;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

public class PlaylistHeaderHolder extends RecyclerView.ViewHolder implements Observer {
    public final Context context;
    /**
     * Kept as a Long and compared with Objects.equals, so a null id on either side gives false
     * instead of an exception.
     */
    public final Long playlistId;
    public final PlaylistHeaderListener actions;

    /**
     * Recorded on ACTION_DOWN together with touchSlop and compared on each ACTION_MOVE.
     */
    public float touchStartX;
    public float touchStartY;
    public int touchSlop;

    public final ImageView playPauseButton;
    public final Button editButton;
    public final DownloadButton downloadButton;
    public final Button moreButton;
    public final SmartArtView artView;
    public final LinearLayout artOverlay;
    public final ImageView artOverlayPlayPause;
    /**
     * Set when a press begins and cleared when the press is cancelled or released. It keeps a
     * second ACTION_DOWN from restarting the press and it gates the play action on ACTION_UP.
     */
    public ViewPropertyAnimator headerAnimator;
    public final TextView durationText;
    public final TextView titleText;
    public final ImageView visibilityIcon;
    public final TextView visibilityText;
    public final TextView dateCreatedText;
    public final EllipsisTextView descriptionText;

    public PlaylistHeaderHolder(View itemView, Context context, Long playlistId, PlaylistHeaderListener actions) {
        super(itemView);
        this.context = context;
        this.playlistId = playlistId;
        this.actions = actions;
        this.playPauseButton = (ImageView) itemView.findViewById(R.id.play_pause);
        this.editButton = (Button) itemView.findViewById(R.id.edit_button);
        this.downloadButton = (DownloadButton) itemView.findViewById(R.id.download_button);
        this.moreButton = (Button) itemView.findViewById(R.id.more_button);
        this.artView = (SmartArtView) itemView.findViewById(R.id.art);
        this.artView.applyDefaultAspect();
        this.artOverlay = (LinearLayout) itemView.findViewById(R.id.art_overlay);
        this.artOverlayPlayPause = (ImageView) itemView.findViewById(R.id.art_overlay_play_pause);
        this.durationText = (TextView) itemView.findViewById(R.id.playlist_duration);
        this.titleText = (TextView) itemView.findViewById(R.id.title);
        this.visibilityIcon = (ImageView) itemView.findViewById(R.id.visibility_icon);
        this.visibilityText = (TextView) itemView.findViewById(R.id.visibility);
        this.dateCreatedText = (TextView) itemView.findViewById(R.id.date_created);
        this.descriptionText = (EllipsisTextView) itemView.findViewById(R.id.description);
    }

    private void toggleDescriptionLines(View view) {
        // Unlimited lines collapse to 3, and any other limit, including the initial one, expands
        // to unlimited, so taps alternate between the two states.
        int newMaxLines = descriptionText.getMaxLines() == Integer.MAX_VALUE ? 3 : Integer.MAX_VALUE;
        descriptionText.setMaxLines(newMaxLines);
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    public float getTitleTop() {
        // Position of the title's top edge within its parent, in pixels.
        return titleText.getTop();
    }

    /**
     * True only when a track is current, that track's playlist id equals this header's id, and the
     * player is playing. A paused player gives false.
     */
    public final boolean isCurrentPlaylistPlaying() {
        PlayerController playerController = PlayerController.getInstance();
        TrackInfo trackInfo = playerController.getCurrentTrack();
        if (trackInfo == null) {
            return false;
        }
        Long currentPlaylistId = trackInfo.getPlaylistID();
        return Objects.equals(playlistId, currentPlaylistId) && playerController.isPlaying();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void bind(String playlistTalreviaKey) {
        // The entry is used without a null check, so a key with no entry fails on the next line.
        PlaylistEntry entry = ModelController.getInstance().getPlaylistEntry(playlistTalreviaKey);
        playPauseButton.setOnClickListener(actions::onPlayClick);
        playPauseButton.setContentDescription(String.format(context.getString(R.string.playlist_view_play_x_playlist_content_description), entry.getTitle()));
        editButton.setOnClickListener(actions::onEditClick);
        // The download button's state comes from whatever the audio cache holds under the same
        // playlist key.
        CacheItem cacheItem = AudioCache.getInstance().getEntryByKey(playlistTalreviaKey);
        downloadButton.updateState(CacheItem.CacheItemType.PLAYLIST, cacheItem);
        downloadButton.setOnClickListener(actions::onDownloadClick);
        moreButton.setOnClickListener(actions::onMoreClick);
        artView.bindPlaylist(entry);
        // the overlay shows while pressed; releasing it without moving past the touch slop plays the playlist
        artOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (artOverlay.isEnabled()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A press that is already in progress is left alone, so only the first
                            // down of a press captures its start point.
                            if (headerAnimator == null) {
                                // The slop is scaled for the device's display density.
                                touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
                                touchStartX = event.getX(0);
                                touchStartY = event.getY(0);
                                // The icon shows what a release will do: pause when this playlist
                                // is playing, otherwise play.
                                int resId = isCurrentPlaylistPlaying() ? R.drawable.shared_ic_pause : R.drawable.shared_ic_play;
                                artOverlayPlayPause.setImageDrawable(ContextCompat.getDrawable(v.getContext(), resId));
                                headerAnimator = artOverlay.animate().alpha(1.0f);
                            }
                            // Returning true for the down event makes this listener receive the
                            // following move and up events of the gesture.
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // For example, with a slop of 8 and a start x of 100, a move to x 109
                            // is 9 away. That cancels the press, so the later release does not
                            // play.
                            final boolean outsideHorizontalSlop = Math.abs(event.getX(0) - touchStartX) > touchSlop;
                            final boolean outsideVerticalSlop = Math.abs(event.getY(0) - touchStartY) > touchSlop;
                            if (outsideHorizontalSlop || outsideVerticalSlop) {
                                cancelAnimation();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // A press cancelled by movement has already cleared headerAnimator, so
                            // only a steady press reaches onPlayClick.
                            if (headerAnimator != null) {
                                actions.onPlayClick(v);
                                cancelAnimation();
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            cancelAnimation();
                            break;
                    }
                }
                // Moves, releases and cancels are not consumed, and when the overlay is disabled
                // even the down event returns false.
                return false;
            }

            private void cancelAnimation() {
                // Fades the overlay back out and clears the press state. It does nothing if no
                // press is active.
                if (headerAnimator != null) {
                    artOverlay.animate().alpha(0.0f);
                    headerAnimator = null;
                }
            }
        });
        durationText.setText(AppServices.getFormatter().formatTrackSummary(context, entry.getTrackCount(), entry.getDuration(), false));
        titleText.setText(entry.getTitle());
        // Private playlists hide the icon and show the private label instead.
        if (entry.isPrivate()) {
            visibilityIcon.setVisibility(View.GONE);
            visibilityText.setText(R.string.playlist_private_visiblity);
        } else {
            visibilityIcon.setVisibility(View.VISIBLE);
            visibilityText.setText(R.string.playlist_public_visibility);
        }
        String dateCreatedTextString = Utils.formatDate(entry.getCreateDate(), true);
        dateCreatedText.setText(dateCreatedTextString);
        // An empty description hides the text view entirely.
        if (StringUtils.isEmpty(entry.getDescription())) {
            descriptionText.setVisibility(View.GONE);
        } else {
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setTextWithEllipsis(entry.getDescription());
            descriptionText.setOnClickListener(this::toggleDescriptionLines);
        }
        // The date's content description joins the date string with the description view's current
        // text, so both are announced together.
        dateCreatedText.setContentDescription(dateCreatedTextString + descriptionText.getText());
    }

    public void setPlaying(boolean playing) {
        // Without a context the resources and strings can't be resolved, so nothing is changed.
        if (context == null) {
            return;
        }
        // The key is "q" followed by the id, for example "q42" for id 42.
        CollectionEntry entry = ModelController.getInstance().getPlaylistEntry("q" + playlistId);
        Resources resources = context.getResources();
        if (playing) {
            playPauseButton.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.icon_playlist_pause, null));
            playPauseButton.setContentDescription(String.format(context.getString(R.string.playlist_view_pause_x_playlist_content_description), entry.getTitle()));
        } else {
            playPauseButton.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.icon_playlist_play, null));
            playPauseButton.setContentDescription(String.format(context.getString(R.string.playlist_view_play_x_playlist_content_description), entry.getTitle()));
        }
    }
}
