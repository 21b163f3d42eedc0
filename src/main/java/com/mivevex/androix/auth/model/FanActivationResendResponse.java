package com.mivevex.androix.auth.model;

import api.EmptyResponse;

/**
 * Adds no fields to EmptyResponse.
 */
public class FanActivationResendResponse extends EmptyResponse { }
