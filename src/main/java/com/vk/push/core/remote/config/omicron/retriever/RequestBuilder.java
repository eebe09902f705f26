/*
 * Turns a DataId and DataQuery into a POST to the DataId's URL. The body is key=value pairs joined
 * by '&', with each value passed through UrlEncoder.encodeUtf8. The app id always comes first,
 * then the optional query fields in a fixed order, then whatever each fingerprint writes.
 */
package com.vk.push.core.remote.config.omicron.retriever;

import com.vk.push.core.network.http.HttpRequest;
import com.vk.push.core.remote.config.omicron.DataId;
import com.vk.push.core.remote.config.omicron.fingerprint.OmicronFingerprint;
import com.vk.push.core.remote.config.omicron.util.UrlEncoder;

import java.util.HashMap;
import java.util.Map;

class RequestBuilder {
    private final DataId dataId;
    private final DataQuery query;

    RequestBuilder(DataId dataId, DataQuery query) {
        this.dataId = dataId;
        this.query = query;
    }

    HttpRequest build() {
        String body = buildBody();
        return new HttpRequest.Post(dataId.getUrl(), body);
    }

    private String buildBody() {
        BodyBuilder bodyBuilder = new BodyBuilder();
        bodyBuilder.appendPair("mytracker_id", dataId.getAppId());
        if (query.version != null) {
            bodyBuilder.appendPair("config_v", query.version);
        }
        if (query.condition != null) {
            bodyBuilder.appendPair("cond_s", query.condition);
        }
        if (query.segments != null) {
            String value = joinValues(query.segments);
            bodyBuilder.appendPair("segments", value);
        }
        if (query.environment != null) {
            bodyBuilder.appendPair("app_env", query.environment.name());
        }
        if (query.userId != null) {
            bodyBuilder.appendPair("account", query.userId);
        }
        // One scratch map is reused: each fingerprint fills it, its pairs are appended, and
        // clear() empties it so the next fingerprint's pairs are not appended again. Order within
        // one fingerprint follows HashMap iteration, and a key written by two fingerprints appears
        // twice in the body.
        Map<String, Object> fingerprintData = new HashMap<>();
        for (OmicronFingerprint fingerprint : query.fingerprints) {
            fingerprint.collect(fingerprintData);
            for (Map.Entry<String, Object> entry : fingerprintData.entrySet()) {
                bodyBuilder.appendPair(entry.getKey(), entry.getValue());
            }
            fingerprintData.clear();
        }
        return bodyBuilder.getBody();
    }

    /**
     * Keeps only the values, in the map's iteration order, separated by commas. For example, {a=x,
     * b=y} in that order gives "x,y", and an empty map gives an empty value.
     */
    private String joinValues(Map<String, String> stringMap) {
        StringBuilder value = new StringBuilder();
        for (String elementValue : stringMap.values()) {
            if (value.length() > 0) {
                value.append(',');
            }
            value.append(elementValue);
        }
        return value.toString();
    }

    private static class BodyBuilder {
        private final StringBuilder builder = new StringBuilder();

        void appendPair(String key, Object value) {
            // The separator goes only between pairs, so a=1 then b=2 gives a=1&b=2.
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(key).append('=')
                    .append(UrlEncoder.encodeUtf8(value));
        }

        String getBody() {
            return builder.toString();
        }
    }
}
