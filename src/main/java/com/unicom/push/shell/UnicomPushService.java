/*
 * Runs the push client inside a foreground service. onCreate builds the client through
 * ShellReflect with a ReceiveEvent callback, starts a background HandlerThread, and asks
 * PushReceiver to resend. Each start command carries a can_be_stopped flag. If it is false, one
 * message goes to the handler thread, whose onHandleIntent reports the start and starts the
 * client; if it is true or missing, the service stops itself. On destroy the service quits its
 * looper and stops the client, then either starts itself again or reports the stop and ends the
 * process, depending on the last flag.
 */
package com.unicom.push.shell;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.unicom.push.shell.utils.Constant;
import com.unicom.push.shell.utils.MsgLogger;

import java.util.List;

import org.json.JSONObject;

/**
 * 核心服务
 */
public final class UnicomPushService extends Service {
	private static final String TAG = UnicomPushService.class.getName();
	private String mName;
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;
	/**
	 * Held as a plain Object because it is only created and driven through ShellReflect. Being
	 * static, it is replaced on every onCreate.
	 */
	private static Object mUUMsgClient;
	private static final int PUSH_SERVICE_ID = 0;
	/**
	 * Keeps start from queuing a second client start in the same run. It is cleared in onCreate,
	 * on a stoppable command and in stop.
	 */
	private boolean isRunning = false;
	/**
	 * The last can_be_stopped value, which onDestroy reads to choose between restarting and
	 * exiting the process. It starts as true, so the exit path is the default.
	 */
	private boolean isCanBeStopped = true;
	private static final String EXTRA_CAN_BE_STOPPED = "can_be_stopped";

	/**
	 * The name is only used to label the handler thread.
	 */
	public UnicomPushService(String name) {
		mName = name;
	}

	public UnicomPushService() {
		this("UnicomDataService");
	}

