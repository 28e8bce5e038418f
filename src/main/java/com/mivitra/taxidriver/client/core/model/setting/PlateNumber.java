/*
 * Describes a vehicle plate entry with an id, plate text, type, default flag and optional vhcId,
 * and compares entries for equality by id alone.
 */
package com.mivitra.taxidriver.client.core.model.setting;

import android.text.TextUtils;

import java.io.Serializable;

public class PlateNumber implements Serializable {
    private String _id;
    private String plateNumber;
    private Type type;
    private boolean isDefault;
    private String vhcId;

    /**
     * Stores the argument as the id, not as plateNumber, so getPlateNumber returns null until
     * setPlateNumber is called.
     */
    public PlateNumber(String plateNumber) {
        this._id = plateNumber;
    }

    public PlateNumber() {}

    public String getVhcId() { return vhcId; }

    public void setVhcId(String vhcId) { this.vhcId = vhcId; }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public String getPlateNumberForSearch() {
        // show plate number with vhcId prefix when a vhcId is set
        if (!TextUtils.isEmpty(vhcId)) {
            // With vhcId "V7" and plate "AB123" this gives "V7-AB123". TextUtils.isEmpty treats
            // both null and "" as unset, and in those cases the bare plate is returned.
            return vhcId + "-" + plateNumber;
        }

        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public Type getType() {
        return type;
    }

    public void setType(String typeName) {
        this.type = new Type(typeName);
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        // A null _id on this object throws inside the try and is caught, so such a plate equals
        // nothing, not even itself.
        try {
            return obj instanceof PlateNumber && _id.equals(((PlateNumber) obj)._id);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Non-static inner class: each Type is tied to an enclosing PlateNumber, which setType(String)
     * supplies as this.
     */
    public class Type implements Serializable {
        String name;
        public Type (String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
