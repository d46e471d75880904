/*
 * Stand-in for the billing SDK's operator helper (outside code): the carrier from the SIM's
 * operator code, and a logged start.
 */
package com.mt.util;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MtPay {
    private static final String TAG = "MtPay";

    public static String getOperator(Context context) {
        String op = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        if ("46000".equals(op) || "46002".equals(op) || "46007".equals(op)) {
            return "cmcc";
        }
        if ("46001".equals(op) || "46006".equals(op)) {
            return "unicom";
        }
        if ("46003".equals(op) || "46005".equals(op) || "46011".equals(op)) {
            return "telecom";
        }
        return "";
    }

    public static void start(Activity activity) {
        Log.i(TAG, "start: " + activity.getClass().getName());
    }
}
