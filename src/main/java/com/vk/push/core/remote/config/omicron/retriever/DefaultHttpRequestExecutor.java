/*
 * Adapts the HttpClient to the RequestExecutor interface by passing each request straight to
 * executeRequestUnsafe and returning its response unchanged.
 */
package com.vk.push.core.remote.config.omicron.retriever;

import com.vk.push.core.network.http.HttpClient;
import com.vk.push.core.network.http.HttpRequest;
import com.vk.push.core.network.http.HttpResponse;

public final class DefaultHttpRequestExecutor implements RequestExecutor {
    private final HttpClient httpClient;

    public DefaultHttpRequestExecutor(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public HttpResponse execute(HttpRequest request) {
        return httpClient.executeRequestUnsafe(request);
    }
}
