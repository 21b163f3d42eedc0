/*
 * Hosts the app's tabbed root screen. It maps bottom-switcher ids to tab fragment classes and
 * hands that map to a RootFragmentStack, which keeps one fragment stack per tab. Intents, switcher
 * clicks, back presses and event-bus signals are turned into stack switches, pushes and pops on
 * that stack. handleIntent tries search actions, then links and notifications, then looks up a
 * fragment class and an action type in the DataTypeRegistry. The chosen tab id is cleaned by
 * validateTabId, stored through UserSession and in instance state, and read back by onCreate to
 * pick the starting tab.
 */
package com.mivevex.androix.root;

import addtoplaylist.PlaylistEditFragment;

import app.collection.CollectionContainerFragment;

import app.feed.FeedContainerFragment;

import app.model.DataTypeRegistry;

import app.navigation.AppGlobals;

import app.navigation.NavigationHost;

import app.startup.LinkNavigator;

import app.startup.RootFragmentStack;

import app.startup.TextCallback;

import app.ui.ActionListener;

import app.ui.BaseActivity;

import app.ui.BaseScreen;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.collection.view.SwitcherButton;
import com.mivevex.androix.controller.FollowController;
import com.mivevex.androix.discover.DiscoverFragment;
import com.mivevex.androix.nowplaying.NowPlayingSwitcherButton;
import com.mivevex.androix.nowplaying.NowPlayingView;
import com.mivevex.androix.player.MediaSessionCallback;
import com.mivevex.androix.shared.EnvironmentLabelLayout;
import com.mivevex.androix.shared.SwitcherItem;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import radio.RadioController;

import whatsnew.WhatsNewDialog;

import app.connectivity.ConnectionManager;

import app.session.UserSession;

import whatsnew.WhatsNewPopup;

import services.AppServices;

import radio.RadioFragment;

import app.events.EventBus;
import app.events.ItemHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Passed to RootFragmentStack in onCreate; the overridden fragment callbacks below are how stack
 * operations reach this activity. It is registered with EventBus and as a follow observer only
 * between onResume and onPause.
 */
public class RootActivity extends BaseActivity implements NavigationHost, ItemHolder
{
    public static final BCLog LOG3 = BCLog.uiLog;

    public Map<Integer, Class<? extends AppGlobals>> switcherClasses;   // map switcherId to corresponding fragment type
    /**
     * Read in handleIntent: fragmentClasses maps a data type string to the fragment class to
     * build, and dataTypes maps it to an action type, "push" or "base".
     */
    public DataTypeRegistry routeRegistry;
    /**
     * Filled lazily by the getSupportFragmentManager override; getCurrentFragment and
     * getFragmentAt read this field directly.
     */
    public FragmentManager fragmentManager;
    /**
     * Owns the per-tab fragment stacks. It is created in onCreate from switcherClasses, so every
     * stack method here needs onCreate to have run first.
     */
    public RootFragmentStack stackManager;
    public ViewGroup windowContainer;
    public EnvironmentLabelLayout homeSwitcher;

    public View feedSwitcher;
    public SwitcherButton collectionSwitcher;
    /**
     * Overlay dot moved by showLookAtMeDot; lookAtMeAnimator holds its first-phase animator so a
     * newer follow can cancel it, and is set to null once the last phase is queued.
     */
    public View lookAtMeDot;
    public ViewPropertyAnimator lookAtMeAnimator;
    public ImageView lookAtMeDotInner;
    /**
     * Private "RootActivity" prefs holding stack_resume_app_version, written on each stack switch
     * and read in onCreate to decide whether to restore the last tab.
     */
    public SharedPreferences preferences;

