package app.search;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.shared.data.Genre;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The genre row above search results: both search screens' adapters report it as a row that
 * comes and goes, so the list never binds a row that is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsAdapterTest {

    @Test
    public void theGenreRowIsInsertedAndRemoved() {
        SearchResultsAdapter collectionSearch = new SearchResultsAdapter(null);
        app.search2.SearchResultsAdapter storeSearch = new app.search2.SearchResultsAdapter(null);
        assertEquals("+1 -1 ", genreRowChanges(collectionSearch, collectionSearch::setGenre, collectionSearch::clearGenre));
        assertEquals("+1 -1 ", genreRowChanges(storeSearch, storeSearch::setGenre, storeSearch::clearGenre));
    }

    private static String genreRowChanges(RecyclerView.Adapter<?> adapter, java.util.function.Consumer<Genre> setGenre, Runnable clearGenre) {
        StringBuilder changes = new StringBuilder();
        adapter.getItemCount(); // as the list lays out the empty results first
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                changes.append('+').append(itemCount).append(' ');
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                changes.append('-').append(itemCount).append(' ');
            }
        });
        setGenre.accept(Genre.FOLK);
        adapter.getItemCount();
        clearGenre.run();
        assertEquals(0, adapter.getItemCount());
        return changes.toString();
    }
}
