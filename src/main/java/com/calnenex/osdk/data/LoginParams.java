/*
 * Holds the values for the login call as public string fields and turns them into a LinkedHashMap
 * keyed by the field names, the shape MultipartHttpClient.postMultipart takes for its form
 * parameters.
 */
package com.calnenex.osdk.data;

import java.util.LinkedHashMap;

/**
 * 这里的参数，与{@link UploadInfo}等类中
 * 的参数有区别，因为这部分不是上传的参数，而是登录API
 * 的参数。
 * 
 */
public final class LoginParams {
	public String openId;
	public String imei;
	public String loginTermType;
	public String loginTermOsVer;
	public String sdkVersion;
	public String appPackageId;
	public String thirdPartyId;
	public String appId;
	public String appSecret;
	public String loginAppType;
	public String loginAppVer;
	public String loginTermModel;
	public String loginTermManufacturer;
	
	/**
	 * The order of the put calls fixes the order the fields would be sent in, and unset fields are
	 * stored as null values, which buildFormFields writes as the text "null".
	 */
	private LinkedHashMap toParamMap(){
		LinkedHashMap linkedHashMap = new LinkedHashMap();
		linkedHashMap.put("openId", openId);
		linkedHashMap.put("imei", imei);
		linkedHashMap.put("loginTermType", loginTermType);
		linkedHashMap.put("loginTermOsVer", loginTermOsVer);
		linkedHashMap.put("sdkVersion", sdkVersion);
		linkedHashMap.put("appPackageId", appPackageId);
		linkedHashMap.put("thirdPartyId", thirdPartyId);
		linkedHashMap.put("appId", appId);
		linkedHashMap.put("appSecret", appSecret);
		linkedHashMap.put("loginAppType", loginAppType);
		linkedHashMap.put("loginAppVer", loginAppVer);	
		linkedHashMap.put("loginTermModel", loginTermModel);	
		linkedHashMap.put("loginTermManufacturer", loginTermManufacturer);
		
		return linkedHashMap;
	}
	
	
}
