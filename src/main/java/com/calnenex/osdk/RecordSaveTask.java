/*
 * Turns a finished recording into stored results and reports its statistics. It runs the analyzer
 * on the record against the manager's storage directory, then updates the record in the database.
 * If a callback is present, it passes the heart rate and two percentage-style values derived from
 * the record's fields. If the analyzer or update throws one of the three caught exceptions, the
 * record is marked failed, saved again, and the callback receives a null id with zeros.
 */
package com.calnenex.osdk;

import com.dallatec.reader.exception.UnknownFileException;
import com.dallatec.reader.exception.UnknownVersionException;
import com.calnenex.database.RecordInfo;
import com.calnenex.ecg.ReportAnalyzer;
import com.calnenex.osdk.EcgOpenApiCallback.RecordCallback;

import java.io.IOException;

final class RecordSaveTask implements Runnable {
final EcgManager manager;

 private final RecordInfo record;

 private final RecordCallback callback;

 private final long recordId;

    RecordSaveTask(EcgManager ecgManager, RecordInfo recordInfo,
    		RecordCallback recordCallback, long recordId) {
        this.manager = ecgManager;
        this.record = recordInfo;
        this.callback = recordCallback;
        this.recordId = recordId;
	}

	public final void run() {
        // Becomes true only after both the analysis and the database update have returned; the
        // failure branch below depends on it.
        boolean saved = false;
         try {
        	 ReportAnalyzer.analyze(record, manager.storageDir);
             manager.database.updateRecord(record);
             saved = true;

            if (callback != null) {
            	
            	int heartRate = Integer.valueOf(record.heartRate);
				int suspectedRisk = Integer.valueOf(record.suspectedRisk);
				int normalRange = Integer.valueOf(record.normalRange);
            	
            	// 数据分析
            	if (heartRate <= 0) {
                    // With no valid heart rate, both reported values are forced to zero.
                    suspectedRisk = 0;
                    normalRange = 0;
            	}else{
            		// Otherwise the stored risk is inverted against 100, e.g. a stored 30 is
            		// reported as 70.
            		suspectedRisk = 100 - suspectedRisk;
            	}
            	
            	// 分析后的返回回调
                callback.recordStatistics("" + recordId, heartRate, normalRange,
                		suspectedRisk);            	
            }

            if (manager.uploadTask != null) {
            }
        } catch (UnknownFileException e) {
            e.printStackTrace();
        } catch (UnknownVersionException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached with saved still false whenever one of the caught exceptions was thrown before
        // the update finished.
        if (!saved) {
            // 解析失败状态
            record.status = RecordUploader.STATUS_FAILED;
            manager.database.updateRecord(record);
            if (callback != null) {
                callback.recordStatistics(null, 0, 0, 0);
            }
        }
    }

}
