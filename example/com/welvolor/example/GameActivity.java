/*
 * Example game screen that acts as the SDK's listener and chains the SDK steps through its
 * callbacks. A successful protocol result triggers init, init triggers login, and login shows the
 * floating icon and uploads a role; the role result then triggers a payment. Each callback prints
 * what it received. openShop and showPassword open the payment and password dialogs directly. quit
 * logs out and asks to exit, and a successful exit removes the floating icon and finishes the
 * activity.
 */
package com.welvolor.example;

import android.app.Activity;
import android.os.Bundle;

import com.weldatra.open.ApiCallback;
import com.weldatra.open.PayOrder;
import com.weldatra.paysdk.dialog.QRPayDialog;
import com.weldatra.paysdk.dialog.SmallAccountTwoPasswordDialog;
import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.event.BRSdkListener;
import com.welvolor.android.platform.BRSdkPlatform;

/**
 * 游戏的一方: 启动 SDK, 创建自己的渠道适配, 依次调用各个入口, 打印收到的每个结果
 */
public class GameActivity extends Activity implements BRSdkListener {
    /**
     * Created in onCreate, and every callback and quit use it, so none of them may run before
     * onCreate.
     */
    private BRSdkPlatform platform;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //先启动 SDK, 它才能看到这个 Activity 的创建
        SdkCore.getInstance().start(getApplication(), this);
        super.onCreate(savedInstanceState);
        platform = new DemoChannel();
        platform.splash();
        platform.protocol();
    }

    private static void print(String what, BRSdkState state, Object detail) {
        // The code prints as its enum name, and detail is appended after a space only when
        // non-null; for example, a success payment for "o1" prints "[游戏收到] 支付: success o1".
        System.out.println("[游戏收到] " + what + ": " + state.getCode() + (detail == null ? "" : " " + detail));
    }

    @Override
    public void onProtocol(BRSdkState state) {
        print("协议", state, null);
        if (state.isSuccess()) {
            platform.init(BRSdkState.success(""));
        }
    }

    @Override
    public void onInit(BRSdkState state) {
        print("初始化", state, null);
        if (state.isSuccess()) {
            platform.doLogin(true);
        }
    }

    @Override
    public void onLogin(BRSdkState state, BRSdkUser user) {
        print("登录", state, user == null ? null : user.getUserId());
        if (state.isSuccess()) {
            platform.doFloating(this, true);
            platform.upRole(BRSdkState.success(""), new BRSdkRole("r1", "勇者", "s1"));
        }
    }

    @Override
    public void onUpRole(BRSdkState state, BRSdkRole role) {
        print("角色", state, role.getRoleName());
        // Unlike the other steps, the pay request is sent whatever the role result was. The amount
        // 600 is in fen, as BRSdkPay defines it, so it means 6.00 yuan.
        platform.pay(BRSdkState.success(""), new BRSdkPay("o1", "月卡", 600));
    }

    @Override
    public void onPayment(BRSdkState state, BRSdkPay pay) {
        print("支付", state, pay.getOrderId());
    }

    @Override
    public void onLogout(BRSdkState state) {
        print("登出", state, null);
    }

    @Override
    public void onExit(BRSdkState state) {
        print("退出", state, null);
        if (state.isSuccess()) {
            platform.doFloating(this, false);
            finish();
        }
    }

    //商城: 扫码支付
    public void openShop() {
        // The order is stored in ApiCallback as the order being paid before the dialog opens.
        ApiCallback.setOrder(new PayOrder("月卡", "6.00", "30天每日钻石", "", "10", "r1", "勇者", "一区", "s1"));
        final QRPayDialog dialog = new QRPayDialog().showDialog(this, getFragmentManager());
        final Bundle args = new Bundle();
        args.putBoolean("showWx", true);
        args.putBoolean("showZfb", true);
        args.putString("realPrice", "¥5.00");
        args.putString("couponId", "");
        dialog.setArguments(args);
    }

    //小号二级密码
    public void showPassword() {
        new SmallAccountTwoPasswordDialog.Builder().setPassword("8866").show(this, getFragmentManager());
    }

    public void quit() {
        // Logout is requested before exit, and the activity finishes only when onExit later
        // reports success.
        platform.logout(BRSdkState.success(""));
        platform.onExit();
    }
}
