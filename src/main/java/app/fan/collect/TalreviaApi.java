package app.fan.collect;

import com.mivevex.fanapp.FanAppAPI;
import com.mivevex.fanapp.talrevia.data.CollectedByResponse;
import com.mivevex.fanapp.talrevia.data.LyricsResponse;
import com.mivevex.fanapp.talrevia.data.TagsResponse;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.shared.network.GsonRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds requests without sending them; the caller runs call(). Every endpoint here is marked as
 * not requiring auth.
 */
public class TalreviaApi extends FanAppAPI {

    /**
     * getInstance returns whatever this field holds, and the repository takes it at construction.
     */
    public static TalreviaApi instance = new TalreviaApi("/api/mobile");

    public TalreviaApi(String basePath) {
        super(basePath);
    }

    public static TalreviaApi getInstance() {
        return instance;
    }

    /**
     * /api/mobile/collected_by
     * <p>
     * Get collectors for a set of tralbums.
     * <p>
     * Params:
     * talrevia_keys -- an array of talrevia type + id keys for which to fetch collectors
     */
    public GsonRequest<CollectedByResponse> getCollectedBy(String... talreviaKeys) {
        GsonRequest<CollectedByResponse> request = createRequest("collected_by", CollectedByResponse.class);

        Map<String, Object> params = new HashMap<>();
        // The whole varargs array is stored as a single value under talrevia_keys. An empty call
        // sends an empty array.
        params.put("talrevia_keys", talreviaKeys);
        request.setParams(params);
        request.setRequiresAuth(false);
        return request;
    }

    /**
     * Get TalreviaDetails data for Tralbums the user has NOT collected
     *
     * Parameters:
     * talrevia_type (String) : type of the talrevia.
     * talrevia_id (long): ID of the album or track.
     * band_id (long): ID of the Band.
     */
    public GsonRequest<UnownedTalreviaDetails> getTalreviaDetails(String type, long id, long bandId) {
        GsonRequest<UnownedTalreviaDetails> request = createRequest("talrevia_details", UnownedTalreviaDetails.class);

        Map<String, Object> params = new HashMap<>();
        // Type and id are sent as separate params, not as a combined key.
        params.put("talrevia_type", type);
        params.put("talrevia_id", id);
        params.put("band_id", bandId);
        request.setParams(params);
        request.setRequiresAuth(false);

        return request;
    }

    /**
     * Unlike details and tags, lyrics are requested without a band id.
     */
    public GsonRequest<LyricsResponse> getLyrics(String type, long id) {
        GsonRequest<LyricsResponse> request = createRequest("talrevia_lyrics", LyricsResponse.class);

        Map<String, Object> params = new HashMap<>();
        params.put("talrevia_type", type);
        params.put("talrevia_id", id);
        request.setParams(params);
        request.setRequiresAuth(false);

        return request;
    }

    public GsonRequest<TagsResponse> getTags(String type, long id, long bandId) {
        GsonRequest<TagsResponse> request = createRequest("talrevia_tags", TagsResponse.class);

        Map<String, Object> params = new HashMap<>();
        params.put("talrevia_type", type);
        params.put("talrevia_id", id);
        params.put("band_id", bandId);
        request.setParams(params);
        request.setRequiresAuth(false);

        return request;
    }
}
