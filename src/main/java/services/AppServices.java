/*
 * Hands out the app's shared services. create() makes one instance of each in a fixed order and
 * keeps it in a field, and the static accessors, many of them aliases of one another, return those
 * fields or other classes' own singletons. The instance also observes the app's event channel,
 * into which create() forwards login and connection events. An AccountChangeEvent sets a flag that
 * the feed reads once, and a NewnessResponse fans out to the feed counts, the band cache, playlist
 * sync and, when it reports wishlist newness, the wishlist. The feed screen's pull-to-refresh
 * state and its pending story groups also pass through here.
 */
package services;

import android.view.View;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.discover.DiscoverController;
import com.mivevex.androix.discover.DiscoverFollowController;
import com.mivevex.androix.imager.Imager;
import com.mivevex.androix.nowplaying.NowPlayingView;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.androix.upload.UploadService;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.util.ViewUtils;
import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.sync.data.BootstrapResponse;
import com.mivevex.fanapp.sync.data.NewnessResponse;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.NamedObservable;

import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

import app.account.AccountChangeEvent;
import app.api.ApiClient;
import app.api.UserApi;
import app.api.collection.BandCache;
import app.playlist.PlaylistSyncController;
import app.auth.LoginController;
import app.band.BandFollowController;
import app.collection.AnalyticsTracker;
import app.collection.WishlistController;
import app.commerce.CheckoutState;
import app.commerce.ClientPreferences;
import app.commerce.CurrencyService;
import app.commerce.DownloadController;
import app.connectivity.ConnectionManager;
import app.fan.collect.CollectorService;
import app.feed.HomeController;
import app.feed.StoryStore;
import app.feed.events.RefreshEnabledEvent;
import app.messaging.MessageRepository;
import app.model.CollectedByModel;
import app.model.DataTypeRegistry;
import app.model.ServerInfo2;
import app.session.Account;
import app.session.subscriptions.SubscriptionsController;
import app.settings.FanSettings;
import app.startup.BootstrapController;
import app.state.FanState;
import app.support.LegalLinks;
import app.support.SupportController;
import app.talrevia.MerchPackageLoader;
import app.talrevia.TalreviaCache;
import fan.profile.FanFollowController;
import fan.profile.FanRepository;
import push.PushController;

/**
 * The app's service locator: hands out the one instance of each controller and helper, under the
 * names its callers know them by. FanApp creates them with initialize(appEvents); getInstance()
 * throws IllegalStateException until then. The feed container starts the app's background work
 * once through the instance's initialize().
 */
public final class AppServices implements Observer {

    /**
     * Volatile because getInstance() reads it without taking the lock that initialize(appEvents)
     * writes it under.
     */
    private static volatile AppServices instance;

    /** The feed's event channel: story changes, counts, visibility and pull-to-refresh state. */
    public final NamedObservable observable = FeedController.getInstance().observable;

    /**
     * The app's event channel (FanApp.logger): logins and logouts, newness answers and what
     * screens announce to each other. Connectivity, session and account observers all watch it.
     */
    public final NamedObservable changes;
    /**
     * sessionChanges and accountChanges are the very same object as changes, so an observer added
     * through any of the three gets every event sent on the channel.
     */
    public final NamedObservable sessionChanges;
    public final NamedObservable accountChanges;

    /** The device's connectivity changes. */
    public final NamedObservable networkObservable;

    /**
     * Each of these is assigned once, in create(), and nothing in this class reassigns it; the
     * static accessors read them without locking.
     */
    private ViewUtils viewUtils;
    private Imager imager;
    private FanSettings settings;
    private Account account;
    private SubscriptionsController subscriptions;
    private FanState fanState;
    private LegalLinks legalLinks;
    private UploadService uploads;
    private ServerInfo2 serverInfo;
    private ClientPreferences preferences;
    private CheckoutState checkoutState;
    private BandFollowController bandFollowController;
    private FanFollowController fanFollowController;
    private DiscoverFollowController discoverFollowController;
    private CollectedByModel collectedByModel;
    private FanRepository fanRepository;
    private StoryStore storyStore;
    private HomeController homeController;
    private MessageRepository messageRepository;
    private CollectorService collectorService;
    private DiscoverController discoverController;
    private WishlistController wishlistController;
    private AnalyticsTracker collectionTracker;
    private TalreviaCache talreviaCache;
    private MerchPackageLoader merchPackageLoader;
    private DataTypeRegistry dataTypeRegistry;
    private SupportController supportController;

