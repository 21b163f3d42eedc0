package com.mivevex.shared.network;

import com.mivevex.shared.network.data.EmptyResponse;
import com.mivevex.shared.network.exception.MalformedResponseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose answer is handed out as a JSONObject.
 */
public class JsonRequest extends ApiRequest<JSONObject> {

    public JsonRequest(String path) {
        super(path);
    }

    @Override
    protected JSONObject parse(String text) throws MalformedResponseException {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new MalformedResponseException(this, "unreadable JSON", e);
        }
    }

    @Override
    protected EmptyResponse errorResponse(JSONObject result, String text) {
        return result.optBoolean("error") ? parseError(text) : null;
    }
}
