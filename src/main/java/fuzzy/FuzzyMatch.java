package fuzzy;

import java.util.List;

/**
 * One match of a search: the matched object, the part of it that matched and the score; higher
 * scores sort first.
 */
public class FuzzyMatch<R, D> implements Comparable<FuzzyMatch<R, D>> {
    public final int score;
    public final R result;
    public final D facet;
    /** Positions of the matched characters in the facet's text, for highlighting. */
    public List<Integer> details;

    public FuzzyMatch(int score, R result, D facet) {
        this.score = score;
        this.result = result;
        this.facet = facet;
    }

    @Override
    public int compareTo(FuzzyMatch<R, D> other) {
        return Integer.compare(other.score, score);
    }
}
