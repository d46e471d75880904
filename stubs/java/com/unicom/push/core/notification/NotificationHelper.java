/*
 * Stand-in for the push core library's click statistics (the core is not rebuilt here): clicks
 * counted by pushid for the process.
 */
package com.unicom.push.core.notification;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NotificationHelper {
    private static final Map<Long, Integer> clicks = new HashMap<Long, Integer>();

    public static synchronized void recordClickEnvent(Context context, JSONObject message) {
        long pushid = message.optLong("pushid");
        Integer count = clicks.get(pushid);
        clicks.put(pushid, count == null ? 1 : count + 1);
    }
}
