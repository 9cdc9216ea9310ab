// Stand-in for React Native's Arguments: makes maps and arrays for the bridge.
package com.facebook.react.bridge;

import android.os.Bundle;
import java.util.List;
import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  public static WritableMap makeNativeMap(Map<String, Object> objects) {
    WritableMap map = createMap();
    if (objects != null) {
      for (Map.Entry<String, Object> e : objects.entrySet()) put(map, e.getKey(), e.getValue());
    }
    return map;
  }

  public static WritableArray makeNativeArray(List<?> objects) {
    WritableArray array = createArray();
    if (objects != null) {
      for (Object v : objects) push(array, v);
    }
    return array;
  }

  public static WritableMap fromBundle(Bundle bundle) {
    WritableMap map = createMap();
    for (String key : bundle.keySet()) put(map, key, bundle.get(key));
    return map;
  }

  public static Bundle toBundle(ReadableMap map) {
    Bundle bundle = new Bundle();
    if (map == null) return bundle;
    ReadableMapKeySetIterator it = map.keySetIterator();
    while (it.hasNextKey()) {
      String key = it.nextKey();
      switch (map.getType(key)) {
        case Null: bundle.putString(key, null); break;
        case Boolean: bundle.putBoolean(key, map.getBoolean(key)); break;
        case Number: bundle.putDouble(key, map.getDouble(key)); break;
        case String: bundle.putString(key, map.getString(key)); break;
        case Map: bundle.putBundle(key, toBundle(map.getMap(key))); break;
        case Array: bundle.putSerializable(key, map.getArray(key).toArrayList()); break;
      }
    }
    return bundle;
  }

  /**
   * Values of any other type become their toString text here and in push; the library rejects
   * values it can't convert with IllegalArgumentException.
   */
  @SuppressWarnings("unchecked")
  private static void put(WritableMap map, String key, Object v) {
    if (v == null) map.putNull(key);
    else if (v instanceof Boolean) map.putBoolean(key, (Boolean) v);
    else if (v instanceof Number) map.putDouble(key, ((Number) v).doubleValue());
    else if (v instanceof String) map.putString(key, (String) v);
    else if (v instanceof ReadableMap) map.putMap(key, (ReadableMap) v);
    else if (v instanceof ReadableArray) map.putArray(key, (ReadableArray) v);
    else if (v instanceof Map) map.putMap(key, makeNativeMap((Map<String, Object>) v));
    else if (v instanceof List) map.putArray(key, makeNativeArray((List<?>) v));
    else if (v instanceof Bundle) map.putMap(key, fromBundle((Bundle) v));
    else map.putString(key, v.toString());
  }

  @SuppressWarnings("unchecked")
  private static void push(WritableArray array, Object v) {
    if (v == null) array.pushNull();
    else if (v instanceof Boolean) array.pushBoolean((Boolean) v);
    else if (v instanceof Number) array.pushDouble(((Number) v).doubleValue());
    else if (v instanceof String) array.pushString((String) v);
    else if (v instanceof ReadableMap) array.pushMap((ReadableMap) v);
    else if (v instanceof ReadableArray) array.pushArray((ReadableArray) v);
    else if (v instanceof Map) array.pushMap(makeNativeMap((Map<String, Object>) v));
    else if (v instanceof List) array.pushArray(makeNativeArray((List<?>) v));
    else array.pushString(v.toString());
  }
}
