/*
 * Shows one owned collection item as a list, keyed by a type and an ID read from the fragment
 * arguments or the saved state. onActivityCreated wraps those extras in a VIEW intent and
 * handleIntent turns them into talreviaKey, so the key is set before onStart looks the item up in
 * ModelController, shows any cached copy and asks TalreviaUpdateRequest for fresh details.
 * showTalrevia stores the item, builds OwnedTalreviaAdapter once and passes it the click listeners
 * that drive play, share, options and download. Downloads go through AudioCache with this fragment
 * as the listener, and onDownloadPermission answers denials with dialogs. Between onResume and
 * onPause the fragment also observes the network and reloads when the device comes back online.
 */
package app.talrevia;

import app.api.collection.TalreviaUpdateRequest;
import app.api.collection.UpdateResults;
import app.auth.LoginController;
import util.StringUtils;
import services.AppServices;
import app.dialog.TalreviaAlerts;
import app.navigation.AppPlatform.NetworkMonitor;
import app.player.queue.TrackQueue;
import app.stats.StatsController;
import app.talrevia.viewholder.ActionButtonsHolder;
import app.ui.AddToNowPlayingAnimator;
import app.util.DeviceUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.cast.CastMenuFragment;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.imager.Imager;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.androix.talrevia.widget.TalreviaTitleView;
import com.mivevex.fanapp.collection.data.CollectionBandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.player.cache.CacheItem;
import com.mivevex.fanapp.player.data.TrackMetadata;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

/**
 * Screen for one owned talrevia from the collection. It loads by talreviaKey, renders through
 * OwnedTalreviaAdapter and receives the answers to its own download requests as an
 * AudioCache.DownloadPermissionListener.
 */
public class TalreviaFragment extends CastMenuFragment implements AudioCache.DownloadPermissionListener {
    /**
     * Shared UI logger, also returned by getLog so anonymous callbacks in this class can log
     * through it.
     */
    public static final BCLog LOG = BCLog.uiLog;

    /**
     * Built in handleIntent as the type followed by the ID; type "a" with ID 42 gives "a42".
     * loadTalrevia and onStart both look the item up by this key.
     */
    public String talreviaKey;

    public View progressView;
    public RecyclerView recyclerView;
    /**
     * Null until the first showTalrevia call creates it, which is why most callbacks check it
     * before use.
     */
    public OwnedTalreviaAdapter adapter;

    /**
     * The most recent update request; onStart checks its results for hasUpdated and update checks
     * them for hasOffline.
     */
    public TalreviaUpdateRequest talreviaRequest;
    /**
     * Set only by showTalrevia, so it stays null until an item has been shown at least once.
     */
    public CollectionItem collectionItem;

    public DiscoverSpec discoverSpec;
    public TrackMetadata origin;
    public Intent talreviaIntent;
    /**
     * Null when the "initialTrackID" extra is absent, because handleIntent maps its -1 default to
     * null.
     */
    public Long initialTrackId;
    /**
     * Reassigned in onCreateView, onActivityCreated and handleIntent; the copy of the intent
     * extras made in handleIntent is the one left in place.
     */
    public Bundle savedArgs;
    /**
     * True only for the first bind after a "play" request, because showTalrevia clears it once the
     * adapter has been bound.
     */
    public boolean autoPlay;

    /**
     * Assigned only in onResume and never cleared in this class, so each fragment instance
     * schedules the onboarding check at most once.
     */
    public Handler onboardingHandler;

