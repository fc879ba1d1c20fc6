/*
 * Runs registerUser and login through EcgOpenApiHelper against a VendorServer that knows app
 * "app-1" for third party "third-1", and checks which outcome each call reports. setUp forgets the
 * SDK singletons, starts the server and puts its url in the osdk.server property before the helper
 * is created; tearDown finishes the SDK when an engine exists, closes the USB controller and stops
 * the server. Results feeds a blocking queue that register() and login() poll for up to 20 s. One
 * test posts a multipart form straight to a bare HttpServer to check the closing boundary.
 */
package com.calnenex.osdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.b.usb.UsbSerialController;
import com.calnenex.osdk.EcgOpenApiCallback.LOGIN_FAIL_MSG;
import com.calnenex.osdk.EcgOpenApiCallback.REGISTER_FAIL_MSG;
import com.calnenex.osdk.data.MultipartHttpClient;
import com.calnenex.stubs.EcgUnit;
import com.calnenex.stubs.VendorServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * registerUser and login as an app calls them, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcgUnit.Connection.class)
public class AccountJobsTest {
    private VendorServer server;
    private EcgOpenApiHelper helper;
    /**
     * Holds "ok" or a failure enum per call; a poll that times out returns null, which fails the
     * comparison.
     */
    private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();

    /** Hands each callback's outcome to the test thread: "ok" or the failure code. */
    private final class Results implements EcgOpenApiCallback.LoginCallback, EcgOpenApiCallback.RegisterCallback {
        public void loginOk() {
            results.add("ok");
        }

        public void loginFailed(LOGIN_FAIL_MSG msg) {
            results.add(msg);
        }

        public void registerOk() {
            results.add("ok");
        }

        public void registerFailed(REGISTER_FAIL_MSG msg) {
            results.add(msg);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs before getInstance, so helper is a new instance and not one left by an earlier
        // test.
        forgetSingletons();
        server = new VendorServer();
        server.addApp("app-1", "third-1");
        // Cleared again in tearDown, so no later test inherits this server's address.
        System.setProperty("osdk.server", server.url());
        helper = EcgOpenApiHelper.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        // finishSdk runs only when an engine exists, so tests that never call init skip it.
        if (EcgManager.instance.ecgEngine != null) {
            helper.finishSdk();
        }
        // The USB controller is closed before its singleton is forgotten.
        UsbSerialController.getInstance(RuntimeEnvironment.getApplication()).close();
        forgetSingletons();
        server.stop();
        System.clearProperty("osdk.server");
    }

