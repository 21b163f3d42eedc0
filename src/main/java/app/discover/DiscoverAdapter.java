/*
 * Feeds a two-column discover grid from the results of a spec fetched through the discover
 * service. applySpec starts a fetch whose callback swaps in the results and rebinds the whole
 * list. loadNextPage then asks the service for another page against those results and re-reads the
 * cached results by id. Item count and view types both derive from the same state: null results
 * show nothing or one offline row, zero results show one empty-state row, and complete results
 * gain a trailing follow row. The span lookup makes those single rows fill both columns.
 */
package app.discover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverResults;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.shared.util.BCLog;

import app.player.discover.DiscoverItemViewHolder;
import app.player.discover.FollowViewHolder;
import app.player.discover.ReloadViewHolder;
import app.player.discover.TumbleweedViewHolder;
import app.stats.StatsController;
import services.AppServices;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class DiscoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set while a next-page fetch is in flight. loadNextPage refuses to start another until a
     * callback clears it, and cancelPending or applySpec detach its callbacks.
     */
    public Promise<Boolean> pendingPromise;
    /**
     * In-flight fetch for the current spec. While it is set, paging is blocked, and a new
     * applySpec detaches its callbacks so an older response cannot overwrite newer results.
     */
    private Promise<DiscoverResults> pendingSpecPromise;
    public DiscoverResults results;
    /**
     * Set once a next-page fetch reports no page. applySpec resets it so a new spec can page
     * again.
     */
    public boolean noMoreResults;
    /**
     * Starts true. The first bind of the follow row records one stat event and clears it, so later
     * binds record nothing.
     */
    public boolean showFollowHint = true;
    public DiscoverSpec spec;

    /**
     * Cleared when a spec fetch fails with an IOException and set again on success. It is only
     * read while results is null.
     */
    public boolean online = true;

    /**
     * Bound to the offline row. Forcing applySpec re-fetches the current spec even though it
     * equals itself.
     */
    public View.OnClickListener offlineRetryListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySpec(getSpec(), true);
                OfflineMessageView.showOfflineDialog();
            }
        };

    public DiscoverAdapter(final Context ctx) {}

    /**
     * Holds the adapter weakly so the layout manager does not keep it alive. Once it has been
     * collected, every position gets one span.
     */
    public static class DiscoverSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        public final WeakReference<DiscoverAdapter> adapterRef;

        public DiscoverSpanSizeLookup(DiscoverAdapter a) {
            this.adapterRef = new WeakReference<>(a);
        }

        @Override
        public int getSpanSize(int position) {
            DiscoverAdapter a = adapterRef.get();
            if (a == null) {
                return 1;
            }

            int type = a.getItemViewType(position);
            // The follow, empty-state and offline rows take 2 spans, the full width of the
            // two-column grid the fragment builds. Items take 1, so two items share a row.
            switch (type) {
            case R.id.discover_follow_button:
            case R.id.discover_tumbleweed:
            case R.id.offline_message_holder:
                return 2;
            default:
                return 1;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
        // View types are resource ids. Any type other than the three special rows, including the
        // base default, gets an item holder.
        switch (viewType) {
        case R.id.discover_follow_button:
            holder = new FollowViewHolder(inflater.inflate(R.layout.discover_follow_footer, parent, false));
            break;
        case R.id.discover_tumbleweed:
            holder = new TumbleweedViewHolder(inflater.inflate(R.layout.discover_no_results, parent, false));
            break;
        case R.id.offline_message_holder:
            holder = new ReloadViewHolder(inflater.inflate(R.layout.offline_message_holder, parent, false));
            break;
        default:
            holder = new DiscoverItemViewHolder(inflater.inflate(R.layout.discover_item_view, parent, false));
            break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // The type is recomputed from the position. The item case reads results at that position,
        // and getItemViewType only returns it for non-null results with the position below the
        // count.
        switch (viewType) {
        case R.id.discover_follow_button:
            ((FollowViewHolder)holder).bind(spec);
            // Binding the follow row is what triggers the one-time presented stat.
            reportFollowPresented();
            break;
        case R.id.discover_tumbleweed:
            ((TumbleweedViewHolder)holder).startTumbleweed();
            break;
        case R.id.discover_item_holder:
            ((DiscoverItemViewHolder)holder).bind(spec, results.getItem(position));
            break;
        case R.id.offline_message_holder:
            ((ReloadViewHolder)holder).bind(offlineRetryListener);
            break;
        default:
            break;
        }
    }

    /**
     * Records the stat only on the first call; later calls just keep the flag false.
     */
    public final void reportFollowPresented() {
        if (showFollowHint) {
            StatsController.getInstance().recordEvent("discover_follow_presented");
        }
        showFollowHint = false;
    }

    public GridLayoutManager.SpanSizeLookup createSpanSizeLookup() {
        return new DiscoverSpanSizeLookup(this);
    }

    public DiscoverSpec getSpec() {
        return spec;
    }


    @Override
    public int getItemViewType(int position) {
        // With results of 10 items, positions 0 to 9 are items and position 10 is the follow row,
        // which getItemCount only exposes when the results are complete. With 0 items, position 0
        // is the empty-state row.
        if (results != null) {
            if (results.getCount() == 0 && position == 0) {
                return R.id.discover_tumbleweed;
            }
            return position == results.getCount() ? R.id.discover_follow_button : R.id.discover_item_holder;
        }
        if (!online) {
            return R.id.offline_message_holder;
        }
        // Reached only for null results while online, where getItemCount is 0.
        return super.getItemViewType(position);
    }

    /**
     * Does nothing while either fetch is pending or no spec is set, so repeated scroll events
     * start at most one page request.
     */
    public void loadNextPage() {
        if (pendingPromise != null || pendingSpecPromise != null || spec == null) {
            return;
        }

        // nothing to page from yet, or the last page was already reached
        if (results == null || results.getCount() == 0 || noMoreResults) {
            return;
        }

        (pendingPromise = AppServices.discover().fetchNextPage(results))
            .onValue(new Promise.MainThreadValueCallback<Boolean>() {
                    @Override
                    public void acceptOnMain(Boolean gotPage) {
                        // A false result means no further page exists, and the flag stops later
                        // loadNextPage calls.
                        if (!gotPage) {
                            noMoreResults = true;
                        }
                        // The service holds the merged results, so the adapter re-reads them by id
                        // instead of changing its own copy, then rebinds everything.
                        results = AppServices.discover().getCachedResults(results.id);
                        notifyDataSetChanged();
                        // Cleared last so the next page can be requested.
                        pendingPromise = null;
                    }
                })
            .onError(new Promise.MainThreadErrorCallback() {
                    @Override
                    public void rejectOnMain(String message, Throwable ex) {
						BCLog.uiLog.error(ex, message);
                        // Cleared on error too, so a later scroll can retry the page.
                        pendingPromise = null;
                    }
                });
    }

    /**
     * Detaches and forgets only the page fetch; a pending spec fetch keeps its callbacks.
     */
    public void cancelPending() {
        if (pendingPromise != null) {
            pendingPromise.clearCallbacks();
            pendingPromise = null;
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Non-forcing, so a spec equal to the current one is ignored.
     */
    public void setSpec(DiscoverSpec s) {
        applySpec(s, false);
    }

    public final void applySpec(DiscoverSpec s, boolean force) {
        // s must be non-null, since equals is called on it. An equal spec is skipped unless force
        // is set.
        if (s.equals(spec) && !force) {
            return;
        }

        spec = s;

        // A new spec starts paging afresh.
        noMoreResults = false;

        // The old page fetch belongs to the previous results, so its callbacks are dropped before
        // they can touch the new state.
        if (pendingPromise != null) {
            pendingPromise.clearCallbacks();
            pendingPromise = null;
        }

        // The previous spec fetch is detached so only the newest spec's response lands; the field
        // is overwritten just below.
        if (pendingSpecPromise != null) {
            pendingSpecPromise.clearCallbacks();
        }

        (pendingSpecPromise = AppServices.discover().fetchResults(s))
            .onValue(new Promise.MainThreadValueCallback<DiscoverResults>() {
                    @Override
                    public void acceptOnMain(DiscoverResults results) {
                        // Clearing this first unblocks loadNextPage for the new results.
                        pendingSpecPromise = null;
                        DiscoverAdapter.this.results = results;
                        DiscoverAdapter.this.online = true;
                        notifyDataSetChanged();
                    }
                })
            .onError(new Promise.MainThreadErrorCallback() {
                    @Override
                    public void rejectOnMain(String message, Throwable ex) {
                        BCLog.uiLog.error(ex, message);
                        pendingSpecPromise = null;
                        // Only an IOException switches to the offline row. Other errors keep the
                        // current results and online flag.
                        if (ex instanceof IOException) {
                            DiscoverAdapter.this.online = false;
                            DiscoverAdapter.this.results = null;
                            DiscoverAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        // Counts mirror getItemViewType. Null results give 0 rows online or 1 offline row, and
        // empty results give 1 empty-state row. 10 items give 10 rows, or 11 with the follow row
        // when complete.
        if (results == null) {
            return online ? 0 : 1;
        }
        int count = results.getCount();
        if (count == 0) {
            return 1;
        }
        return results.mComplete ? count + 1 : count;
    }

}
