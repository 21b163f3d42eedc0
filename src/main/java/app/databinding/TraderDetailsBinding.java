/*
 * Finds the trader_details texts for name, details and disclosure, plus the close button, once
 * from the root so the dialog can fill and wire them through fields. inflate or bind builds the
 * binding.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.androix.R;

/**
 * View binding of R.layout.trader_details: its root and the views the trader details dialog uses.
 */
public final class TraderDetailsBinding {
  public final View rootView;
  public final TextView traderName;
  public final TextView traderDetails;
  public final TextView disclosure;
  public final View closeButton;

  public TraderDetailsBinding(View rootView) {
    this.rootView = rootView;
    traderName = rootView.findViewById(R.id.trader_name);
    traderDetails = rootView.findViewById(R.id.trader_details);
    disclosure = rootView.findViewById(R.id.disclosure);
    closeButton = rootView.findViewById(R.id.close_button);
  }

  public View getRoot() {
    return rootView;
  }

  /**
   * When attachToParent is true, the root is added to parent after inflation, so parent must be
   * non-null then. When it is false, parent only shapes the layout params.
   */
  public static TraderDetailsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.trader_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TraderDetailsBinding bind(View rootView) {
    return new TraderDetailsBinding(rootView);
  }
}
