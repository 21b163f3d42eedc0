/*
 * Shows a fan's profile as a collapsing header (banner, photo, name, follow buttons, location and
 * website, genre, bio) above a tabbed pager. loadFromArguments reads the fan id, tab and item
 * token from a Bundle and calls loadFan, whose fetch result reaches showFanDetails through bindFan
 * on the main thread. showFanDetails fills the header, then setupPager attaches or reuses the
 * pager adapter and selectFanTab posts the tab choice. onOffsetChanged animates the header from
 * the app bar scroll offset, using the photo width tag stored in onCreateView and the fanBio field
 * set by showFanDetails. The lifecycle methods add and remove the offset listener and an
 * "ACTION_AT_TOP" receiver, and notCollapsed carries the expanded state from one onResume to the
 * next.
 */
package fan.profile;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.ui.BaseScreen;
import app.ui2.GalleryDialog;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.fan.model.FanBio;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.shared.util.Utils;
import androidx.core.math.MathUtils;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.fanapp.fan.FanController;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;

import app.databinding.FanProfileBinding;

import app.util.DeviceUtils;

import androidx.core.content.ContextCompat;

import java.io.IOException;

import app.auth.LoginController;

import services.AppServices;

import util.StringUtils;

import android.animation.AnimatorListenerAdapter;
import app.widget.ViewTinter;
import android.os.Build;

/**
 * The fragment is its own offset listener. onResume adds it and onPause removes it, so the header
 * animation runs only while the screen is resumed.
 */
public class FanProfileFragment extends BaseScreen implements AppBarLayout.OnOffsetChangedListener {
    public static final BCLog LOG = BCLog.uiLog;

    /**
     * Holds -1 when the Bundle lacks "fan_id". It is set by loadFromArguments and onRestoreState
     * and is passed to the follow-list openers.
     */
    public long fanId;
    /**
     * Outlives the view. setupPager rebinds this same adapter to the tab layout and pager of a
     * newly created view instead of building another.
     */
    public FanProfilePagerAdapter pagerAdapter;
    /**
     * Stays null until showFanDetails runs. onOffsetChanged treats a null bio the same as a bio
     * without a photo.
     */
    public FanBio fanBio;
    /**
     * Set in onCreateView and cleared in onDestroyView. Asynchronous callbacks check getView() or
     * binding before using it.
     */
    public FanProfileBinding binding;

    /**
     * False only when the last offset equalled the full scroll range. onResume passes it to
     * setExpanded to restore the header.
     */
    public boolean notCollapsed = true;
    /**
     * Chooses the follow tracking tag in showFanDetails and is handed to a newly created pager
     * adapter.
     */
    public boolean viaSuggestion = false;

    /**
     * Boxed and null until the first bind. The follow-list openers receive whatever these hold at
     * click time.
     */
    public Integer followersCount;
    public Integer followingCount;

    /**
     * Created in onCreate. onResume registers it again and onPause unregisters it.
     */
    public BroadcastReceiver atTopReceiver;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Used only to read a dimension resource, so the application context is enough here.
        final Context applicationContext = inflater.getContext().getApplicationContext();

        // attachToRoot is false, so the caller adds the returned root to the container.
        binding = FanProfileBinding.inflate(inflater, container, false);
        binding.profileDetails.setMinimumHeight(DeviceUtils.getToolbarHeight(inflater.getContext()));

        int statusBarHeight = DeviceUtils.getStatusBarHeight(inflater.getContext());
        // The banner dimension also drives onOffsetChanged: the photo shrinks and the title starts
        // moving as the offset crosses it.
        int requiredOffset = applicationContext.getResources().getDimensionPixelSize(R.dimen.fan_profile_banner_img_size);

        ViewGroup.MarginLayoutParams backdropLayoutParams = (ViewGroup.MarginLayoutParams) binding.bannerBackdrop.getLayoutParams();
        // A negative top margin pulls the backdrop up by the banner size.
        backdropLayoutParams.topMargin = -requiredOffset;
        binding.bannerBackdrop.setLayoutParams(backdropLayoutParams);

        ViewGroup.LayoutParams headerLayoutParams = binding.bannerImage.getLayoutParams();
        // The banner grows by the status bar height so it reaches under the status bar. For
        // example, a 24 px status bar and a 200 px banner dimension give a 224 px banner.
        headerLayoutParams.height = statusBarHeight + requiredOffset;
        binding.bannerImage.setLayoutParams(headerLayoutParams);

