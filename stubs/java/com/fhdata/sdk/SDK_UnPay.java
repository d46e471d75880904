/*
 * Stand-in for the Unicom and Telecom billing SDK (a billing service, not rebuilt): every bill
 * answers unpaid and nothing is granted.
 */
package com.fhdata.sdk;

import android.util.Log;

public class SDK_UnPay {
    private static final String TAG = "SDK_UnPay";

    public void doBilling_unPay(int id, String guid) {
        Log.i(TAG, "unPay bill " + id + " guid " + guid + ": unpaid");
    }

    public void doBilling_LT(int id, String guid) {
        Log.i(TAG, "LT bill " + id + " guid " + guid + ": unpaid");
    }
}
