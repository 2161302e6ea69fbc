/*
 * One logging method per level, plus an error form that takes a throwable.
 */
package com.obnerex.community.data

interface Logger {
    fun v(msg: String)
    fun d(msg: String)
    fun i(msg: String)
    fun w(msg: String)
    fun e(msg: String)
    fun e(msg: String, t: Throwable)
}
