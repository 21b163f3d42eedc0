/*
 * Strokes, as one combined path, every PathContent that follows it in its group, using a width,
 * opacity and optional dash pattern taken from keyframe animations. The constructor builds those
 * animations, registers each with the layer and listens to them, so any value change invalidates
 * the drawable. setContents collects the paths, and draw reads the current animation values,
 * scales them by the parent matrix and draws. Cap, join and miter are fixed once at construction.
 */
package app.drawing.shape;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.model.animatable.AnimatableFloatValue;
import com.airbnb.lottie.model.animatable.AnimatableIntegerValue;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.utils.Utils;
import com.airbnb.lottie.value.LottieValueCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the stroke contents: strokes the paths of the contents after it with an animated width,
 * opacity and dash pattern. Subclasses set the color on {@link #paint} before calling draw.
 */
public abstract class BaseStroke implements Content, BaseKeyframeAnimation.AnimationListener {
  public final LottieDrawable lottieDrawable;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Path path = new Path();
  /**
   * Filled by setContents in reverse order of contentsAfter; draw walks it backwards, so the paths
   * combine in group order.
   */
  public final List<PathContent> paths = new ArrayList<>();
  public final BaseKeyframeAnimation<Integer, Integer> opacityAnimation;
  public final BaseKeyframeAnimation<Float, Float> widthAnimation;
  public final List<BaseKeyframeAnimation<Float, Float>> dashPatternAnimations = new ArrayList<>();
  /** Null when the stroke has no dash offset. */
  public final BaseKeyframeAnimation<Float, Float> dashPatternOffsetAnimation;
  /**
   * One slot per dash animation, reused by every draw instead of being reallocated.
   */
  public final float[] dashPatternValues;

  public BaseStroke(LottieDrawable lottieDrawable, BaseLayer layer, Paint.Cap cap, Paint.Join join,
      float miterLimit, AnimatableIntegerValue opacity, AnimatableFloatValue width,
      List<AnimatableFloatValue> dashPattern, AnimatableFloatValue offset) {
    this.lottieDrawable = lottieDrawable;
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(cap);
    paint.setStrokeJoin(join);
    paint.setStrokeMiter(miterLimit);

    opacityAnimation = opacity.createAnimation();
    widthAnimation = width.createAnimation();
    dashPatternOffsetAnimation = offset == null ? null : offset.createAnimation();
    for (int i = 0; i < dashPattern.size(); i++) {
      dashPatternAnimations.add(dashPattern.get(i).createAnimation());
    }
    dashPatternValues = new float[dashPattern.size()];

    layer.addAnimation(opacityAnimation);
    layer.addAnimation(widthAnimation);
    opacityAnimation.addUpdateListener(this);
    widthAnimation.addUpdateListener(this);
    for (int i = 0; i < dashPatternAnimations.size(); i++) {
      layer.addAnimation(dashPatternAnimations.get(i));
      dashPatternAnimations.get(i).addUpdateListener(this);
    }
    if (dashPatternOffsetAnimation != null) {
      layer.addAnimation(dashPatternOffsetAnimation);
      dashPatternOffsetAnimation.addUpdateListener(this);
    }
  }

  @Override public void onValueChanged() {
    lottieDrawable.invalidateSelf();
  }

  /**
   * Strokes the path contents that come after this one in its group.
   */
  @Override public void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
    // Clearing first lets a repeated call replace the list instead of growing it; content that is
    // not a PathContent is skipped.
    paths.clear();
    for (int i = contentsAfter.size() - 1; i >= 0; i--) {
      Content content = contentsAfter.get(i);
      if (content instanceof PathContent) {
        paths.add((PathContent) content);
      }
    }
  }

  @SuppressWarnings("unchecked")
  public <T> void addValueCallback(T property, LottieValueCallback<T> callback) {
    // Properties other than opacity and stroke width are ignored, so the dash animations take no
    // callback here.
    if (property == LottieProperty.OPACITY) {
      opacityAnimation.setValueCallback((LottieValueCallback<Integer>) callback);
    } else if (property == LottieProperty.STROKE_WIDTH) {
      widthAnimation.setValueCallback((LottieValueCallback<Float>) callback);
    }
  }

  public void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
    // When the parent matrix flattens an axis the stroke cannot show, so drawing stops before any
    // paint state changes.
    if (Utils.hasZeroScaleAxis(parentMatrix)) {
      return;
    }
    // Width and dash lengths are in layer units; multiplying by this scale turns them into canvas
    // pixels.
    float scale = Utils.getScale(parentMatrix);
    // The opacity is a percentage on top of the parent's 0-255 alpha.
    int alpha = (int) (parentAlpha / 255f * opacityAnimation.getValue() / 100f * 255);
    // Example: parent alpha 255 and opacity 50 give 127; an opacity above 100 would pass 255 and
    // is clamped.
    paint.setAlpha(Math.max(0, Math.min(255, alpha)));
    paint.setStrokeWidth(widthAnimation.getValue() * scale);
    // A zero or negative animated width draws nothing, so the path is not even built.
    if (paint.getStrokeWidth() <= 0) {
      return;
    }
    applyDashPattern(scale);

    path.reset();
    // Each path is transformed by the parent matrix as it is added, so the canvas itself stays
    // untransformed.
    for (int i = paths.size() - 1; i >= 0; i--) {
      path.addPath(paths.get(i).getPath(), parentMatrix);
    }
    canvas.drawPath(path, paint);
  }

  private void applyDashPattern(float scale) {
    if (dashPatternAnimations.isEmpty()) {
      return;
    }
    // Example: values [0, 0] at scale 2 become [2, 0.2], since a dash is held to at least 1 and a
    // gap to at least 0.1 before scaling.
    for (int i = 0; i < dashPatternValues.length; i++) {
      float value = dashPatternAnimations.get(i).getValue();
      // A dash (even index) or gap of length 0 draws nothing on some platforms.
      dashPatternValues[i] = Math.max(value, i % 2 == 0 ? 1f : 0.1f) * scale;
    }
    // The effect is rebuilt on every draw because pattern and offset can change each frame; with
    // no offset animation the offset is 0.
    float offset = dashPatternOffsetAnimation == null ? 0f : dashPatternOffsetAnimation.getValue() * scale;
    paint.setPathEffect(new DashPathEffect(dashPatternValues, offset));
  }
}
