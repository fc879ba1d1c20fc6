/*
 * Stand-in for the vendor's ECG server, which can't be had here. A small HTTP server on loopback
 * that answers the four calls the SDK makes (AppVersion, RegisterUser, ValidateUSer, RecordInfo)
 * from what the requests carry: it keeps the apps it is told of, registers users, hands out a
 * numeric User_ID and an account token, and checks and unpacks uploaded record zips. It reads the
 * SDK's multipart bodies as they are sent (unquoted part names).
 * Point the SDK at it with System.setProperty("osdk.server", server.url()).
 */
package com.calnenex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class VendorServer {

    /** One record upload as received: its fields, the zip's name and the names of its entries. */
    public static final class Upload {
        public final Map<String, String> fields;
        public final String fileName;
        public final List<String> entries;

        Upload(Map<String, String> fields, String fileName, List<String> entries) {
            this.fields = fields;
            this.fileName = fileName;
            this.entries = entries;
        }
    }

    private static final String[] REGISTER_REQUIRED = {"name", "other_id", "app_id", "app_name",
            "User_Org_Id", "User_Org_Name", "full_name", "app_type_name"};
    private static final Pattern NAME = Pattern.compile("name=\"?([^\";\r\n]+)\"?");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Lowest client version that AppVersion lets through. */
    public String minVersion = "1.0.0";

    private final HttpServer http;
    /** app_id -> organisation (thirdPartyId) the app belongs to */
    private final Map<String, String> apps = new HashMap<>();
    /** app_id + "/" + other_id -> {User_ID, User_Accont} */
    private final Map<String, String[]> users = new HashMap<>();
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());
    private int nextUserId = 10001;

    public VendorServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The base address to give the SDK: its message server is url()/ecg, its file server url()/ecg/up. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized void addApp(String appId, String orgId) {
        apps.put(appId, orgId);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        Map<String, String> fields = new HashMap<>();
        byte[][] file = new byte[1][];
        String fileName = parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"), fields, file);
        String reply;
        synchronized (this) {
            if (path.equals("/ecg/api/iphone/ecg/AppVersion/")) {
                reply = appVersion(fields);
            } else if (path.equals("/ecg/api/iphone/sdk/RegisterUser/")) {
                reply = registerUser(fields);
            } else if (path.equals("/ecg/api/iphone/sdk/ValidateUSer/")) {
                reply = validateUser(fields);
            } else if (path.equals("/ecg/up/api/iphone/ecg/RecordInfo/")) {
                reply = recordInfo(fields, fileName, file[0]);
            } else {
                reply = null;
            }
        }
        byte[] out = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String appVersion(Map<String, String> f) {
        String version = f.get("IphoneVersion");
        if (version == null || f.get("app_type") == null || f.get("system_type") == null) {
            return answer("0", null, "missing parameters");
        }
        if (compareVersions(version, minVersion) < 0) {
            return answer("1", "{\"IphoneVersion\":\"" + minVersion + "\"}", "please update");
        }
        return answer("200", "{\"IphoneVersion\":\"" + minVersion + "\"}", "ok");
    }

    private String registerUser(Map<String, String> f) {
        for (String key : REGISTER_REQUIRED) {
            if (f.get(key) == null) {
                return answer("0", null, "missing " + key);
            }
        }
        if (!f.get("User_Org_Id").equals(apps.get(f.get("app_id")))) {
            return answer("SDK_1", null, "unknown app");
        }
        String key = f.get("app_id") + "/" + f.get("other_id");
        if (users.containsKey(key)) {
            return answer("SDK_6", null, "user exists");
        }
        String userId = String.valueOf(nextUserId++);
        users.put(key, new String[] {userId, UUID.randomUUID().toString().replace("-", "")});
        return answer("200", "{\"user_id\":\"" + userId + "\"}", "ok");
    }

    private String validateUser(Map<String, String> f) {
        if (f.get("other_id") == null || f.get("app_id") == null || f.get("app_org_id") == null
                || f.get("app_type_name") == null) {
            return answer("SDK_0", null, "missing parameters");
        }
        if (!f.get("app_org_id").equals(apps.get(f.get("app_id")))) {
            return answer("SDK_1", null, "unknown app");
        }
        String[] user = users.get(f.get("app_id") + "/" + f.get("other_id"));
        if (user == null) {
            return answer("SDK_6", null, "no such user");
        }
        return answer("200", "{\"User_ID\":\"" + user[0] + "\",\"User_Accont\":\"" + user[1] + "\"}", "ok");
    }

    private String recordInfo(Map<String, String> f, String fileName, byte[] zip) {
        boolean known = false;
        for (String[] user : users.values()) {
            known |= user[1].equals(f.get("User_ID"));
        }
        if (!known) {
            return answer("SDK_6", null, "no such user");
        }
        if (zip == null || !md5(zip).equalsIgnoreCase(f.get("File_Md5"))) {
            return answer("0", null, "file missing or damaged");
        }
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.add(e.getName());
            }
        } catch (IOException e) {
            entries.clear();
        }
        if (entries.isEmpty()) {
            return answer("0", null, "not a zip");
        }
        uploads.add(new Upload(f, fileName, entries));
        return answer("200", "{\"File_ID\":\"" + f.get("File_ID") + "\"}", "ok");
    }

    private static String answer(String code, String data, String msg) {
        return "{\"code\":\"" + code + "\"" + (data == null ? "" : ",\"data\":" + data)
                + ",\"msg\":\"" + msg + "\"}";
    }

    /** Splits a multipart body into fields (UTF-8 text) and one file; returns the file's name. */
    private static String parseMultipart(byte[] body, String contentType, Map<String, String> fields, byte[][] file) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String fileName = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + contentType.substring(b + 9).trim()))) {
            int head = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || head < 0) {
                continue;
            }
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher name = NAME.matcher(part.substring(0, head));
            Matcher fname = FILE_NAME.matcher(part.substring(0, head));
            if (fname.find()) {
                fileName = fname.group(1);
                file[0] = content.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name.find()) {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fileName;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
