/*
 * Exercises BRSdkPlatform and the static identify and redirect helpers of BRSdkPlatform and
 * BRSdkChannel. They run against the server from the base class and a separate MockWebServer.
 * Covered are the channel code chosen at construction, the protocol dialog and its saved flag,
 * entries reported directly, the login dialog with its validation and remembered account, identity
 * submission, and request forwarding. Asynchronous answers land in values and are awaited by
 * count.
 */
package com.welvolor.android.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.welvolor.android.R;
import com.welvolor.android.SdkTestBase;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.event.BRValueListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlatformTest extends SdkTestBase {
    private Activity activity;
    private final List<Object> values = new ArrayList<>();
    /**
     * Every listener made here appends to the one shared values list, so tests read answers by
     * their position in order of arrival.
     */
    private <T> BRValueListener<T> collect() {
        return new BRValueListener<T>() {
            @Override
            public void onValue(T value) {
                values.add(value);
            }
        };
    }

    @Before
    public void openGame() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Polls through the base class's await until at least count values have come in; it gives no
     * clue which listener supplied them.
     */
    private void awaitValues(final int count) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return values.size() >= count;
            }
        });
    }

    //an APK whose signing block carries a walle channel, and no entries
    private static File walleApk(File dir, String json) throws Exception {
        // With the JSON used below (20 bytes), size is 8 + 4 + 20 + 8 + 16 = 56 and the buffer is
        // 8 + 56 + 22 = 86 bytes.
        final byte[] value = json.getBytes(StandardCharsets.UTF_8);
        // The size counts the id-value pair's length field, the 4-byte id, the value, the trailing
        // size copy and the 16-byte magic, but not the leading size field.
        final long size = 8 + 4 + value.length + 8 + 16;
        final ByteBuffer apk = ByteBuffer.allocate((int) (8 + size + 22)).order(ByteOrder.LITTLE_ENDIAN);
        // Block layout: leading size, pair length (4 + 20 = 24), id, JSON value, the size again,
        // then the APK signing block magic.
        apk.putLong(size).putLong(4 + value.length).putInt(0x71777777).put(value).putLong(size)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // A 22-byte ZIP end-of-central-directory record with no entries and a directory of size 0.
        // Its directory offset is 8 + size (64 here), so the signing block ends right where the
        // directory would start.
        apk.putInt(0x06054b50).putInt(0).putShort((short) 0).putShort((short) 0).putInt(0).putInt((int) (8 + size)).putShort((short) 0);
        final File file = new File(dir, "walle.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(apk.array());
        }
        return file;
    }

    @Test
    public void startTakesTheDefaultCodeOrTheWalleChannel() throws Exception {
        // The test app's APK carries no walle block, so the channel code falls back to
        // yxchannelmain.
        new BRSdkPlatform();
        assertEquals("yxchannelmain", SdkConfig.getChannelCode());

        // With sourceDir pointing at the built APK, the platform name stays yxchannelmain and the
        // channel code is read from the JSON as huawei.
        app.getApplicationInfo().sourceDir = walleApk(app.getFilesDir(), "{\"channel\":\"huawei\"}").getPath();
        new BRSdkPlatform();
        assertEquals("yxchannelmain huawei", SdkConfig.getSdkPlatform() + " " + SdkConfig.getChannelCode());
        // The two-argument constructor's code wins over the walle channel still present in the
        // APK.
        new BRSdkPlatform("vivo", "vivo");
        assertEquals("vivo", SdkConfig.getChannelCode());
    }

    @Test
    public void protocolAgreeKeepsTheFlagAndRefuseReportsCancel() {
        final BRSdkPlatform platform = new BRSdkPlatform();
        // Agree reports protocol:success and stores protocol_agreed in the welvolor_sdk
        // preferences; refuse reports protocol:cancel and leaves the stored flag true.
        platform.protocol();
        ShadowDialog.getLatestDialog().findViewById(R.id.welvolor_confirm).performClick();
        platform.protocol();
        ShadowDialog.getLatestDialog().findViewById(R.id.welvolor_cancel).performClick();

        assertEquals("[protocol:success, protocol:cancel]", results.toString());
        assertTrue(app.getSharedPreferences("welvolor_sdk", 0).getBoolean("protocol_agreed", false));
    }

    @Test
    public void entriesReportToTheGame() {
        final BRSdkPlatform platform = new BRSdkPlatform();
        // These entries report straight to the game: init success, a pay whose state already
        // failed, and a logout with no user.
        platform.init(BRSdkState.success(""));
        platform.pay(BRSdkState.failure("no"), new com.welvolor.android.bean.BRSdkPay("o1", "gem", 600));
        platform.logout(BRSdkState.success(""));
        assertEquals("[init:success, pay:failure:o1, logout:success]", results.toString());
    }

    /**
     * Fills the latest dialog's account and password fields, clicks login and returns that dialog.
     */
    private Dialog login(String account, String password) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.welvolor_account)).setText(account);
        ((EditText) dialog.findViewById(R.id.welvolor_password)).setText(password);
        dialog.findViewById(R.id.welvolor_login).performClick();
        return dialog;
    }

    @Test
    public void loginOnTheStandInServerGivesTheUserAndItsToken() throws Exception {
        final BRSdkPlatform platform = new BRSdkPlatform();
        platform.doLogin(true);
        // An empty password only shows a toast, and nothing is sent to the login path.
        final Dialog first = login("alice", "");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.welvolor_login_empty)));
        assertNull(server.lastFields("/sdk/game/sdk/login"));

        // Good credentials yield user u1 and close the first dialog; the token saved by that login
        // is checked next.
        login("alice", "secret");
        awaitResult("login:success:u1");
        assertFalse(first.isShowing());
        final String token = SdkConfig.getUserToken();

        // With the status success the identify call answers true, and the server has stored the
        // login's user token under open1.
        BRSdkPlatform.onSendIdentify("open1", "张三", "110101199001011234", "pi", BRSdkPlatform.PiStatus.success,
                this.<Boolean>collect());
        awaitValues(1);
        assertEquals(true, values.get(0));
        assertEquals(token, server.identity("open1").get("userToken"));

        // The next login dialog is prefilled with the last account. A wrong password shows the
        // server's message, keeps the dialog open and adds no result.
        platform.doLogin(true);
        final Dialog second = ShadowDialog.getLatestDialog();
        assertEquals("alice", ((EditText) second.findViewById(R.id.welvolor_account)).getText().toString());
        login("alice", "wrong");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast("账号或密码错误");
            }
        });
        assertTrue(second.isShowing());
        assertEquals(1, results.size());
    }

    @Test
    public void identifyAnswersFalseWhenRefusedOrUnreachable() throws Exception {
        //the server refuses an identity without a name
        BRSdkPlatform.onSendIdentify("open2", "", "110101199001011234", "", BRSdkPlatform.PiStatus.unknown,
                this.<Boolean>collect());
        // BRSdkChannel.onIdentify also answers false for the nameless identity; after the server
        // stops, a complete identity still answers false.
        BRSdkChannel.onIdentify("open2", "", "110101199001011234", "", BRSdkChannel.PiStatus.unknown,
                this.<Boolean>collect());
        awaitValues(2);
        server.stop();
        BRSdkChannel.onIdentify("open2", "李四", "110101199001011234", "", BRSdkChannel.PiStatus.unknown,
                this.<Boolean>collect());
        awaitValues(3);
        assertEquals("[false, false, false]", values.toString());
    }

    @Test
    public void redirectHasTheServerPerformTheRequest() throws Exception {
        // The three queued bodies are served in order, one to each redirect call.
        final MockWebServer target = new MockWebServer();
        for (int i = 0; i < 3; i++) {
            target.enqueue(new MockResponse().setBody("answer" + i));
        }
        target.start();
        final Map<String, String> headers = new HashMap<>();
        headers.put("X-Game", "g1");
        final Map<String, String> params = new HashMap<>();
        params.put("a", "1");

        // Each call passes two collecting listeners, so values gains whichever one fires. GET puts
        // the params in the query, form POST sends a=1 in the body, and JSON POST sends {"a":"1"}.
        // The header is forwarded where given; the JSON call passes null headers.
        BRSdkPlatform.onReqRedirect(target.url("/get").toString(), BRSdkPlatform.ReqMode.get, headers, params, collect(), collect());
        awaitValues(1);
        BRSdkChannel.onRedirect(target.url("/form").toString(), BRSdkChannel.ReqMode.postForm, headers, params, collect(), collect());
        awaitValues(2);
        BRSdkChannel.onRedirect(target.url("/json").toString(), BRSdkChannel.ReqMode.postJson, null, params, collect(), collect());
        awaitValues(3);
        assertEquals("[answer0, answer1, answer2]", values.toString());

        final RecordedRequest get = target.takeRequest();
        assertEquals("GET /get?a=1 g1", get.getMethod() + " " + get.getPath() + " " + get.getHeader("X-Game"));
        final RecordedRequest form = target.takeRequest();
        assertEquals("POST a=1 g1", form.getMethod() + " " + form.getBody().readUtf8() + " " + form.getHeader("X-Game"));
        assertEquals("{\"a\":\"1\"}", target.takeRequest().getBody().readUtf8());

        // With the target shut down, the one value delivered carries a description containing
        // ConnectException.
        target.shutdown();
        BRSdkChannel.onRedirect(target.url("/gone").toString(), BRSdkChannel.ReqMode.get, null, null, collect(), collect());
        awaitValues(4);
        assertTrue(String.valueOf(values.get(3)), String.valueOf(values.get(3)).contains("ConnectException"));
    }
}
