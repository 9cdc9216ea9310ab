/*
 * Bridges native configuration to the React Native side: getConfigs resolves a map holding one
 * token entry, and getResValue looks up a named resource value. fillNativeConfig and
 * clearNativeConfig write to and empty the shared ConfigStoreProvider store. Missing values come
 * back as empty strings rather than null.
 */
package com.quatavio.modules.configprovider

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.quatavio.NativeConfigProviderModuleSpec
import com.quatavio.context.ConfigProvider
import com.quatavio.provider.ConfigStoreProvider

/**
 * 原生配置提供模块，暴露信息
 */
class NativeConfigProviderModule(reactContext: ReactApplicationContext) :
    NativeConfigProviderModuleSpec(reactContext) {

    override fun getConfigs(promise: Promise?) {
        val configs: WritableMap = WritableNativeMap().apply {
            //获取加密token
            putString(
                "securityGuardObfuscatedToken",
                ConfigProvider.securityGuardObfuscatedToken ?: ""
            )
        }
        promise?.resolve(configs)
    }

    override fun getResValue(resName: String?): String {
        resName ?: return ""
        // A null name and a missing value both return an empty string, so the JavaScript caller
        // never receives null.
        return ConfigProvider.getResValue(resName) ?: return ""
    }

    override fun clearNativeConfig() {
        ConfigStoreProvider.INSTANCE.clearConfigMap()
    }

    override fun fillNativeConfig(confKey: String?, confVal: String?) {
        // A pair with either half null is dropped silently instead of being stored.
        if (null == confKey || null == confVal) {
            return
        }
        ConfigStoreProvider.INSTANCE.putConfig(confKey, confVal)
    }
}
