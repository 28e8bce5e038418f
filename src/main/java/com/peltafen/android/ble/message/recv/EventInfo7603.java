/*
 * Holds a received info event made of three strings numbered 0 to 2: driverName, rfID and
 * driverPlate. isValidate combines the name and rfID checks, while driverPlate is never checked.
 * toLog appends all three, and a null field appears as the text "null".
 */
package com.peltafen.android.ble.message.recv;

import com.peltafen.android.ble.message.BBMessageType;
import com.peltafen.android.ble.message.ILog;
import com.peltafen.android.serializer.annotation.PropertyIndex;

public class EventInfo7603 extends AbstractReceivedMessage implements ILog {
    @PropertyIndex(index = 0)
    public String driverName;
    @PropertyIndex(index = 1)
    public String rfID;
    @PropertyIndex(index = 2)
    public String driverPlate;

    /**
     * Only null and the empty string are rejected. A name made only of spaces, such as " ",
     * passes.
     */
    public boolean isValidateName() {
        return driverName != null && !driverName.isEmpty();
    }

    public boolean isValidateRfID() {
        return rfID != null && !rfID.isEmpty();
    }

    /**
     * Both checks must pass. For example, a set name with an empty rfID gives false.
     */
    public boolean isValidate() {
        return isValidateName() && isValidateRfID();
    }

    @Override
    public BBMessageType getType() {
        return BBMessageType.EVENT_INFO;
    }

    @Override
    public String toLog() {
        StringBuilder sb = new StringBuilder();
        sb.append("Tên lái xe: ").append(driverName)
                .append(";Mã bằng lái: ").append(rfID)
                .append(";Biển số: ").append(driverPlate);
        return sb.toString();
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getRfID() {
        return rfID;
    }

    public void setRfID(String rfID) {
        this.rfID = rfID;
    }

    public String getDriverPlate() {
        return driverPlate;
    }

    public void setDriverPlate(String driverPlate) {
        this.driverPlate = driverPlate;
    }
}
