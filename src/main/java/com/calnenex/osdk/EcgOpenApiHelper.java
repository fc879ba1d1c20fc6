package com.calnenex.osdk;

import android.content.Context;

import com.dallatec.usb.UsbHelper;
import com.calnenex.http.escape.EscapeHelper;
import com.calnenex.osdk.EcgOpenApiCallback.LoginCallback;
import com.calnenex.osdk.EcgOpenApiCallback.OsdkCallback;
import com.calnenex.osdk.EcgOpenApiCallback.RecordCallback;
import com.calnenex.osdk.EcgOpenApiCallback.RegisterCallback;

import java.io.IOException;

import test.com.TestCallEcgActivity;
import test.com.filter.FilterMode;

/**
 * Public facade over the shared EcgManager; every call delegates to that single engine, so state
 * seen here is the engine's state.
 */
public class EcgOpenApiHelper {
	
	//------------------------------------------常量定义
	public final static String ver = "20160126";
	public final static String doc = "1.2";
	private static EcgOpenApiHelper instance;

	//---------------------------------------需要的权限
	public final static String PERMISSION_ACCESS_NETWORK_STATE="android.permission.ACCESS_NETWORK_STATE";
	public final static String PERMISSION_ACCESS_WIFI_STATE="android.permission.ACCESS_WIFI_STATE";
	public final static String PERMISSION_INTERNET="android.permission.INTERNET";
	public final static String PERMISSION_MOUNT_UNMOUT_FILESYSTEMS="android.permission.MOUNT_UNMOUT_FILESYSTEMS";
	public final static String PERMISSION_READ_PHONE_STATE="android.permission.READ_PHONE_STATE";
	public final static String PERMISSION_WRITE_EXTERNAL_STORAGE="android.permission.WRITE_EXTERNAL_STORAGE";
	
	//---------------------------------------需要的外设功能
	public final static String FEATURE_USB_HOST="android.hardware.usb.host";
	
	
	/**
	 * Lazy singleton without locking; two threads calling this first at the same time can each
	 * build an instance.
	 */
	public static EcgOpenApiHelper getInstance(){
		if(instance==null){
			instance = new EcgOpenApiHelper();
		}
		return instance;
	}

	/**
	 * Reuses an existing EcgManager.instance, so the helper and any other user of that field share
	 * one engine.
	 */
	private EcgOpenApiHelper(){
		if(EcgManager.instance==null){
			EcgManager.instance = new EcgManager();
		}
		this.engine = EcgManager.instance;
	}
	
	/**
	 * 获取当前SDK版本
	 * @param 无
	 * @return 版本信息
	 */
	public static String getOsdkVer(){
		// Version string plus document version, e.g. "20160126(1.2)".
		return ver+"("+doc+")";
	}
	
	/**以下是常量定义**********************************************************/
	public static enum RECORD_MODE{RECORD_MODE_30, RECORD_MODE_60};
	
	
	//------------------------------------------业务管理器实例
	private EcgManager engine;

	
	/**
	 * 检测是否有网络
	 * @param 无
	 * @return true:有网络; false:无网络
	 */
	public boolean isNetConnect(){
		return engine.isNetworkAvailable();
	}
	
	/**
	 * 检测是否支持USB_HOST
	 * @param 无
	 * @return true:支持; false:不支持
	 */
	public boolean hasSystemFeature_USB_HOST(){
		// Reads the context set by initOsdk; calling this before init dereferences an unset
		// context.
		return engine.context.getPackageManager().hasSystemFeature(FEATURE_USB_HOST);
	}

	
	/**
	 * 检测设备是否可用,USB是否已连接
	 * @param 无
	 * @return true:已连接; false:未连接
	 */
	public boolean isDeviceReady(){
		// Reflects engine state only; it turns true once the engine has started the device.
		return engine.deviceReady.get();
	}
	
	/**
	 * 获取当前设备采样率
	 * @param 无
	 * @return 采样率
	 */
	public int getEcgSample(){
		return engine.sampleRate;
	}

	/**
	 * 初始化SDK
	 * @param context 
	 * @param thirdPartyId 申请的三方ID
	 * @param appId 申请的ID
	 * @param appSecret 对应的secret
	 * @param userOrgName 用户孵化器名称
	 * @param sdkCallback 初始化结果监听
	 */
	public void initOsdk(Context context,String thirdPartyId,String appId,String appSecret,
			String userOrgName,OsdkCallback sdkCallback) throws Exception {
		
		if(context==null){
			throw new Exception("context==null");
		}
		if(sdkCallback==null){
			throw new Exception("sdkCallback==null");
		}
		if(EscapeHelper.isEmpty(thirdPartyId)){
			throw new Exception("thirdPartyId==null");
		}
		if(EscapeHelper.isEmpty(appId)){
			throw new Exception("appId==null");
		}
		if(EscapeHelper.isEmpty(userOrgName)){
			throw new Exception("userOrgName==null");
		}

		// Validation must finish before this call so the engine is never initialised with missing
		// ids.
		engine.init(context, thirdPartyId, appId,appSecret,userOrgName, sdkCallback);
	}
	
