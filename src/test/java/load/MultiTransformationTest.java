/*
 * Checks that MultiTransformation runs its transformations in the order given and joins their ids
 * in that order. It also checks that it recycles only the intermediate resources, never the
 * caller's input or the final result, and that it rejects an empty list. Each Text records its
 * value in a shared list when recycled, so the test can compare that list directly.
 */
package load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bumptech.glide.load.engine.Resource;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MultiTransformationTest {

    /** A resource holding text, which notes its recycling. */
    private static final class Text implements Resource<String> {
        final String value;
        final List<String> recycled;

        Text(String value, List<String> recycled) {
            this.value = value;
            this.recycled = recycled;
        }

        @Override public String get() {
            return value;
        }

        @Override public int getSize() {
            return value.length();
        }

        @Override public void recycle() {
            // Records the value instead of freeing anything, so the recycle order becomes a list
            // of strings.
            recycled.add(value);
        }
    }

    /** Appends a suffix, or hands the input back unchanged when the suffix is empty. */
    private static Transformation<String> append(String suffix, List<String> recycled) {
        return new Transformation<String>() {
            @Override public Resource<String> transform(Resource<String> resource, int outWidth, int outHeight) {
                // Returning the same object for an empty suffix lets the test check that an
                // unchanged intermediate is not recycled a second time.
                return suffix.isEmpty() ? resource : new Text(resource.get() + suffix, recycled);
            }

            @Override public String getId() {
                return "append(" + suffix + ")";
            }
        };
    }

    @Test
    public void transformationsRunInOrderAndOnlyIntermediatesAreRecycled() {
        List<String> recycled = new ArrayList<>();
        // Trace for "x": "-a" gives "x-a", "" hands the same "x-a" back, "-b" gives "x-a-b", and
        // "-c" gives "x-a-b-c". The resources dropped along the way are "x-a" and "x-a-b".
        MultiTransformation<String> all = new MultiTransformation<>(
                append("-a", recycled), append("", recycled), append("-b", recycled), append("-c", recycled));
        Text input = new Text("x", recycled);

        Resource<String> result = all.transform(input, 100, 100);

        assertEquals("x-a-b-c", result.get());
        // neither the caller's input nor the result; "x-a" once although it came back unchanged
        assertEquals(List.of("x-a", "x-a-b"), recycled);
        assertEquals("append(-a)append()append(-b)append(-c)", all.getId());
        try {
            // No arguments means an empty varargs array, which the constructor must refuse.
            new MultiTransformation<String>();
            fail("an empty transformation list was taken");
        } catch (IllegalArgumentException expected) {
        }
    }
}
