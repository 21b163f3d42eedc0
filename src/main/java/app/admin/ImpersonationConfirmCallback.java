/*
 * Handles the answer to the confirm dialog that ImpersonationInputCallback opens after a custom id
 * is entered. Confirming stores and applies the id, reselects the matching radio through the
 * fragment and refreshes a logged-in session. Cancelling re-checks the previously accepted radio
 * with the change listener suppressed.
 */
package app.admin;

import app.impersonation.ImpersonationManager;
import services.AppServices;

import com.mivevex.androix.R;
import com.mivevex.androix.util.ViewUtils;

public class ImpersonationConfirmCallback implements ViewUtils.ConfirmListener {
  public final ImpersonationInputCallback inputCallback;
  public final String impersonationId;

  public ImpersonationConfirmCallback(ImpersonationInputCallback callback, String impersonationId) {
    inputCallback = callback;
    this.impersonationId = impersonationId;
  }

  @Override public void onConfirm() {
    ImpersonationManager.getInstance().setImpersonation(impersonationId).apply();
    inputCallback.adminFragment.selectImpersonationRadio(R.id.admin_value_impersonation_radio, impersonationId);

    // Refresh session
    if (AppServices.getSession().isLoggedIn()) {
      AppServices.getSession().refresh();
    }
  }

  @Override public void onCancel() {
    inputCallback.adminFragment.checkImpersonationRadio(inputCallback.groupId, inputCallback.checkedId, true);
  }
}
