/*
 * Stand-in for the push core library's notifications (the core is not rebuilt here): a push shown
 * as a notification whose click is broadcast back to the shell's PushReceiver, and the actions
 * that a click starts.
 */
package com.unicom.push.core.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationIntent {
    private static final String TAG = "NotificationIntent";
    private static final String PUSH_NOTIFICATION_ACTION = "com.unicom.android.pushservice.action.PUSH_MESSAGE";

    public static void showNotificaion(Context context, JSONObject message) throws JSONException {
        JSONObject info = message.getJSONObject("pushInfo");
        int id = message.getInt("messageid");
        Intent intent = new Intent(PUSH_NOTIFICATION_ACTION);
        intent.putExtra("notification_type", info.optInt("pushType"));
        intent.putExtra("notification_body", message.toString());
        PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(info.optString("title"))
                .setContentText(info.optString("desc"))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }

    public static void openApp(Context context, JSONObject message) {
        start(context, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    public static void openActivity(Context context, JSONObject message) throws JSONException {
        String activity = message.getJSONObject("pushInfo").getJSONObject("ext").getString("activity");
        start(context, new Intent().setClassName(context, activity));
    }

    public static void openUrl(Context context, JSONObject message) throws JSONException {
        view(context, message.getJSONObject("pushInfo").getString("pushUrl"));
    }

    public static void downLoad(Context context, JSONObject message) throws JSONException {
        view(context, message.getJSONObject("pushInfo").getString("downloadUrl"));
    }

    public static void awakeProcess(Context context) {
        Log.i(TAG, "awakeProcess: no other process to wake");
    }

    private static void view(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static void start(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
