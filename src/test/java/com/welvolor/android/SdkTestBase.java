/*
 * Gives each test a running SDK whose game callbacks are written into results as text, plus a
 * server and two wait helpers that pump the Robolectric main looper. Each callback becomes
 * "what:code" or "what:code:detail". For example, a login for user id u1 gives "login:", then the
 * state's code, then ":u1", so tests can wait for it with awaitResult. await runs work that is
 * already due while real time passes. poll moves the looper clock ahead so that timer-driven work
 * runs sooner than wall time.
 */
package com.welvolor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.event.BRSdkListener;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Starts the SDK with a listener that records what the game receives, and the stand-in server on
 * the port of the SDK's settings; puts back the default exception handler that it found.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase implements BRSdkListener {
    protected final List<String> results = new ArrayList<>();
    protected Application app;
    protected StandInServer server;
    private Thread.UncaughtExceptionHandler foundHandler;

    @Before
    public void startSdk() throws Exception {
        // The handler is saved before the SDK starts so stopSdk can put it back, keeping a handler
        // set during one test out of the next.
        foundHandler = Thread.getDefaultUncaughtExceptionHandler();
        app = RuntimeEnvironment.getApplication();
        SdkCore.getInstance().start(app, this);
        // The server listens on the port of the SDK's configured server address, so SDK requests
        // reach it without other setup.
        server = new StandInServer(URI.create(SdkConfig.getServerUrl("")).getPort());
    }

    @After
    public void stopSdk() {
        SdkCore.getInstance().release();
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(foundHandler);
    }

    //runs the main looper until the condition holds, for at most 10 seconds
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Each round idles the looper and then checks. The 10 ms sleep gives OkHttp threads time
        // to deliver replies that post new work.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    //lets the pay dialog's 3-second polls pass until the condition holds, for at most 30 seconds
    protected static void poll(Callable<Boolean> condition) throws Exception {
        // The condition is tested before each step, so one already true returns with no looper
        // time passing. Otherwise each step adds 3 seconds of looper time. The 30-second limit is
        // measured in wall time, not looper time.
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
    }

    protected void awaitResult(final String result) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.contains(result);
            }
        });
    }

    private void record(String what, BRSdkState state, String detail) {
        // A null detail drops the third part, as for protocol, init, logout and exit.
        results.add(what + ":" + state.getCode() + (detail == null ? "" : ":" + detail));
    }

    @Override
    public void onProtocol(BRSdkState state) {
        record("protocol", state, null);
    }

    @Override
    public void onInit(BRSdkState state) {
        record("init", state, null);
    }

    @Override
    public void onLogin(BRSdkState state, BRSdkUser user) {
        record("login", state, user == null ? null : user.getUserId());
    }

    @Override
    public void onUpRole(BRSdkState state, BRSdkRole role) {
        record("role", state, role.getRoleId());
    }

    @Override
    public void onPayment(BRSdkState state, BRSdkPay pay) {
        record("pay", state, pay.getOrderId());
    }

    @Override
    public void onLogout(BRSdkState state) {
        record("logout", state, null);
    }

    @Override
    public void onExit(BRSdkState state) {
        record("exit", state, null);
    }
}
