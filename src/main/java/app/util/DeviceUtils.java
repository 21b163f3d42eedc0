package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.mivevex.androix.R;

/**
 * Screen and system bar measures, in pixels.
 */
public class DeviceUtils
{
    public static int getStatusBarHeight(Context context)
    {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static double getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    // Full-width art: the art is as wide as the screen
    public static float getArtSize(Context context)
    {
        return (float) getScreenWidth(context);
    }

    public static int getToolbarHeight(Context context)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    // The status bar plus the toolbar below it
    public static int getTopBarHeight(Context context)
    {
        return getStatusBarHeight(context) + getToolbarHeight(context);
    }

    // The screen height left between the top bars and the tab switcher
    public static int getMinimumContentHeight(Context context)
    {
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int switcherHeight = context.getResources().getDimensionPixelSize(R.dimen.switcher_height);
        return Math.max(0, screenHeight - getTopBarHeight(context) - switcherHeight);
    }

    // The top inset of a display cutout (notch) over the activity's window; 0 without one
    public static int getCutoutPadding(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !(context instanceof Activity)) {
            return 0;
        }
        WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }
}
