/*
 * Builds the upload request for a recording file and its metadata: callers fill the public fields,
 * the file goes into the inherited file field, and getParams turns the fields into an ordered
 * parameter map. A request with a file set is sent by RequestSender to the file server rather than
 * the message server.
 */
package com.calnenex.osdk.request;

import java.io.File;
import java.util.LinkedHashMap;

public final class RecordInfoRequest extends BaseRequest
{
    /**
     * 用户id
     */
    public String userId = "";

    /**
     * 机构id
     */
    public String orgId = "";

    /**
     * 记录文件名
     */
    public String fileId = "";

    /**
     * 记录的开始时间
     */
    public String fileStartTime = "";

    /**
     * 记录的时长
     */
    public String fileTimeLong = "";

    /**
     * 额外的信息
     */
    public String extraInfo = "";

    /**
     * 文件大小
     */
    public String fileSize = "";

    /**
     * 文件操作
     */
    private final String fileAction = "1.6";

    /**
     * 文件扩展名
     */
    private final String fileExt = "MED.zip";

    /**
     * 文件类型
     */
    private final String fileType = "2";

    /**
     * 文件校验码
     */
    public String fileMd5 = "";

    /**
     * 终端操作系统
     */
    private final String terminalPlatform = "android";

    /**
     * 平均心率
     */
    public String averageHeartRate = "";

    /**
     * 正常心律比例
     */
    public String normalRange = "";

    /**
     * 异常心跳
     */
    public String abnormalRhythm = "";

    /**
     * 设备蓝牙号
     */
    public String deviceSn = "";

    /**
     * Every key is put even when its value is empty, so public fields left at their "" default are
     * sent as empty strings; Doc_ID is always "1", and File_Action, File_ext, File_Type and
     * Terminal_Platform come from the constant fields.
     */
    @Override
    public final LinkedHashMap getParams()
    {
        LinkedHashMap hashMap = new LinkedHashMap();
        hashMap.put("User_ID", userId);
        hashMap.put("Org_ID", orgId);
        hashMap.put("File_ID", fileId);
        hashMap.put("File_Start_Time", fileStartTime);
        hashMap.put("File_Time_Long", fileTimeLong);
        hashMap.put("Doc_ID", "1");
        hashMap.put("File_Size", fileSize);
        hashMap.put("File_Action", fileAction);
        hashMap.put("File_ext",fileExt);
        hashMap.put("File_Type",fileType);
        hashMap.put("File_Md5",fileMd5);
        hashMap.put("Terminal_Platform",terminalPlatform);
        hashMap.put("Average_Heart_Rate",averageHeartRate);
        hashMap.put("Normal_Range", normalRange);
        hashMap.put("Abnormal_Rhythm", abnormalRhythm);
        hashMap.put("Devie_SN", deviceSn);
        return hashMap;
    }

    // 设置要上传的文件
    private void setFile(File file)
    {
        // Stores the file in the inherited field that RequestSender.execute checks to choose the
        // file server URL.
        this.file = file;
    }

    @Override
    public final String getUrl()
    {
        StringBuilder url = new StringBuilder();
        url.append("/api/iphone/ecg/RecordInfo/?");
        url.append("auth_code=AUTH_CODE_PLACEHOLDER");
        return url.toString();
    }
}
