/*
 * Application subclass that sets up the app's services once at process start and acts as the
 * shared navigation hub for every screen. onCreate runs the setup in a fixed order: platform,
 * analytics, logging, styling, preferences, lifecycle tracking, API, connectivity, services, stall
 * watchdog, audio cache and players. The activity lifecycle callbacks keep rootActivity pointing
 * at the live RootActivity, and almost every open/show method quietly does nothing until that
 * reference exists. Navigation works by building ACTION_VIEW intents with string-keyed extras,
 * mostly aimed at RootActivity, and starting them from rootActivity. The two nested builders
 * handle talrevia screens, and navigateForTrack maps a playing track back to the screen it came
 * from. The static instance, rootActivity and the lazily computed aspectRatio are the state shared
 * across these methods.
 */
package com.mivevex.androix;

import app.collection.CollectionContainerFragment;
import app.collection.CollectionFragment2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import analytics.AnalyticsBuilder;

import app.connectivity.ConnectivityCheck;
import app.playlist.PlaylistController;
import app.messaging.BulkMessageDetailFragment;
import app.messaging.DirectMessageFragment;
import app.model.DataTypeRegistry;
import app.connectivity.ConnectivityChecker;
import app.navigation.AppPlatform;
import platform.NavigationInstaller;
import app.player.cache.CastPlayer;
import app.player.cache.LocalPlayer;
import app.player.cache.PlayLimitsDialog;
import app.fan.playlist.PlaylistFragment;
import addtoplaylist.PlaylistBottomSheet;
import addtoplaylist.PlaylistEditFragment;
import fan.profile.FanProfileFragment;
import app.stats.StatsController;
import styleable.StyleableSetup;
import app.talrevia.TalreviaFragment;
import app.talrevia.UnownedTalreviaFragment;
import app.ui.BaseScreen;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import com.mivevex.androix.auth.AuthActivity;
import com.mivevex.androix.cast.CastController;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.nowplaying.NowPlayingView;
import com.mivevex.androix.player.SharedMediaSession;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.androix.settings.BioEditActivity;
import com.mivevex.androix.settings.LegalActivity;
import com.mivevex.androix.settings.SettingsActivity;
import com.mivevex.androix.widget.FullscreenVideoPlayer;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.discover.data.DiscoverArgs;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.player.cache.CacheManager;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.player.data.TrackMetadata;
import com.mivevex.fanapp.search.data.SearchFilter;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;

import app.api.ApiClient;
import services.AppServices;

import app.collection.CollectionKeys;

import util.StringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Objects;

public class FanApp extends Application implements Application.ActivityLifecycleCallbacks, PlayerController.PlayLimitCallback {
    /**
     * Assigned as the first step of onCreate and never cleared, so getInstance() returns null only
     * before the Application has been created.
     */
    public static FanApp instance;

    public static final BCLog log = BCLog.rootLog;
    /**
     * Named observable handed to ApiClient.initialize and AppServices.initialize in onCreate; both
     * receive this same object.
     */
    public static final NamedObservable logger = new NamedObservable("application");

    /**
     * The most recently created RootActivity, or null. It is set and cleared only by the lifecycle
     * callbacks. Each navigation method checks it and returns silently while it is null.
     */
    public RootActivity rootActivity;
    /**
     * Height divided by width of the default display. It stays null until isTallScreen or
     * isShortScreen first runs while rootActivity exists, and after that it is never recomputed.
     */
    public Float aspectRatio;

    public static BCLog getLog() {
        return log;
    }

    public static FanApp getInstance() {
        return instance;
    }

    /**
     * Builds the intent that opens a talrevia as a preview, for items not in the collection. The
     * context is held weakly so a pending builder does not keep an activity alive.
     */
    public static class PreviewIntentBuilder {
        /**
         * The context is captured when the builder is made. newPreviewBuilder passes rootActivity,
         * so a builder created while that is null, or kept after the activity is collected, makes
         * launch() return without starting anything.
         */
        public WeakReference<Context> contextRef;

        public String talreviaType;
        public long talreviaId;
        public long bandId;
        /**
         * The optional fields start as null. launch() adds an extra for each one only when it is
         * set, and for strings only when StringUtils.isEmpty reports them non-empty.
         */
        public String title = null;
        public String artist = null;
        public DiscoverSpec discoverSpec = null;
        public TrackMetadata origin = null;
        public String referrer = null;

        public PreviewIntentBuilder(Context context, String talreviaType, long talreviaId, long bandId) {
            this.contextRef = new WeakReference<>(context);
            this.talreviaType = talreviaType;
            this.talreviaId = talreviaId;
            this.bandId = bandId;
        }

        public PreviewIntentBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public PreviewIntentBuilder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public PreviewIntentBuilder setDiscoverSpec(DiscoverSpec spec) {
            this.discoverSpec = spec;
            return this;
        }

        public PreviewIntentBuilder setOrigin(TrackMetadata origin) {
            this.origin = origin;
            return this;
        }

        public PreviewIntentBuilder setReferrer(String referrer) {
            this.referrer = referrer;
            return this;
        }

