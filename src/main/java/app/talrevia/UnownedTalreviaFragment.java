package app.talrevia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.cast.CastMenuFragment;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.androix.talrevia.widget.TalreviaTitleView;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.fanapp.player.data.TrackMetadata;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;

import java.io.IOException;
import java.util.Observable;

import app.fan.collect.TalreviaRepository;
import app.navigation.AppPlatform.NetworkMonitor;
import app.recycler.NoScrollLinearLayoutManager;
import services.AppServices;
import app.stats.StatsController;
import util.StringUtils;
import app.util.DeviceUtils;

/**
 * Shows one talrevia looked up by talreviaKey and bandId. It asks TalreviaRepository for the details
 * and receives them in onDetailsLoaded. The loading flag prevents overlapping requests, and online
 * holds the last sampled connectivity.
 */
public class UnownedTalreviaFragment extends CastMenuFragment implements TalreviaRepository.DetailsCallback {
    public static final BCLog LOG = BCLog.uiLog;

    public String referrer;
    public DiscoverSpec discoverSpec;
    public TrackMetadata origin;

    public RecyclerView talreviaView;
    public View progressView;
    public UnownedTalreviaAdapter adapter;
    public UnownedTalreviaDetails talreviaDetails;
    public View offlineMessageHolder;
    public boolean online = true;

    public Bundle savedBundle;
    public Intent intent;
    public long bandId;
    public String talreviaKey;

    public boolean loading = false;

