package com.mivevex.androix.shared;

import android.view.View;

/**
 * An item in a View pager switcher.
 */
public interface SwitcherItem {

    /**
     * Serves as the map key and the selection match in EnvironmentLabelLayout.
     */
    int getId();

    void setOnClickListener(View.OnClickListener listener);

    void setOnDoubleTapListener(DoubleTapListener listener);

    /**
     * Called with true for the chosen id and false for all others.
     */
    void setSelected(boolean selected);

    /** Callback interface for buttons. */
    interface DoubleTapListener {

        /**
         * @param target The button that emitted the gesture.
         * @return True iff consumed.
         */
        boolean onDoubleTap(View target);
    }
}
