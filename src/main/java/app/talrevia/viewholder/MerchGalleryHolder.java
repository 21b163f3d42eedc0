/*
 * Shows a package's extra merch images as a horizontal strip of thumbnails and opens a gallery
 * dialog when one is tapped. The constructor sets the horizontal layout manager once, and
 * bindPackage then installs a ThumbnailAdapter tied to the package. The adapter skips the first
 * image id and hands each remaining id to a ThumbnailViewHolder, which loads the image, pads the
 * two ends of the strip and wires the click. A tap checks connectivity and shows either a
 * GalleryDialog over all of the package's image ids or an offline alert.
 */
package app.talrevia.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import services.AppServices;
import app.fan.collect.CollectorPager;
import app.ui2.GalleryDialog;
import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.shared.platform.Platform;

/**
 * Binds the merch thumbnail gallery of a PackageDetails
 */
public class MerchGalleryHolder extends DetailsViewHolder {

    /**
     * The whole row view, kept so bindPackage can find the thumbnail list again.
     */
    public View container;

    public MerchGalleryHolder(View view) {
        super(view);
        container = view;
        RecyclerView thumbs = view.findViewById(R.id.thumbnails);
        // The layout manager is set once here, so a rebind only has to swap the adapter.
        thumbs.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    public void bindPackage(PackageDetails packageDetails, BandInfo band, CollectorPager collectorPager, int itemPosition) {
        RecyclerView thumbsView = container.findViewById(R.id.thumbnails);

        // The adapter is created on the first bind, and again whenever the holder is bound to
        // different PackageDetails.
        if (thumbsView.getAdapter() == null || ((ThumbnailAdapter) thumbsView.getAdapter()).packageDetails != packageDetails) {
            thumbsView.setAdapter(new ThumbnailAdapter(packageDetails));
        }
    }

    @Override
    public void bindCollectionItem(CollectionItem collectionItem, DiscoverSpec discoverSpec, CollectorPager collectorPager, int itemPosition) {
        // not implemented
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails unownedTalreviaDetails, DiscoverSpec discoverSpec, CollectorPager collectorPager, int itemPosition) {
        // not implemented
    }

    /**
     * Adapter over a package's image ids minus the first, so list position p maps to imageIds[p +
     * 1].
     */
    public static class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailViewHolder> {
        public final PackageDetails packageDetails;
        public final long[] imageIds;
        public final int thumbWidth;

        public ThumbnailAdapter(PackageDetails details) {
            this.packageDetails = details;
            this.imageIds = details.getImageIds(); // this first imageId is expected to be the full-size artwork, and should not be shown in the list
            // 22 dp converted to pixels, used as the outer padding at both ends of the strip.
            this.thumbWidth = (int) AppServices.getViewUtils().dpToPx(22.0f);
        }

        @Override
        public void onBindViewHolder(@NonNull ThumbnailViewHolder holder, int position) {
            // The offset of one skips the full-size image; for ids [10, 11, 12], position 0 loads
            // 11 and position 1 loads 12.
            holder.bindThumb(packageDetails, thumbWidth, imageIds[position + 1], position);
        }

        @NonNull
        @Override
        public ThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new ThumbnailViewHolder(inflater.inflate(R.layout.unowned_talrevia_merch_image_thumb, parent, false));
        }

        @Override
        public int getItemCount() {
            return imageIds.length - 1; // first image is full-size, subsequent images are shown in the list
        }
    }

    public static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        public final int paddingRight; // the layout's own right padding, the gap between thumbnails

        public ThumbnailViewHolder(View view) {
            super(view);
            // Captured once at creation, before bindThumb overwrites the padding, so the layout's
            // own gap can be restored when a recycled view moves from an end position to a middle
            // one.
            paddingRight = view.getPaddingRight();
        }

        public void bindThumb(PackageDetails details, int thumbWidth, long imageId, int position) {
            Image.loadMerchIntoMerchographyImage((ImageView)itemView.findViewById(R.id.img), imageId);

            // The last list position is the image count minus 2, because the list has one entry
            // fewer than the ids. With 4 ids the positions are 0 to 2, and position 2 gets the end
            // padding. A single thumbnail takes this first branch, so it gets only the left-end
            // padding.
            if (position == 0) {
                itemView.setPadding(thumbWidth, itemView.getPaddingTop(), paddingRight, itemView.getPaddingBottom()); // extra left padding on the first thumbnail
            } else if (position == details.getImageIds().length - 2) {
                itemView.setPadding(0, itemView.getPaddingTop(), thumbWidth,itemView.getPaddingBottom()); // and extra right padding on the last
            } else {
                itemView.setPadding(0, itemView.getPaddingTop(), paddingRight, itemView.getPaddingBottom()); // no left padding in-between
            }

            // A new listener is set on each bind, so the click carries the image id of the current
            // binding and not one left over from recycling.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onThumbClick(ThumbnailViewHolder.this, v.getContext(), details, imageId);
                }
            });
        }

        /**
         * Static entry point for a thumbnail tap, which delegates to the holder's dialog method.
         */
        public static void onThumbClick(ThumbnailViewHolder holder, Context context, PackageDetails details, long imageId) {
            holder.showImageDialog(context, details, imageId);
        }

        /**
         * Display all merch images in a dialog, or prompt for connectivity
         */
        public final void showImageDialog(final Context context, PackageDetails details, long imageId) {
            if (Platform.getNetwork().isOnline()) {
                // The dialog receives every image id, including the full-size first one that the
                // strip hides, along with the tapped id.
                final long[] imageIds = details.getImageIds();
                GalleryDialog galleryDialog = new GalleryDialog(context, imageIds, false, imageId);
                galleryDialog.show();
            } else {
                AppServices.getViewUtils().showOfflineAlert(context);
            }
        }

    }

}
