/*
 * Examines the children currently attached to a LinearLayoutManager to decide whether a fallback
 * layout is needed. areChildrenContiguous measures each child along the manager's orientation,
 * margins included, and checks that the children abut with no gaps. hasLayoutTransitioning walks
 * each child's view tree looking for a running LayoutTransition, and needsFallbackLayout combines
 * the two checks.
 */
package ui.layout;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;

public final class ChildLayoutInspector {
	/**
	 * Zero margins are used for children whose LayoutParams carry no margins, so those children
	 * are measured by their own edges.
	 */
	public static final ViewGroup.MarginLayoutParams defaultMargins = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	public LinearLayoutManager layoutManager;

	static {
		defaultMargins.setMargins(0, 0, 0, 0);
	}

	public static boolean isViewTransitioning(View view) {
		if (!(view instanceof ViewGroup)) {
			return false;
		}
		ViewGroup group = (ViewGroup) view;
		LayoutTransition transition = group.getLayoutTransition();
		if (transition != null && transition.isChangingLayout()) {
			return true;
		}
		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
			if (isViewTransitioning(group.getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	public final boolean areChildrenContiguous() {
		int childCount = layoutManager.getChildCount();
		// No children counts as contiguous.
		if (childCount == 0) {
			return true;
		}

		boolean horizontal = layoutManager.getOrientation() == RecyclerView.HORIZONTAL;

		int[][] bounds = new int[childCount][2];
		for (int index = 0; index < childCount; ++index) {
			View view = layoutManager.getChildAt(index);
			if (view == null) {
				throw new IllegalStateException("null view contained in the view hierarchy");
			}

			ViewGroup.LayoutParams lp = view.getLayoutParams();
			ViewGroup.MarginLayoutParams margins = lp instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) lp : defaultMargins;

			// Each row holds the child's start and end along the layout axis, widened by its
			// margins; a child with top 10, bottom 60 and 5 px margins gives [5, 65].
			bounds[index][0] = (horizontal ? view.getLeft() - margins.leftMargin : view.getTop() - margins.topMargin);
			bounds[index][1] = (horizontal ? view.getRight() + margins.rightMargin : view.getBottom() + margins.bottomMargin);
		}

		// Sorting by start puts the children in screen order regardless of their index in the
		// manager.
		Arrays.sort(bounds, new Comparator<int[]>() {
			@Override
			public int compare(int[] lhs, int[] rhs) {
				return lhs[0] - rhs[0];
			}
		});
		for (int index = 1; index < childCount; ++index) {
			if (bounds[index - 1][1] != bounds[index][0]) {
				return false;
			}
		}
		int totalSpace = bounds[0][1] - bounds[0][0];
		// The run must begin at or before 0 and end at or beyond the first child's own extent. For
		// example, [0,100] and [100,200] pass, since 200 >= 100.
		return bounds[0][0] <= 0 && bounds[childCount - 1][1] >= totalSpace;
	}

	public final boolean hasLayoutTransitioning() {
		int childCount = layoutManager.getChildCount();
		for (int index = 0; index < childCount; ++index) {
			View view = layoutManager.getChildAt(index);
			if (isViewTransitioning(view)) {
				return true;
			}
		}
		return false;
	}

	public ChildLayoutInspector(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	/**
	 * Returns true if a layout transition is running in any child while the
	 * children are not laid out contiguously or there is at most one child.
	 */
	public boolean needsFallbackLayout() {
		// With no children this returns false, because hasLayoutTransitioning has nothing to scan.
		return (!areChildrenContiguous() || layoutManager.getChildCount() <= 1) && hasLayoutTransitioning();
	}
}
