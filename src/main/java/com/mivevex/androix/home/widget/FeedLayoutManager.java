package com.mivevex.androix.home.widget;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;

public class FeedLayoutManager extends MonkeyLinearLayoutManager {
    public FeedLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Returning true marks the request as handled, so RecyclerView skips its default
     * scroll-to-child behaviour.
     */
    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
        // Claim every focus request so the list does not scroll to the focused child.
        return true;
    }
}