    /**
     * Holds four tab entries keyed by switcher view id. The same four ids appear in validateTabId,
     * getSwitcherIdForIndex and getTabIndexForSwitcherId, so adding a tab means changing all of
     * them together.
     */
    public Map<Integer, Class<? extends AppGlobals>> buildSwitcherClasses()
    {
        Map<Integer, Class<? extends AppGlobals>> map = new HashMap<>(5);
        map.put(R.id.switcher_feed, FeedContainerFragment.class);
        map.put(R.id.switcher_collection, CollectionContainerFragment.class);
        map.put(R.id.switcher_browse, DiscoverFragment.class);
        map.put(R.id.switcher_radio, RadioFragment.class);

        return map;
    }

    /**
     * Pops the given tab back to its base fragment; the switcher listener calls it when the
     * current tab's button is clicked again.
     */
    public void resetTab(int switcherItemId)
    {
        stackManager.popToBase(switcherItemId);
    }

    @Override
    public void onEvent(EventBus event)
    {
        // Only when tryAcquire grants the back_button key does this run the stack-level back step,
        // skipping the player, playlist-edit and screen checks of onBackPressed, and it never
        // finishes the activity.
        if (event.tryAcquire("back_button", 5000))
        {
            stackManager.handleBackPressed();
        }
    }

    /**
     * Pops the tab to its base and passes the extras to that base screen through onRestoreState;
     * with null extras or a base that is not a BaseScreen it only pops.
     */
    public void deliverExtras(int switcherItemId, Bundle extras)
    {
        AppGlobals fragment = stackManager.popToBase(switcherItemId);

        if (extras != null && fragment instanceof BaseScreen)
        {
            ((BaseScreen) fragment).onRestoreState(extras);
        }
    }

    public BaseScreen getCurrentFragment()
    {
        // The top of the back stack is the last entry; with an empty back stack the index is -1
        // and getFragmentAt returns null.
        int index = fragmentManager.getBackStackEntryCount() - 1;
        return getFragmentAt(index);
    }

    public int getCurrentStackId()
    {
        return stackManager.getTopStackId();
    }

    @Override
    public void onFragmentChanged(AppGlobals fragment)
    {
        // Fragments that are not BaseScreens leave the switcher visibility unchanged.
        if (!(fragment instanceof BaseScreen))
        {
            return;
        }

        BaseScreen bcFragment = (BaseScreen) fragment;
        boolean homeEnabled = bcFragment.isHomeEnabled();
        // Mapping is inverted: isHomeEnabled true gives GONE, so the bottom switcher is hidden on
        // such screens and shown on all others.
        int visibility = homeEnabled ? View.GONE : View.VISIBLE;
        homeSwitcher.setVisibility(visibility);
    }

    /**
     * Tab index of the top stack, 0 to 3; an unknown id falls back to 0 through
     * getTabIndexForSwitcherId.
     */
    public int getCurrentTabIndex()
    {
        return getTabIndexForSwitcherId(stackManager.getTopStackId());
    }

    public final BaseScreen getFragmentAt(int index)
    {
        // Accepts 0 to count-1; e.g. with 3 entries, index 2 is the top and both 3 and -1 give
        // null.
        boolean validIndex = (index >= 0) && (index <= (fragmentManager.getBackStackEntryCount() - 1));
        if (!validIndex)
            return null;

        FragmentManager.BackStackEntry backStackEntryAt = fragmentManager.getBackStackEntryAt(index);

        // The back stack entry name is used as the fragment tag, so each pushed fragment must be
        // tagged with its entry name and must be a BaseScreen.
        return (BaseScreen) getSupportFragmentManager().findFragmentByTag(backStackEntryAt.getName());
    }

    /**
     * Reverse of getTabIndexForSwitcherId for 0 to 3; any other index gives -1, which
     * validateTabId passes through unchanged.
     */
    public int getSwitcherIdForIndex(int index)
    {
        switch (index)
        {
            case 0:
                return R.id.switcher_feed;

            // Index order here differs from the insertion order in buildSwitcherClasses: browse is
            // 1 and collection is 2.
            case 1:
                return R.id.switcher_browse;
            case 2:
                return R.id.switcher_collection;

            case 3:
                return R.id.switcher_radio;

            default:
                return -1;
        }
    }

