/*
 * Reacts to system broadcasts by starting the push service through PushReceiver, except for
 * connectivity changes, which restart it only while a network is connected.
 */
package com.unicom.push.shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.unicom.push.shell.utils.Constant;
import com.unicom.push.shell.utils.MsgLogger;

public final class SystemReceiver extends BroadcastReceiver {
    private static final String TAG = SystemReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {    	
    	String action = intent.getAction();
        MsgLogger.i(TAG, "action : " + action);
    	// Stays true for package broadcasts and any other action, which all reach startFromSystem
    	// after logging; only the connectivity branch clears it.
    	boolean start = true;
        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
        	start = false;
        	// A connectivity change without a connection does nothing.
        	if(Constant.isConnected(context)) {
        		MsgLogger.e(TAG, "Network is connected, the push service will restart.");
        		PushReceiver.restartFromSystem(context);
        	}
		} else if(Intent.ACTION_PACKAGE_RESTARTED.equals(action)) {
			MsgLogger.i(TAG, "app restart");
		} else if(Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			MsgLogger.i(TAG, "install new app");
		} else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			MsgLogger.i(TAG, "remove app");
		} else if(Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			MsgLogger.i(TAG, "update an app");
		} else if(Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
			MsgLogger.i(TAG, "change an app");
		}
        if(start)
        	PushReceiver.startFromSystem(context);
    }
}
