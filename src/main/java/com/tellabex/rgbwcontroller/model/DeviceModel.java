/*
 * Serializable record of a device's name and address, with equality based on both fields.
 */
package com.tellabex.rgbwcontroller.model;

import java.io.Serializable;
import java.util.Objects;

public class DeviceModel implements Serializable {

    private String name;
    private String address;

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // An exact class match is required, so a subclass instance never equals a DeviceModel.
        if (null != obj && DeviceModel.class == obj.getClass()) {
            DeviceModel o = (DeviceModel) obj;
            // Both fields must be non-null on this object and equal to the other's. A device whose
            // name or address is null therefore equals only itself, and duplicate checks in lists
            // never merge it with another.
            return (null != this.address && this.address.equals(o.address)) &&  (null != this.name && this.name.equals(o.name));
        }
        return false;
    }

    /**
     * Built from the same two fields that equals compares; a null field counts as 0.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.address) + Objects.hashCode(this.name);
    }
}
