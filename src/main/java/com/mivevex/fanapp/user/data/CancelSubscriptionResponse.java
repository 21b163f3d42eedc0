/*
 * Empty-response subtype carrying one cancellation date, kept as a string and returned unparsed.
 */
package com.mivevex.fanapp.user.data;

import com.mivevex.shared.network.data.EmptyResponse;

public class CancelSubscriptionResponse extends EmptyResponse {
  private String cancellationDate;

  public String getCancellationDate() {
    return cancellationDate;
  }
}
