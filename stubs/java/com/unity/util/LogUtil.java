/*
 * Stand-in for the network SDK's logger (outside code).
 */
package com.unity.util;

import android.util.Log;

public class LogUtil {

    public static void i(String msg) {
        Log.i("LogUtil", msg);
    }
}
