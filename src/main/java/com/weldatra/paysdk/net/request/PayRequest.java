/*
 * Collects order fields into one map and posts them to the pay server's /qr endpoint, once per
 * payment type. The outcome goes to a Handler as a message whose what code depends on the type.
 * The setters must run before requestWxQr or requestAliQr, since each request sends the map as it
 * stands at that moment. url and send are shared with OrderQuery in the same package.
 */
package com.weldatra.paysdk.net.request;

import android.os.Handler;

import com.weldatra.paysdk.net.model.QrPayResponse;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRUtils;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * 向支付服务器下单并取得微信或支付宝的支付二维码
 */
public class PayRequest {
    /**
     * qrFlag starts at "0" so it is always sent; setQrFlag overwrites it.
     */
    private final BRHashMap fields = new BRHashMap("qrFlag", "0");

    public void setProductName(String productName) {
        fields.put("productName", productName);
    }

    public void setGoodsPriceYuan(String goodsPriceYuan) {
        fields.put("goodsPriceYuan", goodsPriceYuan);
    }

    public void setProductDesc(String productDesc) {
        fields.put("productDesc", productDesc);
    }

    public void setExtendInfo(String extendInfo) {
        fields.put("extendInfo", extendInfo);
    }

    public void setRoleLevel(String roleLevel) {
        fields.put("roleLevel", roleLevel);
    }

    public void setRoleId(String roleId) {
        fields.put("roleId", roleId);
    }

    public void setRoleName(String roleName) {
        fields.put("roleName", roleName);
    }

    public void setServerName(String serverName) {
        fields.put("serverName", serverName);
    }

    public void setGameServerId(String gameServerId) {
        fields.put("gameServerId", gameServerId);
    }

    public void setCouponId(String couponId) {
        fields.put("couponId", couponId);
    }

    public void setQrFlag(String qrFlag) {
        fields.put("qrFlag", qrFlag);
    }

    //成功: 152 与 QrPayResponse, 失败: 153 与错误描述
    public void requestWxQr(Handler handler) {
        requestQr("wx", handler, 152, 153);
    }

    //成功: 256 与 QrPayResponse, 失败: 257 与错误描述
    public void requestAliQr(Handler handler) {
        requestQr("ali", handler, 256, 257);
    }

    private void requestQr(String payType, final Handler handler, final int success, final int failure) {
        // payType is stored in the same fields map, so a second request on one object overwrites
        // the first type; for example, wx followed by ali sends ali.
        BRUtils.httpPost(url("/qr"), fields.put("payType", payType), new BRHttpListener() {
            @Override
            protected void onSuccess(Response response) throws Throwable {
                final JSONObject data = checkSuccess(response).getData();
                // getString throws when orderId or qrUrl is absent, and BRHttpListener turns that
                // into the failure message with the exception text.
                send(handler, success, new QrPayResponse(data.getString("orderId"), data.getString("qrUrl")));
            }

            @Override
            protected void onFailure(Throwable e, String desc) {
                send(handler, failure, desc);
            }
        });
    }

    //支付服务器上的地址
    static String url(String path) {
        // The base comes from the weldatra_pay_server meta-data entry, and the path is appended
        // directly, as in base plus "/query".
        return SdkConfig.getParams("weldatra_pay_server", "") + path;
    }

    static void send(Handler handler, int what, Object obj) {
        // A null handler drops the result instead of failing.
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }
}
