/*
 * Result of a successful QR order request: the server's order id and the QR URL returned with it.
 */
package com.weldatra.paysdk.net.model;

public class QrPayResponse {
    private final String orderId;
    private final String qrUrl;

    public QrPayResponse(String orderId, String qrUrl) {
        this.orderId = orderId;
        this.qrUrl = qrUrl;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getQrUrl() {
        return qrUrl;
    }
}
