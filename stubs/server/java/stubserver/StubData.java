// Stand-in for the store's web API: its data. The seed comes from stubs/server/data.json; logins,
// follows, collections, playlists, comments and the rest change it while the server runs.
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The catalogue (bands, albums, tracks, packages, radio), the fans and their state, sessions, and
 * the JSON forms of these in the shapes of the app's data classes (snake_case names, Unix-second
 * dates). Callers hold the lock on this object.
 */
class StubData {

    // seed and state classes; field names map to data.json's snake_case keys

    static class Fan {
        long id;
        String username, password, email, name, location, bio, websiteUrl;
        long imageId, bannerImageId;
        String imageHash;
        int genreId;
        boolean privateWishlist;
        /** Store staff: the admin screen's impersonation (admin_impersonate_fan) works for them. */
        boolean staff;
        /** An artist account without a fan account: the fan login refuses it until a sign-up adds one. */
        boolean noFan;
        double giftCardBalance;
        List<Long> memberOf = new ArrayList<>();
        Map<Long, Long> followsBands = new LinkedHashMap<>();
        Map<Long, Long> followsFans = new LinkedHashMap<>();
        List<Own> collection = new ArrayList<>();
        List<Own> wishlist = new ArrayList<>();
        List<Sub> subscriptions = new ArrayList<>();
        List<Playlist> playlists = new ArrayList<>();
        // runtime only
        Map<String, Boolean> emailOpts;
        Map<String, Boolean> pushOpts;
        Set<Long> dismissed = new HashSet<>();
        Set<String> read = new HashSet<>();
        /** Followed discover listings, each by its args (t, g, l, gn, f ...) without the sort. */
        Set<String> followsDiscover = new HashSet<>();
        Map<String, Long> deletedOwn = new LinkedHashMap<>();
        List<String> emails = new ArrayList<>();
        JsonObject storedCard;
        Long addressId;
        boolean deleted;
        /** Signed up here: the email address was never confirmed. */
        boolean unverified;
        JsonArray customGenres = new JsonArray();
        JsonArray customLocations = new JsonArray();
        int statEvents;
    }

    /** An item in a fan's collection or wishlist. */
    static class Own {
        String type;
        long id;
        long added;
        String why;
        Long featuredTrackId;
        long modDate;
        boolean hidden;
        boolean redeemed;
        int playCount;

        String token() {
            return added + ":" + type + ":" + id;
        }

        String key() {
            return type + id;
        }
    }

    static class Sub {
        long id, bandId, renewalDate;
        Long cancellationDate;
    }

    static class Band {
        long id;
        String name, subdomain, bio, locationText;
        Long labelId;
        long geonameId, imageId, headerImageId;
        int genreId;
        boolean isLabel;
        List<String> tags = new ArrayList<>();
        List<Site> sites = new ArrayList<>();
        List<Show> shows = new ArrayList<>();
    }

    static class Site {
        String title, url;
    }

    static class Show {
        long date;
        String venue, loc;
    }

    static class Album {
        long id, bandId, releaseDate;
        String title, about, credits, currency;
        double price;
        Boolean setPrice;
        /** The artist asks for the email (and country) of whoever downloads it for free. */
        boolean requireEmail;
        boolean preorder;
        List<String> tags = new ArrayList<>();
        List<Track> tracks = new ArrayList<>();
    }

    static class Track {
        long id;
        String title, lyrics;
        float duration;
        double price;
        transient Album album;
        transient int num;
    }

    static class Pkg {
        long id, bandId, typeId, imageId;
        Long albumId;
        String title, typeName, format, description, currency, country;
        double price, shippingDomestic, shippingIntl, shippingAdditional;
        int quantityAvailable, quantitySold;
    }

    static class Named {
        long id;
        String name, normName, fullname, country;
        double lat, lng;
    }

    static class Featured {
        long id, date, albumId;
        String title, description;
    }

    static class Episode {
        long id, date, imageId;
        String title, subtitle, desc, buttonColor;
        List<EpTrack> tracks = new ArrayList<>();
    }

    static class EpTrack {
        long trackId;
        float timecode;
    }

    static class Message {
        long id, bandId, date;
        Long toFanId, albumId;
        String text;
        List<Comment> comments = new ArrayList<>();
        transient Set<Long> deletedFor = new HashSet<>();
    }

