/*
 * Receives segment and record lifecycle events; FileRecorder passes null to onRecordEnd when
 * nothing was recording.
 */
package com.velraria.session;

import com.dallatec.reader.RecordInfo;

public interface RecordListener {

   void onSegmentOpened(ReadState info);

   void onSegmentClosed(ReadState info);

   void onFlush();

   void onRecordEnd(RecordInfo info);

   void onRecordBegin(RecordInfo info);
}
