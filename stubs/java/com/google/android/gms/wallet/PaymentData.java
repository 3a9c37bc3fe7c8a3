// Stand-in for Google Pay's PaymentData, which no registry serves here: a billing stand-in; no Google Pay
// screen runs here, so no intent ever holds payment data.
package com.google.android.gms.wallet;

import android.content.Intent;

public class PaymentData {

    private PaymentData() {
    }

    /**
     * Always null in this stub, unlike Google Pay, which reads the payment data the intent
     * carries.
     */
    public static PaymentData getFromIntent(Intent data) {
        return null;
    }
}
