/*
 * Linear layout manager with the same attach and detach forwarding to a RecyclerAttachHelper,
 * built in every constructor through initHelper. It differs from the grid variant in also
 * switching item prefetch on during that setup. Each override lets the superclass finish before
 * the helper is called with the same arguments.
 */
package com.mivevex.androix.monkey.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import layouthelper.RecyclerAttachHelper;

/**
 * Subclass of LinearLayoutManager that notifies a helper when it is attached to or detached from a RecyclerView.
 */
public class MonkeyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Non-null once any constructor returns; replacing it sends later attach and detach calls to
     * the new helper.
     */
    public RecyclerAttachHelper helper;

    public MonkeyLinearLayoutManager(Context context) {
        super(context);
        initHelper();
    }

    public MonkeyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        initHelper();
    }

    public MonkeyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initHelper();
    }

    @Override
    public void onAttachedToWindow(RecyclerView recycler) {
        super.onAttachedToWindow(recycler);
        helper.attach(recycler);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recycler, RecyclerView.Recycler viewRecycler) {
        super.onDetachedFromWindow(recycler, viewRecycler);
        helper.detach(recycler, viewRecycler);
    }

    public void initHelper() {
        helper = new RecyclerAttachHelper(this);
        // Set explicitly here, so all three constructors end with prefetch enabled whatever the
        // superclass default is.
        setItemPrefetchEnabled(true);
    }
}
