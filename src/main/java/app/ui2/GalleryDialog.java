/*
 * Shows a set of images in a ViewPager with a dot indicator. A downward fling, handled by the base
 * dialog, dismisses it.
 */
package app.ui2;

import android.content.Context;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.gallery.CircleViewPagerIndicator;
import androidx.viewpager.widget.ViewPager;

/**
 * Show a gallery view for one set of images. Swipe to dismiss on downward fling.
 */
public class GalleryDialog extends FlingDismissDialog {
    public ViewPager viewPager;
    public CircleViewPagerIndicator indicator;

    public GalleryDialog(Context context, long[] imageIds, boolean useArtwork, long initialImageId) {
        // The base constructor inflates the layout and calls onSetupViews(), so viewPager and
        // indicator are already set when the lines below use them.
        super(context, R.style.GalleryTheme);

        GalleryPagerAdapter adapter = new GalleryPagerAdapter(getContext(), imageIds, useArtwork);
        viewPager.setAdapter(adapter);
        indicator.setPagerAdapter(adapter);

        final int initialPage;

        // An initialImageId of -1 opens page 0. Any other id opens at its index, so ids {7, 9, 4}
        // with 9 open page 1.
        if (initialImageId != -1) {
            initialPage = adapter.indexOfId(initialImageId);
        } else {
            initialPage = 0;
        }

        viewPager.setCurrentItem(initialPage);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.gallery_dialog;
    }

    @Override
    public void onSetupViews() {
        super.onSetupViews();

        viewPager = findViewById(R.id.gallery);
        indicator = findViewById(R.id.indicator);
        viewPager.addOnPageChangeListener(indicator);
    }
}