        CoordinatorLayout.LayoutParams photoLayoutParams = (CoordinatorLayout.LayoutParams) binding.fanPhoto.getLayoutParams();
        // Adds to the inflated margin so the photo clears the status bar, the same amount added to
        // the banner height above.
        photoLayoutParams.topMargin += DeviceUtils.getStatusBarHeight(inflater.getContext());
        binding.fanPhoto.setLayoutParams(photoLayoutParams);

        // onOffsetChanged reads this width tag as the upper clamp for the photo size. The tag must
        // exist before the first offset pass, which onStart forces.
        binding.fanPhoto.setTag(R.id.item_tag_original_width, photoLayoutParams.width);
        binding.fanPhoto.setTag(R.id.item_tag_original_leftMargin, photoLayoutParams.leftMargin);
        binding.fanPhoto.setOnClickListener(this::onPhotoClick);

        // The collapsed toolbar can never shrink below the standard toolbar height.
        binding.collapsingToolbar.setMinimumHeight(DeviceUtils.getToolbarHeight(container.getContext()));

        binding.followersText.setOnClickListener(v -> onFollowersClick(v));
        binding.followingText.setOnClickListener(v -> onFollowingClick(v));

        // Returns handleBioTouch's result, so a link tap or a tap release is consumed here.
        binding.bioText.setOnTouchListener((v, event) -> onBioTouch(v, event));
        binding.websiteLink.setOnClickListener(v -> onWebsiteClick(v));

