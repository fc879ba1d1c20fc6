/*
 * Holds one upload: a record id, start and end strings, the file names and a size. The constructor
 * sets them, and private getters read them.
 */
package com.calnenex.database;

/**
 * 上传任务
 *
 */
public final class UploadTask {

	String recordId;
	String startTime;
	String[] fileNames;
	String endTime;
	long fileSize;

	public UploadTask(String recordId, String startTime, String endTime,
			String[] fileNames, long fileSize) {
		this.recordId = recordId;
		this.startTime = startTime;
		this.fileNames = fileNames;
		this.endTime = endTime;
		this.fileSize = fileSize;
	}

	private int getFileCount() {
		if (fileNames == null) {
			return 0;
		}
		return fileNames.length;
	}

	private String getEndTime() {
		return endTime;
	}

	private String getRecordId() {
		return recordId;
	}

	private String getFileName(int index) {
		if (fileNames == null) {
			return null;
		}
		int count = fileNames == null ? 0 : fileNames.length;
		// A null array or an index outside 0..count-1 gives null; for example, index 1 with one
		// name returns null.
		if (index < 0 || index >= count) {
			return null;
		}
		return fileNames[index];
	}

	private long getFileSize() {
		return fileSize;
	}
}
