/*
 * Result passed to every listener callback: one of three codes plus a message. Instances come only
 * from the three factories, since the constructor is private. isSuccess is true only for the
 * success code, so cancel and failure both count as not successful.
 */
package com.welvolor.android.bean;

/**
 * @className: BRSdkState
 * @description: 回调状态(结果码与附带的消息)
 */
public class BRSdkState {

    public enum Code {
        success,
        cancel,
        failure
    }

    private final Code code;
    private final String message;

    private BRSdkState(Code code, String message) {
        this.code = code;
        this.message = message;
    }

    //成功
    public static BRSdkState success(String message) {
        return new BRSdkState(Code.success, message);
    }

    //取消
    public static BRSdkState cancel(String message) {
        return new BRSdkState(Code.cancel, message);
    }

    //失败
    public static BRSdkState failure(String message) {
        return new BRSdkState(Code.failure, message);
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == Code.success;
    }
}
