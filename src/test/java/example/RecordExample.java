/*
 * Runs a whole recording through the SDK under Robolectric. The test grants the phone-state
 * permission, plugs in an EcgUnit with a heart rate, and starts a VendorServer with one app, whose
 * url goes into the osdk.server property. The SDK is then initialised, a user is registered and
 * logged in, and a record is started in RECORD_MODE_30 once the unit reports ready; the callbacks
 * only print and set flags. Each step waits on its flag with loopUntil, and the test ends once the
 * server holds an upload, printing it and shutting down the SDK and the server.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.calnenex.osdk.EcgOpenApiCallback.LOGIN_FAIL_MSG;
import com.calnenex.osdk.EcgOpenApiCallback.LoginCallback;
import com.calnenex.osdk.EcgOpenApiCallback.OsdkCallback;
import com.calnenex.osdk.EcgOpenApiCallback.RECORD_FAIL_MSG;
import com.calnenex.osdk.EcgOpenApiCallback.REGISTER_FAIL_MSG;
import com.calnenex.osdk.EcgOpenApiCallback.RecordCallback;
import com.calnenex.osdk.EcgOpenApiCallback.RegisterCallback;
import com.calnenex.osdk.EcgOpenApiHelper;
import com.calnenex.osdk.UserInfo;
import com.calnenex.stubs.EcgUnit;
import com.calnenex.stubs.VendorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The README's example: an app records 30 s from the unit and its record reaches the server.
 * Robolectric is the Android host, EcgUnit the unit and VendorServer the vendor's server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcgUnit.Connection.class)
public class RecordExample {

    /** Runs the main looper, as an app's main thread would, until done is set. */
    static void loopUntil(AtomicBoolean done) throws InterruptedException {
        // Tasks queued on the main looper run only when idle() is called here; the 10 ms sleep
        // gives other threads time between passes. The loop returns only once the flag is true.
        while (!done.get()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        // The host's part: an app with its permissions, the unit plugged in, the server up.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        // Integer.getInteger reads the heartRate system property, for example -DheartRate=90, and
        // falls back to 72 when the property is unset or not a number.
        EcgUnit.plugIn(app).setHeartRate(Integer.getInteger("heartRate", 72));
        VendorServer server = new VendorServer();
        // The same app id and third-party id are passed to initOsdk below.
        server.addApp("app-id", "third-party-id");
        System.setProperty("osdk.server", server.url());

        // Atomic, because callbacks set them while the test thread reads them in loopUntil.
        final AtomicBoolean ready = new AtomicBoolean(), registered = new AtomicBoolean(),
                loggedIn = new AtomicBoolean(), done = new AtomicBoolean();
        final AtomicInteger ecgFrames = new AtomicInteger();
        EcgOpenApiHelper sdk = EcgOpenApiHelper.getInstance();
        sdk.initOsdk(app, "third-party-id", "app-id", "app-secret", "Example clinic", new OsdkCallback() {
            public void usbPlugIn() { System.out.println("usbPlugIn"); }
            public void usbPlugOut() { System.out.println("usbPlugOut"); }
            public void usbSocketLost() { System.out.println("usbSocketLost"); }
            public void usbSocketConnect() { System.out.println("usbSocketConnect"); }
            // deviceReady is the only callback that sets ready; the other device events just
            // print.
            public void deviceReady(int sampleRate) { System.out.println("deviceReady " + sampleRate); ready.set(true); }
            public void deviceNotReady(int status) { System.out.println("deviceNotReady " + status); }
        });

        UserInfo user = new UserInfo();
        user.openId = "patient-1";
        user.userName = "pat";
        user.realName = "Pat Example";
        // registerFailed also sets registered, so the test goes on to log in whether or not
        // registration succeeds.
        sdk.registerUser(user, new RegisterCallback() {
            public void registerOk() { System.out.println("registerOk"); registered.set(true); }
            public void registerFailed(REGISTER_FAIL_MSG msg) { System.out.println("registerFailed " + msg); registered.set(true); }
        });
        loopUntil(registered);
        sdk.login("patient-1", new LoginCallback() {
            public void loginOk() { System.out.println("loginOk"); loggedIn.set(true); }
            public void loginFailed(LOGIN_FAIL_MSG msg) { System.out.println("loginFailed " + msg); }
        });
        loopUntil(loggedIn);
        // Ready is waited for after login; because the flag stays set, a deviceReady delivered
        // earlier is not missed.
        loopUntil(ready);

        sdk.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30, new RecordCallback() {
            // startFailed also sets done, so a refused start ends the wait just as
            // recordStatistics does.
            public void startFailed(RECORD_FAIL_MSG msg) { System.out.println("startFailed " + msg); done.set(true); }
            public void heartRate(int heartRate) { System.out.println("heartRate " + heartRate); }
            // ECG frames are only counted; recordTime prints the running count.
            public void ecg(int[] uV) { ecgFrames.incrementAndGet(); }
            public void RR(int rr) { System.out.println("RR " + rr); }
            public void recordStart(String id) { System.out.println("recordStart " + id); }
            public void recordTime(int s) { System.out.println("recordTime " + s + " (" + ecgFrames + " ecg frames)"); }
            public void recordEnd(String id) { System.out.println("recordEnd " + id); }
            // As reported: average heart rate, % of rates in 60-100 bpm, 100 - % suspected risk.
            public void recordStatistics(String id, int heartRate, int normalRange, int error) {
                System.out.println("recordStatistics " + id + " " + heartRate + " " + normalRange + " " + error);
                done.set(true);
            }
        });
        loopUntil(done);

        // done can be set before the upload arrives, so the test polls the server's uploads every
        // 100 ms.
        while (server.uploads.isEmpty()) {
            Thread.sleep(100);
        }
        VendorServer.Upload upload = server.uploads.get(0);
        System.out.println("server got " + upload.fileName + " " + upload.entries + " " + upload.fields);
        // The SDK is finished before the server stops.
        sdk.finishSdk();
        server.stop();
    }
}
