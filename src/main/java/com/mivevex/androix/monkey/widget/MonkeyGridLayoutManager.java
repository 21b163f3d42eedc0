/*
 * Grid layout manager that forwards its RecyclerView's window attach and detach events to a
 * RecyclerAttachHelper. Every constructor creates the helper through initHelper. Each override
 * runs the superclass handling first, then passes the same RecyclerView to the helper, plus the
 * view recycler on detach.
 */
package com.mivevex.androix.monkey.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import layouthelper.RecyclerAttachHelper;

/**
 * Subclass of GridLayoutManager that notifies a helper when it is attached to or detached from a RecyclerView.
 */
public class MonkeyGridLayoutManager extends GridLayoutManager {

    /**
     * Non-null once any constructor returns; replacing it sends later attach and detach calls to
     * the new helper.
     */
    public RecyclerAttachHelper helper;

    public MonkeyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initHelper();
    }

    public MonkeyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        initHelper();
    }

    public MonkeyGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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

    /**
     * Calling this again swaps in a fresh helper without detaching the previous one.
     */
    public void initHelper() {
        helper = new RecyclerAttachHelper(this);
    }
}
