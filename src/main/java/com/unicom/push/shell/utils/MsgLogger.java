/*
 * Static logging wrapper: info and debug output depend on a flag set from the app's debuggable
 * state, while errors always reach the system log.
 */
package com.unicom.push.shell.utils;

import android.content.Context;
import android.util.Log;

/**
 * 日志：i、d 随日志开关输出，e 总是输出
 */
public final class MsgLogger {

	/**
	 * Stays off until setLogState is called.
	 */
	private static boolean isLogOn = false;

	public static void setLogState(Context context) {
		isLogOn = Constant.isLogAwailable(context);
	}

	public static void i(String tag, String msg) {
		if (isLogOn) {
			Log.i(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (isLogOn) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
