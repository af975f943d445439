/*
 * Immutable value holding the nine string fields of an order to be paid, including the price in
 * yuan as text and the role and server the order is for. PayRequest has a setter named after each
 * of these fields.
 */
package com.weldatra.open;

/**
 * 待支付的订单, 由调用方在打开支付对话框前交给 ApiCallback
 */
public class PayOrder {
    private final String productName;
    /**
     * Price as a decimal yuan string such as "6.00", not in fen as in BRSdkPay.
     */
    private final String goodsPriceYuan;
    private final String productDesc;
    /**
     * May be empty, as in the example game.
     */
    private final String extendInfo;
    private final String roleLevel;
    private final String roleId;
    private final String roleName;
    private final String serverName;
    private final String gameServerId;

    public PayOrder(String productName, String goodsPriceYuan, String productDesc, String extendInfo,
                    String roleLevel, String roleId, String roleName, String serverName, String gameServerId) {
        this.productName = productName;
        this.goodsPriceYuan = goodsPriceYuan;
        this.productDesc = productDesc;
        this.extendInfo = extendInfo;
        this.roleLevel = roleLevel;
        this.roleId = roleId;
        this.roleName = roleName;
        this.serverName = serverName;
        this.gameServerId = gameServerId;
    }

    public String getProductName() {
        return productName;
    }

    public String getGoodsPriceYuan() {
        return goodsPriceYuan;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getExtendInfo() {
        return extendInfo;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getGameServerId() {
        return gameServerId;
    }
}