	/**
	 * 获取设备SN号
	 * @param 无
	 * @return 设备SN号
	 */
	public String getDeviceSN() {
		// Stays null while the device is not ready, so callers must handle a null serial number.
		String sn = null;
		if (engine.deviceReady.get())
			sn = engine.ecgDevice.getName();
		return sn;
	}

	/**
	 * 获取SDK对应的库版本号
	 * @param 无
	 * @return
	 */
	public static String getLibsVersion() {
		// Builds a multi-line report, one header line followed by one version line per bundled
		// library.
		StringBuffer sb = new StringBuffer();
		sb.append("----OpenSDK-----");
		sb.append("\n");
		sb.append(getOsdkVer());
		sb.append("\n");
		
		sb.append("----ecg-browser-----");
		sb.append("\n");
		sb.append("20151202(1.1)");
		sb.append("\n");
		
		sb.append("----ecg-analyze-----");
		sb.append("\n");
		sb.append(TestCallEcgActivity.ECG_getVersion());
		sb.append("\n");
		
		sb.append("-----file-----");
		sb.append("\n");
		sb.append("20150311T1101(1.0.3)");
		sb.append("\n");
		
		sb.append("-----usb-----");
		sb.append("\n");
		sb.append("20150811T1116(2.0)");
		sb.append("\n");
		
		// Native driver version read from UsbHelper at call time.
		sb.append("d2xx:("+UsbHelper.jniversion+")");
		sb.append("\n");
		
		sb.append("-----protocol-----");
		sb.append("\n");
		sb.append("20160115(1.6.2)");


		return sb.toString();
	}
	
	/**
	 * 获取APP的上下文
	 * @param 无
	 * @return
	 */
	public Context getAppContext(){
		return this.engine.context;
	}

	/**
	 * 手动关闭
	 * @param 无
	 * @return
	 */
	public void close() throws IOException {
		// Stops the engine's work but leaves SDK resources in place; finishSdk releases them.
		engine.ecgEngine.stopAll();
	}
	
	/**
	 * 释放SDK相关资源
	 * @param 
	 * @return
	 */
	public synchronized void finishSdk() throws IOException{
		engine.release();
	}
	
	/**
	 * USB设备已插好
	 * @param 无
	 * @return
	 */
	public void notifyUSBDeviceAttach(){
			// Call after the USB device is plugged in so the engine can start talking to it.
			engine.startDevice();
	}
	
	
	/**
	 * 是否已打开50HZ滤波
	 * @param 无
	 * @return
	 */
	public boolean get50hzFilterIsOpen(){
		// Reports true only for the _50HZ mode; any other filter mode reads as off.
		FilterMode settings = engine.sessionManager.getSettings();
		if(settings==FilterMode._50HZ){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 打开、关闭50HZ滤波
	 * @param 无
	 * @return
	 */
	public void set50hzFilter(boolean open){
		// Turning the filter off selects NO, not the previous mode.
		if(open){
			engine.setFilterMode(FilterMode._50HZ);
		}else{
			engine.setFilterMode(FilterMode.NO);
		}
	}
	
	/**
	 * 是否已登录
	 * @param 
	 * @return true: 已登录; false:未登录
	 */
	public boolean hasLogin(){
		return engine.loggedIn.get();
	}

	/**
	 * 用户登录
	 * @param openId
	 * @param callback
	 * @return
	 */
	public void login(String openId,LoginCallback callback) {
		engine.tryLogin(openId, callback);
	}
	/**
	 * 开始录制
	 * @param 
	 * @return
	 */
	public void startRecord(RECORD_MODE mode,RecordCallback callback){
		// Delegates to the engine, which checks its state and starts the recording off this thread.
		engine.tryStartRecord(mode, callback);
	}
	/**
	 * 结束录制
	 * @param 
	 * @return
	 */
	public synchronized void stopRecord() throws IOException{
		// Synchronized on the helper, so it cannot overlap finishSdk.
		engine.stopCollect();
	}
	/**
	 * 注册用户
	 * @param 
	 * @return
	 */
	public void registerUser(UserInfo userInfo,RegisterCallback callback){
		engine.tryRegister(userInfo, callback);
	}
	/**
	 * 是否在采集中
	 * @param 无
	 * @return true: 采集中; false: 未采集
	 */
	public boolean isRunningRecord(){
		return engine.recording.get();
	}
}
