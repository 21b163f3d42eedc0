/*
 * A NoFollowersHolder that adds no behaviour of its own.
 */
package app.fan.profile;

import android.view.View;

public class DefaultNoFollowersHolder extends NoFollowersHolder {

    public DefaultNoFollowersHolder(View itemView) {
        super(itemView);
    }
}
