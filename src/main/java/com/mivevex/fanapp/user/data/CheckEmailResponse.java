/*
 * Empty-response subtype reporting an ok flag plus a nested affiliations object. The band, fan and
 * label checks all delegate to that object, so it must be present before they are called.
 */
package com.mivevex.fanapp.user.data;

import com.mivevex.shared.network.data.EmptyResponse;

public class CheckEmailResponse extends EmptyResponse {
  private boolean ok;
  private Affiliations affiliations;


  public boolean isBandMember() {
    return affiliations.isBandMember();
  }

  public boolean isFan() {
    return affiliations.isFan();
  }

  public boolean isLabel() {
    return affiliations.isLabel();
  }

  public boolean isOk() {
    return ok;
  }


  public static class Affiliations {
    private boolean bandMember;

    private boolean fan;

    private boolean fanAlreadyLinkedEmail;

    private boolean isLabel;

    public boolean isBandMember() {
      return bandMember;
    }

    // A fan either directly or through an already linked e-mail
    public boolean isFan() {
      return fan || fanAlreadyLinkedEmail;
    }

    public boolean isLabel() {
      return isLabel;
    }
  }
}
