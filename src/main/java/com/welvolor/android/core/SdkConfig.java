/*
 * Serves SDK settings from the app's manifest meta-data, which load reads once per SDK start. It
 * also holds values set by the caller at run time, such as the SDK code, name, channel code and
 * user token. getParams is the typed accessor on which the other meta-data getters build.
 */
package com.welvolor.android.core;

import android.content.Context;
import android.os.Bundle;

import com.welvolor.android.utils.BRUtils;

import java.util.Locale;

/**
 * @className: SdkConfig
 * @description: SDK 配置, 取自 AndroidManifest.xml 的 meta-data
 */
public class SdkConfig {
    private static final SdkConfig INSTANCE = new SdkConfig();

    /**
     * Starts as an empty bundle so getParams returns defaults before load runs.
     */
    private static Bundle meta = new Bundle();
    private static String userToken;

    private String sdkCode;
    private String sdkName;
    private String channelCode;

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    //SDK 启动时读取配置
    static void load(Context context) {
        meta = BRUtils.getMetaData(context);
        // Each start clears any token left from the previous session.
        userToken = null;
    }

    //调用方给出的 SDK 编号
    public void setSdkPlatform(String code) {
        sdkCode = code;
    }

    public void setSdkName(String name) {
        sdkName = name;
    }

    //最终使用的渠道编号
    public void setChannelCode(String code) {
        channelCode = code;
    }

    public static String getSdkPlatform() {
        return INSTANCE.sdkCode;
    }

    public static String getChannelCode() {
        return INSTANCE.channelCode;
    }

    //SDK 服务器上的完整地址
    public static String getServerUrl(String path) {
        return getParams("welvolor_sdk_server", "") + path;
    }

    //渠道参数
    @SuppressWarnings("unchecked")
    public static <T> T getParams(String key, T def) {
        final Object value = meta.get(key);

        if (value == null) {
            return def;
        }
        // With a String default, any stored value is turned into its text, so an integer 10
        // becomes "10". Otherwise the value is cast unchecked, so a mismatched type only fails
        // where the caller uses the result.
        return (T) (def instanceof String ? String.valueOf(value) : value);
    }

    public static boolean isDebug() {
        return getParams("welvolor_debug", false);
    }

    public static String getAppId() {
        return getParams("welvolor_app_id", "");
    }

    public static String getAppKey() {
        return getParams("welvolor_app_key", "");
    }

    //登录用户的 token
    public static String getUserToken() {
        return userToken;
    }

    public static void setUserToken(String token) {
        userToken = token;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    //本 SDK 未接入, 为空
    public static String getOaid() {
        return "";
    }

    public static String getTrumpetToken() {
        return "";
    }
}
