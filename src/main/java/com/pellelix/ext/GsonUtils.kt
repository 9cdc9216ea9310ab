/*
 * Wraps one lazily created Gson instance with helpers that turn objects into JSON and turn JSON
 * text into beans, lists and maps. The parsing helpers catch every exception, print its stack
 * trace, and return null or an empty or partly filled list instead of throwing. jsonKeyToBean
 * first uses optKey to pull out one field through org.json, then hands that text to Gson.
 */
package com.pellelix.ext

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

object GsonUtils {
    /**
     * Created on first access under a lock and then shared. It is public because the inline
     * reified helpers are expanded inside callers and can only reach public members.
     */
    val gson by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Gson()
    }

    /**
     * 转成json
     * @param any
     * @return String
     */
    fun toJson(any: Any?): String? {
        return gson.toJson(any)
    }

    /**
     * json转成object
     * @param jsonString
     * @return T
     */
    inline fun <reified T> jsonToBean(
        jsonString: String
    ): T? {
        var t: T? = null
        try {
            t = gson.fromJson(
                jsonString,
                T::class.java
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return t
    }

    inline fun <reified T> jsonKeyToBean(
        jsonString: String, key: String
    ): T? {
        var t: T? = null
        try {
            // A missing key gives an empty string from optString. A nested object or array comes
            // back as its JSON text, which Gson then parses into T.
            t = gson.fromJson(
                optKey(jsonString, key),
                T::class.java
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return t
    }

    fun optKey(jsonStr: String, key: String): String? {
        var string: String? = null
        try {
            // Returns null only when jsonStr is not a JSON object; an absent key is not an error
            // here.
            string = JSONObject(jsonStr).optString(key)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return string
    }

    inline fun <reified T> jsonToList(
        jsonString: String
    ): ArrayList<T> {
        val list = ArrayList<T>()
        try {
            // Text that is not a JSON array throws here and leaves the list empty. A failure on a
            // later element keeps the elements already added.
            val jsonArray = JsonParser().parse(jsonString).asJsonArray
            for (jsonElement in jsonArray) {
                list.add(
                    gson.fromJson(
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

    fun <T> jsonToListMaps(jsonString: String): List<Map<String, T>>? {
        var list: List<Map<String, T>>? = null
        try {
            list = gson.fromJson(jsonString,
                object : TypeToken<List<Map<String, T>>>() {}.type
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    fun <T> jsonToMaps(jsonString: String): Map<String, T>? {
        var map: Map<String, T>? = null
        try {
            map = gson.fromJson(jsonString,
                object : TypeToken<Map<String, T>>() {}.type
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return map
    }

    /**
     * 将Map转成json
     */
    fun mapToJson(params: Map<String, Any>): String? {
        return Gson().toJson(params)
    }
}
