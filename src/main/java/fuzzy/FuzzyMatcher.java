package fuzzy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fuzzy matching of a query against texts: the query's characters must appear in the text in
 * order; matches that start earlier and keep the characters together score higher.
 */
public final class FuzzyMatcher {

    private FuzzyMatcher() {}

    /**
     * One value per character of text, as the result highlighting reads them: 1 where a query
     * character matched (each taken at its first place after the previous one, spaces in the query
     * skipped), 0 elsewhere; a partial match marks what it found. Null for a null query or text.
     */
    public static List<Integer> findMatchIndices(String query, String text) {
        if (query == null || text == null) {
            return null;
        }
        List<Integer> marks = new ArrayList<>(Collections.nCopies(text.length(), 0));
        int from = 0;
        for (int i = 0; i < query.length() && from < text.length(); i++) {
            char c = query.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            int at = text.indexOf(c, from);
            if (at < 0) {
                break;
            }
            marks.set(at, 1);
            from = at + 1;
        }
        return marks;
    }

    /**
     * The positions in text of the query's characters (spaces in the query skipped); null when the
     * text does not hold them all.
     */
    private static List<Integer> matchPositions(String query, String text) {
        if (query == null || text == null) {
            return null;
        }
        List<Integer> indices = new ArrayList<>(query.length());
        int from = 0;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            int at = text.indexOf(c, from);
            if (at < 0) {
                return null;
            }
            indices.add(at);
            from = at + 1;
        }
        return indices;
    }

    /**
     * Scores query against text, at most maxScore (the text is the query) and at least 1; null
     * when it does not match. Each character skipped before or between matched ones costs, and so
     * does unmatched text after them.
     */
    public static Integer computeScore(String query, String text, int maxScore) {
        if (query == null || query.isEmpty()) {
            return null;
        }
        List<Integer> indices = matchPositions(query, text);
        if (indices == null || indices.isEmpty()) {
            return null;
        }
        int penalty = indices.get(0) * 20;
        for (int i = 1; i < indices.size(); i++) {
            penalty += (indices.get(i) - indices.get(i - 1) - 1) * 10;
        }
        penalty += text.length() - 1 - indices.get(indices.size() - 1);
        return Math.max(1, maxScore - penalty);
    }

    /**
     * Matches the query against every object and returns the best matches, best first, at most
     * limit of them, each with the matched positions filled in.
     */
    public static <R, D> List<FuzzyMatch<R, D>> search(String query, List<R> objects, int limit, FuzzyMatchCallbacks<R, D> callbacks) {
        List<FuzzyMatch<R, D>> matches = new ArrayList<>();
        String compactQuery = callbacks.compact(query);
        if (compactQuery == null || compactQuery.isEmpty()) {
            return matches;
        }
        for (R object : objects) {
            matches.addAll(callbacks.findMatches(compactQuery, object));
        }
        Collections.sort(matches);
        if (matches.size() > limit) {
            matches = new ArrayList<>(matches.subList(0, limit));
        }
        for (FuzzyMatch<R, D> match : matches) {
            match.details = callbacks.matchIndices(compactQuery, match.result, match.facet);
        }
        return matches;
    }
}
