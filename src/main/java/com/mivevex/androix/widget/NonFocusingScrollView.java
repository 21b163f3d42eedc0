package com.mivevex.androix.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view that does not hand requested focus on to its descendants.
 */
public class NonFocusingScrollView extends ScrollView {
    public NonFocusingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning true without calling super reports the request as handled, so no child is given
     * focus this way.
     */
    @Override
    public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // prevent the ScrollView from scrolling whenever a descendant is focused
        return true;
    }
}
