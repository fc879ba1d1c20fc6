package com.calnenex.osdk;

/**
 * Status codes and callback interfaces for device, register, login and record events.
 */
public class EcgOpenApiCallback {
	//未插入设备
	public static final int DEVICE_NOT_READY_UNKNOWN_DEVICE = -1;
	//设备还未准备好
	public static final int DEVICE_NOT_READY_NOT_SUPPORT_DEVICE = -2;
	
	public interface OsdkCallback {
		/**
		 * USB设备插入
		 */
		void usbPlugIn();
		
		/**
		 * USB设备拔出
		 */
		void usbPlugOut();
		
		/**
		 * 与USB音频设备的连接断开时回调
		 */
		void usbSocketLost();
		
		/**
		 * 与USB音频设备连接时回调
		 */
		void usbSocketConnect();
		
		/**
		 * 设备准备完毕回调，可登录和测量
		 * @param sampleRate 心电采样率（Hz）
		 */
		void deviceReady(int sampleRate);
		
		/**
		 * 设备未准备好回调，此时不可登录和测量
		 */
		void deviceNotReady(int status);
	}
	
	public interface RegisterCallback {
		/**
		 * 注册成功
		 */
		void registerOk();
		
		/**
		 * 注册失败
		 */
		void registerFailed(REGISTER_FAIL_MSG errorCode);
	}
	
	public interface LoginCallback {
		/**
		 * 登录监测成功
		 */
		void loginOk();
		
		/**
		 * 登录失败
		 */
		void loginFailed(LOGIN_FAIL_MSG failMsg);
	}
	
	public interface RecordCallback {
		/**
		 * 记录失败
		 */
		void startFailed(RECORD_FAIL_MSG errorCode);
		
		/**
		 * 实时心率回调
		 */
		void heartRate(int heartRate);
		
		/**
		 * 实时ECG数据回调
		 */
		void ecg(int[] ecgData);
		
		/**
		 * 实时RR回调
		 */
		void RR(int rr);
		
		/**
		 * 记录开始
		 * @param json ecg记录文件信息
		 */
		void recordStart(String json);
		
		/**
		 * 记录中回调
		 * @param timeInSecond 单位秒
		 */
		void recordTime(int timeInSecond);
		
		/**
		 * 记录结束
		 */
		void recordEnd(String json);
		
		/**
		 * 分析结果回调
		 */
		void recordStatistics(String json, int heartRate, int normalRange, int error);
	}
	
	/**
	 * Values from SYS_0 onward are server-side results; SYS_0 means no error.
	 */
	public enum REGISTER_FAIL_MSG {
		REGISTER_FAIL_NO_RESPOND,			//服务器返回为空
		REGISTER_FAIL_USER_EXIST,			//账号已存在
		REGISTER_FAIL_NO_NET,				//网络不通
		REGISTER_FAIL_OSDK_INIT_ERROR,		//OSDK未初始化
		REGISTER_FAIL_USER_INFO_EMPTY,		//注册信息为空
		/**
		 * Sent when the registration info contains only spaces.
		 */
		REGISTER_FAIL_USER_INFO_ERROR,		//注册信息只含有空格
		SYS_0,								//无错误
		SYS_USER_EXIST_E,					//用户名已经存在
		SYS_THIRD_PARTY_ID_CHECKING,		//第三方id正在审核
		SYS_APP_ID_CHECKING,				//appid正在审核
		SYS_APP_PACKAGE_ID_NOT_EXIST,		//第三方应用appid不存在
		SYS_APP_ID_ERROR,					//第三方应用appid错误
		SYS_THIRD_PARTY_ID_NOT_EXIST,		//第三方id不存在
		SYS_LOW_VERSION,					//用户客户端版本过低
	}
	
	/**
	 * The SYS_ values here match those in REGISTER_FAIL_MSG.
	 */
	public enum LOGIN_FAIL_MSG {
		LOGIN_FAIL_NO_RESPOND,				//登录未响应
		LOGIN_FAIL_NO_USER,					//用户不存在
		LOGIN_FAIL_NO_NET,					//网络不通
		LOGIN_FAIL_NO_OPENID,				//登录无openid
		LOGIN_FAIL_OSDK_INIT_ERROR,			//OSDK未初始化
		SYS_0,								//无错误
		SYS_USER_EXIST_E,					//用户名已经存在
		SYS_THIRD_PARTY_ID_CHECKING,		//第三方id正在审核
		SYS_APP_ID_CHECKING,				//appid正在审核
		SYS_APP_PACKAGE_ID_NOT_EXIST,		//第三方应用appid不存在
		SYS_APP_ID_ERROR,					//第三方应用appid错误
		SYS_THIRD_PARTY_ID_NOT_EXIST,		//第三方id不存在
		SYS_LOW_VERSION,					//用户客户端版本过低
	}
	
	public enum RECORD_FAIL_MSG {
		RECORD_FAIL_DEVICE_NO_RESPOND,		//设备无响应
		RECORD_FAIL_DEVICE_NOT_READY,		//设备未准备
		RECORD_FAIL_OSDK_INIT_ERROR,		//OSDK未初始化
		/**
		 * Only one recording may run at a time.
		 */
		RECORD_FAIL_A_RECORD_RUNNING,		//记录已开始，不能重复开始记录
		RECORD_FAIL_NOT_LOGIN,				//还未登录
		RECORD_FAIL_PARAMETER				//函数参数不正确
	}
}
