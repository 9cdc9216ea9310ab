// Stand-in helpers of the React Native bridge: the type of a JS value held in Java, and its JSON text.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class JavaOnlyValues {
  private JavaOnlyValues() {}

  static ReadableType typeOf(Object value) {
    if (value == null || value == JSONObject.NULL) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Number) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    if (value instanceof ReadableMap || value instanceof Map) return ReadableType.Map;
    if (value instanceof ReadableArray || value instanceof List) return ReadableType.Array;
    throw new IllegalArgumentException("Not a JS value: " + value.getClass());
  }

  /** JS numbers are doubles: whole numbers are written without a fraction, as JSON.stringify does. */
  static Object toJson(Object value) {
    if (value == null) return JSONObject.NULL;
    if (value instanceof JavaOnlyMap) return ((JavaOnlyMap) value).toJSONObject();
    if (value instanceof JavaOnlyArray) return ((JavaOnlyArray) value).toJSONArray();
    if (value instanceof ReadableMap) return JavaOnlyMap.from((ReadableMap) value).toJSONObject();
    if (value instanceof ReadableArray) return JavaOnlyArray.from((ReadableArray) value).toJSONArray();
    if (value instanceof Map) return new JSONObject((Map<?, ?>) value);
    if (value instanceof List) return new JSONArray((List<?>) value);
    if (value instanceof Number) {
      double d = ((Number) value).doubleValue();
      if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) return (long) d;
      return d;
    }
    return value;
  }

  /** A JSON value as the bridge hands it to native code: objects and arrays become maps and arrays. */
  static Object fromJson(Object json) {
    if (json == null || json == JSONObject.NULL) return null;
    if (json instanceof JSONObject) return JavaOnlyMap.fromJSON((JSONObject) json);
    if (json instanceof JSONArray) return JavaOnlyArray.fromJSON((JSONArray) json);
    if (json instanceof Number) return ((Number) json).doubleValue();
    return json;
  }

  static Dynamic dynamic(final Object value) {
    return new Dynamic() {
      public boolean isNull() { return value == null; }
      public ReadableType getType() { return typeOf(value); }
      public boolean asBoolean() { return (Boolean) value; }
      public double asDouble() { return ((Number) value).doubleValue(); }
      public int asInt() { return ((Number) value).intValue(); }
      public String asString() { return (String) value; }
      public ReadableArray asArray() { return (ReadableArray) value; }
      public ReadableMap asMap() { return (ReadableMap) value; }
    };
  }
}
