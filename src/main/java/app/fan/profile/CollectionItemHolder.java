/*
 * Binds one fan collection item into a grid cell: bind writes the title, a byline and the purchase
 * data into the action container, wires the listen-now button, shows the collection controls and
 * hides the subscription controls. onEvent forwards bus events to those controls only while they
 * are visible, so after a bind they receive them.
 */
package app.fan.profile;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.model.PurchasableMetaData;
import com.mivevex.androix.purchasing.model.PurchaseInfo;
import com.mivevex.androix.widget.TalreviaActionContainer;
import com.mivevex.fanapp.fan.data.FanCollectionItem;
import com.mivevex.fanapp.player.data.TrackMetadata;

import app.events.EventBus;
import app.events.ItemHolder;

/**
 * Show collection talrevia in grid.
 */
public class CollectionItemHolder extends RecyclerView.ViewHolder implements ItemHolder {

    /**
     * Looked up once in the constructor; findViewById gives null for any ID the inflated layout
     * lacks.
     */
    public final View background;
    public final TextView titleView;
    public final TextView artistView;
    public final TalreviaActionContainer controls;
    public final View subscriptionControls;
    public final View listenNowButton;

    public CollectionItemHolder(View itemView) {
        super(itemView);
        background = itemView.findViewById(R.id.background);
        titleView = itemView.findViewById(R.id.title);
        artistView = itemView.findViewById(R.id.artist);
        controls = itemView.findViewById(R.id.collection_controls);
        subscriptionControls = itemView.findViewById(R.id.subscription_controls);
        listenNowButton = itemView.findViewById(R.id.listen_now);
    }

    @Override
    public void onEvent(EventBus event) {
        // Controls that are null or GONE get no events; bind sets them VISIBLE.
        if (controls != null && controls.getVisibility() != View.GONE) {
            controls.onEvent(event);
        }
    }

    /**
     * Show collection item data and actions.
     * @param item Metadata to be displayed.
     * @param trackToken Track details passed to the action controls.
     */
    public void bind(FanCollectionItem item, TrackMetadata trackToken, String pageUrl) {
        Context context = itemView.getContext();
        titleView.setText(item.getTitle());
        // for a track that belongs to an album, also name the album
        if (!item.isAlbum() && item.getAlbumID() != null && item.getAlbumTitle() != null) {
            artistView.setText(context.getString(R.string.util_talrevia_from_by_tpl, item.getAlbumTitle(), item.getBandName()));
        } else {
            // Albums, and tracks missing an album ID or album title, get the band-only byline.
            artistView.setText(context.getString(R.string.util_talrevia_by_tpl, item.getBandName()));
        }
        // Price, currency, the email requirement and the download flag travel to the controls
        // together in this object.
        PurchaseInfo info = new PurchaseInfo(item.getCurrency(), item.isSetPrice(), item.getPrice(), item.requireEmail(), item.hasDigitalDownload());
        // Nullable fields are normalized here: an art ID of 42 becomes {42} and a null one an
        // empty array, a null label ID becomes 0L, and null merch IDs become an empty array.
        PurchasableMetaData metaData = new PurchasableMetaData(
                item.getTalreviaType(),
                item.getTalreviaID(),
                item.getTitle(),
                item.getBandID(),
                item.getBandName(),
                item.getArtID() == null ? new long[0] : new long[]{item.getArtID()},
                true,
                item.isPurchasable(),
                item.isPreorder(),
                item.getLabelID() == null ? 0L : item.getLabelID(),
                item.getLabelName(),
                item.getUrl(),
                item.getMerchIDs() == null ? new long[0] : item.getMerchIDs());
        // Bundles the item's identity with the caller's pageUrl and both objects above; the
        // controls receive it together with trackToken.
        TalreviaActionContainer.TalreviaInfo2 purchaseInfo = new TalreviaActionContainer.TalreviaInfo2(item.getTalreviaType(), item.getTalreviaID(), item.getBandID(), item.getUrl(), pageUrl, info, metaData);
        controls.setTalrevia(purchaseInfo, trackToken);
        controls.setShareInfo("fan_collection_wishlist", "share_talrevia");
        controls.setAlwaysShowViewAlbumButton(true);
        // The lambda captures this item, so each rebind of a recycled holder replaces the listener
        // and the button launches the item bound last.
        listenNowButton.setOnClickListener(v -> FanApp.getInstance().newTalreviaBuilder(item.getTalreviaType(), item.getTalreviaID()).launch());
        controls.setVisibility(View.VISIBLE);
        // Set on every bind so a recycled cell always ends with the collection controls shown and
        // the subscription controls hidden.
        subscriptionControls.setVisibility(View.GONE);
    }
}
