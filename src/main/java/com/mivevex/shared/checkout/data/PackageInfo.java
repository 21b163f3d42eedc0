/*
 * Describes a package option as serializable data: its ID, option title, type and option display
 * strings, an optional image ID, and a type ID. Every value has a getter and a setter.
 */
package com.mivevex.shared.checkout.data;

import java.io.Serializable;

public class PackageInfo implements Serializable {
    private long id;
    private String optionTitle;
    private String typeDisplay;
    private String optionDisplay;
    /**
     * A boxed Long, so an absent image stays null and is not 0.
     */
    private Long imageId;
    private long typeId;

    public Long getImageId() {
        return imageId;
    }

    public String getOptionDisplay() {
        return optionDisplay;
    }

    public String getOptionTitle() {
        return optionTitle;
    }

    /**
     * Reads the field named id. The accessor name does not match the stored field name.
     */
    public long getPackageId() {
        return id;
    }

    public String getTypeDisplay() {
        return typeDisplay;
    }

    public long getTypeId() {
        return typeId;
    }

    public void setImageId(Long imageId) {
        this.imageId = imageId;
    }

    public void setOptionDisplay(String optionDisplay) {
        this.optionDisplay = optionDisplay;
    }

    public void setOptionTitle(String optionTitle) {
        this.optionTitle = optionTitle;
    }

    public void setPackageId(long packageId) {
        this.id = packageId;
    }

    public void setTypeDisplay(String typeDisplay) {
        this.typeDisplay = typeDisplay;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }
}
