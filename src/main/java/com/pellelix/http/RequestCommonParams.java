/*
 * Supplies default request headers and a builder for request parameters. A caller chains addParams
 * and remove, then takes either the map from build or a request body from body.
 */
package com.pellelix.http;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

public class RequestCommonParams {

    /**
     * Each call builds a new map, so changing it does not affect later calls.
     */
    public final static Map<String, String> createHeaders() {
        final Map<String, String> map = new HashMap<>();
        map.put("Charset", "UTF-8");
        map.put("Accept-Language", "zh-CN, zh;q=0.8, en-US;q=0.5, en;q=0.3");
        return map;
    }

    public static Builder createParamBuilder() {
        return new Builder();
    }

    private RequestCommonParams() {
    }

    /**
     * 创建公共参数
     */
    public final static class Builder {
        private final Map<String, Object> map = new HashMap<>();

        public final Builder clear() {
            map.clear();
            return this;
        }

        /**
         * A null key or value is skipped without error: addParams("page", null) leaves the map
         * unchanged.
         */
        public final Builder addParams(String key, Object s) {
            if (s != null && key != null) {
                map.put(key, s);
            }
            return this;
        }

        public final Object getParam(String key) {
            return map.get(key);
        }

        /**
         * Returns the builder's own map, not a copy. A later addParams or clear changes a map that
         * was already handed out.
         */
        public final Map<String, Object> build() {
            return map;
        }

        /**
         * Converts the current map contents into the request body.
         */
        public RequestBody body() {
            return DataSource.createBody(map);
        }

        public final Builder remove(String key) {
            final boolean contains = map.containsKey(key);
            if (contains) {
                map.remove(key);
            }
            return this;
        }
    }
}
