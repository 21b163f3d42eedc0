package com.mivevex.shared.network;

import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.util.BCGson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

/**
 * A request whose JSON answer is read into T with the app's Gson setup.
 */
public class GsonRequest<T> extends ApiRequest<T> {

    private final TypeToken<T> type;

    public GsonRequest(String path, TypeToken<T> type) {
        super(path);
        this.type = type;
    }

    @Override
    protected T parse(String text) throws MalformedResponseException {
        T result;
        try {
            result = BCGson.getCustomGson().fromJson(text, type);
        } catch (JsonParseException | IllegalStateException e) {
            throw new MalformedResponseException(this, "unreadable " + type, e);
        }
        if (result == null) {
            throw new MalformedResponseException(this, "empty answer for " + type);
        }
        return result;
    }
}
