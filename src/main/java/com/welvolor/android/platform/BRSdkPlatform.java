/*
 * Base integration that a channel subclass extends: its constructor stores the SDK codes in
 * SdkConfig and registers the instance with SdkCore. Most public entry points pass straight to an
 * on* hook, and the default hooks either show the SDK's own dialogs for protocol, login and exit,
 * toggle the floating view, or forward a result state to SdkDispatcher. A channel overrides the
 * hooks to drive its own SDK and reports outcomes through the forwarding methods. Static helpers
 * post real-name data and proxy requests through the SDK server.
 */
package com.welvolor.android.platform;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.brplug.base64.Base64;
import okhttp3.Response;
import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;
import com.welvolor.android.core.ActivityHub;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.core.SdkDispatcher;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.data.BRSdkConfig;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.event.BRLifecycleListener;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.ui.BRUIFloating;
import com.welvolor.android.ui.ExitDialog;
import com.welvolor.android.ui.LoginDialog;
import com.welvolor.android.ui.ProtocolDialog;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRShared;
import com.welvolor.android.utils.BRUtils;

import java.util.Map;

import org.json.JSONObject;

/***
 * @className: BRSdkPlatform
 * @description: SDK对接基类
 *
 */
public class BRSdkPlatform {

    public BRSdkPlatform() {
        // The no-argument form passes the default code, which setSdkCode may replace with a
        // packaged channel code.
        this("yxchannelmain", "northwind");

    }

    public BRSdkPlatform(String sdkCode, String sdkName) {
        // Codes are stored before registration, and both happen before any subclass constructor
        // body or field initializer runs.
        setSdkCode(sdkCode, sdkName);
        //SDK 的界面向游戏创建的平台回报
        SdkCore.getInstance().setPlatform(this);
    }

    /**
     * The code given by the caller is stored with setSdkPlatform and the name with setSdkName
     * before any replacement. Only the value stored with setChannelCode can become the packaged
     * channel code.
     */
    protected void setSdkCode(String sdkCode, String sdkName) {
        SdkConfig.getInstance().setSdkPlatform(sdkCode);
        SdkConfig.getInstance().setSdkName(sdkName);

        // Only the default code looks for a packaged channel: a non-empty value read by
        // BRUtils.getWalleChannel under the BRSdkConfig key replaces it, an empty one keeps it,
        // and any other code passes through unchanged.
        if (TextUtils.equals(sdkCode, "yxchannelmain")) {
            //获取多渠道编号
            String advCode = BRUtils.getWalleChannel(getContext(), BRSdkConfig.walleChannel);
            //渠道打包标识不为空时作为当前渠道
            if (!TextUtils.isEmpty(advCode)) {
                sdkCode = advCode;
            }
        }

        //配置SDKCode
        SdkConfig.getInstance().setChannelCode(sdkCode);
    }

    //----------------------------------------------------------------------------------------------
    //                                      Method
    //----------------------------------------------------------------------------------------------
    protected static Activity getActivity() {
        return ActivityHub.getCurrentActivity();
    }

    protected static Application getContext() {
        // The Application comes from the dispatcher; getMetaData reads manifest values through it.
        return SdkDispatcher.getApplication();
    }

    //生命周期回调监听
    protected void addOnLifecycleListener(BRLifecycleListener listener) {
        ActivityHub.getInstance().addLifecycleListener(listener);
    }

    protected void removeLifecycleListener(BRLifecycleListener listener) {
        ActivityHub.getInstance().removeLifecycleListener(listener);
    }

    //网络请求
    protected static void httpGet(String loc, BRHashMap params, BRHttpListener listener) {
        BRUtils.httpGet(loc, params, listener);
    }

    protected static void httpPost(String loc, BRHashMap params, BRHttpListener listener) {
        BRUtils.httpPost(loc, params, listener);
    }

    /**
     * @param openId     第三方唯一标识
     * @param name       用户真实姓名
     * @param identify   用户身份ID
     * @param pi         pi 参数
     * @param piType     用户防沉迷状态
     * @param onCallback <code>true</code> 提交成功
     *                   <code>false</code> 提交失败
     */
    protected static void onSendIdentify(String openId, String name,
                                         String identify, String pi, PiStatus piType,
                                         BRValueListener<Boolean> onCallback) {
        // Fields go to the server under these names, with piType as its integer code, so
        // PiStatus.failure posts piStatus 3.
        String url = SdkConfig.getServerUrl("/game/sdk/identify");

        BRHashMap data = new BRHashMap("platformOpenId", openId)
                .put("realName", name).put("identify", identify)
                .put("pi", pi).put("piStatus", piType.code);

        BRUtils.httpPost(url, data, new BRHttpListener() {
            @Override
            protected void onSuccess(Response response) throws Throwable {
                // A refusal in the body goes to onFailure through checkSuccess.
                BRLogger.d(checkSuccess(response).toString());
                onCallback.onValue(true);
            }

            @Override
            protected void onFailure(Throwable e, String desc) {
                onCallback.onValue(false);
                BRLogger.w(e, desc);
            }

        });
    }

