/*
 * Wraps a trim-path model as three animated float values (start, end and offset) and passes their
 * changes on to subscribed path contents. The constructor creates the three animations, registers
 * each on the owning layer and subscribes itself to each of them. A change in any of the three
 * goes through onValueChanged to every listener that was added with addListener.
 */
package app.drawing.shape;

import java.util.ArrayList;
import java.util.List;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.model.content.ShapeTrimPath;

public class ShapeAnimatedContent implements Content, BaseKeyframeAnimation.AnimationListener {
  /**
   * Holds the subscribers added through addListener, which are notified in insertion order on
   * every value change.
   */
  public final List<BaseKeyframeAnimation.AnimationListener> listeners = new ArrayList<>();
  public final String name;
  public final boolean hidden;
  public final ShapeTrimPath.Type mergeMode;
  public final BaseKeyframeAnimation<?, Float> start;
  public final BaseKeyframeAnimation<?, Float> end;
  public final BaseKeyframeAnimation<?, Float> offset;

  public ShapeAnimatedContent(BaseLayer layer, ShapeTrimPath trimPath) {
    name = trimPath.getName();
    hidden = trimPath.isHidden();
    mergeMode = trimPath.getType();
    start = trimPath.getStart().createAnimation();
    end = trimPath.getEnd().createAnimation();
    offset = trimPath.getOffset().createAnimation();

    layer.addAnimation(start);
    layer.addAnimation(end);
    layer.addAnimation(offset);

    start.addUpdateListener(this);
    end.addUpdateListener(this);
    offset.addUpdateListener(this);
  }

  @Override public void onValueChanged() {
    // The index loop re-reads size on each pass, so a listener added during notification is still
    // reached in the same pass.
    for (int i = 0; i < listeners.size(); i++) {
      listeners.get(i).onValueChanged();
    }
  }

  /**
   * Left empty because trim content does not look at its neighbours; path contents find it in
   * their own setContents instead.
   */
  @Override public void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
  }

  public void addListener(BaseKeyframeAnimation.AnimationListener listener) {
    listeners.add(listener);
  }

  @Override public String getName() {
    return name;
  }

  public BaseKeyframeAnimation<?, Float> getEnd() {
    return end;
  }

  public BaseKeyframeAnimation<?, Float> getOffset() {
    return offset;
  }

  public BaseKeyframeAnimation<?, Float> getStart() {
    return start;
  }

  public ShapeTrimPath.Type getMergeMode() {
    return mergeMode;
  }

  public boolean isHidden() {
    return hidden;
  }

}
