/*
 * Writes a list of RecordInfo objects as comma-separated text lines into a file named after the
 * current time, in a directory derived from a patient name. writeRecordList stamps the file name
 * and formats every record through formatRecordList and formatRecord. appendToFile then creates
 * the directory if needed and appends the bytes.
 */
package com.calnenex.database;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 记录文件写入类
 *
 */
public final class RecordFileWriter {

	private String dirPath = "";

	private RecordFileWriter(String patientName) {
			// The path is relative unless patientName is absolute, so it resolves against the
			// process working directory.
			dirPath = patientName + "/";
	}

	private void writeRecordList(ArrayList<RecordInfo> list) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.getDefault());
		String timestamp = formatter.format(new Date());
		// The stamp has second resolution: 14 digits followed by _sql.txt. Two calls within the
		// same second append to one file.
		String fileName = timestamp + "_sql.txt";
		String dataStr = formatRecordList(list);
		appendToFile(fileName, dataStr);
	}

	private static String formatRecordList(ArrayList<RecordInfo> list) {
		StringBuilder builder = new StringBuilder();
		for (RecordInfo info : list) {
			// One record per line. An empty list yields an empty string, and the file is still
			// created with no content.
			builder.append(formatRecord(info) + "\n");
		}
		return builder.toString();
	}

	private static String formatRecord(RecordInfo info) {
		StringBuilder builder = new StringBuilder();
		// Every field is followed by a comma, the last one included, and values are written
		// without quoting.
		String comma = ",";
		builder.append(info.recordName + comma); // 记录名称
		builder.append(info.patientName + comma); // 病人名称
		builder.append(info.status + comma); // 测试结果
		builder.append(info.fileStatus + comma); // 文件状态
		builder.append(info.deviceCode + comma); // 设备号
		builder.append(info.startTime + comma); // 测试时间
		builder.append(info.createdAt + comma); // 记录创建时间
		builder.append(info.sourceType + comma); // 文件类型
		builder.append(info.heartRate + comma); // 心率
		builder.append(info.normalRange + comma); // 正常范围
		builder.append(info.suspectedRisk + comma);// 疑似风险
		builder.append(info.md5 + comma);
		builder.append(info.fileName + comma); // 文件名
		return builder.toString();
	}

	private static String currentTimestamp() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.getDefault());
		return formatter.format(new Date());
	}

	private void appendToFile(String fileName, String data) {
		File fileDir = new File(dirPath);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}

		File dstPath = new File(fileDir, fileName);
		FileOutputStream fos;
		try {
			// Opened in append mode. The stream is closed even if write() throws.
			fos = new FileOutputStream(dstPath, true);
			try {
				// Uses the platform default charset. I/O failures are printed and swallowed, so
				// the caller is not told.
				fos.write(data.getBytes());
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
