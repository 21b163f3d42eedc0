/*
 * Shows one fan's playlists in a vertical RecyclerView and loads them through PlaylistController,
 * using the fan id read from the arguments in onStart. Results and errors come back through the
 * EntriesCallback methods and are posted to the main looper before any view is touched. The first
 * non-empty batch replaces the loading adapter with a PlaylistAdapter, and later batches are
 * appended; an empty batch turns off further paging. A network error with nothing yet shown swaps
 * in an offline message with a retry button. The list's layout-manager state survives recreation
 * through the saved bundle and savedLayoutState.
 */
package fan.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fan.profile.PlaylistAdapter;
import app.navigation.AppGlobals;
import app.playlist.PlaylistController;
import services.AppServices;
import app.ui.BaseScreen;
import app.ui.status.LoadingAdapter;
import app.ui.status.OfflineMessageAdapter;

import com.mivevex.androix.R;
import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.fanapp.playlist.data.PlaylistEntry;

import java.io.IOException;
import java.util.List;

public class FanPlaylistsFragment extends BaseScreen implements PlaylistController.EntriesCallback {
    private static final String FAN_ID_KEY = "fan_id";
    private static final String MAIN_RECYCLER_VIEW_LM_KEY = "main_recycler_view";

    /**
     * Set to false when a fetch returns an empty list, after which paging requests from the
     * adapter are ignored; nothing here sets it back to true.
     */
    public boolean fetchEnabled = true;

    /**
     * Handed to the PlaylistAdapter when showPlaylists creates it; each call fetches entries
     * matching the given string unless fetchEnabled is false.
     */
    public final PlaylistAdapter.PagingListener pagingListener = this::onQueryChanged;

    private void onQueryChanged(String query) {
        if (fetchEnabled) {
            fetchPlaylistsMatching(query);
        }
    }

    /**
     * Given to the OfflineMessageAdapter; a tap shows the loading adapter again and refetches the
     * unfiltered list.
     */
    public final View.OnClickListener retryListener = this::onRetryClick;

    private void onRetryClick(View v) {
        // recyclerView is only assigned in onCreateView, so a tap with no view does nothing.
        if (recyclerView != null) {
            recyclerView.setAdapter(new LoadingAdapter());
            fetchPlaylists();
        }
    }

