/*
 * Robolectric tests for core library update, sync, rollback and failure counting. Updates are
 * served by an in-process HttpServer on a free local port. Because updateCoreLib runs on its own
 * thread, the tests poll for either the sync broadcast of type 10 or the mismatch log. Each test
 * starts with no name recorded, so getCoreLib resolves to core.jar.
 */
package com.unicom.push.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CoreLibHelperTest {
    /**
     * Sync type of the broadcast that carries a downloaded library.
     */
    private static final int UPDATE_LIB = 10;
    private static final byte[] LIB = "core lib v2".getBytes();
    /**
     * The matching-digest test relies on this being LIB's digest; it is upper case, which
     * updateCoreLib accepts because it ignores case.
     */
    private static final String LIB_MD5 = "BE002F400C40853617DEB5E27319A7D3";

    private Application app;

    @Before
    public void setUp() {
        ShellReflect.setTestMode(true);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the first broadcast of the update type, or null while none has been sent.
     */
    private Intent updateBroadcast() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getIntExtra(PushReceiver.PUSH_SYNC_ACTION_TYPE, 0) == UPDATE_LIB) {
                return intent;
            }
        }
        return null;
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CoreLibHelper.class.getName())) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private String currentName() {
        return new File(CoreLibHelper.getCoreLib(app)).getName();
    }

    /** Serves LIB at /libs/core2.jar, asks for the update with that md5, and waits for its end. */
    private void update(String md5) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/libs/core2.jar", exchange -> {
            exchange.sendResponseHeaders(200, LIB.length);
            exchange.getResponseBody().write(LIB);
            exchange.close();
        });
        server.start();
        try {
            CoreLibHelper.updateCoreLib(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/libs/core2.jar", md5);
            // Polls for up to about 10 seconds and stops early on the broadcast or the mismatch
            // log; the server stops only after this, so the download has finished or timed out.
            for (int i = 0; i < 200 && updateBroadcast() == null && !logged("md5 mismatch"); i++) {
                Thread.sleep(50);
            }
        } finally {
            server.stop(0);
        }
        // Delivers the broadcast to receivers on the main looper, which installs the library here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateWithMatchingMd5IsInstalledThroughEveryPushReceiver() throws Exception {
        update(LIB_MD5);

        Intent broadcast = updateBroadcast();
        // The name travels in the sync_body_extend extra and the bytes in the body extra.
        assertEquals("core2.jar", broadcast.getStringExtra("sync_body_extend"));
        assertArrayEquals(LIB, broadcast.getByteArrayExtra(PushReceiver.PUSH_SYNC_ACTION_BODY));
        // The library is installed in this app too, not only broadcast.
        assertEquals("core2.jar", currentName());
        assertArrayEquals(LIB, Files.readAllBytes(new File(CoreLibHelper.getCoreLib(app)).toPath()));
    }

    @Test
    public void updateWithWrongMd5IsDropped() throws Exception {
        // Any digest other than LIB's, so it cannot match.
        update("00000000000000000000000000000000");

        assertTrue(logged("md5 mismatch"));
        assertNull(updateBroadcast());
        // Nothing was installed, so the default name remains.
        assertEquals("core.jar", currentName());
    }

    @Test
    public void syncedLibBecomesCurrentAndRollbackRestoresThePrevious() throws Exception {
        // Goes through PushReceiver, so the install runs as it would for a library coming from
        // another app.
        PushReceiver.syncCoreLib(app, "core3.jar", LIB);
        shadowOf(Looper.getMainLooper()).idle();
        File synced = new File(CoreLibHelper.getCoreLib(app));
        assertEquals("core3.jar", synced.getName());
        // restarted so that the new lib loads
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("can_be_stopped", false));

        PushReceiver.syncCoreLib(app, "core4.jar", LIB);
        shadowOf(Looper.getMainLooper()).idle();
        // Same bytes under a new name: the digest check keeps core3.jar.
        assertEquals("the same lib again is not installed", "core3.jar", currentName());

        // The target is core.jar, recorded when core3.jar replaced the default; rollback deletes
        // core3.jar.
        CoreLibHelper.rollback(app);
        assertEquals("core.jar", currentName());
        assertFalse(synced.exists());
    }

    @Test
    public void thirdConnectFailureInARowRollsBack() {
        // a.jar replaces core.jar, so core.jar becomes the target.
        CoreLibHelper.syncCoreLib(app, "a.jar", "a".getBytes());
        CoreLibHelper.connectFailed(app);
        CoreLibHelper.connectFailed(app);
        // Success resets the count from 2 and drops the core.jar target, so the earlier failures
        // do not carry over.
        CoreLibHelper.connectSuccess(app);
        // b.jar now has a.jar as its target.
        CoreLibHelper.syncCoreLib(app, "b.jar", "b".getBytes());
        CoreLibHelper.connectFailed(app);
        CoreLibHelper.connectFailed(app);
        assertEquals("b.jar", currentName());

        // The count reaches 3 with a target set, so b.jar is rolled back to a.jar.
        CoreLibHelper.connectFailed(app);

        assertEquals("a.jar", currentName());
    }
}
