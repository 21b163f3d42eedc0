/*
 * Holds one tag as a value object, optionally marking a location through a location ID and a
 * nested Geoname. Gson supplies the fields, with the JSON key "isloc" mapped to isLoc, and the
 * private constructors leave no public way to build either class. Tag equality and hashing use the
 * lowercased name, the normalized name, the location flag and the location ID, but not the
 * Geoname. Geoname equality uses only its ID.
 */
package com.mivevex.fanapp.discover.data;

import com.google.gson.annotations.SerializedName;

import util.ObjectUtils;

public class Tag {

    @SerializedName("isloc")
    private boolean isLoc;

    private long locID;
    private String name;
    private String normName;
    private Geoname geoname;

    private Tag() {}

    @Override
    public boolean equals(Object object) {
        return object instanceof Tag
            && ((Tag)object).getName().equals(getName())
            && ((Tag)object).getNormName().equals(getNormName())
            && ((Tag)object).isLoc() == isLoc()
            && ((Tag)object).getLocID() == getLocID()
        ;
    }

    public Geoname getGeoname() {
        return geoname;
    }

    public long getLocID() {
        return locID;
    }

    public String getName() {
        // Lowercases on every call, so tags whose names differ only in case compare equal; a null
        // name stays null.
        return name != null ? name.toLowerCase() : name;
    }

    public String getNormName() { return normName; }

    @Override
    public int hashCode() {
        // Hashes exactly the values equals compares, through the same getters, so equal tags get
        // equal hashes.
        return ObjectUtils.hash(getClass(), getName(), getNormName(), isLoc(), getLocID());
    }

    public boolean isLoc() {
        return isLoc;
    }

    @Override
    public String toString() {
        // The location branch shows Geoname fields when one is present and the location ID
        // otherwise; non-location tags show only the raw, un-lowercased names.
        return isLoc
                ? (geoname != null)
                    ? "<Tag geoID:" + locID + " geoName:" + geoname.name + " fullName:" + geoname.fullname + ">"
                    : "<Tag locID:" + locID + " normName:" + normName + " name:" + name + ">"
                : "<Tag normName:" + normName + " name:" + name + ">";
    }

    public final static class Geoname {

        private String fullname;
        private long id;
        private String name;

        private Geoname() {}

        @Override
        public boolean equals(Object object) {
            // Only the ID counts, so two Geonames with the same ID but different names are equal.
            return object instanceof Geoname
                    && ((Geoname)object).getID() == getID()
            ;
        }

        public String getFullname() {
            return fullname;
        }

        public long getID() {
            return id;
        }

        public String getName() {
            return name != null ? name.toLowerCase() : name;
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(Geoname.class, getID());
        }
    }
}
