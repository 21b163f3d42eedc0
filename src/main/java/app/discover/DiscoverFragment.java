/*
 * Hosts the discover screen: a toolbar with format and location icons, a selector group that edits
 * the spec, and a two-column grid driven by DiscoverAdapter. Specs from fragment arguments, saved
 * instance state, selector changes and the spec saved on pause all reach applySpec, which pushes
 * them into the adapter and, for most paths, into the header controls. A scroll listener asks for
 * the next page when scrolling stops near the end. The fragment is retained, so its adapter and
 * saved spec outlive view recreation, and ensureAdapter reattaches the adapter to each new
 * RecyclerView.
 */
package app.discover;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.discover.DiscoverController;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.discover.widget.DiscoverSelectorGroup;
import com.mivevex.androix.monkey.widget.MonkeyGridLayoutManager;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.view.ViewCompat;

import app.events.EventBus;
import app.events.ItemHolder;

import app.navigation.NavigationActivity;
import app.stats.StatText;
import app.stats.StatsController;
import app.auth.LoginController;
import app.ui.BaseActivity;
import app.ui.BaseScreen;
import app.ui2.InsetsPaddingListener;
import android.animation.AnimatorListenerAdapter;
import services.AppServices;

public class DiscoverFragment extends BaseScreen implements Observer, DiscoverSelectorGroup.OnSpecChangeListener, DiscoverSelectorGroup.ActivityStarter, ItemHolder, AppBarLayout.OnOffsetChangedListener {
    public static BCLog log = BCLog.uiLog;

    public DiscoverAdapter adapter;
    public FanApp app;
    public AppBarLayout appBar;
    /**
     * Guards the app-bar stat so it is recorded once per spec; applySpec clears it.
     */
    public boolean followPresented;
    public DiscoverSelectorGroup controls;
    public ImageView formatIcon;
    public ImageView locationIcon;
    /**
     * Built in onCreateView as a two-column grid. ensureAdapter installs the adapter's span lookup
     * only when this is a GridLayoutManager.
     */
    public RecyclerView.LayoutManager layoutManager;

    /**
     * Fragment arguments captured in onCreate. onActivityCreated uses them once when there is no
     * saved instance state, then clears them.
     */
    public Bundle savedState;
    /**
     * Spec captured on pause and restored on resume unless an edit result cleared it.
     * savedLoginState decides whether it still applies.
     */
    public DiscoverSpec savedSpec;
    public boolean savedLoginState;

    // Interface Observer
    @Override
    public void update(Observable o, final Object arg) {
        // The selector group's notifier reports panel visibility. A toolbar icon shows the filled
        // drawable while its panel is visible, and only a user-initiated show records a stat.
        if (arg instanceof DiscoverSelectorGroup.LocationsVisibilityEvent) {
            DiscoverSelectorGroup.LocationsVisibilityEvent event = (DiscoverSelectorGroup.LocationsVisibilityEvent) arg;
            boolean visible = event.isVisible();
            boolean clicked = event.isUserAction();
            if (locationIcon != null) {
                locationIcon.setImageResource(visible ?
                                              R.drawable.ic_location_filled :
                                              R.drawable.ic_location);
            }
            if (visible && clicked) {
                StatsController.getInstance().recordEvent("discover_format_icon_tap");
            }
        }
        if (arg instanceof DiscoverSelectorGroup.FormatsVisibilityEvent) {
            DiscoverSelectorGroup.FormatsVisibilityEvent event = (DiscoverSelectorGroup.FormatsVisibilityEvent) arg;
            boolean visible = event.isVisible();
            boolean clicked = event.isUserAction();
            if (formatIcon != null) {
                formatIcon.setImageResource(visible ?
                                            R.drawable.ic_format_filled :
                                            R.drawable.ic_format);
            }
            if (visible && clicked) {
                StatsController.getInstance().recordEvent("discover_location_icon_tap");
            }
        }
    }