    /**
     * All four are guarded by this instance's lock. refreshEnabled starts true, so pull-to-refresh
     * is allowed until the first setAppBarExpanded(false). accountChanged is raised by update()
     * and lowered by shouldShowDefaultFeed(true).
     */
    private boolean initialized;
    private boolean refreshEnabled = true;
    private boolean appBarCollapsed;
    private boolean accountChanged;

    /**
     * The network observable is fetched from the platform once, here, and kept for the life of the
     * instance.
     */
    private AppServices(NamedObservable appEvents) {
        changes = appEvents;
        sessionChanges = appEvents;
        accountChanges = appEvents;
        networkObservable = Platform.getNetwork().getObservable();
    }

    /**
     * Creates the app's services, once; later calls do nothing. appEvents is the app's event
     * channel, which also carries the login and newness events.
     */
    public static synchronized void initialize(NamedObservable appEvents) {
        // A repeated call returns without looking at its argument, so a different appEvents passed
        // later is ignored.
        if (instance != null) {
            return;
        }
        instance = new AppServices(appEvents);
        instance.create();
    }

    /**
     * @throws IllegalStateException before initialize(appEvents)
     */
    public static AppServices getInstance() {
        // Reads the volatile field once into a local, so the null check and the return see the
        // same value.
        AppServices services = instance;
        if (services == null) {
            throw new IllegalStateException("AppServices not initialized");
        }
        return services;
    }

