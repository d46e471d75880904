/*
 * Routes broadcasts between the apps that embed this shell and a shared push service, and
 * schedules the steps that decide which app's process runs that service. Sync broadcasts carry an
 * integer type plus a string or byte body, and onReceive switches on that type to announce
 * startup, gather app info, keep the service alive, share data and core library files, and display
 * or reschedule messages, handing storage and display work to ShellReflect. Notification-click
 * broadcasts are checked against the current app key, recorded, then dispatched by click type. The
 * startup chain runs start, ANNOUNCE_START, prepareReceiveAppInfo, RECEIVE_APP_INFO, a 10-second
 * summary timer, then check, with AlarmManager pending intents or one shared scheduled executor
 * deferring each step. State kept across calls is the static app storage handle, the executor, and
 * a preferences file holding the first init time and a service-activated flag.
 */
package com.unicom.push.shell;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.unicom.push.shell.constant.Const;
import com.unicom.push.shell.model.UnicomMessage;
import com.unicom.push.shell.utils.MsgLogger;

import java.text.SimpleDateFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务调用Receiver，中转从反射层/服务层发来的指令。此类作为PushManager、UnicomPushService和反射层沟通的桥梁<br>
 * 
 * 接收PushManager、UnicomPushService发送的广播，将其转发到反射层，执行类的代理操作<br>
 * 接收反射层发送的广播，将其转发到PushManager或者UnicomPushService<br>
 * 
 * @see ShellReflect
 *
 */
@SuppressLint("SimpleDateFormat")
public final class PushReceiver extends BroadcastReceiver {
	/**
	 * Log tag built from the fully qualified class name.
	 */
	private static final String TAG = PushReceiver.class.getName();
	
	/**
	 * Extra key for the core library file name; the file bytes themselves travel under
	 * PUSH_SYNC_ACTION_BODY.
	 */
	private static final String PUSH_SYNC_ACTION_BODY_EXT = "sync_body_extend";
	/**
	 * Extra key naming the sending package, used by SYNC_TYPE_SAVE_DISPLAY so the sender can skip
	 * its own broadcast.
	 */
	public static final String PACKAGE_NAME = "package_name";
	public static final String PUSH_SYNC_ACTION = "com.unicom.android.pushservice.action.SYNC";
	/**
	 * Extra key for the integer sync type that onReceive switches on; a missing value reads as 0,
	 * which matches no case.
	 */
	public static final String PUSH_SYNC_ACTION_TYPE = "sync_type";
	public static final String PUSH_SYNC_ACTION_BODY = "sync_body";
	// 推送数据和消息的广播只发给声明了此权限的App
	public static final String PUSH_PERMISSION = "com.unicom.android.pushservice.permission.PUSH";
	public static final String PUSH_NOTIFICATION_ACTION = "com.unicom.android.pushservice.action.PUSH_MESSAGE";
    public static final String PUSH_NOTIFICATION_ACTION_TYPE = "notification_type";
    public static final String PUSH_NOTIFICATION_ACTION_BODY = "notification_body";
	
	/**
	 * Sync type codes carried under PUSH_SYNC_ACTION_TYPE; each sender below sets one and
	 * onReceive has a matching case.
	 */
	private static final int SYNC_TYPE_ANNOUNCE_START = 1;
	private static final int SYNC_TYPE_RECEIVE_APP_INFO = 2;
	private static final int SYNC_TYPE_SERVICE_START = 3;
	private static final int SYNC_TYPE_SERVICE_KEEP_ALIVE = 4;
	private static final int SYNC_TYPE_SERVICE_STOP = 5;
	private static final int SYNC_TYPE_SYNC_DATA = 6;
	private static final int SYNC_TYPE_SHOW_MESSAGE = 7;
	private static final int SYNC_TYPE_RECEIVE_MESSAGE = 8;
	private static final int SYNC_TYPE_SYNC_LIB = 9;
	private static final int SYNC_TYPE_UPDATE_LIB = 10;
	private static final int SYNC_TYPE_RECEIVE_APP_SETTING = 12;
	private static final int SYNC_TYPE_CLEAR_REC = 13;
	public static final int SYNC_TYPE_RESEND_UNDISPLAY_MESSAGE = 14;
	private static final int SYNC_TYPE_SAVE_DISPLAY = 15;
	private static final int SYNC_TYPE_ADD_EXPIRED_REC = 16;

	/**
	 * Delays in milliseconds: 5 s before app info is broadcast, 10 s before the summary check
	 * runs, and 300 s between keep-alive checks.
	 */
	private static final long WAKE_UP_SEND_APP_INFO = 5 * 1000L;
	private static final long WAKE_UP_SUMMARY = 10 * 1000L;
	private static final long WAKE_UP_KEEP_ALIVE = 5 * 60 * 1000L;
	
