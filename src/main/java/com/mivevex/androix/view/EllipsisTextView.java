package com.mivevex.androix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.mivevex.androix.R;


/**
 * TextView that will place an ellipsis where the text is clipped off.
 */

public class EllipsisTextView extends AppCompatTextView {
    /**
     * The ellipsis string is styled once in the constructor. It is appended after the text that is
     * kept.
     */
    public final CharSequence ellipsisText;
    public CharSequence text;
    public CharSequence suffixText;

    /**
     * Once set to true, this stays true. Later text that fits gets suffixText appended.
     */
    public boolean ellipsized = false;

    // The text object last shown by setTextWithEllipsis, used to notice text set directly.
    private CharSequence shownText;

    public EllipsisTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EllipsisTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EllipsisTextView,
                defStyleAttr, 0);
        int color = a.getColor(0, ContextCompat.getColor(context, R.color.bc_blue500));

        // Set the ellipsis as a seperate styled Spannable
        String ellipsisCharacter = a.getString(2);
        if (ellipsisCharacter == null) {
            ellipsisCharacter = "\u2026"; // Default to just "..." character
        }
        SpannableString ellipsis = new SpannableString(ellipsisCharacter);
        // The color span starts at index 1. With the one-character default only the typeface span
        // applies, and the ellipsis keeps the text color.
        ellipsis.setSpan(new ForegroundColorSpan(color), 1, ellipsisCharacter.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ellipsis.setSpan(new TypefaceSpan("sans-serif-medium"), 0, ellipsisCharacter.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ellipsisText = ellipsis;

        // Determine whether there is suffixming text that needs to be highlighted
        String suffixCharacter = a.getString(1);
        if (suffixCharacter != null ) {
            SpannableString suffixedText = new SpannableString(suffixCharacter);
            suffixedText.setSpan(new ForegroundColorSpan(color), 0, suffixCharacter.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            suffixedText.setSpan(new TypefaceSpan("sans-serif-medium"), 0, suffixCharacter.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            suffixText = suffixedText;
        }
        a.recycle();
    }

    /**
     * Find the number of characters in the original text that will be visible before the ellipsis
     */
    private CharSequence getEllipsizedText() {
        int charactersToDraw;
        Layout layout = getLayout();

        // Ellipsizing needs an existing layout, a last line that the layout ellipsized, and a
        // maxLines limit.
        boolean requiresEllipsizing = layout != null &&
                                      layout.getEllipsisCount(layout.getLineCount() - 1) != 0 &&
                                      getMaxLines() != Integer.MAX_VALUE;

        if (requiresEllipsizing) {
            ellipsized = true;

            int lastLine = layout.getLineCount() - 1;
            int firstCharIndex = layout.getLineStart(lastLine);
            int ellipsisStart = layout.getEllipsisStart(lastLine);

            // Edge case: the ellipsis starts within the first characters of the last line
            if (ellipsisStart < ellipsisText.length()) {
                charactersToDraw = firstCharIndex;
            } else {
                charactersToDraw = firstCharIndex + ellipsisStart - ellipsisText.length();
            }
            SpannableStringBuilder ellipsizedText =
                    new SpannableStringBuilder(text, 0, charactersToDraw);
            ellipsizedText.append(ellipsisText);
            return ellipsizedText;
        } else { // Append suffix (such as "more"), if necessary
            if (ellipsized && suffixText != null) {
                SpannableStringBuilder suffixedText = new SpannableStringBuilder(this.text);
                suffixedText.append(suffixText);
                return suffixedText;
            }
            return text;
        }
    }

    /**
     * Refresh the editable text with a version of the string with an ellipsis
     */
    public void setTextWithEllipsis(CharSequence text) {
        this.text = text;
        // The full text is set first, so the layout measures it before the ellipsis point is read.
        setText(text);
        shownText = getText();

        // If the view has not been laid out yet, wait for the text to be fully laid out
        if (getLayout() != null) {
            setText(getEllipsizedText());
            shownText = getText();
        } else {
            // The listener removes itself after one layout. Each call made before layout adds its
            // own listener.
            addOnLayoutChangeListener(new EllipsisRefreshListener());
        }
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        // Called from the base constructor before this view is set up; keep the XML text as is.
        if (ellipsisText == null) {
            return;
        }
        // Text set directly with setText replaces the stored text.
        if (getText() != shownText) {
            text = getText();
        }
        // This re-measures the stored text against the new line limit.
        setTextWithEllipsis(text);
    }

    // Refreshes the text with an ellipsis
    public final void reapplyEllipsis() {
        setTextWithEllipsis(text);
    }

    /**
     * After layout, refresh the ellipsized text with the correct number of characters
     */
    public static class EllipsisRefreshListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View view, int left, int top, int right,
                                   int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The cast requires that this listener is only added to an EllipsisTextView.
            refreshEllipsis((EllipsisTextView) view);
            view.removeOnLayoutChangeListener(this);
        }
    }

    public static void refreshEllipsis(EllipsisTextView view) {
        view.reapplyEllipsis();
    }

}
