/*
 * Drives the QR pay dialog and the second-password dialog in a Robolectric activity against the
 * test server, checking what the dialogs request and what they show. Each test starts from one
 * order set through ApiCallback. QR tests pass the pay types to offer, a real price and a coupon
 * id as fragment arguments. They then pump the main looper so that requests, replies and the
 * dialog's 3-second query timer move forward. Server fields and hit counts show what was sent, and
 * view state shows what the player sees.
 */
package com.weldatra.paysdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldatra.open.ApiCallback;
import com.weldatra.open.PayOrder;
import com.welvolor.android.R;
import com.welvolor.android.SdkTestBase;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PayDialogTest extends SdkTestBase {
    private Activity activity;
    private View view;

    @Before
    public void openGame() {
        // setup takes the activity through create, start and resume, so fragments can be attached
        // to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApiCallback.setOrder(new PayOrder("月卡", "6.00", "30天", "ext", "10", "r1", "勇者", "一区", "s1"));
    }

    private QRPayDialog showQrPay(boolean wx, boolean zfb) {
        // The arguments are attached before the looper runs, while the show is still pending.
        final QRPayDialog dialog = new QRPayDialog().showDialog(activity, activity.getFragmentManager());
        final Bundle args = new Bundle();
        args.putBoolean("showWx", wx);
        args.putBoolean("showZfb", zfb);
        args.putString("realPrice", "5.00");
        args.putString("couponId", "c1");
        dialog.setArguments(args);
        return dialog;
    }

    private QRPayDialog openQrPay(boolean wx, boolean zfb) {
        final QRPayDialog dialog = showQrPay(wx, zfb);
        // Idling runs the pending show, so the dialog's view exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        view = dialog.getView();
        return dialog;
    }

    private Callable<Boolean> tips(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(((TextView) view.findViewById(R.id.qr_pay_tips_tv)).getText().toString());
            }
        };
    }

    /**
     * Gives the resource id the pay-type icon was built from, which tells which pay type is on
     * screen.
     */
    private int typeMark() {
        return shadowOf(((ImageView) view.findViewById(R.id.qr_pay_type_iv)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void weChatQrIsShownAndPolledUntilPaid() throws Exception {
        openQrPay(true, false);
        await(tips("请使用微信扫描上方二维码支付"));
        // The QR request must carry the order's name and full price 6.00 together with the
        // argument coupon. The amount shown must be the 5.00 real price from the arguments.
        final Map<String, String> asked = server.lastFields("/pay/qr");
        assertEquals("wx 月卡 6.00 c1 1", asked.get("payType") + " " + asked.get("productName") + " "
                + asked.get("goodsPriceYuan") + " " + asked.get("couponId") + " " + asked.get("qrFlag"));
        assertEquals(R.drawable.mch_ico_80_wx, typeMark());
        assertEquals("5.00", ((TextView) view.findViewById(R.id.qr_pay_amount_tv)).getText().toString());
        // The QR code is in place once the image holds a bitmap.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) view.findViewById(R.id.qr_pay_iv)).getDrawable() instanceof BitmapDrawable;
            }
        });

        // poll advances looper time in 3-second steps, so the first status query appears without
        // waiting for it in real time.
        poll(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.lastFields("/pay/query") != null;
            }
        });
        assertEquals(View.VISIBLE, view.findViewById(R.id.qr_pay_rl).getVisibility());
        // After the server marks the latest order paid, a later query must switch the dialog to
        // its result view and hide the QR area.
        server.markPaid(server.lastOrder());
        poll(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.findViewById(R.id.qr_pay_result_ll).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.INVISIBLE, view.findViewById(R.id.qr_pay_rl).getVisibility());
    }

    @Test
    public void anUnpaidPageExpires() throws Exception {
        final QRPayDialog dialog = openQrPay(true, false);
        await(tips("请使用微信扫描上方二维码支付"));
        // With the order never paid, the page-expired toast must appear within poll's 30-second
        // limit, and then the dialog must be gone.
        poll(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast("页面过期，请重新发起支付");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void alipayAloneIsNotPolledAndBothStartWithWeChat() throws Exception {
        openQrPay(false, true);
        await(tips("请使用支付宝扫描上方二维码支付"));
        assertEquals(R.drawable.mch_ico_80_zfb, typeMark());
        // Seven seconds of looper time spans two 3-second query intervals, yet the ali type alone
        // must send no query.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(server.lastFields("/pay/query"));

        // Offering both types must start with wx. A click on the ali button must then request an
        // ali QR code.
        openQrPay(true, true);
        await(tips("请使用微信扫描上方二维码支付"));
        view.findViewById(R.id.qr_pay_ali_rb).performClick();
        await(tips("请使用支付宝扫描上方二维码支付"));
        assertEquals("ali", server.lastFields("/pay/qr").get("payType"));
    }

    @Test
    public void switchingBackToWeChatKeepsOnePollChain() throws Exception {
        openQrPay(true, true);
        await(tips("请使用微信扫描上方二维码支付"));
        view.findViewById(R.id.qr_pay_ali_rb).performClick();
        await(tips("请使用支付宝扫描上方二维码支付"));
        view.findViewById(R.id.qr_pay_wx_rb).performClick();
        await(tips("请使用微信扫描上方二维码支付"));

        // After switching to ali and back, one status query must follow 3 seconds later, and 300
        // ms of real time must bring no second one. This shows the first wx timer is not still
        // running beside the new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.hits("/pay/query") > 0;
            }
        });
        Thread.sleep(300);
        assertEquals(1, server.hits("/pay/query"));
    }

    @Test
    public void aWeChatReplyAfterClosingIsDropped() throws Exception {
        // The dialog is closed before any reply arrives. After the server has the order and the
        // late reply has run on the looper, the dialog must still be gone.
        final QRPayDialog dialog = showQrPay(true, false);
        activity.getFragmentManager().executePendingTransactions();
        dialog.dismiss();
        activity.getFragmentManager().executePendingTransactions();

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.lastOrder() != null;
            }
        });
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void aRefusalIsToldAndCloses() throws Exception {
        // A price of 0 must be answered with a toast, after which the dialog closes itself.
        ApiCallback.setOrder(new PayOrder("月卡", "0", "", "", "", "", "", "", ""));
        final QRPayDialog dialog = openQrPay(true, false);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast("订单金额无效");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void passwordDialogShowsDimsAndCloses() {
        SmallAccountTwoPasswordDialog dialog = new SmallAccountTwoPasswordDialog.Builder().setPassword("abc123")
                .show(activity, activity.getFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abc123", ((TextView) dialog.getView().findViewById(R.id.tv_mch_password)).getText().toString());
        // While shown, the dialog dims the activity window to half alpha, and clicking its close
        // view restores full alpha.
        assertEquals(0.5f, activity.getWindow().getAttributes().alpha, 0);
        dialog.getView().findViewById(R.id.tv_mch_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0);

        // Without a password the default text is shown, and the back key also closes the dialog.
        dialog = new SmallAccountTwoPasswordDialog.Builder().show(activity, activity.getFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未设置二级密码", ((TextView) dialog.getView().findViewById(R.id.tv_mch_password)).getText().toString());
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }
}
