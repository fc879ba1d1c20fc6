/*
 * Holds the three identifiers needed for the ValidateSdk call, filled through setValues and sent
 * as ParamKeys-named parameters to a fixed path with an auth_code query.
 */
package com.calnenex.osdk.request;

import com.calnenex.http.escape.EscapeHelper;
import com.calnenex.osdk.server.ParamKeys;

import java.util.LinkedHashMap;

public final class ValidateSdkRequest extends BaseRequest
{
    /** 用户所属机构名称 */
    private String appOrgId;

    /** 应用名称 */
    private String appTypeName;

    /** 开发者ID */
    private String appId;

    /**
     * All three arguments must be non-empty; at the first empty one it returns false and keeps the
     * previous values, so callers must check the result.
     */
    public final boolean setValues(String appTypeName, String appId, String appOrgId)
    {
        if (EscapeHelper.isEmpty(appTypeName))
            return false;

        if (EscapeHelper.isEmpty(appId))
            return false;

        if (EscapeHelper.isEmpty(appOrgId))
            return false;

        this.appTypeName = appTypeName;
        this.appId = appId;
        this.appOrgId = appOrgId;

        return true;
    }

    /**
     * Order is app_type_name, app_id, app_org_id; fields that EscapeHelper.isEmpty reports as
     * empty are omitted.
     */
    @Override
    public final LinkedHashMap getParams()
    {
        LinkedHashMap hashMap = new LinkedHashMap();

        if (!EscapeHelper.isEmpty(appTypeName))
            hashMap.put(ParamKeys.appTypeName, appTypeName);

        if (!EscapeHelper.isEmpty(appId))
            hashMap.put(ParamKeys.appId, appId);

        if (!EscapeHelper.isEmpty(appOrgId))
            hashMap.put(ParamKeys.appOrgId, appOrgId);

        return hashMap;
    }

    @Override
    public final String getUrl()
    {
        StringBuilder url = new StringBuilder();
        url.append("/api/iphone/sdk/ValidateSdk/?");
        url.append("auth_code=AUTH_CODE_PLACEHOLDER");
        return url.toString();
    }
}
