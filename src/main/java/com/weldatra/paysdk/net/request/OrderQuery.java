/*
 * Asks the pay server at /query whether one order has been paid and reports back through a Handler
 * message.
 */
package com.weldatra.paysdk.net.request;

import android.os.Handler;

import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRUtils;

import okhttp3.Response;

/**
 * 查询订单: 已支付回 104, 未支付回 105
 */
public class OrderQuery {
    /**
     * Must be set before request; it is sent as it stands and becomes the message object when the
     * order is paid.
     */
    private String orderId;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void request(final Handler handler) {
        BRUtils.httpPost(PayRequest.url("/query"), new BRHashMap("orderId", orderId), new BRHttpListener() {
            @Override
            protected void onSuccess(Response response) throws Throwable {
                // A failed envelope check, missing data or a missing paid field throws, which
                // BRHttpListener routes to onFailure and so to 105.
                PayRequest.send(handler, checkSuccess(response).getData().getBoolean("paid") ? 104 : 105, orderId);
            }

            @Override
            protected void onFailure(Throwable e, String desc) {
                PayRequest.send(handler, 105, desc);
            }
        });
    }
}
