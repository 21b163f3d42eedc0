/*
 * Holds the latest server flags in a ServerInfoMap and fetches fresh ones from the API unless the
 * stored generated timestamp is under a minute old. The constructor empties the map before calling
 * refresh, so its first fetch always goes out. When the response arrives, the callback updates the
 * image site root and the album and track counts where present. It then replaces the map with
 * server_flags, or empties it when that field is null.
 */
package app.model;

import app.api.ApiClient;
import services.AppServices;
import app.util.ServerInfoMap;

import com.mivevex.androix.imager.Imager;
import com.mivevex.androix.util.Promise;
import com.mivevex.shared.util.BCLog;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * A place to keep the server parameters relevant to the site
 */
public class ServerInfo2 {

  public ServerInfoMap serverInfo;

  public ServerInfo2() {
    resetServerInfo();
    refresh();
  }

  public static void replaceWith(ServerInfo2 parent, JSONObject json) {
    parent.replaceAll(json);
  }

  public static void clearAndReset(ServerInfo2 parent) {
    parent.resetServerInfo();
  }

  public final void resetServerInfo() {
    serverInfo = new ServerInfoMap();
  }

  /**
   * Any exception from the map is turned into null instead of reaching the caller.
   */
  public Integer getInt(String key) {
    try {
      return serverInfo.getInteger(key);
    } catch (Exception e) {
      return null;
    }
  }

  public String getString(String key) {
    try {
      return serverInfo.getString(key);
    } catch (Exception e) {
      return null;
    }
  }

  public boolean hasKey(String key) {
    // A key stored with a null value counts as absent.
    return serverInfo.containsKey(key) && serverInfo.get(key) != null;
  }

  public final void replaceAll(JSONObject json) {
    // Starting from a fresh map drops any keys that the new JSON no longer contains.
    resetServerInfo();
    Iterator<String> jsonIter = json.keys();
    while (jsonIter.hasNext()) {
      String jkey = jsonIter.next();
      // opt returns JSON nulls as the JSONObject.NULL marker, so such keys are stored as non-null
      // and pass hasKey.
      serverInfo.put(jkey, json.opt(jkey));
    }
  }

  public void refresh() {
    // For example, generated = 1000 with the clock at 1050 seconds gives 1000 > 990, so no fetch
    // happens; at 1061 seconds the check 1000 > 1001 fails and a fetch starts.
    if (hasKey("generated") && getInt("generated") > System.currentTimeMillis()/1000 - 60) {
      BCLog.dataLog.debug("Not refreshing because current server info was generated < 60 seconds ago.");
    } else {
      BCLog.dataLog.debug("Refreshing because current server info is stale or nonexistent.");
      ApiClient.getRequestQueue()
          .getServerInfo()
          .onValue(new Promise.ValueCallback<JSONObject>() {
            @Override public void accept(JSONObject json) {
              if (!json.isNull("image_siteroot")) {
                String siteroot = json.optString("image_siteroot");
                Imager.setSiteRoot(siteroot);
              }
              if (!json.isNull("bc_stats")) {
                JSONObject stats = json.optJSONObject("bc_stats");
                AppServices.getStats().setAlbumCount(stats.optLong("album_count"));
                AppServices.getStats().setTrackCount(stats.optLong("track_count"));
              }
              if (!json.isNull("server_flags")) {
                JSONObject serverFlags = json.optJSONObject("server_flags");
                // The helpers receive the outer instance explicitly, because this inside the
                // callback refers to the anonymous class.
                replaceWith(ServerInfo2.this, serverFlags);
              } else {
                clearAndReset(ServerInfo2.this);
              }
            }
          });
    }
  }

}
