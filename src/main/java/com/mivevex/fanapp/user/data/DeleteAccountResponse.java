package com.mivevex.fanapp.user.data;

import api.EmptyResponse;

/**
 * Final, so no response type can extend this one.
 */
public final class DeleteAccountResponse extends EmptyResponse {
  @SuppressWarnings("unused")
  boolean deleted;
}
