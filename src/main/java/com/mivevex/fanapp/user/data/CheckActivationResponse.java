/*
 * Empty-response subtype with one activated flag: left false by the no-arg constructor, or set by
 * the boolean constructor.
 */
package com.mivevex.fanapp.user.data;

import com.mivevex.shared.network.data.EmptyResponse;

public class CheckActivationResponse extends EmptyResponse {
  private boolean activated;

  public CheckActivationResponse() {
  }

  public CheckActivationResponse(boolean activated) {
    this.activated = activated;
  }

  public boolean isActivated() {
    return activated;
  }
}
