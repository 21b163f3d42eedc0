package com.mivevex.fanapp.messaging.data;

import api.EmptyResponse;

/**
 * Adds no fields beyond EmptyResponse.
 */
@Deprecated
public class DeprecatedDeleteCommentResponse extends EmptyResponse {}
