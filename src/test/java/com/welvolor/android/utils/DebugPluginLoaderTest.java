package com.welvolor.android.utils;

import static org.junit.Assert.assertEquals;

import com.welvolor.android.SdkTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class DebugPluginLoaderTest extends SdkTestBase {

    @Test
    public void withoutADexInitAndInvokeEndInLoggedFailures() {
        ShadowLog.clear();
        DebugPluginLoader.init(app);
        DebugPluginLoader.invoke("onLogin", "u1");

        final List<String> warnings = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BRLogger.TAG)) {
            warnings.add(item.msg);
        }
        assertEquals("[Assets debug dex load failure., Debug dex load failure., Invoke [onLogin] failed.]",
                warnings.toString());
    }
}
