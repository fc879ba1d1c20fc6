/*
 * Builds the request for the latest app version from the backend: the URL is a fixed path with an
 * auth_code query, and the body parameters come from constant fields.
 */
package com.calnenex.osdk.request;

import com.calnenex.http.escape.EscapeHelper;

import java.util.LinkedHashMap;

/**
 * 获取后台最新版本接口
 */
public final class AppVersionRequest extends BaseRequest
{
    /** 客户端版本*/
    private final String iphoneVersion = "1.2.0";
    /** 应用类型*/
    private final String appType = "3";
    /** 系统类型*/
    private final String systemType = "2";
    /**手机品牌*/
    private final String deviceType = "";
    /**手机型号*/
    private final String deviceCode = "";
    
    @Override
    public final String getUrl()
    {
        StringBuilder url = new StringBuilder();
        url.append("/api/iphone/ecg/AppVersion/?");
        url.append("auth_code=AUTH_CODE_PLACEHOLDER");
        return url.toString();
    }

    /**
     * IphoneVersion, app_type and system_type are always put; device_type and device_code are
     * added only when EscapeHelper.isEmpty does not report them as empty, and the LinkedHashMap
     * keeps this insertion order for the caller.
     */
    @Override
    public final LinkedHashMap getParams()
    {
        LinkedHashMap hashMap = new LinkedHashMap();
        hashMap.put("IphoneVersion", iphoneVersion);
        hashMap.put("app_type", appType);
        hashMap.put("system_type", systemType);
        if (!EscapeHelper.isEmpty(deviceType))
            hashMap.put("device_type", deviceType);

        if (!EscapeHelper.isEmpty(deviceCode))
            hashMap.put("device_code", deviceCode);

        return hashMap;
    }
}
