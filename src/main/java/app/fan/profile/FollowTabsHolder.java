package app.fan.profile;

import android.content.Context;
import android.view.View;

import com.mivevex.androix.R;
import com.google.android.material.tabs.TabLayout;

import androidx.core.content.ContextCompat;
import app.events.EventBus;

/**
 * Header row to show {@link FollowingAdapter} tabs.
 */
public class FollowTabsHolder extends FollowViewHolder {

    /**
     * @param itemView view to be bound.
     * @param mode 0 selects the bands tab by default, 1 the fans tab.
     * @param ownProfile whether this holder should be displayed on the logged in user's profile (slightly different styling).
     */
    public FollowTabsHolder(View itemView, int mode, boolean ownProfile) {
        super(itemView, false);

        TabLayout tabs = itemView.findViewById(R.id.fan_artist_tabs);
        // different layout if own profile or not
        int customTabLayout = ownProfile ? R.layout.collection_follow_subtab_layout :
                R.layout.fan_container_subtab;
        TabLayout.Tab bandTab = tabs.newTab().setTag(R.id.item_tag_bands).setCustomView(customTabLayout).setText(R.string.artists_and_labels);
        TabLayout.Tab fanTab = tabs.newTab().setTag(R.id.item_tag_fans).setCustomView(customTabLayout).setText(R.string.fans);
        // The selected tab is set while building the header, before onViewAttachedToWindow adds
        // the adapter listener, so this does not call back into setMode.
        tabs.addTab(bandTab, mode == 0);
        tabs.addTab(fanTab, mode == 1);
        tabs.setTabTextColors(ContextCompat.getColorStateList(itemView.getContext(), R.color.feed_tab_textcolor));
    }

    /**
     * Get layout specific to ownProfile flag.
     * @param isForLoggedInFan User's own profile, or a different fan's profile.
     * @return layout styled for the given flag.
     */
    public static int getTabsLayout(boolean isForLoggedInFan) {
        // This is the outer row layout. The per-tab layout is chosen separately in the
        // constructor.
        return isForLoggedInFan ? R.layout.collection_following_tabs_holder : R.layout.fan_artist_tabs_holder;
    }

    @Override
    public void onEvent(EventBus event) {
        TabLayout tabs = itemView.findViewById(R.id.fan_artist_tabs);
        // The event picks which tab of the TabLayout is selected, based on the current tab
        // count.
        tabs.getTabAt(event.nextIndex(tabs.getTabCount())).select();
    }

    @Override
    public void bindEmpty(Context context, boolean ownProfile, boolean showActions) {
        // hide or show plain divider depending on ownProfile
        View divider = itemView.findViewById(R.id.divider);
        View collectionDivider = itemView.findViewById(R.id.collection_divider);
        // may not be present
        if (divider != null && collectionDivider != null) {
            divider.setVisibility(ownProfile ? View.GONE : View.VISIBLE);
            collectionDivider.setVisibility(ownProfile ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Listen to when host adapter tab clicked.
     * @param listener Should be notified when tab switched.
     */
    public void addTabListener(TabLayout.OnTabSelectedListener listener) {
        TabLayout tabs = itemView.findViewById(R.id.fan_artist_tabs);
        // The adapter adds itself on attach and removes itself on detach. Adding it twice would
        // make one tap switch modes twice.
        tabs.addOnTabSelectedListener(listener);
    }

    /**
     * Listen to when host adapter tab stops showing this view.
     * @param listener No longer need updates.
     */
    public void removeTabListener(TabLayout.OnTabSelectedListener listener) {
        TabLayout tabs = itemView.findViewById(R.id.fan_artist_tabs);
        tabs.removeOnTabSelectedListener(listener);
    }
}
