/*
 * Adds String and Any extension functions that reuse GsonUtils and its shared Gson. Unlike the
 * others, jsonToMutableList has no try block, so malformed text throws to the caller.
 */
package com.pellelix.ext

import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

/**
 * 将对象转成json
 */
fun Any.toJson(): String? {
    return GsonUtils.toJson(this)
}

fun String.optJsonKey(key: String):String?{
    return GsonUtils.optKey(this,key)
}

inline fun <reified T> String.jsonToList(): List<T>{
    val list = ArrayList<T>()
    try {
        val jsonArray = JsonParser().parse(this).asJsonArray
        for (jsonElement in jsonArray) {
            list.add(
                GsonUtils.gson.fromJson(
                    jsonElement,
                    T::class.java
                )
            )
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return list
}
fun String.jsonToMutableList(): List<Any?>?{
    // Empty text gives null rather than an empty list. Otherwise numbers and objects come back as
    // Gson's default types for an untyped list.
    if (this.isNullOrEmpty()) return null
    return GsonUtils.gson.fromJson(this, object : TypeToken<List<Any?>>() {}.type)
}

inline fun <reified T> String.jsonToBean(): T? {
    return try {
        GsonUtils.gson.fromJson(
            this,
            T::class.java
        )
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
