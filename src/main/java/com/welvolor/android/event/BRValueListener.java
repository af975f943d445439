/*
 * Generic callback delivering a single value, as BRUIPermission uses for its results.
 */
package com.welvolor.android.event;

public interface BRValueListener<T> {
    void onValue(T value);
}
