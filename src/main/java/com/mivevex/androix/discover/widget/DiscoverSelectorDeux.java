/*
 * Lays out DiscoverSelectorItem children in two rows, creating them through
 * DiscoverSelector.importXml. Children fall into two groups: striped items plus the child at index
 * 0, and all others. onMeasure measures each child at its natural size, finds splitIndex, the
 * first-group item whose width crosses half of that group's total, and sizes the view to the wider
 * half plus padding. onLayout puts first-group items up to splitIndex and the first half of the
 * other group on the top row and the rest on the bottom row, so it relies on splitIndex from the
 * last onMeasure.
 */
package com.mivevex.androix.discover.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.androix.discover.model.DiscoverCustomItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.mivevex.androix.R;

public class DiscoverSelectorDeux extends ViewGroup {
	public List<DiscoverCustomItem> customItems;
	public String attrKey;

	/**
	 * Rebuilt on every onLayout; topRowItems holds the striped-or-first group and bottomRowItems
	 * the rest, before either is spread across the two rows.
	 */
	public ArrayList<DiscoverSelectorItem> topRowItems = new ArrayList<DiscoverSelectorItem>();
	public ArrayList<DiscoverSelectorItem> bottomRowItems = new ArrayList<DiscoverSelectorItem>();
	
	/**
	 * Scratch state for onMeasure, emptied at its start and again at its end.
	 */
	public ArrayList<DiscoverSelectorItem> firstRowItems = new ArrayList<DiscoverSelectorItem>();
	public ArrayList<DiscoverSelectorItem> secondRowItems = new ArrayList<DiscoverSelectorItem>();
	public HashMap<DiscoverSelectorItem, Integer> widthByItem = new HashMap<DiscoverSelectorItem, Integer>();
	public HashMap<DiscoverSelectorItem, Integer> heightByItem = new HashMap<DiscoverSelectorItem, Integer>();
	/**
	 * Written by onMeasure and read by onLayout: first-group items at indices up to and including
	 * it go on the top row.
	 */
	public int splitIndex;
	public DiscoverSelectorDeux(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		readAttributes(attrs);
	}
	
	public void loadItems(int xmlResId, String key, LayoutInflater inflater, OnClickListener clickListener, final String customSectionKey, List<DiscoverCustomItem> customItems) {
		// Kept on the view; the same list is also handed to importXml, which inserts its entries
		// as custom chips.
		this.customItems = customItems;
		DiscoverSelector.importXml(this, xmlResId, key, inflater, clickListener, customSectionKey, customItems);
	}
	
