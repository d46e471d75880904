/*
 * End-to-end Robolectric tests for the push service. They cover start-up announcements and alarms,
 * and run UnicomPushService until its client reports a connection. They also follow messages from
 * UUMsgClient.receive to WotuiBaseReceiver callbacks and notifications. A nested receiver records
 * onMessage and onCustomBehavior calls by push id. Because delivery runs through broadcasts and
 * alarms, the tests fire alarms by hand by sync type and drain the main looper after each step.
 */
package com.unicom.push.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.unicom.android.msg.protocol.UUMsgClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Values carried in PUSH_SYNC_ACTION_TYPE, as these tests use them.
     */
    private static final int ANNOUNCE_START = 1;
    private static final int RECEIVE_APP_INFO = 2;
    private static final int SERVICE_START = 3;
    private static final int SERVICE_KEEP_ALIVE = 4;
    private static final int SHOW_MESSAGE = 7;
    private static final int RECEIVE_MESSAGE = 8;

    private Application app;
    /**
     * Filled by Receiver and keyed by push id.
     */
    private final Map<Long, byte[]> messages = new HashMap<Long, byte[]>();
    private final Map<Long, JSONObject> customBehaviors = new HashMap<Long, JSONObject>();

    /** Catches what WoTui ignores. */
    private class Receiver extends WotuiBaseReceiver {
        /**
         * Keeps the raw bytes so tests can assert on the decoded content.
         */
        @Override
        public void onMessage(Context context, long pushId, byte[] message) {
            messages.put(pushId, message);
        }

        @Override
        public void onCustomBehavior(Context context, long pushId, JSONObject params) {
            customBehaviors.put(pushId, params);
        }
    }

    @Before
    public void setUp() {
        ShellReflect.setTestMode(true);
        app = RuntimeEnvironment.getApplication();
        // Registered at runtime for the message and feedback actions, so it hears what the service
        // sends this app.
        IntentFilter filter = new IntentFilter(WotuiBaseReceiver.ACTION_ON_MESSAGE);
        filter.addAction(WotuiBaseReceiver.ACTION_ON_FEEDBACK);
        app.registerReceiver(new Receiver(), filter);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Filters every broadcast sent so far by action and sync type.
     */
    private List<Intent> syncBroadcasts(int type) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (PushReceiver.PUSH_SYNC_ACTION.equals(intent.getAction())
                    && intent.getIntExtra(PushReceiver.PUSH_SYNC_ACTION_TYPE, 0) == type) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Fires the alarms set for PushReceiver's sync type; returns how many. */
    private int fireAlarms(int type) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        int fired = 0;
        // Iterates over a copy, since firing an alarm may change the scheduled set.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            // An alarm's type is read from the intent saved in its PendingIntent.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(PushReceiver.PUSH_SYNC_ACTION_TYPE, 0) == type) {
                alarms.fireAlarm(alarm);
                fired++;
            }
        }
        // Drains the looper so broadcasts posted by the fired alarms are handled before returning.
        idle();
        return fired;
    }

    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls up to 300 times at 50 ms, about 15 seconds, draining the looper each round so
        // main-thread work posted by background threads runs.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(what, condition.call());
    }

    /** Runs the push service as the system would for its start intent, and waits for its client. */
    private void runService(Intent start) throws Exception {
        // Drives create and onStartCommand directly with the given intent.
        Robolectric.buildService(UnicomPushService.class, start).create().startCommand(0, 1);
        waitFor("client connected", () -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                // A connection broadcast carrying the success value marks the client as connected.
                if (WotuiBaseReceiver.ACTION_ON_CONNECTION.equals(intent.getAction())
                        && intent.getIntExtra(WotuiBaseReceiver.EXTRA_TYPE, 0) == WotuiBaseReceiver.VALUE_CONNECT_SUCCESS) {
                    return true;
                }
            }
            return false;
        });
    }

    private void runService() throws Exception {
        UnicomPushService.startPushService(app);
        // Consumes the start intent that startPushService recorded.
        runService(shadowOf(app).getNextStartedService());
    }

    private JSONObject message(int messageId, String type, int pushType, String desc) throws Exception {
        // intentExtra is JSON text wrapped in extra quotes; the custom-behaviour test expects it
        // to yield level 3.
        JSONObject ext = new JSONObject().put("type", type).put("intentExtra", "\"{\"level\":\"3\"}\"");
        // The push id is the message id plus 1000, so 11 gives 1011, the key the tests look up.
        JSONObject info = new JSONObject().put("pushId", messageId + 1000).put("pushType", pushType)
                .put("title", "News").put("desc", desc).put("pushUrl", "http://example.com/news").put("ext", ext);
        // received is now and delay is 0; the expiry test adds an expire value in the past.
        return new JSONObject().put("messageid", messageId).put("pushid", messageId + 1000)
                .put("appkey", app.getPackageName()).put("channelId", "c").put("sdkVersion", 1)
                .put("received", System.currentTimeMillis()).put("delay", 0).put("pushInfo", info);
    }

    /** The push server sends the message; its show alarm fires. */
    private void receiveAndShow(JSONObject message) {
        // Stands in for the server delivering the message to the client.
        UUMsgClient.receive(message);
        idle();
        // Showing waits on an alarm, so nothing reaches the receivers until that alarm fires.
        fireAlarms(SHOW_MESSAGE);
    }

    private Notification notificationOf(int messageId) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by message id, not by push id.
        return shadowOf(nm).getNotification(messageId);
    }

    @Test
    public void startPushServiceEndsInARunningServiceWithItsClientStarted() throws Exception {
        UnicomPush.startPushService(app);
        idle();
        // Exactly one start announcement is expected.
        assertEquals(1, syncBroadcasts(ANNOUNCE_START).size());
        // One alarm is scheduled for receiving app info.
        assertEquals(1, fireAlarms(RECEIVE_APP_INFO));

        // the summary timer waits 10 s, then this app, first of those known, starts the service
        waitFor("service started", () -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UnicomPushService.class.getName(), start.getComponent().getClassName());
        // The service is started as one that must not be stopped.
        assertFalse(start.getBooleanExtra("can_be_stopped", true));
        runService(start);

        // The service-start broadcast body names the package that started the service.
        assertEquals(app.getPackageName(),
                syncBroadcasts(SERVICE_START).get(0).getStringExtra(PushReceiver.PUSH_SYNC_ACTION_BODY));
        // keep-alive: the service isn't among the running ones, so the alarm starts it again
        assertEquals(1, fireAlarms(SERVICE_KEEP_ALIVE));
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("can_be_stopped", true));
    }

    @Test
    public void commandMessageReachesOnMessageDecodedAndOnlyOnce() throws Exception {
        runService();
        // Type 1 with pushType 21 goes to onMessage; desc is Base64 and is expected to arrive
        // decoded.
        JSONObject message = message(11, "1", 21, "aGVsbG8gcGln");

        receiveAndShow(message);
        // Removes the entry so the next check sees only new deliveries.
        assertArrayEquals("hello pig".getBytes("UTF-8"), messages.remove(1011L));

        // The same message id a second time is dropped.
        receiveAndShow(message);
        assertFalse(messages.containsKey(1011L));
    }

    @Test
    public void expiredMessageIsNotShown() throws Exception {
        runService();
        // expire is set one millisecond in the past.
        JSONObject message = message(12, "1", 21, "aGVsbG8=").put("expire", System.currentTimeMillis() - 1);

        receiveAndShow(message);

        assertFalse(messages.containsKey(1012L));
    }

    @Test
    public void customNotificationClickReachesOnCustomBehavior() throws Exception {
        runService();
        // Type 0 shows a notification whose click reaches onCustomBehavior.
        receiveAndShow(message(13, "0", 21, "Gift inside"));

        Notification notification = notificationOf(13);
        assertNotNull(notification);
        // Nothing is called before the click.
        assertNull(customBehaviors.get(1013L));
        notification.contentIntent.send();
        idle();

        // The params come from the extra-quoted intentExtra built in message().
        assertEquals("3", customBehaviors.get(1013L).getString("level"));
    }

    @Test
    public void urlNotificationClickViewsTheUrl() throws Exception {
        runService();
        // pushType 19 makes the click open pushUrl instead of calling onCustomBehavior.
        receiveAndShow(message(14, "0", 19, "Read more"));

        notificationOf(14).contentIntent.send();
        idle();

        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://example.com/news"), view.getData());
        assertNull(customBehaviors.get(1014L));
    }

    @Test
    public void anAppWithoutThePushPermissionHearsNoMessage() throws Exception {
        // A second package installed with no permissions declared.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        List<Intent> heard = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter(PushReceiver.PUSH_SYNC_ACTION);
        filter.addAction(WotuiBaseReceiver.ACTION_ON_MESSAGE);
        // Registered in the other package's context to catch whatever would be sent to it.
        app.createPackageContext(other.packageName, 0).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);

        runService();
        receiveAndShow(message(15, "1", 21, "aGVsbG8="));

        // This app still gets the message.
        assertTrue(messages.containsKey(1015L));
        // The other app does hear some sync traffic, so the loop below is not checking an empty
        // list.
        assertFalse(heard.isEmpty());
        for (Intent intent : heard) {
            assertNotEquals(WotuiBaseReceiver.ACTION_ON_MESSAGE, intent.getAction());
            // Neither the message broadcast nor the receive-message sync type reaches it.
            assertNotEquals(RECEIVE_MESSAGE, intent.getIntExtra(PushReceiver.PUSH_SYNC_ACTION_TYPE, 0));
        }
    }
}
