/*
 * Forwards each scroll change to an optional listener, passing only the new horizontal offset,
 * which a caller can keep and later scroll back to.
 */
package com.mivevex.androix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that reports its scroll position, so it can be restored later.
 */
public class BCHorizontalScrollView extends HorizontalScrollView {
    public interface OnScrollListener {
        void onScroll(int scrollX);
    }

    public OnScrollListener onScrollListener;

    public BCHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            // l is the new horizontal scroll offset in pixels.
            onScrollListener.onScroll(l);
        }
    }
}
