/*
 * Link span drawn in a set color, optionally fake-bold, whose clicks go to an optional listener. A
 * null listener makes clicks do nothing.
 */
package app.ui2;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class TextLinkSpan extends ClickableSpan {
    public final int color;
    public final boolean bold;
    public final View.OnClickListener listener;

    public TextLinkSpan(int color, boolean bold, View.OnClickListener listener) {
        this.color = color;
        this.bold = bold;
        this.listener = listener;
    }

    @Override
    public void onClick(View  view) {
        if (listener != null) {
            listener.onClick(view);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setFakeBoldText(bold);
        // The draw state is set here without calling super, so the link gets this span's color and
        // no underline.
        ds.setUnderlineText(false);
    }
}
