/*
 * Shows a non-cancelable dialog with a payment QR code for the current order. The user can switch
 * between WeChat and Alipay, and the dialog polls the order until it reports payment or the page
 * expires. onCreateView reads the arguments, shows the enabled payment buttons and sends the first
 * QR request. PayRequest and OrderQuery report back through the shared handler, which draws the
 * code, records orderId, shows the result or closes the dialog. The handler and pollPayResult
 * share orderId and pollCount: the first WeChat code starts the polling chain, and each unpaid
 * reply schedules the next query three seconds later.
 */
package com.weldatra.paysdk.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldatra.open.ApiCallback;
import com.weldatra.open.FlagControl;
import com.weldatra.open.ToastUtil;
import com.weldatra.paysdk.net.model.QrPayResponse;
import com.weldatra.paysdk.net.request.OrderQuery;
import com.weldatra.paysdk.net.request.PayRequest;
import com.weldatra.paysdk.utils.ResourceUtils;
import com.weldatra.paysdk.utils.Logger;

public class QRPayDialog extends DialogFragment {
    private String TAG = "QRPayDialog";
    /**
     * Set only by the one-argument constructor; every resource id, drawable, toast and BitmapUtils
     * in this class is looked up through it.
     */
    private Context mContext;
    private ImageView qrIv, qrTypeIv;
    private RadioButton wxRb, aliRb;
    private TextView tipsTv, amountTv;
    private LinearLayout resultLL;
    private RelativeLayout qrRL;
    private ProgressBar progressBar;
    private String couponId;

    private String wxQrUrl = "";
    private String aliQrUrl = "";
    /**
     * Empty until a QR reply arrives, and pollPayResult schedules nothing while it is empty. Each
     * WeChat or Alipay reply overwrites it, so later queries follow the most recent order.
     */
    private String orderId = "";
    /**
     * Counts scheduled order queries and is never reset, so the limit in pollPayResult covers the
     * whole life of the dialog, across payment-method switches.
     */
    private int pollCount = 0;
    /**
     * Takes the looper of the thread that constructs the dialog. Every message, success or
     * failure, first hides the progress bar, sets FlagControl.flag and makes the QR image visible
     * again after a method switch hid it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            FlagControl.flag = true;
            qrIv.setVisibility(View.VISIBLE);
            switch (msg.what) {
                case 152:
                    //微信二维码获取成功,显示二维码并开始轮询支付结果
                    if (msg.obj instanceof QrPayResponse) {
                        QrPayResponse pr = (QrPayResponse) msg.obj;
                        // BitmapUtils loads the image at the QR URL into qrIv, replacing whatever
                        // code was shown before.
                        BitmapUtils bitmapUtils = new BitmapUtils(mContext);
                        orderId = pr.getOrderId();
                        wxQrUrl = pr.getQrUrl();
                        bitmapUtils.display(qrIv, wxQrUrl);

                        qrTypeIv.setImageDrawable(mContext.getResources().getDrawable(ResourceUtils.getDrawableId(mContext, "mch_ico_80_wx")));
                        qrTypeIv.setVisibility(View.VISIBLE);

                        tipsTv.setText("请使用微信扫描上方二维码支付");
                        // Polling starts only after orderId is set above, because pollPayResult
                        // does nothing while orderId is empty; a chain already running picks up
                        // the new orderId, so a later WeChat reply starts no second one.
                        if (pollCount == 0) {
                            pollPayResult();
                        }
                    }
                    break;
                case 256://支付宝二维码获取成功,显示二维码
                    if (msg.obj instanceof QrPayResponse) {
                        QrPayResponse pr = (QrPayResponse) msg.obj;

                        BitmapUtils bitmapUtils = new BitmapUtils(mContext);
                        orderId = pr.getOrderId();
                        aliQrUrl = pr.getQrUrl();
                        bitmapUtils.display(qrIv, aliQrUrl);

                        qrTypeIv.setImageDrawable(mContext.getResources().getDrawable(ResourceUtils.getDrawableId(mContext, "mch_ico_80_zfb")));
                        qrTypeIv.setVisibility(View.VISIBLE);

                        tipsTv.setText("请使用支付宝扫描上方二维码支付");
                    }
                    break;
                // The toast text is taken from msg.obj, which is cast to String, and the dialog
                // then closes.
                case 153:
                case 257:
                    ToastUtil.show(mContext, (String) msg.obj);
                    dismiss();
                    break;
                // The result panel replaces the QR area, and no further query is scheduled here,
                // so polling ends on this message.
                case 104://支付结果 成功
                    resultLL.setVisibility(View.VISIBLE);
                    qrRL.setVisibility(View.INVISIBLE);
                    break;
                // 105 comes from the order query while unpaid and keeps polling going; each round
                // schedules exactly one more query.
                case 105://支付结果轮询
                    pollPayResult();
                    break;
            }
        }
    };

    public QRPayDialog() {

    }

    /**
     * showDialog uses this, so the dialog added to the fragment manager is a new instance, not the
     * one showDialog was called on.
     */
    private QRPayDialog createDialog(Context context) {
        return new QRPayDialog(context);
    }

