/*
 * Keeps an in-memory map from band id to followed or unfollowed state. The map is seeded from a
 * JSON id list in the "bands" preferences and filled in as bands are fetched, and it answers
 * follow checks. follow() and unfollow() write the new state under lock, notify followControllers
 * with a FollowOrigin, call the API, and on failure roll the state back through setFollowed().
 * Every read and write of followedMap happens inside the shared lock object. An AccountChangeEvent
 * from FanApp.logger wipes the map and the stored keys.
 */
package app.band;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.auth.model.AuthReferrer;
import com.mivevex.androix.band.model.BandBasic;
import com.mivevex.androix.band.model.BandFull;
import com.mivevex.androix.controller.FollowController;
import com.mivevex.androix.fan.model.SimpleFollowableBand;
import com.mivevex.androix.network.CacheListener;
import com.mivevex.androix.network.CacheListenerEvent;
import com.mivevex.androix.util.Promise;

import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.AccountChangeEvent;
import app.api.ApiClient;
import services.AppServices;
import app.auth.AuthAction;
import app.bandinfo.FirstFollowDialog;
import app.collection.LongKeyMap;

public class BandFollowController implements FollowController<FollowController.Followable>, Observer  {

    /**
     * Registers itself with CacheListener in its instance initializer, so it listens from
     * construction on. For each CacheListenerEvent with a non-null value, it notifies
     * CacheListener again with "1" followed by the value minus the three characters at indices 19
     * to 21. The value must be at least 22 characters long for these substring calls.
     */
    public final Observer cacheObserver = new Observer() {
        {
            CacheListener.add(this);
        }

        @Override
        public void update(Observable o, Object arg) {
            if ((arg instanceof CacheListenerEvent)) {
                String url = ((CacheListenerEvent) arg).value();
                if (url == null) {
                    return;
                }
                CacheListener.notify("1" + url.substring(0, 19) + url.substring(22));
            }
        }
    };

    /**
     * Each id has one of three states: true means followed, false means known unfollowed, and null
     * means not yet known. isBandFollowed() goes to the network only in the null case.
     */
    public final LongKeyMap<Boolean> followedMap;
    public final Object lock = new Object();
    public final SharedPreferences prefs;

    {
        Context context = FanApp.getInstance();
        followedMap = new LongKeyMap<>();
        prefs = context.getSharedPreferences("bands", Context.MODE_PRIVATE);
        loadFollowing();
    }

    {
        // Subscribes to FanApp.logger so that update() receives AccountChangeEvent and can drop
        // per-account follow state.
        FanApp.logger.addObserver(this);
    }

    public Promise<BandFull> fetchBand(long bandId) {
        return ApiClient.getInstance().fetchBand(bandId);
    }

    /**
     * An id of 0 resolves false at once, and an id with a known state resolves from the map.
     * Otherwise the band is fetched and its flag is stored through setFollowed(), which also
     * notifies observers, before the flag becomes the promise value.
     */
    public Promise<Boolean> isBandFollowed(long bandId) {
        if (bandId == 0) {
            return new Promise<Boolean>().resolve(false);
        }

        synchronized (lock) {
            if (followedMap.get(bandId) != null) {
                Promise<Boolean> promise = new Promise<>();
                promise.resolve(followedMap.get(bandId));
                return promise;
            }
        }

        return AppServices.getBandApi().fetchBand(bandId).map(new Promise.Mapper<BandFull, Boolean>() {
            @Override
            public Boolean apply(BandFull bandFull) {
                setFollowed(bandFull.getID(), bandFull.isFollowed());
                return bandFull.isFollowed();
            }
        });
    }

    /**
     * True when the band is known to be unfollowed; an unknown band is not.
     */
    public boolean isUnfollowed(long bandId) {
        synchronized (lock) {
            return Boolean.FALSE.equals(followedMap.get(bandId));
        }
    }

    /**
     * Marks each id in the saved "following_band_ids" array (default "[]") as followed, without
     * writing it back. Text that fails to parse falls back to an empty array, which leaves the map
     * unchanged.
     */
    public final void loadFollowing() {
        try {
            loadFromJson(new JSONArray(prefs.getString("following_band_ids", "[]")), false);
        } catch(JSONException e) {
            loadFromJson(new JSONArray(), false);
        }
    }

    /**
     * Clearing this flag lets showFollowPrompt() show the first-follow dialog again on the next
     * follow.
     */
    public void resetFollowPrompt() {
        prefs.edit().putBoolean("has_followed_before", false).apply();
    }

    /**
     * The map is written under lock, but observers are notified after the lock is released, so
     * they run without holding it.
     */
    public void setFollowed(long id, boolean followed) {
        synchronized (lock) {
            putFollowed(id, followed);
        }
        followControllers.notifyObservers(new FollowOrigin("bands", id, followed));
    }

    /**
     * Unfollowed ids are applied after followed ids, so an id found in both sets ends up false. No
     * observers are notified here.
     */
    public void updateFollowing(Set<Long> followedSet, Set<Long> unfollowedSet) {
        synchronized (lock) {
            for (Long id : followedSet) {
                followedMap.put(id, true);
            }
            for (Long id : unfollowedSet) {
                followedMap.put(id, false);
            }
        }
    }

    /**
     * Takes no lock itself. The callers shown here (setFollowed, loadFromJson, follow) already
     * hold lock.
     */
    public final void putFollowed(long id, boolean followed) {
        followedMap.put(id, followed);
    }