    // Interface OnSpecChangeListener
    @Override
    public void onSpecModified(String displayName, String key, DiscoverSpec newSpec) {
        // Selector changes are ignored once the view is gone. Otherwise the spec is applied
        // without pushing it back to the header controls, and the grid jumps to the top.
        View v = getView();
        if (v == null) {
            return;
        }
        RecyclerView rv = (RecyclerView)v.findViewById(R.id.discover_view);
        this.applySpec(newSpec, false);
        rv.scrollToPosition(0);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Records the follow-presented stat once the app bar is fully collapsed and the follow
        // views are not hidden. With a scroll range of 300, offsets 0 to -299 do nothing and -300
        // records. The flag then suppresses further records until applySpec clears it.
        if (followPresented) {
            return;
        }

        int offset = Math.abs(verticalOffset);
        if (offset == appBarLayout.getTotalScrollRange()) {
            if (controls == null || controls.isFollowHidden()) {
                return;
            }

            followPresented = true;
            StatsController.getInstance().recordEvent("discover_follow_presented");
        }
    }

    @Override
    public void onPause() {
        // app is only assigned in onResume, so this unregisters from the event bus only if a
        // resume has run.
        if (app != null) {
            EventBus.getInstance().unregister(this);
        }
        controls.setHandler(this);
        // Stops visibility updates while paused; onResume adds the observer back.
        controls.notifier.deleteObserver(this);
        controls.registerListener();

        if (adapter != null) {
            // Drops page-fetch callbacks so they do not run while paused.
            adapter.cancelPending();
        }
        // Spec and login state are kept together so onResume restores the spec only if the login
        // state is unchanged.
        savedSpec = adapter.getSpec();
        savedLoginState = LoginController.isLoggedIn();

        if (appBar != null) {
            // Paired with the registration in onResume, so each resume adds the listener once.
            appBar.removeOnOffsetChangedListener(this);
        }

        log.debug("DiscoverFragment.onPause saved spec", savedSpec);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        log.debug("DiscoverFragment.onPrepareOptionsMenu");

        // Re-syncs the icon drawables with the adapter's spec each time the menu is prepared.
        // Nothing changes while no spec is set.
        MenuItem formatMenu = menu.findItem(R.id.action_format);
        MenuItem locationMenu = menu.findItem(R.id.action_location);
        log.debug("location menu item", locationMenu.toString());

        ImageView currentFormatIcon = (ImageView)formatMenu.getActionView();
        ImageView currentLocationIcon = (ImageView)locationMenu.getActionView();

        DiscoverSpec spec = adapter.getSpec();
        if (spec != null) {
            currentFormatIcon.setImageResource(spec.shouldShowFormats() ?
                                               R.drawable.ic_format_filled :
                                               R.drawable.ic_format);
            currentLocationIcon.setImageResource(spec.shouldShowLocations() ?
                                                 R.drawable.ic_location_filled :
                                                 R.drawable.ic_location);
        }
    }

