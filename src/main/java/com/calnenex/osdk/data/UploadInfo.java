/*
 * Carries the metadata sent along with an uploaded file, all as strings, and flattens it into a
 * single query-style string.
 */
package com.calnenex.osdk.data;

/**
 * 
 * 上传的参数
 * 
 */
public final class UploadInfo {
	public String orgId;
	public String areaId;
	public String startTime;
	public String uploadTime;
	public String fileTimeLong; //文件总时间长度
	public String fileSize;
	public String fileType;
	public String patientId;
	public String patientName;
	public String devId;
	public String md5;
	public String compressAlgorithmId;
	public String termnlOs;
	public String avgHeartRate;
	public String heartRateNormalRange;
	public String abnormalRhythmsProbability;
	public String fileUniqueId;
	public String sportStartTime;
	public String avgHeartRateInSport;
	public String durationInSport;
	public String energyConsumption;
	public String maxHeartRate;
	public String movingDistance;
	public String avgHeartRateAfterSport;
	public String abnormalRhythmsProbabilityAfterSport;
	public String reservedField;
	
	@Override
	public final String toString(){
		// Builds a string that starts with "&" and holds each field as "&name=value", such as
		// "&orgId=7&areaId=3". Values are appended as they are, unset fields show as "null",
		// termnlOs comes before compressAlgorithmId unlike the field order, and reservedField is
		// not included.
		return "&orgId=" + orgId +
				"&areaId=" + areaId +
				"&startTime=" + startTime +
				"&uploadTime=" + uploadTime +
				"&fileTimeLong=" + fileTimeLong +  //文件总时间长度
				"&fileSize=" + fileSize +
				"&fileType=" + fileType +
				"&patientId=" + patientId +
				"&patientName=" + patientName +
				"&devId=" + devId +
				"&md5=" + md5 +
				"&termnlOs=" + termnlOs +
				"&compressAlgorithmId=" + compressAlgorithmId +
				"&avgHeartRate=" + avgHeartRate +
				"&heartRateNormalRange=" + heartRateNormalRange +
				"&abnormalRhythmsProbability=" + abnormalRhythmsProbability +
				"&fileUniqueId=" + fileUniqueId +
				"&sportStartTime=" + sportStartTime +
				"&avgHeartRateInSport=" + avgHeartRateInSport +
				"&durationInSport=" + durationInSport +
				"&energyConsumption=" + energyConsumption +
				"&maxHeartRate=" + maxHeartRate +
				"&movingDistance=" + movingDistance +
				"&avgHeartRateAfterSport=" + avgHeartRateAfterSport +
				"&abnormalRhythmsProbabilityAfterSport=" + abnormalRhythmsProbabilityAfterSport;
				
	}
	
}
