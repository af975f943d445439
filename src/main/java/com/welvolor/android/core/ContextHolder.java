/*
 * Static holder for the application, set by SdkCore.start and null before it.
 */
package com.welvolor.android.core;

import android.app.Application;

public class ContextHolder {
    private static Application context;

    public static Application getContext() {
        return context;
    }

    //SDK 启动时设置
    static void setContext(Application application) {
        context = application;
    }
}
