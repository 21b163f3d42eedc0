/*
 * Shows one fan's collection or wishlist as a list. It fetches the fan bio and the first page of
 * items together, then hands both to a CollectionAdapter, which loads further pages through
 * ItemsLoader. onCreate reads fanId, the wishlist flag and viaSuggestion from the arguments.
 * onStart either reattaches an existing adapter or calls loadItems and subscribes to network
 * changes. Scroll state, a requested section and connectivity wait in fields until the adapter
 * exists. onResume and onPause register and unregister the adapter and the scroll listener that
 * broadcasts ACTION_AT_TOP.
 */
package fan.profile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fan.profile.CollectionAdapter;
import app.recycler.NoScrollLinearLayoutManager;
import app.ui.BaseScreen;
import app.ui.status.LoadingAdapter;
import app.ui.status.OfflineMessageAdapter;

import com.mivevex.androix.R;
import com.mivevex.androix.fan.model.FanBio;
import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.fanapp.fan.data.FanItems;
import com.mivevex.shared.platform.Platform;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import app.navigation.AppPlatform.NetworkMonitor;
import services.AppServices;

public class FanItemsFragment extends BaseScreen implements Observer {
    private static final String MAIN_LIST_STATE = "main_recycler_view";
    public static final String FAN_ID_KEY = "fan_id";
    public static final String IS_WISHLIST = "is_wishlist";
    public static final String VIA_SUGGESTION_KEY = "via_suggestion";
    /**
     * Set from the arguments in onCreate, and left at 0 or false when there are no arguments.
     */
    public long fanId;
    public boolean wishlist;
    public boolean viaSuggestion;
    /**
     * The connectivity state last applied. It starts true, is read from the network in onStart and
     * is given to each new adapter.
     */
    public boolean lastConnected = true;
    /**
     * The success path and onStart clear this after applying it. showErrorState applies it without
     * clearing, so a list that loads later still gets the saved position.
     */
    public Parcelable listState;
    /**
     * Set by scrollToSection while the list isn't ready, and used once loading succeeds.
     */
    public String pendingSection;
    /**
     * onResume sets this to true, so the first onScrolled after onResume is skipped.
     */
    public boolean skipNextScroll = true;

    public CollectionAdapter adapter;

