/*
 * Makes a row's expansion button expand the pager: every bind attaches a listener that calls
 * setExpanded(true) on the pager it was bound with. An event from the bus simulates a tap on the
 * same button, so bus-driven and touch-driven expansion share one path. The listener only expands;
 * nothing here collapses.
 */
package app.talrevia.viewholder;

import android.view.View;

import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;

import java.lang.ref.WeakReference;

import app.fan.collect.CollectorPager;
import app.events.EventBus;
import app.events.ItemHolder;

public class ExpandableHolder extends DetailsViewHolder implements ItemHolder {

    public ExpandableHolder(View view) {
        super(view);
    }

    @Override
    public void onEvent(EventBus bus) {
        // performClick runs whatever listener the last bind attached, so this depends on a bind
        // having run first.
        itemView.findViewById(R.id.expansion_button).performClick();
    }

    @Override
    public void bindPackage(PackageDetails details, BandInfo info, CollectorPager pager, int position) {
        itemView.findViewById(R.id.expansion_button).setOnClickListener(new ExpandClickListener(pager));
    }

    @Override
    public void bindCollectionItem(CollectionItem item, DiscoverSpec spec, CollectorPager pager, int position) {
        itemView.findViewById(R.id.expansion_button).setOnClickListener(new ExpandClickListener(pager));
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails details, DiscoverSpec spec, CollectorPager pager, int position) {
        itemView.findViewById(R.id.expansion_button).setOnClickListener(new ExpandClickListener(pager));
    }

    public static class ExpandClickListener implements View.OnClickListener {

        /**
         * Held weakly so the button's listener does not keep the pager reachable; once the pager
         * is collected, a tap does nothing.
         */
        public final WeakReference<CollectorPager> adapterRef;

        public ExpandClickListener(CollectorPager pager) {
            this.adapterRef = new WeakReference<>(pager);
        }

        @Override
        public void onClick(View v) {
            CollectorPager pager = adapterRef.get();
            if (pager == null) {
                return;
            }
            pager.setExpanded(true);
        }
    }
}
