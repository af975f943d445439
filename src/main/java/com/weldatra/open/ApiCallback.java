/*
 * Holds the single order currently being paid in a static field; setting a new order replaces the
 * old one.
 */
package com.weldatra.open;

public class ApiCallback {
    private static PayOrder order;

    //正在支付的订单
    public static PayOrder order() {
        return order;
    }

    public static void setOrder(PayOrder payOrder) {
        order = payOrder;
    }
}