    // Services are created in an order where each finds the ones it asks for already made.
    private void create() {
        // Re-sends login events and connection manager events on the app channel, so its
        // observers, this instance among them once the next line runs, receive them along with
        // everything else sent there.
        LoginController.loginObservable.addObserver((o, event) -> changes.notifyObservers(event));
        ConnectionManager.getInstance().getObservable().addObserver((o, event) -> changes.notifyObservers(event));
        // From here on update() is called for every event on the app channel.
        changes.addObserver(this);

        viewUtils = new ViewUtils();
        imager = new Imager();
        settings = new FanSettings();
        // Account and FanState are handed the app channel, and Account also takes the settings,
        // which is why FanSettings is created just before it.
        account = new Account(changes, settings);
        subscriptions = new SubscriptionsController();
        fanState = new FanState(changes);
        legalLinks = new LegalLinks();
        uploads = new UploadService();
        serverInfo = new ServerInfo2();
        preferences = new ClientPreferences();
        checkoutState = new CheckoutState();
        bandFollowController = new BandFollowController();
        fanFollowController = new FanFollowController();
        discoverFollowController = new DiscoverFollowController();
        collectedByModel = new CollectedByModel();
        fanRepository = new FanRepository();
        storyStore = new StoryStore();
        homeController = new HomeController();
        messageRepository = new MessageRepository();
        collectorService = new CollectorService();
        discoverController = new DiscoverController();
        wishlistController = new WishlistController();
        collectionTracker = new AnalyticsTracker();
        talreviaCache = new TalreviaCache();
        merchPackageLoader = new MerchPackageLoader();
        dataTypeRegistry = new DataTypeRegistry();
        supportController = new SupportController();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Starts the app's background work, once: the currency list (prices wait for it) and the
     * newness polling.
     */
    public synchronized void initialize() {
        // The flag is checked and set under the lock, so concurrent or repeated calls start the
        // background work only once.
        if (initialized) {
            return;
        }
        initialized = true;
        // Currency loading is started before the connection manager, which is what begins the
        // newness polling.
        CurrencyService.getInstance().loadCurrencies();
        ConnectionManager.getInstance().start();
    }

    @Override
    public void update(Observable o, Object event) {
        // The flag is set under the same lock that shouldShowDefaultFeed takes, so a reader on
        // another thread sees it.
        if (event instanceof AccountChangeEvent) {
            synchronized (this) {
                accountChanged = true;
            }
        }
        // Handles each answer in four steps: the feed's new counts, the band cache's collection
        // newness, a silent playlist update, and a wishlist sync only for a positive wishlist
        // newness. A count of 3 syncs; a count of 0 skips the sync.
        if (event instanceof NewnessResponse) {
            FeedController.getInstance().applyNewCounts(((NewnessResponse) event).getFeedNewCounts());
            BandCache.getInstance().onNewness(((NewnessResponse) event).getCollectionNewness());
            PlaylistSyncController.getInstance().requestUpdateSilently();
            if (((NewnessResponse) event).getWishlistNewness() > 0) {
                wishlistController.sync();
            }
        }
    }

    /** Hands a bootstrap answer to everything that keeps something from it. */
    public Promise<Boolean> storeBootstrap(BootstrapResponse bootstrap) {
        // Forwards to the BootstrapController singleton and returns its promise unchanged.
        return BootstrapController.getInstance().storeBootstrap(bootstrap);
    }

    // feed screen state

    /** Pull-to-refresh works only while the feed's app bar is fully expanded. */
    public void setAppBarExpanded(boolean expanded) {
        // The change is worked out under the lock, but observers are notified after it is
        // released, so their handlers do not run while holding this instance's lock. Starting from
        // true, calls with true, true and then false notify only once, on the false, with a
        // RefreshEnabledEvent(false).
        boolean changed;
        synchronized (this) {
            changed = refreshEnabled != expanded;
            refreshEnabled = expanded;
        }
        if (changed) {
            observable.notifyObservers(new RefreshEnabledEvent(expanded));
        }
    }

    public synchronized boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    /** Whether the feed's app bar is scrolled past the action bar. */
    public synchronized void setAppBarCollapsed(boolean collapsed) {
        appBarCollapsed = collapsed;
    }

    /** The story groups the feed should open on next, once; null for none. */
    public Collection<StoryGroup> getRequestedGroups() {
        // Locks on the feed controller itself, so reading the groups and clearing them happen as
        // one step for any code that also locks on it. A second call returns null until something
        // sets storyGroups again.
        FeedController feed = FeedController.getInstance();
        synchronized (feed) {
            Collection<StoryGroup> groups = feed.storyGroups;
            feed.storyGroups = null;
            return groups;
        }
    }

    /**
     * True once after the account changed, so the feed goes back to its first page; consume
     * clears it.
     */
    public synchronized boolean shouldShowDefaultFeed(boolean consume) {
        // A call with consume false only peeks and leaves the flag up. A call with consume true
        // returns true once, and later calls return false until the next AccountChangeEvent.
        boolean show = accountChanged;
        if (consume) {
            accountChanged = false;
        }
        return show;
    }

    public boolean isOnline() {
        // Asks the platform on every call; nothing is cached here.
        return Platform.getNetwork().isOnline();
    }

    /** Stops sending the app's events to listener. */
    public void unregister(Object listener) {
        // Only Observers can be on the channel, so any other object is ignored. The listener is
        // removed from changes, which is also sessionChanges and accountChanges, but not from the
        // feed observable or the network observable.
        if (listener instanceof Observer) {
            changes.deleteObserver((Observer) listener);
        }
    }

    /** The now playing panel of the root screen, or null while there is none. */
    public NowPlayingView getNowPlayingView() {
        // Returns null in three cases: there is no root activity, the activity has no view with
        // that id, or that view is not a NowPlayingView.
        RootActivity root = FanApp.getInstance().getRootActivity();
        View view = root != null ? root.findViewById(R.id.now_playing_view) : null;
        return view instanceof NowPlayingView ? (NowPlayingView) view : null;
    }

    public CheckoutState getCheckoutState() {
        return checkoutState;
    }

    // the app itself: connectivity, session and account channels, the now playing panel

    public static AppServices getConnectivity() {
        // These five accessors return the singleton itself; callers reach the channels and the now
        // playing panel through its instance members.
        return getInstance();
    }

    public static AppServices getSessionService() {
        return getInstance();
    }

    public static AppServices getAccountService() {
        return getInstance();
    }

    public static AppServices getNowPlayingHost() {
        return getInstance();
    }

    public static AppServices getNowPlayingManager() {
        return getInstance();
    }

    /** Sends the app's session events (login, logout) to observer. */
    public static void addSessionObserver(Observer observer) {
        // The observer goes on the shared app channel, so it receives every event sent there, not
        // only logins and logouts.
        getInstance().changes.addObserver(observer);
    }

    // view helpers, dialogs, formatting and navigation intents

    public static ViewUtils getViewUtils() {
        // Every ViewUtils accessor below returns this one object and, like all field-backed
        // accessors, throws IllegalStateException before initialize(appEvents).
        return getInstance().viewUtils;
    }

    public static ViewUtils viewUtils() {
        return getViewUtils();
    }

    public static ViewUtils getUiHelper() {
        return getViewUtils();
    }

    public static ViewUtils uiHelper() {
        return getViewUtils();
    }

    public static ViewUtils getUiController() {
        return getViewUtils();
    }

    public static ViewUtils getUi() {
        return getViewUtils();
    }

    public static ViewUtils ui() {
        return getViewUtils();
    }

    public static ViewUtils display() {
        return getViewUtils();
    }

    public static ViewUtils getDisplayHelper() {
        return getViewUtils();
    }

    public static ViewUtils getDisplayUtils() {
        return getViewUtils();
    }

    public static ViewUtils getViewHelper() {
        return getViewUtils();
    }

    public static ViewUtils getDimensions() {
        return getViewUtils();
    }

    public static ViewUtils getServices() {
        return getViewUtils();
    }

    public static ViewUtils dialogs() {
        return getViewUtils();
    }

    public static ViewUtils getDialogs() {
        return getViewUtils();
    }

    public static ViewUtils alerts() {
        return getViewUtils();
    }

    public static ViewUtils getAlertController() {
        return getViewUtils();
    }

    public static ViewUtils getAppUtils() {
        return getViewUtils();
    }

    public static ViewUtils getOfflineAlerts() {
        return getViewUtils();
    }

    public static ViewUtils getOfflineNotifier() {
        return getViewUtils();
    }

    public static ViewUtils getFormatter() {
        return getViewUtils();
    }

    public static ViewUtils getLinkHandler() {
        return getViewUtils();
    }

    public static SupportController getSupportController() {
        // Not one of the ViewUtils aliases around it: returns the SupportController created last
        // in create().
        return getInstance().supportController;
    }

    public static ViewUtils getActivityNotifier() {
        return getViewUtils();
    }

    public static ViewUtils getTalreviaIntentFactory() {
        return getViewUtils();
    }

    public static ViewUtils getNavigation() {
        return getViewUtils();
    }

    public static ViewUtils getNavigator() {
        return getViewUtils();
    }

    // images

    public static Imager getImager() {
        // The Imager aliases that follow all return this same object.
        return getInstance().imager;
    }

    public static Imager imager() {
        return getImager();
    }

    public static Imager getMemoryManager() {
        return getImager();
    }

    public static Imager getImageCache() {
        return getImager();
    }

    public static Imager getMemoryCache() {
        return getImager();
    }

    public static UploadService uploads() {
        // Returns the UploadService made in create().
        return getInstance().uploads;
    }

    // settings kept on the device, developer settings among them

    public static FanSettings getSettings() {
        // The FanSettings aliases below return this same object, the one that was also handed to
        // Account when it was constructed.
        return getInstance().settings;
    }

    public static FanSettings getDevSettings() {
        return getSettings();
    }

    public static FanSettings getStats() {
        return getSettings();
    }

    public static FanSettings getUserStore() {
        return getSettings();
    }

    public static FanSettings getSettingsController() {
        return getSettings();
    }

    /** The server's flags. */
    public static ServerInfo2 getConfig() {
        // Returns the ServerInfo2 made in create().
        return getInstance().serverInfo;
    }

    public static ClientPreferences getPreferences() {
        return getInstance().preferences;
    }

    // the signed-in fan

    public static Account getAccount() {
        // Every Account alias below returns this same object, the one created with the app channel
        // and the settings.
        return getInstance().account;
    }

    public static Account account() {
        return getAccount();
    }

    public static Account getSession() {
        return getAccount();
    }

    public static Account session() {
        return getAccount();
    }

    public static Account userSession() {
        return getAccount();
    }

    public static Account getCurrentUser() {
        return getAccount();
    }

    public static Account currentUser() {
        return getAccount();
    }

    public static Account getCurrentFan() {
        return getAccount();
    }

    public static Account getAppFan() {
        return getAccount();
    }

    public static Account getFanInfo() {
        return getAccount();
    }

    public static Account getUserInfo() {
        return getAccount();
    }

    public static Account getAccountSettings() {
        return getAccount();
    }

    /** The fan's own profile, which also saves it. */
    public static FanState getFanState() {
        // The FanState aliases return this object; note that settings() returns this FanState, not
        // the FanSettings that getSettings() returns.
        return getInstance().fanState;
    }

    public static FanState settings() {
        return getFanState();
    }

    public static FanState getBioService() {
        return getFanState();
    }

    public static SubscriptionsController getSubscriptions() {
        // All four subscription accessors, accounts() included, return this one controller.
        return getInstance().subscriptions;
    }

    public static SubscriptionsController subscriptions() {
        return getSubscriptions();
    }

    public static SubscriptionsController getSubscriptionController() {
        return getSubscriptions();
    }

    /** The band the fan runs, through the subscriptions' band service. */
    public static SubscriptionsController accounts() {
        return getSubscriptions();
    }

    public static SubscriptionsController getCurrentBandInfo() {
        return getSubscriptions();
    }

    public static LoginController getLoginController() {
        // Unlike the field-backed accessors, this and its aliases call LoginController's own
        // singleton without touching this class's instance, so they do not throw before
        // initialize(appEvents).
        return LoginController.getInstance();
    }

    public static LoginController getAuthController() {
        return getLoginController();
    }

    public static LoginController signupController() {
        return getLoginController();
    }

    public static LoginController getLoginFlow() {
        return getLoginController();
    }

    public static UserApi getUserService() {
        // Also bypasses this class's instance and returns UserApi's own singleton.
        return UserApi.getInstance();
    }

    public static PushController getPushController() {
        // Returns PushController's own singleton without touching this class's instance.
        return PushController.getInstance();
    }

    public static LegalLinks legalLinks() {
        return getInstance().legalLinks;
    }

    public static LegalLinks getSupport() {
        return legalLinks();
    }

    public static ApiClient getRedeemController() {
        // The same ApiClient singleton that getBandApi() returns.
        return ApiClient.getInstance();
    }

    // follows

    public static BandFollowController getBandFollowController() {
        // The six band follow aliases below return this same controller.
        return getInstance().bandFollowController;
    }

    public static BandFollowController bandFollowController() {
        return getBandFollowController();
    }

    public static BandFollowController getFollowManager() {
        return getBandFollowController();
    }

    public static BandFollowController getFollowPrefs() {
        return getBandFollowController();
    }

    public static BandFollowController getBandService() {
        return getBandFollowController();
    }

    public static BandFollowController getBandRegistry() {
        return getBandFollowController();
    }

    public static BandFollowController follows() {
        return getBandFollowController();
    }

    public static FanFollowController getFanFollowController() {
        // Returns the FanFollowController made in create(), shared with fanFollowController().
        return getInstance().fanFollowController;
    }

    public static FanFollowController fanFollowController() {
        return getFanFollowController();
    }

    /** Follows discover listings; a discover spec is its own followable. */
    public static DiscoverFollowController getFollowController() {
        // Returns the DiscoverFollowController made in create().
        return getInstance().discoverFollowController;
    }

    // fans and bands

    public static FanRepository fanRepository() {
        // fans() and getFanService() return this same repository.
        return getInstance().fanRepository;
    }

    public static FanRepository fans() {
        return fanRepository();
    }

    public static FanRepository getFanService() {
        return fanRepository();
    }

    public static CollectedByModel collectedByModel() {
        return getInstance().collectedByModel;
    }

    /**
     * Returns the same ApiClient singleton as getRedeemController().
     */
    public static ApiClient getBandApi() {
        return ApiClient.getInstance();
    }

    // feed, stories and messages

    public static FeedController getFeedController() {
        // The same FeedController whose observable this class exposes as its observable field.
        return FeedController.getInstance();
    }

    public static StoryStore getStoryStore() {
        // stories() and getStoryController() return this same store.
        return getInstance().storyStore;
    }

    public static StoryStore stories() {
        return getStoryStore();
    }

    public static StoryStore getStoryController() {
        return getStoryStore();
    }

    public static HomeController getHomeController() {
        // Returns the HomeController made in create().
        return getInstance().homeController;
    }

    public static MessageRepository getMessageRepository() {
        // The five message accessors below all return this one repository, comments and inbox
        // included.
        return getInstance().messageRepository;
    }

    public static MessageRepository getMessaging() {
        return getMessageRepository();
    }

    public static MessageRepository messages() {
        return getMessageRepository();
    }

    public static MessageRepository getMessageTracker() {
        return getMessageRepository();
    }

    public static MessageRepository getInboxController() {
        return getMessageRepository();
    }

    public static MessageRepository getCommentController() {
        return getMessageRepository();
    }

    public static CollectorService getCollectorService() {
        // collectors() returns this same service.
        return getInstance().collectorService;
    }

    public static CollectorService collectors() {
        return getCollectorService();
    }

    // discover

    public static DiscoverController getDiscoverController() {
        // The four discover aliases below return this same controller.
        return getInstance().discoverController;
    }

    public static DiscoverController discoverController() {
        return getDiscoverController();
    }

    public static DiscoverController discover() {
        return getDiscoverController();
    }

    public static DiscoverController getDiscoverData() {
        return getDiscoverController();
    }

    public static DiscoverController getGenreController() {
        return getDiscoverController();
    }

    // the collection and wishlist

    public static ModelController getDataStore() {
        // Both collection data accessors return the ModelController singleton, not an object held
        // here.
        return ModelController.getInstance();
    }

    public static ModelController getCollectionApi() {
        return ModelController.getInstance();
    }

    /** Whether items are in the fan's collection. */
    public static AnalyticsTracker getAnalyticsTracker() {
        // The collection, purchase and download accessors below all return this one tracker.
        return getInstance().collectionTracker;
    }

    public static AnalyticsTracker getCollection() {
        return getAnalyticsTracker();
    }

    public static AnalyticsTracker getPurchases() {
        return getAnalyticsTracker();
    }

    public static AnalyticsTracker getDownloadManager() {
        return getAnalyticsTracker();
    }

    public static WishlistController getWishlistController() {
        // getWishlist() and getWishlistService() return the same controller that update() syncs on
        // wishlist newness.
        return getInstance().wishlistController;
    }

    public static WishlistController getWishlist() {
        return getWishlistController();
    }

    public static WishlistController getWishlistService() {
        return getWishlistController();
    }

    // items, merch and buying

    public static TalreviaCache getTalreviaApi() {
        // The two aliases below return this same cache.
        return getInstance().talreviaCache;
    }

    public static TalreviaCache getTalreviaController() {
        return getTalreviaApi();
    }

    public static TalreviaCache getTalreviaService() {
        return getTalreviaApi();
    }

    public static MerchPackageLoader getMerchPackageLoader() {
        // getPackageDetailsController() returns this same loader.
        return getInstance().merchPackageLoader;
    }

    public static MerchPackageLoader getPackageDetailsController() {
        return getMerchPackageLoader();
    }

    public static CurrencyService getCurrencyService() {
        // The same CurrencyService that initialize() asks to load the currency list.
        return CurrencyService.getInstance();
    }

    public static DownloadController getDownloadController() {
        // Returns DownloadController's own singleton; nothing is held here for it.
        return DownloadController.getInstance();
    }

    // start-up and routing

    public static BootstrapController getBootstrapController() {
        // The same BootstrapController that storeBootstrap() forwards to.
        return BootstrapController.getInstance();
    }

    public static DataTypeRegistry getDataTypeRegistry() {
        // Returns the DataTypeRegistry made in create().
        return getInstance().dataTypeRegistry;
    }
}
