/*
 * Adds nothing to EmptyResponse and only gives this response its own type.
 */
package com.mivevex.androix.auth.model;

import com.mivevex.shared.network.data.EmptyResponse;

public class FanActivationResendResponse extends EmptyResponse { }
