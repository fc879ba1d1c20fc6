/*
 * Holds the user-level identifiers for the ValidateUSer call: setValues stores them only when all
 * four are non-empty, and getParams emits them under the shared ParamKeys names toward a fixed
 * path with an auth_code query.
 */
package com.calnenex.osdk.request;

import com.calnenex.http.escape.EscapeHelper;
import com.calnenex.osdk.server.ParamKeys;

import java.util.LinkedHashMap;

public final class ValidateUserRequest extends BaseRequest
{
    /** 用户自定义ID */
    private String otherId;

    /** 开发者ID */
    private String appId;

    /** 用户所属机构名称 */
    private String appOrgId;

    /** 应用名称 */
    private String appTypeName;

    /**
     * Checks in argument order and returns false at the first empty value without touching any
     * field, so the request either takes all four values or keeps its previous ones.
     */
    public final boolean setValues(String otherId,
            String appId,
            String appOrgId,
            String appTypeName)
    {
        if (EscapeHelper.isEmpty(otherId))
            return false;

        if (EscapeHelper.isEmpty(appId))
            return false;

        if (EscapeHelper.isEmpty(appOrgId))
            return false;

        if (EscapeHelper.isEmpty(appTypeName))
            return false;

        this.otherId = otherId;
        this.appId = appId;
        this.appOrgId = appOrgId;
        this.appTypeName = appTypeName;

        return true;
    }

    /**
     * Uses the ValidateSdkRequest keys plus other_id, in the order other_id, app_id, app_org_id,
     * app_type_name; empty fields are left out.
     */
    @Override
    public final LinkedHashMap getParams()
    {
        LinkedHashMap hashMap = new LinkedHashMap();

        if (!EscapeHelper.isEmpty(otherId))
            hashMap.put(ParamKeys.otherId, otherId);

        if (!EscapeHelper.isEmpty(appId))
            hashMap.put(ParamKeys.appId, appId);

        if (!EscapeHelper.isEmpty(appOrgId))
            hashMap.put(ParamKeys.appOrgId, appOrgId);

        if (!EscapeHelper.isEmpty(appTypeName))
            hashMap.put(ParamKeys.appTypeName, appTypeName);

        return hashMap;
    }

    @Override
    public final String getUrl()
    {
        StringBuilder url = new StringBuilder();
        url.append("/api/iphone/sdk/ValidateUSer/?");
        url.append("auth_code=AUTH_CODE_PLACEHOLDER");
        return url.toString();
    }
}
