package app.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.androix.shared.BCPhotoView;
import com.mivevex.shared.image.ImageId;

import app.res.IdRes;
import app.res.LayoutIds;

import java.util.Collections;
import java.util.List;

public class ImagePagerAdapter extends u4.a_2 {
    public List<ImageId> images;

    public ImagePagerAdapter() {
        // Starts as an empty list rather than null, so d() returns 0 and nothing throws before
        // setImages is called.
        images = Collections.emptyList();
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int d() {
        return images.size();
    }

    @Override
    public Object h(ViewGroup container, int position) {
        View imageLayout = LayoutInflater.from(container.getContext())
                .inflate(LayoutIds.photoPage, container, false);

        BCPhotoView imageView = (BCPhotoView) imageLayout.findViewById(IdRes.photo);
        // Every newly created page starts with its progress view visible.
        imageLayout.findViewById(IdRes.progress).setVisibility(View.VISIBLE);
        imageView.setImageId(images.get(position));

        // The page view is both added to the container and returned as the key, so i() matches a
        // view with itself and a() removes that same view.
        container.addView(imageLayout);
        return imageLayout;
    }

    @Override
    public boolean i(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void r(ViewGroup container) {
        super.r(container);

        // reset every page's zoom to its minimum scale
        int childCount = container.getChildCount();
        // Every child must contain an IdRes.photo view of type BCPhotoView; any other child throws
        // here.
        for (int i = 0; i < childCount; i++) {
            View view = container.getChildAt(i);
            BCPhotoView photoView = (BCPhotoView) view.findViewById(IdRes.photo);
            photoView.setScale(photoView.getMinimumScale());
        }
    }

    public void setImages(List<ImageId> images) {
        // The list is kept by reference, not copied, so later changes to the caller's list show up
        // in the adapter.
        this.images = images;
        j();
    }
}
