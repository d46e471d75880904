/*
 * Stand-in for the TalkingData game analytics SDK (an outside service): a device id made once and
 * kept in the app's SharedPreferences, and the session's start and end logged.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class TalkingDataGA {
    private static final String TAG = "TalkingDataGA";

    public static String getDeviceId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("talkingdata", Context.MODE_PRIVATE);
        String id = sp.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("device_id", id).commit();
        }
        return id;
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "session start: " + activity.getClass().getName());
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "session end: " + activity.getClass().getName());
    }
}
