/*
 * A plain holder of the card holder's first and last name, set one field at a time through its
 * setters.
 */
package com.britebex.models;

/**
 * The card holder's address. A swipe fills only the names from track 1.
 */
public class BillingAddress {

    private String firstName;
    private String lastName;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