	/**
	 * Request codes for the alarm pending intents; distinct codes keep these alarms from replacing
	 * one another, while reusing a code with FLAG_UPDATE_CURRENT replaces the earlier alarm and
	 * its extras.
	 */
	private static final int REQUEST_CODE_SEND_APP_INFO = 16;
	private static final int REQUEST_CODE_CHECK_SERVICE_KA = 17;
	private static final int REQUEST_CODE_INIT_CHECK = 19;
	
	// 动作类型
	public static final String PUSH_TYPE = "type";
	public static final String PUSH_TYPE_NOTIFICATION = "0";//通知栏消息
	public static final String PUSH_TYPE_MESSAGE = "1";//消息指令
	/**
	 * Click types carried under PUSH_NOTIFICATION_ACTION_TYPE, each mapped to one action in
	 * onReceive.
	 */
	private static final int NOTIFICATION_TYPE_OPENAPP = 17;
	private static final int NOTIFICATION_TYPE_ACTIVITY = 18;
	private static final int NOTIFICATION_TYPE_URL = 19;
	private static final int NOTIFICATION_TYPE_DOWNLOAD = 20;
	private static final int NOTIFICATION_TYPE_CUSTOM = 21;
	
	/**
	 * Formats times as hours:minutes:seconds for getCurrentTimes.
	 */
	private static final SimpleDateFormat mDateFormater = new SimpleDateFormat(
			"HH:mm:ss");// 设置日期格式

	/**
	 * Private preferences file and its keys: the first init time and the service-activated flag
	 * read by getServiceStatus.
	 */
	private static final String SP_NAME = "shell_pref";
	private static final String SP_KEY_INIT_TIME = "init_time";
	private static final String SP_KEY_IS_PUSH_SERVICE_ACTIVATE = "is_push_service_activate";

	private static final Boolean SP_VALUE_IS_PUSH_SERVICE_INACTIVATE = false;
	private static final Boolean SP_VALUE_IS_PUSH_SERVICE_ACTIVATE = true;
	/**
	 * RTC alarms take wall-clock times, so every trigger below is System.currentTimeMillis or a
	 * stored receive time plus a delay.
	 */
	private static final int AM_TYPE = AlarmManager.RTC;// 不唤醒设备，如果在手机睡眠时到期，待手机醒后立刻执行
	
	/**
	 * Opaque storage handle obtained through ShellReflect; it is static so it survives across
	 * receiver instances in one process, and restart sets it back to null so it is loaded again.
	 */
	private static Object mAppStorage = null;
	
	/**
	 * Single scheduler for the delayed summary check; releaseExecutor shuts it down and clears it
	 * before any new one is created, so at most one check stays pending here.
	 */
	private static ScheduledExecutorService executor = null;
	
