/*
 * Lays out a merch package page as a RecyclerView whose rows are sections picked from the package
 * details and the optional band info. buildHolderTypes chooses the ordered sections and stores
 * each as a resource id that also serves as the row's view type. getItemCount and getItemViewType
 * read that list, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder
 * gives every row the same package and band data. The list is rebuilt when band info arrives later
 * through setBandInfo.
 */
package app.talrevia;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.fanapp.band.data.BandInfo;

import java.util.ArrayList;
import java.util.List;

import app.talrevia.viewholder.AboutViewHolder;
import app.talrevia.viewholder.ArtHolder;
import app.talrevia.viewholder.BandPreviewViewHolder;
import app.talrevia.viewholder.BuyButtonHolder;
import app.talrevia.viewholder.DetailsViewHolder;
import app.talrevia.viewholder.DigitalItemHolder;
import app.talrevia.viewholder.EmptyTalreviaHolder;
import app.talrevia.viewholder.FulfillmentHolder;
import app.talrevia.viewholder.MerchGalleryHolder;
import app.talrevia.viewholder.TalreviaHeaderHolder;

public class MerchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May be null at construction. Once it is non-null, setBandInfo leaves it unchanged.
     */
    public BandInfo bandInfo;
    public final PackageDetails packageDetails;
    /**
     * Each entry is one row and also its view type, so the list size is the item count.
     */
    public List<Integer> holderTypes = new ArrayList<>();

    public MerchAdapter(PackageDetails packageDetails, BandInfo bandInfo) {
        super();
        this.packageDetails = packageDetails;
        this.bandInfo = bandInfo;

        // Runs in the constructor so the row list is filled before RecyclerView first asks for
        // counts or types.
        buildHolderTypes();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only the band bio row uses the preview bind with the package id. Every other type,
        // including the legal row, goes through bindPackage with its position.
        if (holder.getItemViewType() != R.id.talrevia_band_bio_holder) {
            ((DetailsViewHolder)holder).bindPackage(packageDetails, bandInfo, null, position);
        } else {
            ((BandPreviewViewHolder)holder).bind(bandInfo, "p", packageDetails.getId(), false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
        case R.id.talrevia_band_bio_holder:
            return new BandPreviewViewHolder(inflater.inflate(R.layout.talrevia_bio_view, parent, false));
        case R.id.merch_title_holder:
            return new TalreviaHeaderHolder(inflater.inflate(R.layout.merch_adapter_title_item, parent, false));
        case R.id.merch_big_image_item_holder:
            return new ArtHolder(inflater.inflate(R.layout.merch_adapter_big_image_item, parent, false));
        case R.id.merch_thumbnails_holder:
            return new MerchGalleryHolder(inflater.inflate(R.layout.merch_adapter_thumbnails_item, parent, false));
        case R.id.talrevia_about_holder:
            return new AboutViewHolder(inflater.inflate(R.layout.owned_talrevia_about, parent, false));
        case R.id.merch_buttons_holder:
            return new BuyButtonHolder(inflater.inflate(R.layout.merch_adapter_buttons_item, parent, false));
        case R.id.merch_talrevia_info_holder:
            return new DigitalItemHolder(inflater.inflate(R.layout.merch_adapter_talrevia_info_item, parent, false));
        case R.id.merch_fulfillment_holder:
            return new FulfillmentHolder(inflater.inflate(R.layout.merch_adapter_fulfillment_item, parent, false));
        // The legal row id has no case of its own, so it gets the empty holder here, as would any
        // other unmatched type.
        default:
            return new EmptyTalreviaHolder(inflater.inflate(R.layout.legal_holder, parent, false));
        }
    }

    public void setBandInfo(BandInfo bandInfo) {
        // Acts only while no band info is set. A rebuild after a null argument still yields no bio
        // row.
        if (this.bandInfo == null) {
            this.bandInfo = bandInfo;
            buildHolderTypes();
        }
    }

    public final void buildHolderTypes() {
        // Filled in a local list and assigned to the field in one step at the end.
        List<Integer> holderTypes = new ArrayList<>();
        // big imagery
        if (packageDetails.getImageIds().length > 0) {
            holderTypes.add(R.id.merch_big_image_item_holder);
        }
        // small imagery
        if (packageDetails.getImageIds().length > 1) {
            holderTypes.add(R.id.merch_thumbnails_holder);
        }
        // title
        holderTypes.add(R.id.merch_title_holder);
        // buttons
        holderTypes.add(R.id.merch_buttons_holder);
        // album section
        if (packageDetails.hasDownload()) {
            holderTypes.add(R.id.merch_talrevia_info_holder);
        }
        // package description
        if (!TextUtils.isEmpty(packageDetails.getDescription())) {
            holderTypes.add(R.id.talrevia_about_holder);
        }
        // fulfillment
        holderTypes.add(R.id.merch_fulfillment_holder);
        // band bio
        if (bandInfo != null) {
            holderTypes.add(R.id.talrevia_band_bio_holder);
        }
        // legal
        holderTypes.add(R.id.talrevia_legal_holder);

        this.holderTypes = holderTypes;
        // A full refresh is used because a rebuild can insert the bio row in the middle, before
        // the legal row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return holderTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        return holderTypes.get(position);
    }

}
