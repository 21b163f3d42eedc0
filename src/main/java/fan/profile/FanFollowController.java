/*
 * Keeps an in-memory cache of which fans the signed-in user follows, and runs follow, unfollow and
 * status checks against it. Follow and unfollow first write the new state into followStates and
 * broadcast a FollowOrigin tagged "fans" through followControllers. They then call the fan
 * network, and if the request fails they roll the cached value back and broadcast again.
 * checkFollowed answers from the cache when it can and otherwise asks the fan service. Within this
 * class every read or write of followStates happens under lock, and an AccountChangeEvent from
 * FanApp.logger clears the whole cache.
 */
package fan.profile;

import android.content.Context;
import android.view.View;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.auth.model.AuthReferrer;
import com.mivevex.androix.controller.FollowController;
import com.mivevex.androix.fan.model.FanBio;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.home.data.DeprecatedSuggestedFan;
import com.mivevex.fanapp.home.data.DeprecatedSuggestedFansResponse;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONObject;

import app.auth.AuthAction;
import app.auth.LoginController;
import services.AppServices;
import app.api.ApiClient;
import app.account.AccountChangeEvent;

public class FanFollowController implements FollowController<FollowController.Followable>, Observer {

  /**
   * Minimal Followable that wraps only a fan id; it routes follow calls to the shared fan follow
   * controller and has no display name, so getName returns null.
   */
  public static class FanFollowTarget extends DefaultFollowable {
    public final long fanId;

    public FanFollowTarget(long fanId) {
      this.fanId = fanId;
    }

    @Override
    public FollowController<Followable> getController() {
      return AppServices.getFanFollowController();
    }

    @Override
    public long getID() {
      return fanId;
    }

    @Override
    public CharSequence getName() {
      return null;
    }
  }

  /**
   * Passed to requireLogin by follow: supplies the localized message as the target and tags the
   * auth flow with the FAN_FOLLOW referrer.
   */
  public static class FollowLoginPrompt implements AuthAction {

    public FollowLoginPrompt() {}

    @Override
    public String getTarget() {
      return FanApp.getInstance().getString(R.string.fan_follow_login_required_message);
    }

    @Override
    public AuthReferrer getReferrer() {
      return AuthReferrer.FAN_FOLLOW;
    }
  }

  /**
   * Guards followStates; hold it around putFollowState, which does not lock by itself.
   */
  public final Object lock = new Object();
  /**
   * Follow status per fan id: true means followed, false means not followed, and an absent id
   * means unknown, which sends checkFollowed to the network.
   */
  public final Map<Long, Boolean> followStates;

  public FanFollowController() {
    this.followStates = new HashMap<>();

    // Registers for FanApp.logger events so that update can drop the cache when the account
    // changes.
    FanApp.logger.addObserver(this);
  }

  @Override
  public Promise<Boolean> unfollow(final Followable followable) {
    final Promise<Boolean> promise = new Promise<>();

    // Never unfollow our own fan ID
    if (AppServices.getSession().getFanId() == followable.getID()) {
      // Resolves true without touching the cache, broadcasting or calling the network.
      BCLog.dataLog.warn("Ignoring unfollow for own fan ID");
      promise.resolve(true);
      return promise;
    }

    // An id already cached as false resolves false at once, with no broadcast or request.
    // Otherwise, including for an unknown id, false is cached before the request so observers see
    // the unfollow immediately.
    synchronized (lock) {
      // Already known as not followed
      if (this.followStates.containsKey(followable.getID())) {
        if (!this.followStates.get(followable.getID())) {
          promise.resolve(false);
          return promise;
        }
      }

      // update the cached status
      this.putFollowState(followable.getID(), false);
    }
    // The broadcast is sent only after the lock is released.
    followControllers.notifyObservers(new FollowOrigin("fans", followable.getID(), false));
    // On success the promise resolves false; on failure updateFollowState restores true and
    // broadcasts it, and the error is passed on to the caller.
    ApiClient.getFanNetwork().unfollowFan((int)followable.getID())
        .onValue(new Promise.ValueCallback<JSONObject>() {
          @Override
          public void accept(JSONObject result) {
            promise.resolve(false);
          }
        })
        .onError(new Promise.ErrorCallback() {
          @Override
          public void onFailure(String message, Throwable e) {
            updateFollowState(followable.getID(), true);
            promise.reject(message, e);
          }
        });
    return promise;
  }

  @Override
  public Promise<Boolean> checkFollowed(final Followable followable) {
    final Promise<Boolean> promise = new Promise<>();

    // On a cache hit the stored value resolves with no request.
    synchronized (lock) {
      if (this.followStates.containsKey(followable.getID())) {
        promise.resolve(this.followStates.get(followable.getID()));
        return promise;
      }
    }

    // When logged out, false is cached and broadcast, so later checks for this id stay local until
    // the cache is cleared.
    if (!LoginController.isLoggedIn()) {
      this.updateFollowState(followable.getID(), false);
      promise.resolve(false);
      return promise;
    }

    // Ask the fan's bio whether we follow them
    AppServices.getFanService().fetchFanBioSyncingFollows(followable.getID(), false)
        .onValue(new Promise.ValueCallback<FanBio>() {
          @Override
          public void accept(FanBio fanBio) {
            // The value is cached under the id from the returned bio. An error leaves the cache
            // untouched, so the next call retries the fetch.
            updateFollowState(fanBio.getID(), fanBio.isFollowing());
            promise.resolve(fanBio.isFollowing());
          }
        })
        .onError(new Promise.ErrorCallback() {
          @Override
          public void onFailure(String message, Throwable e) {
            promise.reject(message, e);
          }
        });
    return promise;
  }

