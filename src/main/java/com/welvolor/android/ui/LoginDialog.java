/*
 * Shows an account and password form over the current activity and logs in through the server's
 * /game/sdk/login path. A click checks both fields and posts them. On a success reply the token
 * and the account are stored, and then, on the main thread, the form closes and the platform is
 * told: onRegister first when the account was just created, then onLogin. A failure only shows a
 * toast, so the form stays open for another try. Back and outside touches cannot close it.
 */
package com.welvolor.android.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;
import com.welvolor.android.core.ActivityHub;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.platform.BRSdkPlatform;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRShared;
import com.welvolor.android.utils.BRUtils;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * @className: LoginDialog
 * @description: 账号密码登录
 */
public class LoginDialog {
    //首次登录时填入最近登录的账号
    private final boolean isFirst;

    private LoginDialog(boolean isFirst) {
        this.isFirst = isFirst;
    }

    public static LoginDialog create(boolean isFirst) {
        return new LoginDialog(isFirst);
    }

    public void show() {
        final Dialog dialog = new Dialog(ActivityHub.getCurrentActivity());
        dialog.setContentView(R.layout.welvolor_dialog_login);
        dialog.setCancelable(false);

        final EditText account = dialog.findViewById(R.id.welvolor_account);
        final EditText password = dialog.findViewById(R.id.welvolor_password);

        // Only the first showing is prefilled; later showings start empty. With no saved account
        // the field gets an empty string.
        if (isFirst) {
            account.setText(BRShared.getInstance().getLastAccount());
        }
        dialog.findViewById(R.id.welvolor_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is trimmed but the password is sent as typed, so spaces in a
                // password count.
                login(dialog, account.getText().toString().trim(), password.getText().toString());
            }
        });
        dialog.show();
    }

    private void login(final Dialog dialog, final String account, String password) {
        // Blank input never reaches the server. An account made only of spaces is blank here
        // because it was trimmed.
        if (BRUtils.isEmpty(account) || BRUtils.isEmpty(password)) {
            BRUtils.shortToast(dialog.getContext().getString(R.string.welvolor_login_empty));
            return;
        }

        BRUtils.httpPost(SdkConfig.getServerUrl("/game/sdk/login"), new BRHashMap("account", account).put("password", password),
                new BRHttpListener() {
                    @Override
                    protected void onSuccess(Response response) throws Throwable {
                        final JSONObject data = checkSuccess(response).getData();
                        // created is optional in the reply and counts as false when absent, so
                        // only an explicit true leads to onRegister.
                        final BRLoginResult result = new BRLoginResult(data.getString("userId"),
                                data.getString("token"), account, data.optBoolean("created"));

                        SdkConfig.setUserToken(result.getToken());
                        BRShared.getInstance().setLastAccount(account);

                        // The HTTP reply arrives on an OkHttp thread, so the dialog and platform
                        // calls are handed to the main thread. Closing comes before the platform
                        // callbacks.
                        BRUtils.mainThread(new BRUtils.Worker() {
                            @Override
                            protected void onRunning() {
                                final BRSdkPlatform platform = SdkCore.getInstance().getPlatform();

                                dialog.dismiss();
                                if (result.isCreated()) {
                                    platform.onRegister(result);
                                }
                                platform.onLogin(BRSdkState.success(""), new BRSdkUser(result.getUserId(), result.getToken()));
                            }
                        });
                    }

                    @Override
                    protected void onFailure(Throwable e, String desc) {
                        //登录被拒: 提示后对话框保留
                        BRUtils.shortToast(desc);
                    }
                });
    }
}
