/*
 * Shows the purchase options for one purchasable as a list. setPurchasableInfo stores the item and
 * its source, then loadPackageDetails fetches the related packages and the talrevia info in
 * parallel. Once both arrive, it builds a PurchaseInfoAdapter whose rows are a header, an optional
 * preorder note, an optional digital row, and one row per package. Tapping a package thumbnail
 * records the chosen package and image in the adapter and rebinds, so that row swaps its
 * thumbnails for a large pager. An IOException during loading shows an offline banner, whose
 * reload prompt retries after a short delay, with loadStarted preventing overlapping retries.
 * While the screen is resumed it observes the network monitor.
 */
package com.mivevex.androix.purchasing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.purchasing.model.Purchasable;
import com.mivevex.androix.purchasing.model.PurchasableMetaData;
import com.mivevex.androix.purchasing.widget.BuyButton;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.androix.talrevia.model.PackageDetailsLite;
import com.mivevex.androix.talrevia.model.TalreviaInfo;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.shared.gallery.CircleViewPagerIndicator;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.androix.widget.ScrollingBackgroundListView;
import androidx.viewpager.widget.ViewPager;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import app.navigation.AppGlobals;
import app.ui.BaseScreen;
import app.util.FulfillmentText;
import app.ui2.ImageGalleryListener;
import app.ui2.GalleryPagerAdapter;
import app.navigation.AppPlatform.NetworkMonitor;
import services.AppServices;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so it can be registered on the platform network observable between onResume
 * and onDestroyView.
 */
public class PurchaseInfoFragment extends BaseScreen implements Observer {

    /**
     * Shared application log, used here only to record failed loads.
     */
    private static BCLog getLog() {
        return AppGlobals.LOG;
    }

    /**
     * Set by setPurchasableInfo; loadPackageDetails and setupActionBarTitle both dereference it,
     * so it must be set before either runs.
     */
    private Purchasable purchasable;
    private String sourceName;
    private String sourceUrl;
    /**
     * Zero means no image is preselected; any other id makes the new adapter select and scroll to
     * the package holding that image.
     */
    private long initialImageId;

    /**
     * Set false when a load fails with an IOException, and refreshed from the network monitor on
     * each connectivity event.
     */
    private boolean online = true;

