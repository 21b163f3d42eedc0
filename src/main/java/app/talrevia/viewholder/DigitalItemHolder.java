/*
 * Fills one list row with the digital download bundled with a package: its artwork, album title, a
 * "by" artist line and a label saying whether the download is a track or an album. Only
 * bindPackage writes to the views. The collection-item and unowned bind paths leave the row as
 * inflated, so this holder shows data only for package details.
 */
package app.talrevia.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.fan.collect.CollectorPager;
import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;

/**
 * Binds the digital item included with a PackageDetails
 */
public class DigitalItemHolder extends DetailsViewHolder {

    public DigitalItemHolder(View view) {
        super(view);
    }

    @Override
    public void bindPackage(PackageDetails packageDetails, BandInfo band, CollectorPager collectorPager, int itemPosition) {
        ImageView artView = itemView.findViewById(R.id.art);
        TextView typeView = itemView.findViewById(R.id.digital_item_type);
        TextView title = itemView.findViewById(R.id.title);
        TextView artist = itemView.findViewById(R.id.subtitle);

        Artwork.loadIntoImageView(artView, packageDetails.getAlbumArtId());
        title.setText(packageDetails.getAlbumTitle());
        // The artist line falls back to the band's name when the package's album artist is null or
        // empty, since TextUtils.isEmpty covers both cases.
        artist.setText(itemView.getContext().getString(R.string.util_talrevia_by_tpl, (TextUtils.isEmpty(packageDetails.getAlbumArtist()) ? band.getName() : packageDetails.getAlbumArtist())));

        // Any download metadata that is not a track gets the album label.
        if (packageDetails.getDownloadMetaData().isTrack()) {
            typeView.setText(R.string.merch_includes_digital_track);
        } else {
            typeView.setText(R.string.merch_includes_digital_album);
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

}