    /**
     * Only adds true entries, so ids missing from the array keep their previous state. optLong
     * yields 0 for a non-numeric entry, so such an entry marks id 0. When cache is true, the
     * array, or "[]" for null, is saved for loadFollowing().
     */
    public void loadFromJson(JSONArray bandJSON, boolean cache) {
        synchronized (lock) {
            if (bandJSON != null) {
                int n = bandJSON.length();
                for (int i = 0; i < n; i++) {
                    putFollowed(bandJSON.optLong(i), true);
                }
            }
            if (cache) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("following_band_ids", bandJSON != null ? bandJSON.toString() : "[]");
                editor.apply();
            }
        }
    }

    // FollowController
    @Override
    public Promise<Boolean> checkFollowed(Followable followable) {
        return isBandFollowed(followable.getID());
    }

    @Override
    public Promise<Boolean> unfollow(final Followable content) {
        synchronized (lock) {
            // A band already known as unfollowed resolves false with no request and no
            // notification. A followed or unknown band is marked false before the request is sent.
            if (followedMap.get(content.getID()) != null && !followedMap.get(content.getID())) {
                Promise<Boolean> promise = new Promise<>();
                promise.resolve(false);
                return promise;
            }
            followedMap.put(content.getID(), false);
        }

        followControllers.notifyObservers(new FollowOrigin("bands", content.getID(), false));
        // Any successful response maps to false. On failure the band is set back to followed
        // through setFollowed(), which notifies observers again, even if its state was unknown
        // before.
        return ApiClient.getInstance().unfollowBand(content.getID()).map(new Promise.Mapper<JSONObject, Boolean>() {
            @Override
            public Boolean apply(JSONObject o) {
                return false;
            }
        }).onError(new Promise.ErrorCallback() {
            @Override
            public void onFailure(String code, Throwable error) {
                setFollowed(content.getID(), true);
            }
        });
    }

    @Override
    public Promise<Boolean> follow(final Followable content, View anchor, boolean verifiedFan) {
        // For a fan who is not verified, a non-null promise from requireLogin is returned in place
        // of the follow below, and its failure marks the band unfollowed. A null result falls
        // through to the normal follow.
        if (!verifiedFan) {
            Promise loginPromise = AppServices.getLoginController().requireLogin(new FollowDialogListener(content), new BandFollowLoginInfo());
            if (loginPromise != null) {
                return loginPromise.onError(new Promise.ErrorCallback() {
                    @Override
                    public void onFailure(String code, Throwable error) {
                        setFollowed(content.getID(), false);
                    }
                });
            }
        }

        synchronized (lock) {
            // A band already followed resolves true with no request. Otherwise it is marked
            // followed before the request, so observers see the change at once.
            if (followedMap.get(content.getID()) != null && followedMap.get(content.getID())) {
                Promise<Boolean> promise = new Promise<>();
                promise.resolve(true);
                return promise;
            }
            putFollowed(content.getID(), true);
        }

        followControllers.notifyObservers(new FollowOrigin("bands", content.getID(), true));
        // Any successful response maps to true. On failure the band reverts to unfollowed, and
        // observers are notified through setFollowed().
        return ApiClient.getInstance().followBand(content.getID()).map(new Promise.Mapper<JSONObject, Boolean>() {
            @Override
            public Boolean apply(JSONObject o) {
                return true;
            }
        }).onError(new Promise.ErrorCallback() {
            @Override
            public void onFailure(String code, Throwable error) {
                setFollowed(content.getID(), false);
            }
        });
    }

    @Override
    public CharSequence getFollowText(boolean followed) {
        // Returns the "_label" string when followed is true and the other string when it is false.
        return followed ?
                FanApp.getInstance().getString(R.string.signup_artist_message_paragraphs_band_follow_label)
                : FanApp.getInstance().getString(R.string.signup_artist_message_paragraphs_band_follow);
    }

    @Override
    public void showFollowPrompt(final Context context, final Followable content) {
        // The flag is set before the dialog is built, so the dialog shows at most once until
        // resetFollowPrompt() or an account change clears the flag. A BandBasic is used as is, and
        // a SimpleFollowableBand is wrapped with only its id and name. Any other type sets the
        // flag but shows nothing.
        if (!prefs.getBoolean("has_followed_before", false)) {
            prefs.edit().putBoolean("has_followed_before", true).apply();
            BandBasic band = null;
            if (content instanceof BandBasic) {
                band = (BandBasic) content;
            } else if (content instanceof SimpleFollowableBand) {
                band = new BandBasic(content.getID(), content.getName().toString(), "", null, null, null);
            }
            if (band != null) {
                new FirstFollowDialog(context, band).show();
            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only AccountChangeEvent arguments act. They clear the in-memory and stored follow state
        // and the first-follow flag, so the next account starts with every band unknown.
        if (arg instanceof AccountChangeEvent) {
            synchronized (lock) {
                followedMap.clear();
                prefs.edit().remove("following_band_ids").remove("has_followed_before").apply();
            }
        }
    }

    /**
     * Passed to requireLogin in follow() to supply the login-required message and the BAND_FOLLOW
     * referrer.
     */
    public static class BandFollowLoginInfo implements AuthAction {
        public BandFollowLoginInfo() {
        }

        @Override
        public String getTarget() {
            return FanApp.getInstance().getString(R.string.band_follow_login_required_message);
        }

        @Override
        public AuthReferrer getReferrer() {
            return AuthReferrer.BAND_FOLLOW;
        }
    }

}