    static class Comment {
        long id, fanId, date;
        String text;
        transient boolean deleted;
        transient Set<Long> hiddenFor = new HashSet<>();
    }

    static class Code {
        String code, type;
        long id;
        Long usedBy;
    }

    static class MerchOrder {
        long paymentId, bandId, date;
        String buyerName, buyerEmail, buyerNote;
        JsonObject address, originalAddress;
        List<OrderItem> items = new ArrayList<>();
    }

    static class OrderItem {
        long saleItemId, packageId;
        int quantity;
        double price;
        String currency;
        Long shipped;
    }

    static class Banner {
        long id, imageId, mobileImageId;
        int alignment;
        String name;
    }

    /** A notice the server info carries (its "banners"); for everyone, or only for the fans named. */
    static class Notice {
        String name, text, targetPath;
        boolean dismissible;
        List<Long> fanIds;
    }

    static class Playlist {
        long id, fanId, created, modified, seq;
        String title, description, imageHash;
        Long imageId;
        boolean isPrivate;
        List<PlItem> items = new ArrayList<>();
    }

    static class PlItem {
        Long id;
        String itemType, itemNote, itemNoteBgColor;
        long itemId;
    }

    static class Seed {
        List<Named> genres, tags, locations;
        List<Fan> fans;
        List<Band> bands;
        List<Album> albums;
        List<Pkg> packages;
        Map<String, Double> taxRates, currencyRates;
        List<Featured> featured;
        List<Episode> radio;
        List<Message> messages;
        List<Code> redeemCodes;
        List<MerchOrder> merchOrders;
        List<Banner> banners;
        List<Notice> notices;
    }

    static final Gson SEED_GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    static final String[] EMAIL_OPT_TYPES = {"newsletter", "new_releases", "messages", "fan_activity"};
    static final String[] PUSH_OPT_TYPES = {"new_follower", "new_release", "message", "comment_reply"};
    static final long ACCESS_SECONDS = 3600;

    final Seed seed;
    final Map<Long, Fan> fans = new LinkedHashMap<>();
    final Map<Long, Band> bands = new LinkedHashMap<>();
    final Map<Long, Album> albums = new LinkedHashMap<>();
    final Map<Long, Track> tracks = new LinkedHashMap<>();
    final Map<Long, Pkg> packages = new LinkedHashMap<>();
    final Map<Long, Episode> episodes = new LinkedHashMap<>();
    final Map<Long, Message> messages = new LinkedHashMap<>();
    final Map<Long, Playlist> playlists = new LinkedHashMap<>();
    final Map<Long, Long> deletedPlaylists = new LinkedHashMap<>();
    /** Track plays the app reported, {track id, date}, one per play (its events share a ref_id). */
    final Map<String, long[]> plays = new LinkedHashMap<>();
    final Map<Long, byte[]> uploads = new HashMap<>();
    final Map<Long, String> uploadHashes = new HashMap<>();
    final Map<String, JsonObject> cardTokens = new HashMap<>();
    final Map<Long, JsonObject> addresses = new LinkedHashMap<>();
    final Map<Long, JsonObject> carts = new LinkedHashMap<>();
    final Map<String, Long> pageSessions = new HashMap<>();
    private final Map<String, long[]> accessTokens = new HashMap<>();
    private final Map<String, Long> refreshTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    final String uploadPolicy;
    final String uploadSignature;
    private long nextId = 100000;
    private long playlistSeq = 0;
    private String baseUrl = "http://localhost";

