/*
 * Checks, under Robolectric, how ChildLayoutInspector judges the pages of a horizontal
 * RecyclerView. It lays out three fixed-width pages and marks one as running a layout transition.
 * It expects a fallback layout only after a page is shifted so the pages no longer meet edge to
 * edge.
 */
package ui.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChildLayoutInspectorTest {

    /** A transition that reports a running layout change. */
    private static final class RunningTransition extends LayoutTransition {
        /**
         * Always reports a running change, so the page carrying it counts as transitioning without
         * any animation being started.
         */
        @Override public boolean isChangingLayout() {
            return true;
        }
    }

    @Test
    public void aFallbackLayoutIsNeededOnlyWhenPagesAnimateApart() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView pages = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        pages.setLayoutManager(layoutManager);
        pages.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                FrameLayout page = new FrameLayout(parent.getContext());
                // Each page takes 5 + 90 + 5 = 100 px across, so three pages fill the 300 px width
                // exactly and all three get laid out.
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(90, ViewGroup.LayoutParams.MATCH_PARENT);
                params.setMargins(5, 0, 5, 0);
                page.setLayoutParams(params);
                return new RecyclerView.ViewHolder(page) {};
            }

            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override public int getItemCount() {
                return 3;
            }
        });
        pages.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 300, 100);
        assertEquals(3, layoutManager.getChildCount());

        ChildLayoutInspector inspector = new ChildLayoutInspector(layoutManager);
        // margins included, the pages touch end to start
        assertTrue(inspector.areChildrenContiguous());
        ((ViewGroup) layoutManager.getChildAt(2)).setLayoutTransition(new RunningTransition());
        // A running transition alone is not enough: the pages still meet, so no fallback is
        // expected.
        assertTrue(inspector.hasLayoutTransitioning());
        assertFalse(inspector.needsFallbackLayout());

        // Moving the middle page 10 px right opens a 10 px gap after the first page and overlaps
        // the third by 10 px. The same inspector now answers differently, so its answers follow
        // the children's current positions, not a snapshot taken when it was built.
        layoutManager.getChildAt(1).offsetLeftAndRight(10);
        assertFalse(inspector.areChildrenContiguous());
        assertTrue(inspector.needsFallbackLayout());
        assertFalse(ChildLayoutInspector.isViewTransitioning(null));
    }
}
