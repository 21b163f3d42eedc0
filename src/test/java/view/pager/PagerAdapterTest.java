/*
 * Checks the order in which PagerAdapter delivers a data change: the observer given to
 * setDataSetObserver hears it before those added with registerDataSetObserver, and destroying an
 * item reaches a subclass that overrides only the View overload.
 */
package view.pager;

import static org.junit.Assert.assertEquals;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagerAdapterTest {

    /**
     * Builds an observer that records its name in the shared list on each change, so the list
     * shows who was called and in what order.
     */
    private static DataSetObserver noting(List<String> calls, String name) {
        return new DataSetObserver() {
            @Override public void onChanged() {
                calls.add(name);
            }
        };
    }

    @Test
    public void changesReachThePagerFirstThenTheRegisteredObservers() {
        List<String> calls = new ArrayList<>();
        PagerAdapter adapter = new PagerAdapter() {
            @Override public void destroyItem(ViewGroup viewGroup, int position, Object object) {
            }

            @Override public int getCount() {
                return 2;
            }

            @Override public Object instantiateItem(ViewGroup viewGroup, int position) {
                return position;
            }

            @Override public boolean isViewFromObject(View view, Object object) {
                return view.getTag() == object;
            }

            // a subclass written for the old View overload is still called
            @Override public void destroyItemView(View view, int position, Object object) {
                calls.add("destroy " + position);
            }
        };
        DataSetObserver gone = noting(calls, "unregistered");
        adapter.registerDataSetObserver(noting(calls, "indicator"));
        adapter.registerDataSetObserver(gone);
        adapter.unregisterDataSetObserver(gone);
        // The next setDataSetObserver call replaces this observer, so "old pager" must not appear
        // among the calls.
        adapter.setDataSetObserver(noting(calls, "old pager"));
        adapter.setDataSetObserver(noting(calls, "pager"));

        adapter.notifyDataSetChanged();
        // The group is null here; the override ignores the view, and only the position, 1, shows
        // up in the record.
        adapter.destroyItemInGroup(null, 1, 1);

        assertEquals(List.of("pager", "indicator", "destroy 1"), calls);
    }
}