    /** As in a new process: the SDK's singletons are gone. */
    private static void forgetSingletons() throws Exception {
        // Each class must keep a static field named instance; otherwise getDeclaredField throws
        // NoSuchFieldException and the test fails in setUp or tearDown.
        for (Class<?> c : new Class<?>[] {EcgOpenApiHelper.class, EcgManager.class, UsbSerialController.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private void init(String appId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before initOsdk runs, as it would be for an app holding it.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        // The device callbacks are left empty; these tests check only the account results.
        helper.initOsdk(app, "third-1", appId, "secret", "Clinic", new EcgOpenApiCallback.OsdkCallback() {
            public void deviceReady(int sampleRate) {}
            public void deviceNotReady(int code) {}
            public void usbPlugIn() {}
            public void usbPlugOut() {}
            public void usbSocketConnect() {}
            public void usbSocketLost() {}
        });
    }

    /**
     * Every field holds a value that passes checkParams, as registerChecksTheFieldsBeforeSending
     * confirms; tests spoil one field at a time.
     */
    private static UserInfo user(String openId) {
        UserInfo u = new UserInfo();
        u.openId = openId;
        u.userName = "nick-" + openId;
        u.realName = "Name " + openId;
        u.phone = "13800138000";
        u.email = openId + "@example.org";
        u.sex = UserInfo.SEX.FAMALE;
        u.age = 42;
        return u;
    }

    private Object register(UserInfo u) throws Exception {
        helper.registerUser(u, new Results());
        return results.poll(20, TimeUnit.SECONDS);
    }

    private Object login(String openId) throws Exception {
        helper.login(openId, new Results());
        return results.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void registerUserRegistersOnceThenReportsUserExists() throws Exception {
        init("app-1");
        assertEquals("ok", register(user("u1")));
        // The server already holds u1, so the second call fails with USER_EXIST instead of
        // succeeding again.
        assertEquals(REGISTER_FAIL_MSG.REGISTER_FAIL_USER_EXIST, register(user("u1")));
    }

    @Test
    public void loginValidatesTheUserAndHandsTheSessionToTheUploader() throws Exception {
        init("app-1");
        register(user("u1"));
        assertEquals("ok", login("u1"));
        assertTrue(helper.hasLogin());
        // A successful login gives the upload task's pending info this user id, complete enough to
        // upload.
        assertEquals("u1", EcgManager.instance.uploadTask.pendingInfo.userId);
        assertFalse(EcgManager.instance.uploadTask.pendingInfo.isIncomplete());

        assertEquals(LOGIN_FAIL_MSG.LOGIN_FAIL_NO_USER, login("nobody"));
        assertFalse(helper.hasLogin());
        // A failed login ends the session: hasLogin turns false and the saved info is incomplete
        // again.
        assertTrue(EcgManager.instance.sessionManager.getInfo().isIncomplete());
    }

    @Test
    public void loginAndRegisterRefuseBeforeInitAndWithoutOpenId() throws Exception {
        // Before initOsdk both calls refuse with their INIT_ERROR codes.
        assertEquals(LOGIN_FAIL_MSG.LOGIN_FAIL_OSDK_INIT_ERROR, login("u1"));
        assertEquals(REGISTER_FAIL_MSG.REGISTER_FAIL_OSDK_INIT_ERROR, register(user("u1")));
        init("app-1");
        // After init an empty openId is refused as NO_OPENID.
        assertEquals(LOGIN_FAIL_MSG.LOGIN_FAIL_NO_OPENID, login(""));
    }

    @Test
    public void registerChecksTheFieldsBeforeSending() throws Exception {
        init("app-1");
        UserInfo noName = user("u1");
        noName.realName = "";
        assertEquals(REGISTER_FAIL_MSG.REGISTER_FAIL_USER_INFO_EMPTY, register(noName));
        UserInfo[] bad = {user("u1"), user("u1"), user("u1"), user("u1")};
        // Each copy breaks one field: a 10-digit phone, an email with no dot after @, a
        // 46-character openId and a negative age.
        bad[0].phone = "1380013800";
        bad[1].email = "u1@example";
        bad[2].openId = "0123456789012345678901234567890123456789012345";
        bad[3].age = -1;
        for (UserInfo u : bad) {
            assertEquals(REGISTER_FAIL_MSG.REGISTER_FAIL_USER_INFO_ERROR, register(u));
        }
        // checkParams names the failing field, here the phone.
        assertEquals(UserInfo.UserInfoError.UserInfoError_Phone, bad[0].checkParams());
        assertEquals(UserInfo.UserInfoError.UserInfoError_No, user("u1").checkParams());
        // nothing reached the server: the user is still free
        assertEquals("ok", register(user("u1")));
    }

    @Test
    public void serverCodesMapToTheirFailures() throws Exception {
        // The server knows only app-1, so both calls come back with the app-id error.
        init("app-unknown");
        assertEquals(REGISTER_FAIL_MSG.SYS_APP_ID_ERROR, register(user("u1")));
        assertEquals(LOGIN_FAIL_MSG.SYS_APP_ID_ERROR, login("u1"));
        // With the server's minimum version raised to 9.0, both calls report a low version.
        server.minVersion = "9.0";
        assertEquals(REGISTER_FAIL_MSG.SYS_LOW_VERSION, register(user("u1")));
        assertEquals(LOGIN_FAIL_MSG.SYS_LOW_VERSION, login("u1"));
    }

    @Test
    public void fieldsWithoutAFileEndWithTheClosingBoundary() throws Exception {
        String[] got = new String[2];
        // Port 0 lets the system pick a free loopback port, read back through getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            got[0] = ex.getRequestHeaders().getFirst("Content-Type");
            got[1] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Length -1 sends a 200 with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        http.start();
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("other_id", "u1");
        try {
            // No file is passed: the body holds only the other_id field and must still end with
            // the closing boundary line.
            MultipartHttpClient.postMultipart("http://127.0.0.1:" + http.getAddress().getPort() + "/", fields, null);
        } finally {
            // Stopped in finally so the port is released even when the post throws.
            http.stop(0);
        }
        // The boundary is the text after "boundary=", nine characters in, up to the end of the
        // header.
        String boundary = got[0].substring(got[0].indexOf("boundary=") + 9);
        // The field value is followed by CRLF, then --boundary--, then a final CRLF.
        assertTrue(got[1].endsWith("\r\nu1\r\n--" + boundary + "--\r\n"));
    }

    @Test
    public void withoutAnAnswerOnlyTheSavedUserLogsIn() throws Exception {
        init("app-1");
        register(user("u1"));
        register(user("u2"));
        login("u1");
        // From here no answer comes back; only u1, the user of the last successful login, is still
        // accepted.
        server.stop();
        assertEquals("ok", login("u1"));
        assertEquals(LOGIN_FAIL_MSG.LOGIN_FAIL_NO_RESPOND, login("u2"));
        // Registration has nothing saved to fall back on and reports NO_RESPOND.
        assertEquals(REGISTER_FAIL_MSG.REGISTER_FAIL_NO_RESPOND, register(user("u3")));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, failures switch from NO_RESPOND to NO_NET, while u1 still logs
        // in.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("ok", login("u1"));
        assertTrue(helper.hasLogin());
        assertEquals(LOGIN_FAIL_MSG.LOGIN_FAIL_NO_NET, login("u2"));
        assertEquals(REGISTER_FAIL_MSG.REGISTER_FAIL_NO_NET, register(user("u3")));
    }
}
