/*
 * Lists the in-app event kinds, each with the three strings sent for it.
 */
package com.obdano.optimization.logreport

/**
 * In-app event kinds: each is sent as its type, ocode and otype.
 */
enum class LogInnerType(val type: String, val ocode: String, val otype: String) {
    K_ALIVE("K", "alive", "heartbeat"),
}
