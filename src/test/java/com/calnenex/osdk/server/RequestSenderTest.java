package com.calnenex.osdk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnenex.osdk.request.AppVersionRequest;
import com.calnenex.osdk.request.RegisterUserRequest;
import com.calnenex.osdk.request.ValidateUserRequest;
import com.calnenex.osdk.response.DataResponse;
import com.calnenex.osdk.response.JsonValueReader;
import com.calnenex.osdk.response.LoginResponse;
import com.calnenex.osdk.response.UserIdResponse;
import com.calnenex.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestSenderTest {
    private VendorServer server;
    private RequestSender sender;

    @Before
    public void setUp() throws Exception {
        server = new VendorServer();
        server.addApp("key1", "org1");
        sender = new RequestSender(new ServerInfo(server.url() + "/ecg", server.url() + "/ecg/up"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private UserIdResponse register(String openId) throws Exception {
        RegisterUserRequest req = new RegisterUserRequest();
        req.name = "nick";
        req.otherId = openId;
        req.appId = "key1";
        req.appName = "App";
        req.userOrgId = "org1";
        req.userOrgName = "Org";
        req.fullName = "Full Name";
        req.appTypeName = "com.example.app";
        req.sex = "1";
        req.age = "40";
        UserIdResponse resp = new UserIdResponse(new JsonValueReader());
        sender.execute(req, resp);
        return resp;
    }

    private LoginResponse validate(String openId) throws Exception {
        ValidateUserRequest req = new ValidateUserRequest();
        req.setValues(openId, "key1", "org1", "com.example.app");
        LoginResponse resp = new LoginResponse(new JsonValueReader());
        sender.execute(req, resp);
        return resp;
    }

    @Test
    public void registersThenValidates() throws Exception {
        DataResponse version = new DataResponse(new JsonValueReader());
        sender.execute(new AppVersionRequest(), version);
        assertTrue(version.isValid());

        assertTrue(register("u1").isValid());
        UserIdResponse again = register("u1");
        assertEquals(200, again.getResponseCode());
        assertEquals(UserIdResponse.CODE_SDK_6, again.status);

        LoginResponse login = validate("u1");
        assertTrue(login.isValid());
        LoginResponse unknown = validate("nobody");
        assertFalse(unknown.isValid());
        assertEquals(LoginResponse.CODE_SDK_6, unknown.status);
    }
}
