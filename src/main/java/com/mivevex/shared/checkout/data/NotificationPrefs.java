/*
 * Holds two serializable notification flags, band and label. They can be reached through the
 * public fields or through the getters.
 */
package com.mivevex.shared.checkout.data;

import java.io.Serializable;

public class NotificationPrefs implements Serializable {

    public NotificationPrefs() {}

    public NotificationPrefs(boolean band, boolean label) {
        this.band = band;
        this.label = label;
    }

    public boolean band;
    public boolean label;

    public boolean getBand() {
        return band;
    }

    public boolean getLabel() {
        return label;
    }
}
