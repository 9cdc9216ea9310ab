/*
 * Checked exception that carries raw JSON text. ApiDisposableObserver shows that text as the
 * failure message.
 */
package com.pellelix.http;

public class JsonParseException extends Exception{

    private String json;

    public String getJson() {
        return json;
    }

    public JsonParseException setJson(String json) {
        this.json = json;
        return this;
    }
}
