package com.mivevex.fanapp.user.data;

import com.mivevex.shared.network.data.EmptyResponse;

public class ForgotPasswordResponse extends EmptyResponse {
  private boolean ok;

  /** True when the reset email was sent. */
  public boolean isOk() {
    return ok;
  }
}
