/*
 * Shows a horizontal strip of merch thumbnails for an unowned talrevia. The outer holder owns a
 * horizontal RecyclerView. bind installs a new MerchImageAdapter built from the talrevia's
 * package-art ids and a click listener that opens the purchase screen at the tapped image, or
 * shows an offline alert when purchase is unavailable. Each thumbnail holder stores its image id
 * in view tags for that listener to read back, and sets its padding so the strip's first and last
 * thumbnails get wider edge padding.
 */
package app.talrevia.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.purchasing.PurchaseInfoActivity;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import app.ui.BaseActivity;
import services.AppServices;

import java.lang.ref.WeakReference;
import java.util.List;

public class MerchImagesViewHolder extends RecyclerView.ViewHolder {
    public RecyclerView merchImages;

    public static class MerchImageAdapter extends RecyclerView.Adapter<MerchImageViewHolder> {
        /**
         * Holds the package-art ids; a position indexes this list and the item id is the art id.
         */
        public final List<Long> packageArt;
        public final WeakReference<View.OnClickListener> listenerRef;
        private final View.OnClickListener onClickListener;
        public final int edgePadding;

        public MerchImageAdapter(UnownedTalreviaDetails unownedTalreviaDetails, View.OnClickListener onClickListener) {
            this.packageArt = unownedTalreviaDetails.getPackageArt();
            // 22 dp is converted to pixels once per adapter and shared by all of its thumbnails.
            this.edgePadding = (int) AppServices.getUiHelper().dpToPx(22.0f);
            this.onClickListener = onClickListener;
            this.listenerRef = new WeakReference<>(onClickListener);
        }

        @Override
        public MerchImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            // The listener is resolved once per created holder. The adapter holds it strongly, so
            // every thumbnail gets it.
            return new MerchImageViewHolder(inflater.inflate(R.layout.unowned_talrevia_merch_image_thumb, viewGroup, false), this.edgePadding, this.onClickListener);
        }

        @Override
        public void onBindViewHolder(MerchImageViewHolder merchImageViewHolder, int position) {
            // The item count is passed so the holder can tell whether it is the last thumbnail.
            merchImageViewHolder.bind(position, getItemCount(), getItemId(position));
        }

        @Override
        public int getItemCount() {
            return this.packageArt.size();
        }

        @Override
        public long getItemId(int position) {
            return this.packageArt.get(position).longValue();
        }
    }

    public static class MerchImageViewHolder extends RecyclerView.ViewHolder {
        public final int edgePadding;
        /**
         * This value is read at construction, before any bind, because bind later overwrites the
         * view's right padding.
         */
        public final int paddingRight; // the layout's own right padding, the gap between thumbnails

        public MerchImageViewHolder(View view, int i, View.OnClickListener onClickListener) {
            super(view);
            view.setOnClickListener(onClickListener);
            this.edgePadding = i;
            this.paddingRight = view.getPaddingRight();
        }

        /**
         * Padding by position, for count 3: position 0 gets the edge padding on the left and the
         * gap on the right; position 1 gets 0 left and the gap right; position 2 gets 0 left and
         * the edge padding right. With count 1, position 0 takes the first branch, so it gets the
         * edge padding on the left and the gap on the right.
         */
        public void bind(int position, int count, long imageId) {
            ImageView imageView = (ImageView) this.itemView.findViewById(R.id.img);
            // Both tags get the same id; the click listener reads item_tag_image_key.
            imageView.setTag(R.id.item_tag_image_id, Long.valueOf(imageId));
            imageView.setTag(R.id.item_tag_image_key, Long.valueOf(imageId));
            Image.loadMerchIntoMerchographyImage(imageView, imageId);
            if (position == 0) {
                View view = this.itemView;
                view.setPadding(this.edgePadding, view.getPaddingTop(), this.paddingRight, this.itemView.getPaddingBottom());
            } else if (position == count - 1) {
                View view = this.itemView;
                view.setPadding(0, view.getPaddingTop(), this.edgePadding, this.itemView.getPaddingBottom());
            } else {
                View view = this.itemView;
                view.setPadding(0, view.getPaddingTop(), this.paddingRight, this.itemView.getPaddingBottom());
            }
        }
    }

    public MerchImagesViewHolder(View view) {
        super(view);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.merch_images);
        this.merchImages = recyclerView;
        // Horizontal, not reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * A new adapter is built on each bind, and purchaseAvailable is captured at bind time, so a
     * later change takes effect only on the next bind.
     */
    public void bind(final UnownedTalreviaDetails unownedTalreviaDetails, final boolean purchaseAvailable) {
        this.merchImages.setAdapter(new MerchImageAdapter(unownedTalreviaDetails, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!purchaseAvailable) {
                    AppServices.getUiHelper().showOfflineAlert(view.getContext());
                    return;
                }
                // The clicked view is the thumbnail root, so the image child is looked up to read
                // the id tag set in bind. The hosting context must be a BaseActivity.
                ImageView imageView = (ImageView) view.findViewById(R.id.img);
                BaseActivity baseActivity = (BaseActivity) view.getContext();
                String source = baseActivity.getTrackedReferrer();
                // The tagged id is unboxed so the purchase screen opens at the tapped image.
                baseActivity.startActivity(PurchaseInfoActivity.createIntent(baseActivity, new PurchaseInfoActivity.UnownedAlbumPurchasable(unownedTalreviaDetails), source, ((Long) imageView.getTag(R.id.item_tag_image_key)).longValue()));
            }
        }));
    }
}
