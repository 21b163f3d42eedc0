/*
 * A lazily created singleton carries these calls, and all of them share one static RequestQueue.
 * JSON calls go through requestQueue.postJson and hand back a Promise. The others build a
 * GsonRequest for a path under MOBILE, attach their parameters as query params (addParams) or as a
 * body (setBody), and leave running it to the caller; cancelSubscription is the one that runs its
 * own request. Band calls are delegated to a BandService that is created on first use, and every
 * parameter map passes through params() so it also carries the queue's common params.
 */
package app.api;

import com.mivevex.androix.band.model.BandFull;
import com.mivevex.androix.model.YumResponse;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.FanAppAPI;
import com.mivevex.fanapp.discover.data.DiscoverCustomizationsResponse;
import com.mivevex.fanapp.fan.data.FanBio;
import com.mivevex.fanapp.fan.data.FanFollowers;
import com.mivevex.fanapp.fan.data.SuggestedFansResponse;
import com.mivevex.fanapp.messaging.data.DeprecatedDeleteCommentResponse;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageCommentsResponse;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageDetailsResponse;
import com.mivevex.fanapp.messaging.data.DeprecatedMessagesResponse;
import com.mivevex.fanapp.messaging.data.DeprecatedPostCommentResponse;
import com.mivevex.fanapp.radio.data.RadioEpisodeDetails;
import com.mivevex.fanapp.radio.data.RadioEpisodeList;
import com.mivevex.fanapp.settings.data.EmailOptsResponse;
import com.mivevex.fanapp.user.data.CancelSubscriptionResponse;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.data.EmptyResponse;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.NamedObservable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import app.account.AccountChangeEvent;
import app.connectivity.GsonRequestRunner;
import app.connectivity.RequestQueue;
import fan.cache.FanRepository;
import fan.cache.NetworkFanRepository;
import network.band.BandService;
import network.band.BandServiceImpl;

/**
 * The mobile API calls of the fan app that have no API group of their own. Calls answering
 * JSON resolve promises; the others return requests for the caller to run.
 */
public class ApiClient implements Observer {
    /**
     * Endpoint prefix for the mobile calls, with the name appended: for example MOBILE +
     * "merch_details". The place, tag and discover calls post to full paths of their own instead.
     */
    private static final String MOBILE = "/api/mobile/" + FanAppAPI.DEFAULT_API_VERSION + "/";

    /**
     * Created on the first getInstance call. Both static synchronized methods take the class lock,
     * so concurrent first calls still produce one instance.
     */
    private static ApiClient instance;
    /**
     * Created when the class loads, so getRequestQueue works before initialize.
     * UserApi.checkEmailVerified also posts through this same queue.
     */
    private static final RequestQueue requestQueue = new RequestQueue();
    /**
     * Created on the first getFanNetwork call, under the class lock.
     */
    private static FanRepository fanNetwork;

    /**
     * Created on the first bands() call, under this instance's lock.
     */
    private BandService bands;

    /**
     * Sets up the client; it drops the session's HTTP cache when the app reports an account
     * change.
     */
    public static synchronized void initialize(NamedObservable appEvents) {
        // Going through getInstance means initialize also creates the singleton if it does not
        // exist yet.
        appEvents.addObserver(getInstance());
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public static synchronized FanRepository getFanNetwork() {
        if (fanNetwork == null) {
            fanNetwork = new NetworkFanRepository();
        }
        return fanNetwork;
    }

    @Override
    public void update(Observable observable, Object event) {
        // LoggedInEvent extends AccountChangeEvent, so a login also clears the session
        // configuration. Events of any other type are ignored.
        if (event instanceof AccountChangeEvent) {
            Platform.getConfiguration().clearSession();
        }
    }

    private synchronized BandService bands() {
        if (bands == null) {
            bands = new BandServiceImpl();
        }
        return bands;
    }

    /**
     * Joins the name onto MOBILE and hands auth to the queue unchanged.
     */
    private static <T> GsonRequest<T> mobileRequest(Class<T> responseClass, String name, boolean auth) {
        return requestQueue.newGsonRequest(responseClass, MOBILE + name, auth);
    }

    /**
     * Arguments alternate key, value. Each key must be a String or the cast throws, and an odd
     * count throws an ArrayIndexOutOfBoundsException at the last key. For example,
     * params("band_id", 7L) gives {band_id=7} plus whatever addCommonParams puts in. Null values
     * are stored as null, since HashMap accepts them.
     */
    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        requestQueue.addCommonParams(params);
        return params;
    }

