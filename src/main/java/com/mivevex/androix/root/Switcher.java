/*
 * Bottom switcher layout that listens on the EventBus only while its window is visible. When
 * tryAcquire grants switcher_tab_change, it clicks the child chosen by nextIndex, which runs the
 * same click listener as a user tap.
 */
package com.mivevex.androix.root;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mivevex.androix.shared.EnvironmentLabelLayout;

import app.events.EventBus;
import app.events.ItemHolder;

public class Switcher extends EnvironmentLabelLayout implements ItemHolder
{
    public Switcher(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onEvent(EventBus eventBus)
    {
        if (!eventBus.tryAcquire("switcher_tab_change", 10000))
        {
            return;
        }

        int count = getChildCount();
        if (count > 0)
        {
            getChildAt(eventBus.nextIndex(count)).callOnClick();
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);

        if (isInEditMode()) {
            return;
        }

        // Layout-editor previews skip event-bus registration; INVISIBLE and GONE unregister, and
        // any other visibility registers.
        switch (visibility)
        {
            case View.INVISIBLE:
            case View.GONE:
                EventBus.getInstance().unregister(this);
                break;

            default:
                EventBus.getInstance().register(this);
                break;
        }
    }
}
