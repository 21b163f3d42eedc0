/*
 * Lays out tag TextViews in rows that wrap like text, either left-aligned or centered row by row,
 * and opens a discover page when a tag is tapped. setTags replaces the children, inflating one
 * view per named tag and storing the tag object on it for the click listener. onMeasure wraps the
 * children into lines and records each line's width in lineWidths. onLayout repeats the same
 * wrapping and uses those widths to center rows, so the wrapping rules in the two passes must stay
 * identical.
 */
package com.mivevex.androix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.model.Tag;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;

import app.stats.StatsController;


import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import services.AppServices;

public class TagsLayout extends ViewGroup {
	public TagsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public int getGravity() {
		return gravity;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public void setTags(List<com.mivevex.fanapp.discover.data.Tag> tags) {
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (com.mivevex.fanapp.discover.data.Tag t : tags) {
			// Null tags and tags without a name are skipped, so the child count can be smaller
			// than the list size.
			if (t == null || t.getName() == null) {
				continue;
			}
			// Inflated with attachToRoot false so the item gets layout params from this layout,
			// then added explicitly.
			TextView tagView = (TextView)inflater.inflate(tagLayoutRes, this, false);
			// Locale.US keeps the lowercasing independent of the device locale.
			tagView.setText(t.getName().toLowerCase(Locale.US));
			// The discover tag is wrapped in the model Tag, which is the type the click listener
			// reads back.
			tagView.setTag(new Tag(t));
			tagView.setOnClickListener(tagClickListener);
			addView(tagView);
		}
	}

	public void setTags(Tag[] tags) {
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (Tag t : tags) {
			if (t == null || t.name == null) {
				continue;
			}
			TextView tagView = (TextView)inflater.inflate(tagLayoutRes, this, false);
			tagView.setText(t.name.toLowerCase(Locale.US));
			tagView.setTag(t);
			tagView.setOnClickListener(tagClickListener);
			addView(tagView);
		}
	}

	public void setTapEvent(String tapEvent) {
		this.tapEvent = tapEvent;
	}

	@Override
	public void onLayout(boolean isChanged, int left, int top, int right, int bottom) {
		int width = (right - left) - getPaddingLeft() - getPaddingRight();
		int childX;
		int childY;
		int childXSpacing;
		int line = 0;
		int count = 0;
		int childCount = getChildCount();

		if (childCount == 0) {
			return;
		}

		// The comparison is exact, so a combined value such as CENTER_HORIZONTAL | TOP takes the
		// left-aligned branch.
		if (gravity == Gravity.CENTER_HORIZONTAL) {
			// each line is centered using the widths recorded in onMeasure
			childY = getPaddingTop();
			// This relies on lineWidths from the latest onMeasure, and the wrapping here must
			// match it. For example, width 300 with a 220 px line starts 40 px after the left padding.
			childX = getPaddingLeft() + (width - lineWidths.get(line))/2;
			for (int i=0; i<childCount; i++) {
				final View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();
				childXSpacing = count == 0? 0: horizontalSpacing;
				childX += childXSpacing;
				// A wrap moves down by verticalSpacing plus the height of the child that starts
				// the new line, matching onMeasure.
				if (childX + childWidth > getPaddingLeft() + width) {
					line += 1;
					childY += verticalSpacing + childHeight;
					childX = getPaddingLeft() + (width - lineWidths.get(line))/2;
					count = 0;
				}
				child.layout(childX, childY, childX + childWidth, childY + childHeight);
				childX += childWidth;
				count++;
			}
		} else {
			childX = getPaddingLeft();
			childY = getPaddingTop();
			for (int i=0; i<childCount; i++) {
				final View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();
				childXSpacing = count == 0? 0: horizontalSpacing;
				childX += childXSpacing;
				if (childX + childWidth > getPaddingLeft() + width) {
					childY += verticalSpacing + childHeight;
					childX = getPaddingLeft();
					count = 0;
				}
				child.layout(childX, childY, childX + childWidth, childY + childHeight);
				childX += childWidth;
				count++;
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		final int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		if (modeWidth != MeasureSpec.EXACTLY) {
			// An exact width gives wrapping a fixed row width. The height must be wrap_content or
			// unspecified because it is computed from the rows.
			throw new IllegalStateException("Width must be match_parent or explicitly specified.");
		}
		if (modeHeight != MeasureSpec.UNSPECIFIED && modeHeight != MeasureSpec.AT_MOST) {
			throw new IllegalStateException("Height must be wrap_content or unspecified.");
		}
		int width;
		int height = getPaddingTop();
		int childCount = getChildCount();
		width = sizeWidth - getPaddingLeft() - getPaddingRight();
		int childWidth;
		int childHeight;
		int childX = getPaddingLeft();
		int childY = height;
		int childXSpacing;
		// Lines are counted from 1 here, and widths are stored under line - 1, which gives the
		// 0-based keys onLayout reads.
		int line = 1;
		int count = 0;
		int maxWidth = 0;
		int tagHeight = 0;

		// Each child may be as wide as the full spec width, padding included, and as tall as it
		// likes.
		final int availableWidth = MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.AT_MOST);
		final int availableHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		lineWidths.clear();
		for (int i=0; i<childCount; i++) {
			final View child = getChildAt(i);
			child.measure(availableWidth, availableHeight);
			childWidth = child.getMeasuredWidth();
			childHeight = child.getMeasuredHeight();
			childXSpacing = count == 0? 0: horizontalSpacing;
			childX += childXSpacing;
			if (childX + childWidth > getPaddingLeft() + width) {
				lineWidths.put(line - 1, maxWidth);
				line += 1;
				childY += verticalSpacing + childHeight;
				childX = getPaddingLeft();
				maxWidth = childWidth;
				count = 0;
			} else {
				int spacing = count > 0? horizontalSpacing: 0;
				maxWidth += childWidth + spacing;
			}
			// The height ends at the bottom of the last child measured. With no children,
			// tagHeight stays 0 and the height is the bottom padding alone.
			tagHeight = childY + childHeight;
			childX += childWidth;
			count++;
		}
		lineWidths.put(line - 1, maxWidth);
		lineCount = line;
		height = tagHeight + getPaddingBottom();
		setMeasuredDimension(sizeWidth, height);
	}

	public final void readAttributes(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Widget_TagsLayout, 0, 0);
			// Index 0 is gravity, indexes 1 and 2 are the horizontal and vertical spacing in
			// pixels, and index 3 is the tag item layout. Without attrs, gravity keeps START and
			// the other three stay 0.
			gravity = a.getInteger(0, Gravity.NO_GRAVITY);
			horizontalSpacing = a.getDimensionPixelSize(1, 0);
			verticalSpacing = a.getDimensionPixelSize(2, 0);
			tagLayoutRes = a.getResourceId(3, R.layout.tag_view);
			a.recycle();
		}
		textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(50f);
		textPaint.setTextAlign(Paint.Align.LEFT);
	}

