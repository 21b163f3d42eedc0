/*
 * Keeps one details object, created empty in the constructor, and merges each incoming stats map
 * into it through absorb. It also holds the request queue obtained from ApiClient.
 */
package app.model;

import app.api.ApiClient;
import app.connectivity.RequestQueue;

import com.mivevex.fanapp.talrevia.data.CollectedByMap;
import com.mivevex.fanapp.talrevia.data.DeprecatedCollectedByDeets;
import com.mivevex.shared.util.BCLog;

public class CollectedByModel {

  public static BCLog LOG = BCLog.dataLog;

  public DeprecatedCollectedByDeets collectedBy;
  public RequestQueue repository;

  public CollectedByModel() {
    collectedBy = new DeprecatedCollectedByDeets();
    repository = ApiClient.getRequestQueue();
  }

  public void applyCollectedBy(CollectedByMap stats) {
    collectedBy.absorb(stats);
  }

}