    StubData(String seedJson) {
        seed = SEED_GSON.fromJson(seedJson, Seed.class);
        for (Fan f : seed.fans) {
            fans.put(f.id, f);
            f.emails.add(f.email);
            for (Playlist p : f.playlists) {
                p.fanId = f.id;
                p.modified = p.created;
                p.seq = ++playlistSeq;
                for (PlItem item : p.items) {
                    item.id = newId();
                }
                playlists.put(p.id, p);
            }
            for (Own o : f.collection) {
                o.modDate = o.added;
            }
            for (Own o : f.wishlist) {
                o.modDate = o.added;
            }
        }
        for (Band b : seed.bands) {
            bands.put(b.id, b);
            Named place = byId(seed.locations, b.geonameId);
            b.locationText = place == null ? null : place.fullname;
        }
        for (Album a : seed.albums) {
            albums.put(a.id, a);
            int num = 1;
            for (Track t : a.tracks) {
                t.album = a;
                t.num = num++;
                tracks.put(t.id, t);
            }
        }
        for (Pkg p : seed.packages) {
            packages.put(p.id, p);
        }
        for (Episode e : seed.radio) {
            episodes.put(e.id, e);
        }
        for (Message m : seed.messages) {
            m.deletedFor = new HashSet<>();
            for (Comment c : m.comments) {
                c.hiddenFor = new HashSet<>();
            }
            messages.put(m.id, m);
        }
        for (MerchOrder o : seed.merchOrders) {
            o.originalAddress = o.address.deepCopy();
        }
        uploadPolicy = randomToken(12);
        uploadSignature = sign(uploadPolicy);
    }

    // ids, tokens, time

    long newId() {
        return ++nextId;
    }