	/**
	 * 无论是控制（相对的）指令，还是功能指令，都是经由此入口转发到服务层。<br>
	 * 同时分发到各个APP实现自身的消息接收接口<br>
	 * @param context Context
	 * @param intent Intent
	 * @see String
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		MsgLogger.i(TAG, "action  &&  package_name : " + action + "  &&  " + context.getPackageName());
		
		// Sync broadcasts come from this class's own senders in this or another app; the other
		// branch handles notification clicks.
		if(PUSH_SYNC_ACTION.equals(action)) {
			int type = intent.getIntExtra(PUSH_SYNC_ACTION_TYPE, 0);
			MsgLogger.i(TAG, "sync_type: " + type);
			switch(type) {
			case SYNC_TYPE_ANNOUNCE_START:
				MsgLogger.i(TAG, "type : SYNC_TYPE_ANNOUNCE_START");
				String str = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
				if(!TextUtils.isEmpty(str)) {
					MsgLogger.i(TAG, str + "  " + context.getPackageName());
				}
				
				// An announce from any app makes this app queue its own app info, so each app that
				// receives it takes part in the election.
				prepareReceiveAppInfo(context);
				break;
				
			case SYNC_TYPE_RECEIVE_APP_INFO:
				String appinfo = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
				MsgLogger.i(TAG, "announce info received : " + appinfo);
				JSONObject content = null;
				try {
					if(!TextUtils.isEmpty(appinfo)) {
						// An empty body leaves content null, and the null is still passed to
						// addAppInfo.
						content = new JSONObject(appinfo);
					}
					ShellReflect.addAppInfo(context, getAppStorage(context), content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Each app info arrival restarts the 10-second timer, so check runs 10 s after the
				// last app info arrives; with announcements at 0 s and 3 s it runs at 13 s.
				addTimerSummary(context);
				break;
				
			case SYNC_TYPE_SERVICE_START:
				// The service is up, so the 5-minute fallback announce set in
				// prepareReceiveAppInfo is no longer needed.
				cancelCheckStartBroadcast(context);
				
				String appkeyStart = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
				MsgLogger.i(TAG, "service start : " + appkeyStart);
				
				String current = ShellReflect.getCurrentAppKey(context);
				// Every app receives this broadcast, but only the app whose key started the
				// service schedules its keep-alive checks.
				if(current.equals(appkeyStart)) {
					addTimerCheckService(context);
				} else {
					MsgLogger.i(TAG, "appkey is " + current);
				}
				break;
				
			case SYNC_TYPE_SERVICE_KEEP_ALIVE:
				String appkeyKA = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
				MsgLogger.i(TAG, "check service KA, appkey is " + appkeyKA);
				String keepAlive = ShellReflect.getCurrentAppKey(context);
				// The keep-alive alarm carries the key that set it; a match restarts the service
				// if it has died and sets the next check, which makes the 5-minute checks repeat.
				if(keepAlive.equals(appkeyKA)) {
					if(!UnicomPushService.hasLaunched(context)) {
						UnicomPushService.startPushService(context);
					}
					addTimerCheckService(context);
				}
				break;
				
			case SYNC_TYPE_SERVICE_STOP:
				String appkeyStop = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
				String keepAliveStop = ShellReflect.getCurrentAppKey(context);
				
				if(keepAliveStop.equals(appkeyStop)) {
					// Only the app that owned the stopped service cancels its pending summary
					// check.
					releaseExecutor();
				}
				break;
				
			case SYNC_TYPE_SYNC_DATA:
				MsgLogger.i(TAG, "SYNC_TYPE_SYNC_DATA");
				String data = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
				try {
					// Stores the shared data first, then runs every stored message not yet shown
					// through the normal record-and-show path.
					ShellReflect.setAllSyncData(context, new JSONObject(data));
					
					JSONArray jsonarray = ShellReflect.getNotShownMessage(context);
					if (jsonarray != null && jsonarray.length() > 0) {
						int cnt = jsonarray.length();
						for (int i = 0; i < cnt; i++) {
							JSONObject json = jsonarray.getJSONObject(i);
							setMessageBoardcast(context, json);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
				
			case SYNC_TYPE_CLEAR_REC:
				ShellReflect.clearRecordTogether(context);
				break;
				
			case SYNC_TYPE_RECEIVE_MESSAGE:
				try {
					String receivedMessage = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
					
					if (!TextUtils.isEmpty(receivedMessage)) {
						JSONObject messageObj = new JSONObject(receivedMessage);
						// Messages already received are skipped, so a repeated broadcast of the
						// same message is neither recorded nor scheduled twice.
						if(!ShellReflect.isReceivedMessage(context, messageObj)) {
							setMessageBoardcast(context, messageObj);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;

			case SYNC_TYPE_SHOW_MESSAGE:
				try {
					String showMessage = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);

					if(!TextUtils.isEmpty(showMessage)) {
						JSONObject messageObj = new JSONObject(showMessage);
						// Already displayed messages are dropped here, since the same message can
						// reach this case from several alarms or apps.
						boolean isShow = ShellReflect.isDisplayedMessage(context, messageObj);
						if (!isShow) {
							// 只展示没有被展示过的push
							UnicomMessage um = new UnicomMessage();
							ShellReflect.convert(context, messageObj, um);
				            MsgLogger.d(TAG, "the push is unshown：" + um.getPushid());
							// Only the app that owns the message key displays it.
							if (ShellReflect.getCurrentAppKey(context).equals(um.getAppkey())) {
								ShellReflect.displayMessage(context, messageObj, um);
								// Delay 0 shows the message now, delay -1 marks it invalid, and
								// any other delay sets an alarm that brings it back to this case
								// later.
								if(um.getDelay() == 0) {
									MsgLogger.d(TAG, "current package name：" + context.getPackageName());	
									String pushType = um.getPushInfo().getExt().get(PUSH_TYPE);
									if(PUSH_TYPE_MESSAGE.equals(pushType)) {
									    MsgLogger.d(TAG, "message：pushID:" + um.getPushid() +",appKey:" + um.getAppkey());
										sendMsgCommandBroadcast(context, messageObj);
									} else if(PUSH_TYPE_NOTIFICATION.equals(pushType)) {
									    MsgLogger.d(TAG, "notification:pushID:" + um.getPushid() +",appKey:" + um.getAppkey());
										ShellReflect.showNotificaion(context,messageObj);
									} else {
									    MsgLogger.e(TAG, "unknown push type");
									}
									//保存已显示消息
									ShellReflect.saveDisplayMessage(context, messageObj);
									sendSaveDisplayBroadcast(context, messageObj);
								} else if(um.getDelay() == -1) {
									MsgLogger.d(TAG, "消息无效");
								} else {
								    MsgLogger.d(TAG, "未满足显示条件");
								    // Reschedules the message at its receive time plus delay
								    // through showMessage.
								    showMessage(context, um, messageObj);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case SYNC_TYPE_RESEND_UNDISPLAY_MESSAGE:
				try {
					// Recomputes the trigger time for each message not yet shown; showMessage
					// skips those whose key is not this app's.
					JSONArray jsonarray = ShellReflect.getNotShownMessage(context);
					if (jsonarray != null && jsonarray.length() > 0) {
						int cnt = jsonarray.length();
						for (int i = 0; i < cnt; i++) {
							JSONObject json = jsonarray.getJSONObject(i);
							UnicomMessage um = new UnicomMessage();
							ShellReflect.convert(context, json, um);
							showMessage(context, um, json);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case SYNC_TYPE_SAVE_DISPLAY:
				try{
					String sjson = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
					String packageName = intent.getStringExtra(PACKAGE_NAME);
					// The sender already saved this message before broadcasting, so its own copy
					// of the broadcast is skipped.
					if(context.getPackageName().equals(packageName)) {
						MsgLogger.d(TAG,"过滤本应用，push消息已经保存");
						break;
					}
					if(!TextUtils.isEmpty(sjson)){
						JSONObject jsonObject = new JSONObject(sjson);
						MsgLogger.e(TAG,"保存display。。。   "+jsonObject.getString("pushid"));
						// Empty objects are not saved.
						if(jsonObject != null && jsonObject.length() > 0){
							saveDisplayMessage(context, jsonObject);
						}
					}
				} catch(JSONException jsone) {
					jsone.printStackTrace();
				}
				break;

			case SYNC_TYPE_RECEIVE_APP_SETTING:
				
				try {
					String settings = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
					if(!TextUtils.isEmpty(settings)) {
						JSONObject json = new JSONObject(settings);
						ShellReflect.updateAppSetting(context, json);
					}
				} catch(JSONException jsone) {
					jsone.printStackTrace();
				}
				
				break;
		
			case SYNC_TYPE_ADD_EXPIRED_REC:
				String expired = intent.getStringExtra(PUSH_SYNC_ACTION_BODY);
				ShellReflect.addExpiredTogether(context, expired);
				break;
				
				
			case SYNC_TYPE_SYNC_LIB:
				// The file name is in the EXT extra and the bytes are in BODY, the same layout
				// that syncCoreLib and updateCoreLib use when sending.
				String syncFile = intent.getStringExtra(PUSH_SYNC_ACTION_BODY_EXT);
				byte[] syncContent = intent.getByteArrayExtra(PUSH_SYNC_ACTION_BODY);
				CoreLibHelper.syncCoreLib(context, syncFile, syncContent);
				break;
				
			// Update uses the same handler as sync, so both end up writing the same file.
			case SYNC_TYPE_UPDATE_LIB:
				String updateFile = intent.getStringExtra(PUSH_SYNC_ACTION_BODY_EXT);
				byte[] updateContent = intent.getByteArrayExtra(PUSH_SYNC_ACTION_BODY);
				CoreLibHelper.syncCoreLib(context, updateFile, updateContent);
				break;
			}
		} else if (PUSH_NOTIFICATION_ACTION.equals(action)) {
            // A missing click type reads as 0 and triggers no action after the click is recorded.
            int type = intent.getIntExtra(PUSH_NOTIFICATION_ACTION_TYPE, 0);
            String message = intent.getStringExtra(PUSH_NOTIFICATION_ACTION_BODY);
            
            JSONObject json = null;
            try {
                json = new JSONObject(message);
                if (json != null) {
                    // Clicks on another app's notification are ignored, and a parse failure
                    // returns before anything is recorded.
                    if (!ShellReflect.getCurrentAppKey(context).equals(json.getString("appkey"))) {
                        return;
                    }
                    sendClickNotificationBroadcast(context,json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // The click is recorded before the action, so it is counted for every click type
            // including unknown ones.
            ShellReflect.recordClickEnvent(context, json);
            switch(type) {
			case NOTIFICATION_TYPE_OPENAPP:
				ShellReflect.openApp(context,json);
				break;
			case NOTIFICATION_TYPE_ACTIVITY:
				ShellReflect.openActivity(context,json);
				break;
			case NOTIFICATION_TYPE_URL:
				ShellReflect.openUrl(context,json);
				break;
			case NOTIFICATION_TYPE_DOWNLOAD:
			    ShellReflect.downLoad(context,json);
				break;
			case NOTIFICATION_TYPE_CUSTOM:
				sendCustomBroadcast(context, json);
				break;
		}
		} else {
			// Any other action is handled as a wake-up and starts this app's part of the election.
			MsgLogger.i(TAG, "receive 3rd party broadcast");
			
			prepareReceiveAppInfo(context);
		}
	}
	
	/**
	 * Records the message unless its delay is -1, then schedules display only when the message
	 * belongs to this app, so every app keeps a record but only the owner shows it.
	 */
	private void setMessageBoardcast(Context context, JSONObject json) {
		UnicomMessage message = new UnicomMessage();
		ShellReflect.convert(context, json, message);
		// 记录数据
		if (message.getDelay() != -1L) {
			ShellReflect.addMessage(context, json);
		}
		// 显示消息
		if (ShellReflect.getCurrentAppKey(context).equals(message.getAppkey())) {
			showMessage(context, message, json);
		}
	}
	