    /**
     * 跳转请求模式
     *
     * @param url           URL地址
     * @param mode          请求模式
     * @param headers       headers参数组
     * @param params        参数组
     * @param onCallback    请求结果
     * @param onException   请求失败描述
     */
    protected static void onReqRedirect(String url, ReqMode mode, Map<String, String> headers, Map<String, String> params,
                                        BRValueListener<String> onCallback, BRValueListener<String> onException) {
        //head参数
        String heads = BRUtils.isEmpty(headers) ? "" : new JSONObject(headers).toString();
        //参数
        String args = BRUtils.isEmpty(params) ? "" : new JSONObject(params).toString();

        // The target URL and the JSON-encoded header and parameter maps are Base64-encoded for the
        // server-side request; empty maps are sent as the encoding of an empty string.
        String loc = SdkConfig.getServerUrl("/handle_request");
        BRHashMap data = new BRHashMap("url", Base64.encode(url)).put("headers", Base64.encode(heads))
                .put("data", Base64.encode(args)).put("type", mode.mode);

        BRUtils.httpPost(loc, data, new BRHttpListener() {
            @Override
            protected void onSuccess(Response response) throws Throwable {
                // The server returns the target's reply Base64-encoded in data.urlResData; it is
                // decoded before reaching onCallback.
                String res = Base64.decode(checkSuccess(response).getData().getString("urlResData"));
                BRLogger.d(res);
                onCallback.onValue(res);
            }

            @Override
            protected void onFailure(Throwable e, String desc) {
                onException.onValue(desc);
                BRLogger.w(e, desc);
            }
        });
    }

    //主线程执行
    protected static void mainThread(BRUtils.Worker runnable) {
        BRUtils.mainThread(runnable);
    }

    //获取渠道SDK配置参数
    protected <T> T getParams(String key, T def) {
        return SdkConfig.getParams(key, def);
    }

    //获取AndroidManifest.xml中相应的字段值
    protected String getMetaData(String key, String def) {
        return BRUtils.getMetaData(getContext(), key, def);
    }

    //----------------------------------------------------------------------------------------------
    //                                     External Interface
    //----------------------------------------------------------------------------------------------
    public void splash() {
        // Does nothing by default because showSplash is empty; a subclass overrides showSplash or
        // splash.
        showSplash();
    }

    public void protocol() {
        // Shows the dialog directly rather than through onProtocol, so overriding onProtocol alone
        // does not change this path.
        new ProtocolDialog().show();
    }

    public void doFloating(Activity activity, boolean enable) {
        // The activity is ignored here; BRSdkChannel uses it to filter requests.
        onFloating(enable);
    }

    public void init(BRSdkState state) {
        onInit(state);
    }

    public void doLogin(boolean all) {
        onLogin(all);
    }

    public void upRole(BRSdkState state, BRSdkRole role) {
        onUpRole(state, role);
    }

    public void pay(BRSdkState state, BRSdkPay pay) {
        // A successful state goes to the one-argument hook, where a channel starts paying; any
        // other state is reported to the dispatcher together with the order.
        if (state.isSuccess()) {
            onPayment(pay);
        } else {
            onPayment(state, pay);
        }
    }

    public void logout(BRSdkState state) {
        onLogout(state);
    }

    public void showSplash() {
    }

    public void onProtocol() {
        new ProtocolDialog().show();
    }

    @Deprecated
    public void onProtocolEnd(BRSdkState code) {
        // Only a success code stores agreement; every state, including cancel or failure, is still
        // forwarded to the dispatcher.
        if (code.getCode() == BRSdkState.Code.success) {
            BRShared.getInstance().setProtocolAgreed(true);
        }
        SdkDispatcher.getInstance().onProtocol(code);
    }

    public void onProtocolEnd(boolean isConfirm) {
        // Confirmation stores the flag before reporting success; a refusal reports the state made
        // by BRSdkState.cancel and leaves the stored flag untouched.
        if (isConfirm) {
            BRShared.getInstance().setProtocolAgreed(true);
            SdkDispatcher.getInstance().onProtocol(BRSdkState.success(""));
        } else {
            SdkDispatcher.getInstance().onProtocol(BRSdkState.cancel(""));
        }
    }

    public void onFloating(boolean enable) {
        BRUIFloating.getInstance().setEnabled(enable);
    }

    public void onInit(BRSdkState state) {
        SdkDispatcher.getInstance().onInit(state);
    }

    //调用SDK登录方法
    public void onLogin(boolean isFirst) {
        // Default login UI; isFirst is passed on to the dialog.
        LoginDialog.create(isFirst).show();
    }

    /**
     * Empty hook that a subclass may fill in.
     */
    public void onRegister(BRLoginResult data) {
    }

    public void onLogin(BRSdkState state, BRSdkUser user) {
        SdkDispatcher.getInstance().onLogin(state, user);
    }

    public void onUpRole(BRSdkState state, BRSdkRole role) {
        SdkDispatcher.getInstance().onUpRole(state, role);
    }

    /**
     * Left empty so a channel can launch its own payment here; nothing in this class reports the
     * result.
     */
    public void onPayment(BRSdkPay pay) {
    }

    public void onPayment(BRSdkState state, BRSdkPay pay) {
        SdkDispatcher.getInstance().onPayment(state, pay);
    }

    public void onLogout(BRSdkState state) {
        SdkDispatcher.getInstance().onLogout(state);
    }

    public void onExit() {
        // Default exit confirmation, used when a subclass does not override onExit.
        new ExitDialog().show();
    }

    public void onExit(BRSdkState state) {
        SdkDispatcher.getInstance().onExit(state);
    }

    //----------------------------------------------------------------------------------------------
    //                                      Inner
    //----------------------------------------------------------------------------------------------
    enum ReqMode {
        /**
         * mode is the value sent as the type field.
         */
        postJson("postJson"),
        postForm("postForm"),
        get("get");

        String mode;

        ReqMode(String mode) {
            this.mode = mode;
        }
    }

    enum PiStatus {
        /**
         * code values 0 to 3 are sent as piStatus.
         */
        unknown(0),
        success(1),
        process(2),
        failure(3);

        int code;

        PiStatus(int code) {
            this.code = code;
        }
    }
}
