/*
 * Channel adapter for the example whose channel steps all succeed at once: login reports a fixed
 * user id, and role upload and payment report success without contacting anything.
 */
package com.welvolor.example;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.platform.BRSdkChannel;

/**
 * 示例渠道适配: 它的渠道 SDK 每一步都直接成功
 */
public class DemoChannel extends BRSdkChannel {

    @Override
    public void onLogin(boolean all) {
        // The all flag is ignored; every login yields the same user id.
        onLoginSuccess("demo_user");
    }

    @Override
    public void onUpRole(BRSdkState state, BRSdkRole role) {
        onUpRoleSuccess();
    }

    @Override
    public void onPayment(BRSdkPay pay) {
        onPaymentSuccess();
    }
}
