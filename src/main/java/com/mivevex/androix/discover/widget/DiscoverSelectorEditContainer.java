/*
 * Inflates four controls for adding and editing genres or locations and paints a slanted two-tone
 * background behind them. layoutMode, read once from the first attribute of its styleable with a
 * default of 0, fixes which pair is used: 0 stacks the genre controls vertically, 1 puts the
 * location controls side by side. setEditVisibility shows or hides the edit control of that pair
 * and stores the flag that onDraw reads to choose between a single add-colored shape and a split
 * add and edit shape. The click-listener setters forward to the inflated child views.
 */
package com.mivevex.androix.discover.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mivevex.androix.R;

import androidx.core.content.ContextCompat;

import services.AppServices;


public class DiscoverSelectorEditContainer extends LinearLayout {
	
	
	/**
	 * Looked up by id in setup, which the constructor calls.
	 */
	public View addGenreView, editGenresView, addLocationView, editLocationView;
	
	public Path outlinePath = new Path();
	public Paint addGenreBgPaint = new Paint(), dividerPaint = new Paint(), editBgPaint = new Paint();
	public Paint currentPaint;
	public boolean editGenresVisible, editLocationsVisible;
	
	/**
	 * Values other than 0 and 1 skip the mode branches in setup and setEditVisibility, leaving the
	 * visibilities from the inflated layout.
	 */
	public final int layoutMode;
	
	public DiscoverSelectorEditContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.discoverSelectorEditContainer, 0, 0);
		this.layoutMode = a.getInt(0, 0);
		a.recycle();
		
		// LinearLayout skips onDraw by default when it has no background; this lets the custom
		// background path run.
		setWillNotDraw(false);	
		// setup must come after layoutMode is assigned, since it branches on it.
		setup();
	}
	
	public final void setup() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// attachToRoot true adds the inflated children directly to this layout.
		inflater.inflate(R.layout.discover_selector_edit_container, this, true);
		
		addGenreBgPaint.setColor(ContextCompat.getColor(getContext(), R.color.add_genre_bg));
		// Edit mode is the layout preview, where AppServices is not used; the stroke width then
		// keeps the Paint default.
		if(!isInEditMode())
			dividerPaint.setStrokeWidth(AppServices.getViewUtils().dpToPx(1.0f));
		dividerPaint.setColor(ContextCompat.getColor(getContext(), R.color.add_edit_genre_divider));
		editBgPaint.setColor(ContextCompat.getColor(getContext(), R.color.edit_genre_bg));
		currentPaint = addGenreBgPaint;
		
		addGenreView = findViewById(R.id.add_genre);
		editGenresView = findViewById(R.id.edit_genres);
		addLocationView = findViewById(R.id.add_location);
		editLocationView = findViewById(R.id.edit_location);
		
		if(layoutMode == 0) {
			setOrientation(LinearLayout.VERTICAL);
			addLocationView.setVisibility(GONE);
			editLocationView.setVisibility(GONE);
			addGenreView.setVisibility(VISIBLE);
			// editGenresVisible is still false here, so the edit view starts hidden.
			editGenresView.setVisibility(editGenresVisible ? VISIBLE : GONE);
		}
		else if(layoutMode == 1) {
			setOrientation(LinearLayout.HORIZONTAL);
			addLocationView.setVisibility(VISIBLE);
			editLocationView.setVisibility(editLocationsVisible ? VISIBLE : GONE);
			addGenreView.setVisibility(GONE);
			editGenresView.setVisibility(GONE);
		}
		postInvalidate();
	}
	
	public void setEditVisibility(boolean editVisible) {
		if(layoutMode == 0) {
			editGenresView.setVisibility(editVisible ? VISIBLE : GONE);
			// Only the current mode's flag changes; the other one stays false.
			editGenresVisible = editVisible;
		}
		else if(layoutMode == 1) {
			editLocationView.setVisibility(editVisible ? VISIBLE : GONE);
			editLocationsVisible = editVisible;
		}
		
		postInvalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if(!editGenresVisible && !editLocationsVisible) {
			// background is add genre only
			outlinePath.reset();
			// The left edge slants from the bottom-left corner to x = 0.6 × height at the top.
			// Example: a height of 50 puts the top-left corner at x = 30.
			outlinePath.moveTo(0, getHeight());
			outlinePath.lineTo(0.3f * getHeight() * 2, 0);
			outlinePath.lineTo(getWidth(), 0);
			outlinePath.lineTo(getWidth(), getHeight());
			canvas.drawPath(outlinePath, addGenreBgPaint);
		}
		else {
			if(layoutMode == 0) {
				outlinePath.reset();
				outlinePath.moveTo(0, getHeight());
				// The lower half takes the edit color; its left edge runs from (0, h) to (0.3h,
				// 0.5h), and the upper half continues it to (0.6h, 0), so both halves share one
				// straight slant.
				outlinePath.lineTo(0.3f * getHeight(), 0.5f * getHeight());
				outlinePath.lineTo(getWidth(), 0.5f * getHeight());
				outlinePath.lineTo(getWidth(), getHeight());
				canvas.drawPath(outlinePath, editBgPaint);
				
				// The divider follows the boundary between the two halves.
				canvas.drawLine(0.3f * getHeight(), 0.5f * getHeight(), getWidth(), 0.5f * getHeight(), dividerPaint);
				
				
				outlinePath.reset();
				outlinePath.moveTo(0.3f * getHeight(), 0.5f * getHeight());
				outlinePath.lineTo(0.3f * getHeight() * 2, 0);
				outlinePath.lineTo(getWidth(), 0);
				outlinePath.lineTo(getWidth(), 0.5f * getHeight());
				canvas.drawPath(outlinePath, addGenreBgPaint);
			}
			else if(layoutMode == 1) {
				// max is the midpoint of the gap between the two location controls. Example: an
				// add right edge of 100 and an edit left edge of 120 give 110; with a height of 40
				// the slanted boundary runs from (98, 40) to (122, 0).
				float max = (editLocationView.getLeft() - addLocationView.getRight()) / 2f + addLocationView.getRight();
				outlinePath.reset();
				outlinePath.moveTo(0, getHeight());
				outlinePath.lineTo(0.3f * getHeight() * 2, 0);
				outlinePath.lineTo(max + 0.3f * getHeight(), 0);
				outlinePath.lineTo(max - 0.3f * getHeight(), getHeight());
				canvas.drawPath(outlinePath, addGenreBgPaint);
				
				
				outlinePath.reset();
				outlinePath.moveTo(max - 0.3f * getHeight(), getHeight());
				outlinePath.lineTo(max + 0.3f * getHeight(), 0);
				outlinePath.lineTo(getWidth(), 0);
				outlinePath.lineTo(getWidth(), getHeight());
				// The edit color fills from the slanted boundary to the right edge.
				canvas.drawPath(outlinePath, editBgPaint);
			}
		}
		// Children are drawn afterwards in dispatchDraw, so this background sits behind them.
		super.onDraw(canvas);
	}
	
	public void setAddGenreClickListener(OnClickListener listener) {
		addGenreView.setOnClickListener(listener);
	}
	
	public void setAddLocationClickListener(OnClickListener listener) {
		addLocationView.setOnClickListener(listener);
	}
	
	public void setEditGenresClickListener(OnClickListener listener) {
		editGenresView.setOnClickListener(listener);
	}
	
	public void setEditLocationsClickListener(OnClickListener listener) {
		editLocationView.setOnClickListener(listener);
	}
}
