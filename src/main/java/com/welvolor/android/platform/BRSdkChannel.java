/*
 * Wraps the base platform's public entry points in final methods that keep init, login, role and
 * payment state, and leaves the on* hooks for a channel subclass to override. The game calls init,
 * doLogin, upRole, pay or logout; each refreshes the held main activity, updates the flags and
 * then calls a hook. The subclass answers with onInitSuccess, onLoginSuccess, onPaymentSuccess and
 * similar methods, which report through the base class to the dispatcher. A login requested before
 * init succeeds is remembered and replayed by onInitSuccess. Static helpers post real-name data
 * and proxy HTTP requests through the SDK server.
 */
package com.welvolor.android.platform;

import android.app.Activity;
import android.text.TextUtils;

import com.brplug.base64.Base64;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.ActivityHub;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkDispatcher;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.event.BRLifecycleListener;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.ui.BRUIPermission;
import com.welvolor.android.ui.WelcomeDialog;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * @className: BRSdkChannel
 * @description: 状态流转方式渠道
 */
public abstract class BRSdkChannel extends BRSdkPlatform {

    /**
     * initialized becomes true only in onInitSuccess; initCalled makes init call onInit at most
     * once, so while initialized is still false every later init call does nothing.
     */
    private boolean initialized = false, initCalled = false;
    /**
     * loginPending records a doLogin that arrived before init succeeded; loggingIn blocks a second
     * onLogin and stays true after a successful login, being cleared only by login failure or
     * logout.
     */
    private boolean loginPending = false, loggingIn = false;
    /**
     * Holds the user id from the last login or switch success; while it is set, doLogin reports it
     * again instead of calling onLogin, and only onLogoutSuccess sets it back to null.
     */
    private String sessionToken = null;
    /**
     * role and payment keep the last values given to upRole and pay so that the argument-free
     * success and failure reports can attach them; a second pay call before the first completes
     * replaces the stored payment.
     */
    private BRSdkRole role;
    private BRSdkPay payment;


    /**
     * Built once per instance and handed out by getOkHttp, so every caller shares its connection
     * pool and its 15-second connect and read timeouts.
     */
    private OkHttpClient httpClient;
    /**
     * activity holds the main activity chosen by checkMainActivity and activityName its class
     * name; doFloating compares incoming requests against this exact instance.
     */
    protected Activity activity;
    protected String activityName;

    /**
     * The superclass constructor runs first, storing the default codes and registering this
     * instance with SdkCore before the client below is built.
     */
    public BRSdkChannel() {
        super();

        httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
    }


