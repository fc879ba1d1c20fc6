/*
 * Plain holder for an HTTP status code and body text, with a bracketed text form.
 */
package com.calnenex.http;

public final class ApiResponse {
    public int responseCode;
    public String responseString;

    public final String toString() {
        return "[Response responseCode:" + this.responseCode + ",responseString:" + this.responseString + "]";
    }
}
