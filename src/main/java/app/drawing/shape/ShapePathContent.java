/*
 * Builds the Path for one animated shape and caches it until something marks it stale. The shape
 * animation and any simultaneous trim contents found in setContents call onValueChanged, which
 * clears pathValid and asks the drawable to redraw. The next getPath then rebuilds the path from
 * the current animation value, sets even-odd fill and applies the collected trims. Trims only take
 * effect if setContents has run before the path is built.
 */
package app.drawing.shape;

import android.graphics.Path;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.content.ShapePath;
import com.airbnb.lottie.model.content.ShapeTrimPath;

import java.util.List;

/**
 * Shape content that turns the path data of a shape model into a Path, applying the trim
 * paths that are merged simultaneously.
 */
public class ShapePathContent implements PathContent, BaseKeyframeAnimation.AnimationListener {
  public final String name;
  public final LottieDrawable drawable;
  public final boolean hidden;
  public final BaseKeyframeAnimation<?, Path> pathAnimation;
  public final Path path = new Path();
  public final TrimPaths trimPaths = new TrimPaths();

  /**
   * Cache flag for path; it is false until the first successful getPath and again after each
   * invalidatePath.
   */
  public boolean pathValid;

  public ShapePathContent(
      LottieDrawable drawable,
      BaseLayer layer, ShapePath shapePath) {
    this.name = shapePath.getName();
    this.hidden = shapePath.isHidden();
    this.drawable = drawable;
    pathAnimation = shapePath.getShapePath().createAnimation();
    layer.addAnimation(pathAnimation);
    pathAnimation.addUpdateListener(this);
  }

  @Override public void onValueChanged() {
    invalidatePath();
  }

  @Override public void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
    for (int i = 0; i < contentsBefore.size(); i++) {
      Content content = contentsBefore.get(i);
      if (content instanceof ShapeAnimatedContent) {
        ShapeAnimatedContent shapeAnimated = (ShapeAnimatedContent) content;
        // Only simultaneous trims are kept, and this content subscribes to each so that a change
        // in the trim's start, end or offset rebuilds the path.
        if (shapeAnimated.getMergeMode() == ShapeTrimPath.Type.SIMULTANEOUSLY) {
          trimPaths.addTrimPath(shapeAnimated);
          shapeAnimated.addListener(this);
        }
      }
    }
  }

  @Override public String getName() {
    return name;
  }

  public final void invalidatePath() {
    pathValid = false;
    // Asks the drawable to redraw so that the rebuilt path is picked up on the next frame.
    drawable.invalidateSelf();
  }

  @Override public Path getPath() {
    if (pathValid) {
      return path;
    }

    path.reset();

    // A hidden shape caches the empty path, so it is not rebuilt until it is invalidated again.
    if (hidden) {
      pathValid = true;
      return path;
    }

    Path path = pathAnimation.getValue();
    // When there is no value yet, the empty path is returned but pathValid stays false, so the
    // next call tries again.
    if (path == null) {
      return this.path;
    }

    this.path.set(path);
    this.path.setFillType(Path.FillType.EVEN_ODD);
    // Trims change only the copy held in this.path and never the animation's own value.
    trimPaths.apply(this.path);
    pathValid = true;
    return this.path;
  }
}
