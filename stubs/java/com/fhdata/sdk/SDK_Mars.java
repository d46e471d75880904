/*
 * Stand-in for the China Mobile billing SDK (a billing service, not rebuilt): every bill answers
 * unpaid and nothing is granted; exit finishes the activity it was made with.
 */
package com.fhdata.sdk;

import android.app.Activity;
import android.util.Log;

public class SDK_Mars {
    private static final String TAG = "SDK_Mars";
    private final Activity activity;

    public SDK_Mars(Activity activity) {
        this.activity = activity;
    }

    public void doBilling_Mars(int id, String guid) {
        Log.i(TAG, "bill " + id + " guid " + guid + ": unpaid");
    }

    public void exit() {
        activity.finish();
    }
}
