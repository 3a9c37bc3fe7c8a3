package com.taldemex.usims.Object;

import java.util.Locale;

/**
 * Gson model of a price: {"value": 10, "currency": "EUR"}.
 */
public class Price {

    /**
     * An int, so the JSON value must be a whole number; a fractional value does not fit this
     * field.
     */
    public int value;
    public String currency;

    // The ISO 4217 code Google Pay expects; the app's prices are in euros when no code is given.
    public static String toGoogleCurrency(String currency) {
        if (currency == null || currency.isEmpty() || currency.equals("€")) {
            return "EUR";
        }
        // For example, "eur" becomes "EUR". Locale.US keeps the upper-casing independent of the
        // device language.
        return currency.toUpperCase(Locale.US);
    }
}
