package com.mivevex.androix.discover;

import android.content.Context;
import android.view.View;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.auth.model.AuthReferrer;
import com.mivevex.androix.controller.FollowController;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.discover.data.DiscoverFollowResponse;
import com.mivevex.shared.network.GsonRequest;

import app.api.ApiClient;
import app.auth.AuthAction;
import app.auth.LoginController;
import app.connectivity.GsonRequestRunner;

/**
 * Follows discover listings (a genre, tag, location or format): the feed then shows what is new
 * in them. The server keeps the followed specs; each spec remembers the state last seen.
 * Calls, with the spec's discover args: discover_follow_status, follow_discover and
 * unfollow_discover, each answering DiscoverFollowResponse.
 */
public class DiscoverFollowController implements FollowController<FollowController.Followable> {

    private static final String MOBILE = "/api/mobile/24/";

    /** The followable a follow button shows for a discover spec: the spec itself. */
    public FollowController.Followable getFollowable(DiscoverSpec spec) {
        return spec;
    }

    @Override
    public Promise<Boolean> checkFollowed(Followable followable) {
        DiscoverSpec spec = (DiscoverSpec) followable;
        if (spec.isFollowed() != null) {
            return new Promise<Boolean>().resolve(spec.isFollowed());
        }
        return send("discover_follow_status", spec);
    }

    @Override
    public Promise<Boolean> unfollow(Followable followable) {
        return send("unfollow_discover", (DiscoverSpec) followable);
    }

    @Override
    public Promise<Boolean> follow(final Followable followable, View button, boolean verified) {
        if (!verified) {
            Promise<Boolean> login = LoginController.getInstance().requireLogin(new FollowDialogListener(followable), new DiscoverFollowLoginInfo());
            if (login != null) {
                return login;
            }
        }
        return send("follow_discover", (DiscoverSpec) followable);
    }

    // Following a listing has no first-time prompt, as with fans.
    @Override
    public void showFollowPrompt(Context context, Followable followable) {
    }

    @Override
    public CharSequence getFollowText(boolean isLabel) {
        return FanApp.getInstance().getString(isLabel ? R.string.signup_artist_message_paragraphs_discover_follow_label
                : R.string.signup_artist_message_paragraphs_discover_follow);
    }

    private Promise<Boolean> send(String call, final DiscoverSpec spec) {
        GsonRequest<DiscoverFollowResponse> request = ApiClient.getRequestQueue()
                .newGsonRequest(DiscoverFollowResponse.class, MOBILE + call, true);
        request.setBody(spec.toArgs(FanApp.getInstance()));
        return GsonRequestRunner.execute(request).map(new Promise.Mapper<DiscoverFollowResponse, Boolean>() {
            @Override
            public Boolean apply(DiscoverFollowResponse response) {
                spec.setIsFollowed(response.getIsFollowing());
                followControllers.notifyObservers(new FollowOrigin("discover", spec.getID(), response.getIsFollowing()));
                return response.getIsFollowing();
            }
        });
    }

    /**
     * Message and referrer used when following a discover listing needs a login.
     */
    public static class DiscoverFollowLoginInfo implements AuthAction {
        @Override
        public String getTarget() {
            return FanApp.getInstance().getString(R.string.discover_follow_login_required_message);
        }

        @Override
        public AuthReferrer getReferrer() {
            return AuthReferrer.DISCOVER_FOLLOW;
        }
    }
}
