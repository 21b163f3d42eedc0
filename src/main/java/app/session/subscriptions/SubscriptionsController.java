package app.session.subscriptions;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.band.model.BandBasic;
import com.mivevex.androix.band.model.BandFull;
import com.mivevex.androix.band.model.BandServiceInfo;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.sync.data.BootstrapResponse;
import com.mivevex.fanapp.user.data.FanInfo;
import com.mivevex.fanapp.user.data.SubscriptionInfo;
import com.mivevex.shared.util.NamedObservable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.startup.BootstrapController;

import services.AppServices;
import app.api.ApiClient;

import app.account.AccountChangeEvent;
import app.account.LoggedInEvent;

public class SubscriptionsController implements Observer {
  public final Object subscriptionsLock = new Object();
  public List<SubscriptionInfo> subscriptions;
  public HashMap<Long, List<SubscriptionInfo>> subscriptionsByBandId;

  public final Object bandServiceLock = new Object();
  public BandServiceInfo bandServiceInfo;

  public Observable subscriptionsObservable = new NamedObservable("subscriptions controller");

  public SubscriptionsBootstrapCallback subscriptionsBootstrapCallback;
  public BandServiceBootstrapCallback bandServiceBootstrapCallback;

  public SubscriptionsController() {
    subscriptionsBootstrapCallback = new SubscriptionsBootstrapCallback(this);
    bandServiceBootstrapCallback = new BandServiceBootstrapCallback(this);

    loadFromCache();

    AppServices.getBootstrapController().addListener(subscriptionsBootstrapCallback);
    AppServices.getBootstrapController().addListener(bandServiceBootstrapCallback);
    AppServices.addSessionObserver(this);

    FanApp.logger.addObserver(this);
  }

