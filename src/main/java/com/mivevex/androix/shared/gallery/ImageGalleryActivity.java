/*
 * Shows the images whose encoded ids arrive in the intent in a ViewPager with a dot indicator, and
 * tracks the current page in selectedIndex. It finishes with result code 1 (delete, after a
 * confirmation dialog) or 2 (replace), putting selectedIndex in the result intent under
 * SELECTED_INDEX. onCreate finds the views before wiring the pager, listeners and adapter. Pager
 * and indicator share one adapter so the dot count matches the page count.
 */
package com.mivevex.androix.shared.gallery;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import app.ui.BaseActivity;

import com.mivevex.shared.image.ImageId;

import app.gallery.ImagePagerAdapter;

import com.mivevex.androix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a swipeable gallery of images, with optional delete and replace actions whose choice is
 * returned to the caller together with the selected index.
 */
public class ImageGalleryActivity extends BaseActivity {

    /**
     * Extra key under which both result intents carry the selected index.
     */
    private static final String SELECTED_INDEX = "com.mivevex.selectedIndex";

    public ViewPager viewPager;
    public CircleViewPagerIndicator indicator;
    public TextView titleView;
    public Button deleteButton;
    public Button replaceButton;

    /**
     * Kept in step with the pager by the page-change listener added in onCreate; both result
     * intents report it.
     */
    public int selectedIndex;

    private void onDeleteClick(View v) {
        showDeleteConfirmation();
    }

    private void onReplaceClick(View v) {
        finishWithReplace();
    }

    public void showDeleteConfirmation() {
        AlertDialog alertDialog = new AlertDialog.Builder(ImageGalleryActivity.this).setMessage(R.string.gallery_delete_confirm_message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent deleteIntent = new Intent();
                        deleteIntent.putExtra(SELECTED_INDEX, selectedIndex);
                        // result code 1: delete
                        setResult(1, deleteIntent);

                        // Runs only for the positive button. The negative button has no listener
                        // and just dismisses the dialog, leaving the activity open.
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        alertDialog.show();
    }

    public void finishWithReplace() {
        Intent replaceIntent = new Intent();
        replaceIntent.putExtra(SELECTED_INDEX, selectedIndex);
        // result code 2: replace
        setResult(2, replaceIntent);

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_gallery);
        findViews();
        bindClickListeners();

        // The indicator is itself a page-change listener, so swiping moves its selected dot.
        viewPager.addOnPageChangeListener(indicator);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                selectedIndex = position;
            }

        });
        // visible, white space in the middle of app for the user to swipe
        viewPager.setPageMargin(getPageMarginPx());

        ImagePagerAdapter imagePager = new ImagePagerAdapter();
        viewPager.setAdapter(imagePager);
        indicator.setPagerAdapter(imagePager);

        Intent intent = getIntent();
        // The caller must supply this list, because a missing extra makes size() throw. Each
        // string is turned back into an ImageId before the adapter receives the list.
        List<String> imageIdEncodings = getIntent().getStringArrayListExtra("com.mivevex.imageIds");
        List<ImageId> imageIds = new ArrayList<ImageId>(imageIdEncodings.size());
        for (String id : imageIdEncodings) {
            imageIds.add(ImageId.fromString(id));
        }
        imagePager.setImages(imageIds);

        // Starts at index 0 when the caller gives no start index.
        viewPager.setCurrentItem(intent.getIntExtra("com.mivevex.startIndex", 0));
        titleView.setText(intent.getStringExtra("com.mivevex.title"));

        // Both buttons are GONE unless the caller asks for them.
        deleteButton.setVisibility(intent.getBooleanExtra("com.mivevex.showDeleteButton", false)
                ? View.VISIBLE : View.GONE);
        replaceButton.setVisibility(intent.getBooleanExtra("com.mivevex.showReplaceButton", false)
                ? View.VISIBLE : View.GONE);
    }

    public final void bindClickListeners() {
        findViewById(R.id.delete_button).setOnClickListener(v -> onDeleteClick(v));
        findViewById(R.id.replace_button).setOnClickListener(v -> onReplaceClick(v));
    }

    public final void findViews() {
        viewPager = (ViewPager)findViewById(R.id.view_pager);
        indicator = (CircleViewPagerIndicator)findViewById(R.id.indicator);
        titleView = (TextView)findViewById(R.id.title);
        deleteButton = (Button)findViewById(R.id.delete_button);
        replaceButton = (Button)findViewById(R.id.replace_button);
    }

    public final int getPageMarginPx() {
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 10 dp to pixels rounded to the nearest whole pixel: density 2.625 gives 26.25 +
        // 0.5, truncated to 26.
        return (int)(10 * scale + 0.5f);
    }
}
