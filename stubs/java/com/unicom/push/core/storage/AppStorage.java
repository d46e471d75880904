/*
 * Stand-in for the push core library's record of the push-enabled apps announced on the device
 * (the core is not rebuilt here): which app runs the push service, and whether the core libs of
 * the apps differ.
 */
package com.unicom.push.core.storage;

import android.content.Context;

import com.unicom.push.core.DataFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStorage {
    // the sdkVersion each app announced last, for the process
    private static final Map<String, Integer> announced = new HashMap<String, Integer>();
    private final String packageName;
    private final TreeMap<String, Integer> apps = new TreeMap<String, Integer>();
    private boolean updated = false;

    public AppStorage(Context context) {
        packageName = context.getPackageName();
    }

    public void resetAppStorage(Context context) {
        apps.clear();
    }

    public static JSONObject getCurrentAppInfo(Context context, boolean running) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("package", context.getPackageName());
        json.put("appkey", DataFactory.getCurrentAppKey(context));
        json.put("sdkVersion", DataFactory.getSDKVersion());
        return json;
    }

    public void addAppInfo(Context context, JSONObject json) throws JSONException {
        String pkg = json.getString("package");
        int version = json.getInt("sdkVersion");
        apps.put(pkg, version);
        synchronized (announced) {
            Integer before = announced.put(pkg, version);
            if (packageName.equals(pkg) && before != null && before != version) {
                updated = true;
            }
        }
    }

    public boolean hasGotPriority() {
        return !apps.isEmpty() && packageName.equals(apps.firstKey());
    }

    public boolean isUpdated() {
        return updated;
    }

    public boolean needSyncCoreLib() {
        return new HashSet<Integer>(apps.values()).size() > 1;
    }

    public boolean isBasedOnSelf() {
        Integer own = apps.get(packageName);
        return own != null && own >= Collections.max(apps.values());
    }
}
