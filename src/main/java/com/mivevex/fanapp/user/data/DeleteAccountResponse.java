/*
 * Empty-response subtype whose only state is a boolean deleted field.
 */
package com.mivevex.fanapp.user.data;

import com.mivevex.shared.network.data.EmptyResponse;

public final class DeleteAccountResponse extends EmptyResponse {
  @SuppressWarnings("unused")
  boolean deleted;
}
