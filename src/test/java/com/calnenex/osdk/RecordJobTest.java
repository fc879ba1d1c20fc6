/*
 * Drives EcgOpenApiHelper end to end under Robolectric, against a VendorServer stub that knows app
 * "app1" of "org1" and an EcgUnit stub reached through the shadowed USB connection. Every callback
 * appends a string to one synchronized event list, and await polls that list while idling the main
 * looper, so the assertions check which callbacks fired and with what values. setUp and tearDown
 * both clear the singletons, so each test's getInstance builds a new helper. One test inits,
 * registers, logs in, records and uploads twice, then meets a silent unit; the other checks the
 * order in which startRecord refuses.
 */
package com.calnenex.osdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.calnenex.database.RecordDao;
import com.calnenex.database.RecordInfo;
import com.calnenex.stubs.EcgUnit;
import com.calnenex.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcgUnit.Connection.class)
public class RecordJobTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled from callback threads and read by the test thread; iterating a synchronized list
     * needs a lock on the list itself, which seen and has take.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private VendorServer server;
    private EcgUnit unit;
    private EcgOpenApiHelper helper;

    /**
     * Each callback logs one line whose leading words are what has matches on; ecg logs no
     * samples, so every frame adds one "ecg".
     */
    private final EcgOpenApiCallback.RecordCallback record = new EcgOpenApiCallback.RecordCallback() {
        public void startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG errorCode) { events.add("startFailed " + errorCode); }
        public void heartRate(int heartRate) { events.add("heartRate " + heartRate); }
        public void ecg(int[] ecgData) { events.add("ecg"); }
        public void RR(int rr) { events.add("RR " + rr); }
        public void recordStart(String json) { events.add("recordStart " + json); }
        public void recordTime(int timeInSecond) { events.add("recordTime " + timeInSecond); }
        public void recordEnd(String json) { events.add("recordEnd " + json); }
        public void recordStatistics(String json, int heartRate, int normalRange, int error) {
            events.add("recordStatistics " + json + " " + heartRate + " " + normalRange + " " + error);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new VendorServer();
        server.addApp("app1", "org1");
        // The stub's URL goes into the osdk.server property before the helper is obtained below.
        System.setProperty("osdk.server", server.url());
        shadowOf(context).grantPermissions("android.permission.READ_PHONE_STATE");
        // Cleared before getInstance so the helper here is new, not one left by an earlier test in
        // the same JVM.
        clearSingletons();
        // the unit's replies pass the driver's 100 ms read poll: leave room for a loaded machine
        com.dallatec.control2.DeviceController.ACK_TIMEOUT_MS = 2000;
        helper = EcgOpenApiHelper.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        // Order: the SDK is finished and the USB controller closed before the stub stops, then the
        // singletons are cleared and the ack timeout goes back to 300 ms for whatever runs next.
        helper.finishSdk();
        com.b.usb.UsbSerialController.getInstance(context).close();
        server.stop();
        clearSingletons();
        com.dallatec.control2.DeviceController.ACK_TIMEOUT_MS = 300;
    }

    /** A new process for the next test. */
    static void clearSingletons() throws Exception {
        // For each of the three classes, the static field named "instance" is set to null by
        // reflection; a class without that field makes getDeclaredField throw. UploadRulesTest
        // reuses this.
        for (Class<?> c : new Class<?>[] {EcgOpenApiHelper.class, EcgManager.class, com.b.usb.UsbSerialController.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Waits at most 60 s, idling the main looper every 20 ms so posted callbacks run, and gives up
     * early once a deviceNotReady event is logged; then fails with the sorted event set as its
     * message unless done holds.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && !has("deviceNotReady") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(seen(), done.getAsBoolean());
    }

    private String seen() {
        synchronized (events) {
            // A TreeSet sorts and drops duplicates, so hundreds of "ecg" lines show as one in a
            // failure message.
            return new TreeSet<String>(events).toString();
        }
    }

    private boolean has(String prefix) {
        synchronized (events) {
            for (String e : events) {
                // Prefix match, so "register" is met by both registerOk and registerFailed, and
                // "RR" by any RR value.
                if (e.startsWith(prefix)) return true;
            }
        }
        return false;
    }

    private void init() throws Exception {
        // Only deviceNotReady is logged, and that event also ends any await early.
        helper.initOsdk(context, "org1", "app1", "secret", "Org", new EcgOpenApiCallback.OsdkCallback() {
            public void usbPlugIn() {}
            public void usbPlugOut() {}
            public void usbSocketLost() {}
            public void usbSocketConnect() {}
            public void deviceReady(int sampleRate) {}
            public void deviceNotReady(int status) { events.add("deviceNotReady " + status); }
        });
    }

    /** Registers and logs in "user1". */
    private void login() throws Exception {
        UserInfo user = new UserInfo();
        user.openId = "user1";
        user.userName = "nick";
        user.realName = "Full Name";
        helper.registerUser(user, new EcgOpenApiCallback.RegisterCallback() {
            public void registerOk() { events.add("registerOk"); }
            public void registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG errorCode) { events.add("registerFailed " + errorCode); }
        });
        // Waits for either outcome; login then logs its own result.
        await(() -> has("register"));
        helper.login("user1", new EcgOpenApiCallback.LoginCallback() {
            public void loginOk() { events.add("loginOk"); }
            public void loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG failMsg) { events.add("loginFailed " + failMsg); }
        });
        await(() -> has("login"));
    }

    /** Records until the given second, stops and waits for the statistics and the upload. */
    private String recordAndUpload(int heartRate, int seconds) throws Exception {
        await(() -> helper.isDeviceReady());
        unit.setHeartRate(heartRate);
        // 120000 ms per minute over two beats: at 75 bpm the wait is 1600 ms, at 50 bpm 2400 ms.
        long settled = System.currentTimeMillis() + 120000 / heartRate; // two beats at the new rate
        await(() -> System.currentTimeMillis() > settled);
        // Cleared so that everything asserted below comes from this recording only.
        events.clear();
        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30, record);
        await(() -> has("recordTime " + seconds));
        assertTrue(helper.isRunningRecord());
        // A second start while one runs must fail with RECORD_FAIL_A_RECORD_RUNNING, which the
        // assertion below requires.
        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30, record);
        helper.stopRecord();
        await(() -> has("recordStatistics"));
        assertFalse(helper.isRunningRecord());
        assertTrue(seen(), has("recordStart") && has("ecg") && has("heartRate " + heartRate) && has("RR") && has("recordEnd")
                && has("startFailed RECORD_FAIL_A_RECORD_RUNNING"));
        // Counted after the statistics arrive, so the wait is for an upload newer than any before
        // this recording.
        int uploads = server.uploads.size();
        await(() -> server.uploads.size() > uploads);
        // Returns the first statistics line, or null if none was logged.
        for (String e : events) {
            if (e.startsWith("recordStatistics")) return e;
        }
        return null;
    }

    @Test
    public void recordsAnalysesAndUploads() throws Exception {
        unit = EcgUnit.plugIn(context);
        init();
        login();
        RecordDao dao = new RecordDao(context);
        // The first number of the statistics line goes from 1 here to 2 in the second recording.
        assertEquals("recordStatistics 1 75 100 100", recordAndUpload(75, 5));
        assertEquals("org1", server.uploads.get(0).fields.get("Org_ID"));
        assertEquals("75", server.uploads.get(0).fields.get("Average_Heart_Rate"));
        // What was sent is deleted: row, MED file and zip.
        await(() -> dao.findAllAsc().isEmpty() && new File(context.getCacheDir(), "ecgvendor/osdk/" + context.getPackageName()).list().length == 0);

        assertEquals("recordStatistics 2 50 0 100", recordAndUpload(50, 6));
        assertEquals("org1", server.uploads.get(1).fields.get("Org_ID"));

        // A unit that does not answer StartRecordTask's probe refuses the start.
        unit.setAcknowledging(false);
        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30, record);
        await(() -> has("startFailed RECORD_FAIL_DEVICE_NO_RESPOND"));
    }

    @Test
    public void startIsRefused() throws Exception {
        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30, record);
        init();
        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30, record);
        login();
        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30, record);
        assertEquals("[startFailed RECORD_FAIL_OSDK_INIT_ERROR, startFailed RECORD_FAIL_NOT_LOGIN, registerOk, loginOk, "
                + "startFailed RECORD_FAIL_DEVICE_NOT_READY]", events.toString());
    }
}
