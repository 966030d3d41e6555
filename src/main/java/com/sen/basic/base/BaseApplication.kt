/*
 * Keeps the running Application in a static context, set in onCreate; it is null until then.
 */
package com.sen.basic.base

import android.app.Application
import android.content.Context

open class BaseApplication : Application() {
    companion object {
        var context: Context? = null
    }

    override fun onCreate() {
        super.onCreate()
        context = this
    }
}
