/*
 * Carries one fleet's configuration for the driver client: identity and contact details, public
 * keys, currency, distance unit, and a set of feature switches and options. Most fields are only
 * read here. Name, fleet id, phone, masked phone number, the map switch and both public keys also
 * have setters. The transaction-fee flag is derived from a JSON object by setTransactionFee rather
 * than set directly. The class is Serializable, so Java serialization needs every object it holds
 * to be serializable too.
 */
package com.mivitra.taxidriver.client.core.model.fleet;

import com.mivitra.taxidriver.client.core.model.Currency;
import com.mivitra.taxidriver.client.core.model.user.Arrive;
import com.mivitra.taxidriver.client.core.model.user.PaymentMethod;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FleetInfo implements Serializable {
    private String fleetId;
    private String name;
    private String unitDistance;
    private String phone;
    private String maskedPhoneNumber;
    private String publicKey;
    private String publicKeyQUp;
    private double driverAppAlert;
    private Currency currency;
    private boolean licensePlate;
    private boolean carHailing = true;
    private boolean standInQueue = true;
    private boolean hardwareMeter;
    private boolean editAvatar = true;
    private boolean switchMap;
    /**
     * googleAddress and multipleOptions are plain ints that are returned unchanged; nothing in
     * this class interprets their values.
     */
    private int googleAddress;
    private boolean format24Hour;
    private boolean showEnterCard;
    private boolean enableTransactionFee;
    private boolean driverSettlement;
    private List<PaymentMethod> paymentClearanceHouses;
    private Arrive arrive;
    private int multipleOptions;

    public boolean isEnableTransactionFee() {
        return enableTransactionFee;
    }

    public boolean isDriverSettlement() {
        return driverSettlement;
    }

    public List<PaymentMethod> getPaymentClearanceHouses() {
        return paymentClearanceHouses;
    }

    public int getGoogleAddress() {
        return googleAddress;
    }

    public Arrive getArrive() {
        return arrive;
    }

    public boolean isLicensePlate() {
        return licensePlate;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnitDistance() {
        return unitDistance;
    }

    public String getFleetId() {
        return fleetId;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public double getDriverAppAlert() {
        return driverAppAlert;
    }

    public String getMaskedPhoneNumber() {
        return maskedPhoneNumber;
    }

    public void setMaskedPhoneNumber(String maskedPhoneNumber) {
        this.maskedPhoneNumber = maskedPhoneNumber;
    }

    public boolean isCarHailing() {
        return carHailing;
    }

    public boolean isStandInQueue() {
        return standInQueue;
    }

    public boolean isHardwareMeter() {
        return hardwareMeter;
    }

    public boolean isEditAvatar() {
        return editAvatar;
    }

    public int getMultipleOptions() {
        return multipleOptions;
    }

    public boolean isFormat24Hour() {
        return format24Hour;
    }

    public boolean isShowEnterCard() {
        return showEnterCard;
    }

    /**
     * Sets the fee flag from a wrapper object. {"transactionFee":{"enable":true}} gives true, and
     * a wrapper without the "transactionFee" key gives false. If the key is present but has no
     * boolean "enable", org.json throws JSONException before the assignment, so the flag keeps its
     * old value. A null argument throws NullPointerException.
     */
    public void setTransactionFee(JSONObject transactionFee) throws JSONException {
        enableTransactionFee = transactionFee.has("transactionFee") && transactionFee.getJSONObject("transactionFee").getBoolean("enable");
    }

    public boolean isSwitchMap() {
        return switchMap;
    }

    public void setSwitchMap(boolean switchMap) {
        this.switchMap = switchMap;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPublicKeyQUp() {
        return publicKeyQUp;
    }

    public void setPublicKeyQUp(String publicKeyQUp) {
        this.publicKeyQUp = publicKeyQUp;
    }
}
