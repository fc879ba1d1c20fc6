/*
 * Holds a user's registration profile as public fields, with enums for sex and heart-disease
 * history, and validates it in checkParams. The checks run in a fixed order and return the first
 * failing error code, or UserInfoError_No when all pass. openId, realName and userName are
 * required; the other strings are checked only when non-empty. checkParams also replaces a null
 * sex or haveHeartDisease with its default, so it changes the object it validates.
 */
package com.calnenex.osdk;

import com.calnenex.http.escape.EscapeHelper;

public class UserInfo {
	
	/**
	 * Passed as the third argument to every isTooLong call in checkParams.
	 */
	private static final boolean CHECK_ENABLED = true;
	
	/**
	 * 用户对应的ID<br>
	 * 长度：小于45个字符
	 */
	public String openId;
	
	/**
	 * 用户对应的昵称<br>
	 * 长度：小于20个字符
	 */
	public String realName;
	
	/**
	 * 电话
	 */
	public String phone;
	
	/**
	 * 用户身份证号<br>
	 * 长度：小于19个字符
	 */
	public String cid;
	
	/**
	 * 用户电子邮箱<br>
	 * 长度：小于50个字符
	 */
	public String email;
	
	/**
	 * 用户家庭住址<br>
	 * 长度：小于30个字符
	 */
	public String addr;
	
	public static enum SEX{
		SECRET("0"), 
		MALE("1"), 
		FAMALE("2");
		/**
		 * Each constant carries a code string, e.g. MALE holds "1".
		 */
		String string = "";
		
		SEX(String string){
			this.string = string;
		}
	};
	
	/**
	 * 用户名<br>
	 * 长度：小于50个字符
	 */
	public String userName;
	
	/**
	 * 性别
	 */
	public SEX sex = SEX.SECRET;
	
	/**
	 * 用户年龄
	 */
	public int age = 0;
	
	/**
	 * 用户既往病史<br>
	 * 长度：小于10个字符
	 */
	public String medicalHistory;
	
	/**
	 * 用户描述性病症<br>
	 * 长度：小于50个字符
	 */
	public String appeal;
	
	/**
	 * 用户身高
	 */
	public int height = 0;
	
	/**
	 * 用户体重
	 */
	public int weight = 0;
	
	/**
	 * 既往病史中是否有心脏病
	 */
	public static enum HEART_DISEASE{
		UNKNOW("0"),
		NO("1"),
		YES("2");
		/**
		 * Each constant carries a code string, e.g. UNKNOW holds "0".
		 */
		String string = "";
		
		HEART_DISEASE(String string){
			this.string = string;
		}
	};
	
	public HEART_DISEASE haveHeartDisease = HEART_DISEASE.UNKNOW;
	
	public static enum UserInfoError{
		UserInfoError_OpenId,		   //openId不合法
		UserInfoError_RealName,		   //性名不合法
		UserInfoError_Phone,
    	UserInfoError_Cid,
    	UserInfoError_Email,
    	UserInfoError_Addr,
    	UserInfoError_Age,
    	UserInfoError_MedicalHistory,
    	UserInfoError_Appeal,
    	UserInfoError_Height,
    	UserInfoError_Weight,
    	UserInfoError_UserName,
    	/**
    	 * Returned only when every check passes, meaning the profile is valid.
    	 */
    	UserInfoError_No
	
	};
	
	/**
	 * 检测UserInfo所设置的参数
	 * @param 
	 * @return UserInfoError
	 */
	public UserInfoError checkParams(){
		// Order matters: a profile with both a bad openId and a bad email reports only
		// UserInfoError_OpenId.
		if(EscapeHelper.isEmpty(openId)||EscapeHelper.isTooLong(openId, 45, CHECK_ENABLED)){
			return UserInfoError.UserInfoError_OpenId;
		}
		if(EscapeHelper.isEmpty(realName)||EscapeHelper.isTooLong(realName, 20, CHECK_ENABLED)){
			return UserInfoError.UserInfoError_RealName;
		}
		if(EscapeHelper.isEmpty(userName)||EscapeHelper.isTooLong(userName, 50, CHECK_ENABLED)){
			return UserInfoError.UserInfoError_UserName;
		}
		// A null sex is defaulted rather than reported, and only when the three required fields
		// have passed.
		if(sex==null){
			sex=SEX.SECRET;
		}
		// Phone has no length limit here; a non-empty value must only satisfy isPhoneNumber.
		if(!EscapeHelper.isEmpty(phone)&&!EscapeHelper.isPhoneNumber(phone)){
			return UserInfoError.UserInfoError_Phone;
		}
		if(!EscapeHelper.isEmpty(cid)&&EscapeHelper.isTooLong(cid, 19, CHECK_ENABLED)){
			return UserInfoError.UserInfoError_Cid;
		}
		if(!EscapeHelper.isEmpty(email)){
			// Length is tested before format, and both failures return the same code.
			if(EscapeHelper.isTooLong(email, 50, CHECK_ENABLED)){
				return UserInfoError.UserInfoError_Email;
			}
			else 
				if(!EscapeHelper.isEmail(email)){
				return UserInfoError.UserInfoError_Email;
			}
		}
		
		if(!EscapeHelper.isEmpty(addr)&&EscapeHelper.isTooLong(addr, 30, CHECK_ENABLED)){
			return UserInfoError.UserInfoError_Addr;
		}
		// Zero is accepted and there is no upper bound; only negative ages fail, as with height
		// and weight below.
		if(age<0){
			return UserInfoError.UserInfoError_Age;
		}
		if(!EscapeHelper.isEmpty(medicalHistory)&&EscapeHelper.isTooLong(medicalHistory, 10, CHECK_ENABLED)){
			return UserInfoError.UserInfoError_MedicalHistory;
		}
		if(!EscapeHelper.isEmpty(appeal)&&EscapeHelper.isTooLong(appeal, 50, CHECK_ENABLED)){
			return UserInfoError.UserInfoError_Appeal;
		}
		if(height<0){
			return UserInfoError.UserInfoError_Height;
		}
		if(weight<0){
			return UserInfoError.UserInfoError_Weight;
		}
		// Defaulted only when every earlier check has passed, so an early failure leaves a null
		// value in place.
		if(haveHeartDisease==null){
			haveHeartDisease= HEART_DISEASE.UNKNOW;
		}
		
		return UserInfoError.UserInfoError_No;
	}
	
}
