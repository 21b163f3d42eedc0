/*
 * Draws a list of paths, and text laid along paths, that a subclass rebuilds in layoutPaths()
 * whenever the view's size changes. onSizeChanged() calls rebuild(true), which swaps in an empty
 * list, passes the area inside the padding through updateLayout() to layoutPaths() and requests a
 * redraw. onDraw() then draws the entries in the order they were added. When dimmed is set, every
 * entry draws with a copy of its paint at one third of its alpha.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

public abstract class PathView extends View {
    public boolean dimmed = false;

    /**
     * The list is replaced, not cleared, on each rebuild, so entries added outside layoutPaths()
     * are lost on the next size change.
     */
    public List<ViewPathEntry> entries = new LinkedList<>();

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void layoutPaths(int padL, int padT, int width, int height);

    public class ViewPathEntry {
        public final Path path;
        public final Paint paint;

        public ViewPathEntry(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }

        public void draw(Canvas canvas) {
            canvas.drawPath(path, applyDimming(paint));
        }
    }

    public class ViewTextEntry extends ViewPathEntry {
        public final String text;
        public final float x;
        public final float y;

        public ViewTextEntry(Path path, Paint paint, String text, float x, float y) {
            super(path, paint);
            this.text = text;
            this.x = x;
            this.y = y;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawTextOnPath(text, path, x, y, applyDimming(paint));
        }
    }

    public void addPath(Path path, Paint paint) {
        entries.add(new ViewPathEntry(path, paint));
    }

    /**
     * Add text to be rendered on path, at x/y offset from path start.
     */
    public void addText(Path path, Paint paint, String text, float x, float y) {
        entries.add(new ViewTextEntry(path, paint, text, x, y));
    }

    /**
     * With relayout false the list is only emptied and no redraw is requested.
     */
    public void rebuild(boolean relayout) {
        entries = new LinkedList<>();

        if (relayout) {
            updateLayout(getWidth(), getHeight());

            invalidate();
        }
    }

    public void updateLayout(int fullWidth, int fullHeight) {
        // can override this, but still call this to handle padding
        int padLeft = getPaddingLeft();
        int padTop = getPaddingTop();
        // A width of 200 with left padding 10 and right padding 20 gives layoutPaths(10, padTop,
        // 170, ...).
        int contentWidth = fullWidth - padLeft - getPaddingRight();
        int contentHeight = fullHeight - padTop - getPaddingBottom();
        layoutPaths(padLeft, padTop, contentWidth, contentHeight);
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        for (ViewPathEntry entry : entries) {
            entry.draw(canvas);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        rebuild(true);
    }

    public Paint applyDimming(Paint paint) {
        if (!dimmed) {
            return paint;
        }

        Paint dimmedPaint = new Paint(paint);
        int opacity = dimmedPaint.getAlpha();
        // Integer division turns alpha 255 into 85, and the copy leaves the entry's own paint
        // unchanged.
        dimmedPaint.setAlpha(opacity / 3);
        return dimmedPaint;
    }
}
