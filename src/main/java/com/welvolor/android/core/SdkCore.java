/*
 * Starts and releases the SDK's shared state. start must run before other SDK use. It stores the
 * application, loads config, begins activity tracking, installs the game's listener and sets up
 * crash handling with the app id. It loads a debug plugin only when welvolor_debug is true.
 */
package com.welvolor.android.core;

import android.app.Application;

import com.welvolor.android.event.BRSdkListener;
import com.welvolor.android.platform.BRSdkPlatform;
import com.welvolor.android.ui.BRUIFloating;
import com.welvolor.android.utils.CrashHandler;
import com.welvolor.android.utils.DebugPluginLoader;

/**
 * @className: SdkCore
 * @description: SDK 启动与释放
 */
public class SdkCore {
    private static final SdkCore INSTANCE = new SdkCore();

    //游戏在启动后创建的平台, SDK 的界面向它回报
    private BRSdkPlatform platform;

    public static SdkCore getInstance() {
        return INSTANCE;
    }

    public void start(Application application, BRSdkListener listener) {
        ContextHolder.setContext(application);
        // Config must be loaded before getAppId and isDebug below read it.
        SdkConfig.load(application);
        ActivityHub.getInstance().start(application);
        SdkDispatcher.getInstance().setListener(listener);
        CrashHandler.getInstance().init(SdkConfig.getAppId());

        if (SdkConfig.isDebug()) {
            DebugPluginLoader.init(application);
        }
    }

    public BRSdkPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(BRSdkPlatform platform) {
        this.platform = platform;
    }

    public void release() {
        BRUIFloating.getInstance().setEnabled(false);
        ActivityHub.getInstance().release();
        SdkDispatcher.getInstance().setListener(null);
        platform = null;
    }
}
