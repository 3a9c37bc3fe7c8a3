// Stand-in for Stripe's PaymentMethod model, which no registry serves here (see GooglePayPaymentMethodLauncher).
package com.stripe.android.model;

public class PaymentMethod {
    public final String id;

    public PaymentMethod(String id) {
        this.id = id;
    }
}
