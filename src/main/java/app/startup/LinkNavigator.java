package app.startup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mivevex.androix.FanApp;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.fanapp.push.data.NotificationMessageData;
import com.mivevex.shared.network.API;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;

/**
 * Opens the screen an incoming intent points at: a web link of the store (a search, or an item or
 * playlist of the fan's own collection, found by its page URL) or a tapped push notification (a
 * message). Each method returns whether it took the intent.
 */
public final class LinkNavigator {
    public static final BCLog LOG = BCLog.uiLog;

    /**
     * The push payload a notification's tap intent carries over from the message data.
     */
    public static final String EXTRA_MESSAGE_DATA = "message_data";

    public static boolean handleUri(Activity activity, Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }
        Uri uri = intent.getData();
        if (uri == null || uri.getHost() == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            return false;
        }

        if (isStoreHost(uri.getHost()) && "/search".equals(uri.getPath())) {
            String query = uri.getQueryParameter("q");
            if (!TextUtils.isEmpty(query)) {
                FanApp.getInstance().openSearchResults(null, query);
                return true;
            }
        }

        String link = normalize(uri.toString());
        ModelController model = ModelController.getInstance();
        for (CollectionItem item : model.getSortedCollectionItems(model.getCollectionSort())) {
            if (link.equals(normalize(item.getShareURL()))) {
                FanApp.getInstance().newTalreviaBuilder(item.getTalreviaType(), item.getTalreviaID()).launch();
                return true;
            }
        }
        for (String key : model.getDefaultSortedPlaylistKeys()) {
            Playlist playlist = model.getPlaylistByKey(key, false);
            if (playlist != null && link.equals(normalize(playlist.getURL()))) {
                FanApp.getInstance().openOwnedPlaylist(key);
                return true;
            }
        }
        LOG.debug("LinkNavigator: no screen for", uri);
        return false;
    }

    public static boolean handleNotification(Activity activity, Intent intent) {
        String json = intent == null ? null : intent.getStringExtra(EXTRA_MESSAGE_DATA);
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        // Taken off the intent, so a recreated activity doesn't open the message again.
        intent.removeExtra(EXTRA_MESSAGE_DATA);
        NotificationMessageData data;
        try {
            data = BCGson.getCustomGson().fromJson(json, NotificationMessageData.class);
        } catch (RuntimeException e) {
            LOG.warn(e, "LinkNavigator: unreadable notification data", json);
            return false;
        }
        if (data == null || data.getMessageToken() == null || data.getMessageClass() == null) {
            return false;
        }
        FanApp.getInstance().showMessage(data.getMessageToken().toString(), data.getMessageClass(), data.getBandId());
        return true;
    }

    /**
     * The store's own host, or a subdomain of it (band pages).
     */
    public static boolean isStoreHost(String host) {
        String storeHost = API.getInstance().getHost();
        // The configured host can carry a port; links never do.
        int port = storeHost.indexOf(':');
        if (port >= 0) {
            storeHost = storeHost.substring(0, port);
        }
        host = host.toLowerCase();
        storeHost = storeHost.toLowerCase();
        return host.equals(storeHost) || host.endsWith("." + storeHost);
    }

    /**
     * Host and path only, so http/https, a query or a trailing slash don't stop a match. Empty for
     * no URL.
     */
    public static String normalize(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        Uri uri = Uri.parse(url.contains("://") ? url : "https://" + url);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        String path = uri.getPath() == null ? "" : uri.getPath();
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return host + path;
    }
}
