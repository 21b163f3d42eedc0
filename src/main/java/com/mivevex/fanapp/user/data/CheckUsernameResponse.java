/*
 * Empty-response subtype exposing a single availability flag read by isAvailable.
 */
package com.mivevex.fanapp.user.data;

import com.mivevex.shared.network.data.EmptyResponse;

public class CheckUsernameResponse extends EmptyResponse {
  private boolean available;

  public boolean isAvailable() {
    return available;
  }
}
