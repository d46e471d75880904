/*
 * Stand-in for the push core library's message records (the core is not rebuilt here): messages
 * kept by pushid in memory for the process, and the push info handed to the shell's message
 * object as the text UnipushInfo.toString writes.
 */
package com.unicom.push.core.storage;

import android.content.Context;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageStorage {
    private static final Map<Long, JSONObject> messages = new LinkedHashMap<Long, JSONObject>();
    private static final Set<Long> displayed = new HashSet<Long>();

    private static long pushid(JSONObject json) {
        return json.optLong("pushid");
    }

    public static synchronized void addMessage(Context context, JSONObject json) {
        messages.put(pushid(json), json);
    }

    public static synchronized boolean isReceivedMessage(Context context, JSONObject json) {
        return messages.containsKey(pushid(json));
    }

    public static synchronized void saveDisplayMessage(Context context, JSONObject json) {
        displayed.add(pushid(json));
    }

    public static synchronized boolean isDisplayedMessage(Context context, JSONObject json) {
        return displayed.contains(pushid(json));
    }

    public static synchronized JSONArray getNotShownMessage(Context context) {
        JSONArray array = new JSONArray();
        for (Map.Entry<Long, JSONObject> entry : messages.entrySet()) {
            if (!displayed.contains(entry.getKey())) {
                array.put(entry.getValue());
            }
        }
        return array;
    }

    public static synchronized void clearRecordTogether(Context context) {
        messages.clear();
        displayed.clear();
    }

    public static synchronized void addExpiredTogether(Context context, String json) throws JSONException {
        messages.remove(pushid(new JSONObject(json)));
    }

    public static synchronized JSONObject getRecords() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("messages", new JSONArray(messages.values()));
        json.put("displayed", new JSONArray(displayed));
        return json;
    }

    public static synchronized void setRecords(JSONObject json) throws JSONException {
        messages.clear();
        displayed.clear();
        JSONArray array = json.getJSONArray("messages");
        for (int i = 0; i < array.length(); i++) {
            addMessage(null, array.getJSONObject(i));
        }
        array = json.getJSONArray("displayed");
        for (int i = 0; i < array.length(); i++) {
            displayed.add(array.getLong(i));
        }
    }

    public static void convert(Context context, JSONObject json, Object um) throws Exception {
        Class<?> clazz = um.getClass();
        clazz.getMethod("setMessageId", int.class).invoke(um, json.optInt("messageid"));
        clazz.getMethod("setSdkVersion", int.class).invoke(um, json.optInt("sdkVersion"));
        clazz.getMethod("setReceived", long.class).invoke(um, json.optLong("received"));
        clazz.getMethod("setAppkey", String.class).invoke(um, json.optString("appkey", null));
        clazz.getMethod("setChannelId", String.class).invoke(um, json.optString("channelId", null));
        clazz.getMethod("setDelay", long.class).invoke(um, json.optLong("delay"));
        JSONObject info = json.optJSONObject("pushInfo");
        if (info != null) {
            clazz.getMethod("setPushInfo", String.class).invoke(um, toText(info));
        }
    }

    /**
     * Marks the message to show now (delay 0), no more (-1, expired), or later (delay kept).
     */
    public static void displayMessage(Context context, JSONObject json, Object um) throws Exception {
        long now = System.currentTimeMillis();
        Long delay = null;
        if (json.has("expire") && json.getLong("expire") <= now) {
            delay = -1L;
        } else if (json.optLong("received") + json.optLong("delay") <= now) {
            delay = 0L;
        }
        if (delay != null) {
            um.getClass().getMethod("setDelay", long.class).invoke(um, delay);
        }
    }

    /**
     * "UnipushInfo(key:value; ...; ext:{k=v, ...})", ext last.
     */
    private static String toText(JSONObject info) throws JSONException {
        StringBuilder sb = new StringBuilder("UnipushInfo(");
        String separator = "";
        for (Iterator<String> keys = info.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!"ext".equals(key)) {
                sb.append(separator).append(key).append(':').append(info.get(key));
                separator = "; ";
            }
        }
        JSONObject ext = info.optJSONObject("ext");
        if (ext != null) {
            sb.append(separator).append("ext:{");
            separator = "";
            for (Iterator<String> keys = ext.keys(); keys.hasNext();) {
                String key = keys.next();
                sb.append(separator).append(key).append('=').append(ext.get(key));
                separator = ", ";
            }
            sb.append('}');
        }
        return sb.append(')').toString();
    }
}
