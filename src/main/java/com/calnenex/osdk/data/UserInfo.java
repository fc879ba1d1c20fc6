/*
 * Holds a user's profile values and the calling app's identifiers as public string fields, and
 * turns them into an ordered map keyed by the field names, the form-parameter shape that
 * postMultipart takes.
 */
package com.calnenex.osdk.data;

import java.util.LinkedHashMap;

public final class UserInfo {
	public String realName;
	public String sex;
	public String phone;
	public String cid;
	public String email;
	public String addr;
	public String age;
	public String medicalHistory;
	public String appeal;
	public String stature;
	public String avoirdupois;
	public String haveHeartDisease;
	
	public String thridPartyId;
	public String openId;
	public String appSecret;
	public String appId;
	public String appType;
	public String appPackageId;
	
	/**
	 * Each field name is used as its key exactly as written, thridPartyId included; the order of
	 * the put calls is the order the fields would be sent in, and unset fields map to null.
	 */
	private LinkedHashMap toParamMap(){
		LinkedHashMap linkedHashMap = new LinkedHashMap();
		linkedHashMap.put("realName", realName);
		linkedHashMap.put("sex", sex);
		linkedHashMap.put("phone", phone);
		linkedHashMap.put("cid", cid);
		linkedHashMap.put("email", email);
		linkedHashMap.put("addr", addr);
		linkedHashMap.put("age", age);
		linkedHashMap.put("medicalHistory", medicalHistory);
		linkedHashMap.put("appeal", appeal);
		linkedHashMap.put("stature", stature);
		linkedHashMap.put("avoirdupois", avoirdupois);
		linkedHashMap.put("haveHeartDisease", haveHeartDisease);
		linkedHashMap.put("thridPartyId", thridPartyId);
		linkedHashMap.put("openId", openId);
		linkedHashMap.put("appSecret", appSecret);
		linkedHashMap.put("appId", appId);
		linkedHashMap.put("appType", appType);
		linkedHashMap.put("appPackageId", appPackageId);
		
		return linkedHashMap;
	}
}
