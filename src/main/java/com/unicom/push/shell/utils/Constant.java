/*
 * Two static checks: whether the active network is connected, and whether the app is debuggable,
 * which MsgLogger uses to turn logging on.
 */
package com.unicom.push.shell.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络与调试状态
 */
public final class Constant {

	/**
	 * 当前网络是否已连接
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as disconnected.
		return info != null && info.isConnected();
	}

	/**
	 * 应用可调试时打开日志
	 */
	public static boolean isLogAwailable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