    // band and item pages

    public Promise<BandFull> fetchBand(long bandId) {
        return bands().fetchBandDetails(bandId);
    }

    public Promise<JSONObject> followBand(long bandId) {
        return bands().follow(bandId);
    }

    public Promise<JSONObject> unfollowBand(long bandId) {
        return bands().unfollow(bandId);
    }

    /**
     * Answers {"merch": [package, ...]} for the given package ids.
     */
    public Promise<JSONObject> fetchMerch(long bandId, long[] talreviaIds) {
        // The package ids go in as a single long[] value under "talrevia_ids", and the call does
        // not ask for auth.
        return requestQueue.postJson(MOBILE + "merch_details", false, params("band_id", bandId, "talrevia_ids", talreviaIds));
    }

    public Promise<JSONObject> getTalreviaDetails(long bandId, String type, long itemId) {
        return requestQueue.postJson(MOBILE + "talrevia_details", false,
                params("band_id", bandId, "talrevia_type", type, "talrevia_id", itemId));
    }

    // fans

    public GsonRequest<FanBio> getFanBio(long fanId) {
        // The login state is read at build time, so a request built before a login keeps the
        // anonymous endpoint.
        boolean loggedIn = Login.getInstance().isLoggedIn();
        // A signed-in caller gets "fan_bio_by_fan" with auth. Anyone else gets "fan_bio" without
        // auth.
        GsonRequest<FanBio> request = mobileRequest(FanBio.class, loggedIn ? "fan_bio_by_fan" : "fan_bio", loggedIn);
        request.addParams(params("fan_id", fanId));
        return request;
    }

    public GsonRequest<FanFollowers> getFanFollowers(long fanId) {
        GsonRequest<FanFollowers> request = mobileRequest(FanFollowers.class, "fan_followers", false);
        request.addParams(params("fan_id", fanId));
        return request;
    }

    public GsonRequest<SuggestedFansResponse> getSuggestedFansResponse() {
        GsonRequest<SuggestedFansResponse> request = mobileRequest(SuggestedFansResponse.class, "suggested_fans", true);
        // Even with no arguments, this still attaches the common params.
        request.addParams(params());
        return request;
    }

    public Promise<JSONObject> dismissSuggestedFan(long fanId) {
        return requestQueue.postJson(MOBILE + "dismiss_suggested_fan", true, params("fan_id", fanId));
    }

    // account settings

    public GsonRequest<EmailOptsResponse> getEmailOpts() {
        // No params map is attached here, so unlike the other calls this one adds no common
        // params.
        return mobileRequest(EmailOptsResponse.class, "email_opts", true);
    }

    /**
     * Turns the given email options (type to enabled) on or off.
     */
    public GsonRequest<EmptyResponse> setEmailOpts(Map<String, Boolean> opts) {
        GsonRequest<EmptyResponse> request = mobileRequest(EmptyResponse.class, "set_email_opts", true);
        // The whole opts map is nested as a single value under "opts"; it is not spread into the
        // body.
        request.setBody(params("opts", opts));
        return request;
    }

    public Promise<JSONObject> addEmail(String email) {
        return requestQueue.postJson(MOBILE + "add_email", true, params("email", email));
    }

    public Promise<Void> cancelSubscription(long subscriptionId) {
        GsonRequest<CancelSubscriptionResponse> request = mobileRequest(CancelSubscriptionResponse.class, "cancel_subscription", true);
        request.setBody(params("subscription_id", subscriptionId));
        // The mapper drops the response and resolves with null, so callers learn only that the
        // call completed.
        return GsonRequestRunner.execute(request).map(new Promise.Mapper<CancelSubscriptionResponse, Void>() {
            @Override
            public Void apply(CancelSubscriptionResponse response) {
                return null;
            }
        });
    }

