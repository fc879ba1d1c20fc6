/*
 * Base for response callbacks. A caller stores the ApiResponse in the public response field and
 * then invokes onResponse, and signing is delegated to the Signer passed to the constructor.
 */
package com.calnenex.http;

import com.calnenex.http.escape.EscapeHelper;

public abstract class ResultHandler {
    private Signer mySigner;
    public ApiResponse response;

    public abstract boolean isValid();

    public abstract void onResponse();

    public ResultHandler(Signer s) {
        this.mySigner = s;
    }

    private void setResponse(ApiResponse response) throws Exception {
        if (response != null) {
            this.response = response;
            onResponse();
        }
    }

    private boolean isSuccess() {
        // Only an exact 200 counts as success; other 2xx codes and a missing response do not.
        return this.response != null && this.response.responseCode == 200;
    }

    public final String sign(String data, String key) throws Exception {
        return this.mySigner.sign(data, key);
    }

    private ApiResponse getResponse() {
        return this.response;
    }

    public final int getResponseCode() {
        // Returns 0 until a response is stored, which lies outside the range of real HTTP status
        // codes.
        return this.response == null ? 0 : this.response.responseCode;
    }

    public String toString() {
        String s = getClass().getSimpleName();
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        sb.append(s + "::");
        sb.append(describeResult());
        sb.append(" ]");
        return sb.toString();
    }

    private String describeResult() {
        // The text form falls back to "[Result null]" before any response is stored.
        return this.response == null ? "[Result null]" : this.response.toString();
    }

    private static boolean decodeText(String text) {
        return EscapeHelper.check(text);
    }
}
