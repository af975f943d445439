/*
 * Checks the default uncaught-exception handler in place once a BRSdkPlatform is built. The
 * handler writes a report into the brcrash folder under BRUtils' storage dir and sends the same
 * text to the server. It shows two toasts, releases the SDK platform and ends the process with
 * status 1.
 */
package com.welvolor.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvolor.android.R;
import com.welvolor.android.SdkTestBase;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.platform.BRSdkPlatform;

import java.io.File;
import java.io.FileInputStream;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CrashHandlerTest extends SdkTestBase {

    @Test
    public void uncaughtExceptionIsReportedAndEndsTheProcess() throws Exception {
        new BRSdkPlatform();
        final SecurityManager found = System.getSecurityManager();
        // The security manager turns System.exit into a SecurityException carrying the status, so
        // the test JVM survives. Every other permission check passes, and the previous manager is
        // put back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom"));
            // Reaching this line means the handler returned without asking to exit.
            fail("the process was not ended");
        } catch (SecurityException exit) {
            assertEquals("exit 1", exit.getMessage());
        } finally {
            System.setSecurityManager(found);
        }

        // The first file in brcrash is taken as the report.
        final File[] files = new File(BRUtils.getStorageDir(), "brcrash").listFiles();
        final String report = BRUtils.toString(new FileInputStream(files[0]));
        // The report holds the SDK version name and code, the channel code and the exception text,
        // and starts with its DATETIME line.
        assertTrue(report, report.contains("SDK_VERSION_NAME : 9.4.4") && report.contains("SDK_CHANNEL : yxchannelmain")
                && report.contains("VERSION_CODE : 944")
                && report.contains("java.lang.IllegalStateException: boom"));
        assertTrue(report.startsWith("DATETIME : "));
        // The first crash report the server received is exactly the text written to disk.
        assertEquals(report, server.crashReports().get(0));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.welvolor_game_crashed)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.welvolor_crash_collected)));
        // Once released, SdkCore holds no platform.
        assertNull("the SDK is released", SdkCore.getInstance().getPlatform());
    }
}