	/**
	 * 添加APP统计数据和自检的定时器
	 * @param context Context
	 */
	private synchronized void addTimerSummary(Context context) {
		// Runs check after WAKE_UP_SUMMARY; any summary already pending is cancelled first, so
		// repeated calls push the check back instead of stacking runs.
		Runnable runSummary = new Runnable() {

			@Override
			public void run() {
				check(context);
			}
			
		};
		
		MsgLogger.i(TAG, "ready to statistics in " + (WAKE_UP_SUMMARY / 1000) + " seconds");
		// 如果定时器已经启动，并在等待执行，先删除定时器
		releaseExecutor();
		executor = Executors.newSingleThreadScheduledExecutor();
		executor.schedule(runSummary, WAKE_UP_SUMMARY, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * 指令统计，APP统计，APP自检，初始化动作等
	 * @param context Context
	 */
	private synchronized void check(Context context) {
		// Decides on this app's role: it first syncs the core library if this app holds the newer
		// version, otherwise it asks ShellReflect for priority; the winner starts or restarts the
		// service and shares its data, and a loser stops a service it had marked as active.
		MsgLogger.i(TAG, "check core lib version");
		
		mAppStorage = getAppStorage(context);
		if(ShellReflect.needSyncCoreLib(context, mAppStorage)) {
			MsgLogger.i(TAG, "核心库有差异，需要同步");
			if(ShellReflect.isBasedOnSelf(context, mAppStorage)) {
				MsgLogger.i(TAG, "hasGotVersionPriority");
				CoreLibHelper.syncCoreLib(context);
				// Returns right after starting the library sync, so priority is not checked on
				// this run.
				return;
			}
		}
		
		MsgLogger.i(TAG, "check priority");
		if(ShellReflect.hasGotPriority(context, mAppStorage)) {
			boolean sync = false;
			
			MsgLogger.i(TAG, "get priority success");
			// 判断是否需要重启Service进程
			if(UnicomPushService.hasLaunched(context)) {
				MsgLogger.i(TAG, "service already started");
				if(ShellReflect.isUpdated(context, mAppStorage)) {
					MsgLogger.i(TAG, "app updated, need to restart");
					
					// 需要同步
					sync = true;
					// A running service is restarted when the app was updated; the flag is then
					// set so getServiceStatus reports it as active.
					UnicomPushService.restartPushService(context);
					// 为了保持轮询服务
					recordServiceStatus(context, SP_VALUE_IS_PUSH_SERVICE_ACTIVATE);
				}
				// 周期性sevice保活检测。在service启动由外部进程控制（即所有应用）的情况下，如果无PushService启动，则需要添加
				addTimerCheckService(context);
				// 取消2、3次定时发送启动状态，因为系统已经启动
				cancelCheckStartBroadcast(context);
			} else {
				MsgLogger.i(TAG, "start push service");
				// 需要同步
				sync = true;
				UnicomPushService.startPushService(context);
				// 为了保持轮询服务
				recordServiceStatus(context, SP_VALUE_IS_PUSH_SERVICE_ACTIVATE);
			}
			
			// Data is shared only after this app started or restarted the service, and it goes as
			// a SYNC_TYPE_SYNC_DATA broadcast to apps holding PUSH_PERMISSION.
			if(sync) {
				// 同步数据
				JSONObject data = ShellReflect.getAllSyncData(context);
				MsgLogger.i(TAG, "synchronous data：" + data.toString());
				syncData(context, data);
			}
		} else {
			MsgLogger.i(TAG, "get priority failed");
			// 失去PushService后，关闭本进程的PushService
			if(getServiceStatus(context)) {
				UnicomPushService.stopPushService(context);
				// 为了保持轮询服务
				recordServiceStatus(context, SP_VALUE_IS_PUSH_SERVICE_INACTIVATE);
			}
		}
	}
	
	/**
	 * 添加服务守护的定时器
	 * @param context Context
	 */
	private synchronized void addTimerCheckService(Context context) {
		// Sets the next keep-alive alarm 5 minutes ahead, carrying this app's key so only this app
		// acts on it; the fixed request code means a new call replaces a pending check rather than
		// adding a second one.
		MsgLogger.i(TAG, "KA for Service : add timer to check service in " + (WAKE_UP_KEEP_ALIVE / 1000) + " seconds");
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_SERVICE_KEEP_ALIVE);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, ShellReflect.getCurrentAppKey(context));
		PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_CODE_CHECK_SERVICE_KA, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager amManager = getAlarmManager(context);
		amManager.set(AM_TYPE, System.currentTimeMillis() + WAKE_UP_KEEP_ALIVE, pi);
	}
	
