package com.sen.basic.bean

/**
 * What the log server's answer is read into.
 */
open class BaseBean
