/*
 * Holds the build flag and picks the locale used for texts and amounts.
 */
package com.mivitra.taxidriver.client.core.constants;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

public class Constants {

    /**
     * This build is the taxi-group app: its hardware meter is always offered.
     */
    public static final boolean TAXI_GROUP = true;

    /**
     * The device locale for texts and amounts. Currency formatting needs a country, so a locale
     * without one falls back to en-US.
     */
    public static Locale getSupportLocale() {
        return supported(Locale.getDefault());
    }

    public static Locale getSupportLocale(Context context) {
        // Uses the locale of the context's resources, which can differ from the process default.
        return supported(context.getResources().getConfiguration().locale);
    }

    private static Locale supported(Locale locale) {
        // e.g. a bare "en" has an empty country and gives en-US, while fr-CA is returned as it is.
        return TextUtils.isEmpty(locale.getCountry()) ? Locale.US : locale;
    }
}
