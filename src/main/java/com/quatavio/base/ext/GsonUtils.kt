/*
 * Wraps one lazily built shared Gson for converting objects to JSON and back. Readers catch any
 * exception, print it and return null, except jsonToList, which returns the elements parsed before
 * a failure.
 */
package com.quatavio.base.ext

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

object GsonUtils {

    val gson by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {

        Gson()
    }

    fun toJson(any: Any?): String {
        return gson.toJson(any)
    }

    inline fun <reified T> jsonToBean(jsonString: String?): T? {
        try {
            // T::class.java drops generic arguments, so a T like List<Foo> yields Gson's default
            // element types rather than Foo.
            return gson.fromJson(jsonString, T::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    inline fun <reified T> jsonKeyToBean(jsonString: String?, key: String?): T? {
        try {
            // optKey yields the key's value as text, so a nested object arrives as JSON text and a
            // missing key as an empty string.
            return gson.fromJson(optKey(jsonString, key), T::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    //json 字符串取对应key
    fun optKey(jsonStr: String?, key: String?): String? {
        try {
            return JSONObject(jsonStr).optString(key)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    inline fun <reified T> jsonToList(jsonString: String?): ArrayList<T> {
        val arrayList = ArrayList<T>()
        try {
            // A non-array input throws here and yields an empty list; a bad element stops the
            // loop, keeping earlier elements.
            for (elem in JsonParser().parse(jsonString).asJsonArray) {
                arrayList.add(gson.fromJson(elem, T::class.java))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return arrayList
    }

    fun <T> jsonToListMaps(jsonString: String?): List<MutableMap<String, T>>? {
        try {
            // T is erased here, so map values come out as Gson's default types whatever T the
            // caller names.
            return gson.fromJson(jsonString, object : TypeToken<List<MutableMap<String, T>>>() {}.type);

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun <T> jsonToMaps(jsonString: String?): Map<String, T>? {
        try {
            return gson.fromJson(jsonString, object : TypeToken<Map<String, T>>() {}.type);

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }


    fun mapToJson(params: Map<String, Any>): String? {
        return com.google.gson.Gson().toJson(params)
    }
}

/**
 * 任意对象转 JSON 字符串（Gson）
 */
fun toJson(any: Any?): String = GsonUtils.toJson(any)
