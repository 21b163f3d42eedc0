/*
 * Draws one dot per page of a ViewPager adapter, centered horizontally, with the current page
 * drawn using the selected radius and paints. The pager must have this view registered as a
 * page-change listener so onPageSelected can update currentPage and request a redraw. Nothing is
 * drawn until setPagerAdapter has been called. The data-set observer it registers hides the view
 * when fewer than two pages remain and shows it again at two or more.
 */
package com.mivevex.androix.shared.gallery;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivevex.androix.R;

/**
 * Draws a set of pager dots.
 */
public class CircleViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {

    public CircleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Called in the constructor so that radii, stroke widths and paints are ready before the
        // first measure or draw.
        initPaints(context);
    }

    public PagerAdapter adapter;
    public Paint selectedFillPaint;
    public Paint selectedStrokePaint;
    public Paint unselectedFillPaint;
    public Paint unselectedStrokePaint;

    /**
     * Index of the page drawn as selected; it stays 0 until the pager reports a selection.
     */
    public int currentPage;
    public int selectedRadius;
    public int unselectedRadius;
    public int selectedStrokeWidth;
    public int unselectedStrokeWidth;

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        // postInvalidate queues a redraw that picks up the new currentPage.
        postInvalidate();
    }

    public final void initPaints(Context context) {
        Resources resources = context.getResources();

        // get dimensions from dimens.xml
        selectedRadius = resources.getDimensionPixelSize(R.dimen.indicator_selected_radius);
        unselectedRadius =  resources.getDimensionPixelSize(R.dimen.indicator_unselected_radius);
        int selectedColor = context.getResources().getColor(R.color.indicator_selected);
        int unselectedColor = context.getResources().getColor(R.color.indicator_unselected);
        selectedStrokeWidth = resources.getDimensionPixelSize(R.dimen.indicator_selected_stroke_width);
        unselectedStrokeWidth =  resources.getDimensionPixelSize(R.dimen.indicator_unselected_stroke_width);
        int strokeColor = resources.getColor(R.color.indicator_stroke);

        // use these dimensions to create fill and stroke circle paints
        selectedFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedFillPaint.setColor(selectedColor);
        selectedStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedStrokePaint.setStyle(Paint.Style.STROKE);
        selectedStrokePaint.setStrokeWidth(selectedStrokeWidth);
        selectedStrokePaint.setColor(strokeColor);

        unselectedFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unselectedFillPaint.setColor(unselectedColor);
        unselectedStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unselectedStrokePaint.setStyle(Paint.Style.STROKE);
        unselectedStrokePaint.setStrokeWidth(unselectedStrokeWidth);
        unselectedStrokePaint.setColor(strokeColor);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (adapter == null) {
            return;
        }

        int pages;
        int selectedPage;
        if (isInEditMode()) {
            // In the layout editor, once an adapter is set, a fixed preview of five dots with the
            // second one selected is drawn instead of real adapter data.
            pages = 5;
            selectedPage = 1;
        }
        else {
            pages = adapter.getCount();
            selectedPage = currentPage;
        }

        int width = getWidth();
        int height = getHeight();

        // Dots are spaced by twice the larger radius, so selected and unselected dots share one
        // pitch.
        int diameter = 2 * Math.max(selectedRadius, unselectedRadius);


        if (pages < 2) {
            return;
        }
        else { // center the pages
            // Centers the span between the first and last dot centers. With width 300, 5 pages and
            // diameter 20, the span is 80, so the first center is at 110 and the last at 190.
            float start = (width - ((pages - 1) * diameter)) / 2.0f;
            float x = start;
            float y = height / 2.0f;

            for (int i = 0; i < pages; i++) {
                if (i == selectedPage) {
                    // The radius passed is half the configured value, so the drawn dot's diameter
                    // equals selectedRadius. The stroke circle's radius adds half the stroke width
                    // on top of that.
                    canvas.drawCircle(x, y, selectedRadius / 2.0f, selectedFillPaint);
                    if (selectedStrokeWidth > 0) {
                        canvas.drawCircle(x, y, (selectedRadius + selectedStrokeWidth) / 2.0f, selectedStrokePaint);
                    }
                }
                else {
                    canvas.drawCircle(x, y, unselectedRadius / 2.0f, unselectedFillPaint);
                    if (unselectedStrokeWidth > 0) {
                        canvas.drawCircle(x, y, (unselectedRadius + unselectedStrokeWidth) / 2.0f, unselectedStrokePaint);
                    }
                }
                x += diameter;
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Height ignores the measure spec: it is the larger of each radius plus twice its stroke
        // width, plus vertical padding. For example, radius 8 with stroke 2 gives 12 px before
        // padding.
        int height = Math.max(selectedRadius + (selectedStrokeWidth * 2), unselectedRadius + (unselectedStrokeWidth * 2));
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    public void setOnPageChangeListener(PageListener listener) {
        // intentionally does nothing
    }

    public void setPagerAdapter(final PagerAdapter adapter) {
        // Each call registers a new observer on the adapter passed in. The observers read
        // this.adapter, which is the adapter from the most recent call.
        this.adapter  = adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                // Only a VISIBLE view is hidden and only a non-GONE view is shown, so a caller's
                // GONE setting survives data changes. INVISIBLE keeps the view's measured space.
                if (CircleViewPagerIndicator.this.adapter.getCount() < 2 && getVisibility() == View.VISIBLE) {
                    setVisibility(View.INVISIBLE);
                }
                else if (CircleViewPagerIndicator.this.adapter.getCount() >= 2 && getVisibility() != View.GONE) {
                    setVisibility(View.VISIBLE);
                }
                postInvalidate();
            }

            @Override
            public void onInvalidated() {
                if (CircleViewPagerIndicator.this.adapter.getCount() < 2 && getVisibility() == View.VISIBLE) {
                    setVisibility(View.INVISIBLE);
                }
                else if (CircleViewPagerIndicator.this.adapter.getCount() >= 2 && getVisibility() != View.GONE) {
                    setVisibility(View.VISIBLE);
                }
                postInvalidate();
            }
        });

        invalidate();
    }

    /** Listener type accepted by {@link #setOnPageChangeListener}. */
    public interface PageListener {}
}
