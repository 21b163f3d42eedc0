package com.mivevex.androix.purchasing.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import app.util.CurrencyFormatter;

/**
 * Price entry in a given currency: the hint names the currency and no more decimals can be typed
 * than the currency has.
 */
public class EditPrice extends EditText {
  private String currency;

  public EditPrice(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setCurrency(String currencyCode) {
    // refreshView calls this on every refresh; only a change of currency resets the field's rules.
    if (currencyCode == null || currencyCode.equals(currency)) {
      return;
    }
    currency = currencyCode;
    setHint(currencyCode);
    final int places = CurrencyFormatter.getDecimalPlaces(currencyCode);
    setFilters(new InputFilter[]{new InputFilter() {
      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
            + dest.subSequence(dend, dest.length());
        int dot = result.indexOf('.');
        // e.g. with 2 places "4.99" is accepted and "4.999" rejected; with 0 places no dot at all.
        if (dot >= 0 && (places == 0 || result.length() - dot - 1 > places)) {
          return "";
        }
        return null;
      }
    }});
  }
}
