package app.bandinfo;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;

import com.mivevex.androix.band.model.BandFull;
import com.mivevex.androix.band.model.BandSite;

/**
 * The band's web links as one line of tappable titles.
 */
public final class BandLinks {

    private BandLinks() {}

    /**
     * Joins the titles of the band's sites with the separator; each title opens its site and is
     * drawn in linkColor, underlined if asked.
     */
    public static CharSequence buildLinks(BandFull band, String separator, final int linkColor, final boolean underline) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (BandSite site : band.getSites()) {
            if (text.length() > 0) {
                text.append(separator);
            }
            int start = text.length();
            text.append(site.getTitle());
            text.setSpan(new URLSpan(site.getUrl()) {
                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setColor(linkColor);
                    paint.setUnderlineText(underline);
                }
            }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
