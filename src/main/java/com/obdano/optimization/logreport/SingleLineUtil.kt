/*
 * Holds one process-wide single-thread executor, created on the first getInstance call, so that
 * tasks submitted to it run one after another in submission order.
 */
package com.obdano.optimization.logreport

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One executor that runs the log cache's tasks one at a time, in the order given.
 */
class SingleLineUtil private constructor() {
    val single: ExecutorService = Executors.newSingleThreadExecutor()

    companion object {
        private val sInstance by lazy { SingleLineUtil() }

        @JvmStatic
        fun getInstance(): SingleLineUtil? = sInstance
    }
}