  public Promise<Void> cancelSubscription(final SubscriptionInfo subscription) {
    final Promise<Void> promise = new Promise<Void>();
    ApiClient.getInstance().cancelSubscription(subscription.getId())
       .onValue(new Promise.ValueCallback<Void>() {
          @Override
          public void accept(Void value) {
            synchronized (subscriptionsLock) {
              subscription.setCancellationDate(subscription.getRenewalDate());
              JSONArray subscriptionsArray = new JSONArray();
              try {
                for (SubscriptionInfo info : subscriptions) {
                  subscriptionsArray.put(info.toJSON());
                }
                saveSubscriptions(subscriptionsArray);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
            promise.resolve(value);
          }
        }).onError(new Promise.ErrorCallback() {
          @Override
          public void onFailure(String errorMessage, Throwable error) {
            promise.reject(errorMessage, error);
          }
        });
    return promise;
  }

  public BandFull getBandInfo() {
    synchronized (bandServiceLock) {
      return getBandInfoLocked();
    }
  }

  public final BandFull getBandInfoLocked() {
    return bandServiceInfo == null ? null : bandServiceInfo.getBandInfo();
  }

  public BandServiceInfo getBandServiceInfo() {
    synchronized (bandServiceLock) {
      return getBandServiceInfoLocked();
    }
  }

  public final BandServiceInfo getBandServiceInfoLocked() {
    return bandServiceInfo;
  }

  public long[] getSubscribedBandIds() {
    List<Long> bandIds = new ArrayList<Long>(10);
    synchronized (subscriptionsLock) {
      bandIds.addAll(subscriptionsByBandId.keySet());
    }
    long[] longArray = new long[bandIds.size()];
    for (int i = 0; i < longArray.length; i++) {
      longArray[i] = bandIds.get(i);
    }
    return longArray;
  }

  public List<SubscriptionInfo> getSubscriptions2() {
    synchronized (subscriptionsLock) {
      if (subscriptions == null) {
        subscriptions = new ArrayList<SubscriptionInfo>();
        subscriptionsByBandId = new HashMap<Long, List<SubscriptionInfo>>();
      }
      return new ArrayList<SubscriptionInfo>(subscriptions);
    }
  }

  public boolean isSubscribedToBand(long bandId) {
    synchronized (subscriptionsLock) {
      if (subscriptions == null) {
        subscriptions = new ArrayList<SubscriptionInfo>();
        subscriptionsByBandId = new HashMap<Long, List<SubscriptionInfo>>();
      }
      return subscriptionsByBandId.containsKey(bandId) && !subscriptionsByBandId.get(bandId).isEmpty();
    }
  }

  public boolean hasAccessToBand(long bandId) {
    return true;
  }

  public boolean isCurrentBand(long bandId) {
    synchronized (bandServiceLock) {
      if (!hasBandService()) {
        return false;
      }
      BandBasic bandInfo = getBandInfoLocked();
      return bandInfo != null && bandInfo.getID() == bandId;
    }
  }

  public final boolean hasBandService() {
    return bandServiceInfo != null;
  }

  public final void loadBandService(JSONObject bandServiceJSON) {
    if (bandServiceJSON != null) {
      bandServiceInfo = BandServiceInfo.fromJSON(bandServiceJSON);
    } else {
      bandServiceInfo = null;
    }
  }

  public final void loadFromCache() {
    synchronized (subscriptionsLock) {
      loadSubscriptions(AppServices.getUserStore().getSubscriptionInfo());
    }
    synchronized (bandServiceLock) {
      loadBandService(AppServices.getUserStore().getBandServiceInfo());
    }
  }

  public final void loadSubscriptions(JSONArray subscriptionsArray) {
    if (subscriptionsArray == null) {
      subscriptions = new ArrayList<SubscriptionInfo>();
      subscriptionsByBandId = new HashMap<Long, List<SubscriptionInfo>>();
    } else {
      subscriptions = SubscriptionInfo.fromJSONArray(subscriptionsArray);

      subscriptionsByBandId = new HashMap<Long, List<SubscriptionInfo>>();
      for (SubscriptionInfo subscription : subscriptions) {
        for (SubscriptionInfo.Band band : subscription.getBands()) {
          if (!subscriptionsByBandId.containsKey(band.getId())) {
            subscriptionsByBandId.put(band.getId(), new ArrayList<SubscriptionInfo>());
          }
          subscriptionsByBandId.get(band.getId()).add(subscription);
        }
      }
    }
  }

  /*
   * Cache
   */
  public void saveBandService(JSONObject bandServiceJson) {
    synchronized (bandServiceLock) {
      AppServices.getUserStore().setBandServiceInfo(bandServiceJson);
      loadBandService(bandServiceJson);
    }
  }

  public void saveSubscriptions(JSONArray subscriptions) {
    synchronized (subscriptionsLock) {
      AppServices.getUserStore().setSubscriptionInfo(subscriptions);
      loadSubscriptions(subscriptions);
    }
  }

  /*
   * Bootstrap listeners that store subscriptions and band service info
   */
  public static class SubscriptionsBootstrapCallback implements BootstrapController.BootstrapListener {
    public final SubscriptionsController controller;

    public SubscriptionsBootstrapCallback(SubscriptionsController controller) {
      this.controller = controller;
    }

    @Override
    public Promise<Boolean> onBootstrap(BootstrapResponse response) {
      if (response != null && response.getFanInfo() != null) {
        List<SubscriptionInfo> responseSubscriptions = response.getFanInfo().getSubscriptions();
        if (responseSubscriptions != null) {
          try {
            controller.saveSubscriptions(SubscriptionInfo.toJSONArray(responseSubscriptions));
          } catch (JSONException e) {}
        }
      }

      return new Promise<Boolean>().resolve(true);
    }
  }

  public static class BandServiceBootstrapCallback implements BootstrapController.BootstrapListener {
    public final SubscriptionsController controller;

    public BandServiceBootstrapCallback(SubscriptionsController controller) {
      this.controller = controller;
    }

    @Override
    public Promise<Boolean> onBootstrap(BootstrapResponse response) {
      if (response != null) {
        FanInfo.BandService responseInfo = response.getFanInfo() != null ? response.getFanInfo().getBandService() : null;
        if (responseInfo != null) {
          try {
            controller.saveBandService(responseInfo.toJSON());
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }

      return new Promise<Boolean>().resolve(true);
    }
  }

  @Override
  public void update(Observable observable, Object data) {
    if (data instanceof AccountChangeEvent) {
      synchronized (subscriptionsLock) {
        subscriptions.clear();
        subscriptionsByBandId.clear();
      }

      synchronized (bandServiceLock) {
        bandServiceInfo = null;
      }
    }

    if (data instanceof LoggedInEvent) {
      loadFromCache();
    }

    if (data instanceof AccountChangeEvent) {
      AppServices.getAccount().subscriptionsObserver.addObserver(this);
    }

    if (data instanceof String) {
      subscriptionsObservable.notifyObservers(data.toString().toUpperCase(Locale.US));
    }

  }
}
