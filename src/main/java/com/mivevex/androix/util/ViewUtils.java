/*
 * Gathers UI helpers used across the app: dp and sp conversion, snackbars and dialogs, share and
 * browser intents, reading item metadata from view tags, custom action bar setup, window inset
 * adjustment, and a loading animation drawable that is parsed in the background and cached. The
 * snackbar methods look up a snackbar_hook view in a BaseActivity and return without showing
 * anything when it is absent. The dialog helpers report which button was pressed through
 * ConfirmListener or InputListener. The constructor starts loadLoadingDrawable at once, and that
 * method shares the loadingPromise field with its background task and with a reset on the main
 * thread.
 */
package com.mivevex.androix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Browser;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.androix.widget.ChevronView;
import com.mivevex.fanapp.collection.data.CollectionEntry;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.snackbar.Snackbar;

import app.api.collection.BandCache;
import app.util.DeviceUtils;
import app.collection.CollectionKeys;
import app.model.DataTypeRegistry;
import app.player.queue.SourceTrackQueue;
import services.AppServices;
import app.ui3.DrawableSpan;
import app.stats.StatsController;
import util.StringUtils;
import app.talrevia.TalreviaActions;
import app.ui.BaseActivity;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import androidx.core.util.Pair;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class ViewUtils
{
    private static final BCLog log = BCLog.uiLog;

    /**
     * Holds the pending or recently finished load of the loading drawable. While it is non-null,
     * callers get the same promise. It is set back to null about a second after the load finishes,
     * so a later call parses the XML again.
     */
    private Promise<Drawable> loadingPromise = null;

    /**
     * Application instance used for resources, so unit conversion and drawable loading work
     * without a caller context.
     */
    private final FanApp app = FanApp.getInstance();

    /**
     * Starts the drawable load as soon as the helper is built and only logs the outcome. Callers
     * that need the drawable call loadLoadingDrawable themselves, and they receive this same
     * promise if they ask within the reset window.
     */
    public ViewUtils()
    {
        loadLoadingDrawable().onValue(new Promise.ValueCallback<Drawable>()
        {
            @Override
            public void accept(Drawable drawable)
            {
                // A null drawable means one of the caught load failures resolved the promise with
                // null.
                if (drawable != null) {
                    log.debug("Monimation loaded.");
                } else {
                    log.error("Monimation not loaded.");
                }
            }
        });
    }

    /**
     * Scales by both display density and the user's font scale. For example, 14 sp on a density
     * 2.0 display at font scale 1.0 gives 28 px.
     */
    public float spToPx(float sp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, app.getResources().getDisplayMetrics());
    }

    /**
     * Scales by display density only, so 10 dp at density 3.0 gives 30 px whatever the font size
     * setting is.
     */
    public float dpToPx(float dp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, app.getResources().getDisplayMetrics());
    }

    /**
     * Builds the resource string followed by superscriptStr, with superscript and absolute-size
     * spans covering only the appended part. For example, base "Price" (length 5) plus "2" gives
     * "Price2", with both spans on the range 5 to 6.
     */
    public SpannableStringBuilder createSuperscriptString(final Context context, final int resId, final String superscriptStr, final float spSize) {
        // A null context yields an empty builder instead of a crash; the resource ID is logged so
        // the caller can be traced.
        if (context == null) {
            BCLog.uiLog.warn("Received null context, cannot superscript string with resource ID: " + resId);
            return new SpannableStringBuilder("");
        }

        final String baseStr = context.getString(resId);
        final int baseStrLen = baseStr.length();
        final String fullStr = baseStr + superscriptStr;
        final int subStrHigher = fullStr.length();
        final SpannableStringBuilder sb = new SpannableStringBuilder(fullStr);
        // Exclusive at both ends, so text inserted later at either edge of the appended part does
        // not pick up the superscript style.
        sb.setSpan(new SuperscriptSpan(), baseStrLen, subStrHigher, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // AbsoluteSizeSpan here receives pixels, because the conversion already returns px; the
        // int cast truncates any fraction, so 10.5 px becomes 10.
        sb.setSpan(new AbsoluteSizeSpan((int)AppServices.getViewUtils().spToPx(spSize)), baseStrLen, subStrHigher, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Shows queued feedback for a whole collection or downloads queue, inserting the label chosen
     * by getCollectionLabelResource into the queued format string.
     */
    public void showQueuedSnackbar(Context context, SourceTrackQueue.QueueSource introQueueEvent)
    {
        // This check matters because showQueueSnackbar casts the context to BaseActivity without
        // testing it again.
        if (!(context instanceof BaseActivity))
        {
            return;
        }
        String feedbackText = context.getString(R.string.label_snackbar_collection_queued, context.getString(getCollectionLabelResource(introQueueEvent)));
        showQueueSnackbar(context, feedbackText);
    }

    /**
     * Only DOWNLOADS has its own label; every other queue source gets the generic collection
     * label.
     */
    private int getCollectionLabelResource(SourceTrackQueue.QueueSource introQueueEvent)
    {
        switch (introQueueEvent)
        {
            case DOWNLOADS:
                return R.string.label_snackbar_downloads;
            default:
                return R.string.label_snackbar_collection;
        }
    }

    /**
     * Finds a display name and artist for the queued key. It tries the collection item first, then
     * a track key, then a playlist key, and returns with only a log line when none of them yields
     * data. A null key or a context that is not a BaseActivity shows nothing.
     */
    public void showItemQueuedSnackbar(Context context, String itemKey)
    {
        if (!(context instanceof BaseActivity) || itemKey == null)
        {
            return;
        }
        String name;
        String artist;

        ModelController model = ModelController.getInstance();

        CollectionItem collectionItem = model.getCollectionItem(itemKey);
        if (collectionItem != null)
        {
            name = collectionItem.getTitle();
            artist = collectionItem.getArtist();
        }
        else if (CollectionKeys.isTrackKey(itemKey))
        {
            // Track keys have a one-character prefix before the numeric id, so substring(1) keeps
            // only the digits. A remainder that is not numeric throws NumberFormatException from
            // parseLong.
            long trackID = Long.parseLong(itemKey.substring(1));
            CollectionEntry track = model.getCollectionTrack(trackID);
            if (track == null)
            {
                log.warn("showItemQueuedSnackbar: collection track not found for key", itemKey);
                return;
            }
            name = track.getTitle();
            artist = track.getArtist();
        }
        else if (CollectionKeys.isPlaylistKey(itemKey))
        {
            CollectionEntry entry = model.getPlaylistEntry(itemKey);
            if (entry == null)
            {
                log.warn("showItemQueuedSnackbar: playlist not found for key", itemKey);
                return;
            }
            name = entry.getTitle();
            // Playlists have no artist, and the empty artist sends playlists to the fallback text
            // below.
            artist = "";
        }
        else
        {
            log.warn("showItemQueuedSnackbar: collection item not found for key", itemKey);
            return;
        }
        boolean shuffle = PlayerController.getInstance().isShuffleEnabled();
        String feedbackText;
        // If either value is empty, the text without placeholders is used, so the message never
        // shows a blank name or artist. The shuffle state picks the shuffle variant in both
        // branches.
        if (StringUtils.anyEmpty(name, artist))
        {
            feedbackText = context.getString(shuffle ? R.string.label_snackbar_item_queued_shuffle_fallback : R.string.label_snackbar_item_queued_fallback);
        }
        else
        {
            feedbackText = context.getString(shuffle ? R.string.label_snackbar_item_queued_shuffle : R.string.label_snackbar_item_queued, name, artist);
        }
        showQueueSnackbar(context, feedbackText);
    }

    /**
     * Shared display step for queue feedback. Callers must already have checked that the context
     * is a BaseActivity, because it is cast here without a test.
     */
    private void showQueueSnackbar(Context context, String feedbackText)
    {
        BaseActivity baseContext = (BaseActivity)context;
        View rootView = baseContext.findViewById(R.id.snackbar_hook);
        if (rootView == null)
        {
            return;
        }
        // Links in the feedback text are colored with bcLink before the snackbar receives the
        // text.
        final Snackbar snackbar = Snackbar.make(rootView, Utils.colorizeLinks(feedbackText, null, ContextCompat.getColor(context, R.color.bcLink)), Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        TextView snackbarText = (TextView)snackbarView.findViewById(R.id.snackbar_text);
        snackbarText.setLineSpacing(6.0f, 1.0f);
        snackbarText.setTextSize(14.0f);
        // Replaces the LENGTH_SHORT passed to make with an explicit 7000 ms.
        snackbar.setDuration(7000);

        // A tap anywhere on the snackbar opens the playback controls, records a stats event and
        // dismisses the snackbar.
        snackbarView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FanApp.getInstance().showPlaybackControls();
                StatsController.getInstance().recordEvent("queue_snackbar_tap");
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * Modal version of the offline notice. The dismiss button has no listener, so it only closes
     * the dialog.
     */
    public void showOfflineAlert(Context context)
    {
        if (context == null) { return; }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setMessage(R.string.util_label_offline_alert)
            .setPositiveButton(R.string.dismiss_capitalized, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showOfflineSnackbar(Context context)
    {
        if (!(context instanceof BaseActivity))
        {
            return;
        }
        BaseActivity baseContext = (BaseActivity)context;
        View rootView = baseContext.findViewById(R.id.snackbar_hook);
        if (rootView == null)
        {
            return;
        }
        // The message passed to make is replaced below by the templated text with the icon, and
        // LENGTH_INDEFINITE is later replaced by setDuration.
        Snackbar snackbar = Snackbar.make(rootView, R.string.util_label_offline_snackbar, Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        TextView snackbarText = (TextView)snackbarView.findViewById(R.id.snackbar_text);
        snackbarText.setTextSize(14.0f);

        // Add the "no internet" icon to the snackbar text
        HashMap<String, Object> replacements = new HashMap<>();
        // The "icon" key maps to a pair of the no-connection drawable and a number, and both are
        // handed to Utils.applyTemplate together with the template text.
        replacements.put("icon",
                new Pair<>(
                        ContextCompat.getDrawable(context, R.drawable.ic_info_no_connection),
                        54)
        );
        snackbarText.setText(Utils.applyTemplate(context.getString(R.string.util_label_offline_snackbar_with_icon), replacements));

        // Seven seconds, replacing the indefinite length given to make, so the offline notice goes
        // away on its own.
        snackbar.setDuration(7000);
        snackbar.show();
    }

    /**
     * The three playlist variants differ only in the confirmation format string they pass to
     * showPlaylistSnackbar.
     */
    public void showPlaylistAddedSnackbar(Context context, String playlistName, String playlistKey) {
        showPlaylistSnackbar(context, playlistName, playlistKey, R.string.label_snackbar_playlist_addition);
    }

    public void showPlaylistCreatedSnackbar(Context context, String playlistName, String playlistKey) {
        showPlaylistSnackbar(context, playlistName, playlistKey, R.string.label_snackbar_playlist_created);
    }

    public void showPlaylistPrivateSnackbar(Context context, String playlistName, String playlistKey) {
        showPlaylistSnackbar(context, playlistName, playlistKey, R.string.label_snackbar_playlist_made_private);
    }

    /**
     * Formats confirmationString with the playlist name, colors its links and shows the result for
     * seven seconds. Tapping the snackbar opens the owned playlist identified by playlistKey and
     * then dismisses it.
     */
    private void showPlaylistSnackbar(Context context, String playlistName, String playlistKey, int confirmationString) {
        if (context == null) { return; }
        View rootView = ((BaseActivity)context).findViewById(R.id.snackbar_hook);
        if (rootView == null) {
            return;
        }
        // A null or empty name becomes the literal "Playlist", so the format string always has a
        // value to insert.
        if (playlistName == null || playlistName.isEmpty()) {
            playlistName = "Playlist";
        }
        final Snackbar snackbar = Snackbar.make(rootView, Utils.colorizeLinks(context.getString(confirmationString, playlistName), null, ContextCompat.getColor(context, R.color.bcLink)), Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        TextView snackbarText = (TextView)snackbarView.findViewById(R.id.snackbar_text);
        snackbarText.setLineSpacing(6.0f, 1.0f);
        snackbarText.setTextSize(14.0f);
        snackbar.setDuration(7000);
        snackbarView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FanApp.getInstance().openOwnedPlaylist(playlistKey);
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * Shows the made-public message with an inline icon and a SHARE action. The action shares the
     * playlist through TalreviaActions, passing true and the context, and then dismisses the
     * snackbar.
     */
    public void showPlaylistPublicSnackbar(Context context, String playlistName, final String playlistKey) {
        if (context == null) { return; }
        View rootView = ((BaseActivity)context).findViewById(R.id.snackbar_hook);
        if (rootView == null) {
            return;
        }
        playlistName = StringUtils.isEmpty(playlistName) ? "Playlist" : playlistName;
        SpannableString message = new SpannableString(context.getString(R.string.label_snackbar_playlist_made_public, playlistName));
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.playlist_public_icon_white, null);
        if (drawable != null) {
            // The drawable span covers only the first character of the formatted message, which is
            // drawn as the icon instead of its glyph. If the drawable cannot be loaded, the text
            // is shown with no icon.
            message.setSpan(new DrawableSpan(drawable), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        final Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        TextView snackbarText = (TextView)snackbarView.findViewById(R.id.snackbar_text);
        snackbarText.setLineSpacing(0.0f, 1.0f);
        snackbarText.setTextSize(14.0f);
        snackbar.setDuration(7000);
        snackbar.setActionTextColor(context.getResources().getColor(R.color.bc_blue500));
        snackbar.setAction("SHARE", v -> {
            TalreviaActions.sharePlaylist(playlistKey, true, context);
            snackbar.dismiss();
        });
        snackbar.show();
    }

    /**
     * Wraps the share intent in a system chooser whose title comes from resources, then records
     * statsEvent after startActivity returns.
     */
    public void shareViaChooser(Context context, String content, String subject, String statsEvent)
    {
        Intent shareIntent = createShareIntent(content, subject);
        if (shareIntent != null)
        {
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.util_share_dialog_title)));
            StatsController.getInstance().recordEvent(statsEvent);
        }
    }

    /**
     * Builds a plain-text ACTION_SEND intent. The content is wrapped in a leading and a trailing
     * newline, so "abc" becomes "\nabc\n". The subject extra is added only when the subject is
     * non-null.
     */
    public Intent createShareIntent(String content, String subject)
    {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "\n" + content + "\n");
        if (subject != null)
        {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        return sendIntent;
    }

    /**
     * A missing id is only logged at debug level, so a layout without that view simply gets no
     * listener.
     */
    public void setClickListener(View parentView, int id, View.OnClickListener listener) {
        View view = parentView.findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        } else {
            log.debug("setClickListener: missing view", id, "in view", parentView.toString());
        }
    }

    /**
     * Sets text only when the id resolves to a TextView. A null text becomes an empty string, so
     * any earlier text is cleared rather than kept.
     */
    public void setText2(View parentView, int id, CharSequence text) {
        View view = parentView.findViewById(id);
        if (view == null) {
            log.debug("setText: missing view", id, "in view", parentView.toString());
            return;
        }

        if (!(view instanceof TextView)) {
            log.debug("setText: view", id, "is not a TextView in view", parentView.toString());
            return;
        }

        if (text == null) {
            text = "";
        }

        TextView textView = (TextView)view;
        textView.setText(text);
    }

    /**
     * Same lookup pattern as setClickListener: a missing view is logged and ignored.
     */
    public void setVisibility(View parentView, int id, int visibility) {
        View view = parentView.findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        } else {
            log.debug("setVisibility: missing view", id, "in view", parentView.toString());
        }
    }

    /**
     * Takes the title from the application's resources rather than the activity's, then delegates
     * to setupActionBar.
     */
    public View setupActionBarById(AppCompatActivity activity, int layoutId, int titleId) {
        return setupActionBar(activity, layoutId, app.getResources().getString(titleId));
    }

    // Inflates the layout as the custom action bar view and sets its title, if given
    public View setupActionBar(AppCompatActivity activity, int layoutId, CharSequence title) {
        // Returns null when the activity is null or has no support action bar. Otherwise it
        // returns the inflated view, so callers can bind the rest of its children.
        View customView = null;
        if (activity == null) {
            return null;
        }
        ActionBar actionBar = activity.getSupportActionBar();
        log.debug("ViewUtils.setupActionBar 1");
        if (actionBar != null) {
            // The built-in title is hidden because the custom view carries its own title text.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayOptions(16, 16);
            log.debug("ViewUtils.setupActionBar 2", actionBar.toString());
            // Inflated with a null parent, because the action bar attaches the view itself through
            // setCustomView with its own layout params.
            customView = activity.getLayoutInflater().inflate(layoutId, null);
            if (customView != null) {
                log.debug("ViewUtils.setupActionBar 3");
                actionBar.setCustomView(customView, new ActionBar.LayoutParams(17));
                if (title != null) {
                    log.debug("ViewUtils.setupActionBar 4");
                    View titleView = customView.findViewById(R.id.action_bar_title);
                    // The title is set only if the layout has an action_bar_title view that is a
                    // TextView; other layouts are left as they are.
                    if (titleView instanceof TextView) {
                        ((TextView) titleView).setText(title);
                    }
                }
            }
        }
        return customView;
    }

    /**
     * Plain holder for the values readItemTags collects from a view's tags. When built there, key,
     * type and id are always set, and every other field may be null.
     */
    public static class ItemTags {
        public String key; // the collection item key, like "p1234"
        public String type; // the talrevia type letter
        public Long id; // the numeric form of the talrevia id
        public Long featuredTrackId; // the featured track id
        public Long bandId; // the band id
        public String title;  // talrevia title
        public String artist;  // talrevia artist
        public Long artId; // artId
        public List<Long> artIds; // art ids
        public Boolean isPreorder; // true if this is a preorder item

        /**
         * Rebuilds the key from type and id, so for a plain decimal key like "p1234" it gives back
         * the same text as key.
         */
        public String getKey() {
            return type + id;
        }
    }

    /**
     * Prefers the item_tag_talrevia_id tag and falls back to the view's plain tag. A non-String
     * value in either throws ClassCastException, which readItemTags catches.
     */
    public String getTalreviaTag(View view) {
        String tag = (String)view.getTag(R.id.item_tag_talrevia_id);
        if (tag == null) {
            tag = (String) view.getTag();
        }
        return tag;
    }

    // Reads the item metadata stored in the view's tags; null if the key is missing or a tag has the wrong type
    public ItemTags readItemTags(View view) {
        // The outer catch only matters for getTalreviaTag. Each optional tag below has its own
        // RuntimeException handler, which also catches bad casts and leaves just that field null.
        try {
            // key
            String key = getTalreviaTag(view); // the full collection item key, like "p1234"
            if (key == null) return null;

            // trackId and bandId
            Long trackId = null;
            try {
                Object maybeTrackId = view.getTag(R.id.item_tag_featured_track_id);
                // Any value that is not a Long, or a stored -1, counts as absent, so trackId stays
                // null; bandId below follows the same rule.
                if (maybeTrackId instanceof Long && ((Long)maybeTrackId != -1)) {
                    trackId = (Long)maybeTrackId;
                }
            } catch (RuntimeException e) {
                log.debug(e, "problem looking up featured track ID:", e.getMessage());
            }
            Long bandId = null;
            try {
                Object maybeBandId = view.getTag(R.id.item_tag_band_id);
                if (maybeBandId instanceof Long && ((Long)maybeBandId != -1)) {
                    bandId = (Long)maybeBandId;
                }
            } catch (RuntimeException e) {
                log.debug(e, "problem looking up band ID:", e.getMessage());
            }

            String talreviaTitle = null;
            try {
                // A tag of the wrong type throws ClassCastException here. It is logged and leaves
                // the field null instead of dropping the whole result.
                talreviaTitle = (String)view.getTag(R.id.item_tag_talrevia_title);
            }
            catch (RuntimeException e)
            {
                log.debug(e, "problem looking up talrevia title:", e.getMessage());
            }
            String talreviaArtist = null;
            try {
                talreviaArtist = (String)view.getTag(R.id.item_tag_talrevia_artist);
            }
            catch (RuntimeException e)
            {
                log.debug(e, "problem looking up talrevia artist:", e.getMessage());
            }
            Long talreviaArtId = null;
            try {
                talreviaArtId = (Long)view.getTag(R.id.item_tag_talrevia_art_id);
            }
            catch (RuntimeException e)
            {
                log.debug(e, "problem looking up talrevia art id:", e.getMessage());
            }
            List<Long> talreviaArtIds = null;
            try {
                // The unchecked cast only checks that the tag is a List; the types of its elements
                // are not checked here.
                talreviaArtIds = (List<Long>)view.getTag(R.id.item_tag_talrevia_art_ids);
            }
            catch (RuntimeException e)
            {
                log.debug(e, "problem looking up talrevia art IDs:", e.getMessage());
            }
            Boolean isPreorder = null;
            try {
                isPreorder = (Boolean)view.getTag(R.id.item_tag_talrevia_is_preorder);
            }
            catch (RuntimeException e)
            {
                log.debug(e, "problem looking up talrevia isPreorder:", e.getMessage());
            }
            ItemTags tags = new ItemTags();
            tags.key = key;
            // The first character is the type letter and the rest is parsed with Long.decode, so
            // "p1234" gives type "p" and id 1234.
            tags.type = key.substring(0, 1);
            tags.id = Long.decode(key.substring(1));
            tags.bandId = bandId;
            tags.featuredTrackId = trackId;
            tags.title = talreviaTitle;
            tags.artist = talreviaArtist;
            tags.artId = talreviaArtId;
            tags.artIds = talreviaArtIds;
            tags.isPreorder = isPreorder;
            return tags;
        } catch (ClassCastException e) { // bogus tags
            log.warn(e, "ViewUtils: bogus view tags.");
            return null;
        }
    }

    /**
     * Spawns an intent to open the given url, either in the browser or possibly another
     * Activity they have installed that listens for http:// links.
     * @param url the url. Prepends it with "http://" if it doesn't start with "http://" or "https://"
     */
    public void openUrl(Context context, String url)
    {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent browserIntent = null;
        try {
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        } catch (RuntimeException e) {
            Toast.makeText(context, context.getString(R.string.util_error_bad_url), Toast.LENGTH_SHORT).show();
        }
    }

    // Opens the given url, passing this app's package name as the browser application id
    public void openUrlInBrowser(Context context, String url)
    {
        // Unlike openUrl, no scheme is added and the url is parsed as given; a failure to start
        // the activity again becomes the bad-url toast.
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Tagging the intent with this package lets the browser associate the page with this
            // app, for example to reuse the same window on later links.
            browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            context.startActivity(browserIntent);
        } catch (RuntimeException e) {
            Toast.makeText(context, context.getString(R.string.util_error_bad_url), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Callback pair for OK/Cancel dialogs; showMessageDialog only ever calls onConfirm.
     */
    public interface ConfirmListener
    {
        public void onCancel();
        public void onConfirm();
    }

    /**
     * Loads the message from resources and shows the same OK/Cancel dialog as showConfirmDialog.
     */
    public AlertDialog showConfirmDialogById(Context context, int stringID, final ConfirmListener listener)
    {
        String message = context.getString(stringID);
        return showConfirmDialog(context, message, listener);
    }

    /**
     * Shows the dialog at once and returns it so callers can dismiss it later. OK calls onConfirm;
     * Cancel calls onCancel and then cancels the dialog. Dismissing by back press or an outside
     * touch calls neither method.
     */
    public AlertDialog showConfirmDialog(Context context, String message, final ConfirmListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setMessage(message)
                .setPositiveButton(R.string.dialog_string_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The listener is not null-checked, so a null listener throws here when a
                        // button is tapped.
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(R.string.dialog_string_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onCancel();
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Callback pair for the text input dialog; onSubmit receives the EditText contents as a
     * String.
     */
    public interface InputListener
    {
        public void onCancel();
        public void onSubmit(String inputText);
    }

    /**
     * Passes null for the button id, so the default positive label is used.
     */
    public AlertDialog showInputDialogWithText(Context context, int messageID, String prefillText, final InputListener listener)
    {
        return showInputDialog(context, messageID, null, prefillText, listener);
    }

    /**
     * Shows a dialog with a single EditText, which is prefilled and fully selected when
     * prefillText is given, and passes the typed text to onSubmit. The keyboard is requested when
     * the dialog shows and toggled when it closes.
     */
    public AlertDialog showInputDialog(Context context, int messageStringId, Integer posButtonStringId, String prefillText, final InputListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        final EditText input = new EditText(context);
        if(prefillText != null){
            input.setText(prefillText);
            input.selectAll();
        }
        // A null button id falls back to the dialog_string_set label.
        if (posButtonStringId == null) {
            posButtonStringId = R.string.dialog_string_set;
        }

        // Fetched once and shared by the show listener and the dismiss listener.
        final InputMethodManager inputMethodManager = ((InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE));

        builder.setMessage(messageStringId)
                .setCancelable(true)
                .setView(input)
                .setPositiveButton(posButtonStringId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSubmit(input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.dialog_string_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        listener.onCancel();
                    }
                })
                .create();

        AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialogInterface) {
                // Focus is requested first, because the input method opens only for the view that
                // has focus.
                input.requestFocus();
                inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT, null);
            }
        });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                // toggleSoftInput flips the keyboard state rather than forcing it hidden. It runs
                // on every dismissal, whether by submit, cancel or back press.
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        alert.show();
        return alert;
    }

    /**
     * Hides the soft keyboard from an activity.
     */
    public void hideKeyboard(Activity activity) {
        // Uses the window token of the focused view; with no focused view nothing happens. Any
        // runtime failure is logged and ignored.
        try {
            InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentFocus = activity.getCurrentFocus();
            if (currentFocus != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        } catch (RuntimeException e) {
            log.warn(e, "problem trying to dismiss keyboard, ignoring");
        }
    }

    /**
     * Shows a single-button dialog with no title and no callback.
     */
    public AlertDialog showMessageDialogById(Context context, int message_id)
    {
        String message = context.getString(message_id);
        return showMessageDialog(context, message, null, null);
    }

    public AlertDialog showMessageDialogWithTitle(Context context, String message, String title)
    {
        return showMessageDialog(context, message, title, null);
    }

    /**
     * OK calls onConfirm only when a listener is given, and the title is set only when titleText
     * is non-null.
     */
    public AlertDialog showMessageDialog(Context context, String messageText, String titleText, final ConfirmListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setMessage(messageText)
               .setPositiveButton(R.string.dialog_string_ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       if (listener != null) listener.onConfirm();
                   }
        });
        if (titleText != null) builder.setTitle(titleText);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    // return a text string for an album and track count like "9 tracks, 37:48"
    // or "1 track, 3:45" or "6 tracks"
    public String formatTracklistSummary(Context context, List<CollectionTrack> tracks, boolean abbreviate) {
        // Adds up each track's duration before delegating; an empty list gives a count of 0 and a
        // duration of 0.
        int trackCount = tracks.size();
        float duration = 0;
        for (CollectionTrack t : tracks) {
            duration += t.getDuration();
        }
        return formatTrackSummary(context, trackCount, duration, abbreviate);
    }

    public String formatTrackSummary(Context context, int trackCount, float duration, boolean abbreviate) {
        // The singular label is used only for exactly one track, so a count of 0 uses the plural
        // format.
        String trackLabel = (trackCount == 1)
                ? context.getString(R.string.one_track)
                : String.format(context.getString(R.string.x_tracks), trackCount);
        // The duration is appended through x_comma_y only when BandCache reports that durations
        // are shown; otherwise just the count label is returned, as in "6 tracks".
        if (BandCache.getInstance().showsDurations()) {
            trackLabel = String.format(context.getString(R.string.x_comma_y),
                trackLabel, Utils.formatDuration(duration, abbreviate));
        }
        return trackLabel;
    }

    // Offsets the system window insets by the tab switcher height and the status bar height
    public void applyWindowInsets(final View rootView)
    {
        // setFitsSystemWindows makes the root view pad itself by the insets it receives, and the
        // listener below shrinks those insets first.
        rootView.setFitsSystemWindows(true);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener()
        {
            // Both heights are read once, when the listener is created, not on each inset pass.
            private int totalTabHeight = (int) rootView.getResources().getDimension(R.dimen.switcher_height);
            private int statusBarHeight = DeviceUtils.getStatusBarHeight(rootView.getContext());

            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                log.debug("insets being applied with bottom value", insets.getSystemWindowInsetBottom(), "and res value", v.getContext().getResources().getDimension(R.dimen.switcher_height));
                int bottomSpacing = insets.getSystemWindowInsetBottom();
                int topSpacing = insets.getSystemWindowInsetTop();
                int internalBottom = bottomSpacing;
                int internalTop = topSpacing;

                // Each height is subtracted only when its inset is positive, and the result is
                // clamped at 0 below. For example, a bottom inset of 120 with a tab height of 150
                // becomes 0 rather than -30, and a top inset of 80 with a status bar of 60 leaves
                // 20.
                if (bottomSpacing > 0) {
                    internalBottom -= totalTabHeight;
                }
                if (topSpacing > 0) {
                    internalTop -= statusBarHeight;
                }
                // Left and right insets pass through unchanged.
                return insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), Math.max(0, internalTop), insets.getSystemWindowInsetRight(), Math.max(0, internalBottom));
            }
        });
    }

    /**
     * Returns the cached promise while one exists. Otherwise it creates a new promise and parses
     * the drawable XML on the thread pool, resolving with the drawable, or with null on a parse
     * error, an I/O error or running out of memory.
     */
    public Promise<Drawable> loadLoadingDrawable()
    {
        if (loadingPromise != null)
        {
            return loadingPromise;
        }
        loadingPromise = new Promise <Drawable>();
        // Parsing runs off the calling thread, and the promise is returned before it resolves, so
        // callers must use its callbacks rather than expect a value at once.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            public Void doInBackground(Void... args)
            {
                try
                {
                    Drawable baseDrawable = Drawable.createFromXml(app.getResources(), app.getResources().getXml(R.drawable.loading_breakdance));
                    loadingPromise.resolve(baseDrawable);
                } catch (XmlPullParserException e)
                {
                    loadingPromise.resolve(null);
                } catch (OutOfMemoryError e)
                {
                    loadingPromise.resolve(null);
                }
                catch(IOException e)
                {
                    loadingPromise.resolve(null);
                }

                // Drop the cached promise shortly after loading so the next request loads again
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadingPromise = null;
                    }
                }, 1000);

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, (Void) null);
        return loadingPromise;
    }

    // Appends or prepends a chevron icon to the text view's current text
    public void addChevronWithColor(
            TextView target,
            final String direction,
            int color
    ) {
        // Sizes the chevron to 85 percent of the text size in both directions and aligns it to the
        // baseline; for example, 20 px text gives a 17 by 17 px drawable.
        Drawable chevronDrawable = new ChevronView.ChevronDrawable(this.app, color, direction);
        chevronDrawable.setBounds(0, 0, (int) (target.getTextSize() * 0.85), (int) (target.getTextSize() * 0.85));
        ImageSpan imageSpan = new ImageSpan(chevronDrawable, DynamicDrawableSpan.ALIGN_BASELINE);

        CharSequence text = target.getText();
        SpannableString spanned;
        // Any direction other than "right" is treated as left. Two no-break spaces are added, and
        // the image replaces only the one farther from the text, so the other stays as a gap that
        // will not wrap.
        if (direction.equals("right")) {
            spanned = new SpannableString(text + "\u00A0\u00A0");
            spanned.setSpan(imageSpan, spanned.length() - 1, spanned.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else { // left
            spanned = new SpannableString("\u00A0\u00A0" + text);
            spanned.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        target.setText(spanned);
    }

    public void addChevron(TextView target, String direction) {
        addChevronWithColor(target, direction, R.color.white);
    }

    /**
     * Static, so it works without a ViewUtils instance. It returns the display's density factor,
     * for example 2.0 where 1 dp equals 2 px.
     */
    public static float getDensity(Context c) {
        return c.getResources().getDisplayMetrics().density;
    }

    /**
     * Targets RootActivity with SINGLE_TOP, so an instance already on top of the task receives the
     * intent through onNewIntent instead of a new one being stacked.
     */
    public Intent createBandIntent(Context context, long bandId, String navTag) {
        Intent intent = new Intent(context, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "band");
        intent.putExtra("band_id", bandId);
        intent.putExtra("tab_tag", navTag);
        return intent;
    }

    /**
     * A null context falls back to the application instance. An initialTrackID of -1 means there
     * is no starting track, so that extra is left out.
     */
    public Intent createTalreviaIntent(Context maybeNullContext, String talreviaType, long talreviaId, long initialTrackID, boolean shouldPlay) {
        Context context = maybeNullContext == null ? this.app : maybeNullContext;
        Intent intent = new Intent(context, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "talrevia");
        intent.putExtra("talreviaType", talreviaType);
        intent.putExtra("talreviaID", talreviaId);
        if (initialTrackID != -1) {
            intent.putExtra("initialTrackID", initialTrackID);
        }
        intent.putExtra("play", shouldPlay);
        return intent;
    }

    /**
     * When the icon cannot be loaded, an empty string goes into the template map in place of the
     * span.
     */
    public Spanned getPlaylistHint(Context context) {
        Drawable drawable =  ResourcesCompat.getDrawable(context.getResources(), R.drawable.playlist_add_to, null);
        HashMap<String, Object> map = new HashMap<>();
        map.put("icon", drawable == null ? "" : new DrawableSpan(drawable));
        return Utils.applyTemplate(context.getString(R.string.once_you_have_created_your_playlist_with_icon), map);
    }
}
