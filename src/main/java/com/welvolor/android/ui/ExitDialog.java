/*
 * Asks the player to confirm leaving the game through the shared confirm box and reports the
 * answer to the platform's onExit. The exit button gives a success state and the cancel button a
 * cancel state, both with an empty message.
 */
package com.welvolor.android.ui;

import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.event.BRValueListener;

/**
 * @className: ExitDialog
 * @description: 退出游戏确认
 */
public class ExitDialog {

    public void show() {
        ProtocolDialog.confirm(R.string.welvolor_exit_text, R.string.welvolor_exit, R.string.welvolor_cancel,
                new BRValueListener<Boolean>() {
                    @Override
                    public void onValue(Boolean confirmed) {
                        SdkCore.getInstance().getPlatform()
                                .onExit(confirmed ? BRSdkState.success("") : BRSdkState.cancel(""));
                    }
                });
    }
}
