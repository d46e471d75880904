/*
 * Base receiver that turns push broadcasts into callbacks on the host app's subclass. For every
 * intent, the message_info string is parsed as JSON and filled into a UnicomMessage through
 * ShellReflect. The result is kept only when its app key matches the current app's key. MESSAGE
 * broadcasts marked as push messages have their desc Base64-decoded and passed to onMessage.
 * FEEDBACK broadcasts of the custom type pass their intentExtra JSON to onCustomBehavior.
 * CONNECTION broadcasts are accepted but produce no callback.
 */
package com.unicom.push.shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.unicom.push.shell.model.UnicomMessage;
import com.unicom.push.shell.model.UnipushInfo;
import com.unicom.push.shell.utils.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送广播消息入口
 */
public abstract class WotuiBaseReceiver extends BroadcastReceiver {

	public static final String ACTION_ON_MESSAGE = "com.unicom.android.pushservice.action.MESSAGE";
	public static final String ACTION_ON_FEEDBACK = "com.unicom.android.pushservice.action.FEEDBACK";
	public static final String ACTION_ON_CONNECTION = "com.unicom.android.pushservice.action.CONNECTION";
	public static final String EXTRA_MESSAGE_INFO = "message_info";
	public static final String EXTRA_TYPE = "extra_type";
	private static final String INTENT_EXTRA = "intentExtra";
	/**
	 * Possible extra_type values; VALUE_CUSTOM is the only one this receiver acts on.
	 */
	public static final int VALUE_DELETED = 3;
	public static final int VALUE_RECEIVED = 1;
	public static final int VALUE_CLICKED = 2;
	public static final int VALUE_CUSTOM = 6;
	public static final int VALUE_CONNECT_SUCCESS = 4;
	public static final int VALUE_CONNECT_ERROE = 5;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String message = intent.getStringExtra(EXTRA_MESSAGE_INFO);
		UnipushInfo unipushInfo = generateUnicomMsg(context, message);
		// A missing extra reads as 0, which matches no case.
		int type = intent.getIntExtra(EXTRA_TYPE, 0);
		if (ACTION_ON_MESSAGE.equals(action)) {
			if (isCustomMsg(unipushInfo)) {
				byte[] customMessage = getCustomMessage(unipushInfo);
				// An empty desc, or one that fails to decode, gives null and onMessage is skipped.
				if (customMessage != null && customMessage.length != 0) {
					onMessage(context, unipushInfo.getPushId(), customMessage);
				}
			}
		} else if (ACTION_ON_FEEDBACK.equals(action)) {
			if (unipushInfo != null) {
				long pushID = unipushInfo.getPushId();
				switch (type) {
				case VALUE_CUSTOM:
					onCustomBehavior(context, pushID,getCustomParams(unipushInfo));
					break;
				default:
					break;
				}
			}
		} else if (ACTION_ON_CONNECTION.equals(action)) {
			switch (type) {
			default:
				break;
			}
		}
	}

	private UnipushInfo generateUnicomMsg(Context context, String message) {
		UnipushInfo unipushInfo = null;
		if (!TextUtils.isEmpty(message)) {
			UnicomMessage unicomMessage = new UnicomMessage();
			try {
				JSONObject msg = new JSONObject(message);
				msg.put("isWrite", false);
				ShellReflect.convert(context, msg, unicomMessage);
				// A message addressed to another app key leaves the result null, so no callback
				// runs.
				if (ShellReflect.getCurrentAppKey(context).equals(
						unicomMessage.getAppkey())) {
					unipushInfo = unicomMessage.getPushInfo();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return unipushInfo;

	}

	private JSONObject getCustomParams(UnipushInfo unipushInfo) {

		if (unipushInfo != null) {
			String customString = unipushInfo.getExt().get(INTENT_EXTRA);
			if (!TextUtils.isEmpty(customString)) {
				try {
					// Drops the first and last characters before parsing. For example, '{"id":7}'
					// with wrapping quotes becomes {"id":7}. A parse failure returns null, so
					// onCustomBehavior can receive null params.
					return new JSONObject(customString.substring(1,
							customString.length() - 1));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private byte[] getCustomMessage(UnipushInfo unipushInfo) {
		if (unipushInfo != null) {
			String customMsg = unipushInfo.getDesc();
			if (!TextUtils.isEmpty(customMsg)) {
				try {
					// Any decoding exception is caught and turned into a null result.
					return Base64.decode(customMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private boolean isCustomMsg(UnipushInfo unipushInfo) {
		// Requires the PUSH_TYPE entry in ext to equal PUSH_TYPE_MESSAGE; any other type is not
		// treated as a custom message.
		return unipushInfo != null
				&& PushReceiver.PUSH_TYPE_MESSAGE.equals(unipushInfo.getExt().get(PushReceiver.PUSH_TYPE));
	}

	/**
	 * 消息体，byte[]类型
	 * 
	 * @param context
	 * @param pushId
	 * @param message
	 */
	public abstract void onMessage(Context context, long pushId, byte[] message);

	/**
	 * 自定义对应的行为
	 * 
	 * @param context
	 * @param pushId
	 * @param params
	 */
	public abstract void onCustomBehavior(Context context, long pushId,JSONObject params);
}
