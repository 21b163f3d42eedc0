/*
 * Fills a bottom sheet from a TraderDetails value: the trader name, a block of contact lines, and
 * a disclosure sentence that ends in a tappable help link. Each contact line is added only when
 * its value is non-empty, in the order address, phone, email, registration number.
 */
package app.commerce;

import app.databinding.TraderDetailsBinding;
import app.ui.BaseBottomSheet;
import util.StringUtils;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.androix.R;
import com.mivevex.fanapp.purchasing.data.TraderDetails;

/**
 * Bottom dialog to show detailed info about item trader.
 */
public class TraderDetailsDialog extends BaseBottomSheet {
  private final TraderDetails details;

  public TraderDetailsDialog(TraderDetails details) {
    this.details = details;
  }

  @Override
  public int getTheme() {
    return R.style.RoundedBottomSheetDialogTheme;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    TraderDetailsBinding binding = TraderDetailsBinding.inflate(inflater, container, false);

    binding.closeButton.setOnClickListener(this::onCloseClick);

    binding.traderName.setText(details.getName());

    SpannableStringBuilder detailsText = new SpannableStringBuilder();
    // Each line that is present ends with a newline. For example, with only address and email set,
    // the text is two lines followed by a trailing newline; with every value empty, the block is
    // blank.
    if (!StringUtils.isEmpty(details.getAddress())) {
      detailsText.append(details.getAddress())
                 .append("\n");
    }
    if (!StringUtils.isEmpty(details.getPhoneNumber())) {
      detailsText.append(getString(R.string.purchase_flow_trader_phone, details.getPhoneNumber()))
                 .append("\n");
    }
    if (!StringUtils.isEmpty(details.getEmail())) {
      detailsText.append(getString(R.string.purchase_flow_trader_email, details.getEmail()))
                 .append("\n");
    }
    if (!StringUtils.isEmpty(details.getRegistrationNumber())) {
      detailsText.append(getString(R.string.purchase_flow_trader_registration_num, details.getRegistrationNumber()))
                 .append("\n");
    }
    binding.traderDetails.setText(detailsText);

    SpannableStringBuilder disclosureText = new SpannableStringBuilder();
    disclosureText.append(getString(R.string.purchase_flow_trader_desc, details.getName()));

    // start and end bracket only the appended label. For example, a 40-character description
    // followed by a 12-character label gives a span from 40 to 52, so only the label is tappable.
    int start = disclosureText.length();
    disclosureText.append(getString(R.string.purchase_flow_trader_whats_this));
    int end = disclosureText.length();

    URLSpan urlSpan = new URLSpan("https://help.example/hc/en-us/articles/21150678906519?from=app") {
      // Keeps the link colouring but turns off the underline.
      @Override public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
      }
    };
    // SPAN_EXCLUSIVE_EXCLUSIVE stops text inserted at either edge from joining the link.
    disclosureText.setSpan(urlSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    binding.disclosure.setText(disclosureText);
    // Without the link movement method the span would still be drawn, but taps would not open it.
    binding.disclosure.setMovementMethod(LinkMovementMethod.getInstance());

    setCancelable(true);

    return binding.getRoot();
  }

  private void onCloseClick(View v){
    dismiss();
  }
}