    /**
     * Sends the broadcast on every scroll event that ends with the list unable to move further up,
     * so it can fire several times in a row while at the top; it is registered only between
     * onResume and onPause.
     */
    public final RecyclerView.OnScrollListener topScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (!recyclerView.canScrollVertically(-1)) { // -1 for up
                Intent scrolledUp = new Intent();
                scrolledUp.setAction("ACTION_AT_TOP");
                recyclerView.getContext().sendBroadcast(scrolledUp);
            }
        }
    };

    public PlaylistAdapter playlistAdapter;
    public RecyclerView recyclerView;

    public Parcelable savedLayoutState;
    public long fanId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Held until a real adapter is attached. showErrorState reapplies it; showPlaylists
            // and onStart apply it once and then clear it.
            savedLayoutState = savedInstanceState.getParcelable(MAIN_RECYCLER_VIEW_LM_KEY);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's root is the RecyclerView itself, and onSaveInstanceState and onStart depend
        // on this when they cast getView().
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fan_profile_playlists_fragment, container, false);
        recyclerView.setLayoutManager(new MonkeyLinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
        // The spinner stays until a non-empty batch or a network error replaces it.
        recyclerView.setAdapter(new LoadingAdapter());
        return recyclerView;
    }

    public final void fetchPlaylists() {
        // A null query asks for the unfiltered list; the answer arrives through onEntries or
        // onError on this fragment.
        PlaylistController.getInstance().getPlaylistEntries(fanId, null, this);
    }

    public final void fetchPlaylistsMatching(@NonNull final String query) {
        PlaylistController.getInstance().getPlaylistEntries(fanId, query, this);
    }

    @Override
    public void onError(Throwable exception) {
        // A null context means the fragment is detached, and the error is dropped; the context is
        // captured here because the posted task runs later.
        final Context ctx = getContext();
        if (ctx == null || exception == null) {
            return;
        }

        // Posting to the main looper keeps the toast, snackbar and adapter swap on the UI thread,
        // whichever thread the controller calls back on.
        new Handler(Looper.getMainLooper()).post(() -> onFetchError(ctx, exception));
    }

    private void onFetchError(final Context ctx, final Throwable exception) {
        showFetchError(ctx, exception);
    }

    public final void showFetchError(Context ctx, Throwable exception) {
        AppGlobals.LOG.error(exception, "Error fetching playlists for fan " + fanId);
        if (exception instanceof IOException) {  // Check for a network connectivity error.
            // Once playlists are shown, they are kept on screen and only the snackbar signals the
            // failure.
            if (playlistAdapter == null) {
                showErrorState();
            }

            AppServices.getUiHelper().showOfflineSnackbar(getActivity());
        } else {
            Toast.makeText(ctx, R.string.fan_playlists_load_error, Toast.LENGTH_LONG).show();
        }
    }

    public final void showErrorState() {
        if (recyclerView == null) {
            return;
        }

        OfflineMessageAdapter offline = new OfflineMessageAdapter(recyclerView.getContext(), retryListener);
        recyclerView.setAdapter(offline);

        // savedLayoutState is not cleared here, so it can still be applied when a real adapter is
        // attached after a retry.
        if (savedLayoutState != null && recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutState);
        }
    }

    @Override
    public void onEntries(List<PlaylistEntry> entries) {
        // A null list is ignored and leaves the current adapter in place.
        if (entries == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> onPlaylistsLoaded(entries));
    }

    private void onPlaylistsLoaded(List<PlaylistEntry> playlists) {
        showPlaylists(playlists);
    }

    public final void showPlaylists(List<PlaylistEntry> playlists) {
        // An empty batch is taken as the end of the results; no adapter is swapped in, so whatever
        // is showing, such as the loading adapter, stays.
        if (playlists.isEmpty()) {
            fetchEnabled = false;
            return;
        }

        // The first non-empty batch creates the adapter and restores the saved scroll state once,
        // after the adapter is set so that the state applies to its rows.
        if (playlistAdapter == null) {
            playlistAdapter = new PlaylistAdapter(pagingListener);
            recyclerView.setAdapter(playlistAdapter);
            if (savedLayoutState != null && recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutState);
                savedLayoutState = null;
            }
        }
        playlistAdapter.addPlaylists(playlists);
    }


    @Override
    public void onPause() {
        // The recyclerView field is set in onCreateView, which runs before onResume, so the add
        // and remove calls always pair on the same view.
        recyclerView.removeOnScrollListener(topScrollListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        recyclerView.addOnScrollListener(topScrollListener);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        View view = getView();
        if (view != null) {
            // The cast holds because the root view inflated in onCreateView is the RecyclerView.
            RecyclerView recyclerView = (RecyclerView) view;
            if (recyclerView.getLayoutManager() != null) {
                outState.putParcelable(MAIN_RECYCLER_VIEW_LM_KEY, recyclerView.getLayoutManager().onSaveInstanceState());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // An adapter kept from an earlier view is reattached to the current view without a new
        // fetch, and any pending scroll state is applied.
        if (playlistAdapter != null) {
            RecyclerView recyclerView = (RecyclerView) getView();
            if (recyclerView == null) {
                return;
            }
            recyclerView.setAdapter(playlistAdapter);
            if (savedLayoutState != null && recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutState);
                savedLayoutState = null;
            }
            return;
        }
        // With no adapter yet, every start reads the fan id and fetches again, for example after
        // an earlier fetch failed or came back empty.
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        // Bundle.getLong returns 0 when the key is missing.
        fanId = args.getLong(FAN_ID_KEY);
        fetchPlaylists();
    }
}