    /**
     * Redeems a download code; the item joins the fan's collection.
     */
    public Promise<YumResponse> redeem(String code) {
        // Each JSON answer is wrapped in a new YumResponse.
        return requestQueue.postJson(MOBILE + "redeem_code", true, params("code", code)).map(new Promise.Mapper<JSONObject, YumResponse>() {
            @Override
            public YumResponse apply(JSONObject json) {
                return new YumResponse(json);
            }
        });
    }

    // places and tags

    /**
     * Answers {"results": [{id, name, fullname}, ...]}; with geocoderFallback a query no place
     * name matches goes to a geocoder.
     */
    public Promise<JSONObject> searchPlaces(String query, boolean geocoderFallback) {
        return requestQueue.postJson("/api/location/1/geoname_search", false,
                params("q", query, "geocoder_fallback", geocoderFallback));
    }

    /**
     * The full name of the place at "lat, lng".
     */
    public Promise<String> reverseGeocode(String latLng) {
        // The geocoder fallback is always on here. The argument is sent as "q" exactly as passed,
        // e.g. "52.5, 13.4".
        return requestQueue.postJson("/api/location/1/geoname_lookup", false, params("q", latLng, "geocoder_fallback", true))
                .map(new Promise.Mapper<JSONObject, String>() {
                    @Override
                    public String apply(JSONObject json) {
                        // A missing "result" key gives null through optString's fallback, which
                        // the next step turns into a failure by throwing inside the mapper.
                        String result = json.optString("result", null);
                        if (result == null) {
                            throw new IllegalStateException("no place at " + latLng);
                        }
                        return result;
                    }
                });
    }

    /**
     * Answers {"matches": [{display_tag_id, norm_name, display_name}, ...]}.
     */
    public Promise<JSONObject> searchTags(String prefix) {
        return requestQueue.postJson("/api/nusearch/2/tag_autocomplete", false, params("q", prefix));
    }

    // discover

    /**
     * One page (from 0) of discover results for a spec's args; answers {"items": [...],
     * "timestamp", "spec_id"}.
     */
    public Promise<JSONObject> discover(Map<String, String> args, int page) {
        // "p" and the common params are put in first, so putAll lets args replace either of them
        // when a key matches. For example, page 2 with {"g":"rock"} gives {p=2, g=rock} plus the
        // common params.
        Map<String, Object> params = params("p", page);
        params.putAll(args);
        return requestQueue.postJson("/api/discover/3/get_web", false, params);
    }

    /**
     * Stores the fan's custom discover genres and locations; answers the stored ones.
     */
    public GsonRequest<DiscoverCustomizationsResponse> saveDiscoverCustomizations(JSONArray genres, JSONArray locations) {
        GsonRequest<DiscoverCustomizationsResponse> request = mobileRequest(DiscoverCustomizationsResponse.class, "discover_customizations", true);
        // Both arrays are sent as JSON text strings, not as nested structures.
        request.setBody(params("genres", genres.toString(), "locations", locations.toString()));
        return request;
    }

    // radio

    /**
     * A page of radio episodes, newest first; olderThan (an episode date in seconds) asks for the
     * ones before it, null for the newest.
     */
    public GsonRequest<RadioEpisodeList> radioEpisodes(String olderThan) {
        GsonRequest<RadioEpisodeList> request = mobileRequest(RadioEpisodeList.class, "radio_episodes", false);
        // A null olderThan is stored as a null "older_than" value, which asks for the newest page.
        request.addParams(params("older_than", olderThan));
        return request;
    }

    public GsonRequest<RadioEpisodeDetails> radioEpisodeDetails(long showId) {
        GsonRequest<RadioEpisodeDetails> request = mobileRequest(RadioEpisodeDetails.class, "radio_episode_details", false);
        request.addParams(params("show_id", showId));
        return request;
    }