	public View.OnClickListener tagClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// A tap while logged out only asks for login and does nothing else.
			if (!Login.getInstance().isLoggedIn()) {
				AppServices.getLoginController().requireLogin(null, null);
				return;
			}

			Tag tag = (Tag)v.getTag();
			if (tag == null) {
				return;
			}
			if (tapEvent != null) {
				StatsController.getInstance().recordEvent(tapEvent);
			}
			// A location tag with a geoname id opens that place. Every other tag opens a custom
			// genre page by its normName and lowercased name.
			if(tag.isLocation && tag.getGeonameId() != null) {
				AppServices.getDiscoverController().showGeoname(v.getContext(), tag.getGeonameId(), tag.normName,
					tag.name.toLowerCase(Locale.US));
			} else {
				AppServices.getDiscoverController().showCustomGenre(v.getContext(), tag.normName, tag.name.toLowerCase(Locale.US));
			}
		}
	};

	public int gravity = Gravity.START;
	public int horizontalSpacing;
	public int lineCount;
	/**
	 * Maps a 0-based line index to that line's content width and is rebuilt on every onMeasure.
	 */
	public HashMap<Integer, Integer> lineWidths = new HashMap<Integer, Integer>();
	public int tagLayoutRes;
	public TextPaint textPaint;
	public int verticalSpacing;
	/**
	 * When set, each tag tap records this event name before navigating.
	 */
	public String tapEvent;
}
