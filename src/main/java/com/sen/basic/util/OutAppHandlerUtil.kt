/*
 * Posts runnables to the main looper, using a new Handler for each call.
 */
package com.sen.basic.util

import android.os.Handler
import android.os.Looper

object OutAppHandlerUtil {
    /**
     * Runs the runnable on the main looper.
     */
    fun runInMainTheard(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
