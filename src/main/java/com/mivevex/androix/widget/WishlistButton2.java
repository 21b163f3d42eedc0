/*
 * Shows a heart icon, with or without a label, for one of three wishlist states, and reports
 * checked when the item is wishlisted or owned. Mode and showText come from XML attributes at
 * construction. setMode, setChecked, toggle and setState change the mode, and each change rebuilds
 * the text through updateContent, which puts an icon sized to the line height in place of the
 * "{{icon}}" placeholder in the mode's string.
 */
package com.mivevex.androix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Checkable;

import com.mivevex.androix.R;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;


public class WishlistButton2 extends AppCompatTextView implements Checkable {
  public static final int MODE_OWNED = 0;
  public static final int MODE_IN_WISHLIST = 1;
  public static final int MODE_WISHLIST = 2;

  public int mode;
  public boolean showText = true;

  public WishlistButton2(Context context, AttributeSet attrs) {
    super(context, attrs);

    readAttributes(attrs, 0, 0);
  }

  public int getMode() {
    return mode;
  }

  @Override
  public boolean isChecked() {
    return mode == MODE_IN_WISHLIST || mode == MODE_OWNED;
  }

  public final void readAttributes(AttributeSet attrs, int defStyle, int defStyleRes) {
    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WishlistButton, defStyle, defStyleRes);
    try {
      // Attribute index 0 is the mode and index 1 is showText, in styleable order; the defaults
      // are MODE_WISHLIST and true.
      mode = a.getInt(0, MODE_WISHLIST);
      showText = a.getBoolean(1, true);
      if (!showText) {
        // Without a label the text size becomes the icon size, so getLineHeight, which sizes the
        // icon in updateContent, follows it.
        setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getContext().getResources().getDimensionPixelSize(R.dimen.wishlist_button_icon_size));
      }
    } finally {
      a.recycle();
    }

    updateContent();
  }

  public final void updateContent() {
    String wishlistActionText;
    int imageSetResId;

    if (mode == MODE_OWNED) {
      wishlistActionText = getResources().getString(R.string.you_own_this_icon);
      imageSetResId = R.drawable.wishlist_heart_owned;
    }
    else if (mode == MODE_IN_WISHLIST) {
      wishlistActionText = getResources().getString(R.string.in_wishlist_icon);
      imageSetResId = R.drawable.wishlist_heart_on;
    }
    else {
      wishlistActionText = getResources().getString(R.string.add_to_wishlist_icon);
      imageSetResId = R.drawable.wishlist_heart_off;
    }

    final String KW = "{{icon}}";
    // Each mode's string must contain "{{icon}}"; otherwise kw_index is -1 and substring throws.
    int kw_index = wishlistActionText.indexOf(KW);
    SpannableStringBuilder replaceString = new SpannableStringBuilder();
    replaceString.append(wishlistActionText.substring(0, kw_index));
    // The placeholder becomes one space at kw_index, which the ImageSpan then covers. For example
    // "A {{icon}} B" becomes "A " + " " + " B", with the icon at index 2.
    replaceString.append(" ");
    replaceString.append(wishlistActionText.substring(kw_index + KW.length()));

    Drawable d = ResourcesCompat.getDrawable(getResources(), imageSetResId, getContext().getTheme());
    float targetHeight = getLineHeight();
    if (d != null) {
      // Scales to the line height and keeps the aspect ratio: an intrinsic 48 by 32 drawable with
      // line height 40 gives 60 by 40.
      d.setBounds(0, 0,
                  (int)(d.getIntrinsicWidth() * targetHeight / d.getIntrinsicHeight()),
                  (int)targetHeight);
    }

    if (showText) {
      replaceString.setSpan(new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM),
                            kw_index, kw_index + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      setText(replaceString);
    }
    else {
      // In icon-only mode the label, without the placeholder and trimmed, becomes the content
      // description.
      setContentDescription(replaceString.toString().trim());
      SpannableString spanString = new SpannableString(" ");
      spanString.setSpan(new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM),
                         0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      setText(spanString);
    }
  }

  @Override
  public void setChecked(boolean checked) {
    // setChecked and toggle never leave MODE_OWNED; only setMode and setState can.
    if (mode != MODE_OWNED) {
      setMode(checked ? MODE_IN_WISHLIST : MODE_WISHLIST);
    }
  }

  public void setMode(int mode) {
    // An unchanged mode returns early and skips the rebuild.
    if (this.mode == mode) {
      return;
    }

    this.mode = mode;
    updateContent();
  }

  /**
   * An owned item shows as owned whether or not it is also wishlisted.
   */
  public void setState(boolean wishlisted, boolean purchased) {
    setMode(purchased ? MODE_OWNED : wishlisted ? MODE_IN_WISHLIST : MODE_WISHLIST);
  }

  public void setShowText(boolean shouldShowText) {
    showText = shouldShowText;
    updateContent();
  }

  @Override
  public void toggle() {
    if (mode != MODE_OWNED) {
      setMode(mode == MODE_IN_WISHLIST ? MODE_WISHLIST : MODE_IN_WISHLIST);
    }
  }
}
