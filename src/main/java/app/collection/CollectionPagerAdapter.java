package app.collection;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;
import java.util.function.Supplier;

/**
 * Pages of a collection screen's ViewPager2, one fragment class per page. Each page is created
 * with a copy of the host's current state bundle as its arguments.
 */
public class CollectionPagerAdapter extends FragmentStateAdapter {
    public final Supplier<Bundle> arguments;
    public final List<Class<? extends Fragment>> pageTypes;

    public CollectionPagerAdapter(Fragment host, Lifecycle lifecycle, Supplier<Bundle> arguments, List<Class<? extends Fragment>> pageTypes) {
        super(host.getChildFragmentManager(), lifecycle);
        this.arguments = arguments;
        this.pageTypes = pageTypes;
    }

    @Override
    public Fragment createFragment(int position) {
        Class<? extends Fragment> type = pageTypes.get(position);
        try {
            Fragment page = type.getConstructor().newInstance();
            Bundle args = arguments.get();
            page.setArguments(args == null ? null : new Bundle(args));
            return page;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't create page " + type.getName(), e);
        }
    }

    @Override
    public int getItemCount() {
        return pageTypes.size();
    }
}
