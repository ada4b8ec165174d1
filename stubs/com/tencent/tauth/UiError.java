/*
 * Stand-in for the QQ SDK, a sign-in service that is not rebuilt here: see Tencent.java.
 */
package com.tencent.tauth;

public class UiError {
}
