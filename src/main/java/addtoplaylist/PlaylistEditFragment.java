/*
 * Shows one playlist in a RecyclerView and lets the user edit it in place by swapping a view-mode
 * adapter for an edit adapter in the same list. Arguments pick the playlist by key, may append
 * tracks by id and may open the screen straight into edit mode. onStart either applies results
 * already held by a TalreviaUpdateRequest or starts a new one, and those results refresh lyrics
 * links on the visible track rows. Observer callbacks from the player, audio cache, model and
 * network are posted to the platform dispatcher and refresh playing states, the header row or the
 * whole list. Edits set hasChanges, and saving goes through PlaylistController with a
 * PlaylistSaveCallback.
 */
package addtoplaylist;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.collection.TalreviaUpdateRequest;
import app.api.collection.UpdateResults;
import app.collection.ui.PlaylistHeaderHolder;
import app.collection.ui.PlaylistAdapter;
import app.collection.ui.PlaylistHeaderListener;
import app.collection.ui.TrackViewHolder;
import app.dialog.TalreviaAlerts;
import app.navigation.AppGlobals;
import app.ui.BaseActivity;
import app.playlist.PlaylistController;
import app.stats.StatsController;
import app.talrevia.TalreviaActions;
import app.ui.BaseScreen;
import app.util.HasBandInfoRequest;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerEvents;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.shared.platform.Platform;
import com.canhub.cropper.CropImageView;

import app.databinding.PlaylistBinding;

import services.AppServices;

import androidx.core.content.ContextCompat;

import playlist.edit.EditableTrackViewHolder;
import playlist.edit.PlaylistEditAdapter;
import playlist.edit.PlaylistEditAdapter2;
import playlist.edit.PlaylistImagePicker;
import playlist.edit.TitleViewHolder;

import androidx.activity.result.ActivityResultLauncher;

import app.navigation.AppPlatform.NetworkMonitor;

import util.StringUtils;

import com.mivevex.fanapp.player.cache.CacheEntryEvents;

import com.canhub.cropper.CropImageContractOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import com.canhub.cropper.CropImageContract;

/**
 * Playlist screen that swaps a read-only PlaylistAdapter and an edit adapter in the same
 * RecyclerView. Between onResume and onPause it observes player, audio cache, model and network events, and
 * every subscription made in onResume is removed again in onPause.
 */
