/*
 * Shows a spinner of in-stock package options, led by a prompt row, and a quantity spinner that
 * counts from 1 up to the package's maximum; it reports picks to a single OptionListener.
 * setPurchasable fills both spinners and keeps the listed options in a list that runs parallel to
 * the spinner rows, offset by one for the prompt. The selection callbacks turn spinner positions
 * back into an option or a quantity. Selection events that come while no listener is set are
 * dropped.
 */
package com.mivevex.androix.purchasing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.model.Purchasable;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.androix.talrevia.model.PackageOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Option (e.g. size) and quantity pickers of a package. Hidden for anything that is not a package.
 */
public class PackageOptionSelector extends LinearLayout {
  public interface OptionListener {
    /** option is null while no option is chosen. */
    void onOptionChanged(PackageOption option);

    void onQuantityChanged(int quantity);
  }

  private final TextView optionTitle;
  private final Spinner optionSpinner;
  private final View quantityContainer;
  private final Spinner quantitySpinner;
  private OptionListener listener;
  private PackageDetails details;
  /**
   * Holds only the in-stock options, in spinner order without the prompt, so spinner position p
   * maps to index p - 1.
   */
  private final List<PackageOption> options = new ArrayList<>();

  public PackageOptionSelector(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    inflate(context, R.layout.package_option_selector, this);
    optionTitle = findViewById(R.id.option_title);
    optionSpinner = findViewById(R.id.option_spinner);
    quantityContainer = findViewById(R.id.quantity_container);
    quantitySpinner = findViewById(R.id.quantity_spinner);

    optionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 is the "choose one" prompt.
        if (listener != null) {
          // For example, with in-stock options [S, L], position 2 gives L and position 0 gives
          // null.
          listener.onOptionChanged(position == 0 ? null : options.get(position - 1));
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        if (listener != null) {
          listener.onOptionChanged(null);
        }
      }
    });
    quantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
          // Spinner positions start at 0 while quantities start at 1, so position 2 means a
          // quantity of 3.
          listener.onQuantityChanged(position + 1);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        if (listener != null) {
          // Falls back to a quantity of 1 when nothing is selected.
          listener.onQuantityChanged(1);
        }
      }
    });
  }

  public void setListener(OptionListener listener) {
    this.listener = listener;
  }

  /**
   * Binding the same package again keeps the current picks, since the buy screen rebinds on every
   * refresh.
   */
  public void setPurchasable(Purchasable purchasable) {
    // Anything that is not a PackageDetails, including null, hides the whole view and forgets the
    // bound package. A package bound later is therefore filled in afresh.
    if (!(purchasable instanceof PackageDetails)) {
      details = null;
      setVisibility(GONE);
      return;
    }
    // This compares identity, not equals: a different object with the same content is rebuilt and
    // resets the picks.
    if (purchasable == details) {
      return;
    }
    details = (PackageDetails) purchasable;
    setVisibility(VISIBLE);

    // Only options in stock can be picked.
    options.clear();
    List<String> optionTitles = new ArrayList<>();
    optionTitles.add(getContext().getString(R.string.purchase_flow_choose_option));
    for (PackageOption option : details.getOptions()) {
      if (option.isInStock()) {
        options.add(option);
        optionTitles.add(option.getTitle());
      }
    }
    // The flag comes from the package and not from the in-stock filter, so when every option is
    // out of stock the spinner shows only the prompt.
    boolean hasOptions = details.hasOptions();
    optionTitle.setVisibility(hasOptions ? VISIBLE : GONE);
    optionSpinner.setVisibility(hasOptions ? VISIBLE : GONE);
    optionTitle.setText(details.getOptionTitle());
    optionSpinner.setAdapter(spinnerAdapter(optionTitles));

    // For example, a maximum of 3 gives rows "1", "2" and "3"; a maximum of 0 or less gives no
    // rows.
    int maxQuantity = details.getMaxPurchasableQuantity();
    List<String> quantities = new ArrayList<>();
    for (int i = 1; i <= maxQuantity; i++) {
      quantities.add(String.valueOf(i));
    }
    // With a maximum of 1 the row is hidden, but the spinner still holds "1", so the quantity
    // stays 1.
    quantityContainer.setVisibility(maxQuantity > 1 ? VISIBLE : GONE);
    quantitySpinner.setAdapter(spinnerAdapter(quantities));
  }

  /**
   * Closed spinners use the platform's simple item layout, and their open lists use the platform's
   * dropdown item layout.
   */
  private ArrayAdapter<String> spinnerAdapter(List<String> items) {
    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    return adapter;
  }
}
