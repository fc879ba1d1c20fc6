/*
 * Contract for producing a signature of data under a key.
 */
package com.calnenex.http;

public interface Signer {
    String sign(String data, String key) throws Exception;
}
