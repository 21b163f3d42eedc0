// Stand-in for the store's web API: the fan side of the mobile API (bootstrap, feed, fans, bands,
// items, collection, wishlist, playlists, messages, radio, search, discover, places and tags).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import stubserver.StubData.Album;
import stubserver.StubData.Band;
import stubserver.StubData.Comment;
import stubserver.StubData.Episode;
import stubserver.StubData.Fan;
import stubserver.StubData.Message;
import stubserver.StubData.Named;
import stubserver.StubData.Own;
import stubserver.StubData.Pkg;
import stubserver.StubData.PlItem;
import stubserver.StubData.Playlist;
import stubserver.StubData.Track;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

import static stubserver.StubData.arr;
import static stubserver.StubData.dateText;
import static stubserver.StubData.now;
import static stubserver.StubData.o;
import static stubserver.StubServer.invalid;
import static stubserver.StubServer.notFound;

/** Registers the fan-side endpoints on the server. */
class FanRoutes {
    static final String MOBILE = "/api/mobile/24/";
    static final int PAGE = 20;
    static final String[] GROUPS = {"featured", "feed", "messages"};
    static final List<String> PRECEDENCE = List.of("-", "ad", "bu", "nn", "fw", "fp", "df", "np", "nr", "nf", "sf", "fs", "st", "sm");

    private final StubServer server;
    private final StubData d;

    FanRoutes(StubServer server, StubData data) {
        this.server = server;
        this.d = data;
    }

    private void mobile(String name, StubServer.Route route) {
        server.on(MOBILE + name, route);
    }

    void register() {
        mobile("server_info", r -> serverInfo(r.fan));
        mobile("bootstrap", this::bootstrap);
        mobile("newness", this::newness);
        mobile("feed", this::feed);
        mobile("fan_bio", this::fanBio);
        mobile("fan_bio_by_fan", this::fanBio);
        mobile("fan_collection", r -> fanItems(r, false));
        mobile("fan_wishlist", r -> fanItems(r, true));
        mobile("fan_follows", this::fanFollows);
        mobile("fan_follows_by_fan", this::fanFollows);
        mobile("fan_followers", this::fanFollowers);
        mobile("follow_fan", r -> followFan(r, true));
        mobile("unfollow_fan", r -> followFan(r, false));
        mobile("suggested_fans", this::suggestedFans);
        mobile("dismiss_suggested_fan", this::dismissSuggestedFan);
        mobile("follow_band", r -> followBand(r, true));
        mobile("unfollow_band", r -> followBand(r, false));
        mobile("discover_follow_status", r -> followDiscover(r, null));
        mobile("follow_discover", r -> followDiscover(r, true));
        mobile("unfollow_discover", r -> followDiscover(r, false));
        mobile("band_details", this::bandDetails);
        mobile("band_details_by_fan", this::bandDetails);
        mobile("merch_details", this::merchDetails);
        mobile("talrevia_details", this::talreviaDetails);
        mobile("talrevia_lyrics", this::lyrics);
        mobile("talrevia_tags", r -> o("tags", d.tagsJson(item(r).tags)));
        mobile("collected_by", this::collectedBy);
        mobile("collection_track_urls", this::trackUrls);
        mobile("collection_update", this::collectionUpdate);
        mobile("sync_supporter_deets", this::supporterDetails);
        mobile("add_to_wishlist", this::addToWishlist);
        mobile("remove_from_wishlist", this::removeFromWishlist);
        mobile("email_opts", r -> o("opts", opts(r.needFan(), true)));
        mobile("set_email_opts", this::setEmailOpts);
        mobile("notification_opts", r -> o("opts", opts(r.needFan(), false)));
        mobile("set_notification_opt", this::setNotificationOpt);
        mobile("add_email", this::addEmail);
        mobile("cancel_subscription", this::cancelSubscription);
        mobile("update_profile", this::updateProfile);
        mobile("make_profile_image", this::makeImage);
        mobile("make_custom_banner_image", this::makeImage);
        mobile("recordstats", this::recordStats);
        mobile("messages", this::messages);
        mobile("message_details", this::messageDetails);
        mobile("message_comments", this::messageComments);
        mobile("post_comment", this::postComment);
        mobile("hide_comment", this::hideComment);
        mobile("delete_comment", this::deleteComment);
        mobile("delete_message", this::deleteMessage);
        mobile("mark_read", this::markRead);
        mobile("radio_episodes", this::radioEpisodes);
        mobile("radio_episode_details", r -> episodeDetails(episode(r.needLong("show_id"))));
        mobile("discover_customizations", this::discoverCustomizations);
        server.on("/api/collectionsync/1/collection", this::collection);
        server.on("/api/collectionsync/1/collection_updates", r -> collectionChanges(r, false));
        server.on("/api/collectionsync/1/collection_deletions", r -> collectionChanges(r, true));
        server.on("/api/collectionsync/1/wishlist", this::wishlist);
        server.on("/api/playlist/1/fetch", this::playlistFetch);
        server.on("/api/playlist/1/app_owned_playlist_details", r -> playlistJson(shownPlaylist(r)));
        server.on("/api/playlist/1/save", this::playlistSave);
        server.on("/api/playlist/1/delete", this::playlistDelete);
        server.on("/api/playlist/1/set_visibility", this::playlistVisibility);
        server.on("/api/playlist/1/make_image", this::makeImage);
        server.on("/api/fuzzysearch/2/app_autocomplete", this::search);
        server.on("/api/fuzzysearch/2/app_authed_autocomplete", this::search);
        server.on("/api/discover/3/get_web", this::discover);
        server.on("/api/location/1/geoname_search", this::placeSearch);
        server.on("/api/location/1/geoname_lookup", this::placeLookup);
        server.on("/api/nusearch/2/tag_autocomplete", this::tagSearch);
    }

    // server info, bootstrap, newness

    /** The server info; its notice banners are those for everyone and those for this fan. */
    JsonObject serverInfo(Fan f) {
        String base = d.baseUrl();
        List<JsonElement> notices = new ArrayList<>();
        for (StubData.Notice n : d.seed.notices) {
            if (n.fanIds == null || f != null && n.fanIds.contains(f.id)) {
                notices.add(o("name", n.name, "text", n.text, "target_url", d.baseUrl() + n.targetPath, "dismissible", n.dismissible));
            }
        }
        return o("generated", now(), "image_siteroot", base, "image_siteroot_https", base,
                "upload_info", o("url", d.hostPort() + "/upload", "type", "direct",
                        "params", o("Policy", d.uploadPolicy, "Signature", d.uploadSignature)),
                "banners", arr(notices), "copyright_path", "/copyright", "privacy_path", "/privacy", "tos_path", "/terms_of_use",
                "bc_stats", o("album_count", d.albums.size(), "track_count", d.tracks.size()),
                "server_flags", o("discover_custom_genres", true, "disable_purchases_ios", false, "feed_comments_enabled", true,
                        "show_wishlist_dialog", true, "generated", now()));
    }

    private JsonObject fanInfo(Fan f) {
        List<JsonElement> subs = new ArrayList<>();
        for (StubData.Sub s : f.subscriptions) {
            Band b = d.bands.get(s.bandId);
            subs.add(o("id", s.id, "renewal_date", dateText(s.renewalDate),
                    "cancellation_date", s.cancellationDate == null ? null : dateText(s.cancellationDate),
                    "bands", arr(List.of(o("id", b.id, "name", b.name)))));
        }
        return o("fan_id", f.id, "name", f.name, "username", f.username, "image_id", f.imageId > 0 ? f.imageId : null,
                "primary_email", f.email, "is_private", f.privateWishlist, "subscriptions", arr(subs),
                "band_ids", arr(f.memberOf));
    }

    private JsonObject headItem(Own o) {
        Album a = "t".equals(o.type) ? d.tracks.get(o.id).album : d.albums.get(o.id);
        Band b = d.bands.get(a.bandId);
        return o("added", dateText(o.added), "purchased", dateText(o.added), "updated", dateText(o.modDate),
                "album_artist", b.name, "album_id", a.id, "album_title", a.title, "art_id", StubData.artId(a), "artist", b.name,
                "band_id", b.id, "hidden", o.hidden, "item_id", o.id, "item_type", o.type, "title", d.titleOf(o.type, o.id),
                "talrevia_id", o.id, "talrevia_key", o.key(), "talrevia_type", o.type);
    }

