package com.mivevex.fanapp;

import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.google.gson.reflect.TypeToken;

/**
 * Base of the fan app's API groups: each request goes to {@code <base path>/<version>/<name>}.
 */
public class FanAppAPI {

    /**
     * Version of the mobile API the app speaks; groups on other versions override
     * getApiVersion.
     */
    public static final int DEFAULT_API_VERSION = 24;

    private final String basePath;

    public FanAppAPI(String basePath) {
        this.basePath = basePath;
    }

    public int getApiVersion() {
        return DEFAULT_API_VERSION;
    }

    public <T> GsonRequest<T> createRequest(String name, Class<T> responseClass) {
        return API.getInstance().createRequest(basePath + "/" + getApiVersion() + "/" + name, TypeToken.get(responseClass));
    }
}
