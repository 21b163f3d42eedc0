/*
 * Runs the user's collection screen: a collapsing header (banner, avatar, name, location and
 * website row, bio) above a two-page tabbed pager. onCreateView inflates the binding and restores
 * the header's open or closed state from preferences. onResume posts setupPager, registers
 * observers and asks for bio data, and onPause, onStop and onDestroyView undo that registration.
 * update() receives events from several observables and hands each kind to a main-thread
 * refresher. onOffsetChanged runs on every app bar scroll step: it derives the expanded and
 * collapsed flags, saves them, fades the expand button and resizes the avatar and name margin.
 */
package app.collection;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.cast.CastController;
import com.mivevex.androix.cast.CastMenuFragment;
import com.mivevex.androix.collection.behavior.CollectionContainerAppBarLayoutBehavior;
import com.mivevex.androix.collection.view.CollectionContainerView;
import com.mivevex.androix.imager.Imager;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.shared.EnvironmentLabelLayout;
import com.mivevex.androix.shared.util.Utils;
import androidx.core.math.MathUtils;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.fan.FanController;
import com.mivevex.fanapp.fan.data.FanBio;
import com.mivevex.fanapp.fan.data.FanFollowers;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.sync.data.NewnessResponse;
import com.mivevex.fanapp.sync.data.SocialNewCounts;
import com.mivevex.fanapp.user.data.FanInfo;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.PatternUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import app.account.AccountChangeEvent;
import app.account.LoggedInEvent;
import app.api.collection.BandCache;
import app.auth.LoginController;
import app.databinding.CollectionContainerBinding;
import app.model.DownloadState;
import app.connectivity.ConnectionManager;
import services.AppServices;
import app.session.UserSession;
import app.state.ProfileUpdateEvent;
import app.ui.ActionListener;
import app.ui.BaseScreen;
import app.ui2.InsetsPaddingListener;
import app.util.DeviceUtils;
import app.widget.ViewTinter;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.MenuItemCompat;

public class CollectionContainerFragment extends CastMenuFragment implements AppBarLayout.OnOffsetChangedListener, ActionListener {

    /**
     * Shared UI logger used for lifecycle trace lines.
     */
    public static final BCLog LOG = BCLog.uiLog;
    /**
     * Boxed constants; MINUS_ONE marks "no tab chosen", and comparing it with an int unboxes it,
     * so != compares values rather than references.
     */
    public static final Integer ZERO = 0;
    public static final Integer ONE = 1;
    public static final Integer MINUS_ONE = -1;

    /**
     * Starts empty, so adapterRef.get() == null means setupPager has not built the pager for this
     * view yet; onRestoreState, updateLoginUi and selectCollectionTab rely on that test. The pager
     * itself holds the adapter strongly until onDestroyView clears it.
     */
    public WeakReference<CollectionPagerAdapter> adapterRef = new WeakReference<>(null);

    /**
     * Stays 0 when no FanInfo is in the session; passed to the follow list.
     */
    public long fanId;
    public SharedPreferences prefs;

    /**
     * Login state as last seen; onResume compares it with the live state to detect a change made
     * while the fragment was away.
     */
    public boolean loggedIn;
    /**
     * Follower and following counts stay 0 until applyFanBio receives a bio, and onFollowersClick
     * passes whatever is here at click time.
     */
    public int followerCount;
    public int followingCount;
    public CollectionContainerBinding binding;

    /**
     * Guards showContent so the pager reveal runs only once per view.
     */
    public boolean contentLoaded;
    public boolean needsRefresh;

    /**
     * Non-null only while the two-second onDelayedUpdate post from onResume may still be pending;
     * onPause cancels it and clears the field so the next resume can post again.
     */
    public Handler delayHandler;

    /**
     * appBarExpanded is true only at scroll offset 0, and appBarCollapsed only when the offset
     * equals totalScrollRange; both are recomputed in onOffsetChanged.
     */
    public boolean appBarExpanded;
    public boolean appBarCollapsed;
    /**
     * Cached scroll range of the app bar; 0 means not yet measured, and onOffsetChanged then reads
     * it from the layout.
     */
    public int totalScrollRange;

    /**
     * Reused buffers for getLocationInWindow, so the per-scroll callback allocates no arrays.
     */
    public final int[] bannerLocation = new int[2];
    public final int[] titleLocation = new int[2];

    /**
     * Created lazily on the first offset callback.
     */
    public Interpolator accelerateInterpolator;
    /**
     * Taken from the app bar's layout params in onCreateView; onResume enables it only when logged
     * in, and onDestroyView drops it.
     */
    public CollectionContainerAppBarLayoutBehavior appBarBehavior;

    /**
     * Bundle passed to onRestoreState; getFragmentState prefers it over the fragment arguments.
     */
    public Bundle savedState;

    /**
     * When touch exploration turns on, the header and tabs stop scrolling so they stay on screen;
     * turning it off restores scrolling.
     */
    public final AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener = new AccessibilityManager.TouchExplorationStateChangeListener() {
        @Override
        public void onTouchExplorationStateChanged(boolean explorationEnabled) {
            setScrollFlags(!explorationEnabled);
        }
    };

