/*
 * Immutable payment details: order id, product name and amount.
 */
package com.welvolor.android.bean;

/**
 * @className: BRSdkPay
 * @description: 支付信息(金额单位: 分)
 */
public class BRSdkPay {
    private final String orderId;
    private final String productName;
    /**
     * In fen, so 600 means 6.00 yuan.
     */
    private final int amount;

    public BRSdkPay(String orderId, String productName, int amount) {
        this.orderId = orderId;
        this.productName = productName;
        this.amount = amount;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductName() {
        return productName;
    }

    public int getAmount() {
        return amount;
    }
}
