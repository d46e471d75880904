/*
 * Hosts the Unity player as the full-screen view, and exposes getUID, UpNet and billing methods to
 * its callers. onCreate reads channel and version data, starts push, builds the payment helpers
 * and arms a readiness signal ten seconds later. That signal and getUID meet in a one-time
 * handshake that sends device id, version and channel to a Unity object. Lifecycle, focus,
 * configuration and input events are forwarded to the player.
 */
package com.telneria.zhuzhuxia;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.fhdata.sdk.SDK_Mars;
import com.fhdata.sdk.SDK_UnPay;
import com.fhdata.sdk.SDMK_NOSDK;
import com.mt.util.MtPay;
import com.tendcloud.tenddata.TalkingDataGA;
import com.unicom.push.shell.UnicomPush;
import com.unity.net.HttpResult;
import com.unity.util.LogUtil;
import com.unity.util.UnPay;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity
{
	/**
	 * Set to the running instance in onCreate, so static code can reach it; it holds the last
	 * instance created.
	 */
	public static UnityPlayerActivity unityPlayerActivity;
	
	    protected UnityPlayer mUnityPlayer;
	    /**
	     * Name the Unity object and method that receive the handshake. runtimeScript stays null
	     * until getUID sets it, and only getUID enables a send.
	     */
	    public static  String objName = "SdkControl",runtimeScript;
	    /**
	     * Channel and game ids from manifest meta-data, as decimal strings; they stay empty if the
	     * meta-data can't be read.
	     */
	    public static String cid="",gid="";
	    
	    private SDMK_NOSDK sms_nosdk;
	    private SDK_Mars sdk_mars;
		private SDK_UnPay  sdk_UnPay;
	    
	    @Override
	    protected void onCreate(Bundle savedInstanceState)
	    {
	    	// Must run before setContentView, because window features can't be requested once
	    	// content is added.
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	        super.onCreate(savedInstanceState);
	        unityPlayerActivity=this;
	        Context context = getApplicationContext();

	    	UnicomPush.startPushService(context);    // 初始化推送 
	        // Fills cid, gid, ver and tdID before anything can send the handshake message that
	        // carries them.
	        AndroidInfo();
	        
	        getWindow().setFormat(PixelFormat.RGBX_8888);	        
	        mUnityPlayer = new UnityPlayer(this);
	        setContentView(mUnityPlayer);
	        // Focus goes to the player view so that key events reach it.
	        mUnityPlayer.requestFocus();
	        
	        sms_nosdk =new SDMK_NOSDK(this);
	        sdk_mars = new SDK_Mars(this);
	        sdk_UnPay = new SDK_UnPay();
	        
	        try {
	        	  // Waits ten seconds on a background thread, then marks the SDK side ready; an
	        	  // interrupt only cuts the wait short. doHandler runs on this thread, not the
	        	  // main one.
	        	  new Thread(new Runnable() {
	        	   @Override
	        	   public void run() {
	        	    try {
	        	     Thread.sleep(10000);
	        	    } catch (InterruptedException e) {
	        	     e.printStackTrace();
	        	    }
	        	    doHandler();
	        	   }
	        	  }).start();
	        	 } catch (Exception e) {
	        	  e.printStackTrace();
	        	 }
	        
	    }
	    
	    public 	void InitSDK(){
	    
	    }
	    
		/**
		 * Bundle.getInt returns 0 for a missing key, so an absent cid yields "0". ver is set only
		 * when the meta-data bundle exists, and any failure is printed and leaves earlier values
		 * unchanged. tdID is fetched afterwards in every case.
		 */
		private void AndroidInfo() {
			 
			try {
				  PackageManager manager = this.getPackageManager();  
				  ApplicationInfo applicationinfo = manager.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);  
				  PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);  
				  if(applicationinfo!=null) {
				   Bundle bundle = applicationinfo.metaData;  			 
				   if(bundle!=null) {
				    cid = String.valueOf(bundle.getInt("cid"));
				    gid = String.valueOf(bundle.getInt("gid"));
				    ver = info.versionName;
				    System.out.println("cid=="+cid+" ver="+ver);
				   }
				  } 
				 } catch (Exception e) {
				  e.printStackTrace();
				 }
		 
			tdID=TalkingDataGA.getDeviceId(this);
		 
			}
   
		
		/**
		 * isMySdkOK is set by doHandler and isFirstReady by getUID; isFirstSend lets the handshake
		 * go out once, from whichever side arrives second.
		 */
		public boolean isMySdkOK = false,isFirstReady = false,isFirstSend = false;
		/*执行*/
		public Handler mHandler = new Handler() {
			  public void handleMessage(Message msg) {
				  doHandler();
			  };
			 };
			 
		private String ver	= "";
		String tdID = "";
		/**
		 * Synchronized with getUID on this instance, so the check and set of isFirstSend can't
		 * interleave. If getUID came first this call sends; otherwise getUID will.
		 */
		private synchronized void doHandler(){
		System.out.println("handleMessage11111111111111");
		
		isMySdkOK = true;
		if(isFirstReady&&!isFirstSend)
		{
		isFirstSend = true;
		 
		// Fields are joined with '~': tdID "abc", ver "1.0" and cid "5" give "abc~1.0~5~guid11~0".
		UnityPlayer.UnitySendMessage(objName, runtimeScript, tdID+"~"+ver+"~"+cid+"~guid11~0");
		}
		
		
		System.out.println("handleMessage11111111111111");
		}
     
		
		/**
		 * 上网操作类
		 * @param callBack
		 * @param runTimeScript
		 * @param position 需求操作
		 * @param sdata  提交报文	
		 */
		public void UpNet(final String callBack,final String runTimeScript, int position,final String sdata){			 
			System.out.println("UpNet====>"+callBack+"~"+runTimeScript+"~"+position+"~"+sdata+"~");
			// The position, 0 to 7, is passed to UnPay.getInfo as the request type; only 1, 4 and
			// 7 send sdata, and the rest send an empty body. Each reply goes unchanged to
			// callBack's runTimeScript method. Any other position does nothing, and no callback
			// fires.
			switch (position) {
			case 0:		//获取公告
				UnPay.getInfo(getApplicationContext(), "203.0.113.10:8088", 0, "", new HttpResult() {					
					@Override
					public void doData(String arg0) {
						LogUtil.i("获取公告" + arg0);
						UnityPlayer.UnitySendMessage(callBack, runTimeScript, arg0);
					}
				},false);	
				break;
			case 1:	 // 获取邮件
				UnPay.getInfo(getApplicationContext(), "203.0.113.10:8088", 1,sdata, new HttpResult() {					
					@Override
					public void doData(String arg0) {
						LogUtil.i("获取邮件" + arg0);
						UnityPlayer.UnitySendMessage(callBack, runTimeScript, arg0);
					}
				},false);
				break;
			case 2:  //获取开关
		UnPay.getInfo(getApplicationContext(), "203.0.113.10:8088", 2,"", new HttpResult() {					
					@Override
					public void doData(String arg0) {
						LogUtil.i("获取开关" + arg0);
						UnityPlayer.UnitySendMessage(callBack, runTimeScript, arg0);
					}
				},false);
				break;
			case 3:  //取系统时间
				UnPay.getInfo(getApplicationContext(), "203.0.113.10:8088", 3,"", new HttpResult() {					
					@Override
					public void doData(String arg0) {
						LogUtil.i("取系统时间" + arg0);
						UnityPlayer.UnitySendMessage(callBack, runTimeScript, arg0);
					}
				},false);
				break;
			case 4:  //兑换礼包
		UnPay.getInfo(getApplicationContext(), "203.0.113.10:8088", 4,sdata, new HttpResult() {					
					@Override
					public void doData(String arg0) {
						LogUtil.i("兑换礼包" + arg0);
						UnityPlayer.UnitySendMessage(callBack, runTimeScript, arg0);
					}
				},false);
				break;
			case 5://抽奖信息
				UnPay.getInfo(getApplicationContext(), "203.0.113.10:8088", 5,"", new HttpResult() {					
					@Override
					public void doData(String arg0) {
						LogUtil.i("抽奖信息" + arg0);
						UnityPlayer.UnitySendMessage(callBack, runTimeScript, arg0);
					}
				},false);
				break;				
			case 6: //点击抽奖
				UnPay.getInfo(getApplicationContext(), "203.0.113.10:8088", 6,"", new HttpResult() {					
					@Override
					public void doData(String arg0) {
						LogUtil.i("点击抽奖" + arg0);
						UnityPlayer.UnitySendMessage(callBack, runTimeScript, arg0);
					}
				},false);
				break;				
			case 7: //号码上传
				UnPay.getInfo(getApplicationContext(), "203.0.113.10:8088", 7,sdata, new HttpResult() {					
					@Override
					public void doData(String arg0) {
						LogUtil.i("号码上传" + arg0);
						UnityPlayer.UnitySendMessage(callBack, runTimeScript, arg0);
					}
				},false);
				break;				
			default:
				break;
			}
			
		}
		
		
		/**
		 * Records the receiver, then sends at once if doHandler has already run; otherwise the
		 * delayed doHandler sends. The assignments write static fields, so they apply to every
		 * instance.
		 */
		public synchronized void getUID(String objName,String runtimeScript){
			System.out.println("11111111111111111111111111111111111111111111111");
			
			this.objName = objName;
			this.runtimeScript = runtimeScript;
			
			isFirstReady = true;
			
			if(isMySdkOK&&!isFirstSend)
				{
				isFirstSend = true;
			 
				UnityPlayer.UnitySendMessage(objName, runtimeScript, tdID+"~"+ver+"~"+cid+"~guid11~0");
				        
				}
			System.out.println("22222222222222222222222222222222222222222222222");
		}
		
		
