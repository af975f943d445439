/*
 * Global mutable flag shared through a static field, starting false.
 */
package com.weldatra.open;

public class FlagControl {
    //支付服务器已应答
    public static boolean flag = false;
}
