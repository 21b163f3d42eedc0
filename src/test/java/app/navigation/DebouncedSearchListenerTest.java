package app.navigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.util.Debouncer;

/**
 * Typing in a search field: a query goes out only once the text has stayed the same for the
 * wait, so fast typing asks once, for the last text.
 */
@RunWith(RobolectricTestRunner.class)
public class DebouncedSearchListenerTest {

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void onlyTheSettledTextIsDelivered() {
        pass(0); // what earlier tests in this JVM left on the main looper runs first
        List<String> queries = new ArrayList<>();
        DebouncedSearchListener listener = new DebouncedSearchListener(queries::add);
        listener.onQueryTextChange("h");
        pass(100);
        listener.onQueryTextChange("ha");
        pass(100);
        listener.onQueryTextChange("har");
        pass(200);
        assertEquals(0, queries.size());
        pass(100);
        assertEquals(java.util.Collections.singletonList("har"), queries);

        // a submit doesn't jump the wait; delivering directly does, and cancels the pending one
        listener.onQueryTextSubmit("harb");
        listener.onQueryTextChange("harbo");
        listener.deliverQuery("harbor");
        pass(500);
        assertEquals(java.util.Arrays.asList("har", "harbor"), queries);
    }

    @Test
    public void debouncerRunsOnceAfterTheLastReset() {
        pass(0);
        int[] runs = new int[1];
        Debouncer debouncer = new Debouncer(1000, () -> runs[0]++);
        debouncer.reset();
        pass(900);
        debouncer.reset();
        pass(900);
        assertEquals(0, runs[0]);
        pass(200);
        assertEquals(1, runs[0]);
        pass(2000);
        assertEquals(1, runs[0]);
    }
}
