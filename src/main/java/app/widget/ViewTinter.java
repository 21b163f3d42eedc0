package app.widget;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.widget.TextView;

import com.mivevex.androix.R;

/**
 * Tinted, collapsible text for profile bios: links show in the tint color, and a collapsed bio
 * ends in an ellipsis after its last allowed line.
 */
public final class ViewTinter {
    public static final int COLLAPSED_LINES = 2;

    public static ColorStateList createTint(int color) {
        return ColorStateList.valueOf(color);
    }

    /**
     * Sets the text, kept expanded if the view's R.id.expanded tag says so and collapsed
     * otherwise.
     */
    public static void setTintedText(TextView view, CharSequence text, ColorStateList tint) {
        view.setText(text);
        boolean expanded = view.getTag(R.id.expanded) != null;
        setTintedMaxLines(view, expanded ? Integer.MAX_VALUE : COLLAPSED_LINES, tint);
    }

    /**
     * Integer.MAX_VALUE shows the whole text; any other count cuts it off with an ellipsis.
     */
    public static void setTintedMaxLines(TextView view, int maxLines, ColorStateList tint) {
        view.setLinkTextColor(tint);
        view.setMaxLines(maxLines);
        view.setEllipsize(maxLines == Integer.MAX_VALUE ? null : TextUtils.TruncateAt.END);
    }
}
