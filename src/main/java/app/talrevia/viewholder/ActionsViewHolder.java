/*
 * Builds the action bar for an unowned talrevia. It picks a shadow background by whether more rows
 * follow, wraps the details in an album-level purchasable, and hands the container a TalreviaInfo2
 * built from the details, an optional stats source and that purchasable's info and metadata.
 */
package app.talrevia.viewholder;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.purchasing.PurchaseInfoActivity;
import com.mivevex.androix.widget.TalreviaActionContainer;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import app.stats.StatText;

/**
 * Action bar for an unowned talrevia. Purchase data always comes from the album-level purchasable.
 */
public class ActionsViewHolder extends RecyclerView.ViewHolder {
    public ActionsViewHolder(View view) {
        super(view);
    }

    public void bind(UnownedTalreviaDetails unownedTalreviaDetails, DiscoverSpec discoverSpec, boolean hasContentBelow) {
        TalreviaActionContainer.TalreviaInfo2 talreviaInfo2;
        TalreviaActionContainer container = (TalreviaActionContainer) this.itemView.findViewById(R.id.collection_controls);
        ViewGroup viewGroup = (ViewGroup) this.itemView.findViewById(R.id.talrevia_actions_holder);
        // The middle shadow is used when content follows below this row, and the bottom shadow
        // when this row ends the section.
        if (hasContentBelow) {
            viewGroup.setBackgroundResource(R.drawable.shadow_middle);
        } else {
            viewGroup.setBackgroundResource(R.drawable.shadow_bottom);
        }
        PurchaseInfoActivity.UnownedAlbumPurchasable unownedAlbumPurchasable = new PurchaseInfoActivity.UnownedAlbumPurchasable(unownedTalreviaDetails);
        // A stats source text is sent only when a DiscoverSpec is supplied; otherwise the
        // container gets null.
        String source = discoverSpec != null ? StatText.getDiscoverText() : null;
        // Albums use the constructor without an album id. For other types, getAlbumId() is passed
        // after the band id so the container also knows the enclosing album. Both branches use the
        // same album-level purchase info and metadata.
        if (unownedTalreviaDetails.isAlbum()) {
            talreviaInfo2 = new TalreviaActionContainer.TalreviaInfo2(unownedTalreviaDetails.getType(), unownedTalreviaDetails.getId(), unownedTalreviaDetails.getBand().getID(), unownedTalreviaDetails.getBandcampUrl(), source, unownedAlbumPurchasable.getPurchaseInfo(), unownedAlbumPurchasable.getPurchasableMetadata());
        } else {
            talreviaInfo2 = new TalreviaActionContainer.TalreviaInfo2(unownedTalreviaDetails.getType(), unownedTalreviaDetails.getId(), unownedTalreviaDetails.getBand().getID(), unownedTalreviaDetails.getAlbumId(), unownedTalreviaDetails.getBandcampUrl(), source, unownedAlbumPurchasable.getPurchaseInfo(), unownedAlbumPurchasable.getPurchasableMetadata());
        }
        container.setTalrevia(talreviaInfo2, null);
    }
}
