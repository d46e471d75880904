/*
 * Routes calls from the push shell into a separately loaded core library by reflection: each
 * public method resolves a class by name through getClass, looks up one method or constructor,
 * invokes it and returns the result. getClass uses the app's own class loader in test mode and
 * otherwise a single shared DexClassLoader, built lazily under the class lock and kept until
 * releaseClassLoader clears it. Objects from the core library, such as the UUMsgClient or
 * AppStorage instances, come back as Object and must be passed back into the matching instance
 * wrappers. Every wrapper catches all exceptions, prints the stack trace and returns a fixed
 * default instead.
 */
package com.unicom.push.shell;

import android.annotation.SuppressLint;
import android.content.Context;

import com.unicom.push.shell.utils.FileOperator;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShellReflect {
	/**
	 * Shared loader for the core dex; null means it is not built yet or was released, and the next
	 * non-test getClass call rebuilds it.
	 */
	private static DexClassLoader classLoader = null;
	/**
	 * When true, getClass skips the dex and resolves names through the app's own class loader, so
	 * the core classes must then be on the app's classpath.
	 */
	private static boolean isTest = false;
	
	/**
	 * Read on every getClass call, so a change takes effect on the next lookup; an already built
	 * dex loader is kept either way.
	 */
	public static void setTestMode(boolean on) {
		isTest = on;
	}
	
	@SuppressLint("NewApi")
	private static Class<?> getClass(Context context, String classname) throws ClassNotFoundException {
		Class<?> clazz;
		if(isTest) {
			clazz = context.getClassLoader().loadClass(classname);
		} else {
			DexClassLoader loader = getClassLoader(context);
			clazz = loader.loadClass(classname);
		}
		return clazz;
	}
	
	/**
	 * Each attempt assigns classLoader before calling getSDKVersion, which goes back through
	 * getClass into this method; the re-entrant class lock and the now non-null field let that
	 * nested call return the new loader at once. A version of 0, which getSDKVersion also returns
	 * on any failure, triggers resetCoreLib, which nulls the field so the loop tries again with
	 * the rolled-back lib. After five failed attempts the method returns null.
	 */
	private synchronized static DexClassLoader getClassLoader(Context context) {
		if(classLoader == null) {
			String cachePath = CoreLibHelper.getCacheFolder(context);
    		CoreLibHelper.check(context);
    		
    		//加载存在问题时最多尝试5次，每次失败都回滚core_lib并清除缓存
    		for(int i =0; i < 5; i++)	{
    			// Non-null only when the previous attempt's version check passed; a failed attempt
    			// leaves it null through resetCoreLib.
    			if(classLoader!=null) 
    				break;
				String dexPath = CoreLibHelper.getCoreLib(context);
				CoreLibHelper.checkCoreLib(dexPath, cachePath);
				// The parent is the system loader's parent rather than the app loader, so core-lib
				// classes do not resolve through the app's classes, and objects from them are
				// handled here only as Object.
				classLoader = new DexClassLoader(dexPath, cachePath, null, ClassLoader.getSystemClassLoader().getParent());
				// Acts as the load probe: loads DataFactory through the new loader and calls its
				// getSDKVersion; any load or invoke failure also yields 0.
				int ver = ShellReflect.getSDKVersion(context);
				if(ver == 0){
					ShellReflect.resetCoreLib(context, cachePath);
				}
	        }
		}
		return classLoader;
	}
	
	/**
	 * Only clears the reference; the next getClass call outside test mode rebuilds the loader,
	 * rerunning check, checkCoreLib and the retries.
	 */
	public static void releaseClassLoader() {
		classLoader = null;
	}
	
	/**
	 * Calls the static UUMsgClient.getInstance(Context, Object); the returned object is the
	 * instance that startUUMsgClient, stopUUMsgClient and openMSGLog expect. On failure it returns
	 * null, and those wrappers then fail inside invoke and only print the trace.
	 */
	public static Object getUUMsgClient(Context context, Object callback) {
		Object client = null;
		try {
			Class<?> clazz = getClass(context, "com.unicom.android.msg.protocol.UUMsgClient");
			Method method = clazz.getMethod("getInstance", Context.class, Object.class);
			client = method.invoke(null, context, callback);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return client;
	}
	/**
	 * 启动服务
	 */
	public static void startUUMsgClient(Context context, Object instance) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.android.msg.protocol.UUMsgClient");
			Method method = clazz.getMethod("start");
			method.invoke(instance);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void stopUUMsgClient(Context context, Object instance) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.android.msg.protocol.UUMsgClient");
			Method method = clazz.getMethod("stop");
			method.invoke(instance);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The flag is boxed by invoke and unboxed into the core method's boolean parameter.
	 */
	public static void openMSGLog(Context context, Object instance, boolean on) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.android.msg.protocol.UUMsgClient");
			Method method = clazz.getMethod("openMSGLog", boolean.class);
			method.invoke(instance, on);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The method is looked up on AppStorage, so instance must be the object from getAppStorage,
	 * not the UUMsgClient; returns false on any failure.
	 */
	public static boolean hasGotVersionPriority(Context context, Object instance) {
		boolean flag = false;
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.AppStorage");
			Method method = clazz.getMethod("hasGotVersionPriority");
			// A null result fails unboxing here, which leaves flag false.
			flag = (Boolean) method.invoke(instance);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * Static DataFactory call; returns null on failure.
	 */
	public static JSONObject getAllSyncData(Context context) {
		JSONObject json = null;
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.DataFactory");
			Method method = clazz.getMethod("getAllSyncData", Context.class);
			json = (JSONObject) method.invoke(null, context);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public static void setAllSyncData(Context context, JSONObject json) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.DataFactory");
			Method method = clazz.getMethod("setAllSyncData", Context.class, JSONObject.class);
			method.invoke(null, context, json);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void addMessage(Context context, JSONObject json) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.MessageStorage");
			Method method = clazz.getMethod("addMessage", Context.class, JSONObject.class);
			method.invoke(null, context, json);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void displayMessage(Context context, JSONObject json, Object um) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.MessageStorage");
			Method method = clazz.getMethod("displayMessage", Context.class, JSONObject.class, Object.class);
			method.invoke(null, context, json, um);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
    public static void saveDisplayMessage(Context context, JSONObject json) {
    	try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.MessageStorage");
			Method method = clazz.getMethod("saveDisplayMessage", Context.class, JSONObject.class);
			method.invoke(null, context, json);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
    }
    
    public static JSONArray getDisplayRecord(Context context) {
    	JSONArray json = null;
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.MessageStorage");
			Method method = clazz.getMethod("getDisplayRecord", Context.class);
			json = (JSONArray) method.invoke(null, context);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return json;
    }
    
    public static JSONArray getNotShownMessage(Context context) {
    	JSONArray json = null;
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.MessageStorage");
			Method method = clazz.getMethod("getNotShownMessage", Context.class);
			json = (JSONArray) method.invoke(null, context);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return json;
    }
    	
    /**
     * Returns "" on failure, though a null from the core method itself passes through the cast
     * unchanged.
     */
    public static String getCurrentAppKey(Context context) {
    	String appkey = "";
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.DataFactory");
			Method method = clazz.getMethod("getCurrentAppKey", Context.class);
			appkey = (String) method.invoke(null, context);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return appkey;
    }
    
    public static String getChannelId(Context context) {
    	String channelid = "";
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.DataFactory");
			Method method = clazz.getMethod("getChannelId", Context.class);
			channelid = (String) method.invoke(null, context);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return channelid;
    }
    
    public static void convert(Context context, JSONObject json, Object instance) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.MessageStorage");
			Method method = clazz.getMethod("convert", Context.class, JSONObject.class, Object.class);
			method.invoke(null, context, json, instance);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
    }
    
    public static void updateAppSetting(Context context, JSONObject settings) {
    	try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.AppSetting");
			Method method = clazz.getMethod("updateAppSetting", Context.class, JSONObject.class);
			method.invoke(null, context, settings);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Defaults to true, so a failed lookup reports the message as already displayed.
     */
    public static boolean isDisplayedMessage(Context context, JSONObject messageObj) {
    	boolean isDisplay = true;
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.MessageStorage");
			Method method = clazz.getMethod("isDisplayedMessage", Context.class, JSONObject.class);
			isDisplay = (Boolean) method.invoke(null, context, messageObj);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return isDisplay;
    }
    
    public static boolean isReceivedMessage(Context context, JSONObject messageObj) {
    	// Same default as isDisplayedMessage: on failure the message counts as already received.
    	boolean isReceived = true;
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.MessageStorage");
			Method method = clazz.getMethod("isReceivedMessage", Context.class, JSONObject.class);
			isReceived = (Boolean) method.invoke(null, context, messageObj);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return isReceived;
    }
    
	public static void setChannelId(Context context, String channelid) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.DataFactory");
			Method method = clazz.getMethod("setChannelId", Context.class, String.class);
			method.invoke(null, context, channelid);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void addExtInfo(Context context, String key, String value) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.DataFactory");
			Method method = clazz.getMethod("addExtInfo", Context.class, String.class, String.class);
			method.invoke(null, context, key, value);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void removeExtInfo(Context context, String key) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.DataFactory");
			Method method = clazz.getMethod("removeExtInfo", Context.class, String.class);
			method.invoke(null, context, key);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Static AppTimeUsage.update; readAppTimeFile and writeAppTimeFile below resolve the same
	 * class.
	 */
	public static void updateAppTimeInfo(Context context) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.device.extinfo.application.AppTimeUsage");
			Method method = clazz.getMethod("update", Context.class);
			method.invoke(null, context);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void readAppTimeFile(Context context) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.device.extinfo.application.AppTimeUsage");
			Method method = clazz.getMethod("readFileData", Context.class);
			method.invoke(null, context);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Context serves only to resolve the class; writeFile is static and takes no arguments.
	 */
	public static void writeAppTimeFile(Context context) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.device.extinfo.application.AppTimeUsage");
			Method method = clazz.getMethod("writeFile");
			method.invoke(null);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void clearExtInfo(Context context) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.DataFactory");
			Method method = clazz.getMethod("clearExtInfo", Context.class);
			method.invoke(null, context);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
    }
	
    /**
     * Returns "" on failure, like getCurrentAppKey and getChannelId.
     */
    public static String getUserId(Context context) {
    	String uid = "";
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.DataFactory");
			Method method = clazz.getMethod("getUserId", Context.class);
			uid = (String) method.invoke(null, context);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return uid;
    }
    
	public static JSONObject getCurrentAppInfo(Context context, boolean isServiceRunning) {
		JSONObject json = null;
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.AppStorage");
			Method method = clazz.getMethod("getCurrentAppInfo", Context.class, boolean.class);
			json = (JSONObject) method.invoke(null, context, isServiceRunning);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Builds a new AppStorage through its Context constructor on each call; resetAppStorage,
	 * addAppInfo, hasGotPriority, isUpdated, needSyncCoreLib, isBasedOnSelf and applyAppInfos
	 * invoke on that instance. Returns null on failure.
	 */
	public static Object getAppStorage(Context context) {
		Object instance = null;
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.AppStorage");
			Constructor<?> con =  clazz.getDeclaredConstructor(Context.class);
			instance = con.newInstance(context);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return instance;
	}
	
	public static void resetAppStorage(Context context, Object instance) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.AppStorage");
			Method method = clazz.getMethod("resetAppStorage", Context.class);
			method.invoke(instance, context);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void addAppInfo(Context context, Object instance, JSONObject json) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.AppStorage");
			Method method = clazz.getMethod("addAppInfo", Context.class, JSONObject.class);
			method.invoke(instance, context, json);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean hasGotPriority(Context context, Object instance) {
		boolean flag = false;
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.AppStorage");
			Method method = clazz.getMethod("hasGotPriority");
			flag = (Boolean) method.invoke(instance);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	public static boolean isUpdated(Context context, Object instance) {
		boolean flag = false;
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.AppStorage");
			Method method = clazz.getMethod("isUpdated");
			flag = (Boolean) method.invoke(instance);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * Returns false on any failure, including a null result that fails unboxing.
	 */
	public static boolean needSyncCoreLib(Context context, Object instance) {
		boolean flag = false;
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.AppStorage");
			Method method = clazz.getMethod("needSyncCoreLib");
			flag = (Boolean) method.invoke(instance);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	public static boolean isBasedOnSelf(Context context, Object instance) {
		boolean flag = false;
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.AppStorage");
			Method method = clazz.getMethod("isBasedOnSelf");
			flag = (Boolean) method.invoke(instance);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * The core method invoked is named applyAppInfo, singular.
	 */
	public static void applyAppInfos(Context context, Object instance) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.AppStorage");
			Method method = clazz.getMethod("applyAppInfo");
			method.invoke(instance);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 on failure; getClassLoader reads 0 as a broken core lib and resets it, so this
	 * call doubles as the load check.
	 */
	public static int getSDKVersion(Context context) {
		int ver = 0;
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.DataFactory");
			Method method = clazz.getMethod("getSDKVersion");
			ver = (Integer)method.invoke(null);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return ver;
	}
	
	/**
	 * Returns null on failure, unlike the getters that default to "".
	 */
	public static String getDefaultUpdateURL(Context context) {
		String url = null;
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.DataFactory");
			Method method = clazz.getMethod("getDefaultUpdateURL", Context.class);
			url = (String)method.invoke(null, context);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return url;
	}
	
	public static void clearRecordTogether(Context context) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.MessageStorage");
			Method method = clazz.getMethod("clearRecordTogether", Context.class);
			method.invoke(null, context);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Static UnicomTrafficStats.updateData call.
	 */
	public static void updateTrafficData(Context context) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.device.extinfo.application.UnicomTrafficStats");
			Method method = clazz.getMethod("updateData", Context.class);
			method.invoke(null, context);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void addExpiredTogether(Context context, String jsonStr) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.storage.MessageStorage");
			Method method = clazz.getMethod("addExpiredTogether", Context.class, String.class);
			method.invoke(null, context, jsonStr);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Static NotificationIntent call with the message JSON; openActivity, openApp, openUrl,
	 * showNotificaion and awakeProcess resolve the same class.
	 */
	public static void downLoad(Context context, JSONObject jsonObject) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.notification.NotificationIntent");
			Method method = clazz.getMethod("downLoad", Context.class, JSONObject.class);
			method.invoke(null, context, jsonObject);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void openActivity(Context context, JSONObject jsonObject) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.notification.NotificationIntent");
			Method method = clazz.getMethod("openActivity", Context.class, JSONObject.class);
			method.invoke(null, context, jsonObject);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void openApp(Context context, JSONObject jsonObject) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.notification.NotificationIntent");
			Method method = clazz.getMethod("openApp", Context.class, JSONObject.class);
			method.invoke(null, context, jsonObject);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void openUrl(Context context, JSONObject jsonObject) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.notification.NotificationIntent");
			Method method = clazz.getMethod("openUrl", Context.class, JSONObject.class);
			method.invoke(null, context, jsonObject);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void showNotificaion(Context context, JSONObject jsonObject) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.notification.NotificationIntent");
			Method method = clazz.getMethod("showNotificaion", Context.class, JSONObject.class);
			method.invoke(null, context, jsonObject);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the wrappers above, this resolves NotificationHelper.
	 */
	public static void recordClickEnvent(Context context, JSONObject jsonObject) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.notification.NotificationHelper");
			Method method = clazz.getMethod("recordClickEnvent", Context.class, JSONObject.class);
			method.invoke(null, context, jsonObject);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rolls the lib back first, then drops the loader so the next attempt does not reuse classes
	 * from the failed dex, then deletes the folder used as the optimized-output directory so the
	 * next DexClassLoader starts from an empty cache.
	 */
	private static void resetCoreLib(Context context, String cachePath) {
		CoreLibHelper.rollback(context);
		releaseClassLoader();
		FileOperator.remove(cachePath);
	}
	
	public static void awakeProcess(Context context) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.notification.NotificationIntent");
			Method method = clazz.getMethod("awakeProcess", Context.class);
			method.invoke(null, context);
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Static CrashHandlerHelper call; isOpen is passed as the boolean argument.
	 */
	public static void initCrashHandler(Context context, boolean isOpen){
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.core.handler.CrashHandlerHelper");
			Method method = clazz.getMethod("initCrashHandler", Context.class, boolean.class);
			method.invoke(null, context, isOpen);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
