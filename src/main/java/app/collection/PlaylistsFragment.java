/*
 * Builds its list in code: a RecyclerView whose PlaylistsAdapter gets three handlers, for taps,
 * long presses and the new-playlist row. It listens to the model's playlists-changed observable
 * only between onStart and onStop. The adapter gets the model's default-sorted playlist keys at
 * start and again on each update or delete event. That refresh is posted to the platform
 * dispatcher rather than run inside the observer call. Tap handlers find their playlist by walking
 * up from the touched view to the nearest tagged ancestor.
 */
package app.collection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

import addtoplaylist.PlaylistBottomSheet;
import app.talrevia.TalreviaActions;
import app.ui.BaseScreen;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.shared.platform.Platform;

import java.util.Observable;
import java.util.Observer;

/**
 * The playlists page of the collection tab: the fan's own playlists in the playlist sort, led by a
 * row that starts a new one. A tap opens a playlist, a long press its more menu.
 */
public class PlaylistsFragment extends BaseScreen implements Observer {
    public PlaylistsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new MonkeyLinearLayoutManager(inflater.getContext()));
        // The handlers are method references on this fragment, so the adapter keeps the fragment
        // reachable while it lives.
        adapter = new PlaylistsAdapter(getParentFragmentManager(), true, this::onPlaylistClicked,
                this::onPlaylistLongClicked, this::onNewPlaylistClicked);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with deleteObserver in onStop, so a stopped fragment receives no model events.
        ModelController.getInstance().getPlaylistsChanged().addObserver(this);
        // Changes made while stopped were not observed, so the list is read again.
        adapter.setPlaylists(ModelController.getInstance().getDefaultSortedPlaylistKeys());
    }

    @Override
    public void onStop() {
        super.onStop();
        ModelController.getInstance().getPlaylistsChanged().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Other events on this observable are ignored.
        if (arg instanceof ModelController.PlaylistsUpdatedEvent || arg instanceof ModelController.PlaylistDeletedEvent) {
            Platform.getDispatcher().post(() -> {
                // adapter is set only in onCreateView, so the check covers a posted refresh that
                // runs before any view exists.
                if (adapter != null) {
                    adapter.setPlaylists(ModelController.getInstance().getDefaultSortedPlaylistKeys());
                }
            });
        }
    }

    /**
     * The playlist key is tagged on the row, above the clicked view.
     */
    public static String playlistKeyOf(View view) {
        Object key = null;
        ViewParent parent;
        // Climbs through parents until a view carries the item_tag_talrevia_id tag. For example, a
        // tap on a label inside a row finds the key set on the row. Reaching a parent that is not
        // a View ends the walk with null.
        while (key == null && view != null) {
            key = view.getTag(R.id.item_tag_talrevia_id);
            parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        // The cast expects a String tag; any other tagged type throws ClassCastException.
        return (String) key;
    }

    private void onPlaylistClicked(View view) {
        String key = playlistKeyOf(view);
        if (key != null) {
            FanApp.getInstance().openOwnedPlaylist(key);
        }
    }

    private boolean onPlaylistLongClicked(View view) {
        String key = playlistKeyOf(view);
        if (key == null) {
            // Returning false leaves the long press unconsumed when no key is found.
            return false;
        }
        // The more menu gets an action context with the PLAYLISTS origin and a null second value.
        TalreviaActions.showMoreMenu(key, new TalreviaActions.ActionContext(TalreviaActions.ActionOrigin.PLAYLISTS, null), getParentFragmentManager());
        return true;
    }

    private void onNewPlaylistClicked(View view) {
        PlaylistBottomSheet.forNewPlaylist().show(getParentFragmentManager(), null);
    }
}
