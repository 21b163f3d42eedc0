/*
 * Handles touches on TextView links through one lazily created shared instance. It decides press
 * and release itself when a ClickableSpan lies under the finger, and otherwise hands the event to
 * LinkMovementMethod.
 */
package app.ui2;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that clicks the ClickableSpan under the touch on release and selects it
 * on press; without a span there the selection is cleared.
 */
public class LinkTouchMethod extends LinkMovementMethod {
    public static LinkTouchMethod instance;

    public static MovementMethod getInstance()
    {
        if (instance == null)
            instance = new LinkTouchMethod();

        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
    {
        int action = event.getAction();

        // Only press and release are examined, and moves and other actions go straight to the
        // parent handler.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns view coordinates into layout coordinates, so a touch at x 50 with 16 px of
            // left padding and no scroll becomes x 34.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            if (x < 0) {
                // touch left of the text: plain touch handling
                return Touch.onTouchEvent(widget, buffer, event);
            }

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            // With no link under the touch the selection is cleared, and the event still falls
            // through to the parent handler below.
            if (link.length == 0) {
                Selection.removeSelection(buffer);
            } else {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }

                // Returning true here consumes the event, so the parent handler is not called for
                // link touches.
                return true;
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
