// Stand-in for React Native's JavaOnlyMap: a map of JS values held in Java (no native memory).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps entries in insertion order and prints them as JSON text, whereas React Native's
 * JavaOnlyMap is backed by a HashMap and its toString prints the map's own form.
 */
public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> mBackingMap = new LinkedHashMap<>();

  public JavaOnlyMap() {}

  public static JavaOnlyMap from(ReadableMap source) {
    JavaOnlyMap map = new JavaOnlyMap();
    map.merge(source);
    return map;
  }

  public static JavaOnlyMap of(Object... keysAndValues) {
    JavaOnlyMap map = new JavaOnlyMap();
    // A trailing key with no value is dropped silently here, while React Native's JavaOnlyMap.of
    // throws IllegalArgumentException when the count of keys and values is odd.
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      map.mBackingMap.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  public static JavaOnlyMap fromJSON(JSONObject json) {
    JavaOnlyMap map = new JavaOnlyMap();
    Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      map.mBackingMap.put(key, JavaOnlyValues.fromJson(json.opt(key)));
    }
    return map;
  }

  public JSONObject toJSONObject() {
    JSONObject json = new JSONObject();
    try {
      for (Map.Entry<String, Object> e : mBackingMap.entrySet()) {
        json.put(e.getKey(), JavaOnlyValues.toJson(e.getValue()));
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return json;
  }

  private Object value(String name) {
    if (!mBackingMap.containsKey(name)) {
      throw new NoSuchKeyException(name);
    }
    return mBackingMap.get(name);
  }

  @Override public boolean hasKey(String name) { return mBackingMap.containsKey(name); }
  @Override public boolean isNull(String name) { return mBackingMap.get(name) == null; }
  @Override public boolean getBoolean(String name) { return (Boolean) value(name); }
  @Override public double getDouble(String name) { return ((Number) value(name)).doubleValue(); }
  @Override public int getInt(String name) { return ((Number) value(name)).intValue(); }
  @Override public long getLong(String name) { return ((Number) value(name)).longValue(); }
  @Override public String getString(String name) { return (String) mBackingMap.get(name); }
  @Override public ReadableArray getArray(String name) { return (ReadableArray) mBackingMap.get(name); }
  @Override public ReadableMap getMap(String name) { return (ReadableMap) mBackingMap.get(name); }
  @Override public Dynamic getDynamic(String name) { return JavaOnlyValues.dynamic(mBackingMap.get(name)); }
  @Override public ReadableType getType(String name) { return JavaOnlyValues.typeOf(value(name)); }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    final Iterator<String> keys = new ArrayList<>(mBackingMap.keySet()).iterator();
    return new ReadableMapKeySetIterator() {
      public boolean hasNextKey() { return keys.hasNext(); }
      public String nextKey() { return keys.next(); }
    };
  }

  @Override
  public Iterator<Map.Entry<String, Object>> getEntryIterator() {
    return new LinkedHashMap<>(mBackingMap).entrySet().iterator();
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> out = new HashMap<>();
    for (Map.Entry<String, Object> e : mBackingMap.entrySet()) {
      Object v = e.getValue();
      if (v instanceof ReadableMap) v = ((ReadableMap) v).toHashMap();
      else if (v instanceof ReadableArray) v = ((ReadableArray) v).toArrayList();
      out.put(e.getKey(), v);
    }
    return out;
  }

  @Override public void putNull(String key) { mBackingMap.put(key, null); }
  @Override public void putBoolean(String key, boolean value) { mBackingMap.put(key, value); }
  @Override public void putDouble(String key, double value) { mBackingMap.put(key, value); }
  @Override public void putInt(String key, int value) { mBackingMap.put(key, (double) value); }
  @Override public void putLong(String key, long value) { mBackingMap.put(key, (double) value); }
  @Override public void putString(String key, String value) { mBackingMap.put(key, value); }
  @Override public void putArray(String key, ReadableArray value) { mBackingMap.put(key, value); }
  @Override public void putMap(String key, ReadableMap value) { mBackingMap.put(key, value); }

  @Override
  public void merge(ReadableMap source) {
    Iterator<Map.Entry<String, Object>> it = source.getEntryIterator();
    while (it.hasNext()) {
      Map.Entry<String, Object> e = it.next();
      mBackingMap.put(e.getKey(), e.getValue());
    }
  }

  @Override
  public WritableMap copy() {
    return from(this);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JavaOnlyMap && mBackingMap.equals(((JavaOnlyMap) o).mBackingMap);
  }

  @Override
  public int hashCode() {
    return mBackingMap.hashCode();
  }

  @Override
  public String toString() {
    return toJSONObject().toString();
  }

}
