package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mivevex.androix.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import services.AppServices;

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
    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    behavior.setFitToContents(false);
    // 16dp converted to pixels for the current screen density.
    behavior.setExpandedOffset((int) AppServices.getViewUtils().dpToPx(16.0f));
    return dialog;
  }

  /**
   * Acts only when getDialog() returns a BottomSheetDialog; otherwise nothing changes.
   */
  public void makeNonCancelable() {
    Dialog dialog = getDialog();
    if (dialog instanceof BottomSheetDialog) {
      ((BottomSheetDialog) dialog).getBehavior().setDraggable(false);
      dialog.setCancelable(false);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Make the sheet's parent container fill the height
    if (requireView().getParent() instanceof ViewGroup) {
      ((ViewGroup) requireView().getParent()).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }
  }
}
