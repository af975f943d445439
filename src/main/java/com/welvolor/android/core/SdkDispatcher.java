/*
 * Forwards each SDK result to the game's single listener on the main thread, as BRSdkListener
 * promises. Each public report wraps its call in a Report worker handed to BRUtils.mainThread. The
 * worker reads the listener when it runs rather than when queued, so queued results go to the
 * listener current at that time, or are dropped if it is null.
 */
package com.welvolor.android.core;

import android.app.Application;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;
import com.welvolor.android.event.BRSdkListener;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.ui.BRUIPermission;
import com.welvolor.android.utils.BRUtils;

/**
 * @className: SdkDispatcher
 * @description: 在主线程把结果交给游戏的监听
 */
public class SdkDispatcher {
    private static final SdkDispatcher INSTANCE = new SdkDispatcher();

    /**
     * Set by SdkCore on start and cleared to null on release.
     */
    private BRSdkListener listener;

    public static SdkDispatcher getInstance() {
        return INSTANCE;
    }

    public static Application getApplication() {
        return ContextHolder.getContext();
    }

    void setListener(BRSdkListener listener) {
        this.listener = listener;
    }

    /**
     * An inner class, so onRunning sees the outer listener field; the parameter of to shadows it
     * with the non-null value.
     */
    private abstract class Report extends BRUtils.Worker {
        abstract void to(BRSdkListener listener);

        @Override
        protected void onRunning() {
            // A null listener silently drops the report.
            if (listener != null) {
                to(listener);
            }
        }
    }

    //协议
    public void onProtocol(final BRSdkState state) {
        BRUtils.mainThread(new Report() {
            @Override
            void to(BRSdkListener listener) {
                listener.onProtocol(state);
            }
        });
    }

    //初始化
    public void onInit(final BRSdkState state) {
        BRUtils.mainThread(new Report() {
            @Override
            void to(BRSdkListener listener) {
                listener.onInit(state);
            }
        });
    }

    public void onLogin(final BRSdkState state, final BRSdkUser user) {
        BRUtils.mainThread(new Report() {
            @Override
            void to(BRSdkListener listener) {
                listener.onLogin(state, user);
            }
        });
    }

    public void onUpRole(final BRSdkState state, final BRSdkRole role) {
        BRUtils.mainThread(new Report() {
            @Override
            void to(BRSdkListener listener) {
                listener.onUpRole(state, role);
            }
        });
    }

    public void onPayment(final BRSdkState state, final BRSdkPay pay) {
        BRUtils.mainThread(new Report() {
            @Override
            void to(BRSdkListener listener) {
                listener.onPayment(state, pay);
            }
        });
    }

    //登出
    public void onLogout(final BRSdkState state) {
        BRUtils.mainThread(new Report() {
            @Override
            void to(BRSdkListener listener) {
                listener.onLogout(state);
            }
        });
    }

    //退出
    public void onExit(final BRSdkState state) {
        BRUtils.mainThread(new Report() {
            @Override
            void to(BRSdkListener listener) {
                listener.onExit(state);
            }
        });
    }

    //权限申请
    public void requestPermissions(BRUIPermission.Permission[] ps, BRValueListener<BRUIPermission.Permission[]> cb, boolean forced) {
        // Goes to whatever activity is current now; the callback receives the same Permission
        // array with each granted flag filled in.
        BRUIPermission.request(ActivityHub.getCurrentActivity(), ps, cb, forced);
    }
}