    long nextPlaylistSeq() {
        return ++playlistSeq;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** A short keyed hash, used as the signature of addresses, carts and uploads. */
    String sign(String text) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(("stub-server:" + uploadPolicyOrEmpty() + ":" + text).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(sha.digest()).substring(0, 20);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String uploadPolicyOrEmpty() {
        return uploadPolicy == null ? "" : uploadPolicy;
    }

    /** Dates the app reads as text (its JsonDateTypeAdapter, Utils.parseDate): "17 Dec 2024 04:01:00 GMT". */
    static String dateText(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(seconds * 1000));
    }

    void setBaseUrl(String url) {
        baseUrl = url;
    }

    String baseUrl() {
        return baseUrl;
    }

    /** host:port, as the upload info and the uploads' server name give it. */
    String hostPort() {
        return baseUrl.substring(baseUrl.indexOf("://") + 3);
    }

    // sessions

    /** Issues new tokens: {"access_token","refresh_token","expires_in","token_type"}. */
    JsonObject issueTokens(Fan fan) {
        String access = randomToken(20);
        String refresh = randomToken(20);
        accessTokens.put(access, new long[]{fan.id, now() + ACCESS_SECONDS});
        refreshTokens.put(refresh, fan.id);
        return o("access_token", access, "refresh_token", refresh, "expires_in", ACCESS_SECONDS, "token_type", "bearer",
                "fan_id", fan.id, "username", fan.username);
    }

    Fan fanForToken(String token) {
        long[] session = accessTokens.get(token);
        if (session == null || session[1] < now()) {
            return null;
        }
        Fan fan = fans.get(session[0]);
        return fan == null || fan.deleted ? null : fan;
    }

    Fan useRefreshToken(String token) {
        Long fanId = refreshTokens.remove(token);
        return fanId == null ? null : fans.get(fanId);
    }

    void dropSessions(Fan fan) {
        accessTokens.values().removeIf(s -> s[0] == fan.id);
        refreshTokens.values().removeIf(id -> id == fan.id);
    }

    /** A web page's own session: the page form posts it back instead of a header. */
    String pageSession(Fan fan) {
        String key = randomToken(12);
        pageSessions.put(key, fan == null ? 0L : fan.id);
        return key;
    }

    Fan pageFan(String key) {
        Long id = key == null ? null : pageSessions.get(key);
        return id == null ? null : fans.get(id);
    }

    // lookups

    static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    static Named byId(List<Named> list, long id) {
        for (Named n : list) {
            if (n.id == id) {
                return n;
            }
        }
        return null;
    }

    Fan fanByName(String usernameOrEmail) {
        for (Fan f : fans.values()) {
            if (!f.deleted && (f.username.equalsIgnoreCase(usernameOrEmail) || f.emails.stream().anyMatch(e -> e.equalsIgnoreCase(usernameOrEmail)))) {
                return f;
            }
        }
        return null;
    }

    Named genre(int id) {
        return byId(seed.genres, id);
    }

    Named tagByName(String name) {
        for (Named t : seed.tags) {
            if (t.name.equalsIgnoreCase(name) || t.normName.equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    /** The band an item sells under: the album's band (a track's album's band). */
    Band bandOf(String type, long id) {
        Album a = "t".equals(type) ? (tracks.containsKey(id) ? tracks.get(id).album : null) : albums.get(id);
        if ("p".equals(type)) {
            Pkg p = packages.get(id);
            return p == null ? null : bands.get(p.bandId);
        }
        return a == null ? null : bands.get(a.bandId);
    }

    boolean exists(String type, long id) {
        return switch (type == null ? "" : type) {
            case "a" -> albums.containsKey(id);
            case "t" -> tracks.containsKey(id);
            case "p" -> packages.containsKey(id);
            default -> false;
        };
    }

    String titleOf(String type, long id) {
        return "t".equals(type) ? tracks.get(id).title : "p".equals(type) ? packages.get(id).title : albums.get(id).title;
    }

    long artOf(String type, long id) {
        if ("p".equals(type)) {
            return packages.get(id).imageId;
        }
        Album a = "t".equals(type) ? tracks.get(id).album : albums.get(id);
        return artId(a);
    }

    static long artId(Album a) {
        return 10000 + a.id;
    }

    double priceOf(String type, long id) {
        return "t".equals(type) ? tracks.get(id).price : "p".equals(type) ? packages.get(id).price : albums.get(id).price;
    }

    String currencyOf(String type, long id) {
        return "p".equals(type) ? packages.get(id).currency : "t".equals(type) ? tracks.get(id).album.currency : albums.get(id).currency;
    }

    List<Pkg> packagesOfAlbum(long albumId) {
        List<Pkg> list = new ArrayList<>();
        for (Pkg p : packages.values()) {
            if (p.albumId != null && p.albumId == albumId) {
                list.add(p);
            }
        }
        return list;
    }

    Own owned(Fan fan, String type, long id) {
        for (Own o : fan.collection) {
            if (o.type.equals(type) && o.id == id) {
                return o;
            }
        }
        return null;
    }

    /** Owned directly, or a track of an owned album. */
    boolean ownsTrack(Fan fan, long trackId) {
        Track t = tracks.get(trackId);
        return owned(fan, "t", trackId) != null || (t != null && owned(fan, "a", t.album.id) != null);
    }

    Own wished(Fan fan, String type, long id) {
        for (Own o : fan.wishlist) {
            if (o.type.equals(type) && o.id == id) {
                return o;
            }
        }
        return null;
    }

    /** The fans who follow fanId, with the date they did. */
    Map<Long, Long> followersOf(long fanId) {
        Map<Long, Long> followers = new LinkedHashMap<>();
        for (Fan f : fans.values()) {
            if (!f.deleted && f.followsFans.containsKey(fanId)) {
                followers.put(f.id, f.followsFans.get(fanId));
            }
        }
        return followers;
    }

    /** How a fan follows a band: directly, through its label, or not (null). */
    String followType(Fan fan, Band band) {
        if (fan == null) {
            return null;
        }
        if (fan.followsBands.containsKey(band.id)) {
            return "direct_band_follow"; // the story's "labelish" tells a label apart
        }
        if (band.labelId != null && fan.followsBands.containsKey(band.labelId)) {
            return "label_mate_follow";
        }
        return null;
    }

    // JSON

    /** A JSON object from key/value pairs; null values are left out. */
    static JsonObject o(Object... kv) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v != null) {
                json.add((String) kv[i], v instanceof JsonElement e ? e : StubServer.GSON.toJsonTree(v));
            }
        }
        return json;
    }

    static JsonArray arr(Iterable<?> items) {
        JsonArray array = new JsonArray();
        for (Object item : items) {
            array.add(item instanceof JsonElement e ? e : StubServer.GSON.toJsonTree(item));
        }
        return array;
    }

    static JsonObject ok() {
        return o("ok", true);
    }

    String imageUrl(long imageId) {
        return String.format(Locale.US, "%s/img/%010d_%d.jpg", baseUrl, imageId, 10);
    }

    String streamUrl(long trackId, boolean hq) {
        return baseUrl + "/stream/t" + trackId + ".wav" + (hq ? "?hq=1" : "");
    }

    String itemUrl(String type, long id) {
        Band b = bandOf(type, id);
        String sub = b == null ? "music" : b.subdomain;
        return baseUrl + "/" + sub + itemPath(type, id);
    }

    /** An item's page path under its band's page, as the collection sync sends it. */
    String itemPath(String type, long id) {
        return ("t".equals(type) ? "/track/" : "p".equals(type) ? "/merch/" : "/album/") + id;
    }

    String bandUrl(Band b) {
        return baseUrl + "/" + b.subdomain;
    }

    JsonObject tagJson(String tagName) {
        Named t = tagByName(tagName);
        String norm = t == null ? tagName.toLowerCase(Locale.ROOT).replace(' ', '-') : t.normName;
        return o("name", t == null ? tagName : t.name, "norm_name", norm, "isloc", false, "id", t == null ? null : t.id);
    }

    JsonArray tagsJson(List<String> names) {
        JsonArray array = new JsonArray();
        for (String n : names) {
            array.add(tagJson(n));
        }
        return array;
    }

    /** A track in the shape of UnownedTalreviaTrack / ServerTrackInfo. */
    JsonObject trackJson(Track t) {
        Album a = t.album;
        Band b = bands.get(a.bandId);
        Band label = b.labelId == null ? null : bands.get(b.labelId);
        return o("track_id", t.id, "title", t.title, "band_id", b.id, "band_name", b.name, "album_id", a.id,
                "album_title", a.title, "art_id", artId(a), "track_num", t.num, "track_number", t.num, "duration", t.duration,
                "label", label == null ? null : label.name, "label_id", label == null ? null : label.id,
                "has_lyrics", t.lyrics != null, "is_streamable", true, "is_purchasable", true, "is_set_price", true,
                "price", t.price, "currency", a.currency, "merch_ids", arr(List.of()), "merch_sold_out", false,
                "streaming_url", o("mp3-128", streamUrl(t.id, false), "mp3-v0", streamUrl(t.id, true)),
                "url", itemUrl("t", t.id));
    }

    JsonObject bandInfoJson(Band b, Fan viewer) {
        return o("band_id", b.id, "id", b.id, "name", b.name, "bio", b.bio, "image_id", b.imageId, "bio_image_id", b.imageId,
                "header_image_id", b.headerImageId > 0 ? b.headerImageId : null, "location", b.locationText,
                "is_following", viewer != null && viewer.followsBands.containsKey(b.id));
    }

    /** Album or track details: UnownedTalreviaDetails, which TalreviaInfo.parseJSON reads too. */
    JsonObject talreviaJson(String type, long id, Fan viewer) {
        Album a = "t".equals(type) ? tracks.get(id).album : albums.get(id);
        Band b = bands.get(a.bandId);
        Band label = b.labelId == null ? null : bands.get(b.labelId);
        List<JsonElement> trackList = new ArrayList<>();
        for (Track t : a.tracks) {
            if ("a".equals(type) || t.id == id) {
                trackList.add(trackJson(t));
            }
        }
        Track single = "t".equals(type) ? tracks.get(id) : null;
        JsonObject lite = new JsonObject();
        JsonArray packageArt = new JsonArray();
        JsonArray merchIds = new JsonArray();
        for (Pkg p : packagesOfAlbum(a.id)) {
            lite.add(String.valueOf(p.id), o("id", p.id, "title", p.title, "image_ids", arr(List.of(p.imageId))));
            packageArt.add(p.imageId);
            merchIds.add(p.id);
        }
        boolean soldOut = !merchIds.isEmpty() && packagesOfAlbum(a.id).stream().allMatch(p -> p.quantityAvailable == 0);
        return o("id", id, "type", type, "title", single == null ? a.title : single.title,
                "featured_track_id", single == null ? a.tracks.get(0).id : single.id, "art_id", artId(a),
                "band", bandInfoJson(b, viewer), "album_id", single == null ? null : a.id, "album_title", single == null ? null : a.title,
                "about", a.about, "credits", a.credits, "release_date", a.releaseDate, "release_date_string", dateText(a.releaseDate),
                "streaming_limit", 3, "bandcamp_url", bandUrl(b), "num_downloadable_tracks", trackList.size(),
                "tracks", arr(trackList), "tags", tagsJson(a.tags), "label", label == null ? null : label.name,
                "label_id", label == null ? null : label.id, "is_preorder", a.preorder,
                "price", single == null ? a.price : single.price, "currency", a.currency, "has_digital_download", true,
                "free_download", false, "package_details_lite", lite, "package_art", packageArt, "merch_ids", merchIds,
                "merch_sold_out", soldOut, "is_wishlisted", viewer != null && wished(viewer, type, id) != null,
                "is_purchasable", true, "talrevia_artist", b.name, "is_set_price", a.setPrice == null || a.setPrice,
                "require_email", a.requireEmail, "url", itemUrl(type, id));
    }

    /** A merch package as PackageDetails reads it. */
    JsonObject packageJson(Pkg p) {
        Band b = bands.get(p.bandId);
        Band label = b.labelId == null ? null : bands.get(b.labelId);
        Album a = p.albumId == null ? null : albums.get(p.albumId);
        return o("id", p.id, "title", p.title, "arts", arr(List.of(o("image_id", p.imageId))), "type_name", p.typeName,
                "type_id", p.typeId, "description", p.description, "album_art_id", a == null ? null : artId(a),
                "release_date", a == null ? null : dateText(a.releaseDate), "album_release_date", a == null ? null : dateText(a.releaseDate),
                "album_title", a == null ? null : a.title, "artist", b.name, "band_id", b.id, "fulfillment_days", 7,
                "label_id", label == null ? null : label.id, "label", label == null ? null : label.name, "selling_band_id", b.id,
                "new_desc_format", 1, "quantity_available", p.quantityAvailable, "quantity_sold", p.quantitySold,
                "quantity_warning", p.quantityAvailable > 0 && p.quantityAvailable < 15,
                "download_type", a == null ? null : "a", "download_id", a == null ? null : a.id,
                "download_art_id", a == null ? null : artId(a), "download_artist", a == null ? null : b.name,
                "download_title", a == null ? null : a.title, "download_has_audio", a != null, "subscriber_only", false,
                "url", itemUrl("p", p.id), "country", p.country, "currency", p.currency, "price", p.price, "is_set_price", true,
                "shipping_exception_mode", null);
    }

    /** The full band page that BandFull.parseJSON reads. */
    JsonObject bandFullJson(Band b, Fan viewer) {
        JsonObject json = bandInfoJson(b, viewer);
        List<JsonElement> disco = new ArrayList<>();
        List<JsonElement> roster = new ArrayList<>();
        for (Album a : albums.values()) {
            Band owner = bands.get(a.bandId);
            if (a.bandId == b.id || (b.isLabel && owner.labelId != null && owner.labelId == b.id)) {
                disco.add(o("item_type", "a", "item_id", a.id, "band_id", owner.id, "band_name", owner.name, "title", a.title,
                        "artist_name", owner.name, "art_id", artId(a), "release_date", dateText(a.releaseDate), "is_purchasable", true));
            }
        }
        if (b.isLabel) {
            for (Band artist : bands.values()) {
                if (artist.labelId != null && artist.labelId == b.id) {
                    roster.add(o("id", artist.id, "name", artist.name, "location", artist.locationText, "image_id", artist.imageId));
                }
            }
        }
        List<JsonElement> merch = new ArrayList<>();
        for (Pkg p : packages.values()) {
            if (p.bandId == b.id) {
                merch.add(o("id", p.id, "title", p.title, "arts", arr(List.of(o("image_id", p.imageId))), "band_id", p.bandId,
                        "type_id", p.typeId, "download_id", p.albumId));
            }
        }
        List<JsonElement> shows = new ArrayList<>();
        for (Show s : b.shows) {
            shows.add(o("utc_date", s.date, "venue", s.venue, "loc", s.loc, "uri", baseUrl + "/" + b.subdomain + "/shows"));
        }
        List<JsonElement> sites = new ArrayList<>();
        for (Site s : b.sites) {
            sites.add(o("title", s.title, "url", s.url));
        }
        json.addProperty("bandcamp_url", bandUrl(b));
        json.add("sites", arr(sites));
        json.add("discography", arr(disco));
        json.add("merch", arr(merch));
        json.add("artists", arr(roster));
        json.add("shows", arr(shows));
        json.add("navbar_titles", o("m", "music", "p", "merch", "a", b.isLabel ? "artists" : "community"));
        json.addProperty("is_label", b.isLabel);
        return json;
    }

    /** FanBio as seen by viewer (null when logged out). */
    JsonObject fanBioJson(Fan f, Fan viewer) {
        Named g = genre(f.genreId);
        int inCommon = 0;
        if (viewer != null && viewer != f) {
            for (Own o : f.collection) {
                inCommon += owned(viewer, o.type, o.id) != null ? 1 : 0;
            }
        }
        return o("id", f.id, "fan_id", f.id, "image_id", f.imageId > 0 ? f.imageId : null,
                "banner_image_id", f.bannerImageId > 0 ? f.bannerImageId : null, "header_image_id", f.bannerImageId > 0 ? f.bannerImageId : null,
                "header_image_align", 0, "header_image_is_custom", f.bannerImageId > 0, "is_montage_image", f.imageId == 0,
                "name", f.name, "username", f.username, "location", f.location, "bio", f.bio, "website_url", f.websiteUrl,
                "collection_size", f.collection.stream().filter(o -> !o.hidden).count(), "wishlist_size", f.wishlist.size(),
                "wishlist_private", f.privateWishlist, "followers_count", followersOf(f.id).size(),
                "following_count", f.followsFans.size() + f.followsBands.size(), "following_genres_count", 0,
                "items_in_common", inCommon, "is_following", viewer != null && viewer.followsFans.containsKey(f.id),
                "fav_genre_id", f.genreId, "fav_genre_name", g == null ? null : g.name);
    }

    JsonObject fanFollowJson(Fan f, long date, Fan viewer) {
        return o("fan_id", f.id, "name", f.name, "username", f.username, "image_id", f.imageId > 0 ? f.imageId : null,
                "location", f.location, "date_followed", date, "followed_by_fan", viewer != null && viewer.followsFans.containsKey(f.id));
    }

    /** FeedFanInfo / SuggestedFan: a fan card with art from their collection. */
    JsonObject fanCardJson(Fan f, Fan viewer) {
        List<Long> art = new ArrayList<>();
        int common = 0;
        for (Own o : f.collection) {
            if (exists(o.type, o.id)) {
                art.add(artOf(o.type, o.id));
                common += viewer != null && owned(viewer, o.type, o.id) != null ? 1 : 0;
            }
        }
        int followsInCommon = 0;
        if (viewer != null) {
            for (Long b : f.followsBands.keySet()) {
                followsInCommon += viewer.followsBands.containsKey(b) ? 1 : 0;
            }
        }
        Named g = genre(f.genreId);
        return o("fan_id", f.id, "username", f.username, "name", f.name, "location", f.location, "bio", f.bio,
                "image_id", f.imageId > 0 ? f.imageId : null, "is_montage_image", f.imageId == 0,
                "banner_image_id", f.bannerImageId > 0 ? f.bannerImageId : null, "banner_is_custom", f.bannerImageId > 0, "banner_align", 0,
                "followed", viewer != null && viewer.followsFans.containsKey(f.id), "is_following", viewer != null && viewer.followsFans.containsKey(f.id),
                "fav_genre_id", f.genreId, "fav_genre_name", g == null ? null : g.name, "collection_data", arr(art),
                "collection_images", arr(art), "follows_in_common", followsInCommon, "num_items_in_common", common);
    }

    /** FanCollectionItem: an item of a fan's public collection or wishlist. */
    JsonObject fanItemJson(Fan f, Own o) {
        Album a = "t".equals(o.type) ? tracks.get(o.id).album : albums.get(o.id);
        Band b = bands.get(a.bandId);
        Band label = b.labelId == null ? null : bands.get(b.labelId);
        Track featured = o.featuredTrackId != null && tracks.containsKey(o.featuredTrackId) ? tracks.get(o.featuredTrackId)
                : "t".equals(o.type) ? tracks.get(o.id) : a.tracks.get(0);
        return o("band_name", b.name, "title", titleOf(o.type, o.id), "label", label == null ? null : label.name,
                "album_title", "t".equals(o.type) ? a.title : null, "fan_id", f.id, "talrevia_id", o.id, "talrevia_type", o.type,
                "item_art_id", artId(a), "purchased", dateText(o.added), "token", o.token(), "currency", a.currency,
                "price", priceOf(o.type, o.id), "why", o.why, "album_id", "t".equals(o.type) ? a.id : null, "item_url", itemUrl(o.type, o.id),
                "band_id", b.id, "label_id", label == null ? null : label.id, "has_digital_download", true,
                "featured_track", featured.id, "featured_track_duration", featured.duration, "featured_track_title", featured.title,
                "streaming_url", o("mp3-128", streamUrl(featured.id, false)), "is_preorder", a.preorder, "is_purchasable", true,
                "is_set_price", a.setPrice == null || a.setPrice, "hidden", o.hidden, "merch_sold_out", false, "require_email", a.requireEmail,
                "merch_ids", arr(packagesOfAlbum(a.id).stream().map(p -> p.id).toList()), "featured_track_is_custom", o.featuredTrackId != null,
                "tags", tagsJson(a.tags));
    }

    /** CollectionItem of the collection sync, with its tracks' audio. */
    JsonObject collectionItemJson(Own o) {
        Album a = "t".equals(o.type) ? tracks.get(o.id).album : albums.get(o.id);
        Band b = bands.get(a.bandId);
        List<JsonElement> list = new ArrayList<>();
        for (Track t : a.tracks) {
            if ("a".equals(o.type) || t.id == o.id) {
                list.add(o("track_id", t.id, "title", t.title, "artist", b.name, "band_id", b.id, "band_name", b.name,
                        "art_id", artId(a), "release_date", a.releaseDate, "album_id", a.id, "album_title", a.title,
                        "album_artist", b.name, "track_number", t.num, "duration", t.duration,
                        "audio_url", streamUrl(t.id, false), "hq_audio_url", streamUrl(t.id, true), "lyrics", t.lyrics,
                        "page_url", itemPath("t", t.id), "is_visible_in_public_playlists", true));
            }
        }
        List<JsonElement> sites = new ArrayList<>();
        for (Site s : b.sites) {
            sites.add(o("title", s.title, "url", s.url));
        }
        return o("token", o.token(), "talrevia_type", o.type, "talrevia_id", o.id, "is_preorder", a.preorder,
                "title", titleOf(o.type, o.id), "band_id", b.id, "artist", b.name, "art_id", artId(a), "page_url", itemPath(o.type, o.id),
                "about", a.about, "credits", a.credits, "is_hidden", o.hidden, "why", o.why, "featured_track_id", o.featuredTrackId,
                "release_date", a.releaseDate, "purchase_date", o.added, "mod_date", o.modDate, "tracks", arr(list),
                "band_info", o("band_id", b.id, "name", b.name, "image_id", b.imageId, "genre_id", b.genreId, "page_url", bandUrl(b),
                        "bio", b.bio, "sites", arr(sites)),
                "album_sync_date", now(), "play_count", o.playCount, "release_date_string", dateText(a.releaseDate));
    }

    /** TalreviaCollectors for an item: the fans who own it, those with a "why" as reviews. */
    JsonObject collectorsJson(String type, long id) {
        List<JsonElement> reviews = new ArrayList<>();
        List<JsonElement> thumbs = new ArrayList<>();
        for (Fan f : fans.values()) {
            Own o = f.deleted ? null : owned(f, type, id);
            if (o != null && !o.hidden) {
                Track fav = o.featuredTrackId == null ? null : tracks.get(o.featuredTrackId);
                JsonObject c = o("fan_id", f.id, "name", f.name, "image_id", f.imageId, "why", o.why,
                        "fav_track_title", fav == null ? null : fav.title);
                (o.why != null && !o.why.isEmpty() ? reviews : thumbs).add(c);
            }
        }
        return o("reviews", arr(reviews), "thumbs", arr(thumbs));
    }

    JsonObject cardJson(JsonObject card) {
        JsonObject copy = card.deepCopy();
        copy.remove("number");
        return copy;
    }

    static List<Own> newestFirst(List<Own> items) {
        List<Own> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparingLong((Own o) -> o.added).reversed().thenComparing(Own::key));
        return sorted;
    }

    static JsonElement orNull(Object value) {
        return value == null ? JsonNull.INSTANCE : StubServer.GSON.toJsonTree(value);
    }
}
