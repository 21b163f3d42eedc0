/*
 * Holds two lists of collectors, removes the viewing fan from both, and works out how many of the
 * first list are shown at once. The constructor fixes the lists and the visible limit. Later reads
 * such as getVisibleImageIds, getCollector and hasMore depend on the shared expanded flag and
 * offset. setExpanded flips that flag and tells listeners through the shared Observable, passing
 * along the owner, which is held weakly so the pager does not keep it reachable.
 */
package app.fan.collect;

import com.mivevex.fanapp.talrevia.data.TalreviaCollector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

/**
 * Manages a loaded set of collectors for pagination.
 */
@Deprecated
public class CollectorPager {

    /**
     * Event handed to observers when the expanded state changes; owner is null if the weakly held
     * owner has already been collected.
     */
    public static class PageChangeEvent<T extends PageOwner> {
        public final T owner;

        public PageChangeEvent(T owner) {
            this.owner = owner;
        }

        public T getOwner() {
            return owner;
        }
    }

    public interface PageOwner {
    }

    public final Observable observable;
    public final WeakReference<PageOwner> owner;

    public List<TalreviaCollector> collectors;
    public List<TalreviaCollector> moreCollectors;

    public CollectorPager(
            final Observable observable,
            final PageOwner owner,
            List<TalreviaCollector> collectors,
            List<TalreviaCollector> moreCollectors,
            final long myFanId) {
        // Defaults the visible limit to 3.
        this(observable, owner, collectors, moreCollectors, myFanId, 3);
    }

    public CollectorPager(
            final Observable observable,
            final PageOwner owner,
            List<TalreviaCollector> collectors,
            List<TalreviaCollector> moreCollectors,
            final long myFanId,
            final int visible) {

        this.visibleLimit = visible;

        this.observable = observable;
        this.owner = new WeakReference<>(owner);

        // for other fans, we check if one of the collectors is our own fanId and take them out of this list
        this.collectors = myFanId > 0 ? withoutFan(myFanId, collectors) : collectors;
        // A myFanId of zero or less skips filtering, so the pager keeps the caller's own list
        // objects instead of filtered copies.
        this.moreCollectors = myFanId > 0 ? withoutFan(myFanId, moreCollectors) : moreCollectors;
    }

    /**
     * Builds a new list of every collector whose fan id differs from myFanId, in the original
     * order, leaving the input untouched.
     */
    public static List<TalreviaCollector> withoutFan(final long myFanId, List<TalreviaCollector> originalList) {
        List<TalreviaCollector> result = new ArrayList<>(originalList.size());
        for (TalreviaCollector c : originalList) {
            if (c.getFanId() != myFanId) {
                result.add(c);
            }
        }
        return result;
    }

    public int offset;
    public final int visibleLimit;

    /**
     * Collects the image ids of the first getVisibleCount collectors, in list order.
     */
    public List<Long> getVisibleImageIds() {
        List<Long> ids = new LinkedList<>();

        int count = getVisibleCount();
        int i = 0;
        for (TalreviaCollector c : this.collectors) {
            if (i >= count)
                break;

            ids.add(c.getImageId());

            i++;
        }

        return ids;
    }

    /**
     * The index is absolute, so the offset is subtracted to reach a position in collectors: offset
     * 2 and index 5 read element 3. Any position outside the list returns null instead of
     * throwing.
     */
    public TalreviaCollector getCollector(int index) {
        try {
            return collectors.get(index - getOffset());
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public boolean expanded;

    public int getLastIndex() {
        int visibleCount = getVisibleCount();
        int offset = getOffset();

        // With an empty list this gives offset - 1.
        return (offset + visibleCount) - 1;
    }

    public final int getOffset() {
        return offset;
    }

    /**
     * While collapsed, a list of at most visibleLimit + 3 is shown whole and a longer one shows 3.
     * With visibleLimit 3, six collectors all show, but seven show only 3. Expanded always shows
     * the whole list.
     */
    public int getVisibleCount() {
        // if they're close to the limit, just show all of them
        int visibleLimitVal = this.collectors.size() <= (visibleLimit + 3) ? collectors.size() :
                3;
        return expanded ? collectors.size() : visibleLimitVal;
    }

    public int getTotalCount() {
        return collectors.size() + moreCollectors.size();
    }

    public List<Long> getMoreImageIds(int count) {
        List<Long> ids = new LinkedList<>();

        int i = 0;
        for (TalreviaCollector c : moreCollectors) {
            if (i >= count)
                break;

            ids.add(c.getImageId());

            i++;
        }

        return ids;
    }

    public List<TalreviaCollector> getMoreCollectors() {
        return moreCollectors;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setExpanded(boolean expanded) {
        // Setting the current value again does nothing, so observers hear only real changes.
        if (expanded != this.expanded) {
            this.expanded = expanded;
            observable.notifyObservers(new PageChangeEvent<>(owner.get()));
        }
    }

    /**
     * Repeats the rule in getVisibleCount; true only while collapsed and the list is longer than
     * visibleLimit + 3.
     */
    public boolean hasMore() {
        int visibleLimitVal = this.collectors.size() <= (visibleLimit + 3) ? collectors.size() :
                3;
        int visible = expanded ? collectors.size() : visibleLimitVal;
        return (!expanded && visible < collectors.size());
    }
}
