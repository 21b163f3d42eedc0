package app.drawing.shape;

import android.graphics.Path;

import com.airbnb.lottie.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The simultaneous trims of a shape, applied to its path one after the other.
 */
public class TrimPaths {
  public final List<ShapeAnimatedContent> contents = new ArrayList<>();

  public void addTrimPath(ShapeAnimatedContent trimPath) {
    contents.add(trimPath);
  }

  /**
   * Applies the trims in the reverse order of adding; hidden trims are skipped.
   */
  public void apply(Path path) {
    for (int i = contents.size() - 1; i >= 0; i--) {
      ShapeAnimatedContent trim = contents.get(i);
      if (trim.isHidden()) {
        continue;
      }
      // Start and end are percentages of the length, the offset is in degrees.
      Utils.applyTrimPathIfNeeded(path, trim.getStart().getValue() / 100f,
          trim.getEnd().getValue() / 100f, trim.getOffset().getValue() / 360f);
    }
  }
}
