/*
 * Exposes the app's library to media browser clients such as Android Auto, answering root and
 * child queries with browsable tabs and playable items built from ModelController's collection,
 * downloads and playlists, and from cached radio episodes. onCreate wires everything up: it
 * registers the broadcast receivers, sets the shared session token, creates the caller validator
 * and starts a radio load. That load's result arrives through onEpisodesLoaded, and later list
 * changes arrive through update(); both refill radioItems via showRadioEpisodes. onGetRoot picks
 * one of two root ids, and onLoadChildren dispatches on the parent id string. When no fixed id
 * matches, it parses a talrevia id with MediaIds to list the tracks inside a container. The ids
 * that the builders write and the tab id strings that onLoadChildren compares against must stay in
 * step, or a tap leads to an empty list.
 */
package com.mivevex.androix.player;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.media.MediaBrowserServiceCompat;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.fanapp.collection.data.CollectionEntry;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.fanapp.playlist.data.PlaylistEntry;
import com.mivevex.fanapp.radio.data.RadioEpisode;
import com.mivevex.fanapp.radio.data.RadioEpisodeList;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.util.BCLog;

import radio.RadioController;

import validation.CallerValidator;

import addtoplaylist.PlaylistArtCache;

import app.stats.StatsController;

import services.AppServices;

import app.collection.CollectionKeys;

import sort.CollectionSort;
import sort.DownloadSort;
import sort.PlaylistSort;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * callerValidator stays null until onCreate runs, so onGetRoot depends on the service lifecycle
 * calling onCreate before any client connects.
 */
