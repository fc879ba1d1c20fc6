/*
 * Uploads finished recordings of the current account from a background thread. Each pass of
 * uploadTask copies pendingInfo into a local account and refills queue from the RecordDao. When
 * records are queued and the network is up, it revalidates as needed and lets processPending zip,
 * submit and clean up at most ten records. A record's status moves from 30 (pending) to 31
 * (zipped) to 40 (submitting) to 41 (done) or 42 (failed), and a non-200 reply returns it to 31.
 * lock guards pendingInfo, the queue's own monitor guards queue, and running and uploadAllowed are
 * atomic flags.
 */
package com.calnenex.osdk;

import com.calnenex.database.DateUtils;
import com.calnenex.database.RecordDao;
import com.calnenex.database.RecordInfo;
import com.calnenex.database.UserAccount;
import com.calnenex.osdk.data.LoginParams;
import com.calnenex.osdk.data.Md5Util;
import com.calnenex.osdk.data.UploadInfo;
import com.calnenex.osdk.data.ZipUtil;
import com.calnenex.osdk.request.AppVersionRequest;
import com.calnenex.osdk.request.RecordInfoRequest;
import com.calnenex.osdk.request.ValidateUserRequest;
import com.calnenex.osdk.response.DataResponse;
import com.calnenex.osdk.response.JsonValueReader;
import com.calnenex.osdk.response.LoginResponse;
import com.calnenex.osdk.response.PlainResponse;
import com.calnenex.osdk.server.RequestSender;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipOutputStream;

public final class RecordUploader {

    /**
     * validateAccount returns false when no provider is set or when the provider returns null for
     * the user id.
     */
    public static interface ClientProvider {
        LoginParams getClient(String userId);
    }
    
    public static final int STATUS_PENDING    = 30;
    public static final int STATUS_ZIPPED     = 31;
    public static final int STATUS_SUBMITTING = 40;
    public static final int STATUS_DONE       = 41;
    public static final int STATUS_FAILED     = 42;
    
    /**
     * Set by startUpload and cleared by stop; uploadTask checks it at the top and middle of each
     * pass, so the loop ends at its next check.
     */
    AtomicBoolean running = new AtomicBoolean(false);
    /**
     * True only after the last validateAccount validated the client; processPending submits nothing
     * while it is false.
     */
    AtomicBoolean uploadAllowed = new AtomicBoolean(false);
    private AccountManager account;
    /**
     * Read under lock and copied by the upload thread. setPendingInfo ignores null or incomplete
     * accounts and only replaces this value.
     */
    UserAccount pendingInfo;
    Object lock = new Object();
    Thread uploadThread;
    /**
     * Raw list of RecordInfo that is rebuilt each pass and consumed from its tail by drainQueue;
     * every access is inside synchronized(queue).
     */
    LinkedList queue = new LinkedList();
    private ClientProvider clientProvider;
    private RequestSender transport;
    
    private RecordDao recordStore = null;
    private String rootPath;

    public RecordUploader(String rootPath, RecordDao recordStore, RequestSender transport, AccountManager account, ClientProvider clientProvider) {
        this.recordStore = recordStore;
        this.rootPath = rootPath;
        this.transport = transport;
        this.account = account;
        this.clientProvider = clientProvider;
        this.uploadAllowed.set(false);
    }

    private void setPendingInfo(UserAccount info) {
        if (info == null) return;
        if (info.isIncomplete()) return;
        synchronized(lock) {
            pendingInfo = info;
        }
    }
    
    /**
     * Replaces the whole queue with loadRecords for info.phone, so records taken by drainQueue but
     * not yet finished come back on the next pass. An incomplete or null info leaves the previous
     * queue as it was.
     */
    private void reloadQueue(UserAccount info) {
        if (info == null) return;
        if (info.isIncomplete()) return;
        synchronized(queue) {
            queue.clear();
            ArrayList ml = loadRecords(info.phone);
            int i;
            for (i=0; i<ml.size(); i++) {
                queue.add(ml.get(i));
            }
        }
    }
    
    private void startUpload() {
        // While running is true no second thread is started; stop clears the flag and the
        // reference and lets the current thread end by itself.
        if (running.get()) return;
        running.set(true);
        uploadThread = new Thread(uploadTask, "upload");
        uploadThread.start();
    }
    
