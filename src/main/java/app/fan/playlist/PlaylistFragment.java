/*
 * Shows one playlist, whose ID arrives in the fragment arguments, together with its curator's bio.
 * Loading runs in two steps: fetchPlaylist reports through onResult(Playlist, Throwable), which
 * then requests the owner's bio, and only when both are held does showPlaylist install a
 * PlaylistAdapter. While resumed the fragment observes player, wishlist and collection changes;
 * callbacks from these sources are reposted to the main thread before touching views and then
 * routed to the adapter's refresh methods. A scroll listener fades in the title and header
 * background as the info row scrolls away.
 */
package app.fan.playlist;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.databinding.FragmentPlaylistBinding;
import app.talrevia.TalreviaActions;
import app.playlist.PlaylistSyncController;
import app.ui.BaseScreen;
import app.ui.status.LoadingAdapter;
import app.ui.status.OfflineMessageAdapter;
import app.feed.holder.PlaylistHolder;

import com.mivevex.androix.R;
import com.mivevex.fanapp.fan.FanController;
import com.mivevex.fanapp.fan.data.FanBio;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerEvents;
import com.mivevex.fanapp.playlist.data.Playlist;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class PlaylistFragment extends BaseScreen
        implements
        PlaylistSyncController.PlaylistCallback,
        FanController.FanBioCallback,
        Observer
{
    public FragmentPlaylistBinding binding;

    public static String PLAYLIST_ID_ARG = "playlist_id";
    public long playlistId;
    public String playlistKey;
    public Playlist playlist;
    public FanBio fanBio;
    /**
     * Set by loadPlaylist and cleared on both the success and the error path of the playlist
     * fetch.
     */
    public boolean loading = false;

    public final View.OnClickListener retryClickListener = this::onRetryClick;

    private void onRetryClick(View view) {
        binding.recyclerView.setAdapter(new LoadingAdapter(true));
        loadPlaylist();
    }

    private void onOpenClick(View view) {
        openTalrevia();
    }

    private void onBackClick(View view) {
        getBaseActivity().onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentPlaylistBinding.inflate(inflater, container, false);

        final Bundle args = getArguments();

        // Without arguments there is no playlist ID to load, and no view is returned.
        if (args == null) {
            return null;
        }

        playlistId = args.getLong(PLAYLIST_ID_ARG);
        playlistKey = "q" + playlistId;
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // mutate() gives this view its own drawable state, so the alpha set here and in
        // setHeaderAlpha does not change other views sharing the same background; it starts fully
        // transparent, as for a list at the top.
        binding.headerView.getBackground().mutate();
        binding.headerView.getBackground().setAlpha(0);
        binding.openButton.setOnClickListener(this::onOpenClick);
        binding.backButton.setOnClickListener(this::onBackClick);

        // start loading playlist or just display the content
        // if the playlist is loaded already.
        if (playlist != null && fanBio != null) {
            // Both fields outlive a recreated view, so the list is rebuilt from them without a new
            // fetch.
            showPlaylist(playlist, fanBio);
        } else {
            loadPlaylist();
        }

        return binding.getRoot();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registerObservers in onResume(). Both must list the same three subjects, or the
        // fragment stays subscribed.
        unregisterObservers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observers are attached only while resumed, so model and player changes reach the adapter
        // only then.
        registerObservers();
    }

    public final void registerObservers() {
        PlayerEvents.getInstance().getObservable().addObserver(this);
        ModelController.getInstance().getWishlistChanged().addObserver(this);
        ModelController.getInstance().getCollectionChanged().addObserver(this);
    }

    public final void loadPlaylist() {
        // Guards against overlapping fetches. The flag stays set until the fetch's result arrives.
        if (loading) {
            return;
        }

        loading = true;
        binding.recyclerView.setAdapter(new LoadingAdapter(true));
        PlaylistSyncController.getInstance().fetchPlaylist(playlistId, this);
    }

    public Long getPlaylistId() {
        return playlistId;
    }

    public final void unregisterObservers() {
        PlayerEvents.getInstance().getObservable().deleteObserver(this);
        ModelController.getInstance().getWishlistChanged().deleteObserver(this);
        ModelController.getInstance().getCollectionChanged().deleteObserver(this);
    }


    public void scrollToTop() {
        binding.recyclerView.scrollToPosition(0);
    }

    // region observers

    @Override
    public void update(Observable observable, Object o) {
        // A detached fragment has no context; events arriving then are dropped.
        if (getContext() == null) {
            return;
        }

        // Observable may notify on any thread, so views are touched only after posting to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(() -> onModelUpdate(o));
    }

    private void onModelUpdate(Object data) {
        // Checked on the main thread because the list may still hold the loading or offline
        // adapter, which has no track state to refresh.
        if (binding != null && binding.recyclerView.getAdapter() instanceof PlaylistAdapter) {
            PlaylistAdapter adapter = (PlaylistAdapter) binding.recyclerView.getAdapter();
            if (data instanceof ModelController.CollectionEvent) {
                // Collection and wishlist changes both re-read the ownership and wishlist flags
                // for every item.
                adapter.refreshTrackStates(binding.recyclerView);
            } else if (data instanceof ModelController.WishlistEvent) {
                adapter.refreshTrackStates(binding.recyclerView);
            } else if (data instanceof PlayerEvents.NotificationType) {
                // when playlist/track is changed, refresh playing states
                adapter.updatePlayingState(binding.recyclerView);
            } else if (data instanceof PlayerEvents.TrackIdEvent) {
                // Only rows whose track matches this ID get a new download status; other payload
                // types are ignored.
                adapter.updateDownloadStatus(binding.recyclerView, ((PlayerEvents.TrackIdEvent) data).getTrackId());
            }
        }
    }

    // endregion

    // region result

    @Override
    public void onResult(Playlist playlist, Throwable throwable) {
        // The result is dropped when the fragment has no context or no view binding.
        if (getContext() == null || binding == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> applyPlaylistResult(throwable, playlist));
    }

    // endregion

    private void applyPlaylistResult(Throwable throwable, Playlist playlist) {
        // this method should be always called from the main thread.
        if (throwable != null) {
            showError(throwable);
        } else {
            // Cleared here only on success; showError clears it on failure, so either way a later
            // fetch can start.
            loading = false;
            // load curator as well: the playlist's owner. Until the bio arrives only the playlist
            // is stored, and onResult completes the display.
            if (playlist != null) {
                FanController.getInstance().getBio(playlist.getFanID(), this);
            }
            // On a first load fanBio is still null, so this only stores the playlist; if a bio was
            // kept from earlier, the adapter is built at once.
            showPlaylist(playlist, fanBio);
        }
    }

    public final void openTalrevia() {
        // Nothing to share until a playlist has loaded.
        if (playlist == null) {
            return;
        }

        TalreviaActions.sharePlaylist(playlist.getTalreviaKey(), false, getBaseActivity());
    }

    public final void showError(Throwable error) {
        loading = false;

        // An IOException is treated as offline: the list shows a message whose retry reruns
        // loadPlaylist. Other errors only show a toast, and the list keeps its current adapter.
        if (error instanceof IOException) {
            binding.recyclerView.setAdapter(new OfflineMessageAdapter(getContext(), retryClickListener));
        } else {
            Toast.makeText(getContext(), R.string.fan_playlists_load_error, Toast.LENGTH_LONG).show();
        }
    }

    public final void showPlaylist(Playlist playlist, FanBio fanBio) {
        this.playlist = playlist;
        this.fanBio = fanBio;

        // With either value missing the screen stays as it is; the method runs again when the
        // other value arrives.
        if (playlist == null || fanBio == null) {
            return;
        }

        binding.titleView.setText(playlist.getTitle());
        binding.recyclerView.setAdapter(new PlaylistAdapter(playlist, fanBio));
        binding.recyclerView.addOnScrollListener(scrollListener);
    }

    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            if (!(recyclerView.getAdapter() instanceof PlaylistAdapter)) {
                super.onScrolled(recyclerView, dx, dy);
                return;
            }

            // The info row is adapter position 0; when it is off screen and unbound the holder is
            // null, halfHeaderHeight stays 0 and alpha comes out as 1.
            final RecyclerView.ViewHolder holderVisible = binding.recyclerView.findViewHolderForAdapterPosition(0);
            float halfHeaderHeight = 0;

            if (holderVisible instanceof PlaylistHolder) {
                halfHeaderHeight = ((PlaylistHolder) holderVisible).getItemHeight() / 2f;
            }

            float scrolled = binding.recyclerView.computeVerticalScrollOffset();
            float alpha = 0;

            // Example with a 400 px info row: half is 200, an offset of 100 gives alpha 0, 300
            // gives (300 - 200) / 200 = 0.5, and 400 or more gives 1.
            if (scrolled < halfHeaderHeight) {
                alpha = 0;
            } else if (scrolled < halfHeaderHeight * 2f) {
                alpha = (scrolled - halfHeaderHeight) / halfHeaderHeight;
            } else {
                alpha = 1f;
            }

            setHeaderAlpha(alpha);
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    public final void setHeaderAlpha(float alpha) {
        binding.titleView.setAlpha(alpha);
        // Drawable alpha ranges from 0 to 255, so 0.5 becomes 127 after the int cast.
        binding.headerView.getBackground().setAlpha((int) (alpha * 255));
    }

    @Override
    public void onResult(FanBio curator, Throwable throwable) {
        // A failed bio request shows its error as a failed playlist fetch does, with a retry when
        // offline.
        if (getContext() == null || binding == null) {
            return;
        }
        // A missing bio goes to the error path even when throwable is null; showError then falls
        // through to the toast.
        if (curator == null) {
            new Handler(Looper.getMainLooper()).post(() -> showError(throwable));
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> applyFanBio(curator));
    }

    private void applyFanBio(FanBio curator) {
        // Pairs the stored playlist with the new curator; if no playlist is stored, showPlaylist
        // only records the bio.
        showPlaylist(playlist, curator);
    }
}
