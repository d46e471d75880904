/*
 * Robolectric tests for the game's launcher and UnityPlayerActivity, with the push shell in test
 * mode. Each test builds activities and then checks shadow state and the log. Messages logged
 * under the tag Unity are read as what was sent to the game, and MtPay and the billing tags record
 * SDK activity. The tests cover launch routing by SIM operator, the push start broadcast, the UID
 * handshake in either order, a round trip to a stub game server run as a separate Java process,
 * billing answers and exit.
 */
package com.telneria.zhuzhuxia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.tendcloud.tenddata.TalkingDataGA;
import com.unicom.push.shell.PushReceiver;
import com.unicom.push.shell.ShellReflect;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private Application app;

    @Before
    public void setUp() {
        // Switched on before each test builds anything that touches the push shell.
        ShellReflect.setTestMode(true);
        app = RuntimeEnvironment.getApplication();
    }

    private void setSimOperator(String operator) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static List<String> waitForUnity(int count) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, for work done off the main thread; it
        // returns whatever was logged even if fewer than count arrived, so the caller's assertion
        // shows the shortfall.
        for (int i = 0; i < 200 && logs("Unity").size() < count; i++) {
            Thread.sleep(50);
        }
        return logs("Unity");
    }

    private UnityPlayerActivity game() {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void launchWithoutChinaMobileSimOpensTheGame() {
        MyActivity launcher = Robolectric.buildActivity(MyActivity.class).setup().get();

        // The launcher hands off and finishes in the same pass.
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        // Without the operator set, the SDK opening screen logs nothing.
        assertTrue(logs("MtPay").isEmpty());
    }

    @Test
    public void launchUnderChinaMobileGoesThroughTheSdkOpeningScreen() {
        // This operator code selects the SDK path; without it the launcher goes straight to the
        // game.
        setSimOperator("46000");
        MyActivity launcher = Robolectric.buildActivity(MyActivity.class).setup().get();

        assertTrue(launcher.isFinishing());
        assertEquals(1, logs("MtPay").size());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gameScreenShowsThePlayerAndStartsThePushService() {
        UnityPlayerActivity activity = game();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        // A return of true means some handler consumed the key.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        boolean announced = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Sync type 1 is the start announcement, the type PushTest calls ANNOUNCE_START.
            announced |= PushReceiver.PUSH_SYNC_ACTION.equals(intent.getAction())
                    && intent.getIntExtra(PushReceiver.PUSH_SYNC_ACTION_TYPE, 0) == 1;
        }
        assertTrue(announced);
    }

    @Test
    public void handshakeIsSentOnceWhenGetUidComesFirst() {
        UnityPlayerActivity activity = game();
        // The expected text is built from TalkingData's device id, so the test does not depend on
        // its value.
        String expected = "Sdk.OnUID(" + TalkingDataGA.getDeviceId(app) + "~1.0~1001~guid11~0)";

        activity.getUID("Sdk", "OnUID");
        // getUID alone sends nothing, because the handshake also waits for the ready message on
        // mHandler.
        assertTrue(logs("Unity").isEmpty());
        // Two ready messages are sent, yet only one handshake is expected.
        activity.mHandler.sendEmptyMessage(0);
        activity.mHandler.sendEmptyMessage(0);
        // Runs the queued handler messages.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(expected), logs("Unity"));
    }

    @Test
    public void handshakeIsSentOnceWhenTheReadyMarkComesFirst() {
        UnityPlayerActivity activity = game();
        // The ready message alone sends nothing until getUID arrives.
        activity.mHandler.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logs("Unity").isEmpty());

        activity.getUID("Sdk", "OnUID");
        // A second getUID after the handshake must not repeat it.
        activity.getUID("Sdk", "OnUID");

        assertEquals(Arrays.asList("Sdk.OnUID(" + TalkingDataGA.getDeviceId(app) + "~1.0~1001~guid11~0)"),
                logs("Unity"));
    }

    @Test
    public void upNetHandsTheServerReplyToUnity() throws Exception {
        int port;
        // Binding port 0 yields a free port number, and the socket is closed so the server can
        // take the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Starts the stub server with the test JVM's own java launcher, which runs the source file
        // directly.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/GameServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        try {
            // Blocks until the server prints its first line, which is taken as the sign that it is
            // ready.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            // Set before the activity is built so that it points at the stub.
            System.setProperty("unpay.server", "127.0.0.1:" + port);
            UnityPlayerActivity activity = game();

            // The first check expects one reply from these two calls; repeating the type-4 call
            // then expects used.
            activity.UpNet("Gift", "OnGift", 8, "NEWBIE2026");
            activity.UpNet("Gift", "OnGift", 4, "NEWBIE2026");
            assertEquals(Arrays.asList("Gift.OnGift(500 coins)"), waitForUnity(1));
            activity.UpNet("Gift", "OnGift", 4, "NEWBIE2026");
            assertEquals(Arrays.asList("Gift.OnGift(500 coins)", "Gift.OnGift(used)"), waitForUnity(2));
        } finally {
            // Runs even when an assertion fails, so the property and the process never leak into
            // later tests.
            System.clearProperty("unpay.server");
            server.destroy();
        }
    }

    @Test
    public void everyBillingMethodAnswersUnpaid() {
        UnityPlayerActivity activity = game();

        // Each method gets its own amount and goods id, so its log line can be matched.
        activity.doBillingPublicSDK(1, "g1");
        activity.doBilling_YD(2, "g2");
        activity.doBilling_DX(3, "g3");
        activity.doBilling_YF(4, "g4");
        activity.doBilling_LT(5, "g5");

        // Bills may be logged under either tag, and together the two tags must hold exactly five.
        List<String> bills = logs("SDK_Mars");
        bills.addAll(logs("SDK_UnPay"));
        assertEquals(5, bills.size());
        for (int i = 1; i <= 5; i++) {
            boolean found = false;
            for (String bill : bills) {
                // Matches on " N guid gN: unpaid", so each call must log its own amount and id.
                found |= bill.contains(" " + i + " guid g" + i + ": unpaid");
            }
            assertTrue("bill " + i, found);
        }
    }

    @Test
    public void exitUnderChinaMobileFinishesThroughTheSdk() {
        UnityPlayerActivity activity = game();
        // Confirms the game is running before exit, so the final assertion is about exit alone.
        assertFalse(activity.isFinishing());
        // Set only after the game is built, so the launch itself took the plain path.
        setSimOperator("46000");

        activity.exit();

        assertTrue(activity.isFinishing());
    }
}
