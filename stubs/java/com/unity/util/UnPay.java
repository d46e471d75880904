/*
 * Stand-in for the network SDK that asks the game-info server (outside code): getInfo POSTs the
 * data to http://<address>/info?type=<type> on a background thread and hands the reply to the
 * callback. The system property "unpay.server" (host:port), when set, takes the place of the
 * address, so runs and tests reach the server stand-in on this machine.
 */
package com.unity.util;

import android.content.Context;
import android.util.Log;

import com.unity.net.HttpResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UnPay {
    private static final String TAG = "UnPay";
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void getInfo(Context context, String address, final int type, final String data,
            final HttpResult result, boolean flag) {
        final String url = "http://" + System.getProperty("unpay.server", address) + "/info?type=" + type;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(data.getBytes(StandardCharsets.UTF_8));
                    out.close();
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1;) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    result.doData(body.toString("UTF-8"));
                } catch (Exception e) {
                    Log.e(TAG, "request failed: " + url + ", " + e);
                }
            }
        }).start();
    }
}
