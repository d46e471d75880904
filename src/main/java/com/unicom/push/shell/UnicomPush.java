/*
 * Public entry point: startPushService and awakePushService record the startup mode before the
 * first launch, set the log state and hand off to PushReceiver; stop goes to UnicomPushService,
 * and the other calls pass through ShellReflect.
 */
package com.unicom.push.shell;

import android.content.Context;

import com.unicom.push.shell.constant.Const;
import com.unicom.push.shell.utils.MsgLogger;

public final class UnicomPush {

	/**
	 * 消息携带的参数，表示Message
	 */
	public static final String PUSH_MESSAGE = "push_message";

	/**
	 * 消息携带的参数，表示错误类型
	 */
	public static final String PUSH_ERROR_TYPE = "push_error_type";

	/**
	 * 消息携带的参数，表示错误消息
	 */
	public static final String PUSH_ERROR_MESSAGE = "push_error_message";

	private static void start(Context context) {
		// Log state is set first so the start path logs under the current setting.
		MsgLogger.setLogState(context);
		PushReceiver.start(context);
	}

	/**
	 * 启动推送服务
	 */
	public static void startPushService(Context context) {
		// startupMode is recorded only before the service's first launch: BASED_ON_SELF means an
		// explicit start, and awakePushService records BASED_ON_OTHER.
		if (!UnicomPushService.hasLaunched(context)) {
			addExtInfo(context, Const.STARTUP_MODE, Const.BASED_ON_SELF);
		}
		start(context);
	}

	/**
	 * 唤醒推送服务
	 */
	public static void awakePushService(Context context) {
		if (!UnicomPushService.hasLaunched(context)) {
			addExtInfo(context, Const.STARTUP_MODE, Const.BASED_ON_OTHER);
		}
		start(context);
	}

	/**
	 * 增加扩展信息
	 */
	public static void addExtInfo(Context context, String key, String value) {
		ShellReflect.addExtInfo(context, key, value);
	}

	/**
	 * 停止推送服务
	 */
    public static void stop(Context context) {    	
    	// Stops through UnicomPushService directly, not through PushReceiver.
    	UnicomPushService.stopPushService(context);
    }
	
    /**
     * 获取用户ID
     */
    public static String getUserId(Context context) {
    	// Returns "" if the core library call fails.
    	return ShellReflect.getUserId(context);
    }
    
}
