/*
 * Robolectric test that plays through the example game as a user would, printing each user action
 * and what appears on screen. It accepts the agreement, pays for a shop item by QR code, views the
 * small-account password, and then quits.
 */
package com.welvolor.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.SdkTestBase;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the example game under Robolectric against the stand-in server, playing the user's part:
 * mvn -q test -Dtest=ExampleRun
 */
public class ExampleRun extends SdkTestBase {

    private static void user(String what) {
        System.out.println("[玩家] " + what);
    }

    /**
     * Idling the main looper runs the work the click posted, so the next lookup sees the updated
     * screen.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() throws Exception {
        final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        user("同意用户协议");
        // The agreement prompt must be the most recently shown dialog at this point.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.welvolor_confirm));
        user("看到悬浮图标, 打开商城");
        game.openShop();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return game.getFragmentManager().findFragmentByTag("QRPayDialog").getView() != null
                        && server.lastOrder() != null;
            }
        });
        final View pay = game.getFragmentManager().findFragmentByTag("QRPayDialog").getView();
        user("用微信扫码付款");
        // The payment is marked on the server side, and the result panel appears only later, so
        // the test polls for it rather than checking at once.
        server.markPaid(server.lastOrder());
        poll(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pay.findViewById(R.id.qr_pay_result_ll).getVisibility() == View.VISIBLE;
            }
        });
        System.out.println("[画面] " + ((TextView) pay.findViewById(R.id.qr_pay_success_tv)).getText());
        click(pay.findViewById(R.id.qr_pay_close_iv));

        user("查看小号二级密码");
        game.showPassword();
        // Idling first lets the dialog fragment get a view before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        final View password = game.getFragmentManager().findFragmentByTag("SmallAccountTwoPasswordDialog").getView();
        System.out.println("[画面] 二级密码 " + ((TextView) password.findViewById(R.id.tv_mch_password)).getText());
        click(password.findViewById(R.id.tv_mch_close));

        user("退出游戏并确认");
        game.quit();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.welvolor_confirm));
        System.out.println("[画面] 游戏已关闭: " + game.isFinishing());
    }
}
