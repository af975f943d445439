/*
 * Greets a user who logged in through a channel with a plain text box showing the user id, and
 * closes it after two seconds. It reports a successful login for that id to the platform at once,
 * with no token and without waiting for the box to close.
 */
package com.welvolor.android.ui;

import android.app.Dialog;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;
import com.welvolor.android.core.ActivityHub;
import com.welvolor.android.core.SdkCore;

/**
 * @className: WelcomeDialog
 * @description: 渠道登录成功后的欢迎提示, 并回报登录成功
 */
public class WelcomeDialog {
    private final String userid;

    private WelcomeDialog(String userid) {
        this.userid = userid;
    }

    public static WelcomeDialog create(String userid) {
        return new WelcomeDialog(userid);
    }

    public void show() {
        final Dialog dialog = new Dialog(ActivityHub.getCurrentActivity());
        final TextView text = new TextView(dialog.getContext());

        text.setPadding(48, 48, 48, 48);
        text.setText(dialog.getContext().getString(R.string.welvolor_welcome, userid));
        dialog.setContentView(text);
        dialog.show();
        // The close is posted on the text view, so it runs on the main thread 2000 ms later. The
        // box stays cancellable, so back can close it earlier.
        text.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 2000);

        SdkCore.getInstance().getPlatform().onLogin(BRSdkState.success(""), new BRSdkUser(userid, null));
    }
}
