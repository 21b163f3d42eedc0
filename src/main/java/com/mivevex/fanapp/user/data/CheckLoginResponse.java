/*
 * Empty-response subtype holding an ok flag and a list of accounts. Each query walks that list in
 * order and returns on the first match.
 */
package com.mivevex.fanapp.user.data;

import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

public class CheckLoginResponse extends EmptyResponse {
  private boolean ok;
  private List<CheckLoginAccount> accounts;

  public List<CheckLoginAccount> getAccounts() {
    return accounts;
  }

  public CheckLoginAccount getPrivateFanAccount() {
    for (CheckLoginAccount account : accounts)
      if (account.isPrivateFan())
        return account;
    return null;
  }

  /**
   * Throws IllegalStateException when no account is a fan without being private;
   * hasPublicFanAccount applies the same test and can guard the call.
   */
  public long getPublicFanAccountUserID() {
    for (CheckLoginAccount account : accounts)
      if (account.isFan() && !account.isPrivateFan())
        return account.getUserID();
    throw new IllegalStateException("check_login response does not have a public fan account user");
  }

  /**
   * True as soon as any account has a non-null, non-empty band list.
   */
  public boolean hasBandAccount() {
    for (CheckLoginAccount account : accounts) {
      List<CheckLoginBand> bands = account.getBands();
      if (bands != null && bands.size() > 0)
        return true;
    }
    return false;
  }

  public boolean hasPublicFanAccount() {
    for (CheckLoginAccount account : accounts)
      if (account.isFan() && !account.isPrivateFan())
        return true;
    return false;
  }

  public boolean isOk() {
    return ok;
  }

  /**
   * Needs both the matching userID and the private flag on the same account.
   */
  public boolean isPrivateFan(long userID) {
    for (CheckLoginAccount account : accounts)
      if (account.getUserID() == userID && account.isPrivateFan())
          return true;
    return false;
  }
}
