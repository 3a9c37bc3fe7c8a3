/*
 * Holds an order's id, status flag, message and QR code link; none of these fields has a getter.
 */
package com.taldemex.usims.Object;

public class OrderResponse {

    String id;
    boolean status;
    String message;
    String qrCodeLink;

    public OrderResponse(String id, boolean status, String message, String qrCodeLink) {
        this.id = id;
        this.status = status;
        this.message = message;
        this.qrCodeLink = qrCodeLink;
    }
}
