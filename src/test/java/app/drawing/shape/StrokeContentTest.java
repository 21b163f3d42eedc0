/*
 * Parses a Lottie composition from inline JSON, takes its single shape group, and wires the three
 * content objects by hand: the square's path, the trim and the stroke, each given its neighbours.
 * It then checks that the trim lists the path as a listener, that moving the layer's progress
 * moves the trim's end and marks the path stale, and that drawing the stroke collects the path,
 * configures the paint from the stroke model and rebuilds the path.
 */
package app.drawing.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.model.content.ContentModel;
import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.ShapePath;
import com.airbnb.lottie.model.content.ShapeStroke;
import com.airbnb.lottie.model.content.ShapeTrimPath;
import com.airbnb.lottie.model.layer.CompositionLayer;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.parser.LayerParser;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrokeContentTest {
    /**
     * Template for a non-animated property ("a":0); String.format puts the fixed value into "k".
     */
    private static final String VALUE = "{\"a\":0,\"k\":%s}";
    /** One shape group: a square, a trim whose end runs from 0 to 100, a red half-opaque stroke 4 wide. */
    private static final String JSON = "{\"v\":\"5.7.4\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":100,\"h\":100,\"layers\":[{"
            + "\"ty\":4,\"nm\":\"layer\",\"ind\":1,\"ip\":0,\"op\":30,\"st\":0,\"ks\":{},\"shapes\":[{\"ty\":\"gr\",\"nm\":\"group\",\"it\":["
            + "{\"ty\":\"sh\",\"nm\":\"square\",\"ks\":" + String.format(VALUE, "{\"c\":true,\"v\":[[0,0],[50,0],[50,50],[0,50]],"
            + "\"i\":[[0,0],[0,0],[0,0],[0,0]],\"o\":[[0,0],[0,0],[0,0],[0,0]]}") + "},"
            + "{\"ty\":\"tm\",\"nm\":\"trim\",\"m\":1,\"s\":" + String.format(VALUE, 0) + ",\"o\":" + String.format(VALUE, 0)
            + ",\"e\":{\"a\":1,\"k\":[{\"t\":0,\"s\":[0],\"e\":[100],\"i\":{\"x\":[1],\"y\":[1]},\"o\":{\"x\":[0],\"y\":[0]}},{\"t\":30,\"s\":[100]}]}},"
            + "{\"ty\":\"st\",\"nm\":\"outline\",\"c\":" + String.format(VALUE, "[1,0,0,1]") + ",\"o\":" + String.format(VALUE, 50)
            + ",\"w\":" + String.format(VALUE, 4) + ",\"lc\":2,\"lj\":2,\"ml\":4}]}]}]}";

    @Test
    public void aStrokeDrawsTheTrimmedShapesAfterIt() throws Exception {
        // A null cache key parses the JSON without caching the result.
        LottieComposition composition = LottieCompositionFactory.fromJsonStringSync(JSON, null).getValue();
        LottieDrawable drawable = new LottieDrawable();
        drawable.setComposition(composition);
        // The composition layer owns the progress that drives the trim's animated end.
        CompositionLayer layer = new CompositionLayer(drawable, LayerParser.parse(composition), composition.getLayers(), composition);
        // Item order inside the group follows the JSON: square, trim, stroke.
        List<ContentModel> items = ((ShapeGroup) shapesOf(composition.getLayers().get(0)).get(0)).getItems();

        ShapePathContent square = new ShapePathContent(drawable, layer, (ShapePath) items.get(0));
        ShapeAnimatedContent trim = new ShapeAnimatedContent(layer, (ShapeTrimPath) items.get(1));
        StrokeContent stroke = new StrokeContent(drawable, layer, (ShapeStroke) items.get(2));
        // as a content group wires [square, trim, stroke]: the items after one come "before" it
        stroke.setContents(Collections.<Content>emptyList(), Arrays.<Content>asList(square, trim));
        trim.setContents(Collections.<Content>singletonList(stroke), Collections.<Content>singletonList(square));
        // The square looks for trim paths in its first list, so trimPaths ends up holding the trim
        // alone and the stroke there is skipped.
        square.setContents(Arrays.<Content>asList(stroke, trim), Collections.<Content>emptyList());
        assertEquals(Collections.singletonList(square), trim.listeners);
        assertEquals(Collections.singletonList(trim), square.trimPaths.contents);

        // Building the path caches it and marks it valid.
        square.getPath();
        assertTrue(square.pathValid);
        // the trim's end moves with the layer's progress, so the square's path is built again
        layer.setProgress(0.5f);
        assertEquals(50f, trim.getEnd().getValue(), 0.1f);
        assertFalse(square.pathValid);

        // Full parent alpha (255) and an identity matrix leave opacity and width exactly as the
        // model gives them.
        stroke.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)), new Matrix(), 255);
        assertEquals(Collections.singletonList(square), stroke.paths);
        // OR-ing with 0xff000000 forces the color opaque so only RGB is compared; alpha is checked
        // on its own.
        assertEquals(Color.RED, stroke.paint.getColor() | 0xff000000);
        // Opacity 50 of 100 applied to 255 gives 127.5, truncated to 127.
        assertEquals(127, stroke.paint.getAlpha());
        assertEquals(4f, stroke.paint.getStrokeWidth(), 0.001f);
        assertTrue(square.pathValid);
    }

    /** The layer's shape models (the parser's own accessor is package-private). */
    @SuppressWarnings("unchecked")
    private static List<ContentModel> shapesOf(Layer layer) throws Exception {
        // Reflection reaches the package-private getter; setAccessible lifts the access check.
        Method getShapes = Layer.class.getDeclaredMethod("getShapes");
        getShapes.setAccessible(true);
        return (List<ContentModel>) getShapes.invoke(layer);
    }
}