    public final void stop() {
        running.set(false);
        uploadThread = null;
    }
    
    final Runnable uploadTask = new Runnable() {
        
        @Override
        public final void run() {
            // Lives for the whole thread, so the token set by validateAccount, or the fields it
            // clears, carry into later passes.
            UserAccount info = new UserAccount();
            while (running.get()) {
                // init
                synchronized(lock) {
                    if (pendingInfo != null) {
                        // The token (sent as Org_ID) is set by the last validation, not by the
                        // session, so it is kept across the copy.
                        String token = info.token;
                        info.copyFrom(pendingInfo);
                        info.token = token;
                    }
                }
                reloadQueue(info);
                if (running.get()) {
                    // network detection
                    boolean stateOk = true;
                    synchronized(queue) {
                        if (queue.isEmpty()) {
                            stateOk = false;
                        }
                    }
                    // The network check runs only when there is something to send.
                    if (stateOk) {
                        if (EcgOpenApiHelper.getInstance().isNetConnect()) {
                            stateOk = true;
                        } else {
                            stateOk = false;
                        }
                    }
                    // upload periodically
                    if (stateOk) {
                        // processPending also requires uploadAllowed, so after a failed validation
                        // nothing is submitted on the same pass.
                        revalidatePeriodically(info);
                    }
                    // upload newly generated
                    if (stateOk) {
                        processPending(info);
                    }
                    // sleep, loop
                    try {
                        // Sets a one-second pause between passes; an interruption is only logged
                        // and the loop goes on while running is true.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    
    private static void doNothing() {}
    
    final static long POLL_INTERVAL = 60 * 1000;
    long lastValidationTime = 0;
    /**
     * Validates when uploadAllowed is false, or when POLL_INTERVAL * 30 = 1,800,000 ms (30
     * minutes) have passed since the last validation. The first call sets lastValidationTime to
     * now, so a first pass with uploadAllowed false validates at once. A pass 29 minutes after a
     * success does not validate.
     */
    private void revalidatePeriodically(UserAccount info) {
        if (info == null) return;
        if (info.isIncomplete()) return;
        if (lastValidationTime == 0) lastValidationTime = System.currentTimeMillis();
        boolean fire = true;
        if (!uploadAllowed.get()) {
            fire = true;
        } else if (System.currentTimeMillis() - lastValidationTime >= POLL_INTERVAL * 30) {
            fire = true;
        } else {
            fire = false;
        }
        if (fire) {
            // Keeps uploading disabled for the whole validation and records the time whatever the
            // outcome.
            uploadAllowed.set(false);
            boolean success = validateAccount(info);
            uploadAllowed.set(success);
            lastValidationTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Returns true only when the network is up, the provider gives params, checkStatus returns 1,
     * and the validation reply is 200 with a valid body. A 200 with an invalid body marks the
     * phone's records failed and deletes their files. It also stores info.userId as the account id
     * and clears info's fields, so later passes skip work until pendingInfo is copied in again.
     */
    final boolean validateAccount(UserAccount info) {
        boolean good = false;
        if (!EcgOpenApiHelper.getInstance().isNetConnect()) return false;
        LoginParams param = null;
        if (null != clientProvider) {
            param = clientProvider.getClient(info.userId);
        }
        if (null == param) {
            return false;
        }
        int status = checkStatus();
        if (status == 1) {
            ValidateUserRequest req = new ValidateUserRequest();
            LoginResponse resp = new LoginResponse(new JsonValueReader());
            req.setValues(param.openId, param.appId, param.thirdPartyId, param.appPackageId);
            // Set before the request, whatever its outcome; this is the token the run loop keeps
            // across copies of pendingInfo.
            info.token = param.thirdPartyId;
            try {
                transport.execute(req, resp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (resp.getResponseCode() == 200) {
                if (resp.isValid()) {
                    good = true;
                } else {
                    discardRecords(info.phone);
                    account.setAccountId(info.userId);
                    info.clearFields();
                }
            }
        }
        return good;
    }
    
    /**
     * Maps the version request to 1 for a 200 with a valid body, -1 for a 200 with an invalid
     * body, and 0 for any other code. Callers proceed only on 1.
     */
    private int checkStatus() {
        AppVersionRequest req = new AppVersionRequest();
        DataResponse resp = new DataResponse(new JsonValueReader());
        try {
            transport.execute(req, resp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (resp.getResponseCode() == 200) {
            if (resp.isValid()) {
                return 1;
            } else {
                return -1;
            }
        } else {
            return 0;
        }
    }
    
    /**
     * Filters on fileStatus equal to UploadManager.STATE_DONE, not on upload status, so submitted
     * or failed records are still returned until their rows are deleted.
     */
    final ArrayList loadRecords(String patientName) {
        ArrayList list = recordStore.findByUserId(patientName);
        ArrayList ml = new ArrayList();
        for (int i=0; i<list.size(); i++) {
            RecordInfo r = (RecordInfo)list.get(i);
            if (r.fileStatus == UploadManager.STATE_DONE) {
                ml.add(r);
            }
        }
        return ml;
    }
    
    private void processPending(UserAccount info) {
        if (info == null) return;
        if (info.isIncomplete()) return;
        if (!uploadAllowed.get()) return;
        // Per record the steps run in order zip, submit, delete, and each step checks status
        // itself. A record whose zipping failed stays at 30, so submitRecord skips it and
        // deleteRecordFiles keeps it.
        ArrayList pendingRecords = drainQueue(info);
        int i=0;
        int size = pendingRecords.size();
        while (i<size) {
            RecordInfo r = (RecordInfo)pendingRecords.get(i);
            if (matchesRecord(r, info)) {
                zipRecord(r);
                submitRecord(r, info);
                deleteRecordFiles(r);
            }
            i++;
        }
    }
    
    /**
     * Makes ten attempts, taking from the tail whenever the queue is non-empty. With 4 queued it
     * returns at most 4; with 15 it takes 10 and leaves 5 for reloadQueue to replace. Records
     * failing matchesRecord are dropped from the queue.
     */
    final ArrayList drainQueue(UserAccount info) {
        ArrayList ml = new ArrayList();
        synchronized(queue) {
            int i = 0;
            while (i<10) {
                if (!queue.isEmpty()) {
                    RecordInfo r = (RecordInfo) queue.removeLast();
                    if (matchesRecord(r, info)) {
                        ml.add(r);
                    }
                }
                i++;
            }
        }
        return ml;
    }
    
    /**
     * Accepts a record whose fileStatus is at least STATE_DONE and whose patientName equals the
     * account's phone.
     */
    private static boolean matchesRecord(RecordInfo r, UserAccount info) {
        if (r == null) return false;
        if (r.fileStatus < UploadManager.STATE_DONE) {
            return false;
        }
        if (r.patientName.equals(info.phone) == false) {
            return false;
        }
        return true;
    }
    
    /**
     * Runs the same zip, submit and delete sequence as processPending, for one record, after the
     * same checks as matchesRecord.
     */
    private void processRecord(RecordInfo r, UserAccount info) {
        if (r == null) return;
        if (r.fileStatus < UploadManager.STATE_DONE) {
            return;
        }
        if (r.patientName.equals(info.phone) == false) {
            return;
        }
        if (r.status <= STATUS_PENDING) {
            r.status = STATUS_PENDING;
            recordStore.updateRecord(r);
        }
        if (r.status == STATUS_PENDING) {
            r.status = STATUS_PENDING;
            String filePath = getZipPath(r);
            String srcPath = getSourcePath(r);
            File zipFile = new File(filePath);
            try {
                // An existing zip is reused, so an interrupted run does not re-compress; it is
                // written under a ".part" name and takes the zip's name only once complete. Its MD5
                // is still recomputed and becomes both serverId and the file MD5 sent.
                if (!zipFile.exists()) {
                    File part = new File(filePath + ".part");
                    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(part))) {
                        File source = new File(srcPath);
                        String relPath = source.getParent() + File.separator;
                        ZipUtil.addToZip(relPath, source.getName(), out);
                        out.finish();
                    }
                    part.renameTo(zipFile);
                }
                String md5 = Md5Util.md5OfFile(zipFile);
                r.serverId = md5;
                r.status = STATUS_ZIPPED;
                recordStore.updateRecord(r);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (info == null || info.isIncomplete()) {
            doNothing();
        } else if (info.phone.equals(r.patientName) == false) {
            doNothing();
        } else if (r.status < STATUS_ZIPPED || r.status >= STATUS_DONE) {
            doNothing();
        } else {
            int status = checkStatus();
            if (status == 1) {
                // Holds the formatted submission time, not a hash; buildUploadInfo copies it as
                // uploadTime.
                r.md5 = DateUtils.formatMillis(System.currentTimeMillis()+"");
                r.status = STATUS_SUBMITTING;
                recordStore.updateRecord(r);
                UploadInfo uploadInfo = buildUploadInfo(r, info);
                String filePath = getZipPath(r);
                File zipFile = new File(filePath);
                // submit
                if (zipFile.exists()) {
                    RecordInfoRequest req = new RecordInfoRequest();
                    req.userId = info.deviceId;
                    req.orgId = info.token;
                    req.fileId = r.serverId;
                    req.fileStartTime = r.startTime;
                    req.fileTimeLong = r.createdAt;
                    req.extraInfo = "1";
                    req.fileSize = r.sourceType;
                    req.fileMd5 = r.serverId;
                    req.averageHeartRate = r.heartRate;
                    req.normalRange = r.normalRange;
                    req.abnormalRhythm = r.suspectedRisk;
                    req.deviceSn = r.deviceCode;
                    req.file = zipFile;
                    PlainResponse resp = new PlainResponse(new JsonValueReader());
                    try {
                        transport.execute(req, resp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    if (resp.getResponseCode() == 200) {
                        if (resp.isValid()) {
                            r.status = STATUS_DONE;
                        } else {
                            r.status = STATUS_FAILED;
                        }
                    } else {
                        r.status = STATUS_ZIPPED;
                    }
                    recordStore.updateRecord(r);
                }
            }
        }
        deleteRecordFiles(r);
    }
    
    /**
     * Acts only at status 41 or 42. The row is deleted only when every existing file was deleted;
     * otherwise the record is loaded again and the deletion retried on a later pass.
     */
    final void deleteRecordFiles(RecordInfo record) {
        if (record.status >= STATUS_DONE) {
            String filePath = getSourcePath(record);
            File f = new File(filePath);
            boolean ok = true;
            if (f.exists()) {
                ok = f.delete();
            }
            filePath = getZipPath(record);
            f = new File(filePath);
            if (f.exists()) {
                ok = f.delete() && ok;
            }
            if (ok) {
                recordStore.deleteById(record.recordName);
            }
        }
    }
    
    /**
     * Status 30 or below is normalised to 30 and saved, and only status 30 is zipped. For example,
     * status 0 becomes 30, then 31 after zipping, while status 40 is left untouched. On an
     * exception the status stays 30, so the next pass tries again.
     */
    final void zipRecord(RecordInfo r) {
        if (r.status <= STATUS_PENDING) {
            r.status = STATUS_PENDING;
            recordStore.updateRecord(r);
        }
        if (r.status == STATUS_PENDING) {
            r.status = STATUS_PENDING;
            String filePath = getZipPath(r);
            String srcPath = getSourcePath(r);
            File zipFile = new File(filePath);
            try {
                if (!zipFile.exists()) {
                    File part = new File(filePath + ".part");
                    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(part))) {
                        File source = new File(srcPath);
                        String relPath = source.getParent() + File.separator;
                        ZipUtil.addToZip(relPath, source.getName(), out);
                        out.finish();
                    }
                    part.renameTo(zipFile);
                }
                String md5 = Md5Util.md5OfFile(zipFile);
                r.serverId = md5;
                r.status = STATUS_ZIPPED;
                recordStore.updateRecord(r);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private String getRootPath() {
        return rootPath;
    }
    
    private String getZipPath(RecordInfo record) {
        if (null == record) return null;
        return record.zipFilePath(getRootPath());
    }
    
    private String getSourcePath(RecordInfo record) {
        if (null == record) return null;
        return record.medFilePath(getRootPath());
    }
    
    /**
     * Sends records with status from 31 up to 40, so a record left at 40 by an interrupted submit
     * is sent again. Status 40 is saved before the request. Afterwards a 200 with a valid body
     * gives 41, a 200 with an invalid body gives 42, and any other code gives 31 for a retry.
     */
    final void submitRecord(RecordInfo r, UserAccount info) {
        if (info == null) return;
        if (info.isIncomplete()) return;
        if (info.phone.equals(r.patientName) == false) {
            return;
        }
        if (r.status < STATUS_ZIPPED || r.status >= STATUS_DONE) {
            return;
        }
        int status = checkStatus();
        if (status != 1) {
            return;
        } else {
            r.md5 = DateUtils.formatMillis(System.currentTimeMillis()+"");
            r.status = STATUS_SUBMITTING;
            recordStore.updateRecord(r);
            UploadInfo uploadInfo = buildUploadInfo(r, info);
            String filePath = getZipPath(r);
            File zipFile = new File(filePath);
            // submit
            if (zipFile.exists()) {
                RecordInfoRequest req = new RecordInfoRequest();
                req.userId = info.deviceId;
                // orgId is the thirdPartyId that validateAccount wrote into info.token, not a
                // value from the stored account.
                req.orgId = info.token;
                req.fileId = r.serverId;
                req.fileStartTime = r.startTime;
                req.fileTimeLong = r.createdAt;
                req.extraInfo = "1";
                req.fileSize = r.sourceType;
                req.fileMd5 = r.serverId;
                req.averageHeartRate = r.heartRate;
                req.normalRange = r.normalRange;
                req.abnormalRhythm = r.suspectedRisk;
                req.deviceSn = r.deviceCode;
                req.file = zipFile;
                PlainResponse resp = new PlainResponse(new JsonValueReader());
                try {
                    transport.execute(req, resp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                if (resp.getResponseCode() == 200) {
                    if (resp.isValid()) {
                        r.status = STATUS_DONE;
                    } else {
                        r.status = STATUS_FAILED;
                    }
                } else {
                    r.status = STATUS_ZIPPED;
                }
                recordStore.updateRecord(r);
            }
        }
    }

    /**
     * Maps record and account fields into an UploadInfo, with fixed "1" for file type and
     * compression id, "android" for the OS, and empty strings for the sport fields. Returns null
     * only for a null record.
     */
    private static UploadInfo buildUploadInfo(RecordInfo r, UserAccount info) {
        if (r == null) return null;
        UploadInfo uploadInfo = new UploadInfo();
        uploadInfo.orgId = info.token;
        uploadInfo.areaId = info.nickname;
        uploadInfo.startTime = r.startTime;
        uploadInfo.uploadTime = r.md5;
        uploadInfo.fileTimeLong = r.createdAt;
        uploadInfo.fileSize = r.sourceType;
        uploadInfo.fileType = "1";
        uploadInfo.patientId = r.patientName;
        uploadInfo.patientName = info.address;
        uploadInfo.devId = r.deviceCode;
        uploadInfo.md5 = r.serverId;
        uploadInfo.compressAlgorithmId = "1";
        uploadInfo.termnlOs = "android";
        uploadInfo.avgHeartRate = r.heartRate;
        uploadInfo.heartRateNormalRange = r.normalRange;
        uploadInfo.abnormalRhythmsProbability = r.suspectedRisk;
        uploadInfo.fileUniqueId = r.owner;
        uploadInfo.sportStartTime = "";
        uploadInfo.avgHeartRateInSport = "";
        uploadInfo.durationInSport = "";
        uploadInfo.energyConsumption = "";
        uploadInfo.maxHeartRate = "";
        uploadInfo.movingDistance = "";
        uploadInfo.avgHeartRateAfterSport = "";
        uploadInfo.abnormalRhythmsProbabilityAfterSport = "";
        uploadInfo.reservedField = info.email;
        return uploadInfo;
    }
    /**
     * Marks every STATE_DONE record of the patient as 42 before deleting files, so
     * deleteRecordFiles, which acts at 41 or above, removes their files and rows. Runs under the
     * queue monitor, so no queue access overlaps it.
     */
    private void discardRecords(String patientName) {
        synchronized (queue) {
            ArrayList list = loadRecords(patientName);
            for (int i=0; i<list.size(); i++) {
                RecordInfo r = (RecordInfo)list.get(i);
                r.status = STATUS_FAILED;
                recordStore.updateRecord(r);
            }
            // delete files
            for (int i=0; i<list.size(); i++) {
                RecordInfo r = (RecordInfo)list.get(i);
                deleteRecordFiles(r);
            }
        }
    }
    
}
