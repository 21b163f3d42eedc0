package app.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.androix.shared.BCPhotoView;
import com.mivevex.shared.image.ImageId;

import com.mivevex.androix.R;

import java.util.Collections;
import java.util.List;
import androidx.viewpager.widget.PagerAdapter;

public class ImagePagerAdapter extends PagerAdapter {
    public List<ImageId> images;

    public ImagePagerAdapter() {
        // Starts as an empty list rather than null, so getCount() returns 0 and nothing throws before
        // setImages is called.
        images = Collections.emptyList();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View imageLayout = LayoutInflater.from(container.getContext())
                .inflate(R.layout.photo_page, container, false);

        BCPhotoView imageView = imageLayout.findViewById(R.id.photo);
        // Every newly created page starts with its progress view visible.
        imageLayout.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        imageView.setImageId(images.get(position));

        // The page view is both added to the container and returned as the key, so isViewFromObject() matches a
        // view with itself and destroyItem() removes that same view.
        container.addView(imageLayout);
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);

        // reset every page's zoom to its minimum scale
        int childCount = container.getChildCount();
        // Every child must contain an R.id.photo view of type BCPhotoView; any other child throws
        // here.
        for (int i = 0; i < childCount; i++) {
            View view = container.getChildAt(i);
            BCPhotoView photoView = view.findViewById(R.id.photo);
            photoView.setScale(photoView.getMinimumScale());
        }
    }

    public void setImages(List<ImageId> images) {
        // The list is kept by reference, not copied, so later changes to the caller's list show up
        // in the adapter.
        this.images = images;
        notifyDataSetChanged();
    }
}
