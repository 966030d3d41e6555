/*
 * Reads and writes one private preferences file named sp_data, picking the SharedPreferences
 * method from the runtime type of the default or the value. A null context throws at the !! before
 * any access.
 */
package com.sen.basic.util

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences access, typed by the value or the default given.
 */
object SPUtils {
    private const val FILE_NAME = "sp_data"

    private fun sp(context: Context?): SharedPreferences =
        context!!.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    fun <T> get(context: Context?, key: String, default: T): T {
        val sp = sp(context)
        // Only String, Int, Boolean and Set defaults are read from storage; any other type, such
        // as 0L, comes back as the default without a read.
        return when (default) {
            is String -> sp.getString(key, default)
            is Int -> sp.getInt(key, default)
            is Boolean -> sp.getBoolean(key, default)
            is Set<*> -> sp.getStringSet(key, default as Set<String>)
            else -> default
        } as T
    }

    @Suppress("UNCHECKED_CAST")
    fun put(context: Context?, key: String, value: Any) {
        val editor = sp(context).edit()
        // Values of any other type write nothing, although apply still runs.
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Set<*> -> editor.putStringSet(key, value as Set<String>)
        }
        // apply saves to disk in the background, but later reads in this process already see the
        // new value.
        editor.apply()
    }

    fun remove(context: Context?, key: String) {
        sp(context).edit().remove(key).apply()
    }
}
