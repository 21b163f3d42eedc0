package app.drawing.shape;

import android.graphics.Path;

import com.airbnb.lottie.animation.content.Content;

/**
 * Content that contributes a path, which the stroke contents after it draw.
 */
public interface PathContent extends Content {
  Path getPath();
}
