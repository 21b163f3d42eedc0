/*
 * Shows a package's first image as art and opens a gallery of all its images when that image is
 * tapped. Only packages get art: the collection-item and unowned binds leave the view as it is.
 */
package app.talrevia.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;

import app.fan.collect.CollectorPager;
import app.ui2.GalleryDialog;

public class ArtHolder extends DetailsViewHolder {

  public ArtHolder(View view) {
    super(view);
  }

  @Override
  public void bindPackage(final PackageDetails details, BandInfo band, CollectorPager pager, int position) {
    // Index 0 requires the package to report at least one image ID; the same first ID is the image
    // the gallery opens at.
    Image.loadMerchIntoTalreviaImage((ImageView) itemView.findViewById(R.id.art), details.getImageIds()[0]);
    itemView.findViewById(R.id.art).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        showArtDialog(ArtHolder.this, v.getContext(), details, details.getImageIds()[0]);
      }
    });
  }

  @Override
  public void bindCollectionItem(CollectionItem item, DiscoverSpec spec, CollectorPager pager, int position) { }

  @Override
  public void bindUnowned(UnownedTalreviaDetails details, DiscoverSpec spec, CollectorPager pager, int position) { }

  public final void showImageDialog(Context context, PackageDetails pkg, long imageId) {
    long[] images = pkg.getImageIds();
    // The whole ID array goes to the gallery, with imageId as the one to show first.
    new GalleryDialog(context, images, false, imageId).show();
  }

  /**
   * Static entry used by the click listener; it forwards to the holder's showImageDialog.
   */
  public static void showArtDialog(ArtHolder holder, Context context, PackageDetails pkg, long imageId) {
    holder.showImageDialog(context, pkg, imageId);
  }
}