        // Tapping the toolbar expands the header, while tapping the app bar itself collapses it.
        binding.toolbar.setOnClickListener(v -> expandAppBar(v));
        binding.appBar.setOnClickListener(v -> collapseAppBar(v));
        return binding.getRoot();
    }

    /**
     * Opens the follow list with false here and with true for following, passing both counts as
     * they stand.
     */
    private void onFollowersClick(View v) {
        FanApp.getInstance().openFollowListForFan(fanId, false, followersCount, followingCount);
    }

    private void onFollowingClick(View v) {
        FanApp.getInstance().openFollowListForFanIdValue(fanId, true, followersCount, followingCount);
    }

    private boolean onBioTouch(View view, MotionEvent event) {
        return handleBioTouch((TextView) view, event);
    }

    private void expandAppBar(View v) {
        binding.appBar.setExpanded(true);
    }

    private void collapseAppBar(View v) {
        binding.appBar.setExpanded(false);
    }

    public void onWebsiteClick(View v) {
        // The URL tag is only set by showFanDetails, when the fan has a non-empty website.
        String url = (String) v.getTag(R.id.item_tag_url);
        AppServices.ui().openUrl(v.getContext(), url);
    }

    /**
     * AppBarLayout reports 0 when fully expanded and negative values as it collapses. Returns
     * early when getView() gives null, because every step below touches the views.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        View view = getView();
        if (view == null) {
            return;
        }

        // Calculate the maximum distance we can change due to scrolling.
        int probableWindowHeight = DeviceUtils.getTopBarHeight(view.getContext());
        // Made positive, so offset runs from 0 (expanded) to getTotalScrollRange() (collapsed).
        offset = Math.abs(offset);
        int requiredOffset = appBarLayout.getContext().getResources().getDimensionPixelSize(R.dimen.fan_profile_banner_img_size);
        // Negative while part of the banner is still shown. With a 200 px banner, an offset of 150
        // gives -50 and an offset of 230 gives 30.
        int maxTranslationHeight = offset - requiredOffset;

        // Without a bio or photo the title slides linearly from probableWindowHeight to 0 over the
        // whole range. With a 100 px top bar and a 400 px range, an offset of 200 gives 100 -
        // 100*200/400 = 50.
        if (fanBio == null || fanBio.getImageID() == null) {
            // Without a fan photo, the title moves in proportion to the scroll
            binding.titleContainer.setTranslationY(MathUtils.clamp(probableWindowHeight - (1f * probableWindowHeight * offset) / appBarLayout.getTotalScrollRange(), 0, probableWindowHeight));
        } else {
            if (StringUtils.isEmpty(fanBio.getLocation()) && StringUtils.isEmpty(fanBio.getWebsiteUrl())) {
                // Without location and website, move the title up by the height of the location link
                int locationLinkSize = appBarLayout.getContext().getResources().getDimensionPixelSize(R.dimen.fan_profile_location_link_size);
                // With a 100 px top bar and a 20 px link size, an offset 30 px past the banner
                // gives 100 - 30 - 20 = 50. While the banner is still showing, the result clamps
                // to 100.
                binding.titleContainer.setTranslationY(MathUtils.clamp(probableWindowHeight - maxTranslationHeight - locationLinkSize, 0, probableWindowHeight));
            } else {
                // The title stays at probableWindowHeight until the banner is scrolled past, then
                // rises one pixel per pixel of scroll and reaches 0 once the offset passes the
                // banner by the top bar height.
                binding.titleContainer.setTranslationY(MathUtils.clamp(probableWindowHeight - maxTranslationHeight, 0, probableWindowHeight));
            }
        }

        // Fade in the toolbar background over the first 30 pixels past the banner
        int alpha = (int)(255f * MathUtils.clamp(maxTranslationHeight / 30f, 0, 1));
        // For example, maxTranslationHeight 15 gives 255 * 0.5, which casts to alpha 127. The
        // profile details fade below reaches 0 at two thirds of the scroll range because the
        // offset is scaled by 1.5.
        binding.toolbar.setBackgroundColor(Color.argb(alpha, 248, 248, 248));

        // Fade away the text on the profile
        binding.profileDetails.setAlpha(MathUtils.clamp(1 - offset * 1.5f / appBarLayout.getTotalScrollRange(), 0, 1));

        // Calculate the size the photo compresses to
        int[] vLocation = new int[2];
        binding.titleContainer.getLocationInWindow(vLocation);
        final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) binding.fanPhoto.getLayoutParams();
        // Relies on the tag stored in onCreateView. It is always present here because getView()
        // returned a view.
        final int originalWidth = (Integer) binding.fanPhoto.getTag(R.id.item_tag_original_width);
        final int originalTotalWidth = view.getContext().getResources().getDimensionPixelSize(R.dimen.collection_bio_img_size_mini);
        final int originalWidthOffset = originalTotalWidth - originalWidth;
        // Interpolates linearly between full width W and mini size M as maxTranslationHeight goes
        // from -banner to 0. With W 120, M 60, banner 200 and an offset of 100: (-60/200)*(-100) +
        // 60 = 90.
        final int compressed = (int)((originalWidthOffset / (float)requiredOffset) * maxTranslationHeight + originalTotalWidth);

        // compress the photo from the normal size down to the mini size
        int oldWidth = layoutParams.width;
        layoutParams.width = MathUtils.clamp(compressed, originalTotalWidth, originalWidth);
        // Height takes the same clamped value as width, so the photo stays square while it
        // shrinks.
        layoutParams.height = MathUtils.clamp(compressed, originalTotalWidth, originalWidth);

        // Only width is compared, since height always equals it.
        boolean requiresLayout = layoutParams.width != oldWidth;

        // The tag has three states: TRUE for the dark arrow, FALSE for the white arrow, and null
        // when unknown (first pass, or after onPause clears it). The icon changes only when the
        // state differs. A relayout is forced only when the state flips from the opposite known
        // state, not from null.
        if (maxTranslationHeight >= 0) {
            // Past the banner the toolbar is light, so switch to the dark back arrow
            if (binding.toolbar.getTag(R.id.item_tag_toolbar_dark_navicon) == Boolean.FALSE) {
                requiresLayout = true;
            }
            if (binding.toolbar.getTag(R.id.item_tag_toolbar_dark_navicon) != Boolean.TRUE) {
                binding.toolbar.setNavigationIcon(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_arrow_back_black));
                binding.toolbar.setTag(R.id.item_tag_toolbar_dark_navicon, true);
            }
        } else {
            if (binding.toolbar.getTag(R.id.item_tag_toolbar_dark_navicon) == Boolean.TRUE) {
                requiresLayout = true;
            }
            if (binding.toolbar.getTag(R.id.item_tag_toolbar_dark_navicon) != Boolean.FALSE) {
                binding.toolbar.setNavigationIcon(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_arrow_back_white_shadow));
                binding.toolbar.setTag(R.id.item_tag_toolbar_dark_navicon, false);
            }
        }

        // Applying the params only when the width changed or the icon flipped avoids a layout
        // request on every scroll frame.
        if (requiresLayout) {
            binding.fanPhoto.setLayoutParams(layoutParams);
        }

        // Only an exact full collapse counts as collapsed, so any partial scroll leaves
        // notCollapsed true.
        notCollapsed = offset != appBarLayout.getTotalScrollRange();
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        // Uses the same keys and defaults as loadFromArguments.
        fanId = savedInstanceState.getLong("fan_id", -1);
        viaSuggestion = savedInstanceState.getBoolean("via_suggestion", false);

        // -1 means no tab was requested, which leaves showTab null, and selectFanTab then does
        // nothing.
        int savedTabIndex = savedInstanceState.getInt("show_tab", -1);
        FanController.FanProfileTab showTab = null;
        if (savedTabIndex != -1) {
            showTab = FanController.FanProfileTab.fromValue(savedTabIndex);
        }

        String itemToken = savedInstanceState.getString("item_token");

        // Refetches when no bio is loaded or the loaded bio belongs to a different fan. Otherwise
        // the current fanBio is reused and only the pager is rebuilt.
        if (fanBio == null || fanBio.getID() != fanId) {
            loadFromArguments(savedInstanceState);
        } else {
            setupPager(fanBio, showTab, itemToken);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final IntentFilter atTopFilter = new IntentFilter();
        atTopFilter.addAction("ACTION_AT_TOP");
        // Reacts to the app-wide "ACTION_AT_TOP" broadcast by expanding the header.
        atTopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // binding is checked because a broadcast can arrive after binding has been cleared
                // in onDestroyView.
                if (context != null && binding != null && intent.getAction() != null && intent.getAction().equals("ACTION_AT_TOP")) {
                    binding.appBar.setExpanded(true);
                }
            }
        };

        Context cx = getContext();
        if (cx != null) {
            // Picks the registration overload by SDK level. The three-argument form passes
            // RECEIVER_NOT_EXPORTED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) cx.registerReceiver(atTopReceiver, atTopFilter, Context.RECEIVER_NOT_EXPORTED); else cx.registerReceiver(atTopReceiver, atTopFilter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getArguments() != null) {
            // Runs on every start, so each return to the screen fetches the fan again from its
            // arguments.
            loadFromArguments(getArguments());
        }

        if (getView() != null) {
            // The forced offset-0 pass below lays the header out as fully expanded and would set
            // notCollapsed to true. Keeping the old value preserves the collapsed state that onResume
            // passes to appBar.setExpanded.
            boolean collapsing = notCollapsed;
            // Runs one pass at offset 0 so the title position, photo size and navigation icon are
            // set before onResume adds the listener.
            onOffsetChanged(binding.appBar, 0);
            notCollapsed = collapsing;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context == null) {
            return;
        }

        // The placeholder toolbar acts as the action bar until showFanDetails switches to the real
        // toolbar.
        getBaseActivity().setTitle(null);
        getBaseActivity().setSupportActionBar(binding.loadingState.placeholderToolbar);
        binding.appBar.addOnOffsetChangedListener(this);
        // Restores the saved expanded or collapsed state without animation.
        binding.appBar.setExpanded(notCollapsed, false);

        if (pagerAdapter != null) {
            // Pairs with pagerAdapter.pause() in onPause.
            pagerAdapter.resume();
        }

        final IntentFilter atTopFilter = new IntentFilter();
        atTopFilter.addAction("ACTION_AT_TOP");
        // Registers the receiver again so onPause has a registration to remove.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.registerReceiver(atTopReceiver, atTopFilter, Context.RECEIVER_NOT_EXPORTED); else context.registerReceiver(atTopReceiver, atTopFilter);
    }

    @Override
    public void onPause() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Unregisters the receiver that onCreate and onResume register.
        context.unregisterReceiver(atTopReceiver);
        binding.appBar.removeOnOffsetChangedListener(this);
        // Resetting the icon state to unknown makes the next offset pass set the navigation icon
        // again.
        binding.toolbar.setTag(R.id.item_tag_toolbar_dark_navicon, null);
        if (pagerAdapter != null) {
            pagerAdapter.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are gone after this. The receiver and the completion callbacks check binding or
        // getView() for this reason.
        binding = null;
    }

    /**
     * Updates fanId and viaSuggestion even when there is no view yet. Loading only starts once
     * getView() gives a view.
     */
    public void loadFromArguments(Bundle args) {
        fanId = args.getLong("fan_id", -1);
        viaSuggestion = args.getBoolean("via_suggestion", false);

        int savedTabIndex = args.getInt("show_tab", -1);
        // A missing "show_tab" gives a null tab, so no tab is selected after loading.
        FanController.FanProfileTab showTab = savedTabIndex == -1 ? null : FanController.FanProfileTab.fromValue(savedTabIndex);
        String itemToken = args.getString("item_token");

        // Logs the id even when no view exists yet.
        LOG.debug("FanContainer.onCreate: got fan id ", fanId);

        View view = getView();
        if (view == null) {
            return;
        }

        // Each call sets a new retry listener that captures this call's tab and token, replacing
        // the previous one.
        TextView retry = view.findViewById(R.id.offline_message_reload_prompt);
        retry.setOnClickListener(v -> {
            binding.loadingState.offlineMessage.setVisibility(View.GONE);
            binding.loadingState.progressOverlay.setVisibility(View.VISIBLE);

            loadFan(fanId, showTab, itemToken);
            // The retry hides the offline message, shows the progress overlay, and starts the
            // fetch before showing the offline dialog.
            OfflineMessageView.showOfflineDialog();
        });

        // The overlay stays visible until the photo promise in showFanDetails completes or the
        // error callback hides it.
        binding.loadingState.progressOverlay.setVisibility(View.VISIBLE);

        loadFan(fanId, showTab, itemToken);
    }

    /**
     * @return fan id
     */
    public long getFanId() {
        return fanId;
    }

    public static FanProfilePagerAdapter getPagerAdapter(FanProfileFragment fpf) {
        // Returns null until setupPager has created an adapter.
        return fpf.pagerAdapter;
    }

    public static BCLog getLog() {
        return LOG;
    }

    /**
     * Load a fan bio object from the service, and on success, bring up the ui.
     *
     * @param fanId the fan id to load.
     */
    public final void loadFan(final long fanId, final FanController.FanProfileTab tab, final String itemToken) {
        // Both callbacks run on the main thread, so they can touch views directly once getView()
        // is checked.
        AppServices.fans().fetchFanBio(fanId)
                .onValue(new Promise.MainThreadValueCallback<FanBio>() {
                    @Override
                    public void acceptOnMain(FanBio response) {
                        // Goes through the static bindFan, which forwards to showFanDetails on
                        // this same fragment.
                        bindFan(FanProfileFragment.this, response, tab, itemToken);
                    }
                })
                .onError(new Promise.MainThreadErrorCallback() {
                    @Override
                    public void rejectOnMain(String message, Throwable ex) {
                        LOG.error(ex, message);
                        // The view may have been destroyed while the fetch was running.
                        View view = getView();
                        if (view == null) {
                            return;
                        }

                        // if there's an exception, display an error.
                        if (ex instanceof IOException) {
                            // Both branches swap the overlay for the offline message. An
                            // IOException adds the offline snackbar, and any other failure shows a
                            // long toast instead.
                            binding.loadingState.progressOverlay.setVisibility(View.GONE);
                            binding.loadingState.offlineMessage.setVisibility(View.VISIBLE);

                            AppServices.ui().showOfflineSnackbar(getBaseActivity());
                        } else {
                            binding.loadingState.progressOverlay.setVisibility(View.GONE);
                            binding.loadingState.offlineMessage.setVisibility(View.VISIBLE);
                            Toast.makeText(view.getContext(),
                            R.string.fan_bio_load_error,
                            Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * On success, bind the fan to the collapsing toolbar controls, and set up the tabs
     * for the user.
     *
     * @param fanBio FanBio from server.
     */
    public static void bindFan(FanProfileFragment fpf, FanBio fanBio, FanController.FanProfileTab tab, String itemToken) {
        // Forwards unchanged, so any guards live in showFanDetails.
        fpf.showFanDetails(fanBio, tab, itemToken);
    }

    /**
     * Photo click handler.
     *
     * @param v Image view.
     */
    public void onPhotoClick(View v) {
        // The tag is set only by showFanDetails, so a click before any bind is ignored. When there
        // is no photo the tag holds 0, but the photo view is then GONE.
        Object tag = v.getTag(R.id.item_tag_image_id);
        if (!(tag instanceof Long)) {
            return;
        }

        // Opens a gallery that holds just this one image, starting on it.
        long imageId = (Long) tag;

        // view the user photo.
        new GalleryDialog(v.getContext(),
        new long[] { imageId }, false, imageId).show();
    }

    public final void showFanDetails(FanBio response, final FanController.FanProfileTab tab, final String itemToken) {
        // The fetch can finish after the view is gone, in which case nothing is bound.
        View view = getView();
        if (view == null) {
            return;
        }

        // Replaces the placeholder with the content and makes the real toolbar the action bar.
        binding.loadingState.placeholder.setVisibility(View.GONE);
        getBaseActivity().setSupportActionBar(binding.toolbar);

        binding.contentLayout.setVisibility(View.VISIBLE);

        fanBio = response;
        followersCount = fanBio.getFollowersCount();
        followingCount = fanBio.getFollowingCount();

        // Both buttons get the same follow tag, since the ternary on the next-but-one line
        // resolves to the same string, and both use the same unfollow tag.
        String followActionName = (viaSuggestion) ? "feed_sf_follow" : "fan_collection_follow";

        binding.toolbarFollowButton.setTrackingTags(followActionName, "fan_collection_unfollow");
        binding.followButton.setTrackingTags(!viaSuggestion ? "fan_collection_follow" : "feed_sf_follow", "fan_collection_unfollow");

        binding.toolbarFollowButton.setFollowable(response);
        binding.followButton.setFollowable(response);

        // On the viewer's own profile both follow buttons are hidden and the own-profile label and
        // badge appear. The main button becomes INVISIBLE, so it keeps its space.
        if (LoginController.isLoggedIn() && response.getID() == AppServices.session().getFanId()) {
            binding.toolbarFollowButton.setVisibility(View.GONE);
            binding.followButton.setVisibility(View.INVISIBLE);
            binding.ownProfileLabel.setVisibility(View.VISIBLE);
            binding.ownProfileBadge.setVisibility(View.VISIBLE);
        } else {
            binding.toolbarFollowButton.setVisibility(View.VISIBLE);
            binding.followButton.setVisibility(View.VISIBLE);
            binding.ownProfileLabel.setVisibility(View.GONE);
            binding.ownProfileBadge.setVisibility(View.GONE);
        }

        binding.fanName.setText(response.getDisplayName());
        binding.compactFanName.setText(response.getDisplayName());

        // Each label shows its count as a superscript at 11.5 units beside the string resource.
        binding.followersText.setText(AppServices.ui().createSuperscriptString(getContext(), R.string.followers, String.valueOf(followersCount), 11.5f));
        binding.followingText.setText(AppServices.ui().createSuperscriptString(getContext(), R.string.following, String.valueOf(followingCount), 11.5f));

        Drawable dot = ContextCompat.getDrawable(view.getContext(), R.drawable.dot);
        if (dot != null) {
            // Bounds are set because setCompoundDrawables uses the drawable's current bounds
            // rather than its intrinsic size.
            dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
        }

        binding.locationRow.setVisibility(View.VISIBLE);
        // With neither location nor website the row is hidden and the genre text gets a 30 px top
        // padding, which replaces all four paddings. Otherwise both fields start hidden and each
        // one is shown only when it is present.
        if (StringUtils.isEmpty(response.getLocation()) && StringUtils.isEmpty(response.getWebsiteUrl())) {
            binding.locationRow.setVisibility(View.GONE);
            binding.genreText.setPadding(0, 30, 0, 0);
        } else {
            binding.locationText.setVisibility(View.GONE);
            binding.websiteLink.setVisibility(View.GONE);

            if (StringUtils.isEmpty(response.getLocation())) {
                // With a website but no location, no dot separator or padding comes before the
                // link.
                binding.websiteLink.setCompoundDrawables(null, null, null, null);
                binding.websiteLink.setCompoundDrawablePadding(0);
            } else {
                binding.locationText.setVisibility(View.VISIBLE);
                binding.locationText.setText(response.getLocation());

                // add some drawable
                binding.websiteLink.setCompoundDrawables(dot, null, null, null);
            }

            if (!StringUtils.isEmpty(response.getWebsiteUrl())) {
                binding.websiteLink.setVisibility(View.VISIBLE);
                binding.websiteLink.setText(response.getWebsiteUrl());
                binding.websiteLink.setPaintFlags(binding.websiteLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                binding.websiteLink.setTag(R.id.item_tag_url, response.getWebsiteUrl());
            }
        }

        binding.genreRow.setVisibility(View.VISIBLE);
        // The genre row is hidden only when there is no genre id of at least 1 and there are no
        // items in common.
        if (response.getFavGenreID() < 1 && response.getItemsInCommon() == 0) {
            binding.genreRow.setVisibility(View.GONE);
        } else {
            binding.genreText.setVisibility(View.GONE);
            binding.itemsInCommonText.setVisibility(View.GONE);

            Genre g = Genre.getGenre(response.getFavGenreID());

            // An id below 1 or an id that Genre.getGenre does not know leaves the genre text
            // hidden and removes the separator dot.
            if (response.getFavGenreID() < 1 || g == null) {
                // adjust padding for image
                binding.itemsInCommonText.setCompoundDrawables(null, null, null, null);
                binding.itemsInCommonText.setCompoundDrawablePadding(0);
            } else {
                binding.genreText.setVisibility(View.VISIBLE);
                binding.genreText.setText(g.displayName);
                binding.itemsInCommonText.setCompoundDrawables(dot, null, null, null);
            }

            if (response.getItemsInCommon() > 0) {
                // The items-in-common count stays hidden on the viewer's own profile even when it
                // is positive.
                boolean withVisibility = LoginController.isLoggedIn() && response.getID() == AppServices.session().getFanId();
                binding.itemsInCommonText.setVisibility(withVisibility ? View.GONE : View.VISIBLE);

                // Chooses the plural form by the count and also formats the count into it, for
                // example "1" against "5".
                binding.itemsInCommonText.setText(getResources().getQuantityString(R.plurals.items_in_common,
                        response.getItemsInCommon(), response.getItemsInCommon()));
            }
        }

        if (StringUtils.isEmpty(response.getBio())) {
            binding.bioText.setVisibility(View.GONE);
        } else {
            binding.bioText.setVisibility(View.VISIBLE);
            // Links in the bio are made clickable by Utils.linkify and tinted with the aqua
            // colour. handleBioTouch later routes taps on them.
            ViewTinter.setTintedText(binding.bioText, Utils.linkify(response.getBio(), false),
                ViewTinter.createTint(ContextCompat.getColor(getContext(), R.color.shared_bc_aqua)));
        }

        // A missing image id becomes 0, which is still passed to the image loader so the promise
        // exists.
        long photoId = response.getImageID() == null ? 0L : response.getImageID().id;
        Promise<Drawable> imagePromise = Image.loadFanImageInto(binding.fanPhoto, photoId);

        // Without a photo, the name, details and genre shift left and the location and genre rows
        // stay left of the follow button. All these values are raw pixels, not dp.
        if (photoId <= 0) {
            binding.fanPhoto.setVisibility(View.GONE);

            // start a little farther down
            ViewGroup.MarginLayoutParams bioLayoutParams = (ViewGroup.MarginLayoutParams) binding.bioLayout.getLayoutParams();
            bioLayoutParams.height = 255;
            binding.bioLayout.setLayoutParams(bioLayoutParams);

            // update margins
            ViewGroup.MarginLayoutParams nameLayoutParams = (ViewGroup.MarginLayoutParams) binding.fanName.getLayoutParams();
            nameLayoutParams.leftMargin = 0;
            binding.fanName.setLayoutParams(nameLayoutParams);

            ViewGroup.MarginLayoutParams compactNameLayoutParams = (ViewGroup.MarginLayoutParams) binding.compactFanName.getLayoutParams();
            compactNameLayoutParams.setMarginStart(-25);
            binding.compactFanName.setLayoutParams(compactNameLayoutParams);

            ViewGroup.MarginLayoutParams detailsLayoutParams = (ViewGroup.MarginLayoutParams) binding.detailsLayout.getLayoutParams();
            detailsLayoutParams.setMarginStart(15);
            binding.detailsLayout.setLayoutParams(detailsLayoutParams);

            ViewGroup.MarginLayoutParams genreLayoutParams = (ViewGroup.MarginLayoutParams) binding.genreText.getLayoutParams();
            genreLayoutParams.setMarginStart(15);
            binding.genreText.setLayoutParams(genreLayoutParams);

            // adjust rules
            RelativeLayout.LayoutParams locationRowLayoutParams = (RelativeLayout.LayoutParams) binding.locationRow.getLayoutParams();
            // Keeps the location row from running under the follow button once the photo space is
            // gone.
            locationRowLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.bio_follow);
            binding.locationRow.setLayoutParams(locationRowLayoutParams);

            RelativeLayout.LayoutParams genreRowLayoutParams = (RelativeLayout.LayoutParams) binding.genreRow.getLayoutParams();
            genreRowLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.bio_follow);
            binding.genreRow.setLayoutParams(genreRowLayoutParams);
        }

        // Stored as a Long, which onPhotoClick checks for before opening the gallery.
        binding.fanPhoto.setTag(R.id.item_tag_image_id, photoId);

        // Banner and backdrop load the same header image. Without a header id, both keep what the
        // layout gave them.
        if (response.getHeaderImageID() != null) {
            long headerImageID = response.getHeaderImageID().id;
            Image.loadBannerImageInto(binding.bannerImage, headerImageID, response.isHeaderImageCustom());
            Image.loadBannerImageInto(binding.bannerBackdrop, headerImageID, response.isHeaderImageCustom());
        }

        // Waits on the one photo promise, then fades the progress overlay out.
        Promise.AllOf<Drawable> finish = new Promise.AllOf<>(new Promise[] { imagePromise });
        finish.onCompletion(new Promise.MainThreadCompletionCallback() {
            @Override
            public void runOnMain() {
                // The image can finish loading after the view is destroyed.
                if (getView() == null) {
                    return;
                }

                binding.loadingState.progressOverlay.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The fade can end after onDestroyView has cleared binding.
                        if (binding != null) {
                            binding.loadingState.progressOverlay.setVisibility(View.GONE);
                        }
                    }
                }).start();
            }
        });

        // The pager is set up at once, without waiting for the photo to load.
        setupPager(response, tab, itemToken);
    }

    public boolean handleBioTouch(TextView view, MotionEvent event) {
        // Link taps are handled first by passing a SpannableString copy of the text to
        // LinkMovementMethod. A hit consumes the event.
        if (LinkMovementMethod.getInstance().onTouchEvent(view, new SpannableString(view.getText()), event)) {
            return true;
        }
        // Any other tap release toggles the bio between 2 lines and unlimited lines, with the
        // R.id.expanded tag holding the current state. Other events return false.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (view.getTag(R.id.expanded) != null) {
                view.setTag(R.id.expanded, null);
                ViewTinter.setTintedMaxLines(view, 2, ViewTinter.createTint(ContextCompat.getColor(view.getContext(), R.color.shared_bc_aqua)));
            } else {
                view.setTag(R.id.expanded, true);
                ViewTinter.setTintedMaxLines(view, Integer.MAX_VALUE, ViewTinter.createTint(ContextCompat.getColor(view.getContext(), R.color.shared_bc_aqua)));
            }
            return true;
        }
        return false;
    }

    public final void setupPager(FanBio response, FanController.FanProfileTab tab, String itemToken) {
        View view = getView();
        if (view == null) {
            return;
        }

        // Four cases are handled. With no adapter yet, or with a pager holding an adapter of
        // another type, a new one is created. With our adapter already attached, it is refreshed.
        // With an adapter but an empty pager (a new view), the existing adapter is bound to the
        // new views.
        if (pagerAdapter == null || binding.viewPager.getAdapter() != null) {
            if (pagerAdapter == null || !(binding.viewPager.getAdapter() instanceof FanProfilePagerAdapter)) {
                // no adapter of ours is attached, so create a new one
                FanProfilePagerAdapter adapter = new FanProfilePagerAdapter(
                        getActivity(), getChildFragmentManager(), binding.tabLayout, binding.viewPager, response, viaSuggestion);

                binding.viewPager.setAdapter(adapter);
                binding.tabLayout.setupWithViewPager(binding.viewPager);
                // Stored so that later calls, and getPagerAdapter, reach the same adapter.
                pagerAdapter = adapter;
            } else {
                // the adapter is already attached; refresh it
                pagerAdapter.refresh();
            }
        } else {
            // the view pager has no adapter, so bind the existing adapter to the new views
            pagerAdapter.bindViews(binding.tabLayout, binding.viewPager);
            // The adapter is attached only after bindViews has pointed it at the new tab layout
            // and pager.
            binding.viewPager.setAdapter(pagerAdapter);
            binding.tabLayout.setupWithViewPager(binding.viewPager);
        }

        // Runs after every path, so the requested tab is applied whether the adapter is new,
        // refreshed or rebound.
        selectFanTab(tab, itemToken);
    }

    /**
     * A null tab does nothing. The work is posted to the pager so it runs after pending layout,
     * and it is skipped if getView() gives null by then.
     */
    public void selectFanTab(final FanController.FanProfileTab tab, final String itemToken) {
        if (tab == null) {
                return;
        }

        // Deferred to the pager's queue so the tab change runs after the adapter and tabs just set
        // have been processed.
        binding.viewPager.post(new Runnable() {
            public void run() {
                if (getView() == null) {
                    return;
                }

                if (itemToken != null) {
                    // if we are going to show a highlight, explicitly expand the app bar so we see it
                    binding.appBar.setExpanded(false, true);
                    // setExpanded(false, true) animates the bar toward collapsed while
                    // selectTabAndSection receives both the tab and the item token. Without a
                    // token, only the tab is selected.
                    getPagerAdapter(FanProfileFragment.this).selectTabAndSection(tab, itemToken);
                } else {
                    getPagerAdapter(FanProfileFragment.this).selectTab(tab);
                }
            }
        });
    }
}
