package com.mivevex.shared.network.data;

/**
 * Gets the last word on a request's parameters before it is sent.
 */
public interface ParamsModifier {
    void onModifyParams(Params params);
}