    public QRPayDialog(Context context) {
        this.mContext = context;
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * desc is ignored; only the bar's visibility changes.
     */
    private void showProgress(String desc) {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Each call increments pollCount and posts one OrderQuery 3000 ms later. Starting from 0,
     * counts 0 through 60 pass the guard, so 61 queries run with about 183 s of waiting, and the
     * 62nd call shows the expiry toast and dismisses. The runnable reads orderId when it fires,
     * not when it is posted.
     */
    private void pollPayResult() {
        if (handler != null && !TextUtils.isEmpty(orderId)) {
            if (pollCount > 60) {
                ToastUtil.show(mContext, "页面过期，请重新发起支付");
                this.dismiss();
                return;
            }
            pollCount++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OrderQuery orderQuery = new OrderQuery();
                    orderQuery.setOrderId(orderId);
                    orderQuery.request(handler);
                }
            }, 3000);
        }
    }

    private void startWxPay() {
        requestWxPay();
    }

    private void startAliPay() {
        requestAliPay();
    }

    /**
     * Both request methods copy the same fields from ApiCallback.order(), add couponId from the
     * arguments and set the QR flag to "1". They differ only in which QR request is sent, and the
     * reply is delivered to handler.
     */
    private void requestWxPay() {
        showProgress("");
        PayRequest pr = new PayRequest();
        pr.setProductName(ApiCallback.order().getProductName());
        pr.setGoodsPriceYuan(ApiCallback.order().getGoodsPriceYuan());
        pr.setProductDesc(ApiCallback.order().getProductDesc());
        pr.setExtendInfo(ApiCallback.order().getExtendInfo());
        pr.setRoleLevel(ApiCallback.order().getRoleLevel());
        pr.setRoleId(ApiCallback.order().getRoleId());
        pr.setRoleName(ApiCallback.order().getRoleName());
        pr.setServerName(ApiCallback.order().getServerName());
        pr.setGameServerId(ApiCallback.order().getGameServerId());
        pr.setCouponId(couponId);
        pr.setQrFlag("1");
        pr.requestWxQr(handler);
    }

    private void requestAliPay() {
        showProgress("");
        PayRequest pr = new PayRequest();
        pr.setProductName(ApiCallback.order().getProductName());
        pr.setGoodsPriceYuan(ApiCallback.order().getGoodsPriceYuan());
        pr.setProductDesc(ApiCallback.order().getProductDesc());
        pr.setExtendInfo(ApiCallback.order().getExtendInfo());
        pr.setRoleLevel(ApiCallback.order().getRoleLevel());
        pr.setRoleId(ApiCallback.order().getRoleId());
        pr.setRoleName(ApiCallback.order().getRoleName());
        pr.setServerName(ApiCallback.order().getServerName());
        pr.setGameServerId(ApiCallback.order().getGameServerId());
        pr.setCouponId(couponId);
        pr.setQrFlag("1");
        pr.requestAliQr(handler);
    }

    /**
     * Returns null without showing anything when fm is null. The new dialog receives no arguments
     * from this method. commitAllowingStateLoss lets the add go through even after the host has
     * saved its state.
     */
    public QRPayDialog showDialog(Context context, FragmentManager fm) {
        if (fm == null) {
            Logger.error(TAG, "show error : fragment manager is null.");
            return null;
        }
        QRPayDialog dialog = createDialog(context);
        Logger.debug(TAG, "show QRPayDialog.");
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(dialog, TAG);
        transaction.show(dialog);
        transaction.commitAllowingStateLoss();

        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style id is resolved by name at run time through mContext.
        setStyle(DialogFragment.STYLE_NO_FRAME, ResourceUtils.getId(mContext, "style", "MCLoginDialog"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside taps cannot close the dialog. It closes through the close icon,
        // a failure message or poll expiry.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(ResourceUtils.getId(mContext, "layout", "dialog_platform_qr_pay"), container,
                false);
        qrIv = view.findViewById(ResourceUtils.getId(mContext, "id", "qr_pay_iv"));
        qrTypeIv = view.findViewById(ResourceUtils.getId(mContext, "id", "qr_pay_type_iv"));
        ImageView closeIv = view.findViewById(ResourceUtils.getId(mContext, "id", "qr_pay_close_iv"));
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        RadioGroup payTypeRg = view.findViewById(ResourceUtils.getId(mContext, "id", "qr_pay_rg"));
        TextView resultTv = view.findViewById(ResourceUtils.getId(mContext, "id", "qr_pay_result"));
        wxRb = view.findViewById(ResourceUtils.getId(mContext, "id", "qr_pay_wx_rb"));
        aliRb = view.findViewById(ResourceUtils.getId(mContext, "id", "qr_pay_ali_rb"));
        tipsTv = view.findViewById(ResourceUtils.getId(mContext, "id", "qr_pay_tips_tv"));
        resultLL = view.findViewById(ResourceUtils.getId(mContext, "id", "qr_pay_result_ll"));
        qrRL = view.findViewById(ResourceUtils.getId(mContext, "id", "qr_pay_rl"));
        TextView queryResultTv = view.findViewById(ResourceUtils.getId(mContext, "id", "qr_pay_success_tv"));
        progressBar = view.findViewById(ResourceUtils.getId(mContext, "id", "qr_pay_pb"));
        ResourceUtils.applyTheme(queryResultTv);
        amountTv = view.findViewById(ResourceUtils.getId(mContext, "id", "qr_pay_amount_tv"));
        resultTv.setText(ApiCallback.order().getGoodsPriceYuan());
        // The arguments must hold realPrice, couponId, showWx and showZfb. A missing boolean reads
        // as false, which hides that payment method.
        Bundle bundle = getArguments();
        amountTv.setText(bundle.getString("realPrice"));
        couponId = bundle.getString("couponId");


        boolean wxEnable = bundle.getBoolean("showWx");
        boolean zfbEnable = bundle.getBoolean("showZfb");

        // With both methods enabled, WeChat is requested first without checking its button. With
        // one enabled, its button is checked before the change listener is attached below, so
        // setChecked does not start a second request. With neither enabled, no QR request is sent.
        if (wxEnable && zfbEnable) {
            wxRb.setVisibility(View.VISIBLE);
            aliRb.setVisibility(View.VISIBLE);

            startWxPay();
        } else {
            if (zfbEnable) {
                aliRb.setVisibility(View.VISIBLE);
                aliRb.setChecked(true);
                startAliPay();
            }
            if (wxEnable) {
                wxRb.setVisibility(View.VISIBLE);
                wxRb.setChecked(true);
                startWxPay();
            }
        }

        // A switch hides the old code and its icon until the handler's next message shows qrIv
        // again. Every switch sends a fresh request and so may replace orderId.
        payTypeRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                qrIv.setVisibility(View.INVISIBLE);
                qrTypeIv.setVisibility(View.INVISIBLE);
                if (checkedId == wxRb.getId()) {
                    startWxPay();
                } else if (checkedId == aliRb.getId()) {
                    startAliPay();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // With handler null, pollPayResult schedules no further query.
        handler = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
