/*
 * Sends a multipart/form-data POST of text fields and at most one file over HttpURLConnection, and
 * returns the status code and body text in an ApiResponse. postMultipart opens the connection,
 * writes the part text from buildFormFields for the map, then the bytes from buildFileBody, and
 * only after that reads the response. Both builders get the same per-request UUID boundary, which
 * has to match the one in the Content-Type header for the server to split the parts.
 */
package com.calnenex.osdk.data;

import com.calnenex.http.ApiResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

/**
 * 上传文件时用到的Client，主要是Multipart上传文件
 * 
 */
public final class MultipartHttpClient {
    public static final boolean DEBUG_MODE = false;
    private static final String TAG = "HttpPost";

    /**
     * Used for both the connect and the read timeout: 60000 ms, so each phase waits at most 60
     * seconds.
     */
    private static final int TIMEOUT_MS = 60000;

    private static final String CHARSET = "utf-8"; //设置编码
    private static final String BOUNDARY_PREFIX = "--";
    private static final String CRLF = "\r\n";
    private static final String MULTIPART_CONTENT_TYPE = "multipart/form-data";

    /**
     * Sends the same request with no file part.
     */
    private static ApiResponse postMultipart(String url, LinkedHashMap paramMap) throws IOException {
        return postMultipart(url, paramMap, null);
    }
    
    public static ApiResponse postMultipart(String url, LinkedHashMap paramMap, File file) throws IOException {
        // A fresh random UUID per request makes it unlikely that the boundary text also occurs
        // inside a field value or inside the file bytes.
        String BOUNDARY = UUID.randomUUID().toString();  //边界标识   随机生成

        String result = "";

        HttpURLConnection conn = null;

        URL uri = new URL(url);
        conn = (HttpURLConnection) uri.openConnection();
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setDoInput(true);//允许输入流
        conn.setDoOutput(true);//允许输出流
        conn.setUseCaches(false);  //不允许使用缓存
        conn.setRequestMethod("POST");  //请求方式
        conn.setRequestProperty("Charset", CHARSET);  //设置编码
        conn.setRequestProperty("connection", "keep-alive");
        conn.setRequestProperty("Content-Type", MULTIPART_CONTENT_TYPE + ";" + "boundary=" + BOUNDARY);

        // getOutputStream must come after every setRequestProperty call, because once the
        // connection is open for writing its request headers can no longer be changed.
        OutputStream outputStream = conn.getOutputStream();
        DataOutputStream os = new DataOutputStream(outputStream);

        /**
         * 拼装参数
         */
        if(paramMap != null && !paramMap.isEmpty()){
            String paramsStr = buildFormFields(paramMap, BOUNDARY);
            os.write(paramsStr.getBytes());
        }

        /**
         * 拼装文件
         */
        if(file != null && file.exists() && file.canRead()){
            byte[] fileBytes = buildFileBody(file, BOUNDARY);

            if(fileBytes != null){
                os.write(fileBytes);
            }
        } else {
            // Without a file part the closing boundary that buildFileBody writes ends the fields.
            os.write((BOUNDARY_PREFIX + BOUNDARY + BOUNDARY_PREFIX + CRLF).getBytes());
        }

        /**
         * flush
         */
        os.flush();
        
        // getResponseCode completes the request if needed and blocks until the status line
        // arrives, bounded by the read timeout.
        int responseCode = conn.getResponseCode();
        // For error statuses HttpURLConnection throws from getInputStream, so such responses reach
        // the caller as an IOException rather than as an ApiResponse.
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line = "";
        // readLine drops line terminators, so a body with the lines "a" and "b" comes back as
        // "ab".
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        result = sb.toString();
        
        ApiResponse resp = new ApiResponse();
        resp.responseCode = responseCode;
        resp.responseString = result;
        return resp;
    }
    
    /**
     * 拼装File
     */
    private static byte[] buildFileBody(File file, String BOUNDARY) throws IOException{
        // Returns null when there is no file, which postMultipart treats as having no file part.
        if(file == null) return null;
        if(!file.exists()) return null;
        String fname = file.getName();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //==文件
        final String newLine = "\r\n";
        final String boundaryPrefix = "--";
        StringBuffer res = new StringBuffer();
        res.append(boundaryPrefix);
        res.append(BOUNDARY);
        res.append(newLine);
        // The server sees the file under the fixed form field name "fname", while filename carries
        // the file's real name.
        String name = "fname";
        res.append("Content-Disposition: form-data; name=\"" + name
                + "\"; filename=\"" + fname + "\"" + newLine);
        res.append("Content-Type: application/octet-stream; charset=" + CHARSET + newLine);
        res.append(newLine);
        baos.write(res.toString().getBytes());
        //== file-->byte
        InputStream is = new FileInputStream(file);
        byte[] buffer = new byte[1024];
        int len = 0;
        // Copies in 1024-byte chunks, so a 2500-byte file takes reads of 1024, 1024 and 452 bytes
        // before read returns -1.
        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        is.close();
        //==添加尾随的空格 & 结束符
        baos.write(newLine.getBytes());
        // The CRLF ends the file data, and the "--" after the boundary marks the end of the whole
        // multipart body.
        baos.write((boundaryPrefix + BOUNDARY + boundaryPrefix + newLine).getBytes());
        return baos.toByteArray();
    }
    
    /**
     * 拼装参数
     */
    private static String buildFormFields(LinkedHashMap parameterMap, String boundary){
        final String newLine = "\r\n";
        final String boundaryPrefix = "--";
        // Fields are written in the map's insertion order; keys and values must be Strings, or the
        // loop and the cast throw ClassCastException.
        Set<String> keys = parameterMap.keySet();
        StringBuilder formFields = new StringBuilder();
        //== step1 : 参数
        for(String key : keys){
            String value = (String)parameterMap.get(key);
            StringBuffer res2 = new StringBuffer();
            res2.append(boundaryPrefix);
            res2.append(boundary);
            res2.append(newLine);
            res2.append("Content-Disposition: form-data; ");
            res2.append("name=" + key);
            res2.append(newLine);
            res2.append(newLine);
            // A null value is appended as the text "null".
            res2.append(value);
            res2.append(newLine);
            formFields.append(res2.toString());
        }
        
        
        return formFields.toString();
    }
    
}