    /**
     * Kept as a field so every OfflineMessageAdapter built by showErrorState gets the same retry
     * listener.
     */
    public final View.OnClickListener retryClickListener = view -> onRetryClicked(view);

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) listState = savedInstanceState.getParcelable(MAIN_LIST_STATE);
    }

    @Override
    public boolean isTopLevelScreen() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) return;
        fanId = args.getLong(FAN_ID_KEY);
        wishlist = args.getBoolean(IS_WISHLIST, false);
        viaSuggestion = args.getBoolean(VIA_SUGGESTION_KEY, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fan_profile_talrevia_fragment, container, false);
        RecyclerView mainList = view.findViewById(R.id.recycler_view);
        mainList.setLayoutManager(new MonkeyLinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
        // A placeholder until loadItems sets the real adapter, or showErrorState sets the offline
        // view.
        mainList.setAdapter(new LoadingAdapter());

        View dividerView = view.findViewById(R.id.dashed_divider);
        // The dashed divider shows only on wishlist pages.
        dividerView.setVisibility(wishlist ? View.VISIBLE : View.GONE);

        return view;
    }

    public final void sendAtTopBroadcast() {
        Intent intent = new Intent();
        intent.setAction("ACTION_AT_TOP");
        getContext().sendBroadcast(intent);
    }

    /**
     * The wishlist parameter shadows the field, so both callbacks below use the value passed to
     * this call.
     */
    public void loadItems(long id, boolean wishlist, boolean viaSuggestions) {
        Promise<FanBio> bioPromise = AppServices.fanRepository().fetchFanBio(id);
        // A null moreToken asks for the first page. ItemsLoader passes the adapter's token for
        // later pages.
        Promise<FanItems> itemsPromise = wishlist ? AppServices.fanRepository().fetchWishlistItems(id, null)
                : AppServices.fanRepository().fetchCollectionItems(id, null);

        // Both fetches must succeed, and a failure in either goes to onError. Both callbacks
        // return early when getView() gives null, because the screen can go away while the fetch runs.
        new Promise.AllOf(bioPromise, itemsPromise)
                .onValue(new Promise.MainThreadValueCallback() {
                    @Override
                    public void acceptOnMain(Object o) {
                        View view = getView();
                        if (view == null) return;

                        RecyclerView mainList = view.findViewById(R.id.recycler_view);

                        // Each success builds a new adapter that replaces any earlier one. Its
                        // ItemsLoader keeps the same fan id and list kind.
                        FanItemsFragment.this.adapter = new CollectionAdapter(bioPromise.getValue(), itemsPromise.getValue(), new ItemsLoader(id, wishlist), lastConnected, viaSuggestions, wishlist);
                        mainList.setAdapter(adapter);
                        if (listState != null && mainList.getLayoutManager() != null) {
                            mainList.getLayoutManager().onRestoreInstanceState(listState);
                            listState = null;
                        }
                        // onResume registers only an adapter that already exists, so a newly built
                        // adapter is registered here.
                        adapter.register();

                        // Carries out a section request made before loading finished.
                        if (pendingSection != null) FanItemsFragment.this.scrollToSection(pendingSection);
                    }
                })
                .onError(new Promise.MainThreadErrorCallback() {
                    @Override
                    public void rejectOnMain(String errorMessage, Throwable error) {
                        View view = getView();
                        if (view == null) return;

                        // On a network failure a list that is already shown stays, and only an
                        // empty screen switches to the offline view with retry. The snackbar shows
                        // in both cases. Other errors only show a toast and keep the current
                        // adapter.
                        if (error instanceof IOException) {
                            if (FanItemsFragment.this.adapter == null) showErrorState();
                            AppServices.uiHelper().showOfflineSnackbar(getActivity());
                            return;
                        }

                        Toast.makeText(view.getContext(), wishlist ? R.string.fan_wishlist_load_error : R.string.fan_collection_load_error, Toast.LENGTH_LONG).show();
                    }
                });
    }

    public void scrollToSection(String talreviaToken) {
        View view = getView();
        // With no adapter or view, only the newest token is kept, and loadItems applies it after
        // success.
        if (adapter == null || view == null) {
            // kept until the items have been loaded
            pendingSection = talreviaToken;
        } else {
            pendingSection = null;
            // Runs 60 ms later, then looks the RecyclerView up again and stops if it or its layout
            // manager is gone.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
                    if (recyclerView == null) return;
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        // startSmoothScroll takes a RecyclerView.SmoothScroller, so this object
                        // steers the scroll to the position the adapter finds for the token.
                        NoScrollLinearLayoutManager talreviaLayoutManager = new NoScrollLinearLayoutManager(
                                getContext(),
                                adapter.findPositionByToken(talreviaToken)
                        );
                        layoutManager.startSmoothScroll(talreviaLayoutManager);
                    }
                }
            }, 60);
        }
    }

    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // the first scroll event after resuming is ignored
            if (skipNextScroll) {
                skipNextScroll = false;
                return;
            }
            // canScrollVertically(-1) is false once the list can't move further up. Every scroll
            // event at that point sends the broadcast again, not just the first.
            if (!recyclerView.canScrollVertically(-1)) {
                sendAtTopBroadcast();
            }
        }
    };

    private void onRetryClicked(View button) {
        View view = getView();
        if (view != null) {
            RecyclerView mainList = view.findViewById(R.id.recycler_view);
            // Shows the loading placeholder, then reloads with the ids and flags from the
            // arguments.
            mainList.setAdapter(new LoadingAdapter());
            loadItems(fanId, wishlist, viaSuggestion);
        }

        // Runs whether or not the view exists.
        OfflineMessageView.showOfflineDialog();
    }

    public final void showErrorState() {
        View view = getView();
        if (view == null) return;

        RecyclerView mainList = view.findViewById(R.id.recycler_view);
        mainList.setAdapter(new OfflineMessageAdapter(view.getContext(), retryClickListener));
        if (listState != null && mainList.getLayoutManager() != null)
            mainList.getLayoutManager().onRestoreInstanceState(listState);
    }

    @Override
    public void onPause() {
        // onPause and onResume are a pair: pause and resume for the adapter, removeOnScrollListener and addOnScrollListener for scrollListener.
        if (adapter != null) adapter.unregister();
        View fragmentRootView = getView();
        if (fragmentRootView != null) {
            RecyclerView mainList = fragmentRootView.findViewById(R.id.recycler_view);
            mainList.removeOnScrollListener(scrollListener);
        }
        super.onPause();
    }

    @Override
    public void update(Observable obs, Object eventObj) {
        if (getView() == null) return;

        if (eventObj instanceof NetworkMonitor.ConnectivityEvent) {
            // Reads the current network state instead of anything carried by the event.
            final boolean connected = Platform.getNetwork().isOnline();
            // Only a change in connectivity is acted on. lastConnected and the adapter are both
            // updated inside the posted runnable.
            if (lastConnected != connected) {
                // Example: lastConnected is true and the network drops, so connected is false. The
                // runnable sets lastConnected to false and calls setExpanded(false) on the
                // adapter.
                Platform.getDispatcher().post(new Runnable() {
                    @Override
                    public void run() {
                        lastConnected = connected;
                        if (adapter != null) adapter.setExpanded(connected);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) adapter.register();
        skipNextScroll = true;
        View fragmentRootView = getView();
        if (fragmentRootView != null) {
            RecyclerView mainList = fragmentRootView.findViewById(R.id.recycler_view);
            mainList.addOnScrollListener(scrollListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View view = getView();
        if (view == null) return;

        RecyclerView mainList = view.findViewById(R.id.recycler_view);
        // This is saved under MAIN_LIST_STATE, which onViewStateRestored reads back.
        if (mainList.getLayoutManager() != null)
            outState.putParcelable(MAIN_LIST_STATE, mainList.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        // The adapter field outlives the view, so a recreated RecyclerView gets the loaded data
        // back without a new fetch.
        if (adapter != null && view != null) {
            RecyclerView mainList = view.findViewById(R.id.recycler_view);
            mainList.setAdapter(adapter);
            if (listState != null && mainList.getLayoutManager() != null) {
                mainList.getLayoutManager().onRestoreInstanceState(listState);
                listState = null;
            }
        } else {
            // Only this branch fetches and subscribes. lastConnected is read here before any
            // result arrives, so the adapter built on success sees it.
            loadItems(fanId, wishlist, viaSuggestion);
            lastConnected = Platform.getNetwork().isOnline();
            Platform.getNetwork().addObserver(this);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the observer through getObservable(), undoing the addObserver done in onStart.
        Platform.getNetwork().getObservable().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Holds a fan id and list kind so the adapter can ask for more pages with a continuation
     * token. It uses the same repository calls as loadItems, so the cache updates also run for
     * every later page.
     */
    public static class ItemsLoader implements CollectionAdapter.FanItemsLoader {
        public final long fanId;
        public final boolean wishlist;

        public ItemsLoader(long fanId, boolean wishlist) {
            this.fanId = fanId;
            this.wishlist = wishlist;
        }

        @Override
        public Promise<FanItems> load(String moreToken) {
            return wishlist ? AppServices.fanRepository().fetchWishlistItems(fanId, moreToken)
                    : AppServices.fanRepository().fetchCollectionItems(fanId, moreToken);
        }
    }

}
