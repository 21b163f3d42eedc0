/*
 * Draws a filled rounded rectangle in the shadow colour, with a soft shadow layer beneath it,
 * styled from XML attributes or from setShadowStyle. The constructor reads the colour and corner
 * radius, then setShadowStyle stores them and calls rebuild. layoutPaths builds its paint and path
 * from those two fields.
 */
package com.mivevex.androix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mivevex.androix.R;
import app.ui2.PathView;

import com.mivevex.androix.util.ViewUtils;

public class DropShadowView extends PathView {
    public int shadowColor;
    public int shadowRadius;

    public DropShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // figure out shadow style from attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DropShadowAttrs, 0, 0);
        shadowColor = a.getColor(0, Color.parseColor("#CCCCCC"));
        int parsedRadius = a.getInt(1, 0);
        // A negative attribute value is ignored, which leaves shadowRadius at its field default of
        // 0.
        if (parsedRadius >= 0) {
            shadowRadius = parsedRadius;
        }
        a.recycle();

        // shadow layers are drawn with software rendering
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Hands the values just read to setShadowStyle, so construction stores them and calls
        // rebuild the same way a later style change does.
        setShadowStyle(shadowRadius, shadowColor);
    }

    @Override
    public void layoutPaths(int paddingStart, int borderOffset, int viewWidth, int viewHeight) {
        float density = ViewUtils.getDensity(getContext());

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        // The blur and the downward offset are both 2dp, and the fill uses the same colour as the
        // shadow.
        paint.setShadowLayer(density * 2, 0f, density * 2, shadowColor);
        paint.setColor(shadowColor);

        // The corner radius is twice the stored radius in dp. For example, radius 4 at density 2.0
        // gives 4 * 2.0 * 2 = 16 pixels.
        float cornerRadius = shadowRadius * density * 2;

        Path path = new Path();
        path.addRoundRect(new RectF(paddingStart, borderOffset, paddingStart + viewWidth, borderOffset + viewHeight), cornerRadius, cornerRadius, Path.Direction.CW);
        path.setFillType(Path.FillType.WINDING);

        addPath(path, paint);
    }

    public void setShadowStyle(int radius, int color) {
        if (radius >= 0) {
            shadowRadius = radius;
        }
        shadowColor = color;
        rebuild(true);
    }
}
