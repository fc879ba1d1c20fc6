/*
 * Passes a request's parameters and file to the configured HttpClient. Any non-null response goes
 * to a ResultHandler by setting the handler's response field and then calling its onResponse. A
 * null response is dropped, and so is a response that arrives without a handler.
 */
package com.calnenex.http;

/**
 * Dispatches HTTP requests using a pluggable HttpClient.
 */
public final class RequestDispatcher {
    public HttpClient client;

    public RequestDispatcher(HttpClient client) {
        this.client = client;
    }

    private void dispatch(String url, ApiRequest request, ResultHandler handler) throws Exception {
        ApiResponse response = client.send(url, request.getParams(), request.file);
        if (response != null) {
            if (handler != null) {
                if (response != null) {
                    handler.response = response;
                    handler.onResponse();
                }
            } else {
                response.toString();
            }
        }
    }
}
