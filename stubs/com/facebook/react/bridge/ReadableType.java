// Stand-in for React Native's bridge value types (react-android can't run off a device).
package com.facebook.react.bridge;

public enum ReadableType { Null, Boolean, Number, String, Map, Array }
