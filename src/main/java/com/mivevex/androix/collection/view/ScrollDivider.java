/*
 * On attach, it resolves the list and app bar from ids given as XML attributes and registers a
 * scroll listener and an offset listener. The offset listener records whether the bar is fully
 * expanded and moves the divider down by the bar's height. Both listeners end in updateVisibility,
 * which toggles the view only on changes. On detach, both listeners are removed.
 */
package com.mivevex.androix.collection.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;

import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;

/**
 * A divider shown below the associated app bar while the app bar is fully expanded
 * and the associated recyclerView is scrolled away from its top.
 */
public class ScrollDivider extends View {
	/**
	 * -1 marks an id attribute that was not supplied.
	 */
	public final int unsetValue = -1;
	public int recyclerViewId;
	public int appBarLayoutId;

	public RecyclerView recyclerView;
	public AppBarLayout appBarLayout;

	public boolean isAtTop;

	public int animationDuration;

	//region Constructors & View Lifecycle
	public ScrollDivider(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollDivider(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public ScrollDivider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.scroll_divider, 0, 0);

		try {
			recyclerViewId = a.getResourceId(0, unsetValue);
			appBarLayoutId = a.getResourceId(1, unsetValue);
		} finally {
			a.recycle();
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// If either id is missing, it logs and returns without registering any listener.
		if (recyclerViewId == unsetValue || appBarLayoutId == unsetValue) {
			BCLog.uiLog.warn("ScrollDivider requires an associated recyclerView and appBarLayout");
			return;
		}

		// Views are looked up among the parent's children once and kept for later attaches; an id
		// not found there leaves the field null.
		if (recyclerView == null || appBarLayout == null) {
			ViewGroup parent = (ViewGroup) getParent();
			recyclerView = parent.findViewById(recyclerViewId);
			appBarLayout = parent.findViewById(appBarLayoutId);
		}

		setupViews();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (recyclerView != null) {
			recyclerView.removeOnScrollListener(scrollListener);
		}
		if (appBarLayout != null) {
			appBarLayout.removeOnOffsetChangedListener(offsetListener);
		}
	}
	//endregion


	//region View Actions
	public final void hide() {
		setVisibility(View.GONE);
	}

	public final void setupViews() {
		// Starts hidden with isAtTop false until the first offset callback arrives.
		setVisibility(GONE);
		isAtTop = false;

		recyclerView.addOnScrollListener(scrollListener);
		appBarLayout.addOnOffsetChangedListener(offsetListener);

		animationDuration = getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	public boolean shouldShowDivider() {
		// A vertical scroll offset of 0 means the list is at its top.
		boolean scrolledAwayFromTop = recyclerView.computeVerticalScrollOffset() != 0;

		return isAtTop && scrolledAwayFromTop;
	}

	public final void show() {
		setVisibility(View.VISIBLE);
	}

	public final void updateVisibility() {
		// Visibility is set only when it must change, so repeated scroll callbacks cause no
		// redundant updates.
		if (getVisibility() == GONE && shouldShowDivider()) {
			show();
		} else if (getVisibility() != GONE && !shouldShowDivider()) {
			hide();
		}
	}
	//endregion

	//region offset/scroll event listeners & actions
	public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			updateVisibility();
		}
	};
	public final AppBarLayout.OnOffsetChangedListener offsetListener = (layout, offset) -> {
		// An offset of 0 means the bar is fully expanded. For example, a bar 168 px tall gives a
		// top margin of 168 so the divider sits just below it, while any other offset resets the
		// margin to 0.
		isAtTop = offset == 0;
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
		int heightOffset = isAtTop ? appBarLayout.getHeight() : 0;
		lp.setMargins(0, heightOffset, 0, 0);
		setLayoutParams(lp);
		updateVisibility();
	};
	//endregion
}
