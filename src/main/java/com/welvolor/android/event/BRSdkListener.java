/*
 * Callbacks the game implements to receive results, one per SDK step. Each gets the result state
 * and, for login, role and payment, the related object. SdkDispatcher invokes them.
 */
package com.welvolor.android.event;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;

/**
 * @className: BRSdkListener
 * @description: 游戏接收 SDK 结果的监听(主线程回调)
 */
public interface BRSdkListener {
    void onProtocol(BRSdkState state);

    void onInit(BRSdkState state);

    void onLogin(BRSdkState state, BRSdkUser user);

    void onUpRole(BRSdkState state, BRSdkRole role);

    void onPayment(BRSdkState state, BRSdkPay pay);

    void onLogout(BRSdkState state);

    void onExit(BRSdkState state);
}
