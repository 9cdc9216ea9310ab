/*
 * Gives React Native modules a shared base. It keeps the application context, sends named events
 * to JavaScript through the device event emitter, and reads optional string options from maps
 * passed in from JavaScript.
 */
package com.pellelix.bridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

abstract public class BaseModule extends ReactContextBaseJavaModule {
    protected ReactApplicationContext context;

    public BaseModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    public void sendEvent(String eventName, Object event) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, event);
    }

    /**
     * Returns null when options is null or lacks the key; a present key is read as a string.
     */
    protected String getValue(String key, ReadableMap options) {
        String str = null;
        if (options != null && options.hasKey(key)) {
            str = options.getString(key);
        }
        return str;
    }

    @Override
    public boolean canOverrideExistingModule() {
        return super.canOverrideExistingModule();
    }
}
