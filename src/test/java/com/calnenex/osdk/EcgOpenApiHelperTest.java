/*
 * Tests EcgOpenApiHelper from the app's side: starting on a plugged-in unit, unplug and replug
 * events, argument checks, device messages, the 50 Hz filter setting, version and environment
 * queries, and shutdown. The callback appends each event as a string to events, so tests assert
 * the exact order. grantHost gives a fresh helper and USB controller, the permissions, the USB
 * host feature and a 2000 ms ack timeout; releaseSdk finishes the SDK, closes the USB side and
 * restores the 500 Hz default config and 300 ms timeout. newProcess nulls the singletons while
 * settings the SDK saved stay, which the filter test relies on.
 */
package com.calnenex.osdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.b.usb.UsbSerialController;
import com.calnenex.stubs.EcgUnit;
import com.dallatec.control2.DeviceController;
import com.dallatec.model.Leads;
import com.monitor.ecg.DeviceCapabilities;
import com.monitor.ecg.DeviceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import test.com.TestCallEcgActivity;
import test.com.filter.FilterMode;

/** The SDK start as an app runs it from its main thread, on the ECG unit stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcgUnit.Connection.class)
public class EcgOpenApiHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    /**
     * deviceReady records its sample rate and deviceNotReady its status, so a test can check both
     * values.
     */
    private final EcgOpenApiCallback.OsdkCallback callback = new EcgOpenApiCallback.OsdkCallback() {
        public void usbPlugIn() { events.add("plugIn"); }
        public void usbPlugOut() { events.add("plugOut"); }
        public void usbSocketLost() { events.add("lost"); }
        public void usbSocketConnect() { events.add("connect"); }
        public void deviceReady(int sampleRate) { events.add("ready " + sampleRate); }
        public void deviceNotReady(int status) { events.add("notReady " + status); }
    };

    @Before
    public void grantHost() throws Exception {
        newProcess();
        // The USB controller is forgotten too, so no connection from an earlier test is reused.
        clearStatic(UsbSerialController.class);
        // the unit's replies pass the driver's 100 ms read poll: leave room for a loaded machine
        DeviceController.ACK_TIMEOUT_MS = 2000;
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // hasSystemFeature_USB_HOST reports this; one test turns it off again.
        shadowOf(app.getPackageManager()).setSystemFeature(EcgOpenApiHelper.FEATURE_USB_HOST, true);
    }

    @After
    public void releaseSdk() throws Exception {
        // EcgManager.instance may already be null here; finishSdk runs only when an engine exists.
        if (EcgManager.instance != null && EcgManager.instance.ecgEngine != null) {
            EcgOpenApiHelper.getInstance().finishSdk();
        }
        newProcess();
        UsbSerialController usb = UsbSerialController.getInstance(app);
        // The device is closed before the controller, then the controller's singleton is cleared.
        if (usb.device != null) usb.device.close();
        usb.close();
        clearStatic(UsbSerialController.class);
        // Restores the default DeviceConfig to 500 Hz and the ack timeout to 300 ms, so the next
        // test starts from them.
        DeviceConfig.applyToDefault(config(500));
        DeviceController.ACK_TIMEOUT_MS = 300;
    }

    /** A new process: the singletons are gone, what the SDK saved stays. */
    private static void newProcess() throws Exception {
        // EcgManager.instance is assigned directly; the helper's field needs reflection.
        EcgManager.instance = null;
        clearStatic(EcgOpenApiHelper.class);
    }

    private static void clearStatic(Class<?> type) throws Exception {
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static DeviceConfig config(int sampleRate) {
        // Only the sample rate varies between the configs these tests use.
        return new DeviceConfig(Leads.EcgType.ECG_1, sampleRate, 200, Leads.BatteryStatus.BAT_TEMP_ACC, 8, 256,
                DeviceCapabilities.DeviceModel.A04);
    }

    private EcgOpenApiHelper init() throws Exception {
        EcgOpenApiHelper helper = EcgOpenApiHelper.getInstance();
        helper.initOsdk(app, "third-party", "app-id", "secret", "org", callback);
        return helper;
    }

    /** Runs the main looper, as the app's would, until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 s of wall time without failing; the assertion after the call then
        // reports the timeout.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // Each pass advances the looper 100 ms and sleeps 50 ms so work off the main thread
            // can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void initOsdkStartsTheUnitAndReportsItsEvents() throws Exception {
        EcgUnit unit = EcgUnit.plugIn(app);
        EcgOpenApiHelper helper = init();
        runUntil(helper::isDeviceReady);

        // Starting on a plugged unit reports connect then ready at 500 Hz, with no plugIn.
        assertEquals(Arrays.asList("connect", "ready 500"), events);
        assertEquals("U09STANDIN01", helper.getDeviceSN());
        assertEquals(500, helper.getEcgSample());
        // Init also creates the storage directory and starts the upload task.
        assertTrue(new File(EcgManager.instance.storageDir).isDirectory());
        assertTrue(EcgManager.instance.uploadTask.running.get());

        unit.unplug();
        runUntil(() -> events.contains("lost"));
        assertEquals(Arrays.asList("connect", "ready 500", "plugOut", "lost"), events);
        assertFalse(helper.isDeviceReady());
        // Unplugging reports plugOut then lost and clears both the ready state and the serial
        // number.
        assertNull(helper.getDeviceSN());

        // plugged back in, as the app's attach receiver reports it
        events.clear();
        unit = EcgUnit.plugIn(app);
        // The replug is not seen until notifyUSBDeviceAttach; then plugIn precedes connect and
        // ready, and the unit streams again.
        helper.notifyUSBDeviceAttach();
        runUntil(helper::isDeviceReady);
        assertEquals(Arrays.asList("plugIn", "connect", "ready 500"), events);
        assertTrue(unit.isStreaming());
    }

    @Test
    public void notifyUSBDeviceAttachStartsAUnitPluggedInLater() throws Exception {
        EcgOpenApiHelper helper = init();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time with no unit give no events at all.
        assertTrue(events.isEmpty());

        EcgUnit.plugIn(app);
        helper.notifyUSBDeviceAttach();
        runUntil(helper::isDeviceReady);
        assertEquals(Arrays.asList("plugIn", "connect", "ready 500"), events);
    }

    @Test
    public void initOsdkRefusesEmptyArguments() {
        EcgOpenApiHelper helper = EcgOpenApiHelper.getInstance();
        // Each row: a context flag (null for no context, otherwise the app), thirdPartyId, appId,
        // userOrgName, then the expected message; a row whose message starts with sdkCallback
        // passes a null callback. Empty strings give the same ==null messages as null.
        String[][] cases = {
                {null, "third-party", "app-id", "org", "context==null"},
                {"", "third-party", "app-id", "org", "sdkCallback==null"},
                {"", "", "app-id", "org", "thirdPartyId==null"},
                {"", "third-party", null, "org", "appId==null"},
                {"", "third-party", "app-id", "", "userOrgName==null"},
        };
        for (String[] c : cases) {
            Context context = c[0] == null ? null : app;
            EcgOpenApiCallback.OsdkCallback cb = c[4].startsWith("sdkCallback") ? null : callback;
            try {
                helper.initOsdk(context, c[1], c[2], "secret", c[3], cb);
                fail(c[4]);
            } catch (Exception e) {
                // Each refusal is an exception whose message names the bad argument.
                assertEquals(c[4], e.getMessage());
            }
        }
        // No refused call leaves a context behind.
        assertNull(helper.getAppContext());
    }

    @Test
    public void deviceMessagesReachTheCallbackAndTheReadyState() throws Exception {
        EcgOpenApiHelper helper = init();
        // Messages posted to the device handler act as the device's reports; the final events list
        // shows what each becomes.
        Handler device = EcgManager.instance.ecgDevice.handler;

        // As that list shows: 1002 with 1 gives plugIn, 1001 with 2 connect, 1004 carries the
        // config whose 250 Hz rate deviceReady reports, and 1003 with 1 ready.
        device.obtainMessage(1002, 1, 0).sendToTarget();
        device.obtainMessage(1001, 2, 0).sendToTarget();
        device.obtainMessage(1004, config(250)).sendToTarget();
        device.obtainMessage(1003, 1, 0).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.isDeviceReady());
        assertEquals(250, helper.getEcgSample());

        // 1003 with arg1 0 reports notReady with arg2, here -2, and clears the ready state.
        device.obtainMessage(1003, 0, -2).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(helper.isDeviceReady());

        device.obtainMessage(1003, 1, 0).sendToTarget();
        // 1001 with 3 reports lost and clears ready even right after ready.
        device.obtainMessage(1001, 3, 0).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(helper.isDeviceReady());

        // 1001 with 4 also gives lost, and 1002 with 2 gives plugOut.
        device.obtainMessage(1001, 4, 0).sendToTarget();
        device.obtainMessage(1002, 2, 0).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("plugIn", "connect", "ready 250", "notReady -2", "ready 250", "lost",
                "lost", "plugOut"), events);
    }

    @Test
    public void fiftyHertzFilterIsKeptAcrossAStartAndReachesTheNextRecording() throws Exception {
        EcgOpenApiHelper helper = init();
        assertFalse(helper.get50hzFilterIsOpen());
        // The setting is written before finishSdk, then read back after newProcess and a new init.
        helper.set50hzFilter(true);
        assertTrue(helper.get50hzFilterIsOpen());
        helper.finishSdk();

        newProcess();
        EcgUnit.plugIn(app);
        helper = init();
        assertTrue(helper.get50hzFilterIsOpen());
        runUntil(helper::isDeviceReady);
        assertTrue(helper.isDeviceReady());

        EcgManager engine = EcgManager.instance;
        // A user session is saved before recording starts.
        engine.sessionManager.saveUserInfo("open-1", "10001", "0", "", "", "", "", "token");
        Field mode = engine.ecgEngine.session.processor.getClass().getDeclaredField("currentFilterMode");
        mode.setAccessible(true);
        // The processor holds NO while idle; startRecord applies the saved 50 Hz mode to it.
        assertEquals(FilterMode.NO, mode.get(engine.ecgEngine.session.processor));
        engine.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30, null);
        assertEquals(FilterMode._50HZ, mode.get(engine.ecgEngine.session.processor));
        helper.stopRecord();

        helper.set50hzFilter(false);
        assertFalse(helper.get50hzFilterIsOpen());
        // Turning the filter off while the engine is up changes the processor's mode at once,
        // without a new recording.
        assertEquals(FilterMode.NO, mode.get(engine.ecgEngine.session.processor));
    }

    @Test
    public void reportsVersionsNetworkAndUsbHost() throws Exception {
        EcgOpenApiHelper helper = init();
        // The version string must match exactly; the libs report must hold the analyzer's version
        // block and the d2xx entry.
        assertEquals("20160126(1.2)", EcgOpenApiHelper.getOsdkVer());
        String libs = EcgOpenApiHelper.getLibsVersion();
        assertTrue(libs, libs.contains("----ecg-analyze-----\n" + TestCallEcgActivity.ECG_getVersion() + "\n"));
        assertTrue(libs, libs.contains("d2xx:(2.0)"));

        assertTrue(helper.isNetConnect());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // isNetConnect follows the active network info and turns false once it is null.
        assertFalse(helper.isNetConnect());

        assertTrue(helper.hasSystemFeature_USB_HOST());
        shadowOf(app.getPackageManager()).setSystemFeature(EcgOpenApiHelper.FEATURE_USB_HOST, false);
        // Turning the feature off shows at once, so the check is not cached from the earlier call.
        assertFalse(helper.hasSystemFeature_USB_HOST());
    }

    @Test
    public void closeStopsTheEngineAndFinishSdkReleasesIt() throws Exception {
        EcgUnit.plugIn(app);
        EcgOpenApiHelper helper = init();
        runUntil(helper::isDeviceReady);
        assertTrue(UsbSerialController.getInstance(app).isOpen());

        helper.close();
        // close shuts the USB controller and stops the pipeline but keeps the engine, so finishSdk
        // is still needed.
        assertFalse(UsbSerialController.getInstance(app).isOpen());
        assertFalse(EcgManager.instance.ecgEngine.session.pipeline.isRunning());

        helper.finishSdk();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        events.clear();
        helper.initOsdk(app, "other", "other", "other", "other", callback);
        helper.notifyUSBDeviceAttach();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After finishSdk, a further initOsdk and attach notice on the same helper start nothing:
        // no events and no open USB.
        assertTrue(events.toString(), events.isEmpty());
        assertFalse(UsbSerialController.getInstance(app).isOpen());
    }
}
