package com.obdano.optimization.logreport

/**
 * An ad slot, sent as its adcode and adtype; callers make one per slot.
 */
class LogAdType(val adcode: String, val adtype: String)
