// Stand-in for React Native's JavaOnlyArray: an array of JS values held in Java (no native memory).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;

/**
 * Holds JS values in a Java list, storing ints, longs and the Integer, Long and Float values given
 * to of as doubles, and prints itself as JSON text. React Native's JavaOnlyArray.of keeps the
 * values as given, and its toString prints the list's own form.
 */
public class JavaOnlyArray implements WritableArray {
  private final List<Object> mBackingList = new ArrayList<>();

  public JavaOnlyArray() {}

  public static JavaOnlyArray from(ReadableArray source) {
    JavaOnlyArray array = new JavaOnlyArray();
    for (int i = 0; i < source.size(); i++) {
      array.mBackingList.add(source instanceof JavaOnlyArray ? ((JavaOnlyArray) source).mBackingList.get(i) : valueAt(source, i));
    }
    return array;
  }

  public static JavaOnlyArray of(Object... values) {
    JavaOnlyArray array = new JavaOnlyArray();
    for (Object v : values) array.mBackingList.add(v instanceof Integer || v instanceof Long || v instanceof Float ? ((Number) v).doubleValue() : v);
    return array;
  }

  public static JavaOnlyArray fromJSON(JSONArray json) {
    JavaOnlyArray array = new JavaOnlyArray();
    for (int i = 0; i < json.length(); i++) {
      array.mBackingList.add(JavaOnlyValues.fromJson(json.opt(i)));
    }
    return array;
  }

  private static Object valueAt(ReadableArray a, int i) {
    switch (a.getType(i)) {
      case Null: return null;
      case Boolean: return a.getBoolean(i);
      case Number: return a.getDouble(i);
      case String: return a.getString(i);
      case Map: return a.getMap(i);
      default: return a.getArray(i);
    }
  }

  public JSONArray toJSONArray() {
    JSONArray json = new JSONArray();
    for (Object v : mBackingList) json.put(JavaOnlyValues.toJson(v));
    return json;
  }

  @Override public int size() { return mBackingList.size(); }
  @Override public boolean isNull(int index) { return mBackingList.get(index) == null; }
  @Override public boolean getBoolean(int index) { return (Boolean) mBackingList.get(index); }
  @Override public double getDouble(int index) { return ((Number) mBackingList.get(index)).doubleValue(); }
  @Override public int getInt(int index) { return ((Number) mBackingList.get(index)).intValue(); }
  @Override public long getLong(int index) { return ((Number) mBackingList.get(index)).longValue(); }
  @Override public String getString(int index) { return (String) mBackingList.get(index); }
  @Override public ReadableArray getArray(int index) { return (ReadableArray) mBackingList.get(index); }
  @Override public ReadableMap getMap(int index) { return (ReadableMap) mBackingList.get(index); }
  @Override public Dynamic getDynamic(int index) { return JavaOnlyValues.dynamic(mBackingList.get(index)); }
  @Override public ReadableType getType(int index) { return JavaOnlyValues.typeOf(mBackingList.get(index)); }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> out = new ArrayList<>();
    for (Object v : mBackingList) {
      if (v instanceof ReadableMap) v = ((ReadableMap) v).toHashMap();
      else if (v instanceof ReadableArray) v = ((ReadableArray) v).toArrayList();
      out.add(v);
    }
    return out;
  }

  @Override public void pushNull() { mBackingList.add(null); }
  @Override public void pushBoolean(boolean value) { mBackingList.add(value); }
  @Override public void pushDouble(double value) { mBackingList.add(value); }
  @Override public void pushInt(int value) { mBackingList.add((double) value); }
  @Override public void pushLong(long value) { mBackingList.add((double) value); }
  @Override public void pushString(String value) { mBackingList.add(value); }
  @Override public void pushArray(ReadableArray array) { mBackingList.add(array); }
  @Override public void pushMap(ReadableMap map) { mBackingList.add(map); }

  @Override
  public boolean equals(Object o) {
    return o instanceof JavaOnlyArray && mBackingList.equals(((JavaOnlyArray) o).mBackingList);
  }

  @Override
  public int hashCode() {
    return mBackingList.hashCode();
  }

  @Override
  public String toString() {
    return toJSONArray().toString();
  }
}