public class PlaylistEditFragment extends BaseScreen implements
        Observer,
        PlaylistImagePicker.ImagePickerCallback,
        HasBandInfoRequest {

    /**
     * Request from the latest fetchTalreviaInfo call, null until the first fetch. onStart reuses
     * its results when they report hasUpdated, and onNetworkChanged refetches when they report
     * offline entries.
     */
    public TalreviaUpdateRequest updateRequest;
    /**
     * Null until the image row is first clicked. onCropResult calls it directly, so crop results
     * are expected only after a click has created a picker.
     */
    public PlaylistImagePicker imagePicker;
    /**
     * Holds a PlaylistAdapter in view mode, or a PlaylistEditAdapter or PlaylistEditAdapter2 in
     * edit mode. Many methods branch on its runtime type, and the drag callback casts it to
     * PlaylistEditAdapter.
     */
    public RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * Set from the "launch_in_edit_mode" argument; when true, onCreateView enters edit mode once the views
     * are set up.
     */
    public boolean launchInEditMode = false;
    /**
     * True between enterEditMode and exitEditMode. It keeps both methods from running twice and
     * stops playing-state and lyrics updates while editing.
     */
    public boolean editMode = false;
    /**
     * Set in readArguments and replaced in refreshPlaylist. Both fall back to Playlist.empty()
     * when the model returns null.
     */
    public Playlist playlist;
    /**
     * Compared with the current track's playlist ID to decide whether this playlist is playing.
     * Also forms the request key "q" plus this ID.
     */
    public Long playlistId;
    /**
     * From the "playlist_key" argument. It filters model and cache events and names the playlist
     * for downloads and playback.
     */
    public String playlistKey;
    /**
     * Set by title, description, image and track-order edits. Cleared when entering or leaving
     * edit mode. Decides whether cancel asks before discarding.
     */
    public boolean hasChanges = false;
    /**
     * Inflated in onCreateView. Every view access goes through it, so the listeners and lifecycle
     * callbacks that use it rely on the view existing.
     */
    public PlaylistBinding binding;
    public Handler handler;
    /**
     * Filled in onCreateView, so setHeaderAlpha and hideHeaderViews must not run before it.
     */
    public List<View> hideableViews;
    /**
     * From the "is_new" argument. Chooses PlaylistEditAdapter2 with 3 leading rows instead of
     * PlaylistEditAdapter with 4, skips onPlaylistEditStarted, and sets how many rows exitEditMode
     * removes.
     */
    public boolean isNew;

    /**
     * Handler for the keep button of the discard dialog. It only closes the dialog, so edit mode
     * and hasChanges stay as they are.
     */
    public static void dismissKeepEditingDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Passed to both view and edit adapters. Each callback marks the playlist changed, so cancel
     * asks before discarding.
     */
    public final PlaylistActionListener actionListener = new PlaylistActionListener() {
        @Override
        public void onTitleChanged(String title) {
            hasChanges = true;
            // The title is written to the in-memory playlist only; nothing reaches the server
            // until onSaveClicked.
            playlist.setTitle(title);
        }

        @Override
        public void onDescriptionChanged(String description) {
            hasChanges = true;
            playlist.setDescription(description);
            // Only adapter position 2 is rebound, so the description row is expected at that
            // position.
            adapter.notifyItemChanged(2); // description
        }

        @Override
        public void onTracksChanged(List<CollectionTrack> chosenItems) {
            hasChanges = true;
            // Renumbering is posted to the RecyclerView, so it runs on a later pass of the main
            // loop instead of inside this adapter callback.
            postRenumber();
        }
    };

    public final View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new picker is made on each click; onActivityResult forwards results only once one exists.
            imagePicker = new PlaylistImagePicker(getBaseActivity(), PlaylistEditFragment.this, PlaylistEditFragment.this);
            // A non-null user image ID tells the picker whether an image is already uploaded.
            boolean isImageUploaded = playlist.getUserImageID() != null;
            imagePicker.upload(getBaseActivity(), R.string.playlist_edit_image_picker_title, isImageUploaded);
        }
    };

    public final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TalreviaActions.showDownloadMenuForEntry(playlistKey, getContext());
        }
    };

    /**
     * Vertical reordering for edit mode. Swipe flags are 0, so rows can't be swiped. Long-press
     * drag is off, so drags are started elsewhere through touchHelper, which is handed to
     * PlaylistEditAdapter. Drops land only over EditableTrackViewHolder rows, so the leading
     * header rows stay in place.
     */
    public final ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.Callback() {
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            ((PlaylistEditAdapter) adapter).moveTrack(viewHolder.getAbsoluteAdapterPosition(), target.getAbsoluteAdapterPosition());
            hasChanges = true;
            return true;
        }

        @Override
        public void onChildDraw(
                @NonNull Canvas c,
                @NonNull RecyclerView recyclerView,
                @NonNull RecyclerView.ViewHolder viewHolder,
                float dX,
                float dY,
                int actionState,
                boolean isCurrentlyActive) {

            // The row is scaled up while the finger holds it. It is reset once released, including
            // during the settle animation, when isCurrentlyActive is false.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            if (isCurrentlyActive && viewHolder instanceof EditableTrackViewHolder) {
                ((EditableTrackViewHolder) viewHolder).applyDragScale();
            }
            if (!isCurrentlyActive && viewHolder instanceof EditableTrackViewHolder) {
                ((EditableTrackViewHolder) viewHolder).resetScale();
            }
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return target instanceof EditableTrackViewHolder;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }
    };

    /**
     * Attached to the RecyclerView only in edit mode. exitEditMode detaches it by attaching it to
     * null.
     */
    public final ItemTouchHelper touchHelper = new ItemTouchHelper(dragCallback);

    public final PlaylistHeaderListener headerListener = new PlaylistHeaderListener() {
        @Override
        public void onMoreClick(View v) {
            new PlaylistMoreMenuDialog(
                    playlist,
                    new TalreviaActions.ActionContext(
                            TalreviaActions.ActionOrigin.PLAYLIST,
                            null))
                    .show(getBaseActivity().getSupportFragmentManager(), null);
        }

        @Override
        public void onEditClick(View v) {
            // The same header button toggles between the two modes.
            if (editMode) {
                exitEditMode();
            } else {
                enterEditMode();
            }
        }

        @Override
        public void onDownloadClick(View v) {
            downloadClickListener.onClick(v);
        }

        @Override
        public void onPlayClick(View v) {
            PlayerController playerController = PlayerController.getInstance();
            TrackInfo track = playerController.getCurrentTrack();
            // If the player already holds a track from this playlist, play and pause are toggled;
            // Objects.equals also copes with a null playlist ID. Otherwise the user must confirm
            // clearing the queue before playback restarts from the first track.
            if (track != null && Objects.equals(track.getPlaylistID(), playlistId)) {
                playerController.playPause();
            } else {
                TalreviaAlerts.confirmClearCollectionQueue(getContext(), okayed -> playIfConfirmed(playerController, okayed));
            }
        }

        private void playIfConfirmed(PlayerController playerController, boolean okayed) {
            if (okayed) {
                playerController.playPlaylistFromStart(playlistKey, null, null, null);
            }
        }
    };

    /**
     * Fades the toolbar title and background by how far the title row has scrolled above the top.
     * artTop is the title's top minus the scroll offset, so it turns negative once the title
     * passes the top edge.
     */
    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int offset = binding.recyclerView.computeVerticalScrollOffset();
            Float artTop = null;

            if (adapter instanceof PlaylistAdapter) {
                // In view mode the header is at position 0; in edit mode the title row is at
                // position 1.
                RecyclerView.ViewHolder headerViewHolder = binding.recyclerView.findViewHolderForAdapterPosition(0);
                if (headerViewHolder instanceof PlaylistHeaderHolder) {
                    artTop = ((PlaylistHeaderHolder) headerViewHolder).getTitleTop() - offset;
                }
            } else if (adapter instanceof PlaylistEditAdapter) {
                RecyclerView.ViewHolder headerViewHolder = binding.recyclerView.findViewHolderForAdapterPosition(1);
                if (headerViewHolder instanceof TitleViewHolder) {
                    artTop = ((TitleViewHolder) headerViewHolder).getScreenY() - offset;
                }
            }
            // The header row is not laid out, so it has scrolled away and the toolbar views are
            // shown at full opacity.
            if (artTop == null) {
                setHeaderAlpha(1);
            } else if (artTop < 0) {
                setHeaderAlpha(.01f * Math.abs(artTop));
                // Example: artTop = -50 gives view alpha 0.5 and background alpha 127. From artTop
                // -100 onward the background stays capped at 255.
                int headerAlpha = (int) ((.01f * Math.abs(artTop)) * 255);
                if (headerAlpha > 255) {
                    headerAlpha = 255;
                }
                binding.toolbarBackground.getBackground().setAlpha(headerAlpha);
            } else {
                // While the title row is still at or below the top edge, the toolbar title views
                // are hidden and the background is transparent.
                hideHeaderViews();
                binding.toolbarBackground.getBackground().setAlpha(0);
            }
            super.onScrolled(recyclerView, dx, dy);
        }
    };


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = PlaylistBinding.inflate(inflater, container, false);

        // Runs before the adapter is built, because it sets playlistId and playlist.
        readArguments();

        // The screen always starts in view mode; enterEditMode below swaps adapters when asked.
        adapter = new PlaylistAdapter(getParentFragmentManager(), playlistId, headerListener, actionListener);
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        binding.shareArtButton.setOnClickListener(this::onShareClicked);
        binding.cancelEditArtButton.setOnClickListener(this::onCancelEditClicked);
        binding.backButton.setOnClickListener(this::onBackClicked);
        binding.saveArtButton.setOnClickListener(saveClickListener);

        hideableViews = new ArrayList<>();
        hideableViews.add(binding.artTitle);
        hideableViews.add(binding.headerInfo);
        // mutate() gives this view its own drawable state, so the alpha changes in scrollListener
        // don't affect other users of the same background drawable.
        binding.toolbarBackground.getBackground().mutate();
        binding.artTitle.setText(playlist.getTitle());

        // Runs after the view-mode adapter and layout manager are set, so swapAdapter can compute
        // positions. If the device is offline, enterEditMode only shows an alert and the screen
        // stays in view mode.
        if (launchInEditMode) {
            enterEditMode();
        }

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // These subscriptions are removed in onPause; without that, repeated onResume calls would stack
        // duplicate observers.
        PlayerEvents.getInstance().getObservable().addObserver(this);
        AudioCache.getInstance().getNotifier().addObserver(this);
        ModelController.getInstance().getObservable().addObserver(this);
        Platform.getNetwork().addObserver(this);
        binding.recyclerView.addOnScrollListener(scrollListener);

        if (getContext() != null && getActivity() != null) {
            // draw the status bar background in aqua
            Window window = getActivity().getWindow();
            // Undone in onPause, which restores the translucent status bar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getContext(), R.color.shared_bc_aqua));
        }

        // Moves accessibility focus to the back button each time the screen resumes.
        binding.backButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

        // Catches up on playback changes made while paused, since player events are not observed
        // then.
        refreshPlayingStates();

        // handler is never reset, so onboarding is scheduled at most once per fragment instance,
        // 1000 ms after the first onResume.
        if (handler == null) {
            PlaylistEditFragment self = this;
            handler = new Handler(Looper.getMainLooper());
            // The posted runnable holds the fragment. maybeShowOnboarding returns early if the
            // fragment has no context by the time it runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    self.maybeShowOnboarding();
                }
            }, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each removal mirrors an add in onResume. The network observable uses removeObserver, the
        // others deleteObserver.
        PlayerEvents.getInstance().getObservable().deleteObserver(this);
        AudioCache.getInstance().getNotifier().deleteObserver(this);
        ModelController.getInstance().getObservable().deleteObserver(this);
        Platform.getNetwork().removeObserver(this);
        binding.recyclerView.removeOnScrollListener(scrollListener);

        if (getActivity() != null) {
            // return status bar to translucent
            Window window = getActivity().getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Results from an earlier request are reused if any entry was updated. Otherwise a fresh
        // fetch replaces updateRequest.
        if (updateRequest != null && updateRequest.getResults() != null && updateRequest.getResults().hasUpdated()) {
            AppGlobals.LOG.debug("PlaylistContainer.onStart: setting updated talrevia info");
            applyUpdateResults(updateRequest.getResults());
        } else {
            fetchTalreviaInfo();
        }
    }

    @Override
    public void onUploadComplete(Long imageId, String imageUrl) {
        // Upload callbacks can arrive after the fragment loses its context; nothing is done then.
        if (getContext() == null) {
            return;
        }
        // Outside edit mode an uploaded image is ignored.
        if (editMode) {
            notifyImageUploaded(imageId, imageUrl);
        }
    }

    /**
     * Registered as a field initializer, because registerForActivityResult must be called before
     * the fragment is created. Crop results go to the current imagePicker.
     */
    public final ActivityResultLauncher<CropImageContractOptions> cropLauncher =
            registerForActivityResult(new CropImageContract(), result -> onCropResult(result));

    @Override
    public ActivityResultLauncher<CropImageContractOptions> getRequest() {
        return cropLauncher;
    }

    @Override
    public void onUploadStarted() {
        if (getContext() != null && editMode) {
            setImagePending(true);
        }
    }

    @Override
    public void onImageRemoved() {
        // Removal reuses the upload path with a null id and url. That also marks the playlist
        // changed.
        notifyImageUploaded(null, null);
    }

    @Override
    public void onUploadError(Throwable err) {
        if (getContext() == null) {
            return;
        }
        AppGlobals.LOG.error(err, "Playlist image upload failed:", err.getLocalizedMessage());

        // A failed upload clears the pending indicator. The toast text is
        // picked from the error message by imageErrorMessage.
        setImagePending(false);
        // The toast text is a string resource chosen by imageErrorMessage.
        Toast.makeText(getContext(), imageErrorMessage(err.getMessage()), Toast.LENGTH_LONG).show();
    }

    /**
     * Work is posted through Platform.getDispatcher() rather than done inside the
     * notification. Only PlaylistDeletedEvent is handled inline, leaving the screen at once via
     * handleBack. Playlist updates are acted on only when their keys include this playlistKey.
     */
    @Override
    public void update(Observable observable, Object arg) {
        if (arg instanceof PlayerEvents.NotificationType) {
            Platform.getDispatcher().post(new Runnable() {
                @Override
                public void run() {
                    PlaylistEditFragment.this.refreshPlayingStates();
                }
            });
        }

        else if (arg instanceof CacheEntryEvents) {
            Platform.getDispatcher().post(new Runnable() {
                @Override
                public void run() {
                    PlaylistEditFragment.this.handleCacheEvent(arg);
                }
            });
        }

        else if (arg instanceof ModelController.PlaylistsUpdatedEvent) {
            if (((ModelController.PlaylistsUpdatedEvent) arg).getKeys().contains(playlistKey)) {
                Platform.getDispatcher().post(new Runnable() {
                    @Override
                    public void run() {
                        PlaylistEditFragment.this.refreshPlaylist();
                    }
                });
            }
        }

        else if (arg instanceof ModelController.PlaylistDeletedEvent) {
            handleBack();
        }

        else if (arg instanceof NetworkMonitor.ConnectivityEvent) {
            Platform.getDispatcher().post(new Runnable() {
                @Override
                public void run() {
                    PlaylistEditFragment.this.onNetworkChanged();
                }
            });
        }
    }

    /**
     * Without arguments every field keeps its default, so playlist, playlistKey and playlistId
     * stay unset.
     */
    public void readArguments() {
        BaseBundle args = getArguments();
        if (args == null) {
            return;
        }

        playlistKey = args.getString("playlist_key");
        launchInEditMode = args.getBoolean("launch_in_edit_mode", false);
        isNew = args.getBoolean("is_new", false);

        playlist = ModelController.getInstance().getPlaylistByKey(playlistKey, true);
        if (playlist == null) {
            playlist = Playlist.empty();
        }
        playlistId = playlist.getID();

        // Track ids from "new_playlist_track_ids" are resolved through the model and appended
        // after the existing tracks in the list that getTracks returns.
        List<CollectionTrack> tracks = playlist.getTracks();
        long[] ids = args.getLongArray("new_playlist_track_ids");
        if (ids != null) {
            List<Long> idsList = new ArrayList<>(ids.length);
            // Each primitive long is boxed into a Long, because getTracks takes a List of Long.
            for (Long id : ids) {
                idsList.add(id);
            }
            tracks.addAll(ModelController.getInstance().getTracks(idsList));
        }
    }

    /**
     * Refetches only when an earlier request's results reported offline entries. It does not start
     * a first fetch.
     */
    public final void onNetworkChanged() {
        if (Platform.getNetwork().isOnline()) {
            // we're online
            if (updateRequest != null
                    && updateRequest.getResults() != null
                    && updateRequest.getResults().hasOffline()) {
                AppGlobals.LOG.debug("PlaylistContainer: went online, getting talrevia info");
                fetchTalreviaInfo();
            }
        }
    }

    public final void refreshPlayingStates() {
        if (editMode) {
            // don't need this in edit mode
            return;
        }

        // findViewHolderForAdapterPosition returns null for rows not laid out, so only visible
        // header and track rows are updated here.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder vh = binding.recyclerView.findViewHolderForAdapterPosition(i);
            if (vh instanceof PlaylistHeaderHolder) {
                ((PlaylistHeaderHolder) vh).setPlaying(isCurrentlyPlaying());
            } else if (vh instanceof TrackViewHolder) {
                ((TrackViewHolder) vh).updatePlayingState();
            }
        }
    }

    public final void postRenumber() {
        PlaylistEditFragment self = this;
        binding.recyclerView.post(new Runnable() {
            @Override
            public void run() {
                self.renumberTracks();
            }
        });
    }

    public final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSaveClicked(v);
        }
    };

    public final void refreshAdapter() {
        // Rebinds only row 0, the header in view mode. Used after cache events and after
        // refreshPlaylist.
        adapter.notifyItemChanged(0);
    }

    /**
     * hasChanges is set even outside edit mode. The adapter is told only in edit mode, and only
     * when it is a PlaylistEditAdapter.
     */
    public final void notifyImageUploaded(Long imageId, String url) {
        hasChanges = true;
        if (editMode) {
            if (adapter instanceof PlaylistEditAdapter) {
                ((PlaylistEditAdapter) adapter).onImageUploaded(imageId, url);
            }
        }
    }

    public final void setImagePending(boolean pending) {
        if (editMode) {
            if (adapter instanceof PlaylistEditAdapter) {
                ((PlaylistEditAdapter) adapter).setImagePending(pending);
            }
        }
    }

    public final void refreshPlaylist() {
        // Reloads by local ID rather than by key and updates the toolbar title.
        // notifyDataSetChanged then rebinds every row.
        playlist = ModelController.getInstance().getPlaylist(playlist.getLocalID(), true);
        if (playlist == null) {
            playlist = Playlist.empty();
        }
        binding.artTitle.setText(playlist.getTitle());
        refreshAdapter();
        adapter.notifyDataSetChanged();
    }

    private void handleCacheEvent(Object arg) {
        onCacheEntryEvent((CacheEntryEvents) arg);
    }

    public void scrollToTop() {
        binding.recyclerView.scrollToPosition(0);
    }

    /**
     * Order matters. An open PlaylistBottomSheet is dismissed first. Next, getParentFragmentManager().popBackStack() runs when
     * getParentFragmentManager().getBackStackEntryCount() is above zero. Only after both is FanApp asked to go back.
     */
    public void handleBack() {
        if (isShowingSheet()) {
            dismissSheet();
        } else if (getParentFragmentManager().getBackStackEntryCount() > 0) {
            getParentFragmentManager().popBackStack();
        } else {
            getBaseActivity().onBackPressed();
        }
    }

    /**
     * Does nothing in edit mode, without an adapter, or while getContext() is null. Only bound
     * TrackViewHolders get new lyrics.
     */
    public final void applyUpdateResults(UpdateResults results) {
        if (adapter == null || getContext() == null) {
            return;
        }
        if (editMode) {
            return;
        }

        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder vh = binding.recyclerView.findViewHolderForAdapterPosition(i);
            if (vh instanceof TrackViewHolder) {
                updateLyrics((TrackViewHolder) vh, results);
            }
        }
    }

    public final void updateLyrics(TrackViewHolder vh, UpdateResults results) {
        if (vh == null || results == null) {
            return;
        }
        // Updated keys name albums as "a" plus the album ID. For example, a track in album 42
        // changes only if "a42" is among the updated keys; the track is then looked up in that
        // album for fresh lyrics and title.
        Long albumId = vh.getAlbumId();
        if (albumId == null || !results.getUpdatedKeys().contains("a" + albumId)) {
            // this album didn't get updated - no changes to any track in it
            return;
        }
        CollectionItem album = ModelController.getInstance().getCollectionItem("a" + albumId);
        if (album == null) {
            return;
        }
        CollectionTrack track = album.getTrackByID(vh.getTrackId());
        if (track == null) {
            return;
        }
        vh.updateLyricsLink(track.getLyrics(), track.getTitle());
    }

    public final void fetchTalreviaInfo() {
        // The request key is "q" plus playlistId, and the three flags are passed through
        // unchanged. The listener applies results whatever updateState or error says; null results
        // pass through applyUpdateResults and stop in updateLyrics.
        this.updateRequest = TalreviaUpdateRequest.newRequest(
                "q" + this.playlistId,
                true,
                false,
                true,
                new TalreviaUpdateRequest.TalreviaUpdateListener() {
                    @Override
                    public void onRequestFinished(String key, TalreviaUpdateRequest.UpdateState updateState, UpdateResults results, Throwable error) {
                        PlaylistEditFragment.this.applyUpdateResults(results);
                    }
                });
    }

    private void onCropResult(CropImageView.CropResult result) {
        // Expects imagePicker to have been set by an image click before a crop completes.
        imagePicker.onCropResult(result);
    }

    private void onSaveClicked(View v) {
        // The checks run in order: offline shows an alert, an empty title shows the validation
        // dialog, and only then does the save start, ending in PlaylistSaveCallback.
        if (!Platform.getNetwork().isOnline()) {
            // createTalreviaAlert can return null, so the dialog is shown only when one came back.
            Dialog networkAlert = TalreviaAlerts.createTalreviaAlert(getContext(), TalreviaAlerts.TalreviaFailure.CANT_SAVE_PLAYLIST_OFFLINE);
            if (networkAlert != null) {
                networkAlert.show();
            }
            return;
        }
        if (!validateTitle()) {
            return;
        }
        PlaylistController.getInstance().savePlaylist(playlist, new PlaylistSaveCallback(this));
    }

    private void onShareClicked(View v) {
        TalreviaActions.sharePlaylist(playlist.getTalreviaKey(), true, getBaseActivity());
        // The share stat is recorded against the playlist's local ID.
        StatsController.getInstance().recordEventForId("playlist_share_via_playlist", playlist.getLocalID());
    }

    private void onCancelEditClicked(View v) {
        confirmCancelEdit();
    }

    private void onBackClicked(View v) {
        // In edit mode the back button leaves edit mode directly, without the discard prompt that
        // cancel uses.
        if (editMode) {
            exitEditMode();
        } else {
            getBaseActivity().onBackPressed();
        }
    }

    /**
     * True only when the current track belongs to this playlist and the player is playing. Paused
     * playback of this playlist returns false.
     */
    public final boolean isCurrentlyPlaying() {
        PlayerController playerController = PlayerController.getInstance();
        TrackInfo trackInfo = playerController.getCurrentTrack();
        if (trackInfo == null) {
            return false;
        }
        Long playlistId = trackInfo.getPlaylistID();
        return Objects.equals(this.playlistId, playlistId) && playerController.isPlaying();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the view is gone are dropped. Only picker request codes are
        // forwarded, and only once a picker exists.
        if (getView() == null) {
            return;
        }
        if (imagePicker != null && PlaylistImagePicker.isPickerRequest(requestCode)) {
            imagePicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Also fails while getContext() is null, so no save starts then.
     */
    public final boolean validateTitle() {
        if (getContext() == null) {
            return false;
        }
        // An empty title blocks the save and shows a one-button dialog whose handler only closes
        // it.
        if (StringUtils.isEmpty(playlist.getTitle())) {
            new AlertDialog
                    .Builder(getContext(), R.style.DialogTheme)
                    .setTitle(R.string.playlist_edit_validation_error_title)
                    .setMessage(R.string.playlist_edit_validation_error_missing_title)
                    .setNeutralButton(R.string.playlist_edit_validation_error_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PlaylistEditFragment.dismissValidationDialog(dialog, which);
                        }
                    })
                    .show();
            return false;
        }
        return true;
    }

    public final void onCacheEntryEvent(CacheEntryEvents events) {
        // confirm this event is for this playlist
        if (!events.getKey().equals(playlistKey)) {
            return;
        }
        refreshAdapter();
    }

    public String getPlaylistKey() {
        return playlistKey;
    }

    public static void dismissValidationDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * With unsaved changes, the user chooses between keeping and discarding, and nothing happens
     * while getContext() is null. Without changes, the sheet is dismissed or edit mode is left at once.
     */
    public void confirmCancelEdit() {
        if (hasChanges) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            PlaylistEditFragment self = this;
            // The negative button keeps editing. The positive button records a stat and leaves
            // through discardChanges.
            new AlertDialog.Builder(context, R.style.DialogTheme)
                    .setTitle(R.string.playlist_discard_changes_title)
                    .setMessage(R.string.playlist_discard_changes_message)
                    .setNegativeButton(R.string.playlist_discard_changes_keep, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissKeepEditingDialog(dialog, which);
                        }
                    })
                    .setPositiveButton(R.string.playlist_discard_changes_discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            self.discardChanges(dialog, which);
                        }
                    })
                    .show();
        } else {
            StatsController.getInstance().recordEventForId("playlist_cancel_edit_no_changes", playlist.getLocalID());
            if (isShowingSheet()) {
                dismissSheet();
            } else {
                exitEditMode();
            }
        }
    }

    public boolean isEditing() {
        return editMode;
    }

    /**
     * Closes the sheet or leaves edit mode before dismissing the dialog. exitEditMode then
     * replaces playlist with a reload from the model.
     */
    private void discardChanges(DialogInterface dialog, int which) {
        StatsController.getInstance().recordEventForId("playlist_cancel_edit_discard_changes", playlist.getLocalID());
        if (isShowingSheet()) {
            dismissSheet();
        } else {
            exitEditMode();
        }
        dialog.dismiss();
    }

    public final boolean isShowingSheet() {
        // True when the parent fragment is a PlaylistBottomSheet. It decides whether cancel,
        // discard and save close the sheet instead of leaving edit mode.
        return getParentFragment() instanceof PlaylistBottomSheet;
    }

    public final void dismissSheet() {
        PlaylistBottomSheet sheet = (PlaylistBottomSheet) getParentFragment();
        if (sheet != null) {
            sheet.dismiss();
        }
    }

    public final void enterEditMode() {
        // When offline, an alert is shown and nothing else changes.
        if (!Platform.getNetwork().isOnline()) {
            AppServices.getViewUtils().showOfflineAlert(getBaseActivity());
            return;
        }
        BaseActivity containingActivity = getBaseActivity();
        // Editing needs a RootActivity host. A second call while already editing only sends the
        // accessibility focus again.
        if (containingActivity instanceof RootActivity && !editMode) {
            editMode = true;
            // New playlists skip onPlaylistEditStarted.
            if (!isNew) {
                ((RootActivity) containingActivity).onPlaylistEditStarted();
            }
            binding.backButton.setVisibility(View.GONE);
            binding.shareArtButton.setVisibility(View.GONE);
            binding.cancelEditArtButton.setVisibility(View.VISIBLE);
            binding.saveArtButton.setVisibility(View.VISIBLE);
            touchHelper.attachToRecyclerView(binding.recyclerView);
            // insertCount is the number of leading rows the edit adapter has in place of the
            // single view-mode header, so swapAdapter can keep the same track in view. Example:
            // first visible position 5 becomes 5 - 1 = 4, then scrolls to 4 + 4 = 8 with
            // PlaylistEditAdapter.
            int insertCount;
            if (isNew) {
                adapter = new PlaylistEditAdapter2(playlist, actionListener);
                insertCount = 3;
            } else {
                adapter = new PlaylistEditAdapter(getParentFragmentManager(), playlist, imageClickListener, actionListener, touchHelper);
                insertCount = 4;
            }
            swapAdapter(adapter, 1, insertCount);
            // Each edit session starts with no changes recorded.
            hasChanges = false;
        }
        binding.cancelEditArtButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    private void renumberTracks() {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder vh = binding.recyclerView.findViewHolderForAdapterPosition(i);
            if (vh instanceof EditableTrackViewHolder) {
                // positions are offset by the three leading rows
                ((EditableTrackViewHolder) vh).setTrackNumber(i - 3);
            }
        }
    }

    /**
     * Mirrors enterEditMode: the 3 or 4 edit rows give way to 1 header row, drag is detached, and the
     * playlist is reloaded from the model.
     */
    public final void exitEditMode() {
        BaseActivity containingActivity = getBaseActivity();
        // Does nothing unless hosted by a RootActivity and currently editing.
        if (containingActivity instanceof RootActivity && editMode) {
            editMode = false;
            ((RootActivity) containingActivity).onPlaylistEditEnded();
            binding.backButton.setVisibility(View.VISIBLE);
            binding.shareArtButton.setVisibility(View.VISIBLE);
            binding.cancelEditArtButton.setVisibility(View.GONE);
            binding.saveArtButton.setVisibility(View.GONE);
            hasChanges = false;
            touchHelper.attachToRecyclerView(null);
            adapter = new PlaylistAdapter(getParentFragmentManager(), playlistId, headerListener, actionListener);
            // Removes the 3 or 4 edit rows and adds back the one header row. Example: first
            // visible position 8 with PlaylistEditAdapter gives 8 - 4 = 4, then scrolls to 4 + 1 =
            // 5.
            swapAdapter(adapter, isNew ? 3 : 4, 1);
            // Runs after the view-mode adapter is in place, so the reloaded playlist and title are
            // shown in it.
            refreshPlaylist();
        }
    }

    /**
     * Returns 0 without a layout manager. Otherwise it can return RecyclerView.NO_POSITION (-1)
     * when nothing is laid out, which makes swapAdapter's pos negative so no scroll happens.
     */
    public final int firstVisiblePosition() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) binding.recyclerView.getLayoutManager();
        if (linearLayoutManager == null) {
            return 0;
        }

        return linearLayoutManager.findFirstVisibleItemPosition();
    }

    public final void setHeaderAlpha(float alpha) {
        for (View headerView : hideableViews) {
            headerView.setVisibility(View.VISIBLE);
            headerView.setAlpha(alpha);
        }
    }

    public final void hideHeaderViews() {
        for (View headerView : hideableViews) {
            headerView.setVisibility(View.GONE);
        }
    }

    /**
     * removedItems and addedItems count the leading rows dropped and added by the swap. If the
     * first visible row lay inside the removed rows, pos is below zero and the new adapter keeps
     * its default position.
     */
    public final void swapAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> newAdapter, int removedItems, int addedItems) {
        // scroll to last position after swapping adapter, based on "removedItems" difference
        int pos = firstVisiblePosition() - removedItems;
        binding.recyclerView.setAdapter(newAdapter);
        if (pos >= 0) {
            scrollToPosition(pos + addedItems);
        }
    }

    public final void scrollToPosition(int pos) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) binding.recyclerView.getLayoutManager();
        if (linearLayoutManager == null)
            return;
        linearLayoutManager.scrollToPosition(pos);
    }

    /**
     * Shows the next onboarding step only when the playlist fits it: EDIT for a playlist with no
     * user image and no description, SHARE for a public one, and MORE for a private one. The
     * dialog is anchored at the chosen button's on-screen position.
     */
    public final void maybeShowOnboarding() {
        if (getContext() == null || playlist == null) {
            return;
        }

        PublicPlaylistsOnboardingDialog.OnboardingStep nextStep = PublicPlaylistsOnboardingDialog.getNextStep();
        if (nextStep == null) {
            return;
        }

        int[] positionToShow = new int[2];
        switch (nextStep) {
            case EDIT:
                if (playlist.getUserImageID() != null || !StringUtils.isEmpty(playlist.getDescription())) {
                    return;
                }
                findEditButtonLocation(true, positionToShow);
                break;
            case SHARE:
                if (playlist.isPublic()) {
                    positionToShow = new int[2];
                    binding.shareArtButton.getLocationOnScreen(positionToShow);
                    // Moves the anchor 20 px up from the share button's top.
                    positionToShow[1] -= 20;
                } else {
                    return;
                }
                break;
            case MORE:
                if (playlist.isPrivate()) {
                    findEditButtonLocation(false, positionToShow);
                } else {
                    return;
                }
                break;
        }

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

        // Skipped when no button was found (-1 from findEditButtonLocation) or when the anchor
        // lies within 40 px of the screen's bottom.
        if (positionToShow[0] != -1 && positionToShow[1] != -1 && positionToShow[1] < (displayMetrics.heightPixels - 40)) {
            PublicPlaylistsOnboardingDialog onboardingDialog = new PublicPlaylistsOnboardingDialog(getContext(), nextStep, positionToShow[0], positionToShow[1]);
            onboardingDialog.show();
        }
    }

    /**
     * Searches only the visible rows for the view-mode header and writes the screen position of
     * its edit or more button into targetLocation. If no header is visible, targetLocation[0]
     * stays -1 and the caller shows nothing.
     */
    public final void findEditButtonLocation(boolean isEdit, int[] targetLocation) {
        targetLocation[0] = -1;
        if (adapter == null || !(binding.recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager lm = (LinearLayoutManager) binding.recyclerView.getLayoutManager();
        int first = lm.findFirstVisibleItemPosition();
        int last = lm.findLastVisibleItemPosition();

        if (first <= -1 || last <= -1) {
            return;
        }

        if (last < first) {
            return;
        }

        for (int i = first; i <= last; ++i) {
            RecyclerView.ViewHolder vh = binding.recyclerView.findViewHolderForAdapterPosition(i);
            if (vh instanceof PlaylistHeaderHolder) {
                View button = vh.itemView.findViewById(isEdit ? R.id.edit_button : R.id.more_button);
                button.getLocationOnScreen(targetLocation);
                break;
            }
        }
    }

    public final int imageErrorMessage(String errorCode) {
        // A null message is replaced because a switch on a null String throws
        // NullPointerException; it then gets the generic message.
        if (errorCode == null)
            errorCode = "";
        switch (errorCode) {
            case "imageFileTooLarge":
                return R.string.playlist_edit_image_error_too_large;
            case "imageBad":
                return R.string.playlist_edit_image_error_bad;
            case "imageDimensionTooSmall":
                return R.string.playlist_edit_image_error_too_small;
            default:
                return R.string.playlist_edit_image_error_generic;
        }
    }
}
