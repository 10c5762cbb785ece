package com.ixlevan.uniplugin.httpserver.entity;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

/** A request waiting for the page's answer, with the response that answers it. */
public class RequerstEntity {
    /**
     * Both are fixed at construction, so the page's answer is written to the response of this same
     * request.
     */
    private AsyncHttpServerRequest request;
    private AsyncHttpServerResponse response;

    public RequerstEntity(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        this.request = request;
        this.response = response;
    }

    public AsyncHttpServerRequest getRequest() {
        return request;
    }

    public AsyncHttpServerResponse getResponse() {
        return response;
    }
}