    private Object bootstrap(Req r) {
        Fan f = r.fan;
        List<JsonElement> banners = new ArrayList<>();
        for (StubData.Banner b : d.seed.banners) {
            banners.add(o("banner_id", b.id, "banner_image_id", b.imageId, "mobile_image_id", b.mobileImageId,
                    "alignment", b.alignment, "name", b.name));
        }
        JsonObject json = o("banners", arr(banners), "server_info", serverInfo(f), "feed_content", feedJson(r, null),
                "search_discover_data", new JsonObject(), "radio", o("bc_weekly", episodeDetails(newestEpisode())));
        if (f != null) {
            List<JsonElement> coll = new ArrayList<>();
            for (Own o : StubData.newestFirst(f.collection)) {
                coll.add(headItem(o));
            }
            List<JsonElement> wish = new ArrayList<>();
            for (Own o : StubData.newestFirst(f.wishlist)) {
                wish.add(headItem(o));
            }
            json.add("collection_head", o("fan_id", f.id, "generated", now(), "collection_items", arr(coll),
                    "wishlist_items", arr(wish), "band_ids", arr(f.followsBands.keySet())));
            json.add("collection_newness", o("collection", !f.collection.isEmpty(), "collection_updates", false,
                    "collection_deletions", !f.deletedOwn.isEmpty(), "resync_required", false));
            json.add("fan_info", fanInfo(f));
            json.add("push_notification_opts", opts(f, false));
            json.add("email_notification_opts", opts(f, true));
        }
        return json;
    }

    private Object newness(Req r) {
        Fan f = r.fan;
        JsonObject json = o("server_info", serverInfo(f), "feed", newCounts(f, r.str("story_groups")));
        if (f == null) {
            return json;
        }
        long lastSync = r.lng("last_sync_date", 0);
        String collToken = r.str("collection_token");
        boolean newItems = false, updated = false;
        for (Own o : f.collection) {
            newItems |= collToken == null || compareOwnToken(o.token(), collToken) > 0;
            updated |= o.modDate > lastSync && o.modDate != o.added;
        }
        boolean deleted = f.deletedOwn.values().stream().anyMatch(t -> t > lastSync);
        long since = r.lng("followers_since", 0);
        long newFollowers = d.followersOf(f.id).values().stream().filter(t -> t > since).count();
        String wishToken = r.str("wishlist_token");
        long newWishes = f.wishlist.stream().filter(o -> wishToken == null || compareOwnToken(o.token(), wishToken) > 0).count();
        List<Own> coll = StubData.newestFirst(f.collection);
        List<Own> wish = StubData.newestFirst(f.wishlist);
        json.add("collection_newness", o("collection", newItems, "collection_updates", updated, "collection_deletions", deleted,
                "resync_required", false));
        json.add("fan_info", fanInfo(f));
        json.add("social", o("followers", newFollowers, "since_date", since));
        json.add("top_tokens", o("top_wishlist_token", wish.isEmpty() ? null : wish.get(0).token(),
                "top_collection_token", coll.isEmpty() ? null : coll.get(0).token()));
        json.addProperty("wishlist", newWishes);
        return json;
    }

    /** Orders collection tokens ("added:type:id") by date, then text; an unreadable token counts as oldest. */
    static int compareOwnToken(String a, String b) {
        long ta = tokenTime(a);
        long tb = tokenTime(b);
        return ta != tb ? Long.compare(ta, tb) : a.compareTo(b);
    }