    /**
     * Reselecting a fragment has no effect in this activity.
     */
    @Override
    public void onFragmentReselected(AppGlobals fragment)
    {
    }

    public void hideSwitcher()
    {
        homeSwitcher.setVisibility(View.GONE);
    }

    /**
     * The bottom switcher is hidden while a playlist is being edited, so edits end on the same tab.
     */
    public void onPlaylistEditStarted()
    {
        hideSwitcher();
    }

    public void onPlaylistEditEnded()
    {
        showSwitcher();
    }

    @Override
    public void update(Observable observable, Object o)
    {
        // Called by FollowController.followControllers while resumed. Only a FollowOrigin named
        // "discover" that is now following and has a view starts the dot; every other notification
        // stops after super handles it.
        super.update(observable, o);
        if (o instanceof FollowController.FollowOrigin)
        {

            final FollowController.FollowOrigin origin = (FollowController.FollowOrigin) o;
            if (!origin.getName().equals("discover"))
            {
                return;
            }

            if (!origin.isFollowing() || !origin.hasView())
            {
                return;
            }

            final int color = origin.getBackgroundColor();
            final int originX = origin.getOriginX();
            final int originY = origin.getOriginY();
            final int width = origin.getWidth();
            final int height = origin.getHeight();

            // showLookAtMeDot changes views, so off the main thread the call is posted to a
            // main-looper Handler, using the values captured in finals above.
            if (Looper.getMainLooper().equals(Looper.myLooper()))
            {
                // The dot starts a third of the way across and halfway down the origin view; e.g.
                // originX 100, width 90, originY 400, height 60 give centre (130, 430).
                showLookAtMeDot(color, originX + width / 3, originY + height / 2);
            }
            else
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    public void run()
                    {
                        showLookAtMeDot(color, originX + width / 3, originY + height / 2);
                    }
                });
            }
        }
    }

    /**
     * Unknown ids, including -1, map to tab 0, the feed tab.
     */
    public final int getTabIndexForSwitcherId(int switcherId)
    {
        int tabIndex;
        switch (switcherId)
        {
            case R.id.switcher_feed:
                tabIndex = 0;
                break;
            case R.id.switcher_browse:
                tabIndex = 1;
                break;
            case R.id.switcher_collection:
                tabIndex = 2;
                break;
            case R.id.switcher_radio:
                tabIndex = 3;
                break;
            default:
                tabIndex = 0;
                break;
        }
        return tabIndex;
    }

    /**
     * Builds the fragment by reflection, so fragmentType needs a public no-arg constructor; the
     * reflective exceptions go up to handleIntent, which logs them. With switcherId -1 the
     * fragment is pushed onto whatever stack is current.
     */
    public final void pushFragment(Class<? extends AppGlobals> fragmentType, int switcherId, Bundle extras)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
    {
        // instantiate te thing, do the things, switch the switch
        Constructor<? extends AppGlobals> constructor = fragmentType.getConstructor();

        AppGlobals fragment = constructor.newInstance();
        fragment.setArguments(extras);

        if (switcherId != -1 && getCurrentStackId() != switcherId)
        {
            switchToStack(switcherId);
            // Switching and then flushing pending transactions makes getFragmentForStack below see
            // the target tab's front fragment rather than a transaction still queued.
            getSupportFragmentManager().executePendingTransactions();
        }

        if (switcherId != -1)
        {
            AppGlobals frontFragment = stackManager.getFragmentForStack(switcherId);

            // if we already have a compatible fragment add its state (if it's a BaseScreen) and bail
            if (fragment.isSameAs(frontFragment))
            {
                if (frontFragment instanceof BaseScreen)
                {
                    ((BaseScreen) frontFragment).onRestoreState(extras);
                }
                LOG3.debug("Front fragment for stack", switcherId, ":", frontFragment, "is the same as what we'd be pushing, no need to push.");
                return;
            }
        }

        try
        {
            stackManager.pushFragment(fragment);
        }
        catch (Exception e)
        {
            // Extras are written to the error log key by key before the same exception is rethrown
            // unchanged.
            LOG3.error("Crashing due to null fragment.");
            if (extras != null)
            {
                LOG3.error("intent extras were:");
                for (String key : extras.keySet())
                {
                    LOG3.error("    key: ", key, ", value: ", extras.get(key));
                }
            }
            throw e;
        }
    }

    /**
     * The search and play-from-search checks do not return, but only ACTION_VIEW intents get past
     * the action check below to links, notifications and registry routing.
     */
    public final void handleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);
            BaseScreen current = getCurrentFragment();

            // A current screen that implements TextCallback receives the query directly.
            // Otherwise, online goes to full search results, offline goes to collection search if
            // logged in, and if not logged in the login flow starts.
            if (!(current instanceof TextCallback))
            {
                if (Platform.getNetwork().isOnline())
                {
                    FanApp.getInstance().openSearchResults(null, query);
                }
                else
                {
                    if (Login.getInstance().isLoggedIn())
                    {
                        FanApp.getInstance().openCollectionSearchResults(null, query);
                    }
                    else
                    {
                        AppServices.getLoginFlow().requireLogin(null, null);
                    }
                }
            }
            else
            {
                TextCallback callReceiver = (TextCallback) current;
                callReceiver.onResult(query);
            }
        }

        if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Play-from-search is handed to a new MediaSessionCallback together with all intent
            // extras.
            new MediaSessionCallback().onPlayFromSearch(query, intent.getExtras());
        }

        if (!Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            return;
        }

        // process to see if this intent contains a url that we know how to handle
        boolean fromUrl = LinkNavigator.handleUri(this, intent);

        if (fromUrl)
        {
            // uri was processed by application via a legit web URL
            return;
        }

        boolean fromPushNotification = LinkNavigator.handleNotification(this, intent);

        if (fromPushNotification)
        {
            // notification was processed by application
            return;
        }

        // A referrer extra is tracked only for intents that neither a link nor a notification
        // handled.
        if (intent.hasExtra("referrer_from"))
        {
            startTrackingReferrer(intent.getStringExtra("referrer_from"));
        }

        // Routing extras: the data type selects class and action, the stack id picks the tab (-1
        // when absent), and the CLEAR_STACK flag, held as pushExact, asks for that tab to be
        // popped to its base.
        String dataType = intent.getStringExtra(DataTypeRegistry.DATA_TYPE_KEY);
        int stackId = intent.getIntExtra("RootActivityStackID", -1);
        boolean pushExact = intent.getBooleanExtra("com.mivevex.androix.root.RootActivity.CLEAR_STACK", false);

        Class<? extends AppGlobals> fragmentType = routeRegistry.fragmentClasses.get(dataType);
        String actionType = routeRegistry.dataTypes.get(dataType);

        // With a missing or unknown data type only the stack id counts. On the current tab the
        // extras go to the popped base screen; on another tab they go to the selected front
        // screen, and the tab is popped to base only when the clear flag is set.
        if (fragmentType == null || actionType == null)
        {
            if (stackId != -1)
            {
                final boolean sameStackSelected = getCurrentStackId() == stackId;
                if (sameStackSelected)
                {
                    deliverExtras(stackId, intent.getExtras());
                }
                else
                {
                    switchToStackWithExtras(stackId, intent.getExtras());
                    if (pushExact)
                    {
                        deliverExtras(stackId, intent.getExtras());
                    }
                }
            }

            return;
        }

        try
        {
            switch (actionType)
            {
                // With a stack id and the clear flag, the tab is selected and popped to base
                // first. pushFragment then adds the new screen, or only updates the front one when
                // isSameAs matches.
                case "push":
                    if (stackId != -1 && pushExact)
                    {
                        boolean fragmentAlreadyInStack = getCurrentStackId() == stackId;
                        if (!fragmentAlreadyInStack)
                        {
                            switchToStack(stackId);
                        }
                        deliverExtras(stackId, intent.getExtras());
                    }

                    pushFragment(fragmentType, stackId, intent.getExtras());
                    break;

                // No fragment is built here: the target tab is selected and its base screen
                // receives the extras after popping. Without a stack id nothing happens.
                case "base":
                    if (stackId == -1)
                    {
                        break;
                    }

                    boolean isCurrentStack = getCurrentStackId() == stackId;
                    if (!isCurrentStack)
                    {
                        switchToStack(stackId);
                        if (pushExact)
                        {
                            deliverExtras(stackId, intent.getExtras());
                        }
                    }
                    deliverExtras(stackId, intent.getExtras());

                    break;

                default:
                    // Any other action type only logs a warning and changes nothing.
                    LOG3.warn("Unhandled ActionType:", actionType, "for BCFragment Class:", fragmentType.getName());
            }
        }
        catch (Exception e)
        {
            // Reflection failures from pushFragment are logged and dropped, so a bad route leaves
            // the current screen in place; any other exception is wrapped in a RuntimeException
            // and rethrown.
            if (!(e instanceof ReflectiveOperationException))
            {
                throw new RuntimeException(e);
            }

            LOG3.error(e, "RootActivity.onNewIntent couldn't make fragment ", dataType);
        }
    }

    public void switchToStack(int switcherId)
    {
        switchToStackWithExtras(switcherId, null);
    }

    /**
     * Every tab change goes through here, including switcher clicks and onCreate. The id is
     * cleaned, the resume version and tab index are saved, and then the stack manager selects the
     * tab.
     */
    public void switchToStackWithExtras(int switcherId, Bundle extras)
    {
        // sanitize the ID
        switcherId = validateTabId(switcherId);

        // keep track of This App Version that we last resumed on which tab so we can reset the user if necessary on
        // the next update
        preferences.edit().putString("stack_resume_app_version", "3.2.2").apply();

        // The cleaned id is stored as an index from 0 to 3, which onCreate turns back into an id
        // with getSwitcherIdForIndex; -1 is stored as 0.
        UserSession.saveTab(getTabIndexForSwitcherId(switcherId));

        // selectStack returns the tab's front fragment, and that fragment receives any extras.
        AppGlobals fragment = stackManager.selectStack(switcherId);

        // now include extras for our target fragment
        if (extras != null && fragment instanceof BaseScreen)
        {
            ((BaseScreen) fragment).onRestoreState(extras);
        }
    }

    /**
     * The four tab ids and -1 pass unchanged; any other id becomes the feed id, e.g. a stale id
     * from saved state opens the feed tab.
     */
    public final int validateTabId(int switcherId)
    {
        switch (switcherId)
        {
            case R.id.switcher_feed:
            case R.id.switcher_collection:
            case R.id.switcher_browse:
            case R.id.switcher_radio:
            case -1:
                break;
            default:
                switcherId = R.id.switcher_feed;
        }
        return switcherId;
    }

    /**
     * Marks the collection switcher button as new or not, when the given stack is the collection stack.
     */
    public void setCollectionNewness(int stackId, boolean isNew)
    {
        if (stackId == R.id.switcher_collection && collectionSwitcher != null)
        {
            collectionSwitcher.setNewness(isNew);
        }
    }

    public void showSwitcher()
    {
        homeSwitcher.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFragmentAdded(AppGlobals fragment)
    {
        stackManager.removeFromStack(fragment);
    }

    /**
     * super is not called on purpose. Back collapses an open player, then leaves playlist
     * editing, then lets the front screen handle it, then pops the stack, and only exits
     * when nothing could be popped.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed()
    {
        LOG3.warn();
        // The player view comes from the now-playing manager and may be null, in which case this
        // first step is skipped.
        final NowPlayingView persistentPlayer = AppServices.getNowPlayingManager().getNowPlayingView();
        if (persistentPlayer != null && persistentPlayer.isShown() && persistentPlayer.isExpanded())
        {
            persistentPlayer.setExpanded(false);
            return;
        }

        BaseScreen currentScreen = getCurrentFragment();

        if (currentScreen instanceof PlaylistEditFragment)
        {
            PlaylistEditFragment pef = (PlaylistEditFragment) currentScreen;
            // Back while editing leaves edit mode, asking first when there are unsaved changes.
            if (pef.editMode)
            {
                pef.confirmCancelEdit();
                return;
            }
        }

        if (currentScreen != null && currentScreen.onBackPressed())
        {
            return;
        }

        boolean handled = stackManager.handleBackPressed();

        // exhausted all options but couldn't find any fragment to pop. for fanapp, default to exit.
        if (!handled)
        {
            finish();
        }
    }

    /**
     * Sets up views, prefs and the stack manager before any tab switch, because switchToStack
     * needs stackManager and preferences. The starting tab comes from a routed intent, an explicit
     * stack id extra, saved state, or finally the last saved tab index, in that order.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LOG3.warn();
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        preferences = getSharedPreferences("RootActivity", MODE_PRIVATE);

        setContentView(R.layout.root_activity);

        this.lookAtMeDot = findViewById(R.id.look_at_me_dot);
        this.lookAtMeDotInner = findViewById(R.id.look_at_me_dot_inner);


        this.feedSwitcher = findViewById(R.id.switcher_feed);
        this.collectionSwitcher = findViewById(R.id.switcher_collection);
        this.homeSwitcher = findViewById(R.id.home_switcher);

        // switcherListener is a field initialiser, so it already exists when onCreate runs.
        homeSwitcher.setListener(switcherListener);

        windowContainer = findViewById(R.id.window_container);

        // configure the layout transition stuff.
        LayoutTransition transition = windowContainer.getLayoutTransition();
        if (transition != null)
        {
            // Inside the window container only size changes are animated; views that appear or
            // disappear switch without animation.
            transition.enableTransitionType(LayoutTransition.CHANGING);
            transition.disableTransitionType(LayoutTransition.DISAPPEARING);
            transition.disableTransitionType(LayoutTransition.APPEARING);
            windowContainer.setLayoutTransition(transition);
        }

        routeRegistry = AppServices.getDataTypeRegistry();
        switcherClasses = buildSwitcherClasses();
        // Built after routeRegistry and the class map, since the constructor takes that map, and
        // before any intent handling uses the stack.
        stackManager = new RootFragmentStack(getApplication(), this, switcherClasses);

        Intent intent = getIntent();

        if (intent.hasExtra(DataTypeRegistry.DATA_TYPE_KEY))
        {
            handleIntent(intent);
        }
        else if (intent.hasExtra("RootActivityStackID"))
        {
            switchToStack(validateTabId(intent.getIntExtra("RootActivityStackID", R.id.switcher_feed)));
        }
        else if (savedInstanceState != null && savedInstanceState.containsKey("RootActivityStackID"))
        {
            switchToStack(validateTabId(savedInstanceState.getInt("RootActivityStackID")));
        }
        else // last resort, attempt to open the tab the user last closed us on. if none, default to feed
        {
            int defaultTab = R.id.switcher_feed;
            // The saved index from 0 to 3 maps back to a switcher id; an unknown index gives -1,
            // which validateTabId keeps.
            int tabId = validateTabId(getSwitcherIdForIndex(UserSession.getLastTabIndex()));

            // The default equals the compared string, so with no stored value the last tab is
            // restored; only a different stored version forces the feed tab.
            boolean resumedLastMajorCodeVersion = "3.2.2".equals(preferences.getString("stack_resume_app_version", "3.2.2"));
            if (resumedLastMajorCodeVersion)
            {
                // resume them on whatever tabId they last left off on.
                switchToStack(tabId);
            }
            else
            {
                // force them to our new default tab on this new revision
                switchToStack(defaultTab);
            }

            // Deep links and notifications are tried only in this fallback branch, after a tab has
            // been selected, so a link opens on top of that tab.
            boolean fromUrl = LinkNavigator.handleUri(this, intent);

            if (fromUrl)
            {
                LOG3.debug("Handled via deep link.");
            }
            else
            {
                boolean fromPushNotification = LinkNavigator.handleNotification(this, intent);
                if (fromPushNotification)
                {
                    LOG3.debug("Handled via push notification.");
                }
            }
        }

        // The what's-new dialog is shown on every create for which WhatsNewPopup.shouldShow
        // returns true.
        if (WhatsNewPopup.shouldShow())
        {
            WhatsNewDialog whatsnew = new WhatsNewDialog();
            whatsnew.show(getSupportFragmentManager(), null);
        }

        // Paired with the stop in onStop and the start in onRestart.
        final ConnectionManager cm = ConnectionManager.getInstance();
        cm.start();
        RadioController.getInstance().start();

    }

    @Override
    public FragmentManager getSupportFragmentManager()
    {
        // The first call stores the framework's manager; later calls, including those from this
        // class, return the same instance.
        if (fragmentManager == null)
        {
            fragmentManager = super.getSupportFragmentManager();
        }
        return fragmentManager;
    }

    @Override
    public boolean onNavigateUp()
    {
        LOG3.debug();
        return super.onNavigateUp();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        long then = System.nanoTime();
        super.onNewIntent(intent);
        handleIntent(intent);
        // Elapsed nanoseconds divided by 1e6 give milliseconds, e.g. 2,500,000 ns are logged as
        // 2.5.
        LOG3.debug("Processing intent:", intent, " took ", (System.nanoTime() - then) / 1e6, "ms");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // "The user's Up behavior is to return to the previous item in the
                // hierarchy". we now pop whatever is on top of this stack.
                stackManager.popTop();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Both registrations are removed before super.onPause, so follow updates and bus events
        // stop reaching a paused activity; onResume adds them back.
        FollowController.followControllers.deleteObserver(this);
        EventBus.getInstance().unregister(this);

        super.onPause();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        final ConnectionManager cm = ConnectionManager.getInstance();
        cm.start();
        RadioController.getInstance().start();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        FollowController.followControllers.addObserver(this);

        // The soft keyboard is forced hidden each time the activity resumes.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        EventBus.getInstance().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate's third branch, which runs only when the intent carries neither
        // routing extra.
        outState.putInt("RootActivityStackID", stackManager.getTopStackId());
    }

    @Override
    public void onStop()
    {
        super.onStop();
        final ConnectionManager cm = ConnectionManager.getInstance();
        cm.stop();
        RadioController.getInstance().stop();

        // Flushes the installed HTTP response cache, if there is one, so its entries are written
        // out when the activity stops.
        HttpResponseCache httpResponseCache = HttpResponseCache.getInstalled();
        if (httpResponseCache != null)
        {
            httpResponseCache.flush();
        }
    }

    //
    // callbacks from fragment stack operations
    //

    @Override
    public void onFragmentDetached(AppGlobals fragment)
    {
        // The stack manager drops its record of a detached fragment.
        stackManager.discardFragment(fragment);
    }

    @Override
    public void setActiveStack(int switcherId)
    {
        // Keeps the bottom bar's selected button in step with the active stack.
        homeSwitcher.selectById(switcherId);
    }

    /**
     * Runs in three phases: fade in and grow in place for 200 ms, then move to the feed switcher
     * while shrinking to 0.2 over 500 ms, then fade out over 300 ms after a 1 s delay. A color of
     * 0 keeps the inner image's current filter.
     */
    public void showLookAtMeDot(int color, final int centerX, final int centerY)
    {
        if (color != 0)
        {
            lookAtMeDotInner.setColorFilter(color);
        }

        // A running first phase is cancelled so a newer follow restarts the dot; later phases
        // started inside end actions are not held here.
        if (lookAtMeAnimator != null)
        {
            lookAtMeAnimator.cancel();
            lookAtMeAnimator = null;
        }

        // Half the start size. Translation sets the top-left corner, so subtracting the radius
        // centres the dot; e.g. a 24 px size gives radius 12, and centre (130, 430) gives
        // translation (118, 418).
        final float radius = getResources().getDimensionPixelSize(R.dimen.switcher_look_at_me_start) / 2f;

        lookAtMeDot.setTranslationX(centerX - radius);
        lookAtMeDot.setTranslationY(centerY - radius);
        lookAtMeDot.setAlpha(0f);
        lookAtMeDot.setScaleX(0.5f);
        lookAtMeDot.setScaleY(0.5f);
        lookAtMeDot.setVisibility(View.VISIBLE);

        final int[] loc = new int[2];
        feedSwitcher.getLocationInWindow(loc);

        final int switcherW = feedSwitcher.getMeasuredWidth() - feedSwitcher.getPaddingLeft() - feedSwitcher.getPaddingRight();
        final int switcherH = feedSwitcher.getMeasuredHeight() - feedSwitcher.getPaddingTop() - feedSwitcher.getPaddingBottom();
        // The target is the horizontal centre and 40% down the feed switcher's content area. E.g.
        // window x 0, width 120 and 10 px side padding give switcherW 100 and dstX 60; window y
        // 1800, height 80 and 8 px padding give switcherH 64 and dstY 1800+25+8=1833.
        final int dstX = loc[0] + (switcherW / 2) + feedSwitcher.getPaddingLeft();
        final int dstY = loc[1] + (int)(switcherH * 0.4) + feedSwitcher.getPaddingTop();

        lookAtMeAnimator = lookAtMeDot.animate()
                .setStartDelay(0)
                .setDuration(200l)
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .withEndAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // X and Y are started as separate animations so the Y move, together with
                        // the shrink, can use its own AnticipateInterpolator.
                        lookAtMeDot.animate()
                                .translationX(dstX - radius)
                                .setDuration(500)
                                .start();
                        lookAtMeDot.animate()
                                .translationY(dstY - radius)
                                .scaleX(0.2f)
                                .scaleY(0.2f)
                                .setDuration(500)
                                .setInterpolator(new AnticipateInterpolator())
                                .withEndAction(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The last phase keeps the dot's final position and only
                                        // fades it; clearing lookAtMeAnimator means the next call
                                        // finds nothing to cancel.
                                        lookAtMeDot.animate().setInterpolator(new DecelerateInterpolator())
                                                .setDuration(300)
                                                .alpha(0f).setStartDelay(1000).start();
                                        lookAtMeAnimator = null;
                                    }
                                })
                                .start();
                    }
                });
        lookAtMeAnimator.start();
    }

    /**
     * Double taps are consumed with no action. A click on the current tab goes to an
     * ActionListener screen if the top screen is one, and otherwise resets the tab to its base.
     */
    public EnvironmentLabelLayout.ButtonListener switcherListener = new EnvironmentLabelLayout.ButtonListener()
    {
        @Override
        public boolean onDoubleTap(View view)
        {
            return true;
        }

        @Override
        public void onClick(View view)
        {
            if (!(view instanceof SwitcherItem))
            {
                // we only handle actions on switcher items.
                return;
            }

            if (view instanceof NowPlayingSwitcherButton)
            {
                // now playing click
                NowPlayingSwitcherButton switcherButton = (NowPlayingSwitcherButton) view;
                // The now-playing button only toggles itself; it never changes the stack.
                switcherButton.toggle();
            }
            else if (getCurrentStackId() != view.getId())
            {
                // not same stack, just switch to it
                switchToStack(view.getId());
            }
            else
            {
                // same stack, same item. handle.
                if (getCurrentFragment() instanceof ActionListener)
                {
                    ((ActionListener) getCurrentFragment()).onViewReady(homeSwitcher, view);
                }
                else
                {
                    resetTab(view.getId());
                }
            }
        }
    };
}
