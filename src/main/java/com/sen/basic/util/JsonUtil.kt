/*
 * Wraps one Gson instance for parsing lists and maps and for writing maps back to JSON; the map
 * parser turns any parse error into null.
 */
package com.sen.basic.util

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.lang.reflect.Type

object JsonUtil {
    // Numbers in a parsed map stay as written: 60 comes back as 60, not 60.0.
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    /**
     * Null for empty text.
     */
    fun <T> parseJsonToList(json: String?, type: Type): List<T>? {
        // The element type comes only from type, for example a TypeToken's type; the cast to
        // List<T> is unchecked.
        return gson.fromJson(json, type)
    }

    /**
     * A mutable map of the JSON object, or null when the text is not a JSON object.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> parseJsonToMap(json: String?): T? {
        return try {
            // Raw HashMap gives Gson no value type, so nested objects come back as maps.
            gson.fromJson(json, HashMap::class.java) as T?
        } catch (e: Exception) {
            null
        }
    }

    fun parseMapToJson(map: Map<String, Any?>): String {
        return gson.toJson(map)
    }
}
