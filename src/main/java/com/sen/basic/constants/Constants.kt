/*
 * Process-wide flags kept only in memory, so they reset on every launch.
 */
package com.sen.basic.constants

object Constants {
    /**
     * False until the app marks that this is no longer its first run.
     */
    var notFirst = false
}
