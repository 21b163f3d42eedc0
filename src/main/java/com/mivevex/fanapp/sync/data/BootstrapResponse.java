/*
 * Receives the bootstrap payload as Gson-filled fields covering banners, collection state,
 * notification options, fan info, feed, radio, search data and server info, with a getter for
 * each. Gson uses the private no-arg constructor, so the instance initializer still runs. banners
 * therefore starts as an empty list, while the other fields stay null when the payload omits them.
 * postProcess is required by PostProcessableResponse and does nothing here.
 */
package com.mivevex.fanapp.sync.data;

import com.mivevex.fanapp.feed.data.FeedResponse;
import com.mivevex.fanapp.push.data.NotificationOptsResponse;
import com.mivevex.fanapp.radio.data.RadioEpisodeDetails;
import com.mivevex.fanapp.settings.data.EmailOptsResponse;
import com.mivevex.fanapp.settings.data.PrecannedBanner;
import com.mivevex.fanapp.user.data.FanInfo;
import com.mivevex.shared.network.data.PostProcessableResponse;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

public class BootstrapResponse extends EmptyResponse implements PostProcessableResponse {

    private List<PrecannedBanner> banners;
    private CollectionHead collectionHead;
    private CollectionNewness collectionNewness;
    private List<NotificationOptsResponse.NotificationOpt> pushNotificationOpts;
    private List<EmailOptsResponse.EmailOpt> emailNotificationOpts;
    private FanInfo fanInfo;
    private FeedResponse feedContent;
    /**
     * The JSON key is "radio", which holds an object whose episode details sit under their own
     * key.
     */
    @SerializedName("radio")
    private RadioData radioData;
    private SearchDiscoverData searchDiscoverData;
    private ServerInfo serverInfo;

    {
        // Runs before any constructor body, so banners is non-null unless the payload replaces it.
        banners = new LinkedList<PrecannedBanner>();
    }

    private BootstrapResponse() {
    }

    public List<PrecannedBanner> getBanners() {
        return banners;
    }

    public CollectionHead getCollectionHead() {
        return collectionHead;
    }

    public CollectionNewness getCollectionNewness() {
        return collectionNewness;
    }

    public List<EmailOptsResponse.EmailOpt> getEmailNotificationOpts() {
        return emailNotificationOpts;
    }

    public FanInfo getFanInfo() {
        return fanInfo;
    }

    public FeedResponse getFeed() {
        return feedContent;
    }

    public List<NotificationOptsResponse.NotificationOpt> getPushNotificationOpts() {
        return pushNotificationOpts;
    }

    public RadioData getRadioData() {
        return radioData;
    }

    /**
     * Null-safe shortcut: it returns null when no radio section came back, and otherwise returns
     * the show it contains.
     */
    public RadioEpisodeDetails getRadioEpisodeDetails() {
        return radioData == null ? null : radioData.getShow();
    }

    public SearchDiscoverData getSearchDiscoverData() {
        return searchDiscoverData;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    /**
     * Nothing to adjust after deserialization.
     */
    @Override
    public void postProcess() {}
}
