/*
 * Chains transformations into one, feeding each output into the next, and names the chain by
 * joining the members' ids in order.
 */
package load;

import com.bumptech.glide.load.engine.Resource;

import java.util.Arrays;
import java.util.Collection;

public class MultiTransformation<T> implements Transformation<T> {
    private final Collection<? extends Transformation<T>> transformations;
    private String id;

    /**
     * At least one transformation is required, so transform always runs at least one step.
     */
    @SafeVarargs public MultiTransformation(Transformation<T>... transformations) {
        if (transformations.length < 1) {
            throw new IllegalArgumentException("MultiTransformation must contain at least one Transformation");
        }
        this.transformations = Arrays.asList(transformations);
    }

    @Override public Resource<T> transform(Resource<T> resource, int outWidth, int outHeight) {
        Resource<T> previous = resource;

        for (Transformation<T> transformation : transformations) {
            Resource<T> transformed = transformation.transform(previous, outWidth, outHeight);
            // Intermediate results are recycled once consumed. The caller's input, and any result
            // a step returns unchanged, are kept.
            if (previous != null && !previous.equals(resource) && !previous.equals(transformed)) {
                previous.recycle();
            }

            previous = transformed;
        }

        return previous;
    }

    @Override
    public String getId() {
        // Built once and then cached. For example, ids "a" and "bc" give "abc", with no separator.
        if (id == null) {
            StringBuilder sb = new StringBuilder();

            for (Transformation<T> transformation : transformations) {
                sb.append(transformation.getId());
            }

            id = sb.toString();
        }
        return id;
    }
}
