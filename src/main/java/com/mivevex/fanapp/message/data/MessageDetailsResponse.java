/*
 * Response extending EmptyResponse that carries one MessageDetails and a generated value, returned
 * as stored with no unit conversion.
 */
package com.mivevex.fanapp.message.data;

import com.mivevex.shared.network.data.EmptyResponse;

public class MessageDetailsResponse extends EmptyResponse {
  private MessageDetails mDetails;
  private long mGenerated;

  public MessageDetails getDetails() {
    return mDetails;
  }

  public long getGenerated() {
    return mGenerated;
  }
}
