package app.ui;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BaseBottomSheet extends BottomSheetDialogFragment {

  /**
   * Casts the result of getActivity() to BaseActivity; any other host type throws ClassCastException.
   */
  public BaseActivity getBaseActivity() {
    return (BaseActivity)getActivity();
  }

}
