/*
 * Tests TextFormatter and DefaultFormatProvider. Markup inside format arguments, such as a user's
 * comment text, stays literal with no spans. A {{b}} or {{s}} tag in the formatted text becomes a
 * span, while an unknown tag like {{icon}} stays as text. configure sets static settings, so
 * @After clears them with null to keep them out of other tests.
 */
package textformat;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import com.mivevex.androix.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextFormatterTest {

    @After
    public void resetSettings() {
        TextFormatter.configure(null);
    }

    @Test
    public void markupIsStyledWhileBracesTypedByUsersStayText() {
        Context context = RuntimeEnvironment.getApplication();
        // a comment as CommentViewHolder shows it: the user's "{{b}}" is not markup
        CharSequence comment = TextFormatter.getFormattedText(context, R.string.comment_body, "ada", "so {{b}}loud{{/b}}");
        assertEquals("ada: so {{b}}loud{{/b}}", comment.toString());
        // Asks for spans of any type, so any styling at all would fail the check.
        assertEquals(0, ((Spanned) comment).getSpans(0, comment.length(), Object.class).length);

        TextFormatter.configure(new FormatSettings(Color.RED));
        // "{{b}}New {{s}}old{{/s}}{{/b}} {{icon}}" loses its known tags, leaving "New old
        // {{icon}}". Bold covers 0 to 7 ("New old") and strikethrough starts at 4 ("old").
        Spanned styled = (Spanned) new DefaultFormatProvider().format(context, "{{b}}New {{s}}old{{/s}}{{/b}} {{icon}}");
        assertEquals("New old {{icon}}", styled.toString());
        StyleSpan bold = styled.getSpans(0, styled.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(0, styled.getSpanStart(bold));
        assertEquals(7, styled.getSpanEnd(bold));
        StrikethroughSpan strike = styled.getSpans(0, styled.length(), StrikethroughSpan.class)[0];
        assertEquals(4, styled.getSpanStart(strike));
        // A span overlapping the first three characters carries the red from the configured
        // settings.
        assertEquals(Color.RED, styled.getSpans(0, 3, ForegroundColorSpan.class)[0].getForegroundColor());
    }
}
