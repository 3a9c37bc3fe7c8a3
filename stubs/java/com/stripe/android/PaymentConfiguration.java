// Stand-in for Stripe's PaymentConfiguration, which no registry serves here: it only keeps the publishable key.
package com.stripe.android;

import android.content.Context;

public class PaymentConfiguration {

    private static String publishableKey;

    /**
     * The context is ignored and the key kept only in memory, unlike Stripe, which also stores it
     * in preferences.
     */
    public static void init(Context context, String publishableKey) {
        PaymentConfiguration.publishableKey = publishableKey;
    }
}
