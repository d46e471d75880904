/*
 * Stand-in for the push server's client in the push core library (the core and the push server
 * are not rebuilt here). start connects when the device has a connected network; receive,
 * receiveSetting and updateAvailable play the push server's part, handing on to the started
 * client's callback. The core can't see the shell's types, so it calls the callback by name.
 */
package com.unicom.android.msg.protocol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class UUMsgClient {
    private static final String TAG = "UUMsgClient";
    private static UUMsgClient instance;
    private Context context;
    private Object callback;
    private boolean started = false;
    private boolean logOn = false;

    public static synchronized UUMsgClient getInstance(Context context, Object callback) {
        if (instance == null) {
            instance = new UUMsgClient();
        }
        instance.context = context;
        instance.callback = callback;
        return instance;
    }

    public void start() {
        started = true;
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            call("onConnectSuccess", new Class<?>[0]);
        } else {
            call("onConnectError", new Class<?>[] {int.class, String.class}, 1, "no connected network");
        }
    }

    public void stop() {
        started = false;
    }

    public void openMSGLog(boolean on) {
        logOn = on;
    }

    public static void receive(JSONObject message) {
        deliver("onReceive", new Class<?>[] {JSONObject.class}, message);
    }

    public static void receiveSetting(JSONObject setting) {
        deliver("onReceiveAppSetting", new Class<?>[] {JSONObject.class}, setting);
    }

    public static void updateAvailable(String url, String md5) {
        deliver("onUpdateAvailable", new Class<?>[] {String.class, String.class}, url, md5);
    }

    private static void deliver(String name, Class<?>[] types, Object... args) {
        UUMsgClient client;
        synchronized (UUMsgClient.class) {
            client = instance;
        }
        if (client == null || !client.started) {
            Log.e(TAG, "no started client for " + name);
            return;
        }
        client.call(name, types, args);
    }

    private void call(String name, Class<?>[] types, Object... args) {
        if (logOn) {
            Log.i(TAG, name);
        }
        try {
            Method method = callback.getClass().getMethod(name, types);
            method.setAccessible(true);
            method.invoke(callback, args);
        } catch (Exception e) {
            Log.e(TAG, name + " failed: " + e);
        }
    }
}
