package com.mivevex.androix.shared.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.os.ConfigurationCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.util.Pair;

import com.mivevex.fanapp.player.cache.AudioCache;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import services.AppServices;
import util.StringUtils;

/**
 * Shared text, template and date helpers.
 */
public class Utils {

    /** A {{name}} placeholder in a template string. */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(\\w+)\\}\\}");

    /** Styled text of an HTML string (resource texts with <b>, <i>, <a> ...); null gives "". */
    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Plain text someone wrote (a bio, review, comment or message) with its web addresses made
     * links; allLinks also links email addresses and phone numbers. Line breaks stay.
     */
    public static Spanned linkify(String text, boolean allLinks) {
        SpannableString result = new SpannableString(text == null ? "" : text);
        Linkify.addLinks(result, allLinks ? Linkify.ALL : Linkify.WEB_URLS);
        return result;
    }

    /** True when linkify(text, false) finds a web address to link. */
    public static boolean hasLinks(String text) {
        return !StringUtils.isEmpty(text) && Linkify.addLinks(new SpannableString(text), Linkify.WEB_URLS);
    }

    /** A name as the server sends it, for display: HTML entities ("&amp;") decoded, trimmed. */
    public static String toDisplayName(String name) {
        return fromHtml(name).toString().trim();
    }

    /**
     * The HTML template with each {{name}} placeholder filled from values: a Pair of a Drawable
     * and its height in pixels becomes that image, a CharSequence is put in as text, any other
     * value is a span laid over one placeholder character (e.g. a DrawableSpan). Placeholders
     * without a value are dropped. values may be null.
     */
    public static Spanned applyTemplate(String template, Map<String, ?> values) {
        return fill(template, values);
    }

    /**
     * applyTemplate, with the text's links (or the whole text when it marks none) drawn in color
     * and not opening anything themselves: the view's own click listener acts on taps.
     */
    public static Spanned colorizeLinks(String template, Map<String, ?> values, int color) {
        SpannableStringBuilder text = fill(template, values);
        for (int[] range : linkRanges(text)) {
            text.setSpan(new ForegroundColorSpan(color), range[0], range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /**
     * applyTemplate, with the text's links (or the whole text when it marks none) calling the
     * listener when tapped (e.g. TermsLinkSpan). The TextView needs LinkMovementMethod.
     */
    public static Spanned applyLinks(String template, Map<String, ?> values, final View.OnClickListener listener) {
        SpannableStringBuilder text = fill(template, values);
        for (int[] range : linkRanges(text)) {
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    listener.onClick(widget);
                }
            }, range[0], range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    private static SpannableStringBuilder fill(String template, Map<String, ?> values) {
        SpannableStringBuilder text = new SpannableStringBuilder(fromHtml(template));
        Matcher matcher = PLACEHOLDER.matcher(text.toString());
        // Filled from the end, so the offsets of the earlier placeholders stay valid.
        List<int[]> found = new ArrayList<>();
        while (matcher.find()) {
            found.add(new int[] {matcher.start(), matcher.end()});
        }
        for (int i = found.size() - 1; i >= 0; i--) {
            int start = found.get(i)[0];
            int end = found.get(i)[1];
            Object value = values == null ? null : values.get(text.subSequence(start + 2, end - 2).toString());
            if (value == null) {
                text.delete(start, end);
            } else if (value instanceof CharSequence) {
                text.replace(start, end, (CharSequence) value);
            } else {
                Object span = value;
                if (value instanceof Pair) {
                    Pair<?, ?> pair = (Pair<?, ?>) value;
                    Drawable drawable = (Drawable) pair.first;
                    int height = (Integer) pair.second;
                    int intrinsicHeight = drawable.getIntrinsicHeight();
                    // Scaled to the height, keeping its shape; drawables without a size are square.
                    int width = intrinsicHeight > 0 ? Math.round(drawable.getIntrinsicWidth() * (float) height / intrinsicHeight) : height;
                    drawable.setBounds(0, 0, width, height);
                    span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
                }
                text.replace(start, end, "\uFFFC");
                text.setSpan(span, start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /** The ranges of the text's links, which are removed; the whole text when it has none. */
    private static List<int[]> linkRanges(SpannableStringBuilder text) {
        List<int[]> ranges = new ArrayList<>();
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            ranges.add(new int[] {text.getSpanStart(link), text.getSpanEnd(link)});
            text.removeSpan(link);
        }
        if (ranges.isEmpty()) {
            ranges.add(new int[] {0, text.length()});
        }
        return ranges;
    }

    /** A duration in seconds as "3:05" or "1:02:03"; abbreviated as "4 min" or "1 hr 2 min". */
    public static String formatDuration(float seconds, boolean abbreviate) {
        long total = Math.max(0, (long) seconds);
        if (abbreviate) {
            long minutes = (total + 30) / 60;
            if (minutes == 0 && total > 0) {
                minutes = 1;
            }
            if (minutes < 60) {
                return String.format(Locale.getDefault(), "%d min", minutes);
            }
            return minutes % 60 == 0 ? String.format(Locale.getDefault(), "%d hr", minutes / 60)
                    : String.format(Locale.getDefault(), "%d hr %d min", minutes / 60, minutes % 60);
        }
        long hours = total / 3600;
        return hours > 0 ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, (total / 60) % 60, total % 60)
                : String.format(Locale.getDefault(), "%d:%02d", total / 60, total % 60);
    }

    /** A duration or play position in seconds as "3:05". */
    public static String formatDuration(float seconds) {
        return formatDuration(seconds, false);
    }

    /**
     * A date in Unix seconds, e.g. "December 17, 2024" ("Dec 17, 2024" abbreviated). Server dates
     * are whole days in GMT, so the day shown doesn't shift with the device's time zone.
     */
    public static String formatDate(long seconds, boolean abbreviate) {
        DateFormat format = DateFormat.getDateInstance(abbreviate ? DateFormat.MEDIUM : DateFormat.LONG);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(seconds * 1000L));
    }

    /**
     * The day of a time in Unix seconds, as a date header: "Today", "Yesterday", "3 days ago"
     * within a week, then the date ("Dec 10, 2024" abbreviated, "December 10, 2024" in full).
     */
    public static String formatDate(Resources res, long seconds, boolean abbreviate) {
        long millis = seconds * 1000L;
        long now = System.currentTimeMillis();
        if (Math.abs(now - millis) < DateUtils.WEEK_IN_MILLIS) {
            return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.DAY_IN_MILLIS,
                    abbreviate ? DateUtils.FORMAT_ABBREV_ALL : 0).toString();
        }
        Locale locale = ConfigurationCompat.getLocales(res.getConfiguration()).get(0);
        return DateFormat.getDateInstance(abbreviate ? DateFormat.MEDIUM : DateFormat.LONG, locale).format(new Date(millis));
    }

    /** How long ago a time in Unix seconds was ("5 min. ago", "2 days ago"); older than a week, its date. */
    public static String formatRelativeDate(Resources res, long seconds) {
        long millis = seconds * 1000L;
        long now = System.currentTimeMillis();
        if (now - millis >= DateUtils.WEEK_IN_MILLIS) {
            return formatDate(res, seconds, true);
        }
        return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    /** Unix seconds of a server date ("17 Dec 2024 04:01:00 GMT"); 0 when missing or not a date. */
    public static long parseDate(String text) {
        Long millis = util.DateUtils.parseDate(text);
        return millis == null ? 0 : millis / 1000L;
    }

    /** A plain-text report of the app, device and account state, for the admin screen to send. */
    public static String getStatusReport(Context context) {
        StringBuilder report = new StringBuilder();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            report.append("App: ").append(context.getPackageName()).append(' ').append(info.versionName)
                    .append(" (").append(info.versionCode).append(")\n");
        } catch (PackageManager.NameNotFoundException e) {
            report.append("App: ").append(context.getPackageName()).append('\n');
        }
        report.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        report.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        report.append("Locale: ").append(Locale.getDefault()).append(", time zone: ").append(TimeZone.getDefault().getID()).append('\n');
        report.append("Server: ").append(AppServices.getSettings().getSiteDomain()).append('\n');
        report.append("Fan id: ").append(AppServices.getAccount().getFanId()).append('\n');
        AudioCache cache = AudioCache.getInstance();
        report.append("Downloads: ").append(StringUtils.formatBytes(cache.getCacheSize()))
                .append(", free: ").append(StringUtils.formatBytes(cache.getAvailableStorage())).append('\n');
        report.append("Time: ").append(new Date());
        return report.toString();
    }
}
