/*
 * A FollowViewHolder with the new badge turned off, which FollowersAdapter uses for the empty-list
 * placeholder row. Each bind override runs the base binding first and then applyBadge, so tags,
 * visibility and follow button handling from the base class are kept.
 */
package app.fan.profile;

import android.content.Context;
import android.view.View;

import com.mivevex.fanapp.fan.data.BandFollow;
import com.mivevex.fanapp.fan.data.FanFollow;

public class NoFollowersHolder extends FollowViewHolder {

    public NoFollowersHolder(View itemView) {
        // false keeps the badge hidden in the base bindFan.
        super(itemView, false);
    }

    @Override
    public void bindBand(Context context, BandFollow band, boolean drawDivider, boolean isNew) {
        super.bindBand(context, band, drawDivider, isNew);
        applyBadge(context);
    }

    @Override
    public void bindFan(Context context, FanFollow fan, boolean drawDivider, boolean isNew, boolean useCircleNewMark) {
        super.bindFan(context, fan, drawDivider, isNew, useCircleNewMark);
        applyBadge(context);
    }

    @Override
    public void bindEmpty(Context context, boolean drawDivider, boolean isNew) {
        super.bindEmpty(context, drawDivider, isNew);
        applyBadge(context);
    }

    private void applyBadge(Context context) {
    }
}
