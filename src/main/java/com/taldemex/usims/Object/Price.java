package com.taldemex.usims.Object;

import java.util.Locale;

/**
 * Gson model of a price: {"value": 10, "currency": "EUR"}.
 */
public class Price {

    public int value;
    public String currency;

    // The ISO 4217 code Google Pay expects for a currency given as a code or a symbol.
    public static String toGoogleCurrency(String currency) {
        if (currency == null || currency.isEmpty() || currency.equals("€")) {
            return "EUR";
        }
        if (currency.equals("$")) {
            return "USD";
        }
        if (currency.equals("£")) {
            return "GBP";
        }
        return currency.toUpperCase(Locale.US);
    }
}