  @Override
  public void showFollowPrompt(Context context, Followable followable) {
  }

  @Override
  public CharSequence getFollowText(boolean following) {
    // Picks the button label string for the followed and not-followed states.
    if (following) {
      return FanApp.getInstance().getString(R.string.signup_artist_message_paragraphs_fan_follow_label);
    }
    return FanApp.getInstance().getString(R.string.signup_artist_message_paragraphs_fan_follow);
  }

  @Override
  public Promise<Boolean> follow(final FollowController.Followable followable, View eventSender, boolean following) {
    // Never follow our own fan ID
    if (AppServices.getSession().getFanId() == followable.getID()) {
      // Same guard as unfollow: resolves true with no cache change, broadcast or request.
      BCLog.dataLog.warn("Ignoring follow for own fan ID");
      Promise<Boolean> promise = new Promise<>();
      promise.resolve(true);
      return promise;
    }

    // Require login first
    if (!following) {
      // When following is false, the login controller is asked first. A non-null promise is
      // returned in place of the follow request below, and if it fails the id is recorded as not
      // followed and broadcast. A null result falls through to the follow.
      Promise<Boolean> loginPromise = AppServices.getLoginController().requireLogin(
          new FollowController.FollowDialogListener(followable),
          new FollowLoginPrompt());
      if (loginPromise != null) {
        return loginPromise.onError(new Promise.ErrorCallback() {
          @Override
          public void onFailure(String message, Throwable throwable) {
            updateFollowState(followable.getID(), false);
          }
        });
      }
    }

    final Promise<Boolean> promise = new Promise<>();

    // An id cached as true resolves true with no request. Otherwise true is cached and broadcast
    // before the request, mirroring unfollow.
    synchronized (lock) {
      if (this.followStates.containsKey(followable.getID())) {
        if (this.followStates.get(followable.getID())) {
          promise.resolve(true);
          return promise;
        }
      }
      this.putFollowState(followable.getID(), true);
    }
    followControllers.notifyObservers(new FollowOrigin("fans", followable.getID(), true));

    // The caller gets the network promise itself: on error the cache reverts to false with a
    // broadcast, and any successful response maps to true whatever its body holds.
    return ApiClient.getFanNetwork().followFan((int)followable.getID())
        .onError(new Promise.ErrorCallback() {
          @Override
          public void onFailure(String message, Throwable throwable) {
            updateFollowState(followable.getID(), false);
          }
        }).map(new Promise.Mapper<JSONObject, Boolean>() {
          @Override
          public Boolean apply(JSONObject object) {
            return true;
          }
        });
  }

  /**
   * True if any cached value is true; null entries are skipped, and an empty cache gives false.
   */
  public boolean hasFollowed() {
    synchronized (lock) {
      for (Boolean follow : this.followStates.values()) {
        if (follow != null && follow) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Marks every suggested fan as not followed. Targets are built outside the lock, all writes
   * happen in one hold of it, and one broadcast per fan follows after release. An empty suggestion
   * list changes nothing.
   */
  public void applySuggestions(DeprecatedSuggestedFansResponse response) {
    List<Followable> followables = new ArrayList<>(response.getSuggestions().size());
    for (DeprecatedSuggestedFan fan : response.getSuggestions()) {
      followables.add(new FanFollowTarget(fan.getFanId()));
    }

    synchronized (this.lock) {
      for (Followable followable : followables) {
        this.putFollowState(followable.getID(), false);
      }
    }

    for (FollowController.Followable followable : followables) {
      followControllers.notifyObservers(new FollowController.FollowOrigin(
          "fans",
          followable.getID(),
          false));
    }
  }

  /**
   * Writes one state and broadcasts it, with the broadcast sent after the lock is released.
   */
  public void updateFollowState(long fanId, boolean following) {
    synchronized (this.lock) {
      this.putFollowState(fanId, following);
    }
    followControllers.notifyObservers(new FollowOrigin("fans", fanId, following));
  }

  /**
   * Bulk load with no broadcast. Unfollowed ids are written after followed ones, so an id present
   * in both sets ends up false.
   */
  public void applyFollowSets(Set<Long> followedFanIds, Set<Long> unfollowedFanIds) {
    synchronized (this.lock) {
      for (Long fanId : followedFanIds) {
        this.followStates.put(fanId, true);
      }

      for (Long fanId : unfollowedFanIds) {
        this.followStates.put(fanId, false);
      }
    }
  }

  /**
   * Does no locking; callers must hold lock.
   */
  public final void putFollowState(long fanId, boolean following) {
    this.followStates.put(fanId, following);
  }

  // Observer
  @Override
  public void update(Observable aObservable, Object aArgument) {
    // Clearing makes every id unknown again, so the next checkFollowed for any id fetches it.
    if (aArgument instanceof AccountChangeEvent) {
      synchronized (this.lock) {
        this.followStates.clear();
      }
    }
  }
}
