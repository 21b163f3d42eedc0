/*
 * Base adapter for a paging view. Subclasses supply the page count and create, destroy and match
 * page objects, while the ViewGroup-taking hooks forward to deprecated View-taking ones that do
 * nothing by default. Change notices go both to one directly set observer and to any registered
 * observers.
 */
package view.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    /**
     * Single observer set by setDataSetObserver; reads and writes of it are synchronized on the
     * adapter.
     */
    public DataSetObserver dataSetObserver;
    public final DataSetObservable observable = new DataSetObservable();

    public abstract void destroyItem(ViewGroup viewGroup, int position, Object object);

    public abstract int getCount();

    public abstract Object instantiateItem(ViewGroup viewGroup, int position);

    public abstract boolean isViewFromObject(View view, Object object);

    @Deprecated
    public void destroyItemView(View view, int position, Object object) {
    }

    @Deprecated
    public void finishUpdateView(View view) {
    }

    @Deprecated
    public void startUpdateView(View view) {
    }

    /**
     * Forwards to the deprecated overload by default, so subclasses may override either one.
     */
    public void destroyItemInGroup(ViewGroup viewGroup, int position, Object object) {
        destroyItemView(viewGroup, position, object);
    }

    public void finishUpdate(ViewGroup viewGroup) {
        finishUpdateView(viewGroup);
    }

    public int getItemPosition(Object object) {
        return -1;
    }

    public CharSequence getPageTitle(int position) {
        return null;
    }

    public float getPageWidth(int position) {
        return 1.0f;
    }

    /**
     * The single observer is notified under the lock, then the registered observers outside it.
     */
    public void notifyDataSetChanged() {
        synchronized (this) {
            DataSetObserver observer = this.dataSetObserver;
            if (observer != null) {
                observer.onChanged();
            }
        }
        this.observable.notifyChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        this.observable.registerObserver(observer);
    }

    public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
    }

    /**
     * Nothing is saved by default, and restoreState ignores what it is given.
     */
    public Parcelable saveState() {
        return null;
    }

    public void setDataSetObserver(DataSetObserver observer) {
        synchronized (this) {
            this.dataSetObserver = observer;
        }
    }

    public void startUpdate(ViewGroup viewGroup) {
        startUpdateView(viewGroup);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observable.unregisterObserver(observer);
    }
}
