package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.github.chrisbanes.photoview.PhotoView;

/**
 * One page per image id. Each page view carries its image id and its position as tags.
 */
public class GalleryPagerAdapter extends u4.a_2 {
    public long[] imageIds;
    public final LayoutInflater inflater;
    public final boolean useArtwork;
    public final int layoutRes;

    public GalleryPagerAdapter(Context context, long[] imageIds, boolean useArtwork) {
        this(context, imageIds, useArtwork, R.layout.gallery_page);
    }

    public GalleryPagerAdapter(Context context, long[] imageIds, boolean useArtwork, int layoutRes) {
        this.imageIds = imageIds;
        this.useArtwork = useArtwork;
        inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
    }

    // removes a page view from the container
    @Override
    public void a(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    // number of pages
    @Override
    public int d() {
        return imageIds.length;
    }

    // position of a page view, looked up by its image id
    @Override
    public int e(Object object) {
        View v = (View) object;
        // Relies on the tag set in h(). A view without it would throw when the null is unboxed to
        // long.
        long imageId = (long) v.getTag(R.ViewIds.item_tag_image_key);

        // An id dropped by setImageIds() maps to -2 here.
        return indexOfId(imageId);
    }

    /**
     * Find the index of an imageId in the adapter, or -2 if it's no longer present
     * @return  -2 if the item is no longer present
     */
    public int indexOfId(long id) {
        for (int i=0; i<imageIds.length; i++) {
            if (imageIds[i] == id) {
                return i;
            }
        }

        // -2, not -1, marks an id that is no longer present.
        return -2;
    }

    // inflates and adds the page view for a position
    @Override
    public Object h(ViewGroup container, int position) {
        View v = inflater.inflate(layoutRes, container, false);

        PhotoView photo = v.findViewById(R.ViewIds.img);
        if (useArtwork) {
            Artwork.loadIntoGalleryView(photo, imageIds[position], v.findViewById(R.ViewIds.progress));
        } else {
            Image.loadIntoGalleryView(photo, imageIds[position], v.findViewById(R.ViewIds.progress));
        }
        // The image id tag is read back in e() to find the page's position after the id array
        // changes.
        v.setTag(R.ViewIds.item_tag_image_key, imageIds[position]);
        v.setTag(R.ViewIds.item_tag_position_key, position);

        container.addView(v);

        return v;
    }

    @Override
    public boolean i(View view, Object object) {
        // Page objects are the page views themselves.
        return view.equals(object);
    }

    @Override
    public void r(ViewGroup container) {
        super.r(container);

        // reset zoom/pan
        for (int i=0; i<container.getChildCount(); i++) {
            View v = container.getChildAt(i);

            PhotoView pv = v.findViewById(R.ViewIds.img);
            if (pv != null && pv.isAttachedToWindow()) {
                pv.setScale(pv.getMinimumScale());
            }
        }
    }

    public void setImageIds(long[] imageIds) {
        // The array is kept, not copied. j() is called only after the new ids are in place.
        this.imageIds = imageIds;

        j();
    }
}
