/*
 * Carries the user registration request: public fields hold the user's and developer's details,
 * setValues and isValid check them, and getParams sends only the non-empty ones under their
 * parameter keys. Some keys come from ParamKeys, shared with the validate requests, while the rest
 * are written inline. The URL is a fixed RegisterUser path with an auth_code query.
 */
package com.calnenex.osdk.request;

import com.calnenex.http.escape.EscapeHelper;
import com.calnenex.osdk.server.ParamKeys;

import java.util.LinkedHashMap;

public final class RegisterUserRequest extends BaseRequest
{
    /** 用户姓名 */
    public String name;

    /** 用户的自定义ID */
    public String otherId;

    /** 开发者 ID */
    public String appId;

    /** 开发者机构名称 */
    public String appName;

    /** 用户的机构ID */
    public String userOrgId;

    /** 用户所属机构名称 */
    public String userOrgName;

    /** 用户的全名 */
    public String fullName;

    /** 用户的性别*/
    public String sex;

    /**用户的年龄*/
    public String age;

    /** 用户的手机号码 */
    public String phone;

    /** 用户的身份证号 */
    public String cardNo;

    /** 用户的Email */
    public String mail;

    /** 用户的地址 */
    public String address;

    /** 用户的医保类型(非必填) */
    public String medicalType;

    /** 应用名称 */
    public String appTypeName;

    /**
     * Passed as the third argument of every EscapeHelper.isTooLong call in isValid.
     */
    private static final boolean CHECK_ENABLED = true;

    /**
     * Returns false at the first empty required argument and leaves every field unchanged, so a
     * failed call never leaves the request half-filled; phone is stored without an emptiness
     * check, and sex, age, cardNo, mail, address and medicalType are not set here.
     */
    private boolean setValues(String name,
            String otherId,
            String appId,
            String appName,
            String userOrgId,
            String userOrgName,
            String phone,
            String fullName,
            String appTypeName)
    {
        if (EscapeHelper.isEmpty(name))
            return false;

        if (EscapeHelper.isEmpty(otherId))
            return false;

        if (EscapeHelper.isEmpty(appId))
            return false;

        if (EscapeHelper.isEmpty(appName))
            return false;

        if (EscapeHelper.isEmpty(userOrgId))
            return false;

        if (EscapeHelper.isEmpty(userOrgName))
            return false;

        if (EscapeHelper.isEmpty(appTypeName))
            return false;

        if (EscapeHelper.isEmpty(fullName))
            return false;

        this.name = name;
        this.otherId = otherId;
        this.appId = appId;
        this.appName = appName;
        this.userOrgId = userOrgId;
        this.userOrgName = userOrgName;
        this.phone = phone;
        this.fullName = fullName;

        this.appTypeName = appTypeName;

        return true;
    }

    /**
     * Checks maximum lengths (for example name 50, otherId 45, phone 11, cardNo 19) and then the
     * format of phone and mail; appId, userOrgId, sex, age and appTypeName get no length check. It
     * returns false on the first failure.
     */
    private boolean isValid()
    {
        if (EscapeHelper.isTooLong(name, 50, CHECK_ENABLED))
            return false;

        if (EscapeHelper.isTooLong(otherId, 45, CHECK_ENABLED))
            return false;

        if (EscapeHelper.isTooLong(appName, 25, CHECK_ENABLED))
            return false;

        if (EscapeHelper.isTooLong(userOrgName, 25, CHECK_ENABLED))
            return false;

        if (EscapeHelper.isTooLong(address, 30, CHECK_ENABLED))
            return false;

        if (EscapeHelper.isTooLong(phone, 11, CHECK_ENABLED))
            return false;

        if (EscapeHelper.isTooLong(fullName, 20, CHECK_ENABLED))
            return false;

        if (EscapeHelper.isTooLong(cardNo, 19, CHECK_ENABLED))
            return false;

        if (EscapeHelper.isTooLong(medicalType, 10, CHECK_ENABLED))
            return false;

        if (EscapeHelper.isTooLong(mail, 50, CHECK_ENABLED))
            return false;

        // An empty phone or mail is allowed, since both are optional; only a non-empty value must
        // match the phone or email format.
        if (!EscapeHelper.isEmpty(phone) && !EscapeHelper.isPhoneNumber(phone))
            return false;

        if (!EscapeHelper.isEmpty(mail) && !EscapeHelper.isEmail(mail))
            return false;

        return true;
    }

    /**
     * Each field is added only when EscapeHelper.isEmpty does not report it as empty, so unset
     * fields are omitted rather than sent blank; the LinkedHashMap keeps the order of the puts,
     * name first and app_type_name last.
     */
    @Override
    public final LinkedHashMap getParams()
    {
        LinkedHashMap hashMap = new LinkedHashMap();

        if (!EscapeHelper.isEmpty(name))
            hashMap.put("name", name);

        if (!EscapeHelper.isEmpty(otherId))
            hashMap.put(ParamKeys.otherId, otherId);

        if (!EscapeHelper.isEmpty(appId))
            hashMap.put(ParamKeys.appId, appId);

        if (!EscapeHelper.isEmpty(appName))
            hashMap.put("app_name", appName);

        if (!EscapeHelper.isEmpty(userOrgId))
            hashMap.put("User_Org_Id", userOrgId);

        if (!EscapeHelper.isEmpty(userOrgName))
            hashMap.put("User_Org_Name", userOrgName);

        if (!EscapeHelper.isEmpty(fullName))
            hashMap.put("full_name", fullName);

        if (!EscapeHelper.isEmpty(sex))
            hashMap.put("sex", sex);

        if (!EscapeHelper.isEmpty(age))
            hashMap.put("age", age);

        if (!EscapeHelper.isEmpty(phone))
            hashMap.put("phone", phone);

        if (!EscapeHelper.isEmpty(cardNo))
            hashMap.put("card_no", cardNo);

        if (!EscapeHelper.isEmpty(mail))
            hashMap.put("mail", mail);

        if (!EscapeHelper.isEmpty(address))
            hashMap.put("address", address);

        if (!EscapeHelper.isEmpty(medicalType))
            hashMap.put("medical_type", medicalType);

        if (!EscapeHelper.isEmpty(appTypeName))
            hashMap.put(ParamKeys.appTypeName, appTypeName);

        return hashMap;
    }

    /**
     * The path is fixed; only the base URL, prepended by RequestSender, differs between servers.
     */
    @Override
    public final String getUrl()
    {
        StringBuilder url = new StringBuilder();
        url.append("/api/iphone/sdk/RegisterUser/?");
        url.append("auth_code=AUTH_CODE_PLACEHOLDER");
        return url.toString();
    }
}
