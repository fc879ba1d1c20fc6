/*
 * Stores RecordInfo objects as rows of the ecgRecord table and rebuilds them from query results.
 * Each instance opens its own DatabaseManager when constructed and then works mostly on its
 * database field directly. saveRecord inserts a row and writes the new row id into recordName;
 * updateRecord and deleteById later address the row by that id, and the find methods read rows
 * back through the same field-to-column pairing. Every public method is synchronized on the
 * instance, so calls through one RecordDao run one at a time while separate instances do not share
 * that lock.
 */
package com.calnenex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public final class RecordDao {
    private Context context;
    /**
     * Set once during construction; since a failure there is rethrown, a constructed RecordDao
     * always has it.
     */
    private DatabaseManager databaseManager = null;//数据库

    /**
     * A failure to open the database is printed and thrown on to the caller.
     */
    public RecordDao(Context context) {
        this.context = context;
        ensureDatabase();
    }

    /**
     * Opens the database through DatabaseManager's directory constructor instead of the default
     * file; failures are printed and rethrown as in ensureDatabase.
     */
    private RecordDao(Context context, String dirName) {
        this.context = context;
        try {
            if (databaseManager != null) {
                return;
            }
            databaseManager = new DatabaseManager(this.context, dirName);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }


    /**
     * 无密码初始化
     */
    private void ensureDatabase() {
        try {
            // The guard returns early if a manager already exists, so repeated calls reuse the one
            // connection.
            if (databaseManager != null) {
                return;
            }
            databaseManager = new DatabaseManager(context);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Rethrowing ex needs no throws clause because the try block can only throw unchecked
            // exceptions, which Java's precise rethrow accepts.
            throw ex;
        }
    }

    /**
     * Returns the manager opened at construction.
     */
    private DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public final synchronized RecordInfo
    saveRecord(RecordInfo recordInfo) {
        ContentValues values = new ContentValues();
        // The field-to-column pairing here, such as createdAt into DURATION or serverId into MD5,
        // is the one every reader below uses, so a change must be made in saveRecord, updateRecord
        // and the three readers together.
        values.put(Column.DEVICE_ID,recordInfo.deviceCode);
        values.put(Column.CREATE_RECORD_TIME,recordInfo.startTime);//心电起始时间
        values.put(Column.DURATION, recordInfo.createdAt);
        values.put(Column.USER_ID,recordInfo.patientName);
        values.put(Column.SIZE, recordInfo.sourceType);// org文件大小
        values.put(Column.SEND_TIME,recordInfo.description);//发送到服务器的时间
        values.put(Column.SEND_REPLAY,recordInfo.tag);
        values.put(Column.FILE_UNIQUE_ID,recordInfo.owner);
        values.put(Column.AVERAGE_HEART_RATE,recordInfo.heartRate);
        values.put(Column.NORMAL_RANGE,recordInfo.normalRange);
        values.put(Column.SUSPECTED_RISK,recordInfo.suspectedRisk);
        values.put(Column.UPLOAD_TIME,recordInfo.md5);
        values.put(Column.DATA_URL,recordInfo.diagnosis);
        values.put(Column.DATA_FILE_STATUS,recordInfo.fileStatus);
        values.put(Column.MD5,recordInfo.serverId);
        values.put(Column.SERVER_FILE_ID,recordInfo.uploadUrl);
        values.put(Column.DIAGNOSE_ID,recordInfo.reportUrl);
        // Inserted as 1, which the readers turn into synced = false.
        values.put(Column.IS_FROM_SERVER,1);// 是否从服务器下载

        // insert returns the new row id as a long, or -1 on failure; the cast keeps -1 intact, and
        // on failure null is returned with recordInfo left unchanged.
        int id = (int) databaseManager.database.insert("ecgRecord", null, values);
        if (id == -1) {
            return null;
        }
        // recordName becomes the row id, e.g. "7", which updateRecord and deleteById use in their
        // _id=? match.
        recordInfo.recordName = String.valueOf(id);
        // fileName joins the HH-mm-ss part of startTime with owner: time 030405 and owner "abc"
        // give "03-04-05-abc"; an unparsable startTime gives "-abc".
        recordInfo.fileName = DateUtils
                .formatDate(recordInfo.startTime, DateUtils.SHORT_TIME)
                + "-" + recordInfo.owner;
        return recordInfo;
    }

    public final synchronized void updateRecord(RecordInfo recordInfo) {
        ContentValues values = new ContentValues();
        // Only exact empty strings are skipped, meaning leave the column unchanged; a null field
        // is not equal to "" and so writes NULL.
        if (!"".equals(recordInfo.deviceCode)) {
            values.put(Column.DEVICE_ID, recordInfo.deviceCode);
        }
        if (!"".equals(recordInfo.startTime)) {
            values.put(Column.CREATE_RECORD_TIME, recordInfo.startTime);
        }
        if (!"".equals(recordInfo.createdAt)) {
            values.put(Column.DURATION, recordInfo.createdAt);
        }
        if (!"".equals(recordInfo.patientName)) {
            values.put(Column.USER_ID, recordInfo.patientName);
        }
        if (!"".equals(recordInfo.sourceType)) {
            values.put(Column.SIZE,  recordInfo.sourceType);// org文件大小
        }
        // status is assigned from getInt in the readers, so it is never a String and this check
        // always passes, always writing SEND_STATUS.
        if (!"".equals(recordInfo.status)) {
            values.put(Column.SEND_STATUS, recordInfo.status);
        }
        if (!"".equals(recordInfo.description)) {
            values.put(Column.SEND_TIME, recordInfo.description);
        }
        if (!"".equals(recordInfo.tag)) {
            values.put(Column.SEND_REPLAY, recordInfo.tag);
        }
        if (!"".equals(recordInfo.owner)) {
            values.put(Column.FILE_UNIQUE_ID, recordInfo.owner);
        }
        if (!"".equals(recordInfo.heartRate)) {
            values.put(Column.AVERAGE_HEART_RATE, recordInfo.heartRate);
        }
        if (!"".equals(recordInfo.normalRange)) {
            values.put(Column.NORMAL_RANGE,recordInfo.normalRange);
        }
        if (!"".equals(recordInfo.suspectedRisk)) {
            values.put(Column.SUSPECTED_RISK, recordInfo.suspectedRisk);
        }
        if (!"".equals(recordInfo.md5)) {
            values.put(Column.UPLOAD_TIME, recordInfo.md5);
        }
        if (!"".equals(recordInfo.diagnosis)) {
            values.put(Column.DATA_URL,recordInfo.diagnosis);
        }
        if (!"".equals(recordInfo.serverId)) {
            values.put(Column.MD5,recordInfo.serverId);
        }
        if (!"".equals(recordInfo.uploadUrl)) {
            values.put(Column.SERVER_FILE_ID,recordInfo.uploadUrl);
        }
        if (!"".equals(recordInfo.reportUrl)) {
            values.put(Column.DIAGNOSE_ID,recordInfo.reportUrl);
        }
        // synced is stored inverted: true writes 0 and false writes 1, matching the == 0 test in
        // the readers.
        if (recordInfo.synced) {
            values.put(Column.IS_FROM_SERVER, 0);// 是否从服务器下载
        } else {
            values.put(Column.IS_FROM_SERVER, 1);// 是否从服务器下载
        }
        // Written on every update with no skip test.
        values.put(Column.DATA_FILE_STATUS, recordInfo.fileStatus);

        // fileName is refreshed on the object only; it is not a column and is not stored.
        recordInfo.fileName = DateUtils
                .formatDate(recordInfo.startTime, DateUtils.SHORT_TIME)
                + "-" + recordInfo.owner;

        // Matches by the id saveRecord placed in recordName; if no row has that id nothing
        // changes, and the returned count is ignored.
        databaseManager.database.update("ecgRecord", values,
                "_id=? ",
                new String[] { recordInfo.recordName });

    }

    private synchronized RecordInfo findByFileUniqueId(String fileUniqueId) {
        // Starts as an empty RecordInfo, which is returned as is when no row matches.
        RecordInfo recordInfo = new RecordInfo();
        Cursor cursor = databaseManager.database
                .query(
                        "ecgRecord", null,
                        "fileUniqueId=? ", new String[] { fileUniqueId },
                        null, null, null);
        // Each matching row overwrites the same object, so with several matches the last row read
        // wins.
        while (cursor.moveToNext()) {
            recordInfo.recordName = String.valueOf(cursor.getInt(cursor.getColumnIndex(Column.ID_COLUMN)));
            recordInfo.deviceCode = cursor.getString(cursor.getColumnIndex(Column.DEVICE_ID));
            recordInfo.startTime = cursor.getString(cursor.getColumnIndex(Column.CREATE_RECORD_TIME));
            recordInfo.createdAt = cursor.getString(cursor.getColumnIndex(Column.DURATION));
            recordInfo.patientName = cursor.getString(cursor.getColumnIndex(Column.USER_ID));
            recordInfo.sourceType = cursor.getString(cursor.getColumnIndex(Column.SIZE));
            recordInfo.status = cursor.getInt(cursor.getColumnIndex(Column.SEND_STATUS));
            recordInfo.description = cursor.getString(cursor.getColumnIndex(Column.SEND_TIME));
            recordInfo.tag = cursor.getString(cursor.getColumnIndex(Column.SEND_REPLAY));
            recordInfo.owner = cursor.getString(cursor.getColumnIndex(Column.FILE_UNIQUE_ID));
            recordInfo.heartRate = cursor.getString(cursor.getColumnIndex(Column.AVERAGE_HEART_RATE));
            recordInfo.normalRange = cursor.getString(cursor.getColumnIndex(Column.NORMAL_RANGE));
            recordInfo.suspectedRisk = cursor.getString(cursor.getColumnIndex(Column.SUSPECTED_RISK));
            recordInfo.md5 = cursor.getString(cursor.getColumnIndex(Column.UPLOAD_TIME));
            recordInfo.diagnosis = cursor.getString(cursor.getColumnIndex(Column.DATA_URL));
            recordInfo.fileStatus = cursor.getInt(cursor.getColumnIndex(Column.DATA_FILE_STATUS));
            recordInfo.serverId = cursor.getString(cursor.getColumnIndex(Column.MD5));
            recordInfo.uploadUrl = cursor.getString(cursor.getColumnIndex(Column.SERVER_FILE_ID));
            recordInfo.reportUrl = cursor.getString(cursor.getColumnIndex(Column.DIAGNOSE_ID));
            // IS_FROM_SERVER 0 means synced; any other value, including the 1 saveRecord writes,
            // means not synced.
            if (cursor.getInt(cursor.getColumnIndex(Column.IS_FROM_SERVER)) == 0){
                recordInfo.synced = true;
            }
            else {
                recordInfo.synced = false;
            }

            // Recomputed from the row's startTime and owner, as saveRecord does.
            recordInfo.fileName = DateUtils
                    .formatDate(recordInfo.startTime, DateUtils.SHORT_TIME)
                    + "-" + recordInfo.owner;
        }
        cursor.close();
        return recordInfo;
    }

    private synchronized boolean hasUnassignedRecords() {
        // rawQuery passes no bind arguments, so the condition is written literally into the
        // statement.
        String sql = "select * from ecgRecord"
                + " where (userId is null or userId= \"\");";
        Cursor cursor = databaseManager.rawQuery(sql);
        // Any one matching row is enough: the loop closes the cursor and returns true on the first
        // row it reaches.
        while (cursor.moveToNext()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    public final synchronized ArrayList findByUserId(String userId) {
        ArrayList array = new ArrayList();
        // a null id never matches "userId = null", so the result is empty as well
        if (userId == null || "".equals(userId)) {
            return array;
        }
        // userId is bound as a parameter; rows sort by createRecordTime as text, which for the
        // fixed-width yyyyMMddHHmmss values formatDate expects matches time order.
        String sql = "select * from ecgRecord"
                + " where userId = ? order by createRecordTime desc;";
        Cursor cursor = databaseManager.database.rawQuery(sql, new String[] { userId });
        while (cursor.moveToNext()) {
            RecordInfo recordInfo = new RecordInfo();
            recordInfo.recordName = String.valueOf(cursor.getInt(cursor.getColumnIndex(Column.ID_COLUMN)));
            recordInfo.deviceCode = cursor.getString(cursor.getColumnIndex(Column.DEVICE_ID));
            recordInfo.startTime = cursor.getString(cursor.getColumnIndex(Column.CREATE_RECORD_TIME));
            recordInfo.createdAt = cursor.getString(cursor.getColumnIndex(Column.DURATION));
            recordInfo.patientName = cursor.getString(cursor.getColumnIndex(Column.USER_ID));
            recordInfo.sourceType = cursor.getString(cursor.getColumnIndex(Column.SIZE));
            recordInfo.status = cursor.getInt(cursor.getColumnIndex(Column.SEND_STATUS));
            recordInfo.description = cursor.getString(cursor.getColumnIndex(Column.SEND_TIME));
            recordInfo.tag = cursor.getString(cursor.getColumnIndex(Column.SEND_REPLAY));
            recordInfo.owner = cursor.getString(cursor.getColumnIndex(Column.FILE_UNIQUE_ID));
            recordInfo.heartRate = cursor.getString(cursor.getColumnIndex(Column.AVERAGE_HEART_RATE));
            recordInfo.normalRange = cursor.getString(cursor.getColumnIndex(Column.NORMAL_RANGE));
            recordInfo.suspectedRisk = cursor.getString(cursor.getColumnIndex(Column.SUSPECTED_RISK));
            recordInfo.md5 = cursor.getString(cursor.getColumnIndex(Column.UPLOAD_TIME));
            recordInfo.diagnosis = cursor.getString(cursor.getColumnIndex(Column.DATA_URL));
            recordInfo.fileStatus = cursor.getInt(cursor.getColumnIndex(Column.DATA_FILE_STATUS));
            recordInfo.serverId = cursor.getString(cursor.getColumnIndex(Column.MD5));
            recordInfo.uploadUrl = cursor.getString(cursor.getColumnIndex(Column.SERVER_FILE_ID));
            recordInfo.reportUrl = cursor.getString(cursor.getColumnIndex(Column.DIAGNOSE_ID));
            if (cursor.getInt(cursor.getColumnIndex(Column.IS_FROM_SERVER)) == 0){
                recordInfo.synced = true;
            }
            else {
                recordInfo.synced = false;
            }

            recordInfo.fileName = DateUtils
                    .formatDate(recordInfo.startTime, DateUtils.SHORT_TIME)
                    + "-" + recordInfo.owner;
            // A fresh RecordInfo is built per row, so the list holds one independent object per
            // matching record.
            array.add(recordInfo);
        }
        cursor.close();
        return array;
    }


    public final synchronized ArrayList findAllAsc() {
        // Both wrappers pass a fixed keyword, since queryAllOrdered pastes its argument into the
        // SQL text.
        return queryAllOrdered("asc");
    }

    public final synchronized ArrayList findAllDesc() {
        return queryAllOrdered("desc");
    }

    private synchronized ArrayList queryAllOrdered(String orderDirection) {
        ArrayList array = new ArrayList();
        // orderDirection is concatenated, not bound, because an ORDER BY direction cannot be a ?
        // parameter; it must be "asc" or "desc" for the statement to be valid.
        String sql = "select * from ecgRecord"
                + " order by createRecordTime " + orderDirection + ";";
        Cursor cursor = databaseManager.rawQuery(sql);

        while (cursor.moveToNext()) {
            RecordInfo recordInfo = new RecordInfo();
            recordInfo.recordName = String.valueOf(cursor.getInt(cursor.getColumnIndex(Column.ID_COLUMN)));
            recordInfo.deviceCode = cursor.getString(cursor.getColumnIndex(Column.DEVICE_ID));
            recordInfo.startTime = cursor.getString(cursor.getColumnIndex(Column.CREATE_RECORD_TIME));
            recordInfo.createdAt = cursor.getString(cursor.getColumnIndex(Column.DURATION));
            recordInfo.patientName = cursor.getString(cursor.getColumnIndex(Column.USER_ID));
            recordInfo.sourceType = cursor.getString(cursor.getColumnIndex(Column.SIZE));
            recordInfo.status = cursor.getInt(cursor.getColumnIndex(Column.SEND_STATUS));
            recordInfo.description = cursor.getString(cursor.getColumnIndex(Column.SEND_TIME));
            recordInfo.tag = cursor.getString(cursor.getColumnIndex(Column.SEND_REPLAY));
            recordInfo.owner = cursor.getString(cursor.getColumnIndex(Column.FILE_UNIQUE_ID));
            recordInfo.heartRate = cursor.getString(cursor.getColumnIndex(Column.AVERAGE_HEART_RATE));
            recordInfo.normalRange = cursor.getString(cursor.getColumnIndex(Column.NORMAL_RANGE));
            recordInfo.suspectedRisk = cursor.getString(cursor.getColumnIndex(Column.SUSPECTED_RISK));
            recordInfo.md5 = cursor.getString(cursor.getColumnIndex(Column.UPLOAD_TIME));
            recordInfo.diagnosis = cursor.getString(cursor.getColumnIndex(Column.DATA_URL));
            recordInfo.fileStatus = cursor.getInt(cursor.getColumnIndex(Column.DATA_FILE_STATUS));
            recordInfo.serverId = cursor.getString(cursor.getColumnIndex(Column.MD5));
            recordInfo.uploadUrl = cursor.getString(cursor.getColumnIndex(Column.SERVER_FILE_ID));
            recordInfo.reportUrl = cursor.getString(cursor.getColumnIndex(Column.DIAGNOSE_ID));
            if (cursor.getInt(cursor.getColumnIndex(Column.IS_FROM_SERVER)) == 0){
                recordInfo.synced = true;
            }
            else {
                recordInfo.synced = false;
            }
            // fileName is derived per row the same way as in saveRecord.
            recordInfo.fileName = DateUtils
                    .formatDate(recordInfo.startTime, DateUtils.SHORT_TIME)
                    + "-" + recordInfo.owner;
            array.add(recordInfo);
        }
        cursor.close();
        return array;
    }

    public final synchronized void deleteById(String recordName) {
        // Deletes the row whose _id equals recordName; an unknown id deletes nothing and the count
        // is ignored.
        databaseManager.database.delete("ecgRecord",
                "_id=?", new String[]{recordName});
    }

    /**
     * Returns null for a null record, otherwise delegates to RecordInfo with the given directory.
     */
    private static String zipFilePathOf(RecordInfo record, String dirPath) {
        if (record == null) {
            return null;
        }
        return record.zipFilePath(dirPath);
    }

    /**
     * Same null handling as zipFilePathOf.
     */
    private static String medFilePathOf(RecordInfo record, String dirPath) {
        if (record == null) {
            return null;
        }
        return record.medFilePath(dirPath);
    }

}
