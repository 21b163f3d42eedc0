package com.mivevex.androix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivevex.androix.R;


/**
 * BC specific tooltip
 */
public class BCTooltip extends RelativeLayout {
    /**
     * inflate() is given this layout as its root, so the bc_tooltip views are attached here and
     * the returned view is this tooltip itself. Lookups through tooltipView therefore search this
     * tooltip's own views.
     */
    public final View tooltipView;

    public int arrowPosition;
    public int arrowOffset;

    public BCTooltip(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public BCTooltip(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        tooltipView = layoutInflater.inflate(R.layout.bc_tooltip, this);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BCTooltip, defStyleAttr, 0);
            // A value of -1 means no arrow position was set in XML, and the arrow layout is then
            // skipped.
            arrowPosition = a.getInt(0, -1);
            arrowOffset = a.getDimensionPixelSize(1, 0);
            a.recycle();
            if (arrowPosition != -1) {
                layoutArrow();
            }
        }
    }

    /**
     * Position the arrow according to parameter. Update layouts accordingly
     */
    public final void layoutArrow() {
        FrameLayout container = (FrameLayout) tooltipView.findViewById(R.id.container);
        ImageView triangle = (ImageView) tooltipView.findViewById(R.id.tooltip_triangle);
        // If the layout lacks either view, the arrow and container keep their inflated params.
        if (container != null && triangle != null) {
            LayoutParams containerParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            LayoutParams triangleParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            // Positions 0 to 3 are handled. Any other value still replaces both views' params with
            // plain WRAP_CONTENT and no rules. The offset sets the left margin for vertical arrows
            // (0, 1) and the top margin for horizontal arrows (2, 3).
            switch (arrowPosition) {
                case 1: // position on the bottom, used for top positioning
                {
                    triangle.setImageResource(R.drawable.tooltip_triangle_vertical);
                    triangle.setRotation(180);
                    containerParams.addRule(ALIGN_PARENT_TOP);
                    triangleParams.addRule(BELOW, R.id.container);
                    triangleParams.leftMargin = arrowOffset;
                    break;
                }

                case 2: { // position on the left, used for right positioning
                    triangle.setImageResource(R.drawable.tooltip_triangle_horizontal);
                    triangle.setRotation(180);
                    // The -5 px right margin pulls the container, which sits RIGHT_OF the
                    // triangle, 5 px back over the triangle.
                    triangleParams.setMargins(0, 0, -5, 0);
                    triangleParams.addRule(ALIGN_PARENT_LEFT);
                    triangleParams.topMargin = arrowOffset;
                    containerParams.addRule(RIGHT_OF, R.id.tooltip_triangle);
                    break;
                }

                case 3: { // position on the right, used for left positioning
                    triangle.setImageResource(R.drawable.tooltip_triangle_horizontal);
                    containerParams.addRule(ALIGN_PARENT_LEFT);
                    // The -5 px left margin pulls the triangle 5 px back over the container's
                    // right edge.
                    triangleParams.setMargins(-5, 0, 0, 0);
                    triangleParams.addRule(RIGHT_OF, R.id.container);
                    triangleParams.topMargin = arrowOffset;
                    break;
                }

                case 0: // position on the top, used for bottom positioning
                {
                    triangleParams.addRule(ALIGN_PARENT_TOP);
                    triangleParams.leftMargin = arrowOffset;
                    containerParams.addRule(BELOW, R.id.tooltip_triangle);
                    triangle.setImageResource(R.drawable.tooltip_triangle_vertical);
                    break;
                }
            }

            // New params are built on every call, so rules from an earlier position never carry
            // over.
            triangle.setLayoutParams(triangleParams);
            container.setLayoutParams(containerParams);
        }

    }

    /**
     * Add children to the tooltip's container instead of the tooltip itself
     *
     * @param child      Child view to add
     * @param index      Position to add child
     * @param layoutParams Layout parameters
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams layoutParams) {
        // tooltipView is still null while inflate() attaches the bc_tooltip views, so those go to
        // this layout. Later children, such as XML content, go into the container. The triangle
        // and container are never nested inside the container.
        if (tooltipView != null &&
                child.getId() != R.id.tooltip_triangle &&
                child.getId() != R.id.container) {
            FrameLayout container = (FrameLayout) tooltipView.findViewById(R.id.container);
            container.addView(child, index, layoutParams);
        } else {
            super.addView(child, index, layoutParams);
        }
    }

    /**
     * Position of the arrow on the tooltip.
     *
     * @param position Position
     * @param offset   Offset the arrow from the edge of the tooltip
     */
    public void setArrow(int position, int offset) {
        // The offset is in pixels and is applied as a margin.
        arrowPosition = position;
        arrowOffset = offset;
        layoutArrow();
    }
}
