/*
 * Emits a named event with a payload from native code to JavaScript through RCTDeviceEventEmitter.
 * If the context is null or has no active React instance, sendEvent logs a warning and returns. An
 * exception from emit is logged instead of thrown, so callers never see a failure.
 */
package com.quatavio.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * RN 事件发送工具：
 * Java -> RN: native 侧发送 RCTDeviceEventEmitter 到 JS
 */
@SuppressWarnings("ALL")
public abstract class ReactEventUtil {

    private static final String TAG = "ReactEventUtil";

    /**
     * 发送事件到 RN JS 侧。
     */
    public static void sendEvent(ReactContext reactContext, String eventName, Object params) {
        if (reactContext == null) {
            SentryLogcatAdapter.w(TAG, "sendEvent skipped: reactContext is null, event=" + eventName);
            return;
        }

        if (!reactContext.hasActiveReactInstance()) {
            SentryLogcatAdapter.w(TAG, "sendEvent skipped: no active ReactInstance, event=" + eventName);
            return;
        }

        Object payload = params;
        // Readable maps and arrays are copied into new writable containers before emit; any other
        // payload, including null, is passed unchanged.
        if (params instanceof ReadableMap) {
            WritableMap map = Arguments.createMap();
            map.merge((ReadableMap) params);
            payload = map;
        } else if (params instanceof ReadableArray) {
            WritableArray array = Arguments.makeNativeArray(((ReadableArray) params).toArrayList());
            payload = array;
        }

        try {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, payload);
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            SentryLogcatAdapter.e(TAG, "sendEvent failed: event=" + eventName + ", error=" + e.getMessage());
        }
    }

}