    private ScrollingBackgroundListView listView;
    private TalreviaInfo talreviaInfo;
    private View rootView;
    /**
     * Set only by retryLoadNow and cleared in the load's completion callback, so repeated reload
     * taps during the delay or the fetch start a single load.
     */
    private boolean loadStarted = false;
    private TextView offlineMessageReloadPrompt;
    private View offlineMessageHolder;
    /**
     * Cached after the first setup so later resumes do not rebuild the custom action bar title.
     */
    private View actionBarTitleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the container adds the returned view itself.
        rootView = inflater.inflate(R.layout.purchase_info_fragment, container, false);
        listView = rootView.findViewById(R.id.list_view);
        offlineMessageHolder = rootView.findViewById(R.id.offline_message_holder);
        offlineMessageReloadPrompt = rootView.findViewById(R.id.offline_message_reload_prompt);
        // The reload prompt schedules a retry first, which hides the banner, and then shows the
        // offline dialog.
        offlineMessageReloadPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLoadNow();
                OfflineMessageView.showOfflineDialog();
            }
        });
        return rootView;
    }

    @SuppressWarnings("unchecked")
    private void loadPackageDetails() {
        final PurchasableMetaData pd = this.purchasable.getPurchasableMetadata();
        final Promise<PackageDetails[]> packagesPromise = AppServices.getPackageDetailsController().fetchPackages(pd.getBandId(), pd.getRelatedPackageIds());
        final Promise<TalreviaInfo> talreviaPromise = AppServices.getTalreviaController().fetch(pd.getBandId(), pd.getType(), pd.getId());
        // AllOf is used as a raw type, hence the unchecked suppression; each result is read back
        // from its own promise inside the callback.
        final Promise.AllOf allOf = new Promise.AllOf(packagesPromise, talreviaPromise);
        allOf.onValue(new Promise.MainThreadValueCallback() {
            public void acceptOnMain(Object a) {
                // A null activity means the fragment was detached before the results arrived, so
                // no views are touched.
                if (getActivity() == null) {
                    return;
                }
                PackageDetails[] packages = packagesPromise.getValue();
                talreviaInfo = talreviaPromise.getValue();
                PurchaseInfoAdapter adapter = new PurchaseInfoAdapter(listView, packages, talreviaInfo, sourceName, sourceUrl);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is always the header, because getCount assigns headerPosition
                        // first. Tapping it finishes this activity and opens a preview of the same
                        // item, with sourceName as the referrer.
                        if (position == 0) {
                            PurchasableMetaData pd = purchasable.getPurchasableMetadata();
                            requireActivity().finish();
                            FanApp.getInstance().newPreviewBuilder(pd.getType(), pd.getId(), pd.getBandId()).setTitle(pd.getTitle()).setArtist(pd.getArtist()).setReferrer(sourceName).launch();
                        }
                    }
                });
                // Runs after setAdapter, which makes the list call getCount and so fills in
                // packageOffset, the value selectImageId uses for its scroll target.
                if (initialImageId != 0) {
                    adapter.selectImageId(initialImageId);
                }
            }
        }).onError(new Promise.MainThreadErrorCallback() {
            public void rejectOnMain(String message, Throwable t) {
                // A null throwable logs nothing. Only IOException failures show the offline
                // banner; other errors just end with the spinner hidden.
                if (t != null) {
                    getLog().error(t, message);
                }
                if (t instanceof IOException) {
                    showOfflineMessage();
                }
            }
        }).onCompletion(new Promise.MainThreadCompletionCallback() {
            public void runOnMain() {
                loadStarted = false;
                hideLoadingSpinner();
            }
        });
    }

    private void showLoadingSpinner() {
        // rootView is null until onCreateView runs, so setPurchasableInfo can call this earlier
        // without effect.
        if (rootView == null) {
            return;
        }
        rootView.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
    }

    private void hideLoadingSpinner() {
        if (rootView == null) {
            return;
        }
        rootView.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
    }

    private void showOfflineMessage() {
        // Touches offlineMessageHolder directly, so this must only run after onCreateView has
        // found it.
        this.online = false;
        this.offlineMessageHolder.setVisibility(View.VISIBLE);
    }

    private void retryLoadNow() {
        // While a load is pending, further calls do nothing until the completion callback clears
        // the flag.
        if (!loadStarted) {
            loadStarted = true;
            offlineMessageHolder.setVisibility(View.GONE);
            showLoadingSpinner();
            // The banner is hidden and the spinner shown at once, but the fetch itself starts 500
            // ms later on the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    loadPackageDetails();
                }
            }, 500);
        }
    }

    /**
     * Holds the views of one purchasable row and binds either the digital talrevia or a package
     * into them. It is stored as the row view's tag so recycled rows can reuse it.
     */
    private static class PurchasableViewHolder {
        final View itemView;
        /**
         * Held weakly so a cached holder does not keep its context alive; bind returns early once
         * the reference is cleared.
         */
        final WeakReference<Context> contextRef;
        final BuyButton buyButton;
        final View packageImagesContainer;
        final LinearLayout packageThumbs;
        final TextView titleView;
        final TextView subtitleView;
        final TextView descriptionView;
        final TextView downloadDescriptionView;
        final TextView fulfillmentDetailsView;
        final TextView stockDetailsView;
        final View largePackageImages;
        /**
         * Created once per holder with no images; bind swaps in each package's image ids.
         */
        final GalleryPagerAdapter galleryAdapter;
        final ViewPager largeImagesPager;
        final CircleViewPagerIndicator largeImagesIndicator;

        /**
         * Implemented by PurchaseInfoAdapter. Thumbnail taps report the tapped image id, and user
         * swipes in the large pager report the new page index.
         */
        public interface ImageSelectListener {
            void onImageClicked(long imageId);
            void onPageSelected(int position);
        }

        private ImageSelectListener listener;
        /**
         * Starts true and stays true while bind repopulates the gallery, so the pager's own page
         * changes are not reported back as user choices.
         */
        private boolean updatingGallery = true;

        public PurchasableViewHolder(View itemView) {
            this.contextRef = new WeakReference<Context>(itemView.getContext());
            this.itemView = itemView;

            buyButton = itemView.findViewById(R.id.buy_button);
            packageImagesContainer = itemView.findViewById(R.id.package_images_container);
            packageThumbs = itemView.findViewById(R.id.package_thumbs);
            titleView = itemView.findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.subtitle);
            descriptionView = itemView.findViewById(R.id.description);
            downloadDescriptionView = itemView.findViewById(R.id.download_description);
            fulfillmentDetailsView = itemView.findViewById(R.id.fulfillment_details);
            stockDetailsView = itemView.findViewById(R.id.stock_details);
            galleryAdapter = new GalleryPagerAdapter(itemView.getContext(), new long[0], false, R.layout.purchase_info_gallery_page);
            largePackageImages = itemView.findViewById(R.id.large_package_images);

            largeImagesPager = itemView.findViewById(R.id.large_package_images_vp);
            largeImagesIndicator = itemView.findViewById(R.id.large_package_images_vpi);
            largeImagesPager.setAdapter(galleryAdapter);
            largeImagesIndicator.setPagerAdapter(galleryAdapter);
            largeImagesPager.addOnPageChangeListener(largeImagesIndicator);
            // Forwards swipes to the listener. The updatingGallery check keeps bind's programmatic
            // setCurrentItem from feeding back into the adapter's selection.
            largeImagesPager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (listener != null && !updatingGallery) {
                        listener.onPageSelected(position);
                    }
                }
            });
        }

        /**
         * Exactly one of the large pager and the thumbnail strip is visible afterwards. The pager
         * jumps to currentIndex without animation.
         */
        void showLargeImages(boolean show, int currentIndex) {
            largePackageImages.setVisibility(show ? View.VISIBLE : View.GONE);
            packageImagesContainer.setVisibility(show ? View.GONE : View.VISIBLE);
            largeImagesPager.setCurrentItem(currentIndex, false);
        }

        void setListener(ImageSelectListener listener) {
            this.listener = listener;
        }

        /**
         * Takes one of two paths. A non-package purchasable is the digital talrevia row and
         * returns early; a PackageDetails fills titles, images, download, fulfillment and stock
         * details. albumInfo is null when the talrevia is not purchasable.
         */
        public void bind(final TalreviaInfo albumInfo, Purchasable purchasable, String sourceName, long albumReleaseDate, final ImageGalleryListener galleryHost,
                         final String previousPressedEvent, boolean showLargeImages, int selectedImageIndex) {

            Context context = contextRef.get();
            if (context == null) return;
            buyButton.setPreviousPressedEvent(previousPressedEvent);
            buyButton.setPurchasable(purchasable, sourceName);
            buyButton.setParentPurchasable(albumInfo);

            // Visibilities are reset first because a recycled row may still show a previous row's
            // state.
            packageImagesContainer.setVisibility(View.GONE);
            largePackageImages.setVisibility(View.GONE);
            subtitleView.setVisibility(View.VISIBLE);
            if (!(purchasable instanceof PackageDetails)) {
                // Type "a" gets the digital album label; any other type gets the digital track
                // label.
                titleView.setText(purchasable.getPurchasableMetadata().getType().equals("a") ? R.string.digital_album : R.string.digital_track);
                subtitleView.setVisibility(View.GONE);
                descriptionView.setVisibility(View.GONE);
                downloadDescriptionView.setVisibility(View.VISIBLE);
                largePackageImages.setVisibility(View.GONE);

                // The digital row only exists when the talrevia is purchasable, so albumInfo is
                // non-null on this path.
                if (purchasable.getPurchasableMetadata().isPreorder()) {
                    fulfillmentDetailsView.setVisibility(View.VISIBLE);
                    // The release date is given in seconds and multiplied by 1000 for
                    // milliseconds. Spaces become non-breaking spaces so the date is not split
                    // across lines.
                    String formattedDate = DateUtils.formatDateTime(context, 1000 * albumReleaseDate, FulfillmentText.DATE_FORMAT_FLAGS).replaceAll(" ", "\u00A0");
                    fulfillmentDetailsView.setText(context.getString(R.string.talrevia_label_releases, formattedDate));

                    // The plural form follows the downloadable track count; a count of zero is
                    // replaced by a dedicated no-tracks string.
                    String downloadDescription = context.getResources().getQuantityString(R.plurals.preorder_download_description_digital, albumInfo.getNumDownloadableTracks(), albumInfo.getTitle(), albumInfo.getNumDownloadableTracks());
                    if (albumInfo.getNumDownloadableTracks() == 0) {
                        downloadDescription = context.getString(R.string.preorder_download_description_digital_no_tracks, albumInfo.getTitle());
                    }

                    // Text between the first "[[" and the first "]]" is italicised and the markers
                    // are dropped. For "Get [[Title]] now", startIndex is 4 and endIndex is 11,
                    // the result is "Get Title now", and the span 4 to 9 covers "Title". Without
                    // both markers in order, the text is used unchanged.
                    SpannableStringBuilder spanned = new SpannableStringBuilder();
                    int startIndex = downloadDescription.indexOf("[[");
                    int endIndex = downloadDescription.indexOf("]]");
                    if (startIndex >= 0 && endIndex > startIndex) {
                        spanned.append(downloadDescription.substring(0, startIndex));
                        spanned.append(downloadDescription.substring(startIndex + 2, endIndex));
                        spanned.append(downloadDescription.substring(endIndex + 2));
                        spanned.setSpan(new StyleSpan(Typeface.ITALIC), startIndex, endIndex - 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    } else {
                        spanned.append(downloadDescription);
                    }
                    downloadDescriptionView.setText(spanned);
                } else {
                    fulfillmentDetailsView.setVisibility(View.GONE);
                }
                // Digital rows never show stock, and the return skips all package handling.
                stockDetailsView.setVisibility(View.GONE);
                return;
            }

            PackageDetails packageDetails = (PackageDetails) purchasable;
            // With null or empty image ids, both image areas stay hidden from the reset above.
            if (packageDetails.getImageIds() != null && packageDetails.getImageIds().length > 0) {
                packageImagesContainer.setVisibility(View.VISIBLE);
                // Cleared because a recycled holder may still carry another package's thumbnails.
                packageThumbs.removeAllViews();

                // The adapter only builds the thumbnail views and is never attached to a list, so
                // each thumb is inflated fresh. Its tag holds the image id as a Long for the click
                // handler.
                PackageImageAdapter adapter = new PackageImageAdapter(packageThumbs.getContext(), packageDetails);
                for (int i = 0; i < adapter.getCount(); ++i) {
                    View item = adapter.getView(i, null, packageThumbs);
                    item.setTag(adapter.getItemId(i));
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onImageClicked((Long) v.getTag());
                            }
                        }
                    });
                    packageThumbs.addView(item);
                }
                packageThumbs.requestLayout();

                updatingGallery = true; // causes selection changes to be ignored
                galleryAdapter.setImageIds(packageDetails.getImageIds());
                // Only the row of the selected package opens in large-image mode, at the selected
                // image index.
                showLargeImages(showLargeImages, selectedImageIndex);
                // While a finger is on the gallery, the list leaves its swipes to the pager.
                largeImagesPager.setOnTouchListener((v, event) -> {
                    if (galleryHost != null) {
                        int action = event.getActionMasked();
                        // Down and move events stop the list from intercepting swipes, up and
                        // cancel restore it, and returning false still lets the pager handle the
                        // touch.
                        galleryHost.setInterceptDisabled(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
                    }
                    return false;
                });
                updatingGallery = false;
            }

            this.titleView.setText(packageDetails.getTitle());
            if (packageDetails.hasDownload()) {
                // When the package includes a download, its type name goes into a string that also
                // names the digital track or album.
                int subtitleRes = packageDetails.isDownloadATrack() ? R.string.package_details_type_name_and_digital_track : R.string.package_details_type_name_and_digital_album;
                subtitleView.setText(context.getString(subtitleRes, packageDetails.getTypeName()));
            } else {
                subtitleView.setText(packageDetails.getTypeName());
            }

            if (TextUtils.isEmpty(packageDetails.getDescription())) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(packageDetails.getDescription());
            }
            if (packageDetails.hasDownload()) {
                downloadDescriptionView.setVisibility(View.VISIBLE);
                // Applies the same "[[...]]" italic handling as the digital path, using the merch
                // preorder strings.
                if (albumInfo != null && albumInfo.isPreorder()) {
                    String downloadDescription = context.getResources().getQuantityString(R.plurals.preorder_download_description_merch, albumInfo.getNumDownloadableTracks(), albumInfo.getTitle(), albumInfo.getNumDownloadableTracks());
                    if (albumInfo.getNumDownloadableTracks() == 0) {
                        downloadDescription = context.getString(R.string.preorder_download_description_merch_no_tracks, albumInfo.getTitle());
                    }

                    SpannableStringBuilder spanned = new SpannableStringBuilder();
                    int startIndex = downloadDescription.indexOf("[[");
                    int endIndex = downloadDescription.indexOf("]]");
                    if (startIndex >= 0 && endIndex > startIndex) {
                        spanned.append(downloadDescription.substring(0, startIndex));
                        spanned.append(downloadDescription.substring(startIndex + 2, endIndex));
                        spanned.append(downloadDescription.substring(endIndex + 2));
                        spanned.setSpan(new StyleSpan(Typeface.ITALIC), startIndex, endIndex - 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    } else {
                        spanned.append(downloadDescription);
                    }
                    downloadDescriptionView.setText(spanned);
                }
            } else {
                downloadDescriptionView.setVisibility(View.GONE);
            }

            // A null result from FulfillmentText hides the view; the same rule applies to stock
            // details below.
            CharSequence fulfillmentDetails = FulfillmentText.getFulfillmentDetails(context, packageDetails);
            if (fulfillmentDetails != null) {
                this.fulfillmentDetailsView.setVisibility(View.VISIBLE);
                this.fulfillmentDetailsView.setText(fulfillmentDetails);
            } else {
                this.fulfillmentDetailsView.setVisibility(View.GONE);
            }

            CharSequence stockDetails = FulfillmentText.getStockDetails(context, packageDetails);
            if (stockDetails != null) {
                this.stockDetailsView.setVisibility(View.VISIBLE);
                this.stockDetailsView.setText(stockDetails);
            } else {
                this.stockDetailsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Exposes a package's image ids as adapter items, using each image id as both the item and the
     * item id.
     */
    private static class PackageImageAdapter extends BaseAdapter {
        private final long[] imageIds;
        final LayoutInflater inflater;

        PackageImageAdapter(Context context, Purchasable purchasable) {
            inflater = LayoutInflater.from(context);
            this.imageIds = purchasable.getPurchasableMetadata().getImageIds();
        }

        @Override
        public int getCount() {
            return imageIds.length;
        }

        @Override
        public Object getItem(int position) {
            return imageIds[position];
        }

        @Override
        public long getItemId(int position) {
            return imageIds[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.purchase_info_merch_image_thumb, parent, false);
            } else {
                view = convertView;
            }
            ImageView img = view.findViewById(R.id.img);
            // Loads the merch image for this id into the thumbnail.
            Image.loadMerchIntoPurchasingImage(img, getItemId(position));
            return view;
        }

    }

    /**
     * Lays out the purchase list and keeps the image selection. Row positions are recomputed in
     * getCount, and a selection change triggers notifyDataSetChanged so rows rebind with the new
     * large-image state.
     */
    private static class PurchaseInfoAdapter extends BaseAdapter {

        /**
         * Held weakly for scrolling; the same list is also passed to each row as its gallery host.
         */
        private final WeakReference<ScrollingBackgroundListView> listViewRef;
        private final TalreviaInfo talreviaInfo;
        private final LayoutInflater inflater;
        private final PackageDetails[] packages;
        private final String sourceName;
        private final String sourceUrl;
        private int itemCount;
        private int packageOffset;
        private int headerPosition;
        private int preorderInfoPosition;
        private int talreviaPosition;

        // selection state for merch/package images and gallery
        int selectedPackageIndex = -1;
        /**
         * Index within the selected package's images. selectedPackageIndex starts at -1, so no
         * package row opens in large-image mode until one is chosen.
         */
        int selectedImageIndex = 0;

        /**
         * Shared by all purchasable rows, so any thumbnail tap or swipe updates this adapter's
         * selection.
         */
        PurchasableViewHolder.ImageSelectListener imageSelectListener = new PurchasableViewHolder.ImageSelectListener() {
            public void onPageSelected(int position) {
                selectedImageIndex = position;
            }

            public void onImageClicked(long imageId) {
                // Offline, an alert is shown and the selection is left unchanged; otherwise the
                // tapped image is mapped to its package and image index and the rows rebind.
                if (!Platform.getNetwork().isOnline()) {
                    AppServices.getUiController().showOfflineAlert(inflater.getContext());
                    return;
                }
                selectedPackageIndex = PackageDetailsLite.getPackageIndexByImageId(imageId, packages);
                selectedImageIndex = PackageDetailsLite.getPackageImageIndexByImageId(imageId, packages);
                notifyDataSetChanged();
            }
        };

        /**
         * Also scrolls to the selected row. With packageOffset 3 and the image in the second
         * package (index 1), the target is row 4.
         */
        void selectImageId(long imageId) {
            selectedPackageIndex = PackageDetailsLite.getPackageIndexByImageId(imageId, packages);
            selectedImageIndex = PackageDetailsLite.getPackageImageIndexByImageId(imageId, packages);
            this.notifyDataSetChanged();
            scrollToPosition(selectedPackageIndex + this.packageOffset);
        }

        PurchaseInfoAdapter(ScrollingBackgroundListView listView, PackageDetails[] packages, TalreviaInfo talreviaInfo, String sourceName, String sourceUrl) {
            listViewRef = new WeakReference<>(listView);
            this.talreviaInfo = talreviaInfo;
            this.packages = packages;
            this.sourceName = sourceName;
            this.inflater = LayoutInflater.from(listView.getContext());
            this.sourceUrl = sourceUrl;
        }

        /**
         * Header and preorder rows have no purchasable and return null. Absent rows hold -1, so
         * they never match a real position.
         */
        @Override
        public Purchasable getItem(int position) {
            if (position == headerPosition) {
                return null;
            } else if (position == preorderInfoPosition) {
                return null;
            } else if (position == talreviaPosition) {
                return this.talreviaInfo;
            } else {
                return packages[position - packageOffset];
            }
        }

        /**
         * Recomputes every row position as a side effect, so getItem and getItemViewType only give
         * correct answers after the list has called this. Rows run header, optional preorder info,
         * optional digital talrevia, then packages. With a preorder, a buyable talrevia and two
         * packages, that gives header 0, preorder info 1, talrevia 2, packageOffset 3 and a count
         * of 5. Absent rows keep position -1, which no real row has.
         */
        @Override
        public int getCount() {
            boolean hasTalreviaPurchasable = talreviaInfo != null && talreviaInfo.getPurchasableMetadata().isPurchasable() && talreviaInfo.getPurchaseInfo().hasDigitalDownload();
            boolean hasPreorders = talreviaInfo != null && talreviaInfo.getPurchasableMetadata().isPreorder();
            preorderInfoPosition = -1;
            talreviaPosition = -1;
            itemCount = 0;
            headerPosition = itemCount++; // 1 header
            if (hasPreorders) {
                preorderInfoPosition = itemCount++; // 1 preorder info item (optional)
            }
            if (hasTalreviaPurchasable) {
                talreviaPosition = itemCount++; // 1 purchasable for the talrevia (optional)
            }
            packageOffset = itemCount;
            itemCount += packages.length;
            return itemCount;
        }

        @Override
        public long getItemId(int position) {
            // Header and preorder rows get id -1; other rows use their metadata id.
            Purchasable p = getItem(position);
            if (p != null) {
                PurchasableMetaData pd = p.getPurchasableMetadata();
                return pd.getId();
            }
            return -1;
        }

        @Override
        public int getItemViewType(int position) {
            // Any row with a purchasable is type 1, the header is type 0, and the remaining row,
            // the preorder note, is type 2.
            if (getItem(position) != null) {
                return 1;
            } else if (position == headerPosition) {
                return 0;
            }
            return 2;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the three values from getItemViewType. The list only recycles views between
            // rows of the same type, which is why getPurchasableView can cast the tag to a holder.
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            switch (getItemViewType(position)) {
                case 0:
                    view = getHeaderView(convertView, parent);
                    break;
                case 1:
                    view = getPurchasableView(position, getItem(position), convertView, parent);
                    break;
                case 2:
                    // The preorder row exists only when talreviaInfo is non-null and a preorder,
                    // so it is safe to pass here.
                    view = getPreorderInfoView(talreviaInfo, convertView, parent);
                    break;
                default:
                    view = null;
            }
            return view;
        }

        private View getPreorderInfoView(Purchasable item, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.purchase_info_preorder_info_item, parent, false);
            } else {
                view = convertView;
            }

            TextView infoView = view.findViewById(R.id.info);
            // Type "a" selects the album preorder text; any other type selects the track text.
            if (item.getPurchasableMetadata().getType().equals("a")) {
                infoView.setText(R.string.purchase_info_preorder_info_album);
            } else {
                infoView.setText(R.string.purchase_info_preorder_info_track);
            }
            return view;
        }

        /**
         * Reads art, title and artist from talreviaInfo, so the header needs it to be non-null.
         */
        private View getHeaderView(View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.purchase_info_header_item, parent, false);
            } else {
                view = convertView;
            }

            ImageView img = view.findViewById(R.id.art);
            // Falls back to image id 0 when the talrevia has no artwork ids.
            long imageId = talreviaInfo.getPurchasableMetadata().getImageIds().length > 0 ? talreviaInfo.getPurchasableMetadata().getImageIds()[0] : 0;
            Artwork.loadIntoImageView(img, imageId);

            TextView titleView = view.findViewById(R.id.title);
            TextView subtitleView = view.findViewById(R.id.subtitle);

            titleView.setText(talreviaInfo.getPurchasableMetadata().getTitle());
            // The subtitle is the artist name placed into the "by artist" string.
            subtitleView.setText(subtitleView.getContext().getString(R.string.purchase_info_by_artist, talreviaInfo.getPurchasableMetadata().getArtist()));

            return view;
        }

        private View getPurchasableView(int position, Purchasable item, View convertView, ViewGroup parent) {
            View view;
            PurchasableViewHolder holder;
            // The holder is created once per inflated row and stored as its tag; recycled views
            // reuse it instead of searching again for their children.
            if (convertView == null) {
                view = inflater.inflate(R.layout.purchase_info_purchasable_item, parent, false);
                holder = new PurchasableViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (PurchasableViewHolder) convertView.getTag();
            }

            // The talrevia is handed to the buy button as parent only when it is purchasable;
            // otherwise null is passed.
            TalreviaInfo parentAlbum = (talreviaInfo != null && talreviaInfo.getPurchasableMetadata().isPurchasable()) ? talreviaInfo : null;
            // The large-image flag is true for the row whose package index equals
            // selectedPackageIndex; the digital row returns before reading it.
            holder.bind(parentAlbum, item, this.sourceName, getReleaseDateFor(this.talreviaInfo, this.packages), listViewRef.get(), this.sourceUrl, selectedPackageIndex == position - packageOffset, selectedImageIndex);
            holder.setListener(imageSelectListener);
            return view;
        }

        /**
         * Prefers the talrevia's release date, then the first package's album release date, and
         * gives 0 when neither exists.
         */
        private Long getReleaseDateFor(TalreviaInfo talreviaInfo, PackageDetails[] packageDetails) {
            if (this.talreviaInfo != null) {
                return this.talreviaInfo.getReleaseDate();
            } else if (this.packages.length > 0) {
                return this.packages[0].getAlbumReleaseDate();
            } else {
                return 0L;
            }
        }

        /**
         * Posted so the scroll runs after the list has processed the data change. The weak
         * reference is checked again inside the runnable because the list may be gone by then.
         */
        private void scrollToPosition(final int position) {
            ListView listView = listViewRef.get();
            if (listView == null) {
                return;
            }
            listView.postDelayed(new Runnable() {
                public void run() {
                    ListView listView = listViewRef.get();
                    if (listView == null) {
                        return;
                    }
                    Resources.Theme theme = listView.getContext().getTheme();
                    TypedValue tv = new TypedValue();
                    // The theme's action bar height is converted to pixels and used as the top
                    // offset, so the chosen row sits below the toolbar.
                    theme.resolveAttribute(android.R.attr.actionBarSize, tv, true);
                    int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, listView.getContext().getResources().getDisplayMetrics());
                    listView.setSelectionFromTop(position, actionBarHeight);
                }
            }, 0);
        }
    }

    /**
     * Entry point that stores the item and source, then starts loading. The spinner call has no
     * effect if the view does not exist yet.
     */
    public void setPurchasableInfo(Purchasable purchasable, String sourceName, String sourceUrl, long initialImageId) {
        this.purchasable = purchasable;
        this.sourceName = sourceName;
        this.sourceUrl = sourceUrl;
        this.initialImageId = initialImageId;
        showLoadingSpinner();
        loadPackageDetails();
    }

    private void setupActionBarTitle() {
        if (rootView == null)
            return;

        // Clears the activity title so that only the custom title view is shown.
        getAppCompatActivity().setTitle(null);
        if (actionBarTitleView == null) {
            PurchasableMetaData metaData = purchasable.getPurchasableMetadata();
            int actionBarTitleStringId;
            // Chooses one of four titles: album or track, each as either a preorder or a purchase.
            if (metaData.getType().equals("a")) {
                actionBarTitleStringId = metaData.isPreorder() ? R.string.purchase_flow_title_preorder_album : R.string.purchase_flow_title_buy_album;
            } else {
                actionBarTitleStringId = metaData.isPreorder() ? R.string.purchase_flow_title_preorder_track : R.string.purchase_flow_title_buy_track;
            }
            actionBarTitleView = AppServices.getUiController().setupActionBarById(getAppCompatActivity(), R.layout.action_bar_text, actionBarTitleStringId);
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the addObserver in onResume so the network monitor no longer calls a
        // destroyed view.
        Platform.getNetwork().getObservable().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Reacts only to connectivity events and ignores any other notifications.
        if (arg instanceof NetworkMonitor.ConnectivityEvent) {
            this.online = Platform.getNetwork().isOnline();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is installed as the support action bar on every resume before the title is
        // set; this needs rootView.
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        getAppCompatActivity().setSupportActionBar(toolbar);
        setupActionBarTitle();
        // java.util.Observable ignores adding an observer that is already registered, so repeated
        // resumes register this fragment only once.
        Platform.getNetwork().getObservable().addObserver(this);
    }
}
