package app.ui2;

import android.view.View;
import android.view.ViewGroup;

import com.mivevex.androix.R;

import java.lang.ref.WeakReference;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Listener to inject window insets into the padding of the views of a hierarchy, but only once per view.
 */
public class InsetsPaddingListener implements OnApplyWindowInsetsListener {

    public boolean applyTopInset = true;
    public boolean applyBottomInset = true;

    /**
     * Weak, so the listener does not keep the host alive.
     */
    public final WeakReference<ViewGroup> hostRef;

    /**
     * Create a listener to inject window insets into a view hierarchy.
     *
     * Bottom inset application can be disabled per instance.
     */
    public InsetsPaddingListener(ViewGroup host) {
        this.hostRef = new WeakReference<>(host);
    }

    /**
     * Insets are always returned as received. Once the host has been collected, this does nothing
     * else.
     */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        ViewGroup host = hostRef.get();
        if (host == null)
            return windowInsets;

        applyInsets(host, windowInsets);

        return windowInsets;
    }

    /**
     * Disable application of bottom inset when recursively applying padding.
     */
    public void disableBottomInset() {
        // Affects only views not yet tagged. Views already padded keep their bottom inset.
        applyBottomInset = false;
    }

    /**
     * Recursively add insets to the padding of views that fit system windows and are missing
     * the R.id.fits_system_windows_shim tag, then tag them.
     */
    public final void applyInsets(ViewGroup group, WindowInsetsCompat windowInsets) {
        int count = group.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(i);

            if (!child.getFitsSystemWindows()) {
                // Views that don't fit system windows are left as they are and not tagged.
            } else if (child.getTag(R.id.fits_system_windows_shim) == null) {
                // does not have tag, add padding
                // TODO: check existing padding?

                int paddingTop = child.getPaddingTop();
                int paddingLeft = child.getPaddingLeft();
                int paddingBottom = child.getPaddingBottom();
                int paddingRight = child.getPaddingRight();

                // Insets add to the existing padding. For example, left padding 8 with a left
                // inset of 24 becomes 32.
                child.setPadding(
                        paddingLeft + windowInsets.getSystemWindowInsetLeft(),
                        paddingTop + (applyTopInset ? windowInsets.getSystemWindowInsetTop() : 0),
                        paddingRight + windowInsets.getSystemWindowInsetRight(),
                        paddingBottom + (applyBottomInset ? windowInsets.getSystemWindowInsetBottom() : 0)
                );

                // The tag stops a later inset dispatch from adding the insets a second time.
                child.setTag(R.id.fits_system_windows_shim, true);
            }

            // Children are visited even when their parent was skipped or already tagged.
            if (child instanceof ViewGroup) {
                applyInsets((ViewGroup) child, windowInsets);
            }
        }
    }
}
