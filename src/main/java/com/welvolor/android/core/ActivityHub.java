/*
 * Tracks live activities and which one is current by registering itself for the application's
 * lifecycle callbacks when the SDK starts, and lets other code register further lifecycle
 * listeners on the same application. Creation and resume make an activity current; destroying the
 * current one falls back to the most recently added activity still alive. release unregisters
 * itself and every added listener and clears all state, and start calls release first so repeated
 * starts never double-register.
 */
package com.welvolor.android.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.welvolor.android.event.BRLifecycleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * @className: ActivityHub
 * @description: 记录存活的 Activity 与当前 Activity
 */
public class ActivityHub implements Application.ActivityLifecycleCallbacks {
    private static final ActivityHub INSTANCE = new ActivityHub();

    private final List<Activity> activities = new ArrayList<>();
    private final List<BRLifecycleListener> listeners = new ArrayList<>();
    private Application application;
    private Activity current;

    public static ActivityHub getInstance() {
        return INSTANCE;
    }

    //当前 Activity
    public static Activity getCurrentActivity() {
        return INSTANCE.current;
    }

    //该类名的存活 Activity
    public static Activity findActivity(String className) {
        // Returns the first live activity whose class name matches exactly, or null.
        for (Activity activity : INSTANCE.activities) {
            if (activity.getClass().getName().equals(className)) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Requires start to have run; before it, or after release, application is null and this
     * throws.
     */
    public void addLifecycleListener(BRLifecycleListener listener) {
        listeners.add(listener);
        application.registerActivityLifecycleCallbacks(listener);
    }

    public void removeLifecycleListener(BRLifecycleListener listener) {
        listeners.remove(listener);
        application.unregisterActivityLifecycleCallbacks(listener);
    }

    //SDK 启动时注册
    void start(Application app) {
        release();
        application = app;
        app.registerActivityLifecycleCallbacks(this);
    }

    //释放时注销
    void release() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);

            for (BRLifecycleListener listener : listeners) {
                application.unregisterActivityLifecycleCallbacks(listener);
            }
        }
        listeners.clear();
        activities.clear();
        application = null;
        current = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
        current = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume also adds activities created before the hub was registered, without duplicating
        // ones already seen.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
        current = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);

        if (current == activity) {
            // Falls back to the last entry in the order activities were added; for example, with
            // A, B and C alive and C current, destroying C makes B current.
            current = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        }
    }
}