    @Override
    public void onEvent(EventBus bus) {
        // Nothing happens unless tryAcquire succeeds. Action 0 clicks the format icon and 1 clicks
        // the location icon, which reach the selector toggles through the listeners set in
        // onCreateOptionsMenu.
        final int action = bus.nextIndex(2);
        if (bus.tryAcquire("discover_options_toggle", 1000)) {
            if (action == 0) {
                formatIcon.performClick();
            } else if (action == 1) {
                locationIcon.performClick();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        log.debug("DiscoverFragment.onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        getNavigationActivity().setupToolbar(R.id.toolbar, true);

        // Saved instance state wins. Otherwise the arguments from onCreate are used once and
        // dropped so they are not applied a second time.
        Bundle args = savedInstanceState;
        if (args == null && savedState != null) {
            args = savedState;
            savedState = null;
        }
        if (args == null || !applyIntentExtras(args)) {
            // No extras applied: start from an empty spec unless the adapter already has one
            DiscoverAdapter a = ensureAdapter();
            if (a == null || a.getSpec() == null) {
                // When no view exists, ensureAdapter returned null, so this only reaches the
                // header controls.
                setSpec(new DiscoverSpec());
                log.debug("DiscoverFragment.onPause clearing saved spec", savedSpec);
                // Clearing this keeps onResume from replacing the fresh empty spec with the one
                // saved on pause.
                savedSpec = null;
                return;
            }
        }
        // Reached when extras set a spec or the retained adapter already had one.
        log.debug("DiscoverFragment.onActivityCreated did nothing");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.debug("discover fragment result:", requestCode, resultCode, data);
        // Only RESULT_OK is handled. Codes 1 to 4 are the add and edit screens for genres and
        // locations. savedSpec is cleared so onResume keeps the edited selection instead of
        // restoring the spec from before the edit.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 3:
                controls.handleEditGenresResult(data);
                savedSpec = null;
                break;
            case 4:
                controls.handleEditLocationsResult(data);
                savedSpec = null;
                break;
            case 1:
                controls.handleAddGenreResult(data);
                savedSpec = null;
                break;
            case 2:
                controls.handleAddLocationResult(data);
                savedSpec = null;
                break;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        log.debug("DiscoverFragment.onCreate");
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter and saved spec across configuration changes
        // while the view is rebuilt, which is why ensureAdapter reattaches the adapter.
        setRetainInstance(true);

        this.savedState = getArguments();
    }

    /**
     * Keys are checked in a fixed priority: genre, tag, geoname, specKey, then the spec JSON that
     * onSaveInstanceState stores. The first non-empty one wins, and an empty string counts as
     * absent. Returns false when none is present, so the caller can choose a default spec.
     */
    public boolean applyIntentExtras(Bundle args) {
        String genreSlug = args.getString("genre");
        if (!TextUtils.isEmpty(genreSlug)) {
            log.debug("DiscoverFragmnt applying genre intent for", genreSlug);
            DiscoverSpec s = new DiscoverSpec();
            s.setValue("g", genreSlug);
            setSpec(s);
            return true;
        }

        String tagNormName = args.getString("tagNormName");
        if (!TextUtils.isEmpty(tagNormName)) {
            log.debug("DiscoverFragmnt applying tag intent for", tagNormName);
            String displayName = args.getString("tagDisplayName");
            // The display name is cached in the discover service only when it is provided; the
            // spec itself carries just the normalized name.
            if (displayName != null) {
                AppServices.discover().putTagName(tagNormName, displayName);
            }

            DiscoverSpec s = new DiscoverSpec(tagNormName);
            setSpec(s);
            return true;
        }

        String geonameSlug = args.getString("geonameNormName");
        if (!TextUtils.isEmpty(geonameSlug)) {
            log.debug("DiscoverFragment applying geoname intent for", geonameSlug);
            String geoname = args.getString("geonameName");
            // A missing id reads as 0. The display name is registered under the id as a string,
            // the same string the spec stores, so id 123 becomes "123" in both places.
            long geonameID = args.getLong("geonameId", 0L);
            if (geoname != null) {
                DiscoverController.putDisplayName("gn", "" + geonameID, geoname);
            }
            DiscoverSpec s = new DiscoverSpec();
            s.mGeonameId = "" + geonameID;
            s.mLocation = null;
            setSpec(s);
            return true;
        }

        String specKey = args.getString("specKey");
        if (!TextUtils.isEmpty(specKey)) {
            log.debug("DiscoverFragmnt applying specKey intent for", specKey);
            DiscoverSpec s = DiscoverSpec.fromKey(specKey);
            setSpec(s);
            return true;
        }

        String savedSpecJSON = args.getString("spec");
        if (!TextUtils.isEmpty(savedSpecJSON)) {
            try {
                setSpec(new DiscoverSpec(new JSONObject(savedSpecJSON)));
                return true;
            } catch (JSONException e) {
                log.warn("Bad saved DiscoverSpec:", savedSpecJSON);
            }
        }
        return false;
    }

    /**
     * Returns null before the view exists. A retained adapter gets a fresh span lookup when a
     * recreated RecyclerView does not hold it yet, because the new layout manager has none. The
     * lookup is set before setAdapter.
     */
    public DiscoverAdapter ensureAdapter() {
        View root = getView();
        if (root == null) {
            return null;
        }

        RecyclerView rv = (RecyclerView)root.findViewById(R.id.discover_view);
        if (adapter != null) {
            if (rv.getAdapter() != adapter) {
                if (layoutManager instanceof GridLayoutManager) {
                    ((GridLayoutManager)layoutManager).setSpanSizeLookup(adapter.createSpanSizeLookup());
                }
                rv.setAdapter(adapter);
            }

            return adapter;
        }

        if (rv != null) {
            // Created once per fragment instance; later calls reuse it.
            adapter = new DiscoverAdapter(app);
            if (layoutManager instanceof GridLayoutManager) {
                ((GridLayoutManager)layoutManager).setSpanSizeLookup(adapter.createSpanSizeLookup());
            }
            rv.setAdapter(adapter);
            return adapter;
        }

        return null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.debug("DiscoverFragment.onCreateView");

        View fragmentRoot = inflater.inflate(R.layout.discover_fragment, container, false);

        View v = fragmentRoot.findViewById(R.id.toolbar);
        // Tapping the toolbar smoothly scrolls the grid back to the top.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });

        controls = (DiscoverSelectorGroup)fragmentRoot.findViewById(R.id.discover_controls);

        RecyclerView rv = (RecyclerView)fragmentRoot.findViewById(R.id.discover_view);
        // Two columns; the adapter's span lookup widens the single special rows to both.
        layoutManager = new MonkeyGridLayoutManager(inflater.getContext(), 2, RecyclerView.VERTICAL, false);
        rv.setLayoutManager(layoutManager);
        rv.addOnScrollListener(new LoadMoreScrollListener(this));

        controls.bindFollowViews();
        controls.setOnStartActivityCallback(this);

        // Dropping the arguments means they are never reapplied over the restored state.
        if (savedInstanceState != null) {
            // this screen restoring fragment state
            savedState = null;
        }

        InsetsPaddingListener insets = new InsetsPaddingListener((ViewGroup) getView());
        insets.disableBottomInset();
        ViewCompat.setOnApplyWindowInsetsListener(fragmentRoot, insets);
        fragmentRoot.requestLayout();

        return fragmentRoot;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        log.debug("DiscoverFragment.onCreateOptionsMenu");

        menuInflater.inflate(R.menu.discover_options, menu);

        MenuItem formatMenuItem = menu.findItem(R.id.action_format);
        MenuItem locationMenuItem = menu.findItem(R.id.action_location);

        // Kept in fields for update() and onEvent, which change or click these icons
        // later.
        formatIcon = (ImageView)formatMenuItem.getActionView();
        locationIcon = (ImageView)locationMenuItem.getActionView();

        // Initial drawables follow the spec's format and location flags, the same rule
        // onPrepareOptionsMenu uses.
        DiscoverSpec s = this.adapter.getSpec();
        if (s != null) {
            formatIcon.setImageResource(s.shouldShowFormats() ?
                                        R.drawable.ic_format_filled :
                                        R.drawable.ic_format);
            locationIcon.setImageResource(s.shouldShowLocations() ?
                                          R.drawable.ic_location_filled :
                                          R.drawable.ic_location);
        }

        // Icons start shifted and transparent, then slide in one after the other
        formatIcon.setTranslationX(AppServices.display().dpToPx(50f));
        locationIcon.setTranslationX(AppServices.display().dpToPx(50f));
        formatIcon.setAlpha(0f);
        locationIcon.setAlpha(0f);

        // After 800 ms the format icon takes 250 ms to settle, and only its end starts the
        // location icon's 250 ms. Both icons are settled about 1300 ms after this call.
        formatIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    formatIcon.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(250)
                        .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    locationIcon.animate()
                                        .translationX(0)
                                        .alpha(1)
                                        .setDuration(250)
                                        .start();
                                }
                            })
                        .start();
                    }
            }, 800);

        // Taps toggle the matching selector panels. The drawables change in update() when
        // visibility events arrive.
        formatIcon.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                       controls.toggleFormats();
                }
            });
        locationIcon.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                       controls.toggleLocations();
                }
            });
    }

    @Override
    public void onResume() {
        log.debug("DiscoverFragment.onResume");
        super.onResume();
        // Paired with the removal in onPause, so visibility events only reach the fragment while
        // it is resumed.
        controls.notifier.addObserver(this);
        NavigationActivity a = getNavigationActivity();
        ((BaseActivity) a).startTrackingReferrer(StatText.getDiscoverText());
        // app is set here, and onPause checks it before unregistering from the event bus.
        app = (FanApp)a.getApplication();

        EventBus.getInstance().register(this);

        setHasOptionsMenu(true);
        // Invalidating rebuilds the menu, so onCreateOptionsMenu captures fresh icon views.
        a.invalidateOptionsMenu();

        if (adapter != null) {
            // A retained adapter is rebound in full on return.
            adapter.refresh();

            if (savedSpec != null) {
                log.debug("DiscoverFragment.onResume setting pause spec into adapter", savedSpec);

                // The paused spec comes back only under the same login state. After a login or
                // logout the screen starts from an empty spec, and either way the saved spec is
                // consumed.
                if (savedLoginState == LoginController.isLoggedIn()) {
                    setSpec(savedSpec);
                } else if (savedLoginState != LoginController.isLoggedIn()) {
                    setSpec(new DiscoverSpec());
                }

                savedSpec = null;
            }
        }

        controls.bindFollowViews();
        controls.setHandler(this);
        controls.unregisterListener();

        a.setupToolbar(R.id.toolbar, true);

        InsetsPaddingListener insets = new InsetsPaddingListener((ViewGroup) getView());
        insets.disableBottomInset();
        ViewCompat.setOnApplyWindowInsetsListener(getView(), insets);
        getView().requestLayout();

        // Added on every resume and removed in onPause.
        appBar = (AppBarLayout)getView().findViewById(R.id.discover_appbar);
        if (appBar != null) {
            appBar.addOnOffsetChangedListener(this);
        }
    }

    public void scrollToTop() {
        View root = getView();
        if (root == null) {
            return;
        }

        RecyclerView recycler = (RecyclerView)root.findViewById(R.id.discover_view);
        if (recycler == null) {
            return;
        }

        recycler.smoothScrollToPosition(0);
    }

    /**
     * Also pushes the spec to the header controls. The adapter is reached through its non-forcing
     * setSpec, so an equal spec does not re-fetch.
     */
    public void setSpec(DiscoverSpec spec) {
        applySpec(spec, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        log.debug("DiscoverFragment.onSaveInstanceState");
        super.onSaveInstanceState(outState);

        if (adapter == null) {
            return;
        }

        DiscoverSpec spec = adapter.getSpec();

        // Stored under "spec", the last key applyIntentExtras checks, so a restored screen
        // reapplies it in onActivityCreated.
        try {
            outState.putString("spec", spec.buildFeedJSON().toString());
            log.debug("saving instance state for spec", spec.buildFeedJSON().toString());
        } catch (JSONException ignored) {
            // the spec is left out of the saved state
        }
    }

    /**
     * The adapter skips a spec equal to its current one, but the optional header update and the
     * follow-flag reset still happen.
     */
    public void applySpec(DiscoverSpec spec, boolean setHeader) {
        DiscoverAdapter a = ensureAdapter();
        if (a != null) {
            a.setSpec(spec);
        }

        if (setHeader) {
            controls.setSpec(spec);
        }
        clearFollowPresented();
    }

    public final void clearFollowPresented() {
        followPresented = false;
    }

    public final void requestNextPage() {
        if (adapter == null) {
            return;
        }

        adapter.loadNextPage();
    }

    /**
     * Holds the fragment weakly so the RecyclerView does not keep a destroyed fragment alive.
     */
    public static class LoadMoreScrollListener extends RecyclerView.OnScrollListener {
        public final WeakReference<DiscoverFragment> fragmentRef;

        public LoadMoreScrollListener(DiscoverFragment f) {
            this.fragmentRef = new WeakReference<>(f);
        }

        // Once scrolling stops near the end of the list, the next page is requested
        @Override
        public void onScrollStateChanged(RecyclerView rv, int newState) {
            super.onScrollStateChanged(rv, newState);

            DiscoverFragment f = fragmentRef.get();
            if (f == null) { return; }
            if (f.ensureAdapter() == null) { return; }

            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                return;
            }

            GridLayoutManager glm = (GridLayoutManager)rv.getLayoutManager();
            int lastPosition = glm.findLastVisibleItemPosition();
            // With 20 rows, an idle last-visible position of 19 (above 18) requests a page and 18
            // does not. The adapter's own guards stop duplicate or useless requests.
            if (lastPosition > f.ensureAdapter().getItemCount() - 2) {
                f.requestNextPage();
            }
        }
    }
}
