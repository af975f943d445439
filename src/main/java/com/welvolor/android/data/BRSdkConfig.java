package com.welvolor.android.data;

/**
 * Constants only. This id has to match the one under which the channel was written into the
 * signing block.
 */
public class BRSdkConfig {
    //Walle 渠道信息在 APK 签名块中的 ID
    public static final int walleChannel = 0x71777777;
}
