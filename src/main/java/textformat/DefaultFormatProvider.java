/*
 * Turns marked-up resource text into a styled SpannableStringBuilder in one pass. TAG finds each
 * opening or closing style tag in the raw input, the text between tags is unescaped and appended,
 * and a stack of open tags records where each section began in the output so that a matching close
 * can style that range. The emphasis color for bold comes from the static TextFormatter.settings,
 * read each time a bold section is styled.
 */
package textformat;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Styles string resources marked up with {{b}}bold{{/b}}, {{i}}italic{{/i}}, {{u}}underline{{/u}}
 * and {{s}}strikethrough{{/s}}; sections may nest. Other {{...}} tokens are left in place for
 * later token substitution. Arguments went through the BraceEscaper, so braces typed by users
 * never count as markup and come back as typed.
 */
public class DefaultFormatProvider implements FormatProvider {
    /**
     * Group 1 is "/" for a closing tag and empty for an opening one, and group 2 is the style
     * letter; tokens with any other name don't match and stay in the text.
     */
    public static final Pattern TAG = Pattern.compile("\\{\\{(/?)([bius])\\}\\}");

    public final Escaper escaper = new BraceEscaper();

    @Override
    public Escaper getEscaper() {
        return escaper;
    }

    @Override
    public CharSequence format(Context context, String input) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        // Each entry is {tag letter, start offset in out}, with the innermost open section on top.
        Deque<Object[]> open = new ArrayDeque<>();
        Matcher m = TAG.matcher(input);
        int last = 0;
        while (m.find()) {
            // Offsets are taken from out, not from input, because unescaping can change the text's
            // length.
            out.append(escaper.unescape(input.substring(last, m.start())));
            last = m.end();
            String tag = m.group(2);
            if (m.group(1).isEmpty()) {
                // out.length() here is where the section's first character will land.
                open.push(new Object[] {tag, out.length()});
            } else if (!open.isEmpty() && open.peek()[0].equals(tag)) {
                int start = (Integer) open.pop()[1];
                // For "x{{b}}yz{{/b}}", out becomes "xyz" and bold covers offsets 1 to 3.
                applyStyle(out, tag, start, out.length());
            }
        }
        // The text after the last tag, or the whole input when no tag matched.
        out.append(escaper.unescape(input.substring(last)));
        return out;
    }

    /**
     * EXCLUSIVE_EXCLUSIVE keeps text inserted later at a section's edges unstyled; the default
     * branch handles "s", the only other letter TAG accepts.
     */
    public static void applyStyle(SpannableStringBuilder text, String tag, int start, int end) {
        switch (tag) {
            case "b":
                text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                FormatSettings settings = TextFormatter.settings;
                if (settings != null && settings.emphasisColor != 0) {
                    text.setSpan(new ForegroundColorSpan(settings.emphasisColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
            case "i":
                text.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "u":
                text.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            default:
                text.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
        }
    }
}