    // messages and comments

    /**
     * Comments of a message older than commentToken (the newest when null).
     */
    public GsonRequest<DeprecatedMessageCommentsResponse> fetchComments(MessageToken messageToken, CommentToken commentToken) {
        GsonRequest<DeprecatedMessageCommentsResponse> request = mobileRequest(DeprecatedMessageCommentsResponse.class, "message_comments", false);
        // When commentToken is null, "older_than" is null. messageToken must not be null, because
        // toString is called on it.
        request.addParams(params("message_token", messageToken.toString(), "older_than", commentToken == null ? null : commentToken.toString()));
        return request;
    }

    /**
     * Comments of a message newer than commentToken.
     */
    public GsonRequest<DeprecatedMessageCommentsResponse> refreshComments(MessageToken messageToken, CommentToken commentToken) {
        GsonRequest<DeprecatedMessageCommentsResponse> request = mobileRequest(DeprecatedMessageCommentsResponse.class, "message_comments", false);
        // Mirrors fetchComments but with "newer_than". A null commentToken sends null here too.
        request.addParams(params("message_token", messageToken.toString(), "newer_than", commentToken == null ? null : commentToken.toString()));
        return request;
    }

    public GsonRequest<DeprecatedPostCommentResponse> postComment(MessageToken messageToken, String body) {
        GsonRequest<DeprecatedPostCommentResponse> request = mobileRequest(DeprecatedPostCommentResponse.class, "post_comment", true);
        request.setBody(params("message_token", messageToken.toString(), "body", body));
        return request;
    }

    public GsonRequest<EmptyResponse> hideComment(MessageToken messageToken, CommentToken commentToken) {
        GsonRequest<EmptyResponse> request = mobileRequest(EmptyResponse.class, "hide_comment", true);
        request.setBody(params("message_token", messageToken.toString(), "comment_token", commentToken.toString()));
        // Both tokens must be non-null, because toString is called on each.
        return request;
    }

    public GsonRequest<DeprecatedDeleteCommentResponse> deleteComment(CommentToken commentToken) {
        GsonRequest<DeprecatedDeleteCommentResponse> request = mobileRequest(DeprecatedDeleteCommentResponse.class, "delete_comment", true);
        request.setBody(params("comment_token", commentToken.toString()));
        return request;
    }

    /**
     * A fan's messages; token, when given, asks only for what changed since it.
     */
    public GsonRequest<DeprecatedMessagesResponse> fetchMessages(long fanId, MessageToken token) {
        GsonRequest<DeprecatedMessagesResponse> request = mobileRequest(DeprecatedMessagesResponse.class, "messages", true);
        // When token is null, "not_modified_since" is null, which asks for all the fan's messages.
        request.addParams(params("fan_id", fanId, "not_modified_since", token == null ? null : token.toString()));
        return request;
    }

    public GsonRequest<DeprecatedMessageDetailsResponse> fetchMessageDetails(MessageToken token) {
        GsonRequest<DeprecatedMessageDetailsResponse> request = mobileRequest(DeprecatedMessageDetailsResponse.class, "message_details", false);
        request.addParams(params("message_token", token.toString()));
        return request;
    }

    public GsonRequest<EmptyResponse> deleteMessage(MessageToken messageToken) {
        GsonRequest<EmptyResponse> request = mobileRequest(EmptyResponse.class, "delete_message", true);
        request.setBody(params("message_token", messageToken.toString()));
        return request;
    }

    /**
     * Marks as read the tokens listed under "message_tokens" and "comment_tokens".
     */
    public GsonRequest<EmptyResponse> markRead(Map<String, Collection<String>> tokens) {
        GsonRequest<EmptyResponse> request = mobileRequest(EmptyResponse.class, "mark_read", true);
        // The token collections are added after the common params, so a key in tokens that matches
        // a common param replaces it.
        Map<String, Object> body = params();
        body.putAll(tokens);
        request.setBody(body);
        return request;
    }
}
