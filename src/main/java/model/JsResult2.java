/*
 * Holds one result for an H5 page: a ResultCode, a message and a JSONObject payload. The
 * constructor sets all three, and setters can change them later. The payload reference is stored
 * as given, not copied, and no field is checked for null.
 */
package model;

import org.json.JSONObject;

/**
 * 返回给 H5 页面的结果：{code, message, data}
 */
public class JsResult2 {

    public enum ResultCode {
        /**
         * getValue gives the numeric code: 0 for success and -1 for fail.
         */
        success(0),
        fail(-1);

        private final int value;

        ResultCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private ResultCode code;
    private String message;
    private JSONObject data;

    public JsResult2(ResultCode code, String message, JSONObject data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public ResultCode getCode() {
        return code;
    }

    public void setCode(ResultCode code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
