package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mivevex.androix.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.util.AppServices;

/**
 * Base bottom sheet that opens expanded and uses the rounded bottom sheet theme.
 */
public class RoundedBottomSheetFragment extends BaseBottomSheet {

  @Override
  public int getTheme() {
    return R.style.RoundedBottomSheetDialogTheme;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog.
    BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
    BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
    behavior.W0(BottomSheetBehavior.STATE_EXPANDED);
    behavior.L0(false);
    // 16dp converted to pixels for the current screen density.
    behavior.K0((int) AppServices.getInstance().dpToPx(16.0f));
    return dialog;
  }

  /**
   * Acts only when H3() returns a BottomSheetDialog; otherwise nothing changes.
   */
  public void makeNonCancelable() {
    Dialog dialog = H3();
    if (dialog instanceof BottomSheetDialog) {
      ((BottomSheetDialog) dialog).getBehavior().J0(false);
      dialog.setCancelable(false);
    }
  }

  @Override
  public void y2() {
    super.y2();
    // Make the sheet's parent container fill the height
    if (g3().getParent() instanceof ViewGroup) {
      ((ViewGroup) g3().getParent()).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }
  }
}
