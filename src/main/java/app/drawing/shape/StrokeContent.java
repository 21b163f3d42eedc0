/*
 * Draws a stroke whose color comes from a keyframe animation, with an optional color filter
 * supplied at runtime by a value callback. Cap, join, miter, opacity, width and dash settings are
 * passed to BaseStroke. This class only sets the paint's color and filter in draw and then
 * delegates. Both animations are registered on the layer and report their changes back to this
 * content.
 */
package app.drawing.shape;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.ColorKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.ValueCallbackKeyframeAnimation;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.content.ShapeStroke;
import com.airbnb.lottie.value.LottieValueCallback;

/**
 * Stroke content drawn with an animatable color and an optional color filter.
 */
public class StrokeContent extends BaseStroke {
  public final BaseLayer layer;
  public final BaseKeyframeAnimation<Integer, Integer> colorAnimation;
  /**
   * Null until a COLOR_FILTER callback is set, and set back to null when that callback is cleared.
   */
  public BaseKeyframeAnimation<ColorFilter, ColorFilter> colorFilterAnimation;

  public final String name;
  public final boolean hidden;

  public StrokeContent(LottieDrawable drawable, BaseLayer layer, ShapeStroke stroke) {
    super(drawable, layer, stroke.getCapType().toPaintCap(), stroke.getJoinType().toPaintJoin(),
        stroke.getMiterLimit(), stroke.getOpacity(), stroke.getWidth(), stroke.getLineDashPattern(),
        stroke.getDashOffset());

    this.layer = layer;
    name = stroke.getName();
    hidden = stroke.isHidden();

    colorAnimation = stroke.getColor().createAnimation();
    colorAnimation.addUpdateListener(this);
    layer.addAnimation(colorAnimation);
  }

  @Override public <T> void addValueCallback(T property, LottieValueCallback<T> callback) {
    // The base class sees every property first; only stroke color and color filter get extra
    // handling here.
    super.addValueCallback(property, callback);
    if (property == LottieProperty.STROKE_COLOR) {
      //noinspection unchecked
      colorAnimation.setValueCallback((LottieValueCallback<Integer>) callback);
    } else if (property == LottieProperty.COLOR_FILTER) {
      // The previous filter animation is taken off the layer first, so repeated COLOR_FILTER calls
      // leave only one registered.
      if (colorFilterAnimation != null) {
        layer.removeAnimation(colorFilterAnimation);
      }

      if (callback == null) {
        colorFilterAnimation = null;
      } else {
        // Wraps the callback so the layer can update it like any other keyframe animation.
        colorFilterAnimation =
            new ValueCallbackKeyframeAnimation<>((LottieValueCallback<ColorFilter>) callback);
        colorFilterAnimation.addUpdateListener(this);
        layer.addAnimation(colorFilterAnimation);
      }
    }
  }
  
  @Override public void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
    // A hidden stroke skips all drawing, including the base class's work.
    if (hidden) {
      return;
    }

    // The cast relies on the animation created from the stroke color being a
    // ColorKeyframeAnimation.
    paint.setColor(((ColorKeyframeAnimation) colorAnimation).getIntValue());
    if (colorFilterAnimation != null) {
      paint.setColorFilter(colorFilterAnimation.getValue());
    }
    super.draw(canvas, parentMatrix, parentAlpha);
  }

  @Override public String getName() {
    return name;
  }
}
