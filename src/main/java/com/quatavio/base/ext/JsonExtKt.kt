/*
 * Adds String and Any extension shortcuts that forward to GsonUtils for JSON conversion.
 */
@file:JvmName("JsonExtKt")

package com.quatavio.base.ext

import com.google.gson.reflect.TypeToken

fun Any.toJson(): String {
    return GsonUtils.toJson(this)
}

fun String.optJsonKey(key: String?): String? {
    return GsonUtils.optKey(this, key)
}

inline fun <reified T> String.jsonToList(): List<T> {
    return GsonUtils.jsonToList(this)
}

inline fun <reified T> String.jsonToMutableList(): MutableList<T>? {

    if (isEmpty()) {
        return null
    }
    // Gson normally builds an ArrayList for a List type, which is what lets this cast to
    // MutableList succeed.
    return GsonUtils.gson.fromJson<List<T>>(this, object : TypeToken<List<T>>() {

    }.type) as MutableList<T>?
}

inline fun <reified T> String.jsonToBean(): T? {
    return GsonUtils.jsonToBean(this)
}
