package app.fan.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.fanapp.fan.data.BandFollow;
import com.mivevex.fanapp.fan.data.FanFollow;
import com.mivevex.fanapp.fan.data.FanFollows;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

/**
 * Implements a view to show fan follows.
 *
 * <p>Shows either the followed bands or the followed fans, with a tab row on top when both lists have items.
 * A single placeholder row is shown when there are no followed bands or fans.
 */
public class FollowingAdapter extends RecyclerView.Adapter<FollowViewHolder> implements TabLayout.OnTabSelectedListener {

    public final FanApp app;
    /**
     * The remove methods delete entries from the lists this object returns, so they change the
     * caller's data as well.
     */
    public FanFollows follows;
    public final boolean ownProfile;
    // include "Follow" link on follows
    public boolean showActions;
    // items in the list to be displayed
    public int itemCount;

    // list to display: 0 shows bands, 1 shows fans, 2 shows the empty row
    public int mode;

    /**
     * Create follow view with data to show and configuration.
     *
     * @param context context used to reach the application.
     * @param follows data to display.
     * @param mode which type of item to show.
     * @param ownProfile logged in user's profile or another fan's.
     * @param showActions whether "follow" buttons should be shown.
     */
    public FollowingAdapter(Context context, FanFollows follows, int mode, boolean ownProfile, boolean showActions) {
        app = (FanApp) context.getApplicationContext();
        this.follows = follows;
        this.ownProfile = ownProfile;
        this.showActions = showActions;
        this.mode = mode;
        // With both lists empty the requested mode is ignored and a single placeholder row is
        // shown, so itemCount is 1 in mode 2.
        if (follows.getFollowingBands().isEmpty() && this.follows.getFollowingFans().isEmpty()) {
            itemCount = 1;
            this.mode = 2;
        } else {
            // stay in bands mode only if there are bands
            if (this.mode == 0 && !this.follows.getFollowingBands().isEmpty()) {
                // The extra row is the tab header, present only when the other list has items. For
                // example, 4 bands and 2 fans in mode 0 give 4 + 1 = 5 rows.
                itemCount = this.follows.getFollowingBands().size() +
                        (this.follows.getFollowingFans().isEmpty() ? 0 : 1);
            } else {
                // Tentative: if there are no fans either, the next check switches back to bands.
                // For example, mode 0 with no bands and 3 fans ends in mode 1 with 3 rows and no
                // header.
                this.mode = 1;
            }
            // fans mode needs fans, otherwise fall back to bands mode
            if (this.mode == 1 && !this.follows.getFollowingFans().isEmpty()) {
                itemCount = this.follows.getFollowingFans().size() +
                            (this.follows.getFollowingBands().isEmpty() ? 0 : 1);
            } else {
                itemCount = this.follows.getFollowingBands().size() +
                        (this.follows.getFollowingFans().isEmpty() ? 0 : 1);
                this.mode = 0;
            }
        }
    }

    /**
     * Get the current displayed mode.
     * @return Whether bands, fans or no follow items are displayed.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Tabs are only useful when the list not on screen has items to switch to. This must match the
     * position 0 check in getItemViewType and the +1 used for itemCount.
     */
    public final boolean hasHeaderRow() {
        return (mode == 0 && !follows.getFollowingFans().isEmpty()) ||
                (mode == 1 && !follows.getFollowingBands().isEmpty());
    }

    @Override
    public void onBindViewHolder(@NonNull FollowViewHolder holder, int position) {
        // show tabs or empty text
        if (hasHeaderRow()) {
            // Position 0 is the tab header here. bindEmpty on FollowTabsHolder sets its dividers
            // rather than showing placeholder text.
            if (position <= 0) {
                holder.bindEmpty(app, ownProfile, showActions);
                return;
            } else {
                // correct position value given header item
                position--;
            }
        }

        if (mode == 0) {
            // guard against a position outside the band list
            if (position >= follows.getFollowingBands().size()) {
                // A position past the list is logged with both list sizes and the holder is left
                // as it was, rather than throwing.
                BCLog.uiLog.error(new ArrayIndexOutOfBoundsException("invalid position for followed band: " + position), "Is for logged in user?", ownProfile, "mode:", mode, "count:", itemCount, "bands:", follows.getFollowingBands().size(), "fans:", follows.getFollowingFans().size());
                return;
            }
            holder.bindBand(app, follows.getFollowingBands().get(position), ownProfile, showActions);
        } else if (mode == 1) {
            // guard against a position outside the fan list
            if (position >= follows.getFollowingFans().size()) {
                BCLog.uiLog.error(new ArrayIndexOutOfBoundsException("invalid position for followed fan: " + position), "Is for logged in user?", ownProfile, "mode:", mode, "count:", itemCount, "bands:", follows.getFollowingBands().size(), "fans:", follows.getFollowingFans().size());
                return;
            }
            holder.bindFan(app, follows.getFollowingFans().get(position), ownProfile, false, showActions);
        } else {
            holder.bindEmpty(app, ownProfile, showActions);
        }
    }