	@SuppressLint("HandlerLeak")
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Only msg.obj is read. Messages queued by start carry an empty Intent, so
			// onHandleIntent never depends on its contents.
			onHandleIntent((Intent) msg.obj);
		}
	}

	private void sendResendBroadcast(Context context) {
		MsgLogger.i(TAG, "sendResendBroadcast");
		PushReceiver.sendResendBroadcast(context);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(PUSH_SERVICE_ID, new Notification());
		isRunning = false;
		// The client is bound to this service's callbacks before the handler thread exists. A
		// start message can only be queued after the handler is assigned below.
		mUUMsgClient = ShellReflect.getUUMsgClient(this, getReceiveEvent());
		ShellReflect.openMSGLog(this, mUUMsgClient,
				Constant.isLogAwailable(this));
		HandlerThread thread = new HandlerThread("UnicomDataService[" + mName
				+ "]");
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		sendResendBroadcast(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A command without the extra counts as stoppable, so a plain startService intent stops
		// the service.
		isCanBeStopped = intent.getBooleanExtra(EXTRA_CAN_BE_STOPPED, true);
		if (isCanBeStopped) {
			isRunning = false;
			MsgLogger.i(TAG, "stopSelf()");
			stopSelf();
		} else {
			start(this);
		}
		// For a non-stoppable command the system redelivers the last intent, which has
		// can_be_stopped false, after killing the process. A stoppable command is not restarted.
		return (isCanBeStopped ? START_NOT_STICKY : START_REDELIVER_INTENT);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		MsgLogger.i(TAG, "onDestroy");
		// Quitting first drops any start message still queued, so the client cannot be started
		// after it is stopped below.
		mServiceLooper.quit();
		ShellReflect.stopUUMsgClient(this, mUUMsgClient);
		// Decided by the last start command. After a non-stoppable one the service starts itself
		// again; otherwise it reports the stop and exits.
		if (!isCanBeStopped) {
			startPushService(this);
		} else {
			MsgLogger.i(TAG, "stop()");
			stop(this);
		}
		// Reached only on the restart path, because stop ends the process.
		MsgLogger.e(TAG, "UnicomDataService is destroyed.");
	}

	/**
	 * Synchronized with stop on this instance because both change isRunning.
	 */
	private synchronized void start(Context context) {
		if (!isRunning) {
			isRunning = true;
			MsgLogger.i(TAG, "send handler to start service");
			Message msg = mServiceHandler.obtainMessage();
			msg.obj = new Intent();
			mServiceHandler.sendMessage(msg);
		}
	}

	private synchronized void stop(Context context) {
		isRunning = false;
		PushReceiver.serviceStop(context);
		// Ends the whole process, not just this service, so nothing after the call runs.
		System.exit(1);
	}

	protected void onHandleIntent(Intent intent) {
		PushReceiver.serviceStart(this);
		// The log switch is applied again just before the client starts, so the setting current at
		// start time takes effect.
		ShellReflect.openMSGLog(this, mUUMsgClient,
				Constant.isLogAwailable(this));
		ShellReflect.startUUMsgClient(this, mUUMsgClient);
	}

	private ReceiveEvent getReceiveEvent() {
		// Callbacks from the client. Connection results go to CoreLibHelper and are broadcast
		// through PushReceiver; messages and app settings are broadcast only; errors are only
		// logged.
		return new ReceiveEvent() {
			@Override
			public void onConnectSuccess() {
				CoreLibHelper.connectSuccess(UnicomPushService.this);
				boardcastConnectSuccess(UnicomPushService.this);
			}

			@Override
			public void onConnectError(int connectType, String errorMsg) {
				CoreLibHelper.connectFailed(UnicomPushService.this);
				boardcastConnectError(UnicomPushService.this, connectType,
						errorMsg);
			}

			@Override
			public void onReceive(JSONObject message) {
				boardcastReceiveMessage(UnicomPushService.this, message);
			}

			@Override
			public void onError(int errorMsg) {
				MsgLogger.e(TAG, "errorMsg: " + errorMsg);
			}

			@Override
			public void onUpdateAvailable(String url, String md5) {
				MsgLogger.i(TAG, "onUpdateAvailable url : " + url + ", md5 : "
						+ md5);
				// The client supplies the download url and its md5, and CoreLibHelper handles the
				// update.
				CoreLibHelper.updateCoreLib(UnicomPushService.this, url, md5);
			}

			@Override
			public void onReceiveAppSetting(JSONObject setting) {
				boardcastReceiveAppSetting(UnicomPushService.this, setting);
			}
		};
	}

	private void boardcastReceiveMessage(Context context, JSONObject message) {
		PushReceiver.receiveMessage(context, message);
	}

	private void boardcastConnectError(Context context, int connectType,
			String errorMsg) {
		PushReceiver.onConnectError(context, connectType, errorMsg);
	}

	private void boardcastReceiveAppSetting(Context context, JSONObject setting) {
		PushReceiver.receiveAppSetting(context, setting);
	}

	private void boardcastConnectSuccess(Context context) {
		PushReceiver.sendConnectSuccessBroadcast(context);
	}

	/**
	 * Sends a non-stoppable command, which starts the client once per run.
	 */
	public static void startPushService(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, UnicomPushService.class);
		intent.putExtra(EXTRA_CAN_BE_STOPPED, false);
		context.startService(intent);
	}

	/**
	 * Queues a stoppable command followed by a non-stoppable one. Both arrive at onStartCommand as
	 * separate start requests.
	 */
	public static void restartPushService(Context context) {
		stopPushService(context);
		startPushService(context);
	}

	/**
	 * Uses startService rather than stopService so that onStartCommand records can_be_stopped as
	 * true before stopSelf. This makes onDestroy take the exit path instead of restarting.
	 */
	public static void stopPushService(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, UnicomPushService.class);
		intent.putExtra(EXTRA_CAN_BE_STOPPED, true);
		context.startService(intent);
	}

	/**
	 * Stops the service without a command, so isCanBeStopped keeps its last value. If the last
	 * command was a start, onDestroy starts the service again.
	 */
	public static void stopService(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, UnicomPushService.class);
		context.stopService(intent);
	}

	/**
	 * 判断推送服务是否已经启动
	 * 
	 * @param context
	 * @return
	 */
	public static boolean hasLaunched(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 50 running services are checked, so a service beyond that limit reads as
		// not launched.
		List<ActivityManager.RunningServiceInfo> runningServiceInfos = am.getRunningServices(50);
		for (int i = 0; i < runningServiceInfos.size(); i++) {
			ActivityManager.RunningServiceInfo rsi = runningServiceInfos.get(i);
			if (UnicomPushService.class.getName().equals(
					rsi.service.getClassName())) {
				// The first matching entry decides the result. A pid of 0 means a record exists
				// but no process is running the service.
				if (rsi.pid != 0) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
}
