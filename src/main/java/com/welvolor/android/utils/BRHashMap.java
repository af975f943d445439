/*
 * Holds request parameters. The constructor takes the first pair and put returns the map, so pairs
 * chain, as in new BRHashMap("account", a).put("password", p).
 */
package com.welvolor.android.utils;

import java.util.HashMap;

//请求参数组, put 可链式调用
public class BRHashMap extends HashMap<String, Object> {

    public BRHashMap(String key, Object value) {
        super.put(key, value);
    }

    @Override
    public BRHashMap put(String key, Object value) {
        super.put(key, value);
        return this;
    }
}
