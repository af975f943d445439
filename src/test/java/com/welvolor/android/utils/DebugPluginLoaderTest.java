/*
 * Checks DebugPluginLoader's failure paths. When no debug dex can be loaded, init and invoke log
 * warnings under BRLogger.TAG instead of throwing. A debug package signed differently from the app
 * is refused with a SecurityException.
 */
package com.welvolor.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.welvolor.android.SdkTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class DebugPluginLoaderTest extends SdkTestBase {

    @Test
    public void withoutADexInitAndInvokeEndInLoggedFailures() {
        // Logs are cleared so the list below holds only this test's warnings.
        ShadowLog.clear();
        DebugPluginLoader.init(app);
        DebugPluginLoader.invoke("onLogin", "u1");

        final List<String> warnings = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BRLogger.TAG)) {
            warnings.add(item.msg);
        }
        // Order: the assets dex fails first, then the debug package dex, then the invoke of
        // onLogin.
        assertEquals("[Assets debug dex load failure., Debug dex load failure., Invoke [onLogin] failed.]",
                warnings.toString());
    }

    @Test
    public void aDebugPackageSignedByAnotherIsNotRead() throws Exception {
        // The app is signed with 01 and the package installed under DEBUG_PACKAGE_NAME with 02, so
        // their signatures differ.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("01")};
        final PackageInfo other = new PackageInfo();
        other.packageName = DebugPluginLoader.DEBUG_PACKAGE_NAME;
        other.signatures = new Signature[]{new Signature("02")};
        shadowOf(app.getPackageManager()).installPackage(other);
        ShadowLog.clear();
        DebugPluginLoader.init(app);

        //the foreign package's assets are not opened
        final ShadowLog.LogItem failure = ShadowLog.getLogsForTag(BRLogger.TAG).get(1);
        // Index 1 is the second warning, the one after the assets dex failure.
        assertEquals("Debug dex load failure.", failure.msg);
        assertTrue(String.valueOf(failure.throwable), failure.throwable instanceof SecurityException);
    }
}
