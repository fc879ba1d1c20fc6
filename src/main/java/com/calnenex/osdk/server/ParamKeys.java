package com.calnenex.osdk.server;

/**
 * url中的key变量
 */
public interface ParamKeys {
    /**
     * 用户自定义ID
     */
    public static final String otherId = "other_id";
    /**
     * 开发者ID
     */
    public static final String appId = "app_id";
    /**
     * 用户所属机构名称
     */
    public static final String appOrgId = "app_org_id";
    /**
     * 应用名称
     */
    public static final String appTypeName = "app_type_name";
}