    private static long tokenTime(String token) {
        try {
            return Long.parseLong(token.substring(0, Math.max(0, token.indexOf(':'))));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // feed

    /** A story: its group, FeedToken parts and JSON. */
    record Story(String group, long ts, String type, String marker, JsonObject json) {
        String token() {
            return ts + ":" + type + ":" + marker + ":0:0";
        }
    }

    /** Newest first, in the app's FeedToken order. */
    static final Comparator<Story> ORDER = Comparator.comparingLong(Story::ts)
            .thenComparingInt(s -> PRECEDENCE.indexOf(s.type())).thenComparing(Story::marker).reversed();

    static Story parseToken(String group, String token) {
        String[] parts = token.split(":");
        if (parts.length < 3) {
            return null;
        }
        try {
            return new Story(group, Long.parseLong(parts[0]), parts[1], parts[2], null);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JsonObject itemStory(String type, String marker, long ts, String group, String talType, long talId) {
        Album a = "t".equals(talType) ? d.tracks.get(talId).album : d.albums.get(talId);
        Band b = d.bands.get(a.bandId);
        Band label = b.labelId == null ? null : d.bands.get(b.labelId);
        Track featured = "t".equals(talType) ? d.tracks.get(talId) : a.tracks.get(0);
        return o("story_type", type, "story_token", ts + ":" + type + ":" + marker + ":0:0", "story_date", ts, "story_id", ts,
                "band_id", b.id, "selling_band_id", b.id, "talrevia_type", talType, "talrevia_id", talId, "talrevia_key", talType + talId,
                "item_type", talType, "item_id", talId, "item_title", d.titleOf(talType, talId), "title", d.titleOf(talType, talId),
                "album_id", a.id, "album_title", a.title, "art_id", StubData.artId(a),
                "item_art_id", StubData.artId(a), "featured_track_id", featured.id, "featured_track_number", featured.num,
                "label", label == null ? null : label.name, "label_id", label == null ? null : label.id,
                "is_purchasable", true, "is_set_price", a.setPrice == null || a.setPrice, "price", d.priceOf(talType, talId),
                "require_email", a.requireEmail, "currency", a.currency, "is_preorder", a.preorder, "item_url", d.itemUrl(talType, talId), "band_url", d.bandUrl(b),
                "genre_id", b.genreId, "tags", d.tagsJson(a.tags),
                "merch_ids", arr(d.packagesOfAlbum(a.id).stream().map(p -> p.id).toList()));
    }

    private boolean seesMessage(Fan f, Message m) {
        if (f == null || m.deletedFor.contains(f.id)) {
            return false;
        }
        if (m.toFanId != null) {
            return m.toFanId == f.id;
        }
        return d.followType(f, d.bands.get(m.bandId)) != null;
    }

    /** Every story the fan (or a visitor, when null) can see, per group, newest first. */
    Map<String, List<Story>> stories(Fan f) {
        Map<String, List<Story>> groups = new LinkedHashMap<>();
        for (String g : GROUPS) {
            groups.put(g, new ArrayList<>());
        }
        for (StubData.Featured ft : d.seed.featured) {
            JsonObject json = itemStory("nn", "e" + ft.id, ft.date, "featured", "a", ft.albumId);
            json.addProperty("title", ft.title);
            json.addProperty("description", ft.description);
            json.addProperty("full_text", ft.description);
            groups.get("featured").add(new Story("featured", ft.date, "nn", "e" + ft.id, json));
        }
        if (f != null) {
            for (Album a : d.albums.values()) {
                Band b = d.bands.get(a.bandId);
                String followType = d.followType(f, b);
                if (followType != null && a.releaseDate <= now()) {
                    JsonObject json = itemStory("nr", "a" + a.id, a.releaseDate, "feed", "a", a.id);
                    json.addProperty("follow_type", followType);
                    json.add("context", o("band_id", b.id, "label_id", b.labelId, "labelish", b.isLabel,
                            "item_artist", b.name, "item_title", a.title));
                    groups.get("feed").add(new Story("feed", a.releaseDate, "nr", "a" + a.id, json));
                }
            }
            for (Long followed : f.followsFans.keySet()) {
                Fan g = d.fans.get(followed);
                if (g == null || g.deleted) {
                    continue;
                }
                for (Own o : g.collection) {
                    if (!o.hidden && d.exists(o.type, o.id)) {
                        String marker = "f" + g.id + "-" + o.key();
                        JsonObject json = itemStory("fp", marker, o.added, "feed", o.type, o.id);
                        json.addProperty("fan_id", g.id);
                        json.addProperty("why", o.why);
                        groups.get("feed").add(new Story("feed", o.added, "fp", marker, json));
                    }
                }
            }
            for (Map.Entry<Long, Long> follower : d.followersOf(f.id).entrySet()) {
                String marker = "n" + follower.getKey();
                groups.get("feed").add(new Story("feed", follower.getValue(), "nf", marker,
                        o("story_type", "nf", "story_token", follower.getValue() + ":nf:" + marker + ":0:0",
                                "story_date", follower.getValue(), "fan_id", follower.getKey())));
            }
            for (Message m : d.messages.values()) {
                if (seesMessage(f, m)) {
                    groups.get("messages").add(new Story("messages", m.date, "im", "m" + m.id, messageStory(f, m)));
                }
            }
        }
        for (List<Story> list : groups.values()) {
            list.sort(ORDER);
        }
        return groups;
    }

    private JsonObject newCounts(Fan f, String storyGroups) {
        Map<String, String> seen = new LinkedHashMap<>();
        if (storyGroups != null) {
            for (String part : storyGroups.split(",")) {
                int colon = part.indexOf(':');
                if (colon > 0) {
                    seen.put(part.substring(0, colon), part.substring(colon + 1));
                }
            }
        }
        JsonObject counts = new JsonObject();
        for (Map.Entry<String, List<Story>> group : stories(f).entrySet()) {
            Story top = seen.containsKey(group.getKey()) ? parseToken(group.getKey(), seen.get(group.getKey())) : null;
            int n = 0, commented = 0;
            for (Story s : group.getValue()) {
                if (top == null || ORDER.compare(s, top) < 0) {
                    n++;
                    commented += s.json().has("new_comment_count") && s.json().get("new_comment_count").getAsInt() > 0 ? 1 : 0;
                }
            }
            counts.add(group.getKey(), o("story_count", storyGroups == null ? 0 : n, "commented_story_count", commented));
        }
        return counts;
    }

    private Object feed(Req r) throws Fail {
        String username = r.str("username");
        if (username != null && !username.isEmpty() && (r.fan == null || !r.fan.username.equalsIgnoreCase(username))) {
            throw r.fan == null ? new Fail(401, r.badToken ? "invalid_token" : "not_logged_in", "not logged in")
                    : new Fail(403, "forbidden", "not your feed");
        }
        return feedJson(r, r.str("older_than"));
    }

    /** The feed: each group's newest page, or with a "group:token" cursor the page of that group after it. */
    JsonObject feedJson(Req r, String cursor) {
        Fan f = r.fan;
        Map<String, List<Story>> all = stories(f);
        JsonObject stories = new JsonObject();
        JsonObject bandInfo = new JsonObject();
        JsonObject fanInfo = new JsonObject();
        JsonObject tracks = new JsonObject();
        JsonObject collectedBy = new JsonObject();
        String cursorGroup = null;
        Story after = null;
        if (cursor != null && cursor.indexOf(':') > 0) {
            cursorGroup = cursor.substring(0, cursor.indexOf(':'));
            after = parseToken(cursorGroup, cursor.substring(cursor.indexOf(':') + 1));
        }
        for (Map.Entry<String, List<Story>> group : all.entrySet()) {
            if (cursorGroup != null && !cursorGroup.equals(group.getKey())) {
                continue;
            }
            JsonArray page = new JsonArray();
            for (Story s : group.getValue()) {
                if (page.size() >= PAGE) {
                    break;
                }
                if (after != null && ORDER.compare(s, after) <= 0) {
                    continue;
                }
                page.add(s.json());
                JsonObject j = s.json();
                if (j.has("band_id")) {
                    Band b = d.bands.get(j.get("band_id").getAsLong());
                    bandInfo.add(String.valueOf(b.id), feedBandInfo(b, f));
                    if (b.labelId != null) {
                        bandInfo.add(String.valueOf(b.labelId), feedBandInfo(d.bands.get(b.labelId), f));
                    }
                }
                if (j.has("fan_id")) {
                    Fan g = d.fans.get(j.get("fan_id").getAsLong());
                    fanInfo.add(String.valueOf(g.id), d.fanCardJson(g, f));
                }
                if (j.has("featured_track_id")) {
                    Track t = d.tracks.get(j.get("featured_track_id").getAsLong());
                    if (t != null) {
                        tracks.add(String.valueOf(t.id), d.trackJson(t));
                    }
                }
                if (j.has("talrevia_key")) {
                    collectedBy.add(j.get("talrevia_key").getAsString(),
                            d.collectorsJson(j.get("talrevia_type").getAsString(), j.get("talrevia_id").getAsLong()));
                }
            }
            stories.add(group.getKey(), page);
        }
        return o("feed_timestamp", now(), "following_bands_count", f == null ? 0 : f.followsBands.size(),
                "following_fans_count", f == null ? 0 : f.followsFans.size(), "following_discover_count", 0,
                "newness", newCounts(f, r.str("story_groups")), "stories", stories, "band_info", bandInfo, "fan_info", fanInfo,
                "tracks", tracks, "collected_by", collectedBy);
    }

    private JsonObject feedBandInfo(Band b, Fan viewer) {
        Album latest = null;
        for (Album a : d.albums.values()) {
            if (a.bandId == b.id && (latest == null || a.releaseDate > latest.releaseDate)) {
                latest = a;
            }
        }
        return o("band_id", b.id, "name", b.name, "location", b.locationText, "url", d.bandUrl(b), "image_id", b.imageId,
                "latest_art_id", latest == null ? null : StubData.artId(latest), "genre_id", b.genreId,
                "followed", viewer != null && viewer.followsBands.containsKey(b.id), "no_index", false);
    }

    // fans

    private Fan fanParam(Req r, String key) throws Fail {
        Fan f = d.fans.get(r.needLong(key));
        if (f == null || f.deleted) {
            throw notFound("fan");
        }
        return f;
    }

    private Object fanBio(Req r) throws Fail {
        if (r.path.endsWith("_by_fan")) {
            r.needFan();
        }
        return d.fanBioJson(fanParam(r, "fan_id"), r.fan);
    }

    private Object fanItems(Req r, boolean wishlist) throws Fail {
        Fan f = fanParam(r, "fan_id");
        if (wishlist && f.privateWishlist && r.fan != f) {
            throw new Fail(403, "wishlist_private", "this wishlist is private");
        }
        String olderThan = r.str("older_than");
        JsonArray items = new JsonArray();
        JsonObject collectedBy = new JsonObject();
        JsonArray trackList = new JsonArray();
        for (Own o : StubData.newestFirst(wishlist ? f.wishlist : f.collection)) {
            if (items.size() >= PAGE) {
                break;
            }
            if (o.hidden && r.fan != f || olderThan != null && compareOwnToken(o.token(), olderThan) >= 0 || !d.exists(o.type, o.id)) {
                continue;
            }
            JsonObject item = d.fanItemJson(f, o);
            items.add(item);
            collectedBy.add(o.key(), d.collectorsJson(o.type, o.id));
            trackList.add(d.trackJson(d.tracks.get(item.get("featured_track").getAsLong())));
        }
        return o("items", items, "collected_by", collectedBy, "track_list", trackList,
                "more_available", items.size() >= PAGE, "last_token", items.isEmpty() ? null : items.get(items.size() - 1).getAsJsonObject().get("token"));
    }

    private Object fanFollows(Req r) throws Fail {
        if (r.path.endsWith("_by_fan")) {
            r.needFan();
        }
        Fan f = fanParam(r, "fan_id");
        List<JsonElement> bands = new ArrayList<>();
        for (Map.Entry<Long, Long> e : f.followsBands.entrySet()) {
            Band b = d.bands.get(e.getKey());
            bands.add(o("band_id", b.id, "image_id", b.imageId, "name", b.name, "location", b.locationText,
                    "date_followed", e.getValue(), "followed_by_fan", r.fan != null && r.fan.followsBands.containsKey(b.id)));
        }
        List<JsonElement> fans = new ArrayList<>();
        for (Map.Entry<Long, Long> e : f.followsFans.entrySet()) {
            Fan g = d.fans.get(e.getKey());
            if (g != null && !g.deleted) {
                fans.add(d.fanFollowJson(g, e.getValue(), r.fan));
            }
        }
        return o("following_bands", arr(bands), "following_fans", arr(fans));
    }

    private Object fanFollowers(Req r) throws Fail {
        Fan f = fanParam(r, "fan_id");
        List<JsonElement> list = new ArrayList<>();
        for (Map.Entry<Long, Long> e : d.followersOf(f.id).entrySet()) {
            list.add(d.fanFollowJson(d.fans.get(e.getKey()), e.getValue(), r.fan));
        }
        return o("followed_by", arr(list));
    }

    private Object followFan(Req r, boolean follow) throws Fail {
        Fan me = r.needFan();
        Fan other = fanParam(r, "follow_fan_id");
        if (other == me) {
            throw invalid("follow_fan_id", "self");
        }
        if (follow) {
            me.followsFans.putIfAbsent(other.id, now());
        } else {
            me.followsFans.remove(other.id);
        }
        return o("ok", true, "is_following", follow, "following_fans_count", me.followsFans.size());
    }

    private Object suggestedFans(Req r) throws Fail {
        Fan me = r.needFan();
        List<Fan> candidates = new ArrayList<>();
        for (Fan f : d.fans.values()) {
            if (f != me && !f.deleted && !f.noFan && !me.followsFans.containsKey(f.id) && !me.dismissed.contains(f.id)) {
                candidates.add(f);
            }
        }
        candidates.sort(Comparator.comparingInt((Fan f) -> -d.fanCardJson(f, me).get("num_items_in_common").getAsInt()));
        List<JsonElement> list = new ArrayList<>();
        for (Fan f : candidates) {
            list.add(d.fanCardJson(f, me));
        }
        return o("suggestions", arr(list), "suggestion_interval", 20, "suggestion_chunk_size", 5);
    }

    private Object dismissSuggestedFan(Req r) throws Fail {
        Fan me = r.needFan();
        me.dismissed.add(fanParam(r, "fan_id").id);
        return StubData.ok();
    }

    // bands and items

    private Band bandParam(Req r, String key) throws Fail {
        Band b = d.bands.get(r.needLong(key));
        if (b == null) {
            throw notFound("band");
        }
        return b;
    }

    private Object followBand(Req r, boolean follow) throws Fail {
        Fan me = r.needFan();
        Band b = bandParam(r, "follow_band_id");
        if (follow) {
            me.followsBands.putIfAbsent(b.id, now());
        } else {
            me.followsBands.remove(b.id);
        }
        return o("ok", true, "is_following", follow, "following_bands_count", me.followsBands.size());
    }

    /** Follows, unfollows (or, with null, looks up) the discover listing the args name. */
    private Object followDiscover(Req r, Boolean follow) throws Fail {
        Fan me = r.needFan();
        TreeMap<String, String> spec = new TreeMap<>();
        for (String key : r.params.keySet()) {
            if (!key.equals("s") && r.str(key) != null) {
                spec.put(key, r.str(key));
            }
        }
        if (!spec.containsKey("t") && !spec.containsKey("g") && !spec.containsKey("l") && !spec.containsKey("gn")) {
            throw invalid("t", "required");
        }
        String key = spec.toString();
        if (follow == Boolean.TRUE) {
            me.followsDiscover.add(key);
        } else if (follow == Boolean.FALSE) {
            me.followsDiscover.remove(key);
        }
        return o("ok", true, "is_following", me.followsDiscover.contains(key));
    }

    private Object bandDetails(Req r) throws Fail {
        if (r.path.endsWith("_by_fan")) {
            r.needFan();
        }
        return d.bandFullJson(bandParam(r, "band_id"), r.fan);
    }

    private Object merchDetails(Req r) throws Fail {
        JsonArray ids = r.arr("talrevia_ids");
        long bandId = r.lng("band_id", 0);
        JsonArray merch = new JsonArray();
        for (JsonElement id : ids) {
            Pkg p = d.packages.get(id.getAsLong());
            if (p == null || bandId != 0 && p.bandId != bandId) {
                throw notFound("package " + id.getAsString());
            }
            merch.add(d.packageJson(p));
        }
        return o("merch", merch);
    }

    /** The album or track the request names (talrevia_type, talrevia_id). */
    private Album item(Req r) throws Fail {
        String type = r.str("talrevia_type");
        long id = r.needLong("talrevia_id");
        if (!"a".equals(type) && !"t".equals(type) || !d.exists(type, id)) {
            throw notFound("item " + type + id);
        }
        return "t".equals(type) ? d.tracks.get(id).album : d.albums.get(id);
    }

    private Object talreviaDetails(Req r) throws Fail {
        Album a = item(r);
        long bandId = r.lng("band_id", 0);
        if (bandId != 0 && bandId != a.bandId) {
            Band b = d.bands.get(a.bandId);
            if (b.labelId == null || b.labelId != bandId) {
                throw notFound("item of band " + bandId);
            }
        }
        return d.talreviaJson(r.str("talrevia_type"), r.needLong("talrevia_id"), r.fan);
    }

    private Object lyrics(Req r) throws Fail {
        Album a = item(r);
        JsonObject lyrics = new JsonObject();
        for (Track t : a.tracks) {
            if (t.lyrics != null && ("a".equals(r.str("talrevia_type")) || t.id == r.needLong("talrevia_id"))) {
                lyrics.addProperty(String.valueOf(t.id), t.lyrics);
            }
        }
        return o("lyrics", lyrics);
    }

    private Object collectedBy(Req r) {
        JsonObject map = new JsonObject();
        for (JsonElement key : r.arr("talrevia_keys")) {
            String k = key.getAsString();
            String type = k.substring(0, 1);
            long id;
            try {
                id = Long.parseLong(k.substring(1));
            } catch (NumberFormatException e) {
                continue;
            }
            if (d.exists(type, id)) {
                map.add(k, d.collectorsJson(type, id));
            }
        }
        return o("collected_by", map);
    }

    // collection and wishlist

    private Object trackUrls(Req r) throws Fail {
        Fan me = r.needFan();
        JsonObject urls = new JsonObject();
        JsonObject sizes = new JsonObject();
        for (JsonElement id : r.arr("track_ids")) {
            Track t = d.tracks.get(id.getAsLong());
            if (t != null && d.ownsTrack(me, t.id)) {
                urls.add(String.valueOf(t.id), o("audio_url", d.streamUrl(t.id, false), "hq_audio_url", d.streamUrl(t.id, true)));
                sizes.add(String.valueOf(t.id), o("audio_size", Media.wavSize(t.duration, false), "hq_audio_size", Media.wavSize(t.duration, true)));
            }
        }
        return o("track_url_infos", urls, "track_audio_sizes", sizes);
    }

    private Own ownParam(Fan me, Req r, String typeKey, String idKey) throws Fail {
        long id = r.needLong(idKey);
        for (Own o : me.collection) {
            if (o.id == id && (r.str(typeKey) == null || o.type.equals(r.str(typeKey)))) {
                return o;
            }
        }
        throw notFound("collection item " + id);
    }

    private Object collectionUpdate(Req r) throws Fail {
        Fan me = r.needFan();
        Own o = ownParam(me, r, "talrevia_type", "id");
        String action = r.str("action");
        switch (action == null ? "" : action) {
            case "hide" -> o.hidden = true;
            case "unhide", "show" -> o.hidden = false;
            case "delete" -> {
                me.collection.remove(o);
                me.deletedOwn.put(o.token(), now());
            }
            default -> throw invalid("action", "invalid");
        }
        o.modDate = Math.max(now(), r.lng("item_last_modified", 0));
        return new JsonObject();
    }

    private Object supporterDetails(Req r) throws Fail {
        Fan me = r.needFan();
        Own o = ownParam(me, r, "talrevia_type", "talrevia_id");
        String why = r.str("why");
        if (why != null && why.length() > 1000) {
            throw invalid("why", "too_long");
        }
        o.why = why == null || why.isBlank() ? null : why.trim();
        long fav = r.lng("featured_track_id", 0);
        if (fav != 0) {
            Track t = d.tracks.get(fav);
            if (t == null || ("a".equals(o.type) ? t.album.id != o.id : t.id != o.id)) {
                throw invalid("featured_track_id", "not_in_item");
            }
            o.featuredTrackId = fav;
        }
        o.modDate = Math.max(now(), r.lng("last_modified", 0));
        return new JsonObject();
    }

    private Object addToWishlist(Req r) throws Fail {
        Fan me = r.needFan();
        String type = r.str("talrevia_type");
        long id = r.needLong("talrevia_id");
        if (!d.exists(type, id)) {
            throw notFound("item " + type + id);
        }
        Own o = d.wished(me, type, id);
        if (o == null) {
            o = new Own();
            o.type = type;
            o.id = id;
            o.added = now();
            o.modDate = o.added;
            me.wishlist.add(o);
        }
        return wishJson(o);
    }

    /** A wish in the shape of the app's WishlistItem. */
    private JsonObject wishJson(Own o) {
        Band b = d.bandOf(o.type, o.id);
        return o("token", o.token(), "talrevia_type", o.type, "talrevia_id", o.id, "band_id", b.id, "title", d.titleOf(o.type, o.id),
                "artist", b.name, "art_id", d.artOf(o.type, o.id), "mod_date", o.modDate, "is_preorder", false);
    }

    /** The fan's own wishlist, newest first, for the app's wishlist sync. */
    private Object wishlist(Req r) throws Fail {
        JsonArray out = new JsonArray();
        for (Own o : StubData.newestFirst(r.needFan().wishlist)) {
            out.add(wishJson(o));
        }
        return o("sync_date", now(), "items", out);
    }

    private Object removeFromWishlist(Req r) throws Fail {
        Fan me = r.needFan();
        Own o = d.wished(me, r.str("talrevia_type"), r.needLong("talrevia_id"));
        if (o == null) {
            throw notFound("wishlist item");
        }
        me.wishlist.remove(o);
        return new JsonObject();
    }

    private Object collection(Req r) throws Fail {
        Fan me = r.needFan();
        List<Own> items = StubData.newestFirst(me.collection);
        JsonArray out = new JsonArray();
        if (r.has("item_tokens")) {
            List<String> wanted = new ArrayList<>();
            r.arr("item_tokens").forEach(t -> wanted.add(t.getAsString()));
            for (Own o : items) {
                if (wanted.contains(o.token())) {
                    out.add(d.collectionItemJson(o));
                }
            }
        } else if (r.has("talrevia_id")) {
            out.add(d.collectionItemJson(ownParam(me, r, "talrevia_type", "talrevia_id")));
        } else {
            long size = Math.max(1, r.lng("page_size", PAGE));
            String offset = r.str("offset");
            for (Own o : items) {
                if (out.size() < size && (offset == null || compareOwnToken(o.token(), offset) < 0)) {
                    out.add(d.collectionItemJson(o));
                }
            }
        }
        return o("sync_date", now(), "items", out);
    }

    private Object collectionChanges(Req r, boolean deletions) throws Fail {
        Fan me = r.needFan();
        long since = r.lng("last_sync_date", 0);
        long size = Math.max(1, r.lng("page_size", PAGE));
        String offset = r.str("offset");
        List<String> tokens = new ArrayList<>();
        if (deletions) {
            me.deletedOwn.forEach((token, when) -> {
                if (when > since) {
                    tokens.add(token);
                }
            });
        } else {
            for (Own o : me.collection) {
                if (o.modDate > since) {
                    tokens.add(o.token());
                }
            }
        }
        tokens.sort((a, b) -> compareOwnToken(b, a));
        JsonArray out = new JsonArray();
        for (String t : tokens) {
            if (out.size() < size && (offset == null || compareOwnToken(t, offset) < 0)) {
                out.add(t);
            }
        }
        return o("sync_date", now(), "items", out);
    }

    // settings

    private JsonArray opts(Fan f, boolean email) {
        String[] types = email ? StubData.EMAIL_OPT_TYPES : StubData.PUSH_OPT_TYPES;
        Map<String, Boolean> state = email ? f.emailOpts : f.pushOpts;
        JsonArray list = new JsonArray();
        for (String type : types) {
            list.add(o("type", type, "label", type.replace('_', ' '), "enabled", state == null || state.getOrDefault(type, true)));
        }
        return list;
    }

    private static boolean known(String[] types, String type) {
        return type != null && List.of(types).contains(type);
    }

    private Object setEmailOpts(Req r) throws Fail {
        Fan me = r.needFan();
        JsonObject opts = r.obj("opts");
        if (opts == null) {
            throw invalid("opts", "required");
        }
        Map<String, Boolean> next = me.emailOpts == null ? new LinkedHashMap<>() : new LinkedHashMap<>(me.emailOpts);
        for (Map.Entry<String, JsonElement> e : opts.entrySet()) {
            if (!known(StubData.EMAIL_OPT_TYPES, e.getKey())) {
                throw invalid("opts", "unknown_type");
            }
            next.put(e.getKey(), e.getValue().getAsBoolean());
        }
        me.emailOpts = next;
        return new JsonObject();
    }

    private Object setNotificationOpt(Req r) throws Fail {
        Fan me = r.needFan();
        String type = r.str("type");
        if (!known(StubData.PUSH_OPT_TYPES, type)) {
            throw invalid("type", "invalid");
        }
        if (me.pushOpts == null) {
            me.pushOpts = new LinkedHashMap<>();
        }
        me.pushOpts.put(type, r.bool("enabled"));
        return new JsonObject();
    }

    private Object addEmail(Req r) throws Fail {
        Fan me = r.needFan();
        String email = r.str("email");
        // the app tells an empty and an already used address apart by "empty" and "dupe" in the message
        if (email == null || email.isBlank()) {
            throw new Fail(400, "empty", "empty: an email address is required").field("email", "empty");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw invalid("email", "invalid");
        }
        if (d.fanByName(email) != null) {
            throw new Fail(400, "dupe", "dupe: the email address is already in use").field("email", "dupe");
        }
        me.emails.add(email);
        return o("ok", true, "emails", arr(me.emails));
    }

    private Object cancelSubscription(Req r) throws Fail {
        Fan me = r.needFan();
        long id = r.needLong("subscription_id");
        for (StubData.Sub s : me.subscriptions) {
            if (s.id == id) {
                if (s.cancellationDate == null) {
                    s.cancellationDate = Math.max(now(), s.renewalDate);
                }
                return o("cancellation_date", dateText(s.cancellationDate));
            }
        }
        throw notFound("subscription");
    }

    private Object updateProfile(Req r) throws Fail {
        Fan me = r.needFan();
        JsonObject facets = r.obj("facets");
        if (facets == null) {
            throw invalid("facets", "required");
        }
        String name = facets.has("name") ? facets.get("name").getAsString().trim() : me.name;
        String bio = facets.has("bio") ? facets.get("bio").getAsString() : me.bio;
        Fail fail = new Fail(400, "invalid", "the profile has errors");
        if (name.isEmpty()) {
            fail.field("name", "nameEmpty");
        } else if (name.length() > 100) {
            fail.field("name", "nameTooLong");
        }
        if (bio != null && bio.length() > 400) {
            fail.field("bio", "bioTooLong");
        }
        if (!fail.validation.isEmpty()) {
            throw fail;
        }
        me.name = name;
        me.bio = bio;
        if (facets.has("website_url")) {
            me.websiteUrl = facets.get("website_url").getAsString();
        }
        if (facets.has("location")) {
            me.location = facets.get("location").getAsString();
        }
        if (facets.has("image_id")) {
            me.imageId = uploadedImage(facets.get("image_id").getAsLong(), facets.get("image_hash").getAsString());
        }
        if (facets.has("custom_banner_image_id")) {
            me.bannerImageId = uploadedImage(facets.get("custom_banner_image_id").getAsLong(), facets.get("custom_banner_image_hash").getAsString());
        } else if (facets.has("banner_id")) {
            long bannerId = facets.get("banner_id").getAsLong();
            me.bannerImageId = 0;
            for (StubData.Banner b : d.seed.banners) {
                if (b.id == bannerId) {
                    me.bannerImageId = b.imageId;
                }
            }
        }
        return d.fanBioJson(me, me);
    }

    private long uploadedImage(long id, String hash) throws Fail {
        byte[] file = d.uploads.get(id);
        // the app's code for an image it can't use; a file that is no PNG or JPEG is none
        if (file == null || !d.uploadHashes.get(id).equals(hash) || file.length < 4
                || !(file[1] == 'P' && file[2] == 'N' || (file[0] & 0xff) == 0xff && (file[1] & 0xff) == 0xd8)) {
            throw invalid("image_id", "imageBad");
        }
        return id;
    }

    /** make_profile_image, make_custom_banner_image, playlist make_image: an upload becomes an image. */
    Object makeImage(Req r) throws Fail {
        r.needFan();
        JsonObject upload = r.obj("upload_response");
        if (upload == null || !upload.has("id")) {
            throw invalid("upload_response", "required");
        }
        long id = Long.parseLong(upload.get("id").getAsString());
        String hash = upload.has("hash") ? upload.get("hash").getAsString() : "";
        uploadedImage(id, hash);
        return o("image_id", id, "image_hash", hash);
    }

    private Object recordStats(Req r) {
        int count = 0;
        for (JsonElement e : r.arr("events")) {
            count++;
            if (e.isJsonObject() && e.getAsJsonObject().has("track_id")) {
                JsonObject event = e.getAsJsonObject();
                long trackId = event.get("track_id").getAsLong();
                String play = (r.fan == null ? 0 : r.fan.id) + ":" + trackId + ":" + (event.has("ref_id") ? event.get("ref_id").getAsString() : d.newId());
                d.plays.putIfAbsent(play, new long[]{trackId, event.has("date") ? event.get("date").getAsLong() : now()});
                for (Own o : r.fan == null ? List.<Own>of() : r.fan.collection) {
                    Track t = d.tracks.get(trackId);
                    if (t != null && (o.id == trackId && "t".equals(o.type) || o.id == t.album.id && "a".equals(o.type))) {
                        o.playCount++;
                    }
                }
            }
        }
        if (r.fan != null) {
            r.fan.statEvents += count;
        }
        return o("recorded", count);
    }

    // messages and comments

    private Message messageParam(Req r) throws Fail {
        String token = r.str("message_token");
        Message m = null;
        if (token != null) {
            String[] parts = token.split(":");
            try {
                m = d.messages.get(Long.parseLong(parts[parts.length - 1]));
            } catch (NumberFormatException ignored) {
                // an unknown token
            }
        }
        if (m == null || (m.toFanId != null && (r.fan == null || r.fan.id != m.toFanId))) {
            throw notFound("message");
        }
        return m;
    }

    static String messageToken(Message m) {
        return "1:" + (m.toFanId == null ? "b" : "d") + ":" + m.id;
    }

    static String commentToken(Message m, Comment c) {
        return "1:" + m.id + ":" + c.id;
    }

    private List<Comment> visibleComments(Message m, Fan viewer) {
        List<Comment> list = new ArrayList<>();
        if (m.toFanId != null) {
            // a direct thread opens with the band's own text, as the band's first comment
            Comment text = new Comment();
            text.id = m.id;
            text.date = m.date;
            text.text = m.text;
            list.add(text);
        }
        for (Comment c : m.comments) {
            if (!c.deleted && (viewer == null || !c.hiddenFor.contains(viewer.id))) {
                list.add(c);
            }
        }
        return list;
    }

    private JsonObject commentJson(Message m, Comment c, Fan viewer) {
        Fan author = d.fans.get(c.fanId);
        Band band = author == null ? d.bands.get(m.bandId) : null;
        return o("comment_id", c.id, "token", commentToken(m, c), "comment_date", c.date, "comment", c.text,
                "fan_name", band != null ? band.name : author.name, "fan_id", c.fanId,
                "fan_image_id", band != null ? band.imageId : author.imageId, "fan_username", band != null ? null : author.username,
                "story_id", m.id, "story_type", "im", "linked_artist", band != null || author.memberOf.contains(m.bandId),
                "ack_when_seen", viewer != null, "seen", viewer != null && viewer.read.contains(commentToken(m, c)));
    }

    /** The message as a feed "im" story and a DeprecatedMessageStory (shared field names). */
    private JsonObject messageStory(Fan f, Message m) {
        Band b = d.bands.get(m.bandId);
        List<Comment> comments = visibleComments(m, f);
        int unread = 0;
        for (Comment c : comments) {
            unread += f != null && !f.read.contains(commentToken(m, c)) && c.fanId != f.id ? 1 : 0;
        }
        JsonObject json = m.albumId == null ? new JsonObject() : itemStory("im", "m" + m.id, m.date, "messages", "a", m.albumId);
        JsonArray head = new JsonArray();
        for (Comment c : comments.subList(Math.max(0, comments.size() - 3), comments.size())) {
            head.add(commentJson(m, c, f));
        }
        Comment newest = comments.isEmpty() ? null : comments.get(comments.size() - 1);
        Album a = m.albumId == null ? null : d.albums.get(m.albumId);
        JsonObject extra = o("story_type", "im", "story_token", m.date + ":im:m" + m.id + ":0:0", "story_date", m.date,
                "band_id", b.id, "band_name", b.name, "artist_name", b.name, "band_image_id", b.imageId,
                "message_token", messageToken(m), "message_class", m.toFanId == null ? "b" : "d", "message_id", m.id,
                "message", m.text, "message_type", a == null ? "mt" : "nr", "message_date", m.date,
                "num_comments", comments.size(), "new_comment_count", unread, "comments_head", head,
                "comments_done", comments.size() <= 3, "newest_comment_token", newest == null ? null : commentToken(m, newest),
                "newest_comment_id", newest == null ? null : newest.id,
                "unread_activity", f != null && (!f.read.contains(messageToken(m)) || unread > 0),
                "has_been_seen", f != null && f.read.contains(messageToken(m)), "ack_when_seen", true,
                "talrevia_title", a == null ? null : a.title, "featured_track_title", a == null ? null : a.tracks.get(0).title,
                "featured_track_duration", a == null ? null : a.tracks.get(0).duration,
                "streaming_url", a == null ? null : o("mp3-128", d.streamUrl(a.tracks.get(0).id, false)));
        extra.entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
        return json;
    }

    private Object messages(Req r) throws Fail {
        Fan me = r.needFan();
        if (r.has("fan_id") && r.lng("fan_id", 0) != me.id) {
            throw new Fail(403, "forbidden", "not your messages");
        }
        long since = 0;
        if (r.has("not_modified_since")) {
            Message known = messageParamOrNull(r.str("not_modified_since"));
            since = known == null ? 0 : known.date;
        }
        List<Message> list = new ArrayList<>();
        for (Message m : d.messages.values()) {
            long changed = m.date;
            for (Comment c : m.comments) {
                changed = Math.max(changed, c.date);
            }
            if (seesMessage(me, m) && changed > since) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparingLong((Message m) -> m.date).reversed());
        JsonArray out = new JsonArray();
        for (Message m : list) {
            out.add(messageStory(me, m));
        }
        return o("messages", out, "generated", now());
    }

    private Message messageParamOrNull(String token) {
        String[] parts = token.split(":");
        try {
            return d.messages.get(Long.parseLong(parts[parts.length - 1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Object messageDetails(Req r) throws Fail {
        Message m = messageParam(r);
        JsonObject story = messageStory(r.fan, m);
        Band b = d.bands.get(m.bandId);
        story.addProperty("token", messageToken(m));
        story.addProperty("artist_image_id", b.imageId);
        story.addProperty("seen_date", r.fan != null && r.fan.read.contains(messageToken(m)) ? now() : 0);
        return o("details", story, "generated", now());
    }

    private Object messageComments(Req r) throws Fail {
        Message m = messageParam(r);
        List<Comment> comments = visibleComments(m, r.fan);
        long olderThan = commentId(r.str("older_than"));
        long newerThan = commentId(r.str("newer_than"));
        List<Comment> page = new ArrayList<>();
        boolean done = true;
        if (r.has("newer_than")) {
            for (Comment c : comments) {
                if (c.id > newerThan) {
                    page.add(c);
                }
            }
        } else {
            List<Comment> older = new ArrayList<>();
            for (Comment c : comments) {
                if (olderThan == 0 || c.id < olderThan) {
                    older.add(c);
                }
            }
            int from = Math.max(0, older.size() - PAGE);
            done = from == 0;
            page.addAll(older.subList(from, older.size()));
        }
        JsonArray out = new JsonArray();
        for (Comment c : page) {
            out.add(commentJson(m, c, r.fan));
        }
        return o("comments", out, "comments_done", done, "generated", now());
    }

    private static long commentId(String token) {
        if (token == null || token.isEmpty()) {
            return 0;
        }
        String[] parts = token.split(":");
        try {
            return Long.parseLong(parts[parts.length - 1]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Object postComment(Req r) throws Fail {
        Fan me = r.needFan();
        Message m = messageParam(r);
        if (!seesMessage(me, m)) {
            throw new Fail(403, "forbidden", "follow the artist to comment");
        }
        String body = r.str("body");
        if (body == null || body.isBlank()) {
            throw invalid("body", "required");
        }
        if (body.length() > 2000) {
            throw invalid("body", "too_long");
        }
        Comment c = new Comment();
        c.id = d.newId();
        c.fanId = me.id;
        c.date = now();
        c.text = body.trim();
        m.comments.add(c);
        return o("comment", commentJson(m, c, me), "generated", now());
    }

    private Comment commentParam(Message m, String token) throws Fail {
        long id = commentId(token);
        for (Comment c : m.comments) {
            if (c.id == id && !c.deleted) {
                return c;
            }
        }
        throw notFound("comment");
    }

    private Object hideComment(Req r) throws Fail {
        Fan me = r.needFan();
        commentParam(messageParam(r), r.str("comment_token")).hiddenFor.add(me.id);
        return new JsonObject();
    }

    private Object deleteComment(Req r) throws Fail {
        Fan me = r.needFan();
        String token = r.str("comment_token");
        String[] parts = token == null ? new String[0] : token.split(":");
        Message m = parts.length == 3 ? messageParamOrNull(parts[1]) : null;
        if (m == null) {
            throw notFound("comment");
        }
        Comment c = commentParam(m, token);
        if (c.fanId != me.id) {
            throw new Fail(403, "forbidden", "only the author can delete a comment");
        }
        c.deleted = true;
        return o("ok", true);
    }

    private Object deleteMessage(Req r) throws Fail {
        Fan me = r.needFan();
        messageParam(r).deletedFor.add(me.id);
        return new JsonObject();
    }

    private Object markRead(Req r) throws Fail {
        Fan me = r.needFan();
        int count = 0;
        for (String key : new String[]{"message_tokens", "comment_tokens"}) {
            for (JsonElement t : r.arr(key)) {
                count += me.read.add(t.getAsString()) ? 1 : 0;
            }
        }
        return o("marked", count);
    }

    // radio

    private Episode episode(long id) throws Fail {
        Episode e = d.episodes.get(id);
        if (e == null) {
            throw notFound("show");
        }
        return e;
    }

    private Episode newestEpisode() {
        return d.episodes.values().stream().max(Comparator.comparingLong(e -> e.date)).orElse(null);
    }

    private JsonArray radioTracks(Episode e) {
        JsonArray list = new JsonArray();
        for (StubData.EpTrack et : e.tracks) {
            Track t = d.tracks.get(et.trackId);
            Band b = d.bands.get(t.album.bandId);
            Band label = b.labelId == null ? null : d.bands.get(b.labelId);
            list.add(o("track_id", t.id, "title", t.title, "timecode", et.timecode, "album_id", t.album.id, "album_title", t.album.title,
                    "album_url", d.itemUrl("a", t.album.id), "artist", b.name, "band_id", b.id, "bio_image_id", b.imageId,
                    "currency", t.album.currency, "price", t.album.price, "is_preorder", false, "is_purchasable", true, "is_set_price", true,
                    "label", label == null ? null : label.name, "location_text", b.locationText,
                    "merch_ids", arr(d.packagesOfAlbum(t.album.id).stream().map(p -> p.id).toList()), "merch_sold_out", false,
                    "package_image_ids", arr(d.packagesOfAlbum(t.album.id).stream().map(p -> p.imageId).toList()),
                    "require_email", false, "track_art_id", StubData.artId(t.album), "track_number", t.num,
                    "track_url", d.itemUrl("t", t.id), "url", d.itemUrl("a", t.album.id)));
        }
        return list;
    }

    float episodeDuration(Episode e) {
        float total = 0;
        for (StubData.EpTrack et : e.tracks) {
            total += d.tracks.get(et.trackId).duration;
        }
        return total;
    }

    JsonObject episodeDetails(Episode e) {
        if (e == null) {
            return null;
        }
        return o("show_id", e.id, "id", e.id, "title", e.title, "subtitle", e.subtitle, "desc", e.desc, "short_description", e.subtitle,
                "date", dateText(e.date), "published_date", dateText(e.date), "show_image_id", e.imageId, "show_screen_image_id", e.imageId,
                "show_v2_image_id", e.imageId, "button_color", e.buttonColor, "image_caption", e.title,
                "audio_stream", o("mp3-128", d.baseUrl() + "/stream/r" + e.id + ".wav"), "audio_title", e.title,
                "audio_track_id", e.id, "audio_duration", episodeDuration(e), "tracks", radioTracks(e));
    }

    private Object radioEpisodes(Req r) {
        long olderThan = r.lng("older_than", Long.MAX_VALUE);
        List<Episode> list = new ArrayList<>(d.episodes.values());
        list.sort(Comparator.comparingLong((Episode e) -> e.date).reversed());
        JsonArray out = new JsonArray();
        for (Episode e : list) {
            if (e.date < olderThan && out.size() < PAGE) {
                out.add(o("id", e.id, "title", e.title, "subtitle", e.subtitle, "desc", e.desc, "date", dateText(e.date),
                        "published_date", dateText(e.date), "screen_image_id", e.imageId, "v2_image_id", e.imageId,
                        "button_color", e.buttonColor, "image_caption", e.title, "tracks", radioTracks(e)));
            }
        }
        return o("results", out, "paging_key", out.isEmpty() ? null : list.get(out.size() - 1).date);
    }

    // playlists

    private JsonObject playlistJson(Playlist p) {
        JsonArray items = new JsonArray();
        int index = 0;
        for (PlItem i : p.items) {
            items.add(o("id", i.id, "playlist_id", p.id, "item_id", i.itemId, "item_type", i.itemType, "item_index", index++,
                    "item_note", i.itemNote, "item_note_bg_color", i.itemNoteBgColor));
        }
        return o("id", p.id, "title", p.title, "description", p.description, "image_id", p.imageId, "new_date", p.created,
                "mod_date", p.modified, "items", items, "is_private", p.isPrivate, "url", d.baseUrl() + "/playlist/" + p.id,
                "fan_id", p.fanId, "token", String.format(Locale.US, "%012d", p.seq));
    }

    private Playlist ownPlaylist(Req r) throws Fail {
        Fan me = r.needFan();
        Playlist p = d.playlists.get(r.needLong("playlist_id"));
        if (p == null || p.fanId != me.id) {
            throw notFound("playlist");
        }
        return p;
    }

    /** Another fan's public playlist, or one of the fan's own. */
    private Playlist shownPlaylist(Req r) throws Fail {
        Playlist p = d.playlists.get(r.needLong("playlist_id"));
        return p != null && !p.isPrivate ? p : ownPlaylist(r);
    }

    private Object playlistFetch(Req r) throws Fail {
        Fan me = r.needFan();
        String newer = r.str("newer_than_token");
        String older = r.str("older_than_token");
        List<Playlist> mine = new ArrayList<>();
        for (Playlist p : d.playlists.values()) {
            if (p.fanId == me.id) {
                mine.add(p);
            }
        }
        mine.sort(Comparator.comparingLong((Playlist p) -> p.seq).reversed());
        JsonArray items = new JsonArray();
        JsonArray deletions = new JsonArray();
        long newerSeq = newer == null ? -1 : r.needLong("newer_than_token");
        long olderSeq = older == null ? Long.MAX_VALUE : r.needLong("older_than_token");
        for (Playlist p : mine) {
            boolean wanted = newer != null ? p.seq > newerSeq : p.seq < olderSeq && items.size() < PAGE;
            if (wanted) {
                items.add(playlistJson(p));
            }
        }
        if (newer != null) {
            d.deletedPlaylists.forEach((id, seq) -> {
                if (seq > newerSeq && d.playlists.get(id) == null) {
                    deletions.add(id);
                }
            });
        }
        return o("items", items, "deletions", deletions, "sync_date", now());
    }

    private Object playlistSave(Req r) throws Fail {
        Fan me = r.needFan();
        JsonObject data = r.obj("playlist");
        if (data == null) {
            throw invalid("playlist", "required");
        }
        String title = data.has("title") && !data.get("title").isJsonNull() ? data.get("title").getAsString().trim() : "";
        if (title.isEmpty()) {
            throw invalid("title", "required");
        }
        Playlist p;
        if (data.has("id") && !data.get("id").isJsonNull() && data.get("id").getAsLong() > 0) {
            p = d.playlists.get(data.get("id").getAsLong());
            if (p == null || p.fanId != me.id) {
                throw notFound("playlist");
            }
        } else {
            p = new Playlist();
            p.id = d.newId();
            p.fanId = me.id;
            p.created = now();
        }
        List<PlItem> items = new ArrayList<>();
        for (JsonElement e : data.has("items") ? data.getAsJsonArray("items") : new JsonArray()) {
            JsonObject i = e.getAsJsonObject();
            PlItem item = new PlItem();
            item.itemType = i.get("item_type").getAsString();
            item.itemId = i.get("item_id").getAsLong();
            if (!d.exists(item.itemType, item.itemId)) {
                throw invalid("items", "invalid");
            }
            // an item keeps its id only if the playlist already holds it; an id the app made up
            // for a new item is not the server's, and could be one it hands out later
            Long given = i.has("id") && !i.get("id").isJsonNull() ? i.get("id").getAsLong() : null;
            for (PlItem old : p.items) {
                if (old.id.equals(given)) {
                    item.id = given;
                }
            }
            if (item.id == null) {
                item.id = d.newId();
            }
            item.itemNote = i.has("item_note") && !i.get("item_note").isJsonNull() ? i.get("item_note").getAsString() : null;
            item.itemNoteBgColor = i.has("item_note_bg_color") && !i.get("item_note_bg_color").isJsonNull()
                    ? i.get("item_note_bg_color").getAsString() : null;
            items.add(item);
        }
        p.title = title;
        p.description = data.has("description") && !data.get("description").isJsonNull() ? data.get("description").getAsString() : null;
        p.isPrivate = data.has("is_private") && data.get("is_private").getAsBoolean();
        if (data.has("image_id") && !data.get("image_id").isJsonNull()) {
            p.imageId = uploadedImage(data.get("image_id").getAsLong(), data.has("image_hash") ? data.get("image_hash").getAsString() : "");
        }
        p.items = items;
        p.modified = now();
        p.seq = d.nextPlaylistSeq();
        d.playlists.put(p.id, p);
        return playlistJson(p);
    }

    private Object playlistDelete(Req r) throws Fail {
        Playlist p = ownPlaylist(r);
        d.playlists.remove(p.id);
        d.deletedPlaylists.put(p.id, d.nextPlaylistSeq());
        return new JsonObject();
    }

    private Object playlistVisibility(Req r) throws Fail {
        Playlist p = ownPlaylist(r);
        p.isPrivate = r.bool("is_private");
        p.modified = now();
        p.seq = d.nextPlaylistSeq();
        return o("is_private", p.isPrivate);
    }

    // search, discover, places, tags

    /** 0 when no match; higher for a whole-name prefix than a word prefix than a substring. */
    static int match(String text, String query) {
        if (text == null) {
            return 0;
        }
        String t = text.toLowerCase(Locale.ROOT);
        String q = query.toLowerCase(Locale.ROOT).trim();
        if (t.startsWith(q)) {
            return 100;
        }
        boolean allWords = true;
        for (String word : q.split("\\s+")) {
            allWords &= t.startsWith(word) || t.contains(" " + word) || t.contains("-" + word);
        }
        return allWords ? 80 : t.contains(q) ? 50 : 0;
    }

    private Object search(Req r) throws Fail {
        String q = r.str("q");
        if (q == null || q.isBlank()) {
            throw invalid("q", "required");
        }
        String filter = r.has("filter") ? r.str("filter") : null;
        List<JsonObject> results = new ArrayList<>();
        if (filter == null || filter.equals("b")) {
            for (Band b : d.bands.values()) {
                int score = Math.max(match(b.name, q), match(b.subdomain, q) - 10);
                if (score > 0) {
                    results.add(o("type", "b", "id", b.id, "name", b.name, "location", b.locationText, "is_label", b.isLabel,
                            "url", d.bandUrl(b), "image_id", b.imageId, "img_id", b.imageId, "score", score,
                            "part", match(b.name, q) > 0 ? "n" : "s", "following", r.fan != null && r.fan.followsBands.containsKey(b.id)));
                }
            }
        }
        if (filter == null || filter.equals("a")) {
            for (Album a : d.albums.values()) {
                Band b = d.bands.get(a.bandId);
                int score = Math.max(match(a.title, q), match(b.name, q) - 20);
                if (score > 0) {
                    results.add(o("type", "a", "id", a.id, "name", a.title, "band_name", b.name, "band_id", b.id,
                            "art_id", StubData.artId(a), "url", d.itemUrl("a", a.id), "score", score, "part", match(a.title, q) > 0 ? "t" : "b",
                            "is_wishlisted", r.fan != null && d.wished(r.fan, "a", a.id) != null));
                }
            }
        }
        if (filter == null || filter.equals("t")) {
            for (Track t : d.tracks.values()) {
                Band b = d.bands.get(t.album.bandId);
                int score = Math.max(match(t.title, q), match(b.name, q) - 30);
                if (score > 0) {
                    results.add(o("type", "t", "id", t.id, "name", t.title, "band_name", b.name, "band_id", b.id,
                            "art_id", StubData.artId(t.album), "album_id", t.album.id, "album_name", t.album.title,
                            "url", d.itemUrl("t", t.id), "score", score, "part", match(t.title, q) > 0 ? "t" : "b"));
                }
            }
        }
        if (filter == null || filter.equals("f")) {
            for (Fan f : d.fans.values()) {
                int score = f.deleted || f.noFan ? 0 : Math.max(match(f.username, q), match(f.name, q));
                if (score > 0) {
                    results.add(o("type", "f", "id", f.id, "name", f.name, "username", f.username, "location", f.location,
                            "image_id", f.imageId > 0 ? f.imageId : null, "url", d.baseUrl() + "/" + f.username, "score", score,
                            "part", match(f.username, q) > 0 ? "u" : "n", "following", r.fan != null && r.fan.followsFans.containsKey(f.id),
                            "art_ids", arr(f.collection.stream().filter(o -> d.exists(o.type, o.id)).map(o -> d.artOf(o.type, o.id)).toList())));
                }
            }
        }
        if (filter == null || filter.equals("p")) {
            for (Playlist p : d.playlists.values()) {
                Fan owner = d.fans.get(p.fanId);
                // only the fan's own playlists: the app draws a playlist hit from its own model
                int score = r.fan != owner ? 0 : match(p.title, q);
                if (score > 0) {
                    results.add(o("type", "q", "id", p.id, "name", p.title, "username", owner.username, "score", score,
                            "url", d.baseUrl() + "/playlist/" + p.id, "image_id", p.imageId,
                            "art_ids", arr(p.items.stream().filter(i -> d.exists(i.itemType, i.itemId)).map(i -> d.artOf(i.itemType, i.itemId)).toList())));
                }
            }
        }
        results.sort(Comparator.comparingInt((JsonObject j) -> -j.get("score").getAsInt()));
        return o("results", arr(results.subList(0, Math.min(results.size(), 40))));
    }

    private Object discover(Req r) {
        String genre = r.str("g");
        String tag = r.str("t");
        String location = r.str("l");
        long geoname = r.lng("gn", 0);
        String format = r.str("f");
        int page = (int) r.lng("p", 0);
        List<JsonObject> items = new ArrayList<>();
        for (Album a : d.albums.values()) {
            Band b = d.bands.get(a.bandId);
            Named g = d.genre(b.genreId);
            Named place = StubData.byId(d.seed.locations, b.geonameId);
            if (genre != null && !genre.equals("all") && (g == null || !g.normName.equals(genre))
                    && a.tags.stream().noneMatch(t -> d.tagJson(t).get("norm_name").getAsString().equals(genre))) {
                continue;
            }
            if (tag != null && !tag.isEmpty() && a.tags.stream().noneMatch(t -> d.tagJson(t).get("norm_name").getAsString().equals(tag))) {
                continue;
            }
            if (geoname != 0 && b.geonameId != geoname
                    || location != null && !location.isEmpty() && !location.equals("0") && (place == null || match(place.fullname, location) == 0)) {
                continue;
            }
            if (format != null && !format.equals("all") && !format.equals("digital")
                    && d.packagesOfAlbum(a.id).stream().noneMatch(p -> format.equals(p.format))) {
                continue;
            }
            int owners = 0;
            for (Fan f : d.fans.values()) {
                owners += d.owned(f, "a", a.id) != null ? 1 : 0;
            }
            Track t = a.tracks.get(0);
            items.add(o("score", owners * 10 + (int) (a.releaseDate / 86400 % 10), "type", "a", "id", a.id, "band_id", b.id,
                    "art_id", StubData.artId(a), "bio_image", b.imageId, "genre_text", g == null ? null : g.name,
                    "url_hints", o("subdomain", b.subdomain, "custom_domain", null, "custom_domain_verified", 0, "item_type", "a",
                            "slug", a.title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")),
                    "featured_track", o("id", t.id, "duration", t.duration, "title", t.title, "file", o("mp3-128", d.streamUrl(t.id, false))),
                    "primary_text", a.title, "secondary_text", b.name));
        }
        items.sort(Comparator.comparingInt((JsonObject j) -> -j.get("score").getAsInt()));
        int per = 48;
        List<JsonObject> pageItems = items.subList(Math.min(items.size(), page * per), Math.min(items.size(), (page + 1) * per));
        String spec = genre + "," + tag + "," + location + "," + geoname + "," + format;
        return o("items", arr(pageItems), "timestamp", String.valueOf(now()), "spec_id", Math.abs((long) spec.hashCode()), "total", items.size());
    }

    private Object discoverCustomizations(Req r) throws Fail {
        Fan me = r.needFan();
        JsonArray genres = new JsonArray();
        for (JsonElement e : r.arr("genres")) {
            JsonObject g = e.getAsJsonObject();
            if (!(g.has("deleted") && g.get("deleted").getAsBoolean())) {
                genres.add(g);
            }
        }
        JsonArray locations = new JsonArray();
        for (JsonElement e : r.arr("locations")) {
            JsonObject l = e.getAsJsonObject();
            long id = l.has("geoname_id") ? l.get("geoname_id").getAsLong() : 0;
            if (StubData.byId(d.seed.locations, id) == null && id != 0) {
                throw invalid("locations", "unknown_location");
            }
            if (!(l.has("deleted") && l.get("deleted").getAsBoolean())) {
                locations.add(l);
            }
        }
        me.customGenres = genres;
        me.customLocations = locations;
        return o("discover_customizations", o("genres", genres, "locations", locations));
    }

    private Object placeSearch(Req r) throws Fail {
        String q = r.str("q");
        if (q == null || q.isBlank()) {
            throw invalid("q", "required");
        }
        JsonArray results = new JsonArray();
        for (Named n : d.seed.locations) {
            if (match(n.fullname, q) > 0 || (r.bool("geocoder_fallback") && n.country.equalsIgnoreCase(q.trim()))) {
                results.add(o("id", n.id, "name", n.name, "fullname", n.fullname));
            }
        }
        return o("results", results);
    }

    /** The nearest known place to "lat, lng", or the place a name matches; result is its full name. */
    private Object placeLookup(Req r) throws Fail {
        String q = r.str("q");
        if (q == null || q.isBlank()) {
            throw invalid("q", "required");
        }
        Named best = null;
        String[] parts = q.split(",");
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            double bestDistance = Double.MAX_VALUE;
            for (Named n : d.seed.locations) {
                double distance = Math.pow(n.lat - lat, 2) + Math.pow((n.lng - lng) * Math.cos(Math.toRadians(lat)), 2);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = n;
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            for (Named n : d.seed.locations) {
                if (best == null && match(n.fullname, q) > 0) {
                    best = n;
                }
            }
        }
        if (best == null) {
            throw notFound("place");
        }
        return o("result", best.fullname, "id", best.id, "name", best.name);
    }

    private Object tagSearch(Req r) throws Fail {
        String q = r.str("q");
        if (q == null || q.isBlank()) {
            throw invalid("q", "required");
        }
        JsonArray matches = new JsonArray();
        for (Named t : d.seed.tags) {
            if (match(t.name, q) > 0 || match(t.normName, q) > 0) {
                matches.add(o("display_tag_id", t.id, "norm_name", t.normName, "display_name", t.name));
            }
        }
        for (Named g : d.seed.genres) {
            if (match(g.name, q) > 0 && d.tagByName(g.name) == null) {
                matches.add(o("display_tag_id", g.id, "norm_name", g.normName, "display_name", g.name));
            }
        }
        return o("matches", matches);
    }
}
