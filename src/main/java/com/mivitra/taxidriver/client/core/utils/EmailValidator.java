/*
 * Returns whether the whole string matches Android's EMAIL_ADDRESS pattern; matches() rejects text
 * with anything extra around the address.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.util.Patterns;

/**
 * Checks the form of an e-mail address typed by the driver (callers trim it first).
 */
public final class EmailValidator {

    private EmailValidator() {
    }

    public static boolean validate(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
