package com.mivevex.shared.network.data;

/**
 * A response that derives some of its state once parsing has finished; the request calls
 * postProcess before handing it out.
 */
public interface PostProcessableResponse {
    void postProcess();
}
