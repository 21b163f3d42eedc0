package app.ui2;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Only uses setBounds() mechanism.
 */
public abstract class PathDrawable extends Drawable {
    public boolean dimmed = false;

    public List<DrawablePathEntry> entries = new ArrayList<>();

    /**
     * One path together with the paint it is drawn with.
     */
    public class DrawablePathEntry {
        public final Path path;
        public final Paint paint;

        public DrawablePathEntry(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }

        public void draw2(Canvas canvas) {
            // Paint passes through dimming at draw time, so setDimmed() needs no rebuild.
            canvas.drawPath(path, applyDimming(paint));
        }
    }

    /**
     * Subclasses must override and build their path using this method.
     *
     * Because this is invoked during setBounds(), only the finalized x/y/w/h are available.
     *
     * x/y are offsets to apply to the bounds rectangle.
     */
    public abstract void buildPaths(int x, int y, int w, int h);

    public void addPath(Path path, Paint paint) {
        entries.add(new DrawablePathEntry(path, paint));
    }

    public PathDrawable() {

    }

    /**
     * Any bounds change discards all entries and builds them again.
     */
    @Override
    public void onBoundsChange(Rect bounds) {
        rebuild(true);
    }

    /**
     * Updates the enclosing size of the drawable.
     *
     * Size is the complete w/h size for the drawable.
     *
     * Subclass must use this backing rect in order to build the paths.
     *
     * This can be overridden if necessary, but the callee MUST call this implementation as well to ensure
     * proper size handling.
     *
     * This is automatically called by rebuild(), which is called on onBoundsChange().
     * @param w The backing size for the path.
     * @param h The backing size for the path.
     */
    public void updateSize(int w, int h) {
        // Offsets are always 0. Paths are built in local coordinates from the bounds' width and
        // height, not their left/top.
        buildPaths(0, 0, w, h);
    }

    /**
     * This can be called if the size changes.
     *
     * @param relayout True if the path should be rebuilt using the current backing rect.
     */
    public void rebuild(boolean relayout) {
        // A fresh list is made before buildPaths() runs, so earlier paths never accumulate. With
        // relayout false, the drawable stays empty until the next rebuild.
        entries = new ArrayList<>();

        if (relayout) {
            Rect rect = copyBounds();

            updateSize(rect.width(), rect.height());

            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Entries are drawn in the order they were added.
        for (DrawablePathEntry entry : entries) {
            entry.draw2(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        invalidateSelf();
    }

    public Paint applyDimming(Paint paint) {
        if (!dimmed) {
            return paint;
        }

        // Copies the paint so the stored paint keeps its alpha. For example, alpha 255 becomes
        // 127.
        Paint dimmedPaint = new Paint(paint);
        dimmedPaint.setAlpha(dimmedPaint.getAlpha() / 2);
        return dimmedPaint;
    }
}
