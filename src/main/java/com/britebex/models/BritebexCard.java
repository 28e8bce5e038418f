/*
 * A mutable card record: each field starts null and is filled through its setter, so a card filled
 * only in part keeps null in whatever was not set. Being a Tender, it can be passed wherever a
 * means of payment is taken.
 */
package com.britebex.models;

/**
 * A payment card: its number, its expiry as "MMYY" and the holder's address.
 */
public class BritebexCard implements Tender {

    private String cardNumber;
    private String cardExpiration;
    private BillingAddress address;

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardExpiration() {
        return cardExpiration;
    }

    public void setCardExpiration(String cardExpiration) {
        this.cardExpiration = cardExpiration;
    }

    public void setAddress(BillingAddress address) {
        this.address = address;
    }
}
