/*
 * Holds a place's id, short name and full name; the second constructor copies them from the
 * discover Geoname type.
 */
package com.mivevex.androix.model;

public class Geoname {
    public long id;
    public String name;
    public String fullname;

    public Geoname() {
    }

    public Geoname(com.mivevex.fanapp.discover.data.Tag.Geoname geoname) {
        fullname = geoname.getFullname();
        name = geoname.getName();
        id = geoname.getID();
    }
}
