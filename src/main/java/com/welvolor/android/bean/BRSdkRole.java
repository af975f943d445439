/*
 * Immutable game role details: the role id, the display name and the id of the server it is on.
 * The example game builds one when it uploads its role after login.
 */
package com.welvolor.android.bean;

/**
 * @className: BRSdkRole
 * @description: 游戏角色信息
 */
public class BRSdkRole {
    private final String roleId;
    private final String roleName;
    private final String serverId;

    public BRSdkRole(String roleId, String roleName, String serverId) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.serverId = serverId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getServerId() {
        return serverId;
    }
}