    //----------------------------------------------------------------------------------------------
    //                                       方法
    //----------------------------------------------------------------------------------------------
    protected static Activity getActivity() {
        // Returns whatever activity ActivityHub tracks right now, which can differ from the main
        // activity held in the field.
        return ActivityHub.getCurrentActivity();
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
    protected static void onIdentify(String openId, String name, String identify,
                                    String pi, PiStatus piType, BRValueListener<Boolean> onCallback) {
        // piType is sent as its integer code, so PiStatus.process posts piStatus 2; the callback
        // gets true only when the request succeeds and checkSuccess accepts the body.
        String url = SdkConfig.getServerUrl("/game/sdk/identify");
        BRHashMap data = new BRHashMap("platformOpenId", openId).put("realName", name)
                .put("identify", identify).put("pi", pi).put("piStatus", piType.code);
        BRUtils.httpPost(url, data, new BRHttpListener() {
            @Override
            protected void onSuccess(Response response) throws Throwable {
                // A rejection carried inside the body goes to onFailure through checkSuccess.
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

    //实名认证
    @Deprecated
    protected static void onSendIdentify(String openId, String name, String identify,
                                    String pi, PiStatus piType, BRValueListener<Boolean> onCallback) {
        // Kept for older callers and forwards every argument unchanged to onIdentify.
        onIdentify(openId, name, identify, pi, piType, onCallback);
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
    protected static void onRedirect(String url, ReqMode mode,
                                    Map<String, String> headers, Map<String, String> params,
                                    BRValueListener<String> onCallback, BRValueListener<String> onException) {
        //head参数
        String heads = BRUtils.isEmpty(headers) ? "" : new JSONObject(headers).toString();
        //参数
        String args = BRUtils.isEmpty(params) ? "" : new JSONObject(params).toString();

        // The server performs the real request: the target URL and the JSON-encoded header and
        // parameter maps are each Base64-encoded, a map that BRUtils.isEmpty reports empty is sent
        // as the encoding of an empty string, and mode.mode such as postForm picks the request
        // type.
        String loc = SdkConfig.getServerUrl("/handle_request");
        BRHashMap data = new BRHashMap("url", Base64.encode(url)).put("headers", Base64.encode(heads))
                .put("data", Base64.encode(args)).put("type", mode.mode);
        BRUtils.httpPost(loc, data, new BRHttpListener() {
            @Override
            protected void onSuccess(Response response) throws Throwable {
                // The target's reply comes back Base64-encoded in the urlResData field of the data
                // object and is decoded before reaching onCallback; on failure onException
                // receives only the description.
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

    //跳转请求
    @Deprecated
    protected static void onReqRedirect(String url, ReqMode mode,
                                    Map<String, String> headers, Map<String, String> params,
                                    BRValueListener<String> onCallback, BRValueListener<String> onException) {
        // Kept for older callers and forwards every argument unchanged to onRedirect.
        onRedirect(url, mode, headers, params, onCallback, onException);
    }

    //渠道权限申请
    protected void onPermissions(BRUIPermission.Permission[] ps, BRValueListener<BRUIPermission.Permission[]> cb, boolean forced) {
        // The dispatcher does the asking; forced is passed through unchanged.
        SdkDispatcher.getInstance().requestPermissions(ps, cb, forced);
    }

    protected static void mainThread(BRUtils.Worker runnable) {
        BRUtils.mainThread(runnable);
    }

    //获取渠道SDK配置参数
    protected <T> T getParams(String key, T def) {
        return SdkConfig.getParams(key, def);
    }

    //获取AndroidManifest.xml中相应的字段值
    protected String getMetaData(String key, String def) {
        return BRUtils.getMetaData(SdkDispatcher.getApplication(), key, def);
    }

    //Get OKHTTP Client
    protected OkHttpClient getOkHttp() {
        // Returns the client built in the constructor, the same object on every call.
        return httpClient;
    }

    //消息提示(Toast)
    protected void showMessage(String key, Object msg) {
        // Joins key and message with a colon, so key "init" and msg 0 show "init:0".
        BRUtils.shortToast(key + ":" + msg);
    }

    //判断参数是否为空
    protected String fmtNull(String str) {
        // Uses the fixed placeholder text as the fallback, so null and empty input both return it.
        return fmtNull(str, "无");
    }

    protected String fmtNull(String str, String res) {
        // TextUtils.isEmpty treats null and "" alike; a string of spaces is not empty and is
        // returned as is.
        return TextUtils.isEmpty(str) ? res : str;
    }

    //设置最新主用Activity
    protected void checkMainActivity() {
        //刷新当前显示的主 activity
        if (BRUtils.isEmpty(this.activity)) {
            // On the first call the current foreground activity becomes the main activity and its
            // class name is recorded; activityName is never written again, so later calls do not
            // adopt a new foreground activity.
            this.activity = getActivity();
            activityName = this.activity.getClass().getName();
            BRLogger.d("%s %s", activityName, this.activity);
        } else {
            // Later calls compare the held activity's class name with the recorded one and, on a
            // mismatch, look the activity up again by the recorded name.
            String currentActivityName = activity.getClass().getName();
            if (!TextUtils.equals(activityName, currentActivityName)) {
                //如果不一致，则更新当前的主Activity
                this.activity = ActivityHub.findActivity(activityName);
                BRLogger.d("%s -> %s", currentActivityName, activityName);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    //                                     接口
    //----------------------------------------------------------------------------------------------

    //启动图接口
    @Override
    public final void splash() {
        // splash is final; a channel changes it by overriding onSplash, whose default reaches the
        // empty showSplash of the base class.
        onSplash();
    }

    public void onSplash() {
        super.splash();
    }

    //协议接口
    @Override
    public final void protocol() {
        // The main activity is refreshed first so that an onProtocol override can use the activity
        // field.
        checkMainActivity();

        onProtocol();
    }

    public void onProtocol() {
        super.protocol();
    }

    //浮点接口
    @Override
    public final void doFloating(Activity activity, boolean enable) {
        checkMainActivity();

        BRLogger.d("Floating %s", String.valueOf(enable));
        // Acts only when no activity is given or the given one is the same instance as the main
        // activity; a request from any other activity is logged above and then dropped.
        if (BRUtils.isEmpty(activity) ||
                (BRUtils.isNotEmpty(activity) && this.activity == activity)) {
            onFloating(enable);
        }
    }

    @Override
    public void onFloating(boolean enable) {
        // This default only adds a log line before the base class toggles BRUIFloating; an
        // override may replace it.
        BRLogger.d("Floating ready...");
        super.onFloating(enable);
    }

    //----------------------------------------------------------------------------------------------
    //                                     SDK Init
    //----------------------------------------------------------------------------------------------
    @Override
    public final void init(BRSdkState state) {
        BRLogger.d("%s", String.valueOf(initialized));

        checkMainActivity();

        // After a success, repeated init calls report success again and replay any pending login
        // without running onInit a second time.
        if (initialized) {
            onInitSuccess();
        } else if (!initCalled) {
            initCalled = true;

            onInit(state);
        }
    }

    @Override
    public void onInit(BRSdkState state) {
        // Default for a channel that does not override onInit: the incoming state alone decides
        // success or failure.
        if (!state.isSuccess()) {
            onInitFailure("");
        } else {
            onInitSuccess();
        }
    }

    protected final void onInitSuccess() {
        // The flag is set before reporting so that the replayed doLogin below passes its
        // initialized check instead of being deferred again.
        initialized = true;

        super.onInit(BRSdkState.success("success"));

        //check login pending
        if (loginPending) {
            // Cleared before doLogin so the replay cannot defer itself again; the replay always
            // asks for doLogin(true), whatever argument the deferred call had.
            loginPending = false;
            doLogin(true);
        }
    }

    protected final void onInitFailure(Object error) {
        // String.valueOf turns a null error into the text "null".
        super.onInit(BRSdkState.failure(String.valueOf(error)));
    }

    @Deprecated
    protected final void onInitFailure(String error) {
        // The cast selects the Object overload, so this deprecated overload does not call itself.
        onInitFailure((Object) error);
    }

    //----------------------------------------------------------------------------------------------
    //                                      SDK Login
    //----------------------------------------------------------------------------------------------
    @Override
    public final void doLogin(boolean all) {
        BRLogger.d("%s", sessionToken);

        checkMainActivity();

        // Checks run in order: before init the request is only remembered; with a stored user the
        // success path runs again at once; otherwise onLogin starts unless one is already running.
        if (!initialized) {
            loginPending = true;
        } else if (BRUtils.isNotEmpty(sessionToken)) {
            //返回 userId 等信息
            onLoginSuccess(sessionToken);
        } else if (!loggingIn) {
            loggingIn = true;

            onLogin(all);
        } else {
            BRLogger.d("登录中(重复调用)...");
        }
    }

    protected final void onLoginSuccess(String userid) {
        // Stores the id for later doLogin calls; loggingIn stays true, so a later logout goes
        // through onLogout rather than straight to onLogoutSuccess.
        sessionToken = userid;

        // Posted through BRUtils.mainThread so the dialog is built on the UI thread whichever
        // thread reports the login.
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                WelcomeDialog.create(userid).show();
            }
        });
    }

    protected final void onLoginFailure(Object error) {
        // Clearing loggingIn lets the next doLogin start onLogin again; the user passed on is
        // null.
        loggingIn = false;
        super.onLogin(BRSdkState.failure(String.valueOf(error)), null);
    }

    @Deprecated
    protected final void onLoginFailure(String error) {
        // Same cast as in onInitFailure, to reach the Object overload.
        onLoginFailure((Object) error);
    }

    protected final void onSwitchSuccess(String userid) {
        // The full logout runs first, reporting logout success and clearing the flags; the new id
        // is then stored without showing the welcome dialog.
        onLogoutSuccess();

        sessionToken = userid;
    }

    //----------------------------------------------------------------------------------------------
    //                                      SDK UpRole
    //----------------------------------------------------------------------------------------------
    @Override
    public final void upRole(BRSdkState state, BRSdkRole role) {
        checkMainActivity();

        // Stored before reporting so the later onUpRoleSuccess or onUpRoleFailure reports this
        // role; with the default onUpRole the given state is also reported straight away.
        this.role = role;

        super.upRole(state, role);
    }

    @Deprecated
    protected final void onUpRoleSuccess(BRSdkRole role) {
        // The argument is ignored and the role stored by upRole is reported.
        this.onUpRoleSuccess();
    }

    protected final void onUpRoleSuccess() {
        // Calls the base onUpRole directly, bypassing any channel override, so the report goes to
        // the dispatcher.
        super.onUpRole(BRSdkState.success("success"), role);
    }

    @Deprecated
    protected final void onUpRoleFailure(BRSdkRole role) {
        this.onUpRoleFailure("");
    }

    protected final void onUpRoleFailure(Object msg) {
        super.onUpRole(BRSdkState.failure(String.valueOf(msg)), role);
    }

    //----------------------------------------------------------------------------------------------
    //                                   SDK Payment
    //----------------------------------------------------------------------------------------------
    @Override
    public final void pay(BRSdkState state, BRSdkPay pay) {
        checkMainActivity();

        // The base pay sends a successful state to onPayment(pay), the hook where a channel starts
        // its payment, and reports any other state at once.
        this.payment = pay;

        super.pay(state, pay);
    }

    @Deprecated
    protected final void onPaymentSuccess(BRSdkPay pay) {
        onPaymentSuccess();
    }

    protected final void onPaymentSuccess() {
        // Reports with the payment from the latest pay call, through the overridable two-argument
        // onPayment rather than super as the role reports do.
        onPayment(BRSdkState.success("success"), payment);
    }

    @Deprecated
    protected final void onPaymentFailure(BRSdkPay pay) {
        onPaymentFailure("");
    }

    protected final void onPaymentFailure(Object msg) {
        // A null msg is reported as the text "null".
        onPayment(BRSdkState.failure(String.valueOf(msg)), payment);
    }

    //----------------------------------------------------------------------------------------------
    //                                    SDK Logout
    //----------------------------------------------------------------------------------------------
    @Override
    public final void logout(BRSdkState state) {
        BRLogger.d("%s %s", String.valueOf(loggingIn), sessionToken);

        checkMainActivity();

        // loggingIn is true from the start of onLogin until failure or logout, including after a
        // success; only then does the channel's onLogout run, otherwise local state is cleared and
        // success reported at once.
        if (!loggingIn) {
            //不用重复执行登出流程
            onLogoutSuccess();
        } else {
            // Cleared before onLogout so a second logout while the channel works goes straight to
            // onLogoutSuccess.
            loggingIn = false;

            onLogout(state);
        }
    }

    protected final void onLogoutSuccess() {
        loggingIn = false;
        // Clearing the token makes the next doLogin start a fresh onLogin instead of replaying the
        // old user.
        sessionToken = null;

        super.onLogout(BRSdkState.success("success"));
    }

    protected final void onLogoutFailure() {
        // sessionToken is left as it was.
        super.onLogout(BRSdkState.failure("failure"));
    }

    //----------------------------------------------------------------------------------------------
    //                                     SDK Exit
    //----------------------------------------------------------------------------------------------
    @Override
    public void onExit() {
        // Not final, unlike the other entry points; the default refreshes the main activity and
        // shows the base exit dialog.
        checkMainActivity();

        super.onExit();
    }

    protected final void onExitSuccess() {
        // Both results go through the overridable onExit(state), which by default forwards to the
        // dispatcher.
        onExit(BRSdkState.success("success"));
    }

    protected final void onExitCancel() {
        onExit(BRSdkState.cancel("cancel"));
    }

    //----------------------------------------------------------------------------------------------
    //                                      Inner
    //----------------------------------------------------------------------------------------------
    enum ReqMode {
        /**
         * mode is the value onRedirect sends as the type field.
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
         * code is sent as piStatus by onIdentify; these nested enums hide the base class's enums
         * of the same name inside this class.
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
