/*
 * Keeps SDK settings in one private SharedPreferences file, fetched again on each call through the
 * context holder. Writes use apply, so they are saved in the background and never block the
 * caller.
 */
package com.welvolor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvolor.android.core.ContextHolder;

public class BRShared {
    private static final BRShared INSTANCE = new BRShared();

    public static BRShared getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return ContextHolder.getContext().getSharedPreferences("welvolor_sdk", Context.MODE_PRIVATE);
    }

    //已同意用户协议
    public void setProtocolAgreed(boolean agreed) {
        prefs().edit().putBoolean("protocol_agreed", agreed).apply();
    }

    //最近登录的账号
    public void setLastAccount(String account) {
        prefs().edit().putString("last_account", account).apply();
    }

    public String getLastAccount() {
        // Gives an empty string when no account was saved yet.
        return prefs().getString("last_account", "");
    }
}
