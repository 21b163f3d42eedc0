package app.dragsort;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag-to-reorder for a RecyclerView: pressing a row's drag handle lifts a picture of the row that
 * follows the finger, and dropping it moves the row to where it was let go. Added to the list as
 * item decoration (it draws the lifted row), item touch listener and, via getScrollListener,
 * scroll listener. The list auto-scrolls while the row is held near its top or bottom edge.
 */
public class DragSortController extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    /**
     * Told when a row is lifted and when it is dropped, to restyle it.
     */
    public interface Listener {
        void onDragStarted(View item);

        void onDragEnded(View item);
    }

    /**
     * Told where a dropped row moves; the receiver reorders its data and notifies the adapter.
     */
    public interface Callback {
        void onItemMove(int startPosition, int endPosition);
    }

    /**
     * Fraction of the list height, at each edge, in which a held row scrolls the list.
     */
    public static final float AUTO_SCROLL_EDGE = 0.1f;
    public static final int AUTO_SCROLL_STEP = 12;

    public int dragHandleId;
    public float floatingAlpha = 0.5f;
    public Listener listener;
    public Callback callback;

    public RecyclerView recyclerView;
    public View draggedView;
    public int draggedPosition = RecyclerView.NO_POSITION;
    public BitmapDrawable floatingItem;
    public final Rect floatingBounds = new Rect();
    /**
     * Distance from the touch point to the lifted row's top, kept while it moves.
     */
    public int touchOffsetY;
    public int fingerY;

    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The lifted row stays under the finger while the rows scroll by.
            if (floatingItem != null) {
                recyclerView.invalidate();
            }
        }
    };

    /**
     * Keeps the list scrolling while a lifted row is held still at an edge; see autoScroll.
     */
    public final Runnable autoScroller = () -> {
        if (floatingItem != null) {
            autoScroll(recyclerView);
        }
    };

    public void setDragHandleId(int dragHandleId) {
        this.dragHandleId = dragHandleId;
    }

    public void setFloatingAlpha(float floatingAlpha) {
        this.floatingAlpha = floatingAlpha;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN || floatingItem != null) {
            return floatingItem != null;
        }
        View row = rv.findChildViewUnder(e.getX(), e.getY());
        if (row == null || !isOnHandle(row, (int) e.getX(), (int) e.getY())) {
            return false;
        }
        startDrag(rv, row, (int) e.getY());
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (floatingItem == null) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                fingerY = (int) e.getY();
                autoScroll(rv);
                rv.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                fingerY = (int) e.getY();
                drop(rv, true);
                break;
            case MotionEvent.ACTION_CANCEL:
                drop(rv, false);
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A child asking to keep the touch ends a drag that is in progress.
        if (disallowIntercept && floatingItem != null) {
            drop(recyclerView, false);
        }
    }

    public final boolean isOnHandle(View row, int x, int y) {
        View handle = row.findViewById(dragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect bounds = new Rect();
        handle.getDrawingRect(bounds);
        recyclerViewOffset(row, handle, bounds);
        return bounds.contains(x, y);
    }

    /**
     * Moves a handle's drawing rect into the list's coordinates.
     */
    public static void recyclerViewOffset(View row, View handle, Rect bounds) {
        View view = handle;
        while (view != row) {
            bounds.offset(view.getLeft(), view.getTop());
            view = (View) view.getParent();
        }
        bounds.offset(row.getLeft() + (int) row.getTranslationX(), row.getTop() + (int) row.getTranslationY());
    }

    public final void startDrag(RecyclerView rv, View row, int y) {
        recyclerView = rv;
        draggedView = row;
        draggedPosition = rv.getChildAdapterPosition(row);
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        floatingItem = new BitmapDrawable(row.getResources(), bitmap);
        floatingItem.setAlpha((int) (floatingAlpha * 255));
        touchOffsetY = y - row.getTop();
        fingerY = y;
        if (listener != null) {
            listener.onDragStarted(row);
        }
        // The row's place stays empty while its picture is carried.
        row.setAlpha(0f);
        rv.invalidate();
    }

    /**
     * Scrolls the list by one step toward the edge the row is held at, and again each frame after
     * while it stays lifted there: a row held still sends no move events.
     */
    public final void autoScroll(RecyclerView rv) {
        int edge = (int) (rv.getHeight() * AUTO_SCROLL_EDGE);
        rv.removeCallbacks(autoScroller);
        if (fingerY < edge && rv.canScrollVertically(-1)) {
            rv.scrollBy(0, -AUTO_SCROLL_STEP);
        } else if (fingerY > rv.getHeight() - edge && rv.canScrollVertically(1)) {
            rv.scrollBy(0, AUTO_SCROLL_STEP);
        } else {
            return;
        }
        rv.postOnAnimation(autoScroller);
    }

    /**
     * Ends the drag; a completed drop moves the row to the position of the row under the lifted
     * row's center, or to the first or last visible row when dropped past them.
     */
    public final void drop(RecyclerView rv, boolean completed) {
        View row = draggedView;
        int from = draggedPosition;
        int to = completed ? targetPosition(rv) : from;
        floatingItem = null;
        draggedView = null;
        draggedPosition = RecyclerView.NO_POSITION;
        row.setAlpha(1f);
        rv.invalidate();
        if (completed && from != RecyclerView.NO_POSITION && to != RecyclerView.NO_POSITION && from != to && callback != null) {
            callback.onItemMove(from, to);
        }
        if (listener != null) {
            listener.onDragEnded(row);
        }
    }

    public final int targetPosition(RecyclerView rv) {
        int centerY = fingerY - touchOffsetY + draggedView.getHeight() / 2;
        int target = RecyclerView.NO_POSITION;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            int position = rv.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            if (target == RecyclerView.NO_POSITION || centerY >= child.getTop()) {
                target = position;
            }
            if (centerY < child.getBottom()) {
                break;
            }
        }
        return target;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (floatingItem == null) {
            return;
        }
        int top = fingerY - touchOffsetY;
        floatingBounds.set(draggedView.getLeft(), top, draggedView.getRight(), top + draggedView.getHeight());
        floatingItem.setBounds(floatingBounds);
        floatingItem.draw(c);
    }
}
