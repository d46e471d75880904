/*
 * Short-lived service that, on its first start in a process, calls UnicomPush.awakePushService if
 * hasLaunched reports the push service is not running. It then stops itself in every case.
 */
package com.unicom.push.shell;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.unicom.push.shell.utils.MsgLogger;

/**
 * 唤醒推送服务
 */
public class WotuiExtService extends Service {

    private static final String TAG = WotuiExtService.class.getName();

    /**
     * Static, so once set it lasts for the life of the process. Later starts only stop the
     * service.
     */
    private static Boolean isStarted = false;

    private static final String FLAG = "9527";

    @Override
    public void onCreate() {
        super.onCreate();
        MsgLogger.d(TAG, "WotuiExtService is onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MsgLogger.d(TAG, "WotuiExtService is onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tag = intent.getStringExtra("TAG");
        if (!isStarted) {
            isStarted = true;
            if (!UnicomPushService.hasLaunched(getApplicationContext())) {
                // The TAG extra only affects logging; the push service is woken either way.
                if (FLAG.equals(tag)) {
                    MsgLogger.d(TAG, "unipay awake the process , recording the handler");
                }

                UnicomPush.awakePushService(getApplicationContext());
            }
        }
        stopSelf();
        // 进程被kill后不自动重启服务
        return START_NOT_STICKY;
    }

}