    @NonNull
    @Override
    public FollowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // show header row
        if (viewType == R.id.fan_artist_tabs_holder) {
            int tabLayout = FollowTabsHolder.getTabsLayout(ownProfile);
            return new FollowTabsHolder(inflater.inflate(tabLayout, parent, false), mode, ownProfile);
        } else if (viewType == R.id.fan_artist_follow_holder) {
            // show band or fan follow row
            return new FollowViewHolder(inflater.inflate(R.layout.fan_artist_follow_holder, parent, false), false);
        }
        // show empty text row
        return new DefaultNoFollowersHolder(inflater.inflate(R.layout.not_following_anyone_holder, parent, false));
    }

    // listen for tab clicks if tabs are visible
    @Override
    public void onViewAttachedToWindow(@NonNull FollowViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Only the header holder has tabs. Adding the listener on attach and removing it on detach
        // keeps a recycled or off-screen header from switching modes.
        if (holder instanceof FollowTabsHolder) {
            ((FollowTabsHolder) holder).addTabListener(this);
        }
    }

    // stop listening to tab clicks
    @Override
    public void onViewDetachedFromWindow(@NonNull FollowViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        if (holder instanceof FollowTabsHolder) {
            ((FollowTabsHolder) holder).removeTabListener(this);
        }
    }

    /**
     * Update data when a band is unfollowed.
     * @param bandID ID of band
     */
    public void removeFollowedBand(long bandID) {
        List<BandFollow> followedBands = follows.getFollowingBands();
        // find unfollowed band
        int removePos = -1;
        for (int i = 0, n = followedBands.size(); i < n; i++) {
            if (followedBands.get(i).getID() == bandID) {
                removePos = i;
                break;
            }
        }
        // remove from band follows
        if (removePos != -1) {
            // This removes from the follows list itself, so getItemCount and the bound rows must
            // be updated before the next layout.
            followedBands.remove(removePos);
            // if anything is still followed, keep a list mode
            if (!followedBands.isEmpty() || !follows.getFollowingFans().isEmpty()) {
                // all bands removed
                if (followedBands.isEmpty()) {
                    // The last band is gone but fans remain, so the adapter switches to the fan
                    // list. In mode 1 only the tab header row goes; otherwise setMode rebuilds all rows.
                    if (mode == 1) {
                        itemCount--;
                        notifyItemRemoved(0);
                    } else {
                        setMode(1);
                    }
                } else if (mode == 0) {
                    // if band list changed, update view
                    itemCount--;
                    // The adapter position is shifted past the header. For example, band index 2
                    // with a header is row 3. If fans are showing instead, the band list is off
                    // screen and the header remains, so no notify is needed.
                    notifyItemRemoved(removePos + (hasHeaderRow() ? 1 : 0));
                }
            } else {
                // Nothing is followed any more, so only the placeholder row is left.
                setMode(2);
            }
        }
    }

    /**
     * Update data when a fan is unfollowed.
     * @param fanID ID of fan
     */
    public void removeFollowedFan(long fanID) {
        List<FanFollow> followedFans = follows.getFollowingFans();
        // find unfollowed fan
        int removePos = -1;
        for (int i = 0, n = followedFans.size(); i < n; i++) {
            if (followedFans.get(i).getID() == fanID) {
                removePos = i;
                break;
            }
        }
        // remove from fan follows
        if (removePos != -1) {
            followedFans.remove(removePos);
            if (!followedFans.isEmpty() || !follows.getFollowingBands().isEmpty()) {
                // all fans removed
                if (followedFans.isEmpty()) {
                    // The last fan is gone but bands remain, so the adapter falls back to the band
                    // list.
                    if (mode == 0) {
                        itemCount--;
                        notifyItemRemoved(0);
                    } else {
                        setMode(0);
                    }
                } else if (mode == 1) {
                    // show if removal was visible
                    itemCount--;
                    // This is shifted by one when the tab header is present, the same as in
                    // removeFollowedBand.
                    notifyItemRemoved(removePos + (hasHeaderRow() ? 1 : 0));
                }
            } else {
                setMode(2);
            }
        }
    }

    /**
     * Update follow actions.
     * @param showActions whether "follow" button & header should be shown.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setShowActions(boolean showActions) {
        if (this.showActions != showActions) {
            this.showActions = showActions;
            // show or hide button for every row.
            notifyDataSetChanged();
        }
    }

    // update data with latest follows.
    @SuppressLint("NotifyDataSetChanged")
    public void updateFollows(FanFollows currentFollows) {
        follows = currentFollows;
        if (follows.getFollowingBands().isEmpty() && follows.getFollowingFans().isEmpty()) {
            itemCount = 1;
            mode = 2;
        } else {
            // stay in bands mode only if there are bands
            if (mode == 0 && !follows.getFollowingBands().isEmpty()) {
                itemCount = follows.getFollowingBands().size() +
                            (follows.getFollowingFans().isEmpty() ? 0 : 1);
            } else {
                mode = 1;
            }
            // fans mode needs fans, otherwise fall back to bands mode
            if (mode == 1 && !follows.getFollowingFans().isEmpty()) {
                itemCount = follows.getFollowingFans().size() +
                        (follows.getFollowingBands().isEmpty() ? 0 : 1);
            } else {
                itemCount = follows.getFollowingBands().size() +
                        (follows.getFollowingFans().isEmpty() ? 0 : 1);
                mode = 0;
            }
        }
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setMode(int mode) {
        if (mode != this.mode) {
            this.mode = mode;
            // hasHeaderRow reads the new mode, so it must run after the assignment. A mode outside
            // 0 to 2 leaves itemCount unchanged.
            int headerRows = hasHeaderRow() ? 1 : 0;
            // count bands + header
            if (this.mode == 0) {
                itemCount = follows.getFollowingBands().size() + headerRows;
            }
            // count fans + header
            if (this.mode == 1) {
                itemCount = follows.getFollowingFans().size() + headerRows;
            }
            // empty row
            if (this.mode == 2) {
                itemCount = 1;
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // compare to bands tab
        if ((int) tab.getTag() == R.id.item_tag_bands) {
            setMode(0);
        } else {
            setMode(1);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public long getItemId(int position) {
        // show tabs or empty text
        // this logic must mirror onBindViewHolder
        if (hasHeaderRow()) {
            if (position <= 0) {
                // The header and the placeholder row both use item ID 0.
                return 0L;
            } else {
                // correct position value given header item
                position--;
            }
        }

        if (mode == 0) {
            // Band IDs are shifted into the upper 32 bits so a band and a fan with the same ID get
            // different item IDs. For example, band 5 becomes 21474836480. Bits above 31 of a band
            // ID are lost.
            return follows.getFollowingBands().get(position).getID() << 32;
        } else if (mode == 1) {
            return follows.getFollowingFans().get(position).getID();
        } else {
            // no items
            return 0L;
        }
    }

    @Override
    public int getItemViewType(int position) {
        switch (mode) {

            case 2:
                return R.id.fan_profile_not_following_anyone_holder;
            case 0:
                // Position 0 is the header only when the other list has items, which is the same
                // rule as hasHeaderRow.
                return (position == 0 && !follows.getFollowingFans().isEmpty()) ?
                        R.id.fan_artist_tabs_holder : R.id.fan_artist_follow_holder;
            case 1:
                return (position == 0 && !follows.getFollowingBands().isEmpty()) ?
                        R.id.fan_artist_tabs_holder : R.id.fan_artist_follow_holder;
        }
        // An unknown mode is treated as the placeholder row.
        return R.id.fan_profile_not_following_anyone_holder;
    }
}
