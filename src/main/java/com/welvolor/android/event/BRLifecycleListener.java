package com.welvolor.android.event;

import android.app.Application;

//由 ActivityHub 注册到 Application 的生命周期回调
public interface BRLifecycleListener extends Application.ActivityLifecycleCallbacks {
}