	public final void readAttributes(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.discoverSelectorDeux, 0, 0);
		// Null when the attribute is absent.
		attrKey = a.getString(0);
		a.recycle();
	}

	public void selectValue(CharSequence value) {
		selectValueAndScroll(value, false);
	}

	public void selectValueAndScroll(CharSequence value, boolean scroll) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof DiscoverSelectorItem) {
				DiscoverSelectorItem item = (DiscoverSelectorItem) child;
				boolean selected = TextUtils.equals(value, item.getValue());
				item.setChecked(selected);

				if (selected && scroll) {
				
					// Unlike DiscoverSelector, the rect is built and requested right away, so it
					// uses the item's width and height at the moment of the call.
					Rect selectedBox = new Rect(0, 0, item.getWidth(), item.getHeight());
					selectedBox.inset(-8, 0);

					item.requestRectangleOnScreen(selectedBox);
				}
			}
		}
	}
	
	@Override
	public void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
		super.measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {

		topRowItems.clear();
		bottomRowItems.clear();
		
		int childcount = getChildCount();
		
		for(int i = 0; i < childcount; i++) {
			View child = getChildAt(i);
			if(child instanceof DiscoverSelectorItem) {
				DiscoverSelectorItem item = (DiscoverSelectorItem) child;
				
				if(item.striped || i == 0) {
					topRowItems.add(item);
					item.getMeasuredWidth();
				}
				else {
					bottomRowItems.add(item);
				}
			}
		}
		
		int x = getPaddingLeft();
		int y = getPaddingTop();

		// The bottom row starts one child-height below the top padding, using the height of the
		// child at index 0.
		int bottomY = (childcount > 0 ? getChildAt(0).getMeasuredHeight() : 0) + getPaddingTop();
		int bottomX = getPaddingLeft();
		
		for(int i = 0; i < topRowItems.size(); i++) {
			View child = topRowItems.get(i);
			// The split item itself stays on the top row.
			if(i <= splitIndex) {
				child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());

				x += child.getMeasuredWidth();
			}
			else {
				child.layout(bottomX, bottomY, bottomX + child.getMeasuredWidth(), bottomY + child.getMeasuredHeight());
				
				bottomX += child.getMeasuredWidth();
			}
		}
		
		// The other group continues both rows from where the first group stopped, its first half
		// on the top row.
		for(int i = 0; i < bottomRowItems.size(); i++) {
			
			View child = bottomRowItems.get(i);
			// Integer division: with 5 items, indices 0 and 1 go on top and 2 to 4 below.
			if(i < bottomRowItems.size() / 2) {
				child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
				
				x += child.getMeasuredWidth();
			}
			else {
				child.layout(bottomX, bottomY, bottomX + child.getMeasuredWidth(), bottomY + child.getMeasuredHeight());
				
				bottomX += child.getMeasuredWidth();
			}
		}
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sets provisional dimensions, replaced by setMeasuredDimension at the end.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = 0;
		int height = 0;
		int leftWidth = 0;
		int rightWidth = 0;
		int childcount = getChildCount();
		int firstRowWidth = 0;

		firstRowItems.clear();
		secondRowItems.clear();
		widthByItem.clear();
		heightByItem.clear();
		
		for(int i = 0; i < childcount; i++) {
			View child = getChildAt(i);
			// UNSPECIFIED lets each child take its natural size whatever specs the parent passed
			// in.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			if(child instanceof DiscoverSelectorItem) {
				
				DiscoverSelectorItem item = (DiscoverSelectorItem) child;
				
				int itemw = child.getMeasuredWidth();
				
				if (item.striped || i == 0) {
					firstRowItems.add(item);
					firstRowWidth += itemw;
				}
				else {
					secondRowItems.add(item);
				}
				widthByItem.put(item, itemw);
				heightByItem.put(item, child.getMeasuredHeight());
				// Overwritten for each item, so the result is twice the last item's height; both
				// rows fit only when items share that height.
				height = child.getMeasuredHeight() * 2;
			}
		}
		

		
		// Stays 0 if no item crosses the half, as when every width is 0.
		splitIndex = 0;
		
		
		for(DiscoverSelectorItem item : firstRowItems) {
			// Example: widths 40, 30, 50, 20 give a total of 140 and a half of 70; 40 and 30 stay
			// left because 70 does not exceed 70, 50 crosses with leftWidth at 70 so splitIndex
			// becomes 2 and leftWidth 120, and 20 goes right.
			if(leftWidth + widthByItem.get(item) > firstRowWidth / 2 && leftWidth <= firstRowWidth / 2) {
				splitIndex = firstRowItems.indexOf(item);
				leftWidth += widthByItem.get(item);
			}
			else if(leftWidth + widthByItem.get(item) > firstRowWidth / 2) {
				rightWidth += widthByItem.get(item);
			}
			else {
				leftWidth += widthByItem.get(item);
			}
		}
		
		for(DiscoverSelectorItem item : secondRowItems) {
			// indexOf compares with equals, which View leaves as identity, so each item finds its
			// own position.
			if(secondRowItems.indexOf(item) < secondRowItems.size() / 2) {
				leftWidth += widthByItem.get(item);
			}
			else {
				rightWidth += widthByItem.get(item);
			}
		}
		
		// The wider row sets the width, while the height covers two rows.
		width = Math.max(leftWidth, rightWidth);
		
		height = height + getPaddingTop() + getPaddingBottom();
		width = width + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(width, height);
		firstRowItems.clear();
		secondRowItems.clear();
		widthByItem.clear();
		heightByItem.clear();
	}
}
