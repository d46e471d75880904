package com.telneria.zhuzhuxia;

import android.content.Context;

import com.unicom.push.shell.WotuiBaseReceiver;

import org.json.JSONObject;

/**
 * Push receiver whose two callbacks do nothing, apart from printing an empty line on a custom
 * behavior.
 */
public class WoTui extends WotuiBaseReceiver{

	@Override
	public void onCustomBehavior(Context context, long messageId, JSONObject jsonObject) {
		System.out.println("");		
	}

	@Override
	public void onMessage(Context arg0, long arg1, byte[] arg2) {
		
		
	}

}
