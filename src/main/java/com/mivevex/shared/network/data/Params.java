package com.mivevex.shared.network.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request's parameters by name, in the order they were put.
 */
public class Params extends LinkedHashMap<String, Object> {

    public Params() {
    }

    public Params(Map<String, ?> params) {
        super(params);
    }
}