//YD	
		public void doBillingPublicSDK(int id_number,String guid){
			// Takes the same Mars path as doBilling_YD.
			System.out.println("pay;"+id_number+"  "+guid);
			sdk_mars.doBilling_Mars(id_number,guid);
		}	
		
		
	
	
//ydyf
	public void doBilling_YD(int id_number,String guid){			
			sdk_mars.doBilling_Mars(id_number,guid);
		}
	
	
//dx
		public void doBilling_DX(int id_number,String guid){			
			// Shares doBilling_unPay with doBilling_YF; only doBilling_LT uses the separate LT
			// call.
			sdk_UnPay.doBilling_unPay(id_number,guid);
		}
	
		
//lt
		public void doBilling_LT(int id_number,String guid){			
			sdk_UnPay.doBilling_LT(id_number,guid);
		}
	
//yf
		public void doBilling_YF(int id_number,String guid){			
			sdk_UnPay.doBilling_unPay(id_number,guid);
		}

	    public void exit(){	   
			// Operator "cmcc" exits through the Mars helper; any other operator ends the process
			// at once, with no further lifecycle callbacks.
			if(MtPay.getOperator(this).equals("cmcc")){
				sdk_mars.exit();
			}else{
				System.exit(0);
			}
	    }
	    
	    
	    @Override protected void onDestroy ()
	    {
	    	// The player shuts down before the activity itself is destroyed.
	    	mUnityPlayer.quit();
	        super.onDestroy();
	    }

	    // onPause()必须调用上面mUnityPlayer.pause()方法
	    @Override protected void onPause()
	    {
	    	mUnityPlayer.pause();
	        super.onPause();
	        // TalkingDataGA session tracking pairs with the call in onResume.
	        TalkingDataGA.onPause(this);
	    }

	    // onResume()必须调用上面mUnityPlayer.resume()方法
	    @Override protected void onResume()
	    {
	    	mUnityPlayer.resume();
	        super.onResume();
	        TalkingDataGA.onResume(this);
	    }	    
	    
	    @Override public void onConfigurationChanged(Configuration newConfig)
	    {
	        super.onConfigurationChanged(newConfig);
	        // Forwarded so that the player sees orientation and size changes.
	        mUnityPlayer.configurationChanged(newConfig);
	    }
	    @Override public void onWindowFocusChanged(boolean hasFocus)
	    {
	        super.onWindowFocusChanged(hasFocus);
	        mUnityPlayer.windowFocusChanged(hasFocus);
	    }
	    
	    @Override public boolean dispatchKeyEvent(KeyEvent event)
	    {
	        // ACTION_MULTIPLE events go straight to the player. Others take normal dispatch, which
	        // reaches the onKeyDown and onKeyUp overrides.
	        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
	            return mUnityPlayer.injectEvent(event);
	        return super.dispatchKeyEvent(event);
	    }

	    /**
	     * Input goes to the player, and its return value tells whether the event was consumed.
	     */
	    @Override public boolean onKeyUp(int keyCode, KeyEvent event)         { return mUnityPlayer.injectEvent(event); }
	    @Override public boolean onKeyDown(int keyCode, KeyEvent event)       { return mUnityPlayer.injectEvent(event); }
	    @Override public boolean onTouchEvent(MotionEvent event)              { return mUnityPlayer.injectEvent(event); }
	    /*API12*/ public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer.injectEvent(event); }
	    
	    
	}
