/*
 * Immutable login reply from the server: the user id, the token, the account name, and whether the
 * server created the account for this login. The created flag lets callers tell a first login from
 * a returning one.
 */
package com.welvolor.android.data;

/**
 * @className: BRLoginResult
 * @description: 登录服务器的应答
 */
public class BRLoginResult {
    private final String userId;
    private final String token;
    private final String account;
    //服务器是否刚刚创建了该账号
    private final boolean created;

    public BRLoginResult(String userId, String token, String account, boolean created) {
        this.userId = userId;
        this.token = token;
        this.account = account;
        this.created = created;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getAccount() {
        return account;
    }

    public boolean isCreated() {
        return created;
    }
}
