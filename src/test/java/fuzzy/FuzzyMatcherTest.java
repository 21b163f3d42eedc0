package fuzzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/**
 * Fuzzy matching of search text: which letters of a text a query marks (one mark per letter, as
 * the result rows highlight them) and how matches score.
 */
public class FuzzyMatcherTest {

    @Test
    public void marksOneValuePerLetterOfTheText() {
        assertEquals(Arrays.asList(1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0), FuzzyMatcher.findMatchIndices("g ha", "glass harbor"));
        // letters are taken in order; a query that runs out of text marks what it found
        assertEquals(Arrays.asList(0, 1, 1), FuzzyMatcher.findMatchIndices("bcz", "abc"));
        assertNull(FuzzyMatcher.findMatchIndices(null, "abc"));
    }

    @Test
    public void scoresPreferEarlyCloseMatches() {
        Integer prefix = FuzzyMatcher.computeScore("glass", "glassharbor", 5000);
        Integer inner = FuzzyMatcher.computeScore("harbor", "glassharbor", 5000);
        Integer spread = FuzzyMatcher.computeScore("gshr", "glassharbor", 5000);
        assertTrue(prefix > inner);
        assertTrue(prefix > spread);
        assertEquals(Integer.valueOf(5000), FuzzyMatcher.computeScore("abc", "abc", 5000));
        // every query letter must be found, in order
        assertNull(FuzzyMatcher.computeScore("cab", "abc", 5000));
        assertNull(FuzzyMatcher.computeScore("", "abc", 5000));
    }
}
