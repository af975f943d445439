/*
 * Drives a BRSdkChannel subclass through its public entry points under Robolectric. Each test
 * checks two records side by side: the hooks the subclass was asked to run, and the outcome
 * strings the game receives in the inherited results list. A fresh activity and adapter are built
 * before each test. The adapter's hooks mostly only record, so the test itself plays the platform
 * and answers through the channel's onXxxSuccess and onXxxFailure methods. Dialog buttons, the
 * floating icon and the permission fragment are reached through Robolectric shadows.
 */
package com.welvolor.android.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.SdkTestBase;
import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.ui.BRUIPermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ChannelTest extends SdkTestBase {

    //a channel adapter as a game ships it: records each hook it is asked to run
    static class Adapter extends BRSdkChannel {
        final List<String> hooks = new ArrayList<>();

        @Override
        public void onInit(BRSdkState state) {
            hooks.add("init");
            // The state is passed on to the base class so its own init handling still runs; the
            // tag is recorded before that call.
            super.onInit(state);
        }

        @Override
        public void onLogin(boolean all) {
            hooks.add("login " + all);
        }

        @Override
        public void onUpRole(BRSdkState state, BRSdkRole role) {
            hooks.add("role " + role.getRoleId());
        }

        @Override
        public void onPayment(BRSdkPay pay) {
            hooks.add("pay " + pay.getOrderId());
        }

        @Override
        public void onLogout(BRSdkState state) {
            hooks.add("logout");
            // Answering at once makes a logout complete inside the logout call, so logoutAndExit
            // can read results straight after it.
            onLogoutSuccess();
        }
    }

    private ActivityController<Activity> game;
    private Adapter channel;

    @Before
    public void openGame() {
        // setup() takes the activity through create, start and resume; this first activity is the
        // one later tests treat as the game's main activity.
        game = Robolectric.buildActivity(Activity.class).setup();
        channel = new Adapter();
    }

    @Test
    public void initRunsOnceAndReplaysAnEarlyLogin() {
        // The login asked before init is held and run after init succeeds: the hook list shows it
        // ran once, after init, and with true although false was asked. The second init runs no
        // hook but still adds a second init:success.
        channel.doLogin(false);
        channel.init(BRSdkState.success(""));
        channel.init(BRSdkState.success(""));
        assertEquals("[init, login true]", channel.hooks.toString());
        assertEquals("[init:success, init:success]", results.toString());

        // A failed init reports init:failure as the third result, and the successful init that
        // follows runs no further hook.
        final Adapter failing = new Adapter();
        failing.init(BRSdkState.failure("down"));
        failing.init(BRSdkState.success(""));
        assertEquals("[init]", failing.hooks.toString());
        assertEquals("init:failure", results.get(2));
    }

    @Test
    public void loginThroughTheChannel() throws Exception {
        channel.init(BRSdkState.success(""));
        channel.doLogin(true);
        // The adapter's onLogin only records, so the platform's answer is reported here by hand.
        channel.onLoginSuccess("c1");
        awaitResult("login:success:c1");
        // The welcome dialog's first content child carries the user id of the login just reported.
        final ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals(app.getString(R.string.welvolor_welcome, "c1"), ((TextView) content.getChildAt(0)).getText().toString());
        // A doLogin while already logged in runs no hook and answers with the current user, which
        // gives the second login:success:c1.
        channel.doLogin(true);
        assertEquals("[init, login true]", channel.hooks.toString());

        // The account switch, the next doLogin and the reported failure together add
        // logout:success, login:success:c2 and login:failure, in that order.
        channel.onSwitchSuccess("c2");
        channel.doLogin(true);
        channel.onLoginFailure("denied");
        awaitResult("login:success:c2");
        assertEquals("[init:success, login:success:c1, login:success:c1, logout:success, login:success:c2, login:failure]",
                results.toString());
    }

    @Test
    public void roleAndPayReachTheAdapterAndItsAnswerTheGame() {
        channel.init(BRSdkState.success(""));
        // Both answers to upRole are tagged r1, so the channel keeps the role it was given to
        // label them; pay does the same with order o1.
        channel.upRole(BRSdkState.success(""), new BRSdkRole("r1", "勇者", "s1"));
        channel.onUpRoleSuccess();
        channel.onUpRoleFailure("full");
        channel.pay(BRSdkState.success(""), new BRSdkPay("o1", "gem", 600));
        channel.onPaymentSuccess();
        channel.onPaymentFailure("closed");
        // A pay whose state is a failure never reaches onPayment and is reported as pay:failure:o2
        // at once.
        channel.pay(BRSdkState.failure("bad"), new BRSdkPay("o2", "gem", 600));

        assertEquals("[init, role r1, pay o1]", channel.hooks.toString());
        assertEquals("[init:success, role:success:r1, role:failure:r1, pay:success:o1, pay:failure:o1, pay:failure:o2]",
                results.toString());
    }

    @Test
    public void logoutAndExit() {
        channel.init(BRSdkState.success(""));
        // The logout before any login runs no hook yet still reports logout:success; the one after
        // doLogin reaches onLogout, which answers at once.
        channel.logout(BRSdkState.success(""));
        channel.doLogin(true);
        channel.logout(BRSdkState.success(""));
        assertEquals("[init, login true, logout]", channel.hooks.toString());

        // onExit shows a confirm dialog: confirm reports exit:success, cancel reports exit:cancel.
        channel.onExit();
        ShadowDialog.getLatestDialog().findViewById(R.id.welvolor_confirm).performClick();
        channel.onExit();
        ShadowDialog.getLatestDialog().findViewById(R.id.welvolor_cancel).performClick();
        assertEquals("[init:success, logout:success, logout:success, exit:success, exit:cancel]", results.toString());
    }

    private int icons(Activity activity) {
        // The floating icon is added as a direct child of the decor view, so the child count shows
        // whether it is there.
        return ((ViewGroup) activity.getWindow().getDecorView()).getChildCount();
    }

    @Test
    public void floatingShowsOnTheMainActivityOnly() {
        final Activity main = game.get();
        final int plain = icons(main);
        // Showing on the main activity adds one child. Hiding it with a different activity leaves
        // that child in place; only hiding with the main activity removes it.
        channel.doFloating(main, true);
        assertEquals(plain + 1, icons(main));

        final Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        channel.doFloating(other, false);
        assertEquals(plain + 1, icons(main));
        channel.doFloating(main, false);
        assertEquals(plain, icons(main));
    }

    @Test
    public void permissionsAreAskedAndDeniedOnesAskedAgainWhenForced() {
        final Activity main = game.get();
        // RECORD_AUDIO starts granted and CAMERA is marked as needing a rationale, i.e. denied
        // before.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        final List<String> answers = new ArrayList<>();
        final BRValueListener<BRUIPermission.Permission[]> callback = new BRValueListener<BRUIPermission.Permission[]>() {
            @Override
            public void onValue(BRUIPermission.Permission[] ps) {
                answers.add(ps[0].getName() + "=" + ps[0].isGranted() + " " + ps[1].getName() + "=" + ps[1].isGranted());
            }
        };
        final BRUIPermission.Permission[] ps = {new BRUIPermission.Permission(Manifest.permission.CAMERA),
                new BRUIPermission.Permission(Manifest.permission.RECORD_AUDIO)};

        // Only the ungranted CAMERA goes into the system request. The callback receives both
        // permissions in the order given, each with its current granted flag.
        channel.onPermissions(ps, callback, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[android.permission.CAMERA]", Arrays.toString(shadowOf(main).getNextStartedActivity()
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        // The empty arrays handed over carry no grant results, so the flags in the answer come
        // from what the app holds at that moment.
        answer(main);
        assertEquals("android.permission.CAMERA=false android.permission.RECORD_AUDIO=true", answers.get(0));

        // Forced mode with CAMERA still denied: the first answer gives no callback, and answers
        // stays at one. Once CAMERA is granted, the next answer reports both as granted.
        channel.onPermissions(ps, callback, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        answer(main);
        assertEquals(1, answers.size());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answer(main);
        assertEquals("android.permission.CAMERA=true android.permission.RECORD_AUDIO=true", answers.get(1));
    }

    //the system's answer to the SDK's request
    private static void answer(Activity activity) {
        // The SDK's request fragment is found on the framework FragmentManager under the tag
        // BRUIPermission; request code 1 is passed back with empty permission and result arrays.
        final BRUIPermission asking = (BRUIPermission) activity.getFragmentManager().findFragmentByTag("BRUIPermission");
        assertNotNull(asking);
        asking.onRequestPermissionsResult(1, new String[0], new int[0]);
        // Idling the main looper runs the callbacks posted while the answer was handled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
