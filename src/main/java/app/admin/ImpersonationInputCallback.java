/*
 * Receives the text from the custom impersonation input dialog. It keeps the radio group id and
 * the previously accepted radio id so either path can restore the previous radio. A cancel or a
 * blank entry re-checks that radio silently; any other text opens a confirm dialog answered by
 * ImpersonationConfirmCallback.
 */
package app.admin;

import services.AppServices;

import com.mivevex.androix.R;
import com.mivevex.androix.util.ViewUtils;

public class ImpersonationInputCallback implements ViewUtils.InputListener {
  public final AdminFragment adminFragment;
  public final int groupId;
  public final int checkedId;

  public ImpersonationInputCallback(AdminFragment fragment, int groupId, int checkedId) {
    adminFragment = fragment;
    this.groupId = groupId;
    this.checkedId = checkedId;
  }

  @Override public void onCancel() {
    adminFragment.checkImpersonationRadio(groupId, checkedId, true);
  }

  @Override public void onSubmit(final String impersonationId) {
    if (impersonationId == null || impersonationId.trim().isEmpty()) {
      adminFragment.checkImpersonationRadio(groupId, checkedId, true);
    } else {
      AppServices.getViewUtils().showConfirmDialogById(
          adminFragment.getActivity(), R.string.admin_prompt_confirm_impersonation,
          new ImpersonationConfirmCallback(this, impersonationId)
      );
    }
  }
}
