/*
 * Stand-in for the push core library's data factory (the core is a separate file that the shell
 * downloads; it is not rebuilt here). ShellReflect calls it by name.
 */
package com.unicom.push.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.unicom.push.core.storage.MessageStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DataFactory {
    private static final int SDK_VERSION = 1;
    private static final Map<String, String> extInfo = new HashMap<String, String>();

    public static int getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getCurrentAppKey(Context context) {
        return context.getPackageName();
    }

    public static synchronized void addExtInfo(Context context, String key, String value) {
        extInfo.put(key, value);
    }

    public static String getUserId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("push_core", Context.MODE_PRIVATE);
        String id = sp.getString("user_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("user_id", id).commit();
        }
        return id;
    }

    public static JSONObject getAllSyncData(Context context) throws JSONException {
        return MessageStorage.getRecords();
    }

    public static void setAllSyncData(Context context, JSONObject json) throws JSONException {
        MessageStorage.setRecords(json);
    }
}
