package com.mivevex.fanapp.user.data;

import com.mivevex.shared.network.data.EmptyResponse;

/**
 * A distinct type for this call that adds nothing to EmptyResponse.
 */
public class AddPaypalEmailResponse extends EmptyResponse {
  // No data is needed for this response
}
