// Stand-in for Stripe's PaymentSheetResultCallback, which no registry serves here (see PaymentSheet).
package com.stripe.android.paymentsheet;

public interface PaymentSheetResultCallback {
    void onPaymentSheetResult(PaymentSheetResult paymentSheetResult);
}