    /**
     * Builds at most two precache requests: the avatar as a square of the full bio size, and the
     * banner at screen width with height width / 2.667. For a 1080-pixel screen the banner request
     * is 1080 by 404. A request is skipped when its id is 0 or less, so the list may be empty when
     * the promise comes back from the imager.
     */
    public static Promise<Boolean> precacheBioImages() {
        Context context = FanApp.getInstance();
        int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.collection_bio_img_size_full);
        double screenWidth = DeviceUtils.getScreenWidth(context);
        List<Imager.PrecacheSource> requests = new ArrayList<>(2);
        if (AppServices.getFanState().getFanImageId() > 0L) {
            requests.add(new Image.PrecacheRequest(AppServices.getFanState().getFanImageId(), 0, avatarSize, avatarSize));
        }
        if (AppServices.getFanState().getBannerId() > 0L) {
            requests.add(new Image.PrecacheRequest(AppServices.getFanState().getBannerId(), 3, (int) screenWidth, (int) (screenWidth / 2.667)));
        }
        return AppServices.getImager().precacheList("collection-bio", requests);
    }

    /**
     * Returns "0", the text of the ZERO constant.
     */
    public static String zeroAsString() {
        return ZERO.toString();
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        // Stored before the child pages are told, so getFragmentState already returns this bundle
        // for any page built from here on.
        this.savedState = savedInstanceState;
        // Pages made before hear a route's extras too; pages made from now on get them as
        // arguments.
        if (getHost() != null) {
            for (Fragment page : getChildFragmentManager().getFragments()) {
                if (page instanceof BaseScreen) {
                    ((BaseScreen) page).onRestoreState(savedInstanceState);
                }
            }
        }
        // A container already on screen moves to the route's top tab, as setupPager does when
        // the view is made.
        int tabPosition = savedInstanceState == null ? MINUS_ONE : savedInstanceState.getInt("CollectionContainer.selectedTab", MINUS_ONE);
        if (binding != null && adapterRef.get() != null && tabPosition != MINUS_ONE) {
            binding.tabLayout.selectTab(binding.tabLayout.getTabAt(tabPosition));
        }
    }

    /**
     * The settings item's visible title is blanked, while its content description keeps the spoken
     * label as the settings title plus the button suffix.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.collection_menu, menu);

        menu.findItem(R.id.action_settings).setTitle("");
        MenuItemCompat.setContentDescription(menu.findItem(R.id.action_settings), getString(R.string.settings_title) + getString(R.string.accessibility_postfix_button));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.debug("CollectionContainer.onCreateView");
        final Context context = inflater.getContext();
        // Without a context nothing can be inflated, so no view is returned.
        if (context == null) {
            return null;
        }
        loggedIn = Login.getInstance().isLoggedIn();

        binding = CollectionContainerBinding.inflate(inflater, container, false);

        FanInfo fanInfo = UserSession.getFanInfo();
        if (fanInfo != null) {
            fanId = fanInfo.getID();
        } else {
            fanId = 0L;
        }

        CollectionContainerView view = binding.getRoot();
        view.setCollectionContainer(this);

        CoordinatorLayout.LayoutParams avatarParams = (CoordinatorLayout.LayoutParams) binding.avatarView.getLayoutParams();
        // The avatar is pushed down by the status bar height; its original width and left margin
        // are kept in view tags.
        avatarParams.topMargin += DeviceUtils.getStatusBarHeight(context);
        binding.avatarView.setLayoutParams(avatarParams);
        binding.avatarView.setTag(R.id.item_tag_original_width, avatarParams.width);
        binding.avatarView.setTag(R.id.item_tag_original_leftMargin, avatarParams.leftMargin);

        needsRefresh = false;

        ViewCompat.setOnApplyWindowInsetsListener(view, new InsetsPaddingListener(view));
        view.requestLayout();

        prefs = context.getSharedPreferences("collection_container", Context.MODE_PRIVATE);

        // The header reopens closed only if it was closed last time and the user is logged in;
        // logged-out users always see it expanded, without animation.
        appBarExpanded = !prefs.getBoolean("appbar_closed", false);
        appBarCollapsed = !appBarExpanded;

        if (loggedIn) {
            binding.appBarLayout.setExpanded(appBarExpanded, false);
        } else {
            binding.appBarLayout.setExpanded(true, false);
        }

        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) binding.appBarLayout.getLayoutParams();
        appBarBehavior = (CollectionContainerAppBarLayoutBehavior) lp.getBehavior();

        // Login and connectivity observers are added here and again in onStart.
        LoginController.loginObservable.addObserver(this);
        ConnectionManager.getInstance().getObservable().addObserver(this);

        bindFanInfo(context);

        ViewGroup.MarginLayoutParams toolbarLayoutParams = (CoordinatorLayout.LayoutParams) binding.toolbar.getLayoutParams();
        toolbarLayoutParams.topMargin = DeviceUtils.getStatusBarHeight(context);
        binding.toolbar.setLayoutParams(toolbarLayoutParams);

        ViewGroup.MarginLayoutParams bannerLayoutParams = (CoordinatorLayout.LayoutParams) binding.bannerView.getLayoutParams();
        // The banner is lifted by its own height and lowered by the status bar. With a 63-pixel
        // status bar on a 1080-pixel screen: 63 - 404 = -341.
        bannerLayoutParams.topMargin = DeviceUtils.getStatusBarHeight(context) - (int) (DeviceUtils.getScreenWidth(context) / 2.667);
        binding.bannerView.setLayoutParams(bannerLayoutParams);

        // A closed header starts with a hidden avatar; onResume and onOffsetChanged make it
        // visible again.
        if (!appBarExpanded) {
            binding.avatarView.setVisibility(View.INVISIBLE);
        }

        binding.bioView.setOnTouchListener((v, event) -> onBioTouch(v, event));
        binding.toolbar.setOnClickListener(v -> onToolbarClick(v));
        binding.bannerTouchView.setOnClickListener(v -> onBannerClick(v));
        binding.expandButton.setOnClickListener(v -> onExpandClick(v));
        binding.followersButton.setOnClickListener(this::onFollowersClick);
        binding.websiteView.setOnClickListener(this::onLocationClick);

        // Swiping is off, so pages change only through the tabs or setCurrentItem calls.
        binding.viewPager.setUserInputEnabled(false);

        return view;
    }

    @Override
    public void onViewReady(EnvironmentLabelLayout container, View view) {
    }

    @Override
    public void onDestroyView() {
        LOG.debug("CollectionContainer.onDestroyView");
        // The adapter is detached before super so the pager lets go of its pages while the view
        // still exists.
        binding.viewPager.setAdapter(null);
        super.onDestroyView();
        LoginController.loginObservable.deleteObserver(this);
        ModelController.getInstance().getCollectionChanged().deleteObserver(this);
        contentLoaded = false;
        // Nulling the binding makes later binding checks, such as those in updateLoginUi and
        // updateNewFollowersBadge, return early.
        binding = null;
        appBarBehavior = null;
    }

    /**
     * Hides the new-followers badge, then opens the follow list with the cached counts, which are
     * 0 if no bio has arrived yet.
     */
    public void onFollowersClick(View view) {
        binding.followersBadge.setVisibility(View.GONE);
        FanApp.getInstance().openFollowListForFanId(fanId, true, followerCount, followingCount);
    }

    public void onLocationClick(View view) {
        AppServices.getViewHelper().openUrl(view.getContext(), AppServices.getFanState().getWebsite());
    }

    private void refreshHeader() {
        // Passing null makes bindFanInfo use the view's context and return if the view is gone.
        bindFanInfo(null);
    }

    private void refreshLoginState() {
        loggedIn = Login.getInstance().isLoggedIn();
        updateLoginUi();
    }

    /**
     * Fills the whole header from the fan state; every field is read again on each call, so it can
     * run again after a profile update.
     */
    public final void bindFanInfo(Context context) {
        if (context == null) {
            View view = getView();
            if (view == null) {
                return;
            }
            context = view.getContext();
        }

        String fullName = AppServices.getFanState().getFanName();
        // With no name, the toolbar goes invisible but keeps its space, and the name view is
        // removed from layout.
        if (!TextUtils.isEmpty(fullName)) {
            binding.nameView.setVisibility(View.VISIBLE);
            binding.nameView.setContentDescription(String.format(getString(R.string.collection_content_desc_name_x), fullName));
            binding.toolbar.setVisibility(View.VISIBLE);
        } else {
            binding.nameView.setVisibility(View.GONE);
            binding.nameView.setContentDescription("");
            binding.toolbar.setVisibility(View.INVISIBLE);
        }
        binding.nameView.setText(fullName);
        // Avatar source order: image id above 0, then a local path, then a placeholder drawn with
        // no border.
        if (AppServices.getFanState().getFanImageId() > 0) {
            Image.loadFanImageForCollectionInto(binding.avatarView, AppServices.getFanState().getFanImageId());
            binding.avatarView.setBorderColor(Color.WHITE);
            binding.avatarView.setBorderWidth(2);
        } else if (AppServices.getFanState().getFanImagePath() != null) {
            Image.loadFanImageForCollectionViaPathInto(binding.avatarView, AppServices.getFanState().getFanImagePath());
            binding.avatarView.setBorderColor(Color.WHITE);
            binding.avatarView.setBorderWidth(2);
        } else {
            binding.avatarView.setImageDrawable(ContextCompat.getDrawable(binding.avatarView.getContext(), R.drawable.fan_bio_img_none_static));
            binding.avatarView.setBorderWidth(0);
        }

        String location = AppServices.getFanState().getLocation();
        String website = AppServices.getFanState().getWebsite();
        // All four parts are hidden first, then only the ones with text come back; the separator
        // shows only when both location and website are present.
        binding.locationRow.setVisibility(View.GONE);
        binding.locationSeparator.setVisibility(View.GONE);
        binding.locationView.setVisibility(View.GONE);
        binding.websiteView.setVisibility(View.GONE);
        binding.locationView.setText(location);
        binding.websiteView.setText(PatternUtils.stripUrlProtocol(website));
        binding.websiteView.setPaintFlags(binding.websiteView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        binding.locationRow.setContentDescription(location + " " + PatternUtils.stripUrlProtocol(website));

        if (!TextUtils.isEmpty(location) && !TextUtils.isEmpty(website)) {
            binding.locationView.setVisibility(View.VISIBLE);
            binding.websiteView.setVisibility(View.VISIBLE);
            binding.locationSeparator.setVisibility(View.VISIBLE);
            binding.locationRow.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(location)) {
            binding.locationView.setVisibility(View.VISIBLE);
            binding.locationRow.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(website)) {
            binding.websiteView.setVisibility(View.VISIBLE);
            binding.locationRow.setVisibility(View.VISIBLE);
        } else {
            binding.locationRow.setVisibility(View.GONE);
        }

        // The bio text comes from getLocationLink. When it is empty, the tabs come after the
        // location row in screen-reader order instead of after the bio.
        if (TextUtils.isEmpty(AppServices.getFanState().getLocationLink())) {
            binding.bioView.setVisibility(View.GONE);
            binding.tabLayout.setAccessibilityTraversalAfter(R.id.location_link_container);
        } else {
            binding.bioView.setVisibility(View.VISIBLE);
            binding.tabLayout.setAccessibilityTraversalAfter(R.id.bio);

            ViewTinter.setTintedText(binding.bioView, Utils.linkify(AppServices.getFanState().getLocationLink(), false), ViewTinter.createTint(ContextCompat.getColor(context, R.color.shared_bc_aqua)));
        }

        // Check if name, location, website and bio are all empty
        if (TextUtils.isEmpty(fullName) && TextUtils.isEmpty(location) && TextUtils.isEmpty(location) && TextUtils.isEmpty(website) && TextUtils.isEmpty(AppServices.getFanState().getLocationLink())) {
            // Set bottom padding to zero
            binding.headerContainer.setPadding(binding.headerContainer.getPaddingLeft(), binding.headerContainer.getPaddingTop(), binding.headerContainer.getPaddingRight(), 0);
        } else {
            // Set bottom padding to 10dp
            binding.headerContainer.setPadding(binding.headerContainer.getPaddingLeft(), binding.headerContainer.getPaddingTop(), binding.headerContainer.getPaddingRight(), (int) AppServices.getViewHelper().dpToPx(10f));
        }

        // Banner source order matches the avatar's: id, then path, then a plain aqua fill. Both
        // the banner and its touch overlay get the same image.
        long bannerId = AppServices.getFanState().getBannerId();
        if (bannerId > 0) {
            boolean format = AppServices.getFanState().isBannerCustom();

            Image.loadBannerImageInto(binding.bannerView, bannerId, format);
            Image.loadBannerImageInto(binding.bannerTouchView, bannerId, format);
        } else if (AppServices.getFanState().getBannerPath() != null) {
            String path = AppServices.getFanState().getBannerPath();

            Image.loadBannerImageFromPathInto(binding.bannerView, path);
            Image.loadBannerImageFromPathInto(binding.bannerTouchView, path);
        } else {
            binding.bannerView.setImageDrawable(ContextCompat.getDrawable(context, R.color.shared_bc_aqua));
            binding.bannerTouchView.setImageDrawable(ContextCompat.getDrawable(context, R.color.shared_bc_aqua));
        }

        // May be 0 before the app bar is laid out; onOffsetChanged then fills it.
        totalScrollRange = binding.appBarLayout.getTotalScrollRange();
    }

    private void onToolbarClick(View view) {
        toggleAppBar();
    }

    /**
     * Animates to the opposite state and sets appBarExpanded at once; onOffsetChanged then
     * rewrites it from the real offset as the animation runs. A CollectionChangedEvent is then
     * sent through the connectivity change observable.
     */
    public void toggleAppBar() {
        if (appBarExpanded) {
            collapseAppBar();
        } else {
            showAppBar();
        }
        AppServices.getConnectivity().changes.notifyObservers(new CollectionChangedEvent());
    }

    private void onBannerClick(View view) {
        toggleAppBar();
    }

    private void onExpandClick(View view) {
        toggleAppBar();
    }

    private boolean onBioTouch(View v, MotionEvent event) {
        return handleBioTouch((TextView) v, event);
    }

    public final void updateTabTitles() {
        SpannableStringBuilder[] tabTitles = buildTabTitles();
        // A count mismatch, such as before the tab mediator has created tabs, leaves titles as
        // they are.
        if (binding.tabLayout.getTabCount() != tabTitles.length) {
            return;
        }

        // The loop also visits index tabTitles.length; getTabAt returns null there, so the null
        // check skips that pass.
        for (int i = 0; i <= tabTitles.length; i++) {
            TabLayout.Tab tab = binding.tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setText(tabTitles[i]);
            }
        }
    }

    public final SpannableStringBuilder[] buildTabTitles() {
        int collectionCount = 0;
        // The collection count is shown only once the band cache is loaded; before that it is 0,
        // and formatCount turns 0 into an empty superscript.
        if (BandCache.getInstance().isLoaded()) {
            collectionCount = ModelController.getInstance().getDefaultSortedCollectionIDs().size();
        }

        // With 37 items the collection tab reads its title with a superscript 37 at size 11.5; the
        // wishlist tab carries no count.
        SpannableStringBuilder collectionTab = AppServices.getViewHelper().createSuperscriptString(getActivity(), R.string.collection_tab_collection, formatCount(collectionCount), 11.5f);
        SpannableStringBuilder wishlistTab = new SpannableStringBuilder(getString(R.string.collection_tab_wishlist));

        return new SpannableStringBuilder[] {
            collectionTab,
            wishlistTab,
        };
    }

    public boolean handleBioTouch(final TextView v, MotionEvent event) {
        // Every event is consumed so the TextView does its own handling only through this method;
        // only ACTION_UP changes anything.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }

        if (v.getTag(R.id.expanded) != null) {
            // While expanded, a tap first gets a chance to hit a link; if a link takes it, the bio
            // stays expanded.
            if (LinkMovementMethod.getInstance().onTouchEvent(v, new SpannableString(v.getText()), event)) {
                // Trigger TextView's link handling.
                return true;
            }

            v.setTag(R.id.expanded, null);
            ViewTinter.setTintedMaxLines(v, 2, ViewTinter.createTint(ContextCompat.getColor(v.getContext(), R.color.shared_bc_aqua)));
        } else {
            // A collapsed bio expands on any tap, even over a link, and shows all lines.
            v.setTag(R.id.expanded, true);
            ViewTinter.setTintedMaxLines(v, Integer.MAX_VALUE, ViewTinter.createTint(ContextCompat.getColor(v.getContext(), R.color.shared_bc_aqua)));
        }

        return true;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        View view = getView();
        if (view == null) {
            return;
        }

        binding.avatarView.setVisibility(View.VISIBLE);

        // The layout's range is read only while the cached value is 0.
        totalScrollRange = totalScrollRange == 0 ? appBarLayout.getTotalScrollRange() : totalScrollRange;

        // Offsets arrive as 0 or negative; taking the absolute value gives 0 for fully open up to
        // totalScrollRange for fully closed.
        verticalOffset = Math.abs(verticalOffset);
        appBarExpanded = verticalOffset == 0;
        appBarCollapsed = (verticalOffset == totalScrollRange);

        if (accelerateInterpolator == null) {
            accelerateInterpolator = new AccelerateInterpolator(2.5f);
        }
        final int statusBarHeight = DeviceUtils.getStatusBarHeight(appBarLayout.getContext());
        // Height of the banner below the status bar: with a 1080-pixel screen and a 63-pixel bar,
        // 404 - 63 = 341.
        final int finalContentHeight = (int) (DeviceUtils.getScreenWidth(appBarLayout.getContext()) / 2.667) - statusBarHeight;
        final int verticalOverage = verticalOffset - finalContentHeight;

        // A closed state is saved only for logged-in users, matching onCreateView, which restores
        // it only for them; an open state is always saved.
        if (verticalOffset == totalScrollRange && loggedIn) {
            prefs.edit().putBoolean("appbar_closed", true).apply();
            binding.expandButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            binding.tabLayout.setAccessibilityTraversalAfter(R.id.action_settings);
        } else if (verticalOffset == 0) {
            prefs.edit().putBoolean("appbar_closed", false).apply();
            binding.expandButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            binding.tabLayout.setAccessibilityTraversalAfter(R.id.bio);
        }

        // Past half the range the button fades: alpha = interp(1 - (offset - range/2) / range). At
        // full collapse the input is 0.5, and an accelerate factor of 2.5 raises it to the fifth
        // power, so alpha is about 0.03 rather than 0.
        if (verticalOffset > totalScrollRange / 2) {
            binding.expandButton.setAlpha(accelerateInterpolator.getInterpolation(1 - ((verticalOffset - ((float) totalScrollRange / 2f)) / (float) totalScrollRange)));
        } else {
            binding.expandButton.setAlpha(1f);
        }

        binding.bannerTouchView.getLocationInWindow(bannerLocation);
        // finalContentHeight plus the status bar is the banner height, so this tests whether the
        // touch view's bottom edge is still below the status bar; only once it reaches that line
        // is bannerView shown.
        if (bannerLocation[1] + finalContentHeight + statusBarHeight > DeviceUtils.getStatusBarHeight(view.getContext())) {
            binding.bannerView.setVisibility(View.GONE);
        } else {
            binding.bannerView.setVisibility(View.VISIBLE);
        }

        // Modify avatar image size and position
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) binding.avatarView.getLayoutParams();
        binding.titleView.getLocationInWindow(titleLocation);

        final int fullAvatarSize = view.getContext().getResources().getDimensionPixelSize(R.dimen.collection_bio_img_size_full);
        final int miniAvatarSize = view.getContext().getResources().getDimensionPixelSize(R.dimen.collection_bio_img_size_mini);
        // The avatar shrinks linearly from full size at offset 0 to mini size when the offset
        // reaches finalContentHeight. With full 100, mini 40 and a height of 341, offset 0 gives
        // an overage of -341, and -341 × (-60/341) + 40 = 100. Further scrolling goes below mini
        // and is clamped.
        final float sizeMagic = (miniAvatarSize - fullAvatarSize) / (float) finalContentHeight;
        final int newAvatarSize = (int) ((verticalOverage * sizeMagic) + miniAvatarSize);

        int originalAvatarWidth = params.width;

        params.width = MathUtils.clamp(newAvatarSize, miniAvatarSize, fullAvatarSize);
        params.height = MathUtils.clamp(newAvatarSize, miniAvatarSize, fullAvatarSize);
        // Layout is redone only when the width actually changed or the toolbar's collapsed tag
        // flips below.
        boolean updated = originalAvatarWidth != params.width;

        if (verticalOverage >= 1) {
            // The tag is null after onPause, so the first callback after a resume sets the corner
            // radius without forcing a layout.
            if (binding.toolbar.getTag(R.id.item_tag_toolbar_collapsed) == Boolean.FALSE) {
                updated = true;
            }

            if (binding.toolbar.getTag(R.id.item_tag_toolbar_collapsed) != Boolean.TRUE) {
                binding.toolbar.setTag(R.id.item_tag_toolbar_collapsed, true);
                binding.avatarView.setRadius(AppServices.getViewHelper().dpToPx(10f));
            }
        } else {
            if (binding.toolbar.getTag(R.id.item_tag_toolbar_collapsed) == Boolean.TRUE) {
                updated = true;
            }

            if (binding.toolbar.getTag(R.id.item_tag_toolbar_collapsed) != Boolean.FALSE) {
                binding.toolbar.setTag(R.id.item_tag_toolbar_collapsed, false);
                binding.avatarView.setRadius(AppServices.getViewHelper().dpToPx(6f));
            }
        }

        if (updated) {
            binding.avatarView.setLayoutParams(params);

            // Set padding and margin of the name view
            ViewGroup.MarginLayoutParams nameParams = (ViewGroup.MarginLayoutParams) binding.nameView.getLayoutParams();
            // Fraction of the way from mini to full avatar size, clamped to 0..1; the name's left
            // padding moves the same fraction between its mini and full margins, so a 70-pixel
            // avatar in the example above gives the midpoint.
            final float marginMagic = MathUtils.clamp((float)(newAvatarSize - miniAvatarSize) / (fullAvatarSize - miniAvatarSize), 0f, 1f);
            final int fullNameMargin = view.getContext().getResources().getDimensionPixelSize(R.dimen.collection_fan_name_margin_full);
            final int miniNameMargin = view.getContext().getResources().getDimensionPixelSize(R.dimen.collection_fan_name_margin_mini);
            final int newNameMargin = miniNameMargin + Math.round(marginMagic * (fullNameMargin - miniNameMargin));
            binding.nameView.setPadding(newNameMargin, 0, 0, 0);

            // The name starts where the avatar ends.
            nameParams.leftMargin =  params.leftMargin + params.width;
            binding.nameView.setLayoutParams(nameParams);
        }
    }

    public void onDelayedUpdate() {
    }

    private void showAvatar() {
        // Runs from a post in onResume, so the fragment may already be detached or without a view
        // by then.
        if (getView() == null || !isAdded()) {
            return;
        }

        binding.avatarView.setVisibility(View.VISIBLE);
    }

    public void markDirty() {
        needsRefresh = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        View view = getView();
        if (view == null) {
            return;
        }

        // A closed header shows its avatar one main-thread turn later rather than at once.
        if (appBarExpanded) {
            binding.avatarView.setVisibility(View.VISIBLE);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> showAvatar());
        }

        setHasOptionsMenu(true);
        getBaseActivity().setSupportActionBar(binding.toolbar);
        binding.toolbar.setTitle("");
        ViewCompat.requestApplyInsets(view);

        // The pager is built after the toolbar's queued work, and the adapter is created once per
        // view.
        binding.toolbar.post(this::setupPager);
        // Removed again in onPause, so scroll tracking runs only while resumed.
        binding.appBarLayout.addOnOffsetChangedListener(this);

        appBarBehavior.enabled = loggedIn;

        needsRefresh = false;

        // Catches a login or logout that happened while the fragment was away, before the fan info
        // is redrawn.
        if (loggedIn != Login.getInstance().isLoggedIn()) {
            loggedIn = Login.getInstance().isLoggedIn();
            updateLoginUi();
            bindFanInfo(view.getContext());
        }

        ModelController.getInstance().getCollectionChanged().addObserver(this);

        AppServices.getConnectivity().changes.addObserver(this);
        AppServices.getFanState().changes.addObserver(this);

        FanInfo fanInfo = UserSession.getFanInfo();
        if (fanInfo != null) {
            // This local id is read fresh from the session and shadows the field; the bio reply
            // fills the follower counts.
            long fanId = fanInfo.getID();
            FanController.getInstance().getBio(fanId, this::applyFanBio);
            FanController.getInstance().loadFollowers(fanInfo.getID(), CollectionContainerFragment::onFollowersLoaded);
        }

        int toolbarHeight = binding.toolbar.getLayoutParams().height;
        // The header's minimum height is the toolbar plus the status bar, so a full collapse still
        // leaves the toolbar showing.
        binding.headerContainer.setMinimumHeight(toolbarHeight + DeviceUtils.getStatusBarHeight(view.getContext()));

        // Posted at most once per resume, and only while downloads onboarding has not been shown.
        if (!DownloadsOnboardingPrefs.hasShownOnboarding() && delayHandler == null) {
            delayHandler = new Handler();
            delayHandler.postDelayed(CollectionContainerFragment.this::onDelayedUpdate, 2000);
        }

        if (getActivity() != null) {
            AccessibilityManager accessibilityManager = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
            accessibilityManager.addTouchExplorationStateChangeListener(touchExplorationListener);

            // A screen reader that is already on when the screen resumes pins the header; the
            // listener only reports later changes.
            if (accessibilityManager.isTouchExplorationEnabled()) {
                setScrollFlags(false);
            }
        }

        this.getBaseActivity().stopTrackingReferrer();
    }

    @Override
    public void onPause() {
        // Mirrors onCreateView: a closed header hides its avatar while away.
        if (!appBarExpanded) {
            binding.avatarView.setVisibility(View.INVISIBLE);
        }
        super.onPause();

        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }

        if (getView() != null) {
            // Clearing the tag makes the next offset callback apply the corner radius again.
            binding.toolbar.setTag(R.id.item_tag_toolbar_collapsed, null);
            binding.appBarLayout.removeOnOffsetChangedListener(this);
        }

        AppServices.getConnectivity().changes.deleteObserver(this);
        AppServices.getFanState().changes.deleteObserver(this);

        if (getActivity() != null) {
            AccessibilityManager accessibilityManager = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
            accessibilityManager.removeTouchExplorationStateChangeListener(touchExplorationListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (binding != null) {
            // The tab goes both to the saved state and to preferences; setupPager uses the
            // preference copy only once and then resets it to -1.
            outState.putInt("CollectionContainer.selectedTab", binding.tabLayout.getSelectedTabPosition());
            prefs.edit().putInt("CollectionContainer.selectedTab", binding.tabLayout.getSelectedTabPosition()).apply();
        }
    }

    public final void updateLoginUi() {
        if (binding == null) {
            return;
        }

        if (!loggedIn) {
            // INVISIBLE keeps the button's space in the header, so the layout does not shift on
            // login.
            binding.followersButton.setVisibility(View.INVISIBLE);
        } else {
            binding.followersButton.setVisibility(View.VISIBLE);
        }

        // The followers button above is updated before this adapter check.
        if (binding == null || adapterRef.get() == null) {
            return;
        }

        // Switch to the wishlist tab when logged out or offline, unless a tab was already chosen
        if (!LoginController.isLoggedIn() || !AppServices.getConnectivity().isOnline()) {
            if (ModelController.getInstance().getCollectionFilter() != DownloadState.DOWNLOADED && !getFragmentState().containsKey("CollectionContainer.selectedTab")) {
                binding.viewPager.setCurrentItem(1);
                // The page change is made again 300 ms later; selectCollectionTab returns early if
                // the view or pager is gone by then.
                binding.viewPager.postDelayed(this::selectCollectionTab, 300);
            }
        }
    }

    /**
     * Moves the pager to index 1, the second type in setupPager's list.
     */
    private void selectCollectionTab() {
        if (binding == null || adapterRef.get() == null) {
            return;
        }

        binding.viewPager.setCurrentItem(1);
    }

    public final void setupPager() {
        // A pager that already has an adapter is left alone, so this builds the pages at most once
        // per view.
        if (getView() == null || binding.viewPager.getAdapter() != null) {
            return;
        }

        final Bundle state = getFragmentState();
        // Page order fixes the tab indices: 0 is CollectionFragment2 and 1 is
        // WishlistItemsFragment.
        List fragmentTypes = new ArrayList<>();
        fragmentTypes.add(CollectionFragment2.class);
        fragmentTypes.add(WishlistItemsFragment.class);

        // Pages get their state through getFragmentState each time they ask, so a restored bundle
        // takes precedence over the arguments.
        final CollectionPagerAdapter adapter = new CollectionPagerAdapter(this, getViewLifecycleOwner().getLifecycle(), this::getFragmentState, fragmentTypes);
        adapterRef = new WeakReference<CollectionPagerAdapter>(adapter);
        binding.viewPager.setAdapter(adapterRef.get());

        // Titles are fixed when the mediator is attached; later count changes come through
        // updateTabTitles.
        SpannableStringBuilder[] tabTitles = buildTabTitles();

        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(binding.tabLayout, binding.viewPager, (tab, position) -> { setTabText(tabTitles, tab, position); });
        tabLayoutMediator.attach();

        binding.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Called after the adapter reference is set, so updateLoginUi's adapter check passes and
        // it can switch the page.
        updateLoginUi();

        int tabPosition = MINUS_ONE;
        // A tab key in the fragment state wins; otherwise the saved preference is used once and
        // then reset to -1.
        if (state != null && state.containsKey("CollectionContainer.selectedTab")) {
            tabPosition = state.getInt("CollectionContainer.selectedTab", MINUS_ONE);
        } else {
            tabPosition = prefs.getInt("CollectionContainer.selectedTab", MINUS_ONE);
            prefs.edit().putInt("CollectionContainer.selectedTab", -1).apply();
        }

        if (tabPosition != MINUS_ONE) {
            binding.tabLayout.selectTab(binding.tabLayout.getTabAt(tabPosition));
        }
    }

    static public void setTabText(SpannableStringBuilder[] tabTitles, TabLayout.Tab tab, int position) {
        // Two titles match the two pages, so positions 0 and 1 are both in range.
        tab.setText(tabTitles[position]);
    }

    public final String formatCount(int count) {
        // Zero gives an empty string so no superscript is drawn; 12 gives "12".
        if (0 == count) {
            return "";
        }

        return String.valueOf(count);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getView() == null) {
            return;
        }

        // Reapplies the last known state without animation each time the fragment becomes visible.
        binding.appBarLayout.setExpanded(appBarExpanded, false);
        LoginController.loginObservable.addObserver(this);
        ConnectionManager.getInstance().getObservable().addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LoginController.loginObservable.deleteObserver(this);
        ConnectionManager.getInstance().getObservable().deleteObserver(this);
    }

    private void refreshContent() {
        if (getView() == null) {
            return;
        }

        // Reveals content once, then refreshes tab counts on every collection or cache event.
        showContent();
        updateTabTitles();
    }

    public final void showContent() {
        // This runs once per view, because contentLoaded is only reset in onDestroyView.
        if (contentLoaded) {
            return;
        }

        contentLoaded = true;
        setupPager();

        // The loading view goes away and the app bar, toolbar and tabs are shown.
        binding.loadingView.setVisibility(View.GONE);
        View[] viewsToReveal = new View[] {
            binding.appBarLayout,
            binding.toolbar,
            binding.tabLayout,
        };

        for (View view : viewsToReveal) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public final void showAppBar() {
        if (getView() == null) {
            return;
        }

        // The flag is set before the animation finishes; onOffsetChanged corrects it from the real
        // offset.
        binding.appBarLayout.setExpanded(true, true);
        appBarExpanded = true;
    }

    public final void collapseAppBar() {
        if (getView() == null) {
            return;
        }

        binding.appBarLayout.setExpanded(false, true);
        appBarExpanded = false;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Events may arrive on any thread, so each handled kind is dispatched to the main thread.
        LOG.debug("collectionactivity network update");

        if (data instanceof ModelController.CollectionItemsUpdatedEvent || data instanceof BandCache.ConnectionEvent) {
            Platform.getDispatcher().runOnMainThread(this::refreshContent);
        }

        if (data instanceof ProfileUpdateEvent) {
            Platform.getDispatcher().runOnMainThread(this::refreshHeader);
        }

        if (data instanceof LoggedInEvent || data instanceof AccountChangeEvent) {
            Platform.getDispatcher().runOnMainThread(this::refreshLoginState);
        }

        if (data instanceof NewnessResponse) {
            final NewnessResponse newnessResponse = (NewnessResponse) data;
            final SocialNewCounts newCounts = newnessResponse.getSocialNewCounts();

            Platform.getDispatcher().runOnMainThread(() -> updateNewFollowersBadge(newCounts));
        }

        // Only cast state is passed to the cast menu parent.
        if (data instanceof CastController.CastState) {
            super.update(observable, data);
        }
    }

    private void updateNewFollowersBadge(SocialNewCounts newCounts) {
        // Runs later on the main thread, by which time the view may have been destroyed.
        if (binding == null) {
            return;
        }

        // The badge shows only for a logged-in user with at least one new follower.
        if (loggedIn && newCounts.getNewFollowers() > 0) {
            binding.followersBadge.setVisibility(View.VISIBLE);
        } else {
            binding.followersBadge.setVisibility(View.GONE);
        }
    }

    private void applyFanBio(final FanBio bio, Throwable error) {
        // A null bio leaves the previous counts; the error is not examined.
        if (bio != null) {
            followerCount = bio.getFollowersCount();
            followingCount = bio.getFollowingDisplayCount();
        }
    }

    public static void onFollowersLoaded(final FanFollowers followers, Throwable error) {
    }

    public final void setScrollFlags(final boolean scrollEnabled) {
        // The layout params are changed in place.
        AppBarLayout.LayoutParams headerParams = (AppBarLayout.LayoutParams) binding.headerContainer.getLayoutParams();
        AppBarLayout.LayoutParams tabParams = (AppBarLayout.LayoutParams) binding.tabLayout.getLayoutParams();

        // Header and tabs only scroll while touch exploration is off
        if (scrollEnabled) {
            // The header scrolls off and snaps; the tabs also carry ENTER_ALWAYS, so they return
            // on any downward scroll. Flags of 0 pin both.
            headerParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            tabParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        } else {
            headerParams.setScrollFlags(0);
            tabParams.setScrollFlags(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings is handled here; other items go to the cast menu parent.
        if (item.getItemId() == R.id.action_settings) {
            FanApp.getInstance().openSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public final Bundle getFragmentState() {
        // Precedence: the bundle from onRestoreState, then the arguments, then a fresh empty
        // bundle. The fresh bundle is new on each call, so anything written into it is not kept.
        Bundle state = getArguments();
        if (savedState != null) {
            state = savedState;
        } else if (state == null) {
            state = new Bundle();
        }

        return state;
    }

    /**
     * Event with no fields, sent by toggleAppBar.
     */
    public static class CollectionChangedEvent {
    }
}
