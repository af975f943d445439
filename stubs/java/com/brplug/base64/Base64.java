/*
 * Stand-in for the maker's copy of a Base64 library (not served): UTF-8 text to and from
 * Base64, handed on to the JDK's java.util.Base64.
 */
package com.brplug.base64;

import java.nio.charset.StandardCharsets;

public class Base64 {
    public static String encode(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        return new String(java.util.Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
