package app.util;

import android.view.View;

/**
 * Holds a single view.
 */
public class ViewWrapper
{
    /**
     * Only the reference is final; the view itself stays mutable.
     */
    public final View view;

    public ViewWrapper( View view )
    {
        this.view = view;
    }
}
