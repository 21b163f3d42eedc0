package fuzzy;

import java.util.List;

/**
 * What FuzzyMatcher.search needs to know about the objects it searches.
 */
public interface FuzzyMatchCallbacks<R, D> {
    /** Text in the form matches are shown on (e.g. lower case). */
    String normalize(String text);

    /** Text in the form it is scored on (normalized, without spaces). */
    String compact(String text);

    /** The matched positions of match in the part facet of result. */
    List<Integer> matchIndices(String match, R result, D facet);

    /** The matches of the (compacted) query in one object, one per matching part. */
    List<FuzzyMatch<R, D>> findMatches(String query, R result);
}
