/*
 * Exercises RecordUploader and UploadManager directly against a VendorServer stub, without the
 * recording path. setUp saves a local account for openId "user1", whose server user is "10001" and
 * token "token1", and builds an uploader that sends requests to the stub's /ecg and /ecg/up URLs
 * and gets login parameters from a lambda. The tests cover a retried zip, a rejected upload, a
 * rejected account, and merging the index of an interrupted record into its MED file. tearDown
 * stops the stub and clears the singletons, since one test touches EcgManager.
 */
package com.calnenex.osdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calnenex.database.RecordDao;
import com.calnenex.database.RecordInfo;
import com.calnenex.database.UserAccount;
import com.calnenex.osdk.data.LoginParams;
import com.calnenex.osdk.server.RequestSender;
import com.calnenex.osdk.server.ServerInfo;
import com.calnenex.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dallatec.reader.RawHeader;
import com.dallatec.reader.RecordBuilder;
import com.dallatec.reader.SampleRecord;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Cache folder shared by the uploader and the tests for MED, zip and index files.
     */
    private final String dir = context.getCacheDir().getPath();
    private VendorServer server;
    private RecordDao dao;
    private AccountManager account;
    private RecordUploader uploader;

    @Before
    public void setUp() throws Exception {
        server = new VendorServer();
        server.addApp("app1", "org1");
        dao = new RecordDao(context);
        account = new AccountManager(context);
        // userId (openId) "user1", phone (the server's User_ID) "10001", deviceId (its account token)
        account.saveUserInfo("user1", "10001", "", "", "", "", "", "token1");
        uploader = new RecordUploader(dir, dao, new RequestSender(new ServerInfo(server.url() + "/ecg", server.url() + "/ecg/up")),
                account, openId -> {
                    LoginParams p = new LoginParams();
                    p.openId = openId;
                    p.appId = "app1";
                    p.thirdPartyId = "org1";
                    p.appPackageId = "com.example.app";
                    return p;
                });
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        RecordJobTest.clearSingletons();
    }

    /** An analysed record of user "10001" with its MED file. */
    private RecordInfo analysedRecord() throws Exception {
        // Saved before the file is written, so medFilePath is taken from the record the DAO
        // returns. patientName is the account's phone "10001", the key the later findByUserId
        // checks use.
        RecordInfo r = new RecordInfo();
        r.startTime = "20261218101010";
        r.owner = "abc";
        r.patientName = "10001";
        r.fileStatus = 22;
        r = dao.saveRecord(r);
        try (FileOutputStream out = new FileOutputStream(r.medFilePath(dir))) {
            out.write("MED".getBytes());
        }
        return r;
    }

    @Test
    public void zipFailedMidwayIsRedoneAndNoFileStaysOpen() throws Exception {
        RecordInfo r = analysedRecord();
        File med = new File(r.medFilePath(dir));
        File away = new File(dir, "away");
        // With the MED file moved away, the first zip cannot read it and the record stays pending;
        // moving it back lets the second zip finish.
        assertTrue(med.renameTo(away));
        uploader.zipRecord(r);
        assertEquals(RecordUploader.STATUS_PENDING, r.status);
        assertTrue(away.renameTo(med));
        uploader.zipRecord(r);
        assertEquals(RecordUploader.STATUS_ZIPPED, r.status);
        try (ZipFile zip = new ZipFile(r.zipFilePath(dir))) {
            assertNotNull(zip.getEntry(med.getName()));
        }
        String zipPath = new File(r.zipFilePath(dir)).getCanonicalPath();
        // Every descriptor in the Linux /proc/self/fd listing is resolved; none may point at the
        // zip, so both zips must have closed it.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().startsWith(zipPath));
        }
    }

    @Test
    public void rejectedUploadIsDeleted() throws Exception {
        RecordInfo r = analysedRecord();
        UserAccount info = account.getInfo();
        // Only the info passed to submitRecord carries the unknown token; the stub rejects it, the
        // record turns failed, and nothing is uploaded.
        info.deviceId = "unknown-token";
        uploader.zipRecord(r);
        assertEquals(RecordUploader.STATUS_ZIPPED, r.status);
        uploader.submitRecord(r, info);
        assertEquals(RecordUploader.STATUS_FAILED, r.status);
        // Deleting a failed record removes its MED file, its zip and its database row.
        uploader.deleteRecordFiles(r);
        assertFalse(new File(r.medFilePath(dir)).exists() || new File(r.zipFilePath(dir)).exists());
        assertTrue(dao.findByUserId("10001").isEmpty());
        assertTrue(server.uploads.isEmpty());
    }

    @Test
    public void rejectedUserLosesRecordsAndIsLoggedOutOnNextStart() throws Exception {
        RecordInfo r = analysedRecord();
        // The helper is obtained first because the next line needs EcgManager.instance to exist.
        EcgOpenApiHelper.getInstance();
        EcgManager.instance.context = context;
        // The server knows no "user1": validation fails.
        assertFalse(uploader.validateAccount(account.getInfo()));
        assertTrue(dao.findByUserId("10001").isEmpty());
        assertFalse(new File(r.medFilePath(dir)).exists());
        assertEquals("user1", account.getAccountId());

        // A fresh EcgManager sharing this account and DAO stands for the next start;
        // purgeLoggedOutUser leaves the account info incomplete.
        EcgManager next = new EcgManager();
        next.sessionManager = account;
        next.database = dao;
        next.purgeLoggedOutUser();
        assertTrue(account.getInfo().isIncomplete());
    }

    @Test
    public void fileTaskMergesTheIndexOfAnInterruptedRecord() throws Exception {
        RecordInfo r = new RecordInfo();
        r.startTime = "20261218101010";
        r.owner = "cut";
        r.patientName = "10001";
        r.fileStatus = UploadManager.STATE_UPLOADING;
        r = dao.saveRecord(r);
        // As a recording cut off leaves it: the count still 0 and the index in its own file.
        SampleRecord header = new SampleRecord("MED".getBytes(), (byte) 1, "SN0000000001".getBytes(), 0L, 10001L, (byte) 1);
        RecordBuilder.addRecord(header, new RawHeader());
        byte[] head = header.toBytes();
        // Builds the MED file as a cut-off recording leaves it: header, 2 + 14400 zero bytes, then
        // one 6-byte frame per second, with a separate .index file holding each frame's offset.
        String prefix = dir + "/" + r.fileName + "_main";
        try (DataOutputStream med = new DataOutputStream(new FileOutputStream(prefix + ".MED"));
             DataOutputStream index = new DataOutputStream(new FileOutputStream(prefix + ".index"))) {
            med.write(head);
            med.write(new byte[2 + 14400]);
            for (int second = 0; second < 3; second++) {
                // Offsets run head.length + 14402, then +6 and +12 for seconds 0 to 2, each the
                // position of the frame written next.
                index.writeInt(head.length + 2 + 14400 + second * 6);
                med.write(new byte[] {-1, -1, 0, 0, 1, 0});
            }
        }
        account.clear();
        // With the account cleared, uploadFile merges the three index entries: the record becomes
        // saved, createdAt becomes "3" and the .index file is removed.
        new UploadManager(dir, dao, account).uploadFile(r);
        assertEquals(UploadManager.STATE_SAVED, r.fileStatus);
        assertEquals("3", r.createdAt);
        assertFalse(new File(prefix + ".index").exists());
    }
}
