/*
 * Robolectric tests for how the push shell reacts to system broadcasts and to WotuiExtService.
 * Each test sends a broadcast through the app and drains the main looper. It then checks which
 * service start was recorded and how many start announcements (sync type 1) went out. A
 * connectivity change with a network restarts the service with can_be_stopped set, no network does
 * nothing, boot only announces, and two start commands to the ext service announce once.
 */
package com.unicom.push.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SystemReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        ShellReflect.setTestMode(true);
        app = RuntimeEnvironment.getApplication();
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Drains the looper so the receivers for the broadcast run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int announcements() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (PushReceiver.PUSH_SYNC_ACTION.equals(intent.getAction())
                    && intent.getIntExtra(PushReceiver.PUSH_SYNC_ACTION_TYPE, 0) == 1) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void connectedNetworkRestartsThePushService() {
        send(ConnectivityManager.CONNECTIVITY_ACTION);

        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(UnicomPushService.class.getName(), stop.getComponent().getClassName());
        // can_be_stopped true is the restart case, as in the core library sync test.
        assertTrue(stop.getBooleanExtra("can_be_stopped", false));
        assertEquals(1, announcements());
    }

    @Test
    public void disconnectDoesNothing() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, isConnected reports false.
        shadowOf(cm).setActiveNetworkInfo(null);

        send(ConnectivityManager.CONNECTIVITY_ACTION);

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, announcements());
    }

    @Test
    public void bootAnnouncesAStart() {
        send(Intent.ACTION_BOOT_COMPLETED);

        // Boot starts no service directly.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, announcements());
    }

    @Test
    public void extServiceWakesThePushServiceOnce() {
        Intent intent = new Intent(app, WotuiExtService.class).putExtra("TAG", "9527");
        ServiceController<WotuiExtService> controller = Robolectric.buildService(WotuiExtService.class, intent);

        controller.create().startCommand(0, 1);
        // A second start command with a new start id must not announce again.
        controller.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, announcements());
    }
}
