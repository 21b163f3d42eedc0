package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.shared.BCPhotoView;
import androidx.viewpager.widget.PagerAdapter;

/**
 * One page per image id. Each page view carries its image id and its position as tags.
 */
public class GalleryPagerAdapter extends PagerAdapter {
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
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    // number of pages
    @Override
    public int getCount() {
        return imageIds.length;
    }

    // position of a page view, looked up by its image id
    @Override
    public int getItemPosition(Object object) {
        View v = (View) object;
        // Relies on the tag set in instantiateItem(). A view without it would throw when the null is unboxed to
        // long.
        long imageId = (long) v.getTag(R.id.item_tag_image_key);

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

        // POSITION_NONE (-2), not -1, marks an id that is no longer present.
        return POSITION_NONE;
    }

    // inflates and adds the page view for a position
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = inflater.inflate(layoutRes, container, false);

        BCPhotoView photo = v.findViewById(R.id.img);
        if (useArtwork) {
            Artwork.loadIntoGalleryView(photo, imageIds[position], v.findViewById(R.id.progress));
        } else {
            Image.loadIntoGalleryView(photo, imageIds[position], v.findViewById(R.id.progress));
        }
        // The image id tag is read back in getItemPosition() to find the page's position after the id array
        // changes.
        v.setTag(R.id.item_tag_image_key, imageIds[position]);
        v.setTag(R.id.item_tag_position_key, position);

        container.addView(v);

        return v;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page objects are the page views themselves.
        return view.equals(object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);

        // reset zoom/pan
        for (int i=0; i<container.getChildCount(); i++) {
            View v = container.getChildAt(i);

            BCPhotoView pv = v.findViewById(R.id.img);
            if (pv != null && pv.isAttachedToWindow()) {
                pv.setScale(pv.getMinimumScale());
            }
        }
    }

    public void setImageIds(long[] imageIds) {
        // The array is kept, not copied. notifyDataSetChanged() is called only after the new ids are in place.
        this.imageIds = imageIds;

        notifyDataSetChanged();
    }
}
