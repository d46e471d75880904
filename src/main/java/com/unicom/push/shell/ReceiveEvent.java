/*
 * Callback interface through which the core library reports connection results, messages, errors,
 * available updates and app settings.
 */
package com.unicom.push.shell;

import org.json.JSONObject;

/**
 * 核心库回调：连接状态、消息、升级和应用设置
 */
public interface ReceiveEvent {

	void onConnectSuccess();

	void onConnectError(int connectType, String errorMsg);

	void onReceive(JSONObject message);

	void onError(int errorMsg);

	void onUpdateAvailable(String url, String md5);

	void onReceiveAppSetting(JSONObject setting);
}
