/*
 * Wraps the sheet layout and exposes just its options container, a LinearLayout, found once when
 * the binding is constructed through inflate or bind.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mivevex.androix.R;

/**
 * View binding of R.layout.sheet: its root and the views its screen uses.
 */
public final class SheetBinding {
  public final View rootView;
  public final LinearLayout optionsContainer;

  public SheetBinding(View rootView) {
    this.rootView = rootView;
    // A view under options_container that is not a LinearLayout fails the cast on this line; an
    // absent one leaves the field null.
    optionsContainer = rootView.findViewById(R.id.options_container);
  }

  public View getRoot() {
    return rootView;
  }

  public static SheetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SheetBinding bind(View rootView) {
    return new SheetBinding(rootView);
  }
}
