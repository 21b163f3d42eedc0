/*
 * Deprecated delete-comment response that adds no fields or methods to EmptyResponse.
 */
package com.mivevex.fanapp.messaging.data;

import com.mivevex.shared.network.data.EmptyResponse;

@Deprecated
public class DeprecatedDeleteCommentResponse extends EmptyResponse {}
