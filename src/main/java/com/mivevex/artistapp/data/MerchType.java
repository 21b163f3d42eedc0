package com.mivevex.artistapp.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A kind of merch the store sells (vinyl, t-shirt ...); each sync sends the current list.
 */
public class MerchType {

    private static List<MerchType> sTypes = Collections.emptyList();

    private long mID;
    private String mName;

    public long getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    public static synchronized List<MerchType> getTypes() {
        return sTypes;
    }

    public static synchronized void setTypes(List<MerchType> types) {
        sTypes = types == null ? Collections.<MerchType>emptyList() : Collections.unmodifiableList(new ArrayList<>(types));
    }
}
