/*
 * Transport contract: sends URL, parameters and optional file, then returns the response.
 */
package com.calnenex.http;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

public interface HttpClient {
    ApiResponse send(String url, LinkedHashMap params, File f) throws IOException;
}