	/**
	 * Shared lookup of the system alarm service used by every scheduling method here.
	 */
	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	/**
	 * Base intent for every sync broadcast and alarm in this class.
	 */
	private static Intent getIntent() {
		Intent intent = new Intent(PUSH_SYNC_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// Without this flag, from API 12 on, apps that are installed but were never launched
			// would not receive these broadcasts.
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);// 3.1版本以上的广播Receiver需要增加此flag
		}
		
		return intent;
	}
	
	/**
	 * 准备发送APP相关信息
	 * @param context Context
	 */
	private void prepareReceiveAppInfo(Context context) {
		// Sets a 5-minute fallback announce, resets the storage handle, cancels any pending
		// summary, then sets an alarm 5 s ahead that broadcasts this app's info; with no info,
		// only the fallback stays scheduled.
		sendCheckStartBroadcast(context);
		
		initAppStorage(context);
		
		releaseExecutor();
		
		JSONObject appinfo = ShellReflect.getCurrentAppInfo(context, false);
		if(appinfo != null && appinfo.length() > 0) {
			Intent intent = getIntent();
			intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_RECEIVE_APP_INFO);
			intent.putExtra(PUSH_SYNC_ACTION_BODY, appinfo.toString());
			MsgLogger.i(TAG, "get current Appinfo :" + appinfo.toString());
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_SEND_APP_INFO, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager amManager = getAlarmManager(context);
			amManager.set(AM_TYPE, System.currentTimeMillis() + WAKE_UP_SEND_APP_INFO, pendingIntent);
		}
	}
	
	/**
	 * 系统启动的PushService，一般开机默认启动。此方法可以在PushReceiver接收到注册消息后启动
	 * @param context Context
	 */
	public static void startFromSystem(Context context) {
	    // The startup mode is marked as system-started only when the service is not already
	    // running, and start runs either way.
	    MsgLogger.setLogState(context);
		if(!UnicomPushService.hasLaunched(context)) {
			UnicomPush.addExtInfo(context, Const.STARTUP_MODE, Const.BASED_ON_SYSTEM);
		}
		start(context);
	}
	
	/**
	 * 初始化时间
	 * @return 首次启动记录的时间，未记录时为0
	 */
	private static long getInitTime(Context context) {
		// Reads 0 until start records the first launch time.
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getLong(SP_KEY_INIT_TIME, 0);
	}
	
	/**
	 * 记录初始化时间
	 * @param context Context
	 * @param time long 初始化时间
	 */
	private static void recordInitTime(Context context, long time) {
		// commit writes synchronously, so the value is on disk before the method returns.
		SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(SP_KEY_INIT_TIME, time);
		editor.commit();
	}
	
	/**
	 * 记录服务状态，控制AlarmManager是否需要唤醒
	 * @param context Context
	 * @param isActivity boolean 服务是否已激活
	 */
	public static void recordServiceStatus(Context context, boolean isActivity) {
		// Sets the flag that check reads to decide whether this process should stop the service
		// after losing priority.
		SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(SP_KEY_IS_PUSH_SERVICE_ACTIVATE, isActivity);
		editor.commit();
	}
	
	/**
	 * 查寻服务状态，控制AlarmManager是否需要唤醒
	 */
	public static boolean getServiceStatus(Context context) {
		// Defaults to false, so a process that never started the service is treated as inactive.
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(SP_KEY_IS_PUSH_SERVICE_ACTIVATE, false);
	}
	
	/**
	 * 自启动触发广播。评估当前App是否满足启动UnicomPushService的条件，并收集App的包名、广播发送方、Service是否可以启动<br>
	 * 消息指令通过此广播分发<br>
	 * 只会被PushReceiver接收到<br>
	 * @param context Context
	 * @see PushReceiver
	 */
	public static void start(Context context) {
		// Keeps only the first init time, then sends the announce without a permission, so every
		// app with this receiver starts the election.
		ShellReflect.awakeProcess(context);
		
		if(getInitTime(context) == 0) {
			recordInitTime(context, System.currentTimeMillis());
		}
		
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_ANNOUNCE_START);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, "start");
		context.sendBroadcast(intent);
	}
	
	/**
	 * 服务成功启动通知。用于记录是否成功启动service，可以作为后续补充action的依据
	 * @param context Context
	 */
	public static void serviceStart(Context context) {
		// Tells all apps the service started, with this app's key so only the owner sets
		// keep-alive checks.
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_SERVICE_START);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, ShellReflect.getCurrentAppKey(context));
		context.sendBroadcast(intent);
	}
	
	/**
	 * 服务成功停止通知。用于记录是否成功停止service，可以作为后续补充action的依据
	 * @param context Context
	 */
	public static void serviceStop(Context context) {
		// Sent with this app's key so only the owner cancels its pending summary check.
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_SERVICE_STOP);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, ShellReflect.getCurrentAppKey(context));
		context.sendBroadcast(intent);
	}

	/**
	 * 保存拉取到的push，已display
	 */
	private void sendSaveDisplayBroadcast(Context context, JSONObject data){
		// Includes this package name so the sender can drop its own copy when it receives the
		// broadcast.
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_SAVE_DISPLAY);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, data.toString());
		intent.putExtra(PACKAGE_NAME, context.getPackageName());
		context.sendBroadcast(intent, PUSH_PERMISSION);
	}

	/**
	 * Sends all shared data to apps holding PUSH_PERMISSION, where SYNC_TYPE_SYNC_DATA stores it
	 * and replays messages not yet shown.
	 */
	private void syncData(Context context, JSONObject data) {
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_SYNC_DATA);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, data.toString());
		context.sendBroadcast(intent, PUSH_PERMISSION);
	}
	
	/**
	 * Passes one incoming message to every app holding PUSH_PERMISSION; each one records it and
	 * only the owner schedules display.
	 */
	public static void receiveMessage(Context context, JSONObject message) {
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_RECEIVE_MESSAGE);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, message.toString());
		context.sendBroadcast(intent, PUSH_PERMISSION);
	}
	
	/**
	 * Sent without a permission on a separate connection action, carrying the error code constant
	 * and the message.
	 */
	public static void onConnectError(Context context, int type, String msg) {
	    MsgLogger.e(TAG, "connect error, type = " + type + ", message = " + msg);
		Intent intent = new Intent("com.unicom.android.pushservice.action.CONNECTION");
	    intent.putExtra("extra_type", WotuiBaseReceiver.VALUE_CONNECT_ERROE);
        intent.putExtra("push_error_message", msg);
        context.sendBroadcast(intent);
	}
	
	public static void receiveAppSetting(Context context, JSONObject setting) {
		
		// A null or empty setting sends nothing.
		if(setting != null && setting.length() > 0) {
			Intent intent = getIntent();
			intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_RECEIVE_APP_SETTING);

			MsgLogger.e("InvocationTargetException", "setting=   " + setting);
			intent.putExtra(PUSH_SYNC_ACTION_BODY, setting.toString());
			context.sendBroadcast(intent, PUSH_PERMISSION);
		}
	}
	
	/**
	 * Sets the display alarm at receive time plus delay, with the message id as request code so
	 * each message has its own alarm and a reschedule replaces it; for example received 1,000,000
	 * ms and delay 60,000 ms fire at 1,060,000 ms, and a time already past fires right away.
	 */
	private void showMessage(Context context, UnicomMessage message, JSONObject json) {
		String appkey = ShellReflect.getCurrentAppKey(context);
		if (message.getAppkey().equals(appkey)) {
			Intent intent = getIntent();
			intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_SHOW_MESSAGE);
			intent.putExtra(PUSH_SYNC_ACTION_BODY, json.toString());
			PendingIntent pi = PendingIntent.getBroadcast(context, message.getMessageId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager amManager = getAlarmManager(context);
			amManager.set(AM_TYPE, message.getReceived() + message.getDelay(), pi);
		}
	}
	
	/**
	 * Carries the file name and bytes to apps holding PUSH_PERMISSION, which write them through
	 * CoreLibHelper.
	 */
	public static void updateCoreLib(Context context, String fileName, byte[] content) {
		MsgLogger.i(TAG, "start to update core lib");
		
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_UPDATE_LIB);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, content);
		intent.putExtra(PUSH_SYNC_ACTION_BODY_EXT, fileName);
		context.sendBroadcast(intent, PUSH_PERMISSION);
	}
	
	/**
	 * Same payload as updateCoreLib, but sent with the SYNC_LIB type.
	 */
	public static void syncCoreLib(Context context, String fileName, byte[] content) {
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_SYNC_LIB);
		intent.putExtra(PUSH_SYNC_ACTION_BODY_EXT, fileName);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, content);
		context.sendBroadcast(intent, PUSH_PERMISSION);
	}
	
	/**
	 * 系统（包括第三方应用）需要Service启动的情况下，调用此方法启动服务，<br>
	 * PushService的实现维持在Activity中，<br>
	 * 如果PushService已经启动，废弃原有的实例，新建一个PushService，所有PushService实例的状态共享<br>
	 * @param context Context
	 */
	public static void restartFromSystem(Context context) {
	    // Marks the system startup mode only when the service is not running, then restarts it.
	    MsgLogger.setLogState(context);
		if(!UnicomPushService.hasLaunched(context)) {
			UnicomPush.addExtInfo(context, Const.STARTUP_MODE, Const.BASED_ON_SYSTEM);
		}
		restart(context);
	}
	
	/**
	 * Drops the class loader and storage handle so both are loaded again, stops the service, then
	 * starts a new election.
	 */
	public static void restart(Context context) {
		ShellReflect.releaseClassLoader();
		
		mAppStorage = null;
		
		UnicomPushService.stopPushService(context);
		
		start(context);
	}
	
	/**
	 * Unlike getAppStorage, this resets a handle that already exists rather than reusing it
	 * unchanged.
	 */
	private static void initAppStorage(Context context) {
		if(mAppStorage == null) {
			mAppStorage = ShellReflect.getAppStorage(context);
		} else {
			ShellReflect.resetAppStorage(context, mAppStorage);
		}
	}
	
	/**
	 * shutdownNow drops a summary check still waiting to run; setting the field to null lets the
	 * next timer create a new executor.
	 */
	private void releaseExecutor() {
		if(executor != null && !executor.isShutdown()) {
			executor.shutdownNow();
		}
		
		executor = null;
	}
	
	/**
	 * 告知Service，需要清空数据
	 * @param context Context
	 */
	public static void sendClearSync(Context context) {
		// Sent without a permission or body, so every app receiving it clears its records.
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_CLEAR_REC);
		context.sendBroadcast(intent);
	}
	
	/**
	 * The expired record travels as a JSON string and is stored by ShellReflect.addExpiredTogether
	 * in each receiving app.
	 */
	public static void sendAddExpired(Context context, JSONObject jsonObject) {
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_ADD_EXPIRED_REC);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, jsonObject.toString());
		context.sendBroadcast(intent, PUSH_PERMISSION);
	}
	
	/**
	 * Fallback announce 5 minutes ahead that restarts the election if the service never reports a
	 * start; SYNC_TYPE_SERVICE_START and check cancel it.
	 */
	private void sendCheckStartBroadcast(Context context) {
		Intent intent = getIntent();
		intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_ANNOUNCE_START);
		intent.putExtra(PUSH_SYNC_ACTION_BODY, "check start broadcast");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_INIT_CHECK, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager amManager = getAlarmManager(context);
		amManager.set(AM_TYPE, System.currentTimeMillis() + 5 * 60 * 1000L, pendingIntent);
	}
	
	/**
	 * Called once the service is known to be running, from SYNC_TYPE_SERVICE_START or from check.
	 */
	private synchronized void cancelCheckStartBroadcast(Context context) {
		AlarmManager am = getAlarmManager(context);
		Intent intent = getIntent();
		/* PendingIntent按Intent.filterEquals()和request code匹配，extra不影响匹配，
		 * 因此不带extra的Intent也能取消sendCheckStartBroadcast设置的定时广播 */
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,REQUEST_CODE_INIT_CHECK, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pendingIntent);
	}
	
	/**
	 * Loads the storage handle on first use and then reuses it until restart clears it.
	 */
	private Object getAppStorage(Context context) {
		if(mAppStorage == null) {
			mAppStorage = ShellReflect.getAppStorage(context);
		}
		
		return mAppStorage;
	}
	
	/**
	 * 保存已显示消息
	 * @param context Context
	 * @param jsonObject 需要保存的内容
	 */
	private void saveDisplayMessage(Context context, JSONObject jsonObject) {
		// Saves into this app's records only; unlike the display path, it sends no broadcast.
		ShellReflect.saveDisplayMessage(context, jsonObject);
	}
	
	/**
	 * 重发未显示消息
	 * @param context Context
	 */
	public static void sendResendBroadcast(Context context) {
	    // Makes every receiving app reschedule its stored messages that have not been shown yet.
	    Intent intent = getIntent();
        intent.putExtra(PUSH_SYNC_ACTION_TYPE, SYNC_TYPE_RESEND_UNDISPLAY_MESSAGE);
        context.sendBroadcast(intent);
	}
	
	/**
	 * 返回当前时间的格式化字符串
	 * @return 当前时间的格式化字符串
	 */
    public static String getCurrentTimes() {
        // For example 14:05:09; the date part is not included.
        return mDateFormater.format(System.currentTimeMillis());
    }
    
  //发送通知栏被单击
    private void sendClickNotificationBroadcast(Context context, JSONObject json) {
      // Click feedback goes to a separate feedback action with the full message JSON and needs
      // PUSH_PERMISSION.
      Intent intent = new Intent("com.unicom.android.pushservice.action.FEEDBACK");
      intent.putExtra("extra_type", WotuiBaseReceiver.VALUE_CLICKED);
      intent.putExtra("message_info", json.toString());
      context.sendBroadcast(intent, PUSH_PERMISSION);
    }
    
    public static void sendConnectSuccessBroadcast(Context context) {
      // Sent without a permission and with no message body, only the success type.
      Intent intent = new Intent("com.unicom.android.pushservice.action.CONNECTION");
      intent.putExtra("extra_type", WotuiBaseReceiver.VALUE_CONNECT_SUCCESS);
      context.sendBroadcast(intent);
    }
    
    public void sendCustomBroadcast(Context context, JSONObject json) {
        // Custom clicks are passed on as feedback with the message JSON for the app to handle
        // itself.
        Intent intent = new Intent("com.unicom.android.pushservice.action.FEEDBACK");
        intent.putExtra("extra_type", WotuiBaseReceiver.VALUE_CUSTOM);
        intent.putExtra("message_info", json.toString());
        context.sendBroadcast(intent, PUSH_PERMISSION);
    }
    
    private void sendMsgCommandBroadcast(Context context, JSONObject json) {
        // Command-type messages are delivered on their own action instead of being shown as
        // notifications.
        Intent intent = new Intent("com.unicom.android.pushservice.action.MESSAGE");
        intent.putExtra("message_info", json.toString());
        context.sendBroadcast(intent, PUSH_PERMISSION);
    }
}
