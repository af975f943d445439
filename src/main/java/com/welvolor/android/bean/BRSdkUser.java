/*
 * Immutable record of a logged-in user's id and token.
 */
package com.welvolor.android.bean;

/**
 * @className: BRSdkUser
 * @description: 已登录的用户
 */
public class BRSdkUser {
    private final String userId;
    private final String token;

    public BRSdkUser(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
