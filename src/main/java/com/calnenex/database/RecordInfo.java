/*
 * Serializable record of one measurement with public mutable fields. They default to empty
 * strings, 0 or "0", except checksum, which starts null. It derives the record's MED and zip file
 * paths and converts a record into an UploadTask.
 */
package com.calnenex.database;

import java.io.Serializable;

/**
 * 记录信息
 *
 */
public final class RecordInfo implements Serializable {
	private static final long serialVersionUID = -6244821605106120938L;
	public String recordName = ""; // 记录名称
	public String deviceCode = ""; // 设备code
	public String startTime = ""; // 开始测试时间
	public String createdAt = ""; // 创建时间
	public String patientName = ""; // 姓名
	public String sourceType = ""; // 文件类型
	public int status = 0; // 测试结果
	public int fileStatus = 0; // 文件状态
	public String description = "";
	public String tag = "";
	public String owner = "";
	public String heartRate = "0";
	public String normalRange = "0";
	public String suspectedRisk = "0";
	public String md5 = "";
	public String diagnosis = "";
	public String serverId = "";
	public String uploadUrl = "";
	public String reportUrl = "";
	public boolean synced = false;

	public String fileName = ""; // 文件名
	public String checksum;

	/**
	 * 转换为上传文件任务
	 */
	private static UploadTask toUploadTask(RecordInfo recordInfo,
			String checksum) {
		// Null input yields null. createdAt must hold a decimal long, because Long.parseLong
		// throws NumberFormatException otherwise, including on the default empty string.
		if (recordInfo == null) {
			return null;
		}
		String fileNameDate = DateUtils.formatDate(recordInfo.startTime,
				DateUtils.CODE_MILLIS);
		String toNexTime = DateUtils.formatDate(recordInfo.startTime,
				DateUtils.CODE_DATE);
		long fileSize = Long.parseLong(recordInfo.createdAt);
		// The task always lists exactly one file name.
		String[] names = {recordInfo.fileName};
		return new UploadTask(checksum, fileNameDate, toNexTime, names,
				fileSize);
	}

	public final String medFilePath(String dirPath) {
		// Example: dirPath "/data" and fileName "r1" give "/data/r1_main.MED".
		return dirPath + "/" + fileName + "_main.MED";
	}

	public final String zipFilePath(String dirPath) {
		return dirPath + "/" + fileName + "_main" + ".zip";
	}
}
