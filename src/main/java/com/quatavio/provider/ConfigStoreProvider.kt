/*
 * Holds a process-wide string-to-string config cache in a concurrent map, shared through INSTANCE.
 * Every put or clear restamps lastModified so readers can tell the contents changed.
 */
package com.quatavio.provider

import java.util.concurrent.ConcurrentHashMap

/**
 * RN 配置内容缓存 Provider
 */
class ConfigStoreProvider {
    // RN 配置注册 Map
    private val configMap: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    @Volatile
    var lastModified: Long = System.currentTimeMillis()
        private set

    private fun fillLastModified() {
        lastModified = System.currentTimeMillis()
    }

    fun clearConfigMap() {
        configMap.clear()
        fillLastModified()
    }

    fun getConfig(key: String): String? {
        return configMap[key]
    }

    /**
     * Returns the live map rather than a copy, so a snapshot kept for isConfigMapModified must be
     * copied first.
     */
    fun getConfigMap(): Map<String, String> {
        return configMap
    }


    fun isConfigMapModified(preMap: Map<String, String>): Boolean {
        if (preMap.size != configMap.size) {
            return true
        }
        return preMap.any { kv ->
            val nv = configMap[kv.key]
            // With equal sizes, a missing key or any differing value means changed; for example
            // {a=1} against {a=2} gives true.
            nv == null || nv != kv.value
        }
    }

    /**
     * 注册 rn config 内容
     * @param key String
     * @param value String
     */
    fun putConfig(key: String, value: String) {
        configMap[key] = value
        fillLastModified()
    }

    companion object {
        val INSTANCE = ConfigStoreProvider()
    }
}