        /**
         * Every preview intent carries the data type, talrevia type, talrevia id and band id.
         * Title, artist, origin, discover spec and referrer are added only when present, so the
         * receiving screen has to treat them as optional.
         */
        public void launch() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            final Intent intent = new Intent(context, RootActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // The data type value is what separates this route from TalreviaIntentBuilder, which
            // writes the same type and id extras under a different data type.
            intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "talrevia_preview");
            intent.putExtra("talreviaType", talreviaType);
            intent.putExtra("talreviaID", talreviaId);
            intent.putExtra("bandID", bandId);
            if (!StringUtils.isEmpty(title)) {
                intent.putExtra("talreviaTitle", title);
            }
            if (!StringUtils.isEmpty(artist)) {
                intent.putExtra("talreviaArtist", artist);
            }
            if (origin != null) {
                intent.putExtra("origin", origin);
            }
            if (discoverSpec != null) {
                // The spec is not put into the intent as an object. Its toKey() string is written
                // under "discover_spec", and the owned-talrevia builder uses the same key.
                intent.putExtra("discover_spec", discoverSpec.toKey());
            }
            if (!StringUtils.isEmpty(referrer)) {
                intent.putExtra("referrer_from", referrer);
            }

            context.startActivity(intent);
        }
    }

    /**
     * Builds the intent for a talrevia already owned. "play" is always written and defaults to
     * false, while the optional extras are added only when set.
     */
    public static class TalreviaIntentBuilder {
        public WeakReference<Context> contextRef;

        public String talreviaType;
        public long talreviaId;
        /**
         * A boxed Long, so null means no initial track. When it is set, putExtra resolves to the
         * Serializable overload and the value is stored as a Long object.
         */
        public Long initialTrackId = null;
        public boolean play = false;
        public TrackMetadata origin = null;
        public DiscoverSpec discoverSpec = null;

        public TalreviaIntentBuilder(Context context, String talreviaType, long talreviaId) {
            this.contextRef = new WeakReference<>(context);
            this.talreviaType = talreviaType;
            this.talreviaId = talreviaId;
        }

        public TalreviaIntentBuilder setPlay(boolean play) {
            this.play = play;
            return this;
        }

        public TalreviaIntentBuilder setDiscoverSpec(DiscoverSpec discoverSpec) {
            this.discoverSpec = discoverSpec;
            return this;
        }

        public TalreviaIntentBuilder setInitialTrackId(Long initialTrackId) {
            this.initialTrackId = initialTrackId;
            return this;
        }

        public TalreviaIntentBuilder setOrigin(TrackMetadata origin) {
            this.origin = origin;
            return this;
        }

        /**
         * Same weak-reference guard as the preview builder. If the context has been collected, or
         * was null when the builder was created, the method returns and nothing is started.
         */
        public void launch() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            Intent intent = new Intent(context, RootActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "talrevia");
            intent.putExtra("talreviaType", talreviaType);
            intent.putExtra("talreviaID", talreviaId);
            if (initialTrackId != null) {
                intent.putExtra("initialTrackID", initialTrackId);
            }
            if (discoverSpec != null) {
                intent.putExtra("discover_spec", discoverSpec.toKey());
            }
            if (origin != null) {
                intent.putExtra("origin", origin);
            }
            intent.putExtra("play", play);
            context.startActivity(intent);
        }
    }

    public RootActivity getRootActivity() {
        return rootActivity;
    }

    /**
     * The order here matters. instance is set before the provider can be asked for it, lifecycle
     * callbacks are registered before any activity exists, and the audio cache directory is
     * prepared before the players that use it are built.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // Resolves the Application through the static getInstance() rather than capturing this.
        // This works because instance is assigned just above, before AppPlatform receives the
        // provider.
        final AppPlatform.ApplicationProvider provider = new AppPlatform.ApplicationProvider() {
            @Override
            public Application get() {
                return getInstance();
            }
        };

        AppPlatform.initialize(provider, "release", "com.mivevex.androix", 220428, "BandcampCache");

        final AnalyticsBuilder analyticsBuilder = AnalyticsBuilder.getInstance();
        // Analytics is switched on only outside the DEVELOPMENT environment. In development the
        // builder is left in whatever state it already has. Platform.getConfiguration() is first
        // read here, after AppPlatform.initialize.
        if (Platform.getConfiguration().getEnvironment() != Configuration.Environment.DEVELOPMENT) {
            analyticsBuilder.setEnabled(true);
        }

        BCLog.setEnabled(true);

        StyleableSetup.setup(this);

        // With readAgain set to false, Android writes the XML defaults only if they have not been
        // applied before, so values the user has already stored are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Registered during Application.onCreate, before any activity of the process is created,
        // so onActivityCreated sees the first RootActivity and rootActivity gets filled in.
        registerActivityLifecycleCallbacks(this);

        NavigationInstaller.install(this);

        ApiClient.initialize(logger);

        ConnectivityChecker.getInstance().start(true, new ConnectivityCheck());

        AppServices.initialize(logger);

        // setReportMainThreadOnly limits the report to main-thread stacks. The custom listener
        // replaces the watchdog's default reaction, so a detected stall is logged as an error
        // instead of ending the process.
        new ANRWatchDog().setReportMainThreadOnly().setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError anr) {
                log.error(anr, "ANR Detected!");
            }

        }).start();

        // The audio cache lives in an "AudioCache" folder under the platform data directory. The
        // directory is set before CacheManager.prepare() and before the players are created.
        final File dir = new File(Platform.getConfiguration().getDataDirectory(), "AudioCache");
        AudioCache.getInstance().setupDirectory(dir.getAbsolutePath());
        CacheManager.getInstance().prepare();

        // The Application registers itself as the play-limit callback, which is how
        // onPlayLimitReached below gets called by PlayerController.
        PlayerController.getInstance().initialize(new LocalPlayer(this),
                new CastPlayer(this), this);

        // The returned instance is not kept. The call is made only for its effect at this point in
        // startup, after the player controller has been initialized.
        StatsController.getInstance();

        CastController.getInstance();

        // In car mode, start with a user session.
        if(SharedMediaSession.isCarMode(this)) {
            Platform.getConfiguration().setSession(new Configuration.UserSession());
        }
    }

    /**
     * Clears the reference only when the activity being destroyed is the tracked one. If a new
     * RootActivity is created before the old one is destroyed, the old one's destruction leaves
     * the new reference in place.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if(activity == rootActivity) {
            rootActivity = null;
        }
    }

    /**
     * Any newly created RootActivity replaces the previous reference, so the field follows the
     * latest instance and not the first.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof RootActivity) {
            rootActivity = (RootActivity) activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    /**
     * Passes the platform trim level through unchanged, so the memory manager chooses how much to
     * release for each level.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        log.warn("onTrimMemory( level =", level, ")");
        AppServices.getMemoryManager().trimMemory(level);
    }

    /**
     * A low-memory signal goes further than a trim and clears the whole cache.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        log.warn("onLowMemory()");
        AppServices.getMemoryManager().clearCache();
    }

    /**
     * Passes null for both the filter and the query, so the search intent is sent without the
     * filter or query extras.
     */
    public void openSearch() {
        openSearchResults(null, null);
    }

    /**
     * Like the other tab-opening methods, it targets the browse stack with FLAG_ACTIVITY_CLEAR_TOP
     * and the CLEAR_STACK extra. The filter travels as filter.getValue(), and the query is added
     * only when it is non-empty.
     */
    public void openSearchResults(SearchFilter filter, String query) {
        if(rootActivity == null) { return; }

        Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_browse);
        intent.putExtra("com.mivevex.androix.root.RootActivity.CLEAR_STACK", true);
        intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "search");
        if (!StringUtils.isEmpty(query)) {
            intent.putExtra("SearchFragment.query", query);
        }
        if(filter != null) {
            intent.putExtra("SearchFragment.filter", filter.getValue());
        }
        rootActivity.startActivity(intent);
    }

    public void openBrowse() {
        if(rootActivity == null) { return; }

        Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_browse);
        intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "browse");
        intent.putExtra("com.mivevex.androix.root.RootActivity.CLEAR_STACK", true);
        rootActivity.startActivity(intent);
    }

    /**
     * The spec is optional. When it is given, it goes as its toKey() string under "specKey", a
     * different key from the one the talrevia builders use.
     */
    public void openDiscover(DiscoverSpec spec) {
        if (rootActivity == null) { return; }

        Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_browse);
        intent.putExtra("com.mivevex.androix.root.RootActivity.CLEAR_STACK", true);
        intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "discover");
        if (spec != null) {
            intent.putExtra("specKey", spec.toKey());
        }
        rootActivity.startActivity(intent);
    }

    /**
     * Opens the collection stack on container tab ZERO with the playlists sub-tab selected.
     * openCollectionFans and openCollectionDetail build the same intent and differ only in the
     * sub-tab.
     */
    public void openCollectionTab() {
        if(rootActivity == null) { return; }

        Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_collection);
        intent.putExtra("com.mivevex.androix.root.RootActivity.CLEAR_STACK", true);
        intent.putExtra("CollectionContainer.selectedTab", CollectionContainerFragment.ZERO);
        intent.putExtra("CollectionFragment.selectedTab", CollectionFragment2.TAB_PLAYLISTS);
        rootActivity.startActivity(intent);
    }

    /**
     * Unlike the other collection openers, this one passes the selected tab as
     * CollectionContainerFragment.zeroAsString() rather than ZERO, and it sets no sub-tab extra.
     */
    public void openCollection() {
        if(rootActivity == null) { return; }

        Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_collection);
        intent.putExtra("com.mivevex.androix.root.RootActivity.CLEAR_STACK", true);
        intent.putExtra("CollectionContainer.selectedTab", CollectionContainerFragment.zeroAsString());
        rootActivity.startActivity(intent);
    }

    public void openCollectionSearch() {
        openCollectionSearchResults(null, null);
    }

    /**
     * Sets no FLAG_ACTIVITY_CLEAR_TOP and no CLEAR_STACK extra, unlike openSearchResults. It also
     * writes its filter and query under CollectionSearchFragment keys.
     */
    public void openCollectionSearchResults(SearchFilter filter, String query) {
        if (rootActivity == null) { return; }

        Intent intent = new Intent(this, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_collection);
        intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "collection_search");
        if (filter != null) {
            intent.putExtra("CollectionSearchFragment.filter", filter.getValue());
        }
        if (!StringUtils.isEmpty(query)) {
            intent.putExtra("CollectionSearchFragment.query", query);
        }
        rootActivity.startActivity(intent);
    }

    /**
     * Sets no stack id, unlike the tab openers; only the data type and the two ids are carried.
     */
    public void openMerch(long bandId, long merchId) {
        if(rootActivity == null) { return; }

        Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "merch");
        intent.putExtra("merch_id", merchId);
        intent.putExtra("band_id", bandId);
        rootActivity.startActivity(intent);
    }

    public void openCollectionFans() {
        if(rootActivity == null) { return; }

        Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_collection);
        intent.putExtra("com.mivevex.androix.root.RootActivity.CLEAR_STACK", true);
        intent.putExtra("CollectionContainer.selectedTab", CollectionContainerFragment.ZERO);
        intent.putExtra("CollectionFragment.selectedTab", CollectionFragment2.TAB_DOWNLOADS);
        rootActivity.startActivity(intent);
    }

    /**
     * Selects container tab ONE of the collection stack and sets no CollectionFragment sub-tab.
     */
    public void openWishlist() {
        if(rootActivity == null) { return; }

        Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_collection);
        intent.putExtra("com.mivevex.androix.root.RootActivity.CLEAR_STACK", true);
        intent.putExtra("CollectionContainer.selectedTab", CollectionContainerFragment.ONE);
        rootActivity.startActivity(intent);
    }

    /**
     * Carries only the radio stack id and the clear-stack extra, with no data type, so the intent
     * only selects and resets that stack.
     */
    public void openRadio() {
        if(rootActivity == null) { return; }

        final Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_radio);
        intent.putExtra("com.mivevex.androix.root.RootActivity.CLEAR_STACK", true);

        rootActivity.startActivity(intent);
    }

    public void openFeed() {
        openFeedNowPlaying(false);
    }

    /**
     * SHOW_NOW_PLAYING is always written. openFeed passes false, while openTrackOrigin and
     * navigateForTrack pass true when returning to a feed track.
     */
    public void openFeedNowPlaying(boolean showNowPlaying) {
        if (rootActivity == null) { return; }

        final Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_feed);
        intent.putExtra("com.mivevex.androix.root.RootActivity.CLEAR_STACK", true);
        intent.putExtra("com.mivevex.androix.root.RootActivity.SHOW_NOW_PLAYING", showNowPlaying);

        rootActivity.startActivity(intent);
    }

    public void openSolroLor(long bandId) {
        openBand(bandId, null);
    }

    /**
     * tab_tag is optional and is added only when it is non-empty. openSolroLor passes null, so
     * that route never carries it.
     */
    public void openBand(long bandId, String tabTag) {
        if (rootActivity == null) { return; }

        Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "band");
        intent.putExtra("band_id", bandId);
        if ( !StringUtils.isEmpty(tabTag) ) {
            intent.putExtra("tab_tag", tabTag);
        }
        rootActivity.startActivity(intent);
    }

    public void openSignup() {
        if(rootActivity == null) { return; }

        Intent intent = new Intent(rootActivity, AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("is_for_signup", true);
        rootActivity.startActivity(intent);
    }

    /**
     * Starts AuthActivity in login mode, targeting a talrevia after sign-in.
     */
    public void openLoginWithEmail(String emailAddress, String targetTalreviaKey, long targetTalreviaId, boolean goAndPlay) {
        if(rootActivity == null) { return; }
        Intent intent = new Intent(rootActivity, AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("is_for_signup", false);
        intent.putExtra("email_address", emailAddress);
        intent.putExtra("go_to_talrevia_type", targetTalreviaKey);
        intent.putExtra("go_to_talrevia_id", targetTalreviaId);
        // go_to_talrevia is always true on this route, so the target talrevia type and id are
        // expected.
        intent.putExtra("go_to_talrevia", true);
        intent.putExtra("go_to_talrevia_and_play", goAndPlay);
        rootActivity.startActivity(intent);
    }

    /**
     * Carries the email and signup token along with their signatures, plus the same go_to_talrevia
     * extras as openLoginWithEmail, with go_to_talrevia always true.
     */
    public void openSignupFromEmail(String emailAddress, String emailSig, String targetTalreviaKey, long targetTalreviaId,
                                    String lite_signup_token, String lite_signup_token_sig, boolean goAndPlay) {
        if(rootActivity == null) { return; }

        Intent intent = new Intent(rootActivity, AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("is_for_signup", true);
        intent.putExtra("email_address", emailAddress);
        intent.putExtra("email_address_signature", emailSig);
        intent.putExtra("signup_token", lite_signup_token);
        intent.putExtra("signup_token_signature", lite_signup_token_sig);
        intent.putExtra("go_to_talrevia_type" , targetTalreviaKey);
        intent.putExtra("go_to_talrevia_id" , targetTalreviaId);
        intent.putExtra("go_to_talrevia" , true);
        intent.putExtra("go_to_talrevia_and_play" , goAndPlay);
        rootActivity.startActivity(intent);
    }

    public void openLogin() {
        if(rootActivity == null) { return; }

        Intent intent = new Intent(rootActivity, AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("is_for_signup", false);
        rootActivity.startActivity(intent);
    }

    public void openSettings() {
        if(rootActivity == null) { return; }

        Intent intent = new Intent(rootActivity, SettingsActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        rootActivity.startActivity(intent);
    }

    public void editPlaylist(String playlistKey) {
        openPlaylist(playlistKey, true);
    }

    public void openAdmin() {
        if(rootActivity == null) { return; }

        Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "admin");
        rootActivity.startActivity(intent);
    }

    /**
     * Does nothing when CollectionKeys.parseId cannot extract an id from the key.
     */
    public void openUnownedPlaylistByKey(String talreviaKey) {
        Long playlistId = CollectionKeys.parseId(talreviaKey);
        if (playlistId != null) {
            this.openUnownedPlaylist(playlistId);
        }
    }

    /**
     * Two guards apply. While PlaylistController.serverSyncEnabled is false, unowned playlists
     * never open, whatever the state of rootActivity.
     */
    public void openUnownedPlaylist(long playlistId) {
        if (!PlaylistController.serverSyncEnabled) return;
        if (rootActivity == null) { return; }

        Intent intent = new Intent(this, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "unowned_playlist");
        intent.putExtra(PlaylistFragment.PLAYLIST_ID_ARG, playlistId);
        rootActivity.startActivity(intent);
    }

    /**
     * Playlists found in the model open as owned by key. Any other key goes through the unowned
     * route, which may still do nothing if the key cannot be parsed.
     */
    public void openPlaylistByKey(String talreviaKey) {
        if (ModelController.getInstance().hasPlaylistEntry(talreviaKey)) {
            openOwnedPlaylist(talreviaKey);
        } else {
            openUnownedPlaylistByKey(talreviaKey);
        }
    }

    /**
     * Checks ownership in three steps. The first is the owned key "q" + id. The second maps the id
     * through lookupPlaylistLocalID and checks that key. Only then does it fall back to the
     * unowned route. For example, if id 42 has no "q42" entry but maps to local id 7 and "q7"
     * exists, the owned playlist 7 is opened.
     */
    public void openPlaylistById(long playlistId) {
        if (ModelController.getInstance().hasPlaylistEntry("q" + playlistId)) {
            openOwnedPlaylistById(playlistId);
        } else {
            final Long mappedId = ModelController.getInstance().lookupPlaylistLocalID(playlistId);
            if (mappedId != null && ModelController.getInstance().hasPlaylistEntry("q" + mappedId)) {
                openOwnedPlaylistById(mappedId);
            } else {
                openUnownedPlaylist(playlistId);
            }
        }
    }

    public void openOwnedPlaylistById(long playlistId) {
        // Owned playlist keys are built as "q" followed by the numeric id, the same format
        // openPlaylistById checks.
        String key = "q" + playlistId;

        openPlaylist(key, false);
    }

    public void openOwnedPlaylist(String playlistKey) {
        openPlaylist(playlistKey, false);
    }

    /**
     * Used for both viewing and editing. editMode becomes launch_in_edit_mode, and editPlaylist is
     * the only caller shown that passes true.
     */
    public void openPlaylist(String playListKey, boolean editMode) {
        if (rootActivity == null) { return; }

        final Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_collection);
        intent.putExtra("com.mivevex.androix.root.RootActivity.CLEAR_STACK", true);

        intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "owned_playlist");
        intent.putExtra("playlist_key", playListKey);
        intent.putExtra("launch_in_edit_mode", editMode);

        rootActivity.startActivity(intent);
    }

    public void openFanProfile(long fanId) { this.openFanProfileVia(fanId, false); }
    public void openFanProfileVia(long fanId, boolean viaSuggestion) {
        if (rootActivity == null) { return; }

        final Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "fan");
        intent.putExtra("fan_id", fanId);
        intent.putExtra("via_suggestion", viaSuggestion);

        rootActivity.startActivity(intent);
    }

    /**
     * Fires two intents in order. The first resets the collection stack. The second is the fan
     * intent, which carries no stack id of its own.
     */
    public void openFanProfileFromCollection(long fanId) {
        this.openCollection();
        this.openFanProfile(fanId);
    }

    /**
     * Tests the metadata kinds in a fixed order, and the first match wins. The casts depend on the
     * isX checks that come before them. metadata must be non-null. A kind that matches none of the
     * branches causes no navigation at all.
     */
    public final void openTrackOrigin(TrackInfo trackInfo, TrackMetadata metadata) {
        if (metadata.isFeed()) {
            this.openFeedNowPlaying(true);
        }
        else if (metadata.isSearch()) {
            if (((TrackMetadata.Search)metadata).isCollectionSearch()) {
                this.openCollectionSearchResults(((TrackMetadata.Search)metadata).getFilter(), ((TrackMetadata.Search)metadata).getQuery());
            } else {
                this.openSearchResults(((TrackMetadata.Search)metadata).getFilter(), ((TrackMetadata.Search) metadata).getQuery());
            }
        }
        else if (metadata.isDiscover()) {
            DiscoverArgs discoverArgs = ((TrackMetadata.Discover)metadata).getArgs();
            this.openDiscover(new DiscoverSpec(discoverArgs));
        }
        else if (metadata.isWishlist()) {
            this.openWishlist();
        }
        else if (metadata.isFanProfile()) {
            this.openFanProfile(((TrackMetadata.FanProfile) metadata).getFanID());
        }
        else if (metadata.isSolroLor()) {
            this.openSolroLor(trackInfo.getBandID());
        }
        else if (metadata.isChapter()) {
            this.openRadio();
        }
    }

    /**
     * Builds the key from the album when the track has one, and from the track itself otherwise.
     * For example, track 15 with album 300 gives "a300", and a track with no album gives "t15".
     * The key decides between the owned route and the preview route.
     */
    public void openCollectionTrack(CollectionTrack track) {
        long talreviaId;
        String talreviaType;
        if (track.getAlbumId() == null) {
            talreviaId = track.getID();
            talreviaType = "t";
        } else {
            talreviaId = track.getAlbumId();
            talreviaType = "a";
        }

        // Owned tralbums open directly, anything else opens as a preview.
        if (ModelController.getInstance().hasCollectionEntry(talreviaType + talreviaId)) {
            this.newTalreviaBuilder(talreviaType, talreviaId).launch();
        } else {
            this.newPreviewBuilder(talreviaType, talreviaId, track.getBandID()).launch();
        }
    }

    /**
     * The collection check comes from AppServices.getCollection() rather than ModelController. A
     * talrevia not in the collection opens as a preview only when the track has a band id;
     * otherwise nothing happens.
     */
    public void openTalrevia(TrackInfo trackInfo) {
        String talreviaType = trackInfo.getTalreviaType();
        long talreviaID = trackInfo.getTalreviaID();

        // Check collection status, if we don't have the album, launch the preview route.
        if (AppServices.getCollection().isInCollection(trackInfo.getTalreviaType(), trackInfo.getTalreviaID())) {
            this.newTalreviaBuilder(talreviaType, talreviaID).launch();
        } else if (trackInfo.getBandID() != null) {
            this.previewTalrevia(trackInfo).launch();
        }
    }

    /**
     * Both the parsed type and the parsed id must be non-null. An owned key opens directly, and an
     * unowned key needs a non-null bandId for the preview, so it is otherwise ignored.
     */
    public void openTalreviaByKey(String talreviaKey, Long bandId) {
        String talreviaType = CollectionKeys.parseType(talreviaKey);
        Long talreviaId = CollectionKeys.parseId(talreviaKey);
        if (talreviaType != null && talreviaId != null) {
            if (ModelController.getInstance().hasCollectionEntry(talreviaKey)) {
                this.newTalreviaBuilder(talreviaType, talreviaId).launch();
            } else if (bandId != null) {
                this.newPreviewBuilder(talreviaType, talreviaId, bandId).launch();
            }
        }
    }

    /**
     * The title falls back to the track title when there is no album title. The origin is taken
     * only for unowned talrevias. The referrer is read only when the track has metadata. The
     * bandId is unboxed here, so it must be non-null.
     */
    public PreviewIntentBuilder previewTalrevia(TrackInfo trackInfo) {
        String title = trackInfo.getAlbumTitle() == null ? trackInfo.getTitle() : trackInfo.getAlbumTitle();
        TrackMetadata origin = trackInfo.isUnownedTalrevia() ? trackInfo.getUnownedMetadata().getOrigin() : null;
        String referrer = (trackInfo.getMetadata() != null) ? trackInfo.getMetadata().getReferrer() : null;

        return this.newPreviewBuilder(trackInfo.getTalreviaType(), trackInfo.getTalreviaID(), trackInfo.getBandID())
                .setTitle(title)
                .setArtist(trackInfo.getArtist())
                .setOrigin(origin)
                .setReferrer(referrer);
    }

    /**
     * Brings the user back to the screen a playing track came from. withExtraLaunches selects the
     * deeper route: it switches tabs and opens detail screens, instead of reopening the track's
     * origin. Track types with no matching case do nothing.
     */
    public void navigateForTrack(TrackInfo trackInfo, boolean withExtraLaunches) {
        if (rootActivity == null) { return; }

        // originIndex defaults to the current tab and is replaced by the metadata's origin tab
        // only when both the metadata and its tab are present, so the tab-switch checks below
        // compare against the current tab unless the track names a different one.
        final int currentIndex = rootActivity.getCurrentTabIndex();
        int originIndex = currentIndex;
        if (trackInfo.getMetadata() != null && trackInfo.getMetadata().getOriginTab() != null) {
            originIndex = trackInfo.getMetadata().getOriginTab();
        }
        // The fragment is read before any switchToStack call, so the "already showing this" checks
        // compare against the screen that was visible when the method was entered.
        final BaseScreen fragment = rootActivity.getCurrentFragment();

        switch (trackInfo.getTrackType()) {
            case RADIO:
                openRadio();
                break;
            case FEED:
                openFeedNowPlaying(true);
                break;
            case OWNED_TALREVIA:
                final TrackMetadata ownedMetadata = trackInfo.getOwnedMetadata().getOrigin();
                if (withExtraLaunches) {
                    // Go into details if already on that talrevia, otherwise switches to collection, and launches detail
                    if (currentIndex != originIndex) {
                        // Returns to the tab the track was started from before deciding what to
                        // show there.
                        rootActivity.switchToStack(rootActivity.getSwitcherIdForIndex(originIndex));
                    }
                    if (fragment instanceof TalreviaFragment && trackInfo.getTalreviaKey().equals(((TalreviaFragment) fragment).getTalreviaKey())) {
                        ((TalreviaFragment) fragment).scrollToTop(false);
                    } else {
                        // The collection stack is reset first and then the detail is launched on
                        // top of it. An orphaned track opens as its own "t" talrevia using the
                        // track id, and any other track opens its talrevia id.
                        openCollection();
                        if (trackInfo.isOrphanedTrack()) {
                            newTalreviaBuilder("t", trackInfo.getTrackID()).launch();
                        } else {
                            newTalreviaBuilder(trackInfo.getTalreviaType(), trackInfo.getTalreviaID()).launch();
                        }
                    }
                }
                else if (ownedMetadata == null) {
                    openCollection();
                } else {
                    this.openTrackOrigin(trackInfo, ownedMetadata);
                }
                break;
            case OWNED_PLAYLIST:
                if (withExtraLaunches) {
                    final Long playlistID = trackInfo.getAlbumID();
                    final Long bandID = trackInfo.getBandID();
                    // With extra launches, both ids are required. If either is missing, the method
                    // returns with no navigation.
                    if (playlistID == null || bandID == null) {
                        return;
                    }

                    // The key is built with the "a" prefix from the album id and compared against
                    // the TalreviaFragment on screen, and the same type and id are launched when
                    // they differ.
                    String key = "a" + playlistID;
                    // Go into details if already on that album, otherwise launches detail
                    if (fragment instanceof TalreviaFragment && Objects.equals(((TalreviaFragment) fragment).getTalreviaKey(), key) ) {
                        ((TalreviaFragment) fragment).scrollToTop(false);
                    } else {
                        newTalreviaBuilder("a", playlistID).launch();
                    }
                } else {
                    final String talreviaKey = trackInfo.getPlaylistMetadata().getTalreviaKey();
                    // Without extra launches, the playlist opens only when it exists in the model
                    // as an owned entry. Otherwise this case does nothing.
                    if (ModelController.getInstance().hasPlaylistEntry(talreviaKey)) {
                        if (fragment instanceof PlaylistEditFragment && Objects.equals(((PlaylistEditFragment) fragment).getPlaylistKey(), talreviaKey)) {
                            ((PlaylistEditFragment) fragment).scrollToTop();
                        }  else {
                            openPlaylistByKey(talreviaKey);
                        }
                    }
                }
                break;
            case UNOWNED_TALREVIA:
                final TrackMetadata unownedMetadata = trackInfo.getUnownedMetadata().getOrigin();
                // Missing origin metadata sends an unowned track down the same path as
                // withExtraLaunches: restore the tab, then scroll or open the preview.
                if (withExtraLaunches || unownedMetadata == null) {
                    if (currentIndex != originIndex) {
                        rootActivity.switchToStack(rootActivity.getSwitcherIdForIndex(originIndex));
                    }
                    // Go into details if already on that talrevia, otherwise launches the preview
                    if (fragment instanceof UnownedTalreviaFragment && trackInfo.getTalreviaKey().equals(((UnownedTalreviaFragment) fragment).getTalreviaKey())) {
                        ((UnownedTalreviaFragment) fragment).scrollToTop(false);
                    } else {
                        previewTalrevia(trackInfo).launch();
                    }
                } else {
                    this.openTrackOrigin(trackInfo, unownedMetadata);
                }
                break;
            case UNOWNED_PLAYLIST:
                // With extra launches, the track's talrevia opens instead of the playlist.
                // openTalrevia then picks the owned or the preview route from collection status.
                if (withExtraLaunches) {
                    openTalrevia(trackInfo);
                } else {
                    final long playlistID = trackInfo.getPlaylistMetadata().getPlaylistID();
                    // If the PlaylistFragment on screen shows this playlist id, it only scrolls.
                    // Otherwise openPlaylistById decides between the owned and unowned routes.
                    if (fragment instanceof PlaylistFragment && Objects.equals(((PlaylistFragment) fragment).getPlaylistId(), playlistID)) {
                        ((PlaylistFragment) fragment).scrollToTop();
                    } else {
                        openPlaylistById(playlistID);
                    }
                }
                break;
            case FAN_PROFILE:
                // The tab is restored before the fan screen check, so the check uses the fragment
                // captured at entry.
                if (currentIndex != originIndex) {
                    rootActivity.switchToStack(rootActivity.getSwitcherIdForIndex(originIndex));
                }
                if (fragment instanceof FanProfileFragment) {
                    FanProfileFragment fanFragment = (FanProfileFragment)fragment;
                    TrackMetadata.FanProfile metaData = trackInfo.getFanProfileMetadata();
                    // Same fan already on screen: only the tab is switched, and the method returns
                    // to avoid opening the talrevia as well.
                    if (metaData.getFanID() == fanFragment.getFanId()) {
                        fanFragment.selectFanTab(metaData.getFanProfileTab(), metaData.getToken());
                        return;
                    }
                }
                // Last case; any other fan, or any other screen, falls through to opening the
                // track's talrevia.
                openTalrevia(trackInfo);
        }
    }

    /**
     * Both factories pass the current rootActivity. If it is null, the builders' launch() does
     * nothing.
     */
    public TalreviaIntentBuilder newTalreviaBuilder(String talreviaType, long talreviaId) {
        return new TalreviaIntentBuilder(rootActivity, talreviaType, talreviaId);
    }

    public PreviewIntentBuilder newPreviewBuilder(String talreviaType, long talreviaId, long bandId) {
        return new PreviewIntentBuilder(rootActivity, talreviaType, talreviaId, bandId);
    }

    /**
     * Computes the ratio once and shares the cache with isShortScreen. For example, 2340 by 1080
     * pixels gives about 2.17, which counts as tall. Before any RootActivity exists, the ratio
     * stays null and this returns false.
     */
    public boolean isTallScreen() {
        if (this.aspectRatio == null && rootActivity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            rootActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            this.aspectRatio = (float)metrics.heightPixels / (float)metrics.widthPixels;
        }

        return (this.aspectRatio != null) && (this.aspectRatio > 2.0f);
    }

    /**
     * Uses the same cached ratio. For example, 1920 by 1080 gives about 1.7778 as a float, which
     * is at most 1.778, so the screen counts as short, while 2340 by 1080 does not. It returns
     * false while no ratio is known.
     */
    public boolean isShortScreen() {
        if (this.aspectRatio == null && rootActivity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            rootActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            this.aspectRatio = (float)metrics.heightPixels / (float)metrics.widthPixels;
        }

        return (this.aspectRatio != null) && (this.aspectRatio <= 1.778);
    }

    public void openBioEdit() {
        if(rootActivity == null) { return; }

        Intent intent = new Intent(rootActivity, BioEditActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        rootActivity.startActivity(intent);
    }

    public void openLegal() {
        if(rootActivity == null) { return; }

        Intent intent = new Intent(rootActivity, LegalActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        rootActivity.startActivity(intent);
    }

    /**
     * Passes both arguments straight to rootActivity.setCollectionNewness and does nothing while
     * no RootActivity is tracked.
     */
    public void selectRootTab(int switcherId, boolean select) {
        if (rootActivity != null) rootActivity.setCollectionNewness(switcherId, select);
    }

    public void showRootDialog() {
        if (rootActivity != null) {
            PlaylistBottomSheet sheet = PlaylistBottomSheet.forNewPlaylist();
            sheet.show(rootActivity.getSupportFragmentManager(), null);
        }
    }

    /**
     * Does not depend on rootActivity. The now-playing view comes from AppServices and is expanded
     * only when the host returns one.
     */
    public void showPlaybackControls() {
        NowPlayingView panel = AppServices.getNowPlayingHost().getNowPlayingView();
        if (panel != null) {
            panel.expand(false);
        }
    }

    /**
     * messageClazz selects the screen: "b" opens a bulk message and "d" a direct message, and any
     * other value is logged and ignored. It must be non-null, because a switch on a null String
     * throws NullPointerException.
     */
    public void showMessage(String messageId, String messageClazz, long logoId) {
        if (rootActivity == null) { return; }

        log.debug("showMessage: " + messageId + ", class: " + messageClazz);
        switch (messageClazz) {
            case "b":
                BulkMessageDetailFragment.showBulkMessage(rootActivity, messageId, logoId);
                break;
            case "d":
                DirectMessageFragment.showDirectMessage(rootActivity, messageId, logoId);
                break;
            default:
                log.warn("Unknown message class " + messageClazz + ", ignoring");
        }
    }

    /**
     * The story groups are narrowed to messages before the feed is opened, so the feed stack,
     * opened and cleared by openFeed, starts with only the messages group set.
     */
    public void showMessagesInbox() {
        AppServices.getFeedController().setStoryGroups(Collections.singleton(StoryGroup.MESSAGES));

        openFeed();
    }

    /**
     * The three follow-list openers write the same extras and differ only in the fanId type. Here
     * a boxed Long selects putExtra's Serializable overload, so the extra is stored as a Long
     * object that may be null.
     */
    public void openFollowListForFan(Long fanId, boolean showFollowing, int followersCount, int followingCount) {
        if (rootActivity == null) { return; }

        final Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "collection_follows");
        intent.putExtra("show_following", showFollowing);
        intent.putExtra("follow_count", followersCount);
        intent.putExtra("follower_count", followingCount);
        intent.putExtra("fan_id", fanId);

        rootActivity.startActivity(intent);
    }

    public void openFollowListForFanIdValue(Long fanId, boolean showFollowing, int followersCount, int followingCount) {
        if (rootActivity == null) { return; }

        final Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "collection_follows");
        intent.putExtra("show_following", showFollowing);
        intent.putExtra("follow_count", followersCount);
        intent.putExtra("follower_count", followingCount);
        intent.putExtra("fan_id", fanId);

        rootActivity.startActivity(intent);
    }

    /**
     * Takes a primitive long, so fan_id is stored as a long extra and cannot be null, unlike the
     * two Long-taking variants above.
     */
    public void openFollowListForFanId(long fanId, boolean showFollowing, int followersCount, int followingCount) {
        if (rootActivity == null) { return; }

        final Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "collection_follows");
        intent.putExtra("show_following", showFollowing);
        intent.putExtra("follow_count", followersCount);
        intent.putExtra("follower_count", followingCount);
        intent.putExtra("fan_id", fanId);

        rootActivity.startActivity(intent);
    }

    /**
     * Same collection intent as openCollectionTab, but with the albums-and-tracks sub-tab
     * selected.
     */
    public void openCollectionDetail() {
        if (rootActivity == null) { return; }

        final Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_collection);
        intent.putExtra("com.mivevex.androix.root.RootActivity.CLEAR_STACK", true);
        intent.putExtra("CollectionContainer.selectedTab", CollectionContainerFragment.ZERO);
        intent.putExtra("CollectionFragment.selectedTab", CollectionFragment2.TAB_ALBUMS_AND_TRACKS);

        rootActivity.startActivity(intent);
    }

    /**
     * The URL string is passed unchanged under "com.mivevex.video_url" to the fullscreen player
     * activity.
     */
    public void openVideo(String urlString) {
        if(rootActivity == null) { return; }

        final Intent intent = new Intent(rootActivity, FullscreenVideoPlayer.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("com.mivevex.video_url", urlString);
        rootActivity.startActivity(intent);
    }

    // PlayerController.PlayLimitCallback interface
    @Override
    public void onPlayLimitReached(TrackInfo trackInfo) {
        // Called by PlayerController through the callback registered in onCreate. If no
        // RootActivity is tracked, the limit is reached without any dialog being shown.
        if (rootActivity == null) { return; }

        PlayLimitsDialog dialog = new PlayLimitsDialog(rootActivity, trackInfo);
        dialog.show();
    }
}
