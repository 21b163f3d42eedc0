package app.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.mivevex.androix.R;
import com.mivevex.fanapp.player.data.TrackInfo;

/**
 * Builds the linked texts of the player and the queue.
 */
public class SpannableFactory
{
    public interface TrackLinkListener
    {
        void onTrackLinkClicked(TrackInfo track);
    }

    /**
     * The track's album title as a link that hands the track to the listener; null when the track
     * has no album title. linkColor, when given, replaces the default link colour.
     */
    public static SpannableString buildAlbumLink(Context context, final TrackInfo track, final TrackLinkListener listener, final Integer linkColor)
    {
        if (track == null || TextUtils.isEmpty(track.getAlbumTitle())) {
            return null;
        }
        SpannableString text = new SpannableString(track.getAlbumTitle());
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                listener.onTrackLinkClicked(track);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                if (linkColor != null) {
                    ds.setColor(linkColor);
                }
            }
        }, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    // The queue footer once the queue will be replaced by the next play; tapping adds from the collection
    public static SpannableString buildPendingResetText(Context context, Runnable onAddFromCollection)
    {
        return linked(context.getString(R.string.queue_footer_pending_reset), context.getString(R.string.queue_footer_add_from_collection), onAddFromCollection);
    }

    public static SpannableString buildAddFromCollectionText(Context context, Runnable onAddFromCollection)
    {
        return linked("", context.getString(R.string.queue_footer_add_from_collection), onAddFromCollection);
    }

    public static SpannableString buildEmptyQueueText(Context context)
    {
        return new SpannableString(context.getString(R.string.queue_footer_empty));
    }

    // The text, a space when there is text, then the link phrase that runs the action
    private static SpannableString linked(String text, String link, final Runnable action)
    {
        String prefix = text.isEmpty() ? "" : text + " ";
        SpannableString result = new SpannableString(prefix + link);
        result.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                action.run();
            }
        }, prefix.length(), result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }
}