public class MediaBrowserService extends MediaBrowserServiceCompat implements Observer, RadioController.EpisodesListener {
    public static final BCLog log = BCLog.playerLog;
    /**
     * The same final list object is handed to results for the radio tab, so showRadioEpisodes
     * refills it in place rather than replacing it.
     */
    public final List<MediaItem> radioItems = new ArrayList<>();
    public boolean radioLoading;
    public CallerValidator callerValidator;
    /**
     * Only logs. Any status other than "media_connected", including a missing extra
     * (getStringExtra gives null and equals returns false), is logged as a disconnect.
     */
    public final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("media_connected".equals(intent.getStringExtra("media_connection_status"))) {
                logger().debug("Connected to Android Auto");
            } else {
                logger().debug("Disconnected from Android Auto");
            }
        }
    };
    /**
     * An "AutoRefresh" broadcast invalidates only the root id, so clients query onLoadChildren
     * again for the root and receive freshly built top-level tabs.
     */
    public final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MediaBrowserService.this.notifyChildrenChanged("com.mivevex.androix.MediaBrowserRoot");
        }
    };

    /**
     * Scans the system's running-service list for this class name and returns true at the first
     * match; it is static, so callers need no service instance and use the application context
     * from FanApp.
     */
    public static boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) FanApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every running service, so the list is not cut short before
        // this class could appear.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(MediaBrowserService.class.getName())) {
                logger().debug("isRunning: true");
                return true;
            }
        }

        logger().debug("isRunning: false");
        return false;
    }

    //region Info

    public static BCLog logger() {
        return log;
    }
    //endregion

    //region Tabs

    public final List<MediaItem> buildPlaylistTabs() {
        List<MediaItem> tabs = new ArrayList<>();
        tabs.add(buildTabItem(getString(R.string.android_auto_option_az), 0, "com.mivevex.androix.TabPlaylistsAZ"));
        tabs.add(buildTabItem(getString(R.string.android_auto_option_latest), 0, "com.mivevex.androix.TabPlaylistsLatest"));
        tabs.add(buildTabItem(getString(R.string.android_auto_option_most_played), 0, "com.mivevex.androix.TabPlaylistsMostPlayed"));
        tabs.add(buildTabItem(getString(R.string.android_auto_option_recently_played), 0, "com.mivevex.androix.TabPlaylistsRecentlyPlayed"));
        return tabs;
    }

    public final MediaItem buildPlaylistsTab() {
        return buildTabItem(getString(R.string.android_auto_tab_playlists), R.drawable.cassette, "com.mivevex.androix.TabPlaylists");
    }

    public final MediaItem buildRadioTab() {
        return buildTabItem(getString(R.string.android_auto_tab_radio), R.drawable.ic_and_radio_white_80_dp, "com.mivevex.androix.TabRadio");
    }

    /**
     * Walks the collection keys in the order the given sort yields and builds one item per entry.
     * The media id is "talrevia_" plus the type letter plus the id, so type "a" with id 123 gives
     * "talrevia_a123", which parseTalrevia reads back as ("a", 123). The extras carry the
     * analytics event name for the tap.
     */
    public final List<MediaItem> buildCollectionItems(CollectionSort sort, String analyticsName) {
        List<String> sortedItems = ModelController.getInstance().getSortedCollectionIDs(sort);
        List<MediaItem> mediaList = new ArrayList<>();

        for (String keyString : sortedItems) {
            CollectionEntry item = ModelController.getInstance().getCollectionEntryByKey(keyString);
            String talreviaType = item.getTalreviaType();
            Bundle extras = new Bundle();
            extras.putString("AndroidAutoTapEvent", analyticsName);

            MediaDescriptionCompat.Builder mediaBuilder = new MediaDescriptionCompat.Builder()
                    .setTitle(item.getTitle())
                    .setSubtitle(item.getArtist())
                    .setMediaId("talrevia_" + talreviaType + item.getTalreviaID())
                    .setExtras(extras);

            // The icon is set only when the entry has an art id; otherwise the description has no
            // icon URI.
            Long ID = item.getArtID();
            if (ID != null) {
                mediaBuilder.setIconUri(Uri.parse(Artwork.getUrlForMediaDescription(ID)));
            }

            MediaDescriptionCompat description = mediaBuilder.build();

            // Flags combine with OR, so an "a" entry becomes playable and browsable: the client
            // can play it directly or open it, which sends its id to onLoadChildren to list its
            // tracks. Every other type is playable only.
            int browsableFlag = MediaItem.FLAG_PLAYABLE;
            if (talreviaType.equals("a")) {
                browsableFlag |= MediaItem.FLAG_BROWSABLE;
            }
            mediaList.add(new MediaItem(description, browsableFlag));
        }

        return mediaList;
    }

    /**
     * Mixes playlists and collection entries in one list. Playlist keys are described through
     * buildPlaylistDescription and given type "q", so here both "a" and "q" items are also
     * browsable.
     */
    public final List<MediaItem> buildDownloadItems(DownloadSort sort, String analyticsName) {
        List<String> sortedItems = ModelController.getInstance().getSortedDownloadedCollectionIDs(sort);
        List<MediaItem> mediaList = new ArrayList<>();

        for (String keyString : sortedItems) {
            MediaDescriptionCompat description;
            String talreviaType;

            // Playlist keys have no CollectionEntry, so they must be routed before the collection
            // lookup in the else branch.
            if (CollectionKeys.isPlaylistKey(keyString)) {
                description = buildPlaylistDescription(keyString, analyticsName);
                talreviaType = "q";
            } else {
                CollectionEntry item = ModelController.getInstance().getCollectionEntryByKey(keyString);
                talreviaType = item.getTalreviaType();
                Bundle extras = new Bundle();
                extras.putString("AndroidAutoTapEvent", analyticsName);

                MediaDescriptionCompat.Builder mediaBuilder = new MediaDescriptionCompat.Builder()
                        .setTitle(item.getTitle())
                        .setSubtitle(item.getArtist())
                        .setMediaId("talrevia_" + talreviaType + item.getTalreviaID())
                        .setExtras(extras);

                Long ID = item.getArtID();
                if (ID != null) {
                    mediaBuilder.setIconUri(Uri.parse(Artwork.getUrlForMediaDescription(ID)));
                }

                description = mediaBuilder.build();
            }

            int browsableFlag = MediaItem.FLAG_PLAYABLE;
            if (talreviaType.equals("a") || talreviaType.equals("q")) {
                browsableFlag |= MediaItem.FLAG_BROWSABLE;
            }
            mediaList.add(new MediaItem(description, browsableFlag));
        }

        return mediaList;
    }

    /**
     * Resolves each sorted key to its Playlist and builds the description from the playlist's
     * talrevia key. The description's id has the "talrevia_q" form, but these items carry only
     * FLAG_PLAYABLE.
     */
    public final List<MediaItem> buildPlaylistItems(PlaylistSort sort, String analyticsName) {
        List<String> sortedItems = ModelController.getInstance().getSortedPlaylistKeys(sort);
        List<MediaItem> mediaList = new ArrayList<>();

        for (String keyString : sortedItems) {
            Playlist item = ModelController.getInstance().getPlaylistByKey(keyString, true);

            MediaDescriptionCompat description = buildPlaylistDescription(item.getTalreviaKey(), analyticsName);

            mediaList.add(new MediaItem(description, MediaItem.FLAG_PLAYABLE));
        }

        return mediaList;
    }
    //endregion

    //region Radio
    public final void showRadioEpisodes(RadioEpisodeList radioEpisodes) {
        // Clearing first makes the list mirror exactly the given episode list; an empty episode
        // list leaves the radio tab empty.
        radioItems.clear();

        for (RadioEpisode radioEpisode : radioEpisodes.getEpisodes()) {
            radioItems.add(buildRadioItem(radioEpisode));
        }

        // Tells clients that the radio tab changed, so they ask onLoadChildren again and receive
        // the refilled radioItems.
        notifyChildrenChanged("com.mivevex.androix.TabRadio");
    }

    @Override
    public void onEpisodesLoaded(RadioEpisodeList episodeList, Throwable error) {
        radioLoading = false;

        // On failure the previous radioItems stay as they were, which is an empty list until a
        // load succeeds. Later ListChanged events can still refresh them because the flag is already
        // cleared.
        if (error != null || episodeList == null) {
            log.error("Android Auto - there was an error requesting radio episodes");
            return;
        }

        showRadioEpisodes(episodeList);
    }

    //endregion

    //region Overrides

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        logger().debug("onGetRoot");
        if (callerValidator.isAllowed(this, clientPackageName, clientUid)) {
            if (rootHints != null && rootHints.getBoolean("android.service.media.extra.SUGGESTED", false)) {
                return new BrowserRoot("com.mivevex.androix.Suggested", new Bundle());

            } else {
                return new BrowserRoot("com.mivevex.androix.MediaBrowserRoot", new Bundle());
            }
        }

        // unknown caller
        return null;
    }

    /**
     * Handles both fixed tab ids and talrevia container ids. A tab id never matches the talrevia
     * pattern, so the parsed pair is only consulted after every fixed id has been ruled out.
     */
    @Override
    @SuppressLint("Range")
    public void onLoadChildren(String parentID, final Result<List<MediaItem>> result) {
        logger().debug("onLoadChildren");
        // When the user is logged out, publishes an error playback state with the
        // authentication-expired code and message on the shared session, then sends no list, so
        // nothing is browsed while logged out.
        if (!Login.getInstance().isLoggedIn()) {
            PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_ERROR, 0L, 0.0F)
                    .setErrorMessage(PlaybackStateCompat.ERROR_CODE_AUTHENTICATION_EXPIRED, getString(R.string.android_auto_logged_out_error))
                    .build();
            SharedMediaSession.getInstance().getOrCreateSession(this).setPlaybackState(state);
            result.sendResult(null);
            return;
        }

        if (parentID.equals("com.mivevex.androix.Suggested")) {
            result.sendResult(buildCollectionItems(CollectionSort.PLAY_COUNT, "tap_suggested_play_android_auto"));
            return;
        }

        // For example, "talrevia_q45" parses to ("q", 45) and "talrevia_a123_678" to ("a", 123);
        // tab ids give null.
        Pair<String, Long> talreviaType = MediaIds.parseTalrevia(parentID);

        if (parentID.equals("com.mivevex.androix.MediaBrowserRoot")) {
            // The detached result is still sent before this call returns, because sendResult
            // follows in the same branch.
            result.detach();
            // Precache playlist artwork
            PlaylistArtCache.getInstance().preload(getBaseContext(), ModelController.getInstance().getDefaultSortedPlaylistKeys());

            // The order of these adds is the order in which the four top-level tabs are shown.
            List<MediaItem> rootTabList = new ArrayList<>(4);
            rootTabList.add(buildCollectionTab());
            rootTabList.add(buildPlaylistsTab());
            rootTabList.add(buildDownloadsTab());
            rootTabList.add(buildRadioTab());
            result.sendResult(rootTabList);
        } else if (parentID.equals("com.mivevex.androix.TabCollection")) {
            result.sendResult(buildCollectionTabs());
        } else if (parentID.equals("com.mivevex.androix.TabPlaylists")) {
            result.sendResult(buildPlaylistTabs());
        } else if (parentID.equals("com.mivevex.androix.TabCollectionAZ")) {
            // Each collection sort tab pairs a CollectionSort with its own analytics event, which
            // buildCollectionItems puts into every item's extras.
            result.sendResult(buildCollectionItems(CollectionSort.ALPHABETICAL_ARTIST, "tap_az_talrevia_play_android_auto"));
        } else if (parentID.equals("com.mivevex.androix.TabCollectionMostPlayed")) {
            result.sendResult(buildCollectionItems(CollectionSort.PLAY_COUNT, "tap_most_played_talrevia_play_android_auto"));
        } else if (parentID.equals("com.mivevex.androix.TabCollectionRecentlyAdded")) {
            result.sendResult(buildCollectionItems(CollectionSort.ADDED_DATE, "tap_recently_added_talrevia_play_android_auto"));
        } else if (parentID.equals("com.mivevex.androix.TabCollectionRecentlyPlayed")) {
            result.sendResult(buildCollectionItems(CollectionSort.PLAY_DATE, "tap_recently_played_talrevia_play_android_auto"));
        } else if (parentID.equals("com.mivevex.androix.TabPlaylistsAZ")) {
            result.sendResult(buildPlaylistItems(PlaylistSort.ALPHABETICAL_TITLE, "tap_az_playlist_play_android_auto"));
        } else if (parentID.equals("com.mivevex.androix.TabPlaylistsMostPlayed")) {
            result.sendResult(buildPlaylistItems(PlaylistSort.PLAY_COUNT, "tap_most_played_playlist_play_android_auto"));
        } else if (parentID.equals("com.mivevex.androix.TabPlaylistsLatest")) {
            result.sendResult(buildPlaylistItems(PlaylistSort.MOD_DATE, "tap_latest_playlist_play_android_auto"));
        } else if (parentID.equals("com.mivevex.androix.TabPlaylistsRecentlyPlayed")) {
            result.sendResult(buildPlaylistItems(PlaylistSort.PLAY_DATE, "tap_recently_played_playlist_play_android_auto"));
        } else if (parentID.equals("com.mivevex.androix.TabDownloads")) {
            result.sendResult(buildDownloadItems(DownloadSort.defaultSort(), "tap_downloads_talrevia_play_android_auto"));
        } else if (parentID.equals("com.mivevex.androix.TabRadio")) {
            // Sends the cached radio items as they stand, an empty list before the first
            // successful load; showRadioEpisodes later calls notifyChildrenChanged so the client
            // asks again.
            result.sendResult(radioItems);
        } else if (talreviaType != null && talreviaType.second != null) {
            List<MediaItem> items = new ArrayList<>();
            // Type "q" is looked up as a playlist, and an unknown playlist id yields an empty
            // list. Any other type letter goes to the collection lookup below.
            if (talreviaType.first.equals("q")) {
                Playlist playlist = ModelController.getInstance().getPlaylist(talreviaType.second, true);
                if (playlist == null) {
                    result.sendResult(items);
                    return;
                }

                for (CollectionTrack track : playlist.getTracks()) {
                    // Each track id extends the container id, for example "talrevia_q45_678",
                    // which parseTrackId reads as 678 while parseTalrevia still gives ("q", 45).
                    // Tracks are playable only.
                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                            .setTitle(track.getTitle())
                            .setMediaId("talrevia_" + talreviaType.first + talreviaType.second + "_" + track.getID())
                            .build();
                    items.add(new MediaItem(description, MediaItem.FLAG_PLAYABLE));
                }
                result.sendResult(items);
            } else {
                // The collection key is the type letter joined to the id, so ("a", 123) looks up
                // "a123".
                for (CollectionTrack track : ModelController.getInstance().getCollectionItem(talreviaType.first + talreviaType.second).getTracks()) {
                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                            .setTitle(track.getTitle())
                            .setMediaId("talrevia_" + talreviaType.first + talreviaType.second + "_" + track.getID())
                            .build();
                    items.add(new MediaItem(description, MediaItem.FLAG_PLAYABLE));
                }
                result.sendResult(items);
            }
        } else {
            // Any other id, such as a radio item id or a malformed string, gets an empty list
            // rather than null.
            result.sendResult(new ArrayList<MediaItem>());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.debug("MediaBrowserService onCreate");

        // Both receivers registered here are unregistered in onDestroy, so registration and
        // removal must stay paired.
        IntentFilter statusFilter = new IntentFilter("com.google.android.gms.car.media.STATUS");
        IntentFilter refreshFilter = new IntentFilter("AutoRefresh");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(connectionReceiver, statusFilter, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(refreshReceiver, refreshFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectionReceiver, statusFilter);
            registerReceiver(refreshReceiver, refreshFilter);
        }

        // The session comes from SharedMediaSession, so this service and the rest of the app share
        // one session; browser clients reach playback control through the token set here.
        MediaSessionCompat session = SharedMediaSession.getInstance().getOrCreateSession(this);
        setSessionToken(session.getSessionToken());

        callerValidator = new CallerValidator(this);

        // In car mode, publish an initial playback state if the session is not active yet
        if (SharedMediaSession.isCarMode(getBaseContext())) {
            // Playback is paused whenever car mode is detected at creation, whether or not the
            // session is already active.
            PlayerController.getInstance().pause();
            if (!SharedMediaSession.getInstance().isSessionActive()) {
                // The initial state offers only the play and play-from-search actions.
                PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
                stateBuilder.setBufferedPosition(1L);
                stateBuilder.setState(PlaybackStateCompat.STATE_NONE, 1L, 1.0F);
                stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH);
                session.setPlaybackState(stateBuilder.build());
                session.setActive(true);
            }
            // post event to let us know this is android auto
            StatsController.getInstance().recordEvent("android_auto_connected");
        }

        // Set before loadEpisodes so ListChanged events fired during the load are ignored by update().
        // onEpisodesLoaded clears it on success and failure alike.
        radioLoading = true;
        // The listener and the observer are both registered before loadEpisodes starts, so a load
        // that finishes quickly still reaches onEpisodesLoaded.
        RadioController radioController = RadioController.getInstance();
        radioController.addListener(this);
        radioController.getObservable().addObserver(this);
        radioController.loadEpisodes();
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this relies on onCreate having registered both.
        unregisterReceiver(connectionReceiver);
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }
    //endregion

    //region Queue

    public final MediaDescriptionCompat buildPlaylistDescription(String type, String analyticsKey) {
        PlaylistEntry item = ModelController.getInstance().getPlaylistEntry(type);

        Bundle extras = new Bundle();
        extras.putString("AndroidAutoTapEvent", analyticsKey);

        return new MediaDescriptionCompat.Builder()
                .setTitle(item.getTitle())
                .setSubtitle(AppServices.getViewUtils().formatTrackSummary(getBaseContext(), item.getTrackCount(), item.getDuration(), true))
                .setMediaId("talrevia_q" + item.getTalreviaID())
                .setIconBitmap(PlaylistArtCache.getInstance().getBitmap(getBaseContext(), item))
                .setExtras(extras)
                .build();
    }
    //endregion

    //region Radio
    @Override
    public void update(Observable observable, Object o) {
        // Only ListChanged events matter; other notifications from the same observable are
        // ignored.
        if (!(o instanceof RadioController.ListChanged)) {
            return;
        }

        if (radioLoading) {
            return;
        }

        // The current list is read from the controller rather than from the event, and a null list
        // leaves radioItems unchanged.
        RadioEpisodeList radioEpisodes = RadioController.getInstance().getEpisodeList();
        if (radioEpisodes != null) {
            showRadioEpisodes(radioEpisodes);
        }
    }
    //endregion

    //region Build

    // Build Radio description
    public final MediaItem buildRadioItem(RadioEpisode item) {
        // Uses sequence number 0, so an episode with show id 7 gets "radio_7_0", which
        // parseRadioId returns as (7, 0).
        String itemId = MediaIds.radioId(item, 0L);
        Uri imageUri = Uri.parse(Image.getURLForRadioImage(item.getImageIdWithFallback()));
        Bundle extras = new Bundle();
        extras.putString("AndroidAutoTapEvent", "tap_bcweekly_play_android_auto");

        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setTitle(item.getTitle())
                .setSubtitle(item.getSubtitle())
                .setIconUri(imageUri)
                .setMediaId(itemId)
                .setExtras(extras)
                .build();
        // Radio items are flagged browsable as well as playable, but their id matches no branch in
        // onLoadChildren, so browsing one falls through to the empty list.
        return new MediaItem(description, MediaItem.FLAG_BROWSABLE | MediaItem.FLAG_PLAYABLE);
    }

    // Build tab title
    public final MediaItem buildTabItem(String title, int imageId, String id) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setTitle(title)
                .setMediaId(id)
                .setIconBitmap(BitmapFactory.decodeResource(getResources(), imageId))
                .build();
        return new MediaItem(description, MediaItem.FLAG_BROWSABLE);
    }

    /**
     * The "latest" label maps to the RecentlyAdded id, which onLoadChildren sorts by
     * CollectionSort.ADDED_DATE; for playlists the same label maps to MOD_DATE.
     */
    public final List<MediaItem> buildCollectionTabs() {
        List<MediaItem> tabs = new ArrayList<>();
        tabs.add(buildTabItem(getString(R.string.android_auto_option_az), 0, "com.mivevex.androix.TabCollectionAZ"));
        tabs.add(buildTabItem(getString(R.string.android_auto_option_latest), 0, "com.mivevex.androix.TabCollectionRecentlyAdded"));
        tabs.add(buildTabItem(getString(R.string.android_auto_option_most_played), 0, "com.mivevex.androix.TabCollectionMostPlayed"));
        tabs.add(buildTabItem(getString(R.string.android_auto_option_recently_played), 0, "com.mivevex.androix.TabCollectionRecentlyPlayed"));
        return tabs;
    }

    // Build Collection description tab option
    public final MediaItem buildCollectionTab() {
        return buildTabItem(getString(R.string.android_auto_tab_collection), R.drawable.ic_and_collection_white_80_dp, "com.mivevex.androix.TabCollection");
    }

    // Build downloads description tab option
    public final MediaItem buildDownloadsTab() {
        return buildTabItem(getString(R.string.android_auto_tab_downloads), R.drawable.ic_and_downloads_white_80_dp, "com.mivevex.androix.TabDownloads");
    }

    //endregion

    public static final class MediaIds {
        /**
         * matches() must cover the whole string, so "radio_7_0" matches while "xradio_7_0" and
         * "radio_7" do not.
         */
        public static final Pattern radioPattern = Pattern.compile("radio_(\\d+)_(\\d+)");
        /**
         * Media ids have the form talrevia_<type><id>[_<track>], where the type is a, t or q. For
         * example, "talrevia_a123" is an item and "talrevia_q45_678" is track 678 inside 45. A digit
         * run too long for a long makes Long.valueOf throw NumberFormatException instead of
         * returning null.
         */
        public static final Pattern talreviaPattern = Pattern.compile("talrevia_([atq])(\\d+)(?:_(\\d+))?");

        /**
         * Produces the format that radioPattern parses, with the show id first and the sequence
         * number second.
         */
        public static String radioId(RadioEpisode episode, long sequenceNum) {
            return "radio_" + episode.getShowId() + "_" + sequenceNum;
        }

        /**
         * An album track keeps its album in the id ("talrevia_a9_42"). A standalone track gets the
         * t form ("talrevia_t42"), so parseTrackId returns null for it.
         */
        public static String talreviaId(TrackInfo item) {
            // A non-null album id selects the "a" form with a track suffix; otherwise the "t" form
            // carries only the track id.
            if (item.getAlbumID() != null) {
                return "talrevia_a" + item.getAlbumID() + "_" + item.getTrackID();
            } else {
                return "talrevia_t" + item.getTrackID();
            }
        }

        /**
         * For example, "radio_7_0" gives (7, 0) and a non-matching id gives null. As with the
         * talrevia parse, a digit run too long for a long throws NumberFormatException.
         */
        public static Pair<Long, Long> parseRadioId(String mediaId) {
            Matcher matcher = radioPattern.matcher(mediaId);
            if (matcher.matches()) {
                return new Pair<Long, Long>(Long.valueOf(matcher.group(1)), Long.valueOf(matcher.group(2)));
            }
            return null;
        }

        /**
         * Returns only the optional third group. "talrevia_a123_678" gives 678, while
         * "talrevia_a123" gives null because group 3 did not take part in the match.
         */
        public static Long parseTrackId(String mediaId) {
            Matcher matcher = talreviaPattern.matcher(mediaId);
            // Without the suffix, group 3 is null, and the emptiness check covers that before
            // Long.valueOf runs.
            if (matcher.matches() && !StringUtils.isEmpty(matcher.group(3))) {
                return Long.valueOf(matcher.group(3));
            }
            return null;
        }

        /**
         * Returns the type letter and item id, ignoring any track suffix. "talrevia_a123_678" gives
         * ("a", 123). An id that does not fully match, such as a tab id, gives null. Group 2 is
         * mandatory in the pattern, so a full match always has both parts.
         */
        public static Pair<String, Long> parseTalrevia(String mediaId) {
            Matcher matcher = talreviaPattern.matcher(mediaId);
            if (matcher.matches()) {
                String first = matcher.group(1);
                String second = matcher.group(2);

                if (first != null && second != null) {
                    return new Pair<String, Long>(first, Long.valueOf(second));
                }
            }
            return null;
        }
    }
}
