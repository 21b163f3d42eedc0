/*
 * Deprecated response carrying one DeprecatedMessageDetails and a generated time stored in
 * seconds.
 */
package com.mivevex.fanapp.messaging.data;

import com.mivevex.shared.network.data.EmptyResponse;

@Deprecated
public class DeprecatedMessageDetailsResponse extends EmptyResponse {
  private DeprecatedMessageDetails mDetails;
  private long mGenerated;

  public DeprecatedMessageDetails getDetails() {
    return mDetails;
  }

  /**
   * Multiplies the stored seconds by 1000, so 7 gives 7,000 ms.
   */
  public long getGeneratedMillis() {
    return mGenerated * 1000;
  }
}
