/*
 * Implements HttpClient by handing each send, with its URL, parameter map and optional file,
 * straight to MultipartHttpClient.postMultipart and returning its ApiResponse.
 */
package com.calnenex.osdk.request;

import com.calnenex.http.ApiResponse;
import com.calnenex.http.HttpClient;
import com.calnenex.osdk.data.MultipartHttpClient;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

public final class HttpExecutor implements HttpClient
{

	@Override
	public final ApiResponse send(String url,
			LinkedHashMap params,
			File file) throws IOException 
	{
        return MultipartHttpClient.postMultipart(url, params, file);
	}

}
