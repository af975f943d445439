/*
 * Shows the user agreement as a two-button box and passes the choice to the platform's
 * onProtocolEnd. The same box, through confirm, also serves other yes/no questions such as leaving
 * the game. Back and outside touches cannot dismiss it, so a button press is the only way out.
 */
package com.welvolor.android.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.core.ActivityHub;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.event.BRValueListener;

/**
 * @className: ProtocolDialog
 * @description: 用户协议(同意/拒绝)
 */
public class ProtocolDialog {

    public void show() {
        confirm(R.string.welvolor_protocol_text, R.string.welvolor_agree, R.string.welvolor_refuse,
                new BRValueListener<Boolean>() {
                    @Override
                    public void onValue(Boolean agreed) {
                        SdkCore.getInstance().getPlatform().onProtocolEnd(agreed);
                    }
                });
    }

    //在当前 Activity 上显示确认框, 结果为是否确认
    static void confirm(int text, int ok, int cancel, final BRValueListener<Boolean> result) {
        final Dialog dialog = new Dialog(ActivityHub.getCurrentActivity());
        dialog.setContentView(R.layout.welvolor_dialog_confirm);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.welvolor_text)).setText(text);

        // One listener serves both buttons. It closes the box before reporting, and the result is
        // true only for the confirm button's id, so any other view gives false.
        final View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                result.onValue(v.getId() == R.id.welvolor_confirm);
            }
        };
        final Button confirm = dialog.findViewById(R.id.welvolor_confirm);
        final Button refuse = dialog.findViewById(R.id.welvolor_cancel);

        confirm.setText(ok);
        confirm.setOnClickListener(click);
        refuse.setText(cancel);
        refuse.setOnClickListener(click);
        dialog.show();
    }
}
