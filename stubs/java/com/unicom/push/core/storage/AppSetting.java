/*
 * Stand-in for the push core library's app settings (the core is not rebuilt here): the last
 * settings the push server sent, kept for the process.
 */
package com.unicom.push.core.storage;

import android.content.Context;

import org.json.JSONObject;

public class AppSetting {
    private static JSONObject settings = new JSONObject();

    public static synchronized void updateAppSetting(Context context, JSONObject json) {
        settings = json;
    }
}
