/*
 * Response wrapping a map of collectors keyed by talrevia; the map is null if the response lacks
 * it.
 */
package com.mivevex.fanapp.talrevia.data;

import java.util.Map;

import com.mivevex.shared.network.data.EmptyResponse;

public class CollectedByResponse extends EmptyResponse {

    private Map<String, TalreviaCollectors> collectedBy;

    public Map<String, TalreviaCollectors> getCollectedByMap() {return collectedBy;}
}