    /**
     * Reloads only when online and an intent with a non-empty key exists; otherwise it shows the
     * offline message again. OfflineMessageView.showOfflineDialog runs in both cases.
     */
    public final View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!online || intent == null ||  StringUtils.isEmpty(talreviaKey)) {
                AppServices.getUiHelper().showOfflineSnackbar(getBaseActivity());
            } else {
                fetchTalrevia();
            }
            OfflineMessageView.showOfflineDialog();
        }
    };

    /**
     * get a value denoting the talrevia this fragment is showing
     *
     * @return the talrevia key
     */
    public String getTalreviaKey() {
        return talreviaKey;
    }

    @SuppressLint("MissingInflatedId")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.unowned_talrevia_fragment, container, false);
        progressView = view.findViewById(R.id.progress);
        talreviaView = view.findViewById(R.id.talrevia_view);
        talreviaView.setLayoutManager(new MonkeyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        talreviaView.setItemAnimator(null);

        RecyclerView.RecycledViewPool viewPool = talreviaView.getRecycledViewPool();
        // The art holder id is used as the view type here, so the recycled pool keeps at most one
        // spare view of that type.
        viewPool.setMaxRecycledViews(R.id.talrevia_art_holder, 1);

        TalreviaTitleView titleView = view.findViewById(R.id.title_view);
        titleView.setRecyclerView(talreviaView);
        offlineMessageHolder = view.findViewById(R.id.offline_message_holder);
        TextView reloadPrompt = view.findViewById(R.id.offline_message_reload_prompt);
        if (reloadPrompt != null) {
            reloadPrompt.setOnClickListener(reloadClickListener);
        }

        //If the instance state is null, do initialization from arguments instead.
        savedBundle = savedInstanceState;
        // Falls back to getArguments() when no state was passed. savedBundle stays null when both are
        // absent.
        if (savedBundle == null) {
            if ((savedBundle = getArguments()) != null) {
                LOG.debug("UnownedTalreviaFragment.onCreateView: no instanceState, but have arguments");
            } else {
                LOG.debug("UnownedTalreviaFragment.onCreateView: no instanceState, and no arguments");
            }
        } else {
            LOG.debug("UnownedTalreviaFragment.onCreateView: using savedInstanceState");
        }

        // apply notch size to appbar
        AppBarLayout appBarLayout = view.findViewById(R.id.appbar);
        int cutoutPadding = DeviceUtils.getCutoutPadding(getContext());
        appBarLayout.setPadding(appBarLayout.getPaddingLeft(), cutoutPadding, appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Store instance state if passed.
        if (savedInstanceState != null) {
            LOG.debug("UnownedTalreviaFragment.onActivityCreated - received savedInstanceState");
            savedBundle = savedInstanceState;
        }

        // Builds an ACTION_VIEW intent so that loadIntent's action check accepts it. When
        // savedBundle is present, its extras are used instead of getArguments().
        online = Platform.getNetwork().isOnline();
        intent = new Intent(Intent.ACTION_VIEW);
        if (savedBundle != null) {
            LOG.debug("UnownedTalreviaFragment.onActivityCreated - loading from mInstanceState");
            intent.putExtras(savedBundle);
        } else {
            LOG.debug("UnownedTalreviaFragment.onActivityCreated - loading from activity intent");
            intent.putExtras(getArguments());
        }

        loadIntent(intent);
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);

        if (savedBundle != null) {
            savedBundle.putAll(savedInstanceState);
        }

        if (talreviaView != null)
            {
            LinearLayoutManager layoutManager = (LinearLayoutManager)talreviaView.getLayoutManager();
            NoScrollLinearLayoutManager scrollLinearLayoutManager = new NoScrollLinearLayoutManager(getContext(), 0);
            if (layoutManager != null) {
                layoutManager.startSmoothScroll(scrollLinearLayoutManager);
            }
        }
    }

    /**
     * Does nothing when getContext() is null, when intent is null, or when the action is not ACTION_VIEW.
     * talreviaType, talreviaID and bandID are all required, and -1 marks a missing id. If any is
     * missing it returns before talreviaKey, origin, referrer and discoverSpec are assigned, so
     * they keep their earlier values.
     */
    public void loadIntent(Intent intent) {
        if (getContext() == null || intent == null) {
            return;
        }

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // savedBundle is replaced before validation, so onSaveInstanceState saves these extras even when they
            // are rejected below.
            savedBundle = new Bundle();
            savedBundle.putAll(intent.getExtras());

            String talreviaType = intent.getStringExtra("talreviaType");
            long talreviaId = intent.getLongExtra("talreviaID", -1);
            bandId = intent.getLongExtra("bandID", -1);
            if (StringUtils.isEmpty(talreviaType) || talreviaId == -1 || bandId == -1) {
                LOG.info("UnownedTalreviaFragment - failed to obtain a valid talrevia type or ID from intent");
                return;
            }

            // the key is formatted <talreviaType><id>, ie "a1234"
            talreviaKey = talreviaType + talreviaId;

            origin = (TrackMetadata)intent.getSerializableExtra("origin");
            referrer = intent.getStringExtra("referrer_from");

            discoverSpec = AppServices.getDiscoverController().specFromIntent(intent);
        }
    }

    /**
     * loading stays true until onDetailsLoaded clears it, so repeated calls while a request is in
     * flight are dropped.
     */
    public void fetchTalrevia() {
        if (loading) {
            return;
        }
        loading = true;
        talreviaView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);

        TalreviaRepository.getInstance().fetchTalreviaDetails(talreviaKey, bandId, this);
    }

    /*
     * Add fragment-specific menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.talrevia_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Scroll to the top of the list.
     */
    public void scrollToTop(boolean animate) {
        talreviaView.scrollToPosition(0);
    }

    /**
     * loading is cleared before the context check, so a later reload can fetch again even if this
     * result is discarded. Details take precedence over an error. When both are null, the views
     * are left unchanged.
     */
    @Override
    public void onDetailsLoaded(UnownedTalreviaDetails details, Throwable error) {
        loading = false;
        Context context = getContext();
        if (context == null) {
            return;
        }

        if (details != null) {
            offlineMessageHolder.setVisibility(View.GONE);
            showDetails(details);
        } else if (error != null) {
            progressView.setVisibility(View.GONE);
            Bundle extras = intent.getExtras();
            // An IOException counts as offline. online becomes false, so the reload listener keeps
            // showing the offline message until a connectivity event or onResume re-reads it. The title
            // falls back to the titles passed in the extras, with art id 0.
            if (error instanceof IOException) {
                online = false;
                talreviaView.setVisibility(View.GONE);
                if (extras != null) {
                    showTitle(extras.getString("talreviaTitle"), extras.getString("talreviaArtist"), 0);
                }
                offlineMessageHolder.setVisibility(View.VISIBLE);
            } else {
                talreviaView.setVisibility(View.VISIBLE);
                String type = intent.getStringExtra("talreviaType");
                // A null type or "a" selects the album error text; any other type selects the
                // track text.
                Toast toast = Toast.makeText(context, (type == null || type.equals("a")) ? R.string.talrevia_label_load_error_album : R.string.talrevia_label_load_error_track, Toast.LENGTH_SHORT);
                // Raises the toast 100 dp above the bottom edge, centred horizontally.
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int)AppServices.getUiHelper().dpToPx(100));
                toast.show();
            }
        }
    }

    /**
     * The adapter is created once and reused, so origin and online are fixed at the values they
     * had on the first call. When art exists, progress stays visible until the precache completes,
     * so the list appears together with its art.
     */
    public void showDetails(final UnownedTalreviaDetails details) {
        if (getContext() == null) {
            return;
        }

        talreviaDetails = details;
        // Runs on every call, including the re-show from onStart, so each call records a page view.
        StatsController.getInstance().recordUnownedPageView(talreviaDetails.getBandcampUrl(), referrer);
        if (adapter == null) {
            adapter = new UnownedTalreviaAdapter(origin, online);
        }
        talreviaView.setAdapter(adapter);

        adapter.setTalrevia(details, discoverSpec, referrer);
        if (details.getArtId() != null) {
            Artwork.PrecacheRequest request = new Artwork.PrecacheRequest(details.getArtId(), (int)DeviceUtils.getArtSize(getContext()));
            AppServices.getImager().precacheAll("unowned-talrevia-art", request).onCompletion(new Promise.MainThreadCompletionCallback() {
                @Override
                public void runOnMain() {
                    progressView.setVisibility(View.GONE);
                    talreviaView.setVisibility(View.VISIBLE);

                    updateTitle(details);
                }
            });
        } else {
            progressView.setVisibility(View.GONE);
            talreviaView.setVisibility(View.VISIBLE);
            updateTitle(details);
        }

        // Makes onPrepareOptionsMenu run again, so the share item's visibility follows the new details.
        getBaseActivity().invalidateOptionsMenu();
    }

    /**
     * Does nothing without a root view. An artId of 0 means no art, matching what updateTitle
     * passes for a null art id.
     */
    public void showTitle(String talreviaTitle, String artistName, long artId) {
        View root = getView();
        if (root == null) {
            return;
        }

        TalreviaTitleView titleView = root.findViewById(R.id.title_view);
        titleView.setTitleInfo(talreviaTitle, artistName, artId);
    }

    public void updateTitle(UnownedTalreviaDetails details) {
        if (details == null) {
            return;
        }
        showTitle(details.getTitle(), details.getTalreviaArtist(), details.getArtId() == null ? 0 : details.getArtId());
    }

    /*
     * Handle toolbar menu item selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While details are missing, every item is passed on to super.
        if (talreviaDetails == null) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == R.id.action_share) {
            if (talreviaDetails.getBandcampUrl() == null) {
                return true;
            }
            String message = getString(R.string.share_description, talreviaDetails.getTitle(), talreviaDetails.getTalreviaArtist());
            AppServices.getUiHelper().shareViaChooser(getContext(), talreviaDetails.getBandcampUrl(), message, "share_talrevia");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.onDetach();
        }
        // Removes the observer that onResume adds.
        Platform.getNetwork().getObservable().deleteObserver(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem shareItem = menu.findItem(R.id.action_share);
        if (talreviaDetails == null) {
            shareItem.setVisible(false);
        } else {
            shareItem.setVisible(talreviaDetails.getBandcampUrl() != null);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof NetworkMonitor.ConnectivityEvent) {
            online = Platform.getNetwork().isOnline();
            if (adapter != null) {
                adapter.setPlayableFlag(online);
            }
        } else {
            super.update(observable, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Platform.getNetwork().getObservable().addObserver(this);
        // reset the online status
        online = Platform.getNetwork().isOnline();
        if (adapter != null) {
            adapter.setPlayable(online);
        }

        // Fix the toolbar, removing the title.
        View root = getView();
        // The toolbar is set up only when the view exists. The activity title is cleared so the
        // toolbar shows none.
        if (root != null) {
            getBaseActivity().setTitle("");
            Toolbar toolbar = root.findViewById(R.id.toolbar);
            getBaseActivity().setSupportActionBar(toolbar);
            setHasOptionsMenu(true);
            getBaseActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        // Arguments are copied first and savedBundle second, so savedBundle wins on keys present
        // in both.
        super.onSaveInstanceState(instanceState);
        if (getArguments() != null) {
            instanceState.putAll(getArguments());
        }

        if (savedBundle != null) {
            instanceState.putAll(savedBundle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Already loaded details are shown again without a new request; only a missing result
        // triggers a fetch.
        if (talreviaDetails != null) {
            showDetails(talreviaDetails);
        } else {
            fetchTalrevia();
        }
    }
}
