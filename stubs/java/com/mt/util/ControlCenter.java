/*
 * Stand-in for the billing SDK's control center (outside code): init only logs.
 */
package com.mt.util;

import android.content.Context;
import android.util.Log;

public class ControlCenter {

    public static void init(Context context) {
        Log.i("ControlCenter", "init: " + context.getPackageName());
    }
}
