/*
 * Callback that reports which Payment was clicked by the user.
 */
package com.taldemex.usims.listener;

import com.taldemex.usims.Object.Payment;

public interface PaymentListener {
    void onPaymentClicked(Payment payment);
}
