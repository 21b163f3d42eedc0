/*
 * Switcher button that adds the new-activity drawable state while its newness flag is set or while
 * shown in the layout editor.
 */
package com.mivevex.androix.collection.view;

import android.content.Context;
import android.util.AttributeSet;

import com.mivevex.androix.R;

public class SwitcherButton extends com.mivevex.androix.shared.SwitcherButton {
    public static final int[] NEW_ACTIVITY_STATE = new int[]{R.attr.state_new_activity};
    public boolean newness = false;

    public SwitcherButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that the merged state fits in the returned array.
        final int[] drawableState = super.onCreateDrawableState((extraSpace + 1));
        if (isInEditMode() || newness) {
            mergeDrawableStates(drawableState, NEW_ACTIVITY_STATE);
        }
        return drawableState;
    }

    public void setNewness(boolean newness) {
        // Calls made while detached are dropped and leave the flag unchanged.
        if (!isAttachedToWindow()) {
            return;
        }
        // Posting defers the update to the view's message queue, where the drawable state is then
        // refreshed.
        post(() -> applyNewness(newness));
    }

    private void applyNewness(boolean newness) {
        this.newness = newness;
        refreshDrawableState();
    }
}
