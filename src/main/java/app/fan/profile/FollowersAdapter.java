/*
 * Lists a fan's followers as FollowViewHolder rows, or a single placeholder row when the list is
 * empty and showEmptyHolder is set. Each row is marked new when its follow date is after since,
 * and highlightNew is passed through to the holders on every bind.
 */
package app.fan.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.fanapp.fan.data.FanFollow;
import com.mivevex.fanapp.fan.data.FanFollowers;

public class FollowersAdapter extends RecyclerView.Adapter<FollowViewHolder> {

    private final FanApp app;
    private final FanFollowers followers;
    private final Long since;
    private final boolean showEmptyHolder;
    private boolean highlightNew;

    public FollowersAdapter(Context context, FanFollowers followers, boolean showEmptyHolder, Long since, boolean highlightNew) {
        // Holders are bound with the application context rather than the caller's.
        app = (FanApp) context.getApplicationContext();
        this.followers = followers;
        this.showEmptyHolder = showEmptyHolder;
        this.since = since;
        this.highlightNew = highlightNew;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setHighlightNew(boolean highlightNew) {
        // Refreshes only when the value actually changes.
        if (this.highlightNew != highlightNew) {
            this.highlightNew = highlightNew;
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public FollowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Any other type, including the no-followers id, gets a NoFollowersHolder with badges
        // disabled.
        if (viewType == R.id.fan_artist_follow_holder) {
            return new FollowViewHolder(inflater.inflate(R.layout.fan_artist_follow_holder, parent, false), true);
        }
        return new NoFollowersHolder(inflater.inflate(R.layout.no_followers_holder, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FollowViewHolder holder, int position) {
        // An empty list here means the placeholder row; bindEmpty receives highlightNew as its
        // isNew argument.
        if (!followers.getFollowedByFans().isEmpty()) {
            final FanFollow fanFollow = followers.getFollowedByFans().get(position);
            // New needs a positive since and a later follow date: since 1000 and date 1500 is new,
            // while since 0 or null never is.
            boolean isNew = since != null && since > 0L && fanFollow.getDateFollowed() > since;
            // showEmptyHolder is passed as drawDivider, so it also hides dividers and allows the
            // badge in FollowViewHolder.
            holder.bindFan(app, fanFollow, showEmptyHolder, isNew, highlightNew);
        } else {
            holder.bindEmpty(app, showEmptyHolder, highlightNew);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (showEmptyHolder && followers.getFollowedByFans().isEmpty()) {
            return R.id.fan_profile_no_followers_holder;
        }
        return R.id.fan_artist_follow_holder;
    }

    @Override
    public int getItemCount() {
        // With an empty list this gives 1 placeholder row when showEmptyHolder is set, otherwise 0
        // rows.
        return showEmptyHolder && followers.getFollowedByFans().isEmpty() ? 1 : followers.getFollowedByFans().size();
    }
}
