/*
 * Carries four values returned by a payment sheet setup, all fixed at construction, plus an order
 * id. The constructor leaves that id null, and setOrderId fills it in later.
 */
package com.taldemex.usims.Object;

public class PaymentSheetResponse {

    String customerId;
    String ephemeralKey;
    String paymentIntent;
    String publishableKey;
    /**
     * Not a constructor argument, so getOrderId returns null until setOrderId runs.
     */
    String orderId;

    public PaymentSheetResponse(String customerId, String ephemeralKey, String paymentIntent, String publishableKey) {
        this.customerId = customerId;
        this.ephemeralKey = ephemeralKey;
        this.paymentIntent = paymentIntent;
        this.publishableKey = publishableKey;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getEphemeralKey() {
        return ephemeralKey;
    }

    public String getPaymentIntent() {
        return paymentIntent;
    }

    public String getPublishableKey() {
        return publishableKey;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
