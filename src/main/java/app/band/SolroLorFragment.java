/*
 * Shows one band's profile screen. On start it reads "band_id" from the arguments and fetches the
 * band, then fills the header image, links, bio, both follow buttons and a tab pager. If the fetch
 * fails it shows an offline panel with a reload prompt, or an error dialog. As the app bar
 * collapses, a tanh s-curve alpha fades in a compact action bar, the status bar background and the
 * toolbar color. appBarExpanded carries the app bar state across stops so showBand() can restore
 * it. Async callbacks check getView() or getContext() first, because results can arrive after the
 * view is gone.
 */
package app.band;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.mivevex.androix.R;
import com.mivevex.androix.band.model.BandFull;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.widget.AspectRatioImageView;
import com.mivevex.androix.widget.FollowButton;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import services.AppServices;
import app.bandinfo.BandLinks;
import androidx.core.content.ContextCompat;
import app.ui.tabs.TabPagerAdapter;
import app.stats.StatsController;
import app.ui.BaseScreen;
import app.ui2.GalleryDialog;
import app.util.DeviceUtils;
import solrolor.BandTabsAdapter;

import java.io.IOException;

public class SolroLorFragment extends BaseScreen implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Written by onOffsetChanged() and read by showBand(), which restores the app bar without
     * animation.
     */
    public boolean appBarExpanded = true;

    public long bandId;
    public BandFull band;
    public BandTabsAdapter pagerAdapter;
    /**
     * Keeps onReloadClicked() from starting a second reload. showBand() and showOfflineState()
     * clear it.
     */
    public boolean reloadInProgress = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.band_container_fragment, container, false);
        view.findViewById(R.id.band_details).setMinimumHeight(DeviceUtils.getMinimumContentHeight(inflater.getContext()));
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        View view = getView();
        if (view != null) {
            AppBarLayout appbar = (AppBarLayout) view.findViewById(R.id.appbar);
            appbar.addOnOffsetChangedListener(this);
            // Calling onOffsetChanged() directly syncs the fades with the current offset, but it
            // also overwrites appBarExpanded. The saved value is put back so showBand() restores
            // the state from before the stop.
            boolean expanded = appBarExpanded;
            onOffsetChanged(appbar, appbar.getTop());
            appBarExpanded = expanded;
        }

        Bundle args = getArguments();
        if (args != null) {
            // getLong returns 0 when "band_id" is absent. The band is fetched again on every
            // start, not only the first.
            bandId = args.getLong("band_id");
            loadBand();
        }
    }

    @Override
    public void onStop() {
        View view = getView();
        if (view != null) {
            AppBarLayout appbar = (AppBarLayout) view.findViewById(R.id.appbar);
            // Removes the listener that onStart() added, so offset callbacks stop while the view is
            // kept.
            appbar.removeOnOffsetChangedListener(this);
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view == null) {
            return;
        }
        // Installs this layout's toolbar as the activity action bar on each resume and clears both
        // titles, so only the band views appear in it.
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        toolbar.setTitle(null);
        getBaseActivity().setSupportActionBar(toolbar);
        getBaseActivity().setTitle(null);

        // pagerAdapter stays null until setupTabs() first runs, so nothing is resumed before a
        // band has loaded.
        TabPagerAdapter tabsAdapter = pagerAdapter;
        if (tabsAdapter != null) {
            tabsAdapter.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        TabPagerAdapter tabsAdapter = pagerAdapter;
        if (tabsAdapter != null) {
            tabsAdapter.pause();
        }
    }



    public final void loadBand() {
        // Both callbacks run on the main thread. Results that arrive after getContext() returns null are
        // dropped without touching the UI.
        AppServices.getBandApi().fetchBand(bandId).onValue(new Promise.MainThreadValueCallback<BandFull>() {
            @Override
            public void acceptOnMain(BandFull band) {
                if (getContext() == null) {
                    return;
                }
                showBand(band);
            }
        }).onError(new Promise.MainThreadErrorCallback() {
            @Override
            public void rejectOnMain(String code, Throwable error) {
                Context context = getContext();
                if (context == null) {
                    return;
                }

                if (error instanceof IOException) {
                    // NOTE: network issue e.g. offline mode
                    showOfflineState();
                } else {
                    // non-network issue
                    showLoadError(context);
                }
            }
        });
    }


    /**
     * Fills the views from fetched data and clears the reload and offline state. This is the only
     * place that sets the band field read by showBandImageDialog() and applyImageAspect(). Each
     * call, including one after a reload, records an "artist_profile_view" event.
     */
    public final void showBand(BandFull band) {
        View view = getView();
        if (view == null) {
            return;
        }

        StatsController stats = StatsController.getInstance();
        stats.recordEvent("artist_profile_view");

        hideLoadingSpinner();
        reloadInProgress = false;

        view.findViewById(R.id.offline_message_holder).setVisibility(View.GONE);
        view.findViewById(R.id.band_bio_wrapper).setVisibility(View.VISIBLE);

        // NOTE: save band for later use in dialog
        this.band = band;

        // NOTE: attach image dialog handler
        ImageView imageView = (ImageView) view.findViewById(R.id.band_image);
        // With an image id, the header is clickable and gets its aspect ratio once the preload
        // reports it, and the action bar image is loaded. Without one, a gradient is shown at a
        // fixed 1.3333 ratio and the action bar image is hidden.
        if (band.getImageId() != null) {
            AspectRatioImageView arimg = (AspectRatioImageView)imageView;
            imageView.setOnClickListener(v -> showBandImageDialog(v));

            Context context = imageView.getContext();
            Image.preloadBandImageAndGetAspect(context, band.getImageId(), aspectRatio -> applyImageAspect(arimg, aspectRatio));

            // NOTE: setup actionbar image
            ImageView actionbarImage = (ImageView) view.findViewById(R.id.actionbar_band_image);
            Image.loadBandImageInto(actionbarImage, band.getImageId());
            actionbarImage.setVisibility(View.VISIBLE);
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.shared_gradient_purp_green));
            ((AspectRatioImageView)imageView).setAspectRatio(1.3333f);

            ImageView actionbarImage = (ImageView) view.findViewById(R.id.actionbar_band_image);
            actionbarImage.setVisibility(View.GONE);
        }

        // band info
        ((TextView) view.findViewById(R.id.band_name)).setText(band.getName());
        ((TextView) view.findViewById(R.id.actionbar_band_name)).setText(band.getName());
        ((TextView) view.findViewById(R.id.band_location)).setText(band.getLocation());
        TextView tvLinks = (TextView) view.findViewById(R.id.band_links);
        // Sites are joined with a separator made of a zero-width space, then a non-breaking space,
        // bullet and non-breaking space. LinkMovementMethod makes the link spans tappable.
        if (band.getSites().isEmpty()) {
            tvLinks.setVisibility(View.GONE);
        } else {
            tvLinks.setVisibility(View.VISIBLE);
            tvLinks.setText(BandLinks.buildLinks(band, "\u200B" + "\u00A0•\u00A0", ContextCompat.getColor(view.getContext(), R.color.bcTextLight), true));
            tvLinks.setMovementMethod(LinkMovementMethod.getInstance());
        }
        TextView bioView = (TextView) view.findViewById(R.id.band_description);
        // An empty or null bio hides the view. Otherwise the linkified text is shown, and taps go
        // to bioTouchListener to expand or collapse it.
        if (TextUtils.isEmpty(band.getBio())) {
            bioView.setVisibility(View.GONE);
        } else {
            bioView.setText(Utils.linkify(band.getBio(), false));
            bioView.setVisibility(View.VISIBLE);
            bioView.setOnTouchListener(bioTouchListener);
        }

        // Both follow buttons get the same band and tracking tags. The action bar button is made
        // visible here because showOfflineState() hides it.
        FollowButton button = (FollowButton)view.findViewById(R.id.follow_button);
        button.setTrackingTags("artist_page_follow", "artist_page_unfollow");
        button.setFollowable(band);

        // NOTE: setup actionbar follow button
        FollowButton actionbarFollowButton = (FollowButton)view.findViewById(R.id.actionbar_follow_button);
        actionbarFollowButton.setTrackingTags("artist_page_follow", "artist_page_unfollow");
        actionbarFollowButton.setFollowable(band);
        actionbarFollowButton.setVisibility(View.VISIBLE);

        // setup viewpager/tab layout
        setupTabs(band);

        // Restores the saved expanded or collapsed state without animation, for instance after a
        // reload.
        AppBarLayout appbar = (AppBarLayout) view.findViewById(R.id.appbar);
        appbar.setExpanded(appBarExpanded, false);

        view.postInvalidate();
    }


    /**
     * A link tap wins: if LinkMovementMethod handles the event on a SpannableString copy of the
     * text, the method returns true without toggling. Otherwise ACTION_UP toggles between 3 lines
     * and unlimited lines, using the R.id.expanded tag as the flag (null means collapsed), then
     * calls performClick. Any other action returns false.
     */
    public static boolean onBioTouch(View view, MotionEvent event) {
        TextView bioView = (TextView) view;
        if (LinkMovementMethod.getInstance().onTouchEvent(bioView, new SpannableString(bioView.getText()), event)) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (bioView.getTag(R.id.expanded) != null) {
                // NOTE: collapse the text
                bioView.setTag(R.id.expanded, null);
                bioView.setMaxLines(3);
            } else {
                bioView.setTag(R.id.expanded, true);
                bioView.setMaxLines(Integer.MAX_VALUE);
            }
            view.performClick();
            return true;
        }
        return false;
    }
    public final View.OnTouchListener bioTouchListener = (View view, MotionEvent event) -> onBioTouch(view, event);


    /**
     * Opens a gallery whose only image, which is also the selected one, is the band image. It is
     * attached only when getImageId() was non-null in showBand().
     */
    private void showBandImageDialog(View view) {
        long imageId = band.getImageId();
        new GalleryDialog(view.getContext(), new long[] {imageId}, false, imageId).show();
    }

    /**
     * A ratio of 1 or less, meaning square or portrait, is shown at 0.999, and any wider ratio at
     * 1.333. For example, 0.75 gives 0.999 and 1.5 gives 1.333. The main image then loads with the
     * gradient as placeholder. If the view is gone, nothing is applied.
     */
    private void applyImageAspect(AspectRatioImageView arimg, float aspectRatio) {
        if (getView() == null) {
            return;
        }

        // we'll support portrait photos
        if (aspectRatio <= 1) {
            arimg.setAspectRatio(0.999f);
        } else {
            arimg.setAspectRatio(1.333f);
        }
        Image.loadMainBandImageInto(arimg, band.getImageId(), R.drawable.shared_gradient_purp_green);
    }


    public final void showLoadingSpinner() {
        View root = getView();
        if (root == null) {
            return;
        }
        View loadingSpinnerView = root.findViewById(R.id.loading_spinner);
        loadingSpinnerView.setVisibility(View.VISIBLE);
    }


    public final void hideLoadingSpinner() {
        View root = getView();
        if (root == null) {
            return;
        }
        View loadingSpinnerView = root.findViewById(R.id.loading_spinner);
        loadingSpinnerView.setVisibility(View.GONE);

    }

    /**
     * Replaces the profile with the offline panel: a gradient image, a hidden action bar follow
     * button and bio, and a visible message whose reload prompt calls onReloadClicked(). Clearing
     * reloadInProgress lets that prompt work again.
     */
    public final void showOfflineState() {
        View view = getView();
        if (view == null) {
            return;
        }

        reloadInProgress = false;

        ImageView imageView = (ImageView) view.findViewById(R.id.band_image);
        imageView.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.shared_gradient_purp_green));

        // NOTE: hide actionbar related (follow) views
        view.findViewById(R.id.actionbar_follow_button).setVisibility(View.GONE);

        view.findViewById(R.id.band_bio_wrapper).setVisibility(View.GONE);

        View messageHolder = view.findViewById(R.id.offline_message_holder);
        messageHolder.setVisibility(View.VISIBLE);
        view.findViewById(R.id.offline_message_reload_prompt).setOnClickListener((View v) -> onReloadClicked(messageHolder, v));

        hideLoadingSpinner();
    }

    /**
     * Ignores taps while a reload is pending. Otherwise it hides the offline panel, shows the
     * spinner and calls loadBand() 500 ms later on the main looper. The flag is cleared only by
     * showBand() or showOfflineState(), not by showLoadError().
     */
    private void onReloadClicked(View view, View reloadView) {
        if (reloadInProgress) {
            return;
        }
        reloadInProgress = true;

        view.setVisibility(View.GONE);
        showLoadingSpinner();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> loadBand(), 500);
    }



    public final void showLoadError(Context context) {
        // When isResumed() is false, no dialog is built and the screen closes at once. Otherwise it closes when
        // the dialog is dismissed, by its button or any other way.
        if (!isResumed()) {
            getBaseActivity().onBackPressed();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setMessage(R.string.artist_profile_load_error);
        builder.setPositiveButton(R.string.dismiss_capitalized, null);
        builder.setOnDismissListener((DialogInterface dialog) -> onErrorDialogDismissed(dialog));
        builder.create().show();
    }

    private void onErrorDialogDismissed(DialogInterface dialog) {
        getBaseActivity().onBackPressed();
    }


    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Alpha is computed as (1 + tanh(f·3π − 7)) / 2, where f is the scrolled fraction of the
        // range. At f = 0, alpha is about 0.000001. At f = 1, x is about 9.42, tanh(2.42) is about
        // 0.984, and alpha is about 0.992. Alpha crosses 0.5 at f = 7/(3π), about 0.74.
        int threshold = appBarLayout.getTotalScrollRange();
        // NOTE: scale the scrolled fraction of the range up to 3π
        double x = (float)Math.abs(verticalOffset) / threshold * (3 * Math.PI);
        // NOTE: make an s-curve from x by using tanh, shifted by 7
        double y = Math.tanh(x - 7);
        // NOTE: scale from [-1,1] to [0,1]
        float alpha = (float) ((1 + y) / 2);

        View root = getView();
        if (root == null) {
            return;
        }
        View statusBarBackground = root.findViewById(R.id.status_bar_background);
        statusBarBackground.setAlpha(alpha);

        // transition actionbar for scrolled view
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        View actionbar = root.findViewById(R.id.actionbar_details);
        // Below 0.01 the compact bar is set GONE rather than drawn nearly transparent, so it also
        // leaves layout and touch handling.
        if (alpha > 0.01) {
            actionbar.setVisibility(View.VISIBLE);
            actionbar.setAlpha(alpha);
        } else {
            actionbar.setVisibility(View.GONE);
        }
        // change icons for background; switch at half-way point between transparent and opaque
        toolbar.setNavigationIcon(alpha > 0.5 ? R.drawable.ic_arrow_back_black: R.drawable.ic_arrow_back_white_shadow);
        // The toolbar background fades from transparent to white, with alpha byte
        // (int)(alpha·255); at alpha 0.992 that is 252. Any offset short of the full range counts
        // as expanded.
        toolbar.setBackgroundColor(Color.argb((int)(alpha * 255), 255, 255, 255));

        // save away expanded/collapsed
        appBarExpanded = Math.abs(verticalOffset) != threshold;
    }


    /**
     * Handles three cases. A kept adapter whose pager has no adapter is rebound and reattached. A
     * pager holding no BandTabsAdapter, including a first load with both null, gets a new adapter
     * built for this band. A pager already holding one has the kept adapter refreshed, and the new
     * band is not passed to it.
     */
    public final void setupTabs(BandFull band) {
        if (getView() == null) {
            return;
        }
        TabLayout tabLayout = (TabLayout)getView().findViewById(R.id.tabs);
        ViewPager viewpager = (ViewPager)getView().findViewById(R.id.viewpager);

        if (pagerAdapter != null && viewpager.getAdapter() == null) {
            // NOTE: adapter kept but pager has none; reattach it
            pagerAdapter.bindViews(tabLayout, viewpager);
            viewpager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewpager);
        } else if (!(viewpager.getAdapter() instanceof BandTabsAdapter)) {
            // rebuild pager adapter and attach
            pagerAdapter = new BandTabsAdapter(getActivity(), getChildFragmentManager(), tabLayout, viewpager, band);
            viewpager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewpager);
        } else {
            if (pagerAdapter != null) {
                pagerAdapter.refresh();
            }
        }
    }
}