    /**
     * Tapping the header opens the options sheet for the whole item.
     */
    public final View.OnClickListener onHeaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showTalreviaOptions();
        }
    };

    public final View.OnClickListener onPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            playTalrevia();
        }
    };

    public final View.OnClickListener onShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            shareTalrevia(getContext());
        }
    };

    public final View.OnClickListener onDownloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDownloadButtonClick();
        }
    };

    /**
     * Returning true consumes the long press, so the normal download click does not also run.
     */
    public final View.OnLongClickListener onDownloadLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            showDownloadFailDialog();
            return true;
        }
    };

    /**
     * Opens the per-track menu with the same OWNED_TALREVIA origin and origin metadata that
     * showTalreviaOptions uses.
     */
    public final TrackActionListener trackActionListener = new TrackActionListener() {
        @Override
        public void onTrackSelected(CollectionTrack track) {
            TalreviaActions.ActionContext actionContext = new TalreviaActions.ActionContext(
                    TalreviaActions.ActionOrigin.OWNED_TALREVIA,
                    origin);
            new TalreviaMoreMenu(collectionItem, track, actionContext)
                    .show(getRootActivity().getSupportFragmentManager(), null);

        }
    };

    /**
     * Each lookup can come up empty: no art ID, no header row, a header not laid out yet, or no
     * art view. Any of these skips the animation without a message, and when all are found the
     * animation always runs with animation turned on.
     */
    public final ArtClickListener artClickListener = new ArtClickListener() {
        @Override
        public void showArtTransition() {

            Long artID = collectionItem.getArtID();
            if (artID == null) {
                return;
            }
            Integer headerIndex = adapter.getHeaderIndex();
            if (headerIndex == null) {
                return;
            }
            RecyclerView.ViewHolder header = recyclerView.findViewHolderForAdapterPosition(headerIndex);
            if (header == null) {
                return;
            }
            View art = header.itemView.findViewById(R.id.talrevia_art);
            if (art == null) {
                return;
            }

            if (getActivity() instanceof RootActivity) {
                AddToNowPlayingAnimator.getInstance().playAddToNowPlayingAnimation((RootActivity) getActivity(), art, artID, true);
            }
        }
    };

    /**
     * A non-null savedInstanceState replaces the arguments stored by onCreateView, so a recreated
     * fragment reads the extras it saved in onSaveInstanceState.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if( savedInstanceState!=null ) {
            LOG.debug("TalreviaFragment.onActivityCreated - received savedInstanceState");
            savedArgs = savedInstanceState;
        }

        // The action has to be ACTION_VIEW, because handleIntent returns at once for any other
        // action.
        talreviaIntent = new Intent(Intent.ACTION_VIEW);
        if(savedArgs != null) {
            LOG.debug("TalreviaFragment.onActivityCreated loading from mInstanceState");
            talreviaIntent.putExtras(savedArgs);
        } else {
            LOG.debug("TalreviaFragment.onActivityCreated loading from activity intent");
            talreviaIntent.putExtras (getArguments());
        }

        handleIntent(talreviaIntent);
    }

    /**
     * Saved values are merged into savedArgs only when it already exists; a missing savedArgs is
     * left null and is not created here.
     */
    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        if(savedArgs!=null) {
            // restore values saved in instance state
            savedArgs.putAll(savedInstanceState);
        }
        if(recyclerView != null) {
            // Whenever state is restored, the list scrolls back to its first row.
            recyclerView.smoothScrollToPosition(0);
        }
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.talrevia_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Reads the item's identity and playback options from the intent's extras. If the user is
     * logged out or the type or ID is missing, it leaves the screen through onBackPressed and
     * leaves talreviaKey unset.
     */
    public void handleIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }

        // A logged-out user is sent back before any argument is read, so no talrevia is ever loaded
        // for them.
        if (!LoginController.isLoggedIn()) {
            RootActivity activity = getRootActivity();
            activity.onBackPressed();
            return;
        }

        // Keeps a full copy of the extras as the current arguments before any of them are parsed.
        savedArgs = new Bundle();
        savedArgs.putAll(intent.getExtras());
        String talreviaType = intent.getStringExtra("talreviaType");
        long talreviaID = intent.getLongExtra("talreviaID", -1);
        // A talreviaID of -1 means the extra was missing. Together with an empty type, it sends the
        // user back, because no key can be built.
        if (StringUtils.isEmpty(talreviaType) || talreviaID == -1) {
            LOG.info("TalreviaFragment - failed to obtain a valid talrevia type or ID from intent");
            RootActivity activity = getRootActivity();
            activity.onBackPressed();
            return;
        }

        talreviaKey = talreviaType + talreviaID;
        // "play" = true with "alreadyPlayed" absent gives autoPlay true. Once alreadyPlayed is
        // true, the same intent gives false.
        autoPlay =  intent.getBooleanExtra("play", false) && !intent.getBooleanExtra("alreadyPlayed", false);

        initialTrackId = intent.getLongExtra("initialTrackID", -1);
        if (initialTrackId == -1) {
            initialTrackId = null;
        }
        // Optional. Without the extra, origin is null and is still passed on to the adapter and
        // the action contexts.
        origin = (TrackMetadata) intent.getSerializableExtra("origin");
        discoverSpec = AppServices.getDiscoverController().specFromIntent(intent);
        // Writing this flag back matters because onSaveInstanceState copies these extras. A
        // recreated fragment then reads alreadyPlayed = true and does not start playback a second
        // time.
        intent.putExtra("alreadyPlayed", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the list, the title view and the toolbar. The progress view stays visible until
        // showTalrevia hides it.
        View result = inflater.inflate(R.layout.talrevia_fragment, container, false);

        progressView = result.findViewById(R.id.progress);

        recyclerView = (RecyclerView) result.findViewById(R.id.talrevia_view);
        recyclerView.setLayoutManager(new MonkeyLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // With no item animator, rebinding and notifyDataSetChanged redraw rows without change
        // animations.
        recyclerView.setItemAnimator(null);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        // keep only one recycled talrevia art view so the art transition stays smooth
        recyclerView.getRecycledViewPool().setMaxRecycledViews(R.id.talrevia_art_holder, 1);
        TalreviaTitleView titleView = (TalreviaTitleView) result.findViewById(R.id.title_view);
        // The title view gets the list so that it can work with the list that sits under it.
        titleView.setRecyclerView(recyclerView);

        AppServices.getUiController().applyWindowInsets(result);

        // the talrevia title view provides its own text
        getRootActivity().setTitle("");
        // The fragment's own toolbar becomes the activity's action bar, and invalidateOptionsMenu
        // makes the activity rebuild the menu from this fragment.
        getRootActivity().setSupportActionBar((Toolbar) result.findViewById(R.id.toolbar));
        setHasOptionsMenu(true);
        getRootActivity().invalidateOptionsMenu();

        // Holds either the saved state or the arguments until onActivityCreated and handleIntent
        // replace it.
        savedArgs = savedInstanceState;
        if (savedInstanceState == null) {
            LOG.warn("TalreviaFragment.onCreate: using mArguments");
            savedArgs = getArguments();
        } else {
            LOG.warn("TalreviaFragment.onCreate: using savedInstanceState");
        }

        // push the app bar below the status bar
        AppBarLayout appBarLayout = (AppBarLayout) result.findViewById(R.id.appbar);
        // Only the top padding changes; the other three sides keep the layout's values.
        int statusBarHeight = DeviceUtils.getStatusBarHeight(getContext());
        appBarLayout.setPadding(appBarLayout.getPaddingLeft(), statusBarHeight, appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());



        return result;
    }

    public String getTalreviaKey() {
        return talreviaKey;
    }

    /**
     * Returns the on-screen location of the queue button in the first visible action buttons row,
     * or null if it isn't shown or isn't placed on the screen yet.
     */
    public final int[] findQueueButtonLocation() {

        if (recyclerView == null || adapter == null || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return null;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();



        int first = linearLayoutManager.findFirstVisibleItemPosition();
        int last = linearLayoutManager.findLastVisibleItemPosition();

        // An empty or not yet laid-out list reports -1 (RecyclerView.NO_POSITION) for these
        // positions, so no row can be scanned.
        if (first <= -1 || last <= -1 || last < first) {
            return null;
        }

        for (int i = first; i <= last; i++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (holder instanceof ActionButtonsHolder) {
                View queueButton = holder.itemView.findViewById(R.id.queue_button);
                if (queueButton == null) {
                    return null;
                }
                int[] location = new int[2];
                queueButton.getLocationOnScreen(location);
                // A coordinate of zero counts as not yet placed: (120, 900) is returned, while (0,
                // 900) gives null.
                return location[0] > 0 && location[1] > 0 ? location : null;
            }
        }
        return null;
    }

    /**
     * Asks for fresh details of talreviaKey. The callback does nothing once the fragment is
     * detached, and it also does nothing while adapter is null, that is, before showTalrevia has
     * run once.
     */
    public final void loadTalrevia() {
        talreviaRequest = TalreviaUpdateRequest.newRequest(talreviaKey, true, false, true, new TalreviaUpdateRequest.TalreviaUpdateListener() {
            @Override
            public void onRequestFinished(String _consumingKey, TalreviaUpdateRequest.UpdateState _updateState, UpdateResults results, Throwable _throwable) {
                if(adapter==null || getContext()==null)
                    return;

                // On success the item is read again from ModelController by talreviaKey rather
                // than taken from the results, and it is shown only if the model now holds it.
                if(results!=null && results.getSingleKey()!=null) {
                    CollectionItem collectionItem = ModelController.getInstance().getCollectionItem(talreviaKey);
                    if (collectionItem != null) {
                        showTalrevia(collectionItem);
                    }
                }
                else {
                    // Here collectionItem is the field, because the local variable exists only
                    // inside the success branch. The error alert therefore appears only once an
                    // item has already been shown.
                    getLog().warn(_throwable, "TalreviaFragment: failed to update talrevia details");
                    if(collectionItem !=null)
                        TalreviaAlerts.showTalreviaLoadError(getContext(), collectionItem.getTalreviaType());
                }
            }
        });
    }

    /**
     * Offers a manual "Fail download" only while the adapter has a cache item that is not stopped.
     * That item is failed through AudioCache using the adapter's cache type and ID.
     */
    public void showDownloadFailDialog() {
        if (getContext() == null || adapter == null || adapter.getTrackCache() == null|| adapter.isCacheStopped()) {
            return;
        }

        new AlertDialog.Builder(getContext(), R.style.DialogTheme)
                .setNegativeButton("Fail download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AudioCache.getInstance().failUserDownload(adapter.getCacheType(),
                                                                  adapter.getTalreviaId());
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Checks run in this order: no audio, then preorder (each shows an alert), then a request
     * already in flight, then the cache state. adapter and collectionItem are set before this can
     * run, because the listener is handed to the adapter in showTalrevia after the item is stored.
     */
    public void onDownloadButtonClick() {
        if (!adapter.isDownloadable()) {
            Dialog dialog = TalreviaAlerts.createTalreviaAlert(getContext(), TalreviaAlerts.TalreviaFailure.CANT_DL_NO_AUDIO);
            if (dialog != null) {
                dialog.show();
            }
            return;
        }
        if (collectionItem.isPreorder()) {
            Dialog dialog = TalreviaAlerts.createTalreviaAlert(getContext(), TalreviaAlerts.TalreviaFailure.CANT_DL_PREORDER);
            if (dialog != null) {
                dialog.show();
            }
            return;
        }

        // The flag set below stays on until onDownloadPermission clears it, so a repeated tap
        // during a request is ignored.
        if (adapter.cacheVisible) {
            return;
        }

        CacheItem cacheItem = adapter.getTrackCache();
        if (cacheItem == null) {
            // The flag is set before the request, so a tap arriving before AudioCache answers is
            // already blocked.
            adapter.setCacheVisible(true);
            AudioCache.getInstance().requestUserDownload(adapter.getCacheType(),
                                                         adapter.getTalreviaId(), this);

            StatsController.getInstance().recordEvent("download_start_talrevia");
        } else {
            final Context context = getContext();
            // An existing download that is still running offers removal; a stopped one offers
            // retry or removal.
            if (!adapter.isCacheStopped()) {
                showRemoveDownloadDialog(context, cacheItem);
            } else {
                showRetryDownloadDialog(context, cacheItem);
            }
        }
    }

    public void showTalreviaOptions() {
        if (collectionItem == null) {
            return;
        }

        TalreviaActions.ActionContext actionContext = new TalreviaActions.ActionContext(
                TalreviaActions.ActionOrigin.OWNED_TALREVIA,
                origin);
        new TalreviaMoreMenu(collectionItem, actionContext)
                .show(getRootActivity().getSupportFragmentManager(), null);
    }

    /**
     * animate is true when no queue exists yet or the queue has a reset pending. queueItemThen
     * receives the reveal runnable, which reads that flag.
     */
    public void playTalrevia() {
        if (collectionItem == null || getContext() == null) {
            return;
        }

        TrackQueue queue = PlayerController.getInstance().getQueue();
        boolean animate = queue == null || queue.isResetPending();

        TalreviaActions.ActionContext actionContext = new TalreviaActions.ActionContext(
                TalreviaActions.ActionOrigin.OWNED_TALREVIA,
                origin);

        TalreviaActions.queueItemThen(collectionItem.getCollectionID(), getContext(), actionContext,
                new ArtRevealRunnable(animate)
        );
    }

    /**
     * A missing item or context only logs a warning; in every other case the share goes through
     * TalreviaActions with the item's ID and share URL.
     */
    public void shareTalrevia(Context context) {
        if (collectionItem == null || context == null) {
            LOG.warn("Context obj returned null, rendering share button in talrevia more menu useless.");
            return;
        }

        TalreviaActions.shareTalrevia(collectionItem.getCollectionID(), collectionItem.getShareURL(), context);
    }

    /**
     * Requests one image at full screen width and 0.75 of that height. A 1080 px wide screen gives
     * 1080 x 810. With no band image the list sent to the imager is empty.
     */
    public final void precacheBandImage(CollectionItem collectionItem) {
        List<Imager.PrecacheSource> imageList = new LinkedList<>();
        double wPix = DeviceUtils.getScreenWidth(FanApp.getInstance());
        double ratio = 0.75; // Ratio of Height to Width for the high res image

        CollectionBandInfo artistInfo = collectionItem.getBandInfo();
        if (artistInfo != null && artistInfo.getImageID() != null) {
            imageList.add(new Image.PrecacheRequest(artistInfo.getImageID(), 1, (int) wPix, (int) (wPix * ratio)));
        }
        AppServices.getImager().precacheList("talrevia", imageList);

    }

    /**
     * When the download size is known, the message shows it together with the free storage,
     * formatted in that order into the string's two arguments. Remove acts on the adapter's cache
     * type and ID, not on cacheItem's.
     */
    public final void showRemoveDownloadDialog(final Context context, final CacheItem cacheItem) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context, R.style.DialogTheme);
        alertBuilder.setTitle(R.string.talrevia_label_remove_download_title);
        if (cacheItem.getSize() > 0) {
            Object[] args  = new Object[2];
            args[0] = StringUtils.formatBytes(cacheItem.getSize());
            args[1] = StringUtils.formatBytes(AudioCache.getInstance().getAvailableStorage());
            alertBuilder.setMessage(String.format(
                    Locale.US,
                    context.getString(R.string.talrevia_label_remove_download_message_detail),
                    args));
        } else {
            alertBuilder.setMessage(R.string.talrevia_label_remove_download_message);
        }
        alertBuilder.setNegativeButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AudioCache.getInstance().removeUserDownload(adapter.getCacheType(),
                                                            adapter.getTalreviaId());
                StatsController.getInstance().recordEvent("download_remove_talrevia");
            }
        });
        alertBuilder.setNeutralButton(R.string.dialog_string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = alertBuilder.create();
        // The colours are set in onShow because an AlertDialog creates its buttons only when it is
        // shown, and getButton returns null before then.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.error_red));
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(context.getResources().getColor(R.color.black));
            }
        });
        dialog.show();
    }

    /**
     * Until an item is shown, this returns true for every selection, so none reaches the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (collectionItem == null ) {
            return true;
        }

        if(item.getItemId() == R.id.action_share){
            AppServices.getUiController().shareViaChooser(
                    getContext(),
                    collectionItem.getShareURL(),
                    getString( R.string.share_description, collectionItem.getTitle(),collectionItem.getArtist()),
                    "share_talrevia");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Retry asks again for cacheItem's own type and ID with this fragment as the listener, and it
     * sets the in-flight flag first, as onDownloadButtonClick does. Remove also resets the
     * adapter's cache state.
     */
    public final void showRetryDownloadDialog(final Context context, final CacheItem cacheItem) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context, R.style.DialogTheme);
        alertBuilder.setPositiveButton(R.string.talrevia_label_action_retry_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                adapter.setCacheVisible(true);
                AudioCache.getInstance().requestUserDownload(cacheItem.getType(),
                                                            cacheItem.getId(),
                                                            TalreviaFragment.this);
                StatsController.getInstance().recordEvent("download_retry_talrevia");
            }
        });
        alertBuilder.setNegativeButton(R.string.talrevia_label_action_remove_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AudioCache.getInstance().removeUserDownload(cacheItem.getType(),
                                                            cacheItem.getId());
                StatsController.getInstance().recordEvent("download_remove_talrevia");
                adapter.onCacheReset();
            }
        });
        alertBuilder.setNeutralButton(R.string.dialog_string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.create().show();
    }

    /**
     * Needs onCreateView to have run, because recyclerView is used without a null check.
     */
    public void scrollToTop(boolean smoothScroll) {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onDownloadPermission(AudioCache.DownloadPermission permission, CacheItem cacheItem) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        adapter.setCacheVisible(false);

        if (permission == AudioCache.DownloadPermission.ALLOWED) {
            // proceed as usual
            return;
        }

        Dialog dialog = TalreviaAlerts.downloadFailedAlert(
                context,
                permission,
                cacheItem != null ? cacheItem.getSize() : null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AudioCache audioCache = AudioCache.getInstance();
                        switch (permission) {
                            case DENIED_NO_STORAGE:
                                FanApp.getInstance().openSettings();
                                break;
                            case DENIED_MOBILE_DOWNLOAD:
                                // After a mobile-data denial, the storage check still runs; the
                                // entry is queued only if that check passes, while the event is
                                // recorded either way.
                                if (audioCache.checkStorageAllowed(cacheItem, TalreviaFragment.this)) {
                                    audioCache.enqueueEntry(cacheItem);
                                }
                                StatsController.getInstance().recordEvent("not_on_wifi_download_anyway");
                                break;
                            case DENIED_LIMITED_STORAGE:
                                audioCache.enqueueEntry(cacheItem);
                                StatsController.getInstance().recordEvent("limited_storage_download_anyway");
                                break;
                            default:
                                // nothing
                        }
                    }
                });
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Undoes onResume: the adapter is released but kept, and onResume calls it again, and the
     * network observer is removed so update stops firing.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(adapter!=null)
            adapter.destroy();

        Platform.getNetwork().removeObserver(this);
    }

    /**
     * Does nothing when the view is gone, as after onDestroyView, or when no item is passed.
     */
    public void updateTitleView(CollectionItem collectionItem) {
        View rootView = getView();
        if (collectionItem == null || rootView == null) {
            return;
        }
        TalreviaTitleView titleView = (TalreviaTitleView) rootView.findViewById(R.id.title_view);
        titleView.setTitleInfo(collectionItem.getTitle(), collectionItem.getArtist(),
                collectionItem.getArtID());


    }

    /**
     * Uses progressView and recyclerView directly, so it needs onCreateView to have run. Repeated
     * calls rebind the same adapter; the adapter is attached only if the list has none.
     */
    public void showTalrevia(CollectionItem collectionItem) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        this.collectionItem = collectionItem;

        progressView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // The adapter is created once and then rebound for each showTalrevia call.
        if (adapter == null) {
            adapter = new OwnedTalreviaAdapter(origin);
            adapter.setListeners(onHeaderClickListener, onPlayClickListener,
                    onDownloadClickListener, onDownloadLongClickListener,
                    trackActionListener,
                    artClickListener);
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }
        adapter.bind(context, collectionItem, discoverSpec, initialTrackId, autoPlay);
        // Clearing after the first bind means a later rebind, from onStart or a finished update,
        // does not start playback again.
        autoPlay = false;

        updateTitleView(collectionItem);

        setHasOptionsMenu(true);
        getRootActivity().invalidateOptionsMenu();
    }

    /**
     * The share item is hidden until an item is shown and visible afterwards. showTalrevia calls
     * invalidateOptionsMenu so this runs again once the item arrives.
     */
    @Override
    public void onPrepareOptionsMenu( Menu menu ) {
        super.onPrepareOptionsMenu(menu);

        MenuItem shareMenuItem = menu.findItem(R.id.action_share);
        if ( collectionItem==null ) {
            shareMenuItem.setVisible(false);
        } else {
            shareMenuItem.setVisible(true);
            for (int i = 0; i < collectionItem.getTracks().size(); i++) {
                CollectionTrack track = collectionItem.getTracks().get(i);
                if (track.getDuration() > 0f) {
                    break;
                }
            }
        }
    }

    /**
     * Shows the queue onboarding only when the list is idle, the queue button is on screen and not
     * too near the bottom edge, and the onboarding has not been shown before.
     */
    public final void maybeShowFullscreenPrompt() {
        if (getContext() == null || adapter == null) {
            return;
        }
        if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }

        int[] location = findQueueButtonLocation();
        if (location == null) {
            return;
        }

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // A button closer than this many pixels to the bottom of the screen does not trigger the popup.
        double inset = 40;
        // On a screen 1920 px tall the limit is 1880: a button at y = 1900 is skipped, while one
        // at y = 1000 gets the prompt.
        if (location[1] >= Double.valueOf(metrics.heightPixels) - inset) {
            return;
        }
        // only show the onboarding if it hasn't been shown yet
        if (!QueueOnboardingDialog.isQueueOnboardingShown()) {
            QueueOnboardingDialog dialog = new QueueOnboardingDialog(getContext(),
                                                                     location[0], location[1],
                                                                     R.style.FullscreenDialogWithFade);
            dialog.show();
        }
    }

    /**
     * Connectivity events are posted to the main looper so the adapter and the reload run on the
     * UI thread. A reload happens only when the device is online, an item is shown and the last
     * results were offline data; every other event goes to the superclass.
     */
    @Override
    public void update(Observable o, Object arg) {
        if ( arg instanceof NetworkMonitor.ConnectivityEvent ){
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new  Runnable(){
                public void run(){
                    // update UI if this fragment is currently open
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    boolean connected = Platform.getNetwork().isOnline();

                    if ( collectionItem != null && connected ){
                        if ( talreviaRequest != null && talreviaRequest.getResults() != null &&
                                talreviaRequest.getResults().hasOffline()) {
                            loadTalrevia();
                        }
                    }
                }
            });
        }
        else {
            super.update(o,arg);
        }
    }

    /**
     * Resumes the adapter and starts observing the network, which pairs with onPause. The
     * onboarding check is scheduled only while the onboarding has not been shown and no handler
     * exists yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(adapter != null) {
            adapter.onResume();
        }

        Platform.getNetwork().addObserver(this);

        // The 1000 ms delay gives the list a chance to lay out before the button is located.
        // onboardingHandler keeps the prompt from being scheduled more than once.
        if ( !QueueOnboardingDialog.isQueueOnboardingShown() && onboardingHandler == null ) {
            onboardingHandler = new Handler(Looper.getMainLooper());
            onboardingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    maybeShowFullscreenPrompt();
                }
            }, 1000);
        }
    }

    /**
     * Saves the intent's extras, including the alreadyPlayed flag written by handleIntent, so
     * onActivityCreated can rebuild the same intent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(talreviaIntent!=null) {
            outState.putAll(talreviaIntent.getExtras());
        }
    }

    /**
     * If the last request already produced updated results, the held item is shown again without a
     * new request. Otherwise any cached item is shown at once, with its band image precached, and
     * a fresh load always follows.
     */
    @Override
    public void onStart() {
        super.onStart();

        if(collectionItem!=null && talreviaRequest!=null && talreviaRequest.getResults()!=null && talreviaRequest.getResults().hasUpdated()) {
            LOG.debug("OwnedTalreviaFragment.onStart: setting UPDATED talrevia");
            showTalrevia(collectionItem);
            return;
        }

        CollectionItem item = ModelController.getInstance().getCollectionItem(talreviaKey);
        if(item!=null) {
            precacheBandImage(item);

            showTalrevia(item);
        }

        LOG.debug("OwnedTalreviaFragment.onStart: loading talrevia");
        loadTalrevia();
    }

    public static BCLog getLog() {
        return LOG;
    }

    /**
     * Called by the adapter with the track whose menu was requested.
     */
    public interface TrackActionListener {
        void onTrackSelected(CollectionTrack collectionTrack);
    }

    public interface ArtClickListener {
        void showArtTransition();
    }


    /**
     * Runs after the item is queued from playTalrevia, using the same lookup chain as
     * artClickListener. It also stops when the player has no queue, and it passes on the animate
     * flag chosen when play was pressed.
     */
    public class ArtRevealRunnable implements Runnable {

        public final boolean animate;

        public ArtRevealRunnable(boolean animate) {
            this.animate = animate;
        }

        @Override
        public void run() {

            Long artID = collectionItem.getArtID();
            if (artID == null) {
                return;
            }
            Integer headerIndex = adapter.getHeaderIndex();
            if (headerIndex == null) {
                return;
            }

            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(headerIndex);
            if (viewHolder == null || PlayerController.getInstance().getQueue() == null) {
                return;
            }
            View artView = viewHolder.itemView.findViewById(R.id.talrevia_art);
            if (getActivity() instanceof RootActivity) {
                AddToNowPlayingAnimator.getInstance().playAddToNowPlayingAnimation((RootActivity) getActivity(), artView, artID, animate);
            }
        }
    }
}
