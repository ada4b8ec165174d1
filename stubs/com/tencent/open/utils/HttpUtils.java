/*
 * Stand-in for the QQ SDK, a sign-in service that is not rebuilt here: see Tencent.java.
 */
package com.tencent.open.utils;

public class HttpUtils {
    public static class NetworkUnavailableException extends Exception {
    }

    public static class HttpStatusException extends Exception {
    }
}
