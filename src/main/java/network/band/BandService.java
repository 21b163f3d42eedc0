/*
 * Declares asynchronous band calls: following and unfollowing by band id, and fetching full band
 * details.
 */
package network.band;

import com.mivevex.androix.band.model.BandFull;
import com.mivevex.androix.util.Promise;

import org.json.JSONObject;

public interface BandService {
  Promise<JSONObject> follow(long bandId);
  Promise<JSONObject> unfollow(long bandId);
  Promise<BandFull> fetchBandDetails(long id);
}
