/*
 * Forwards each tag and message unchanged to android.util.Log at debug, info or error level.
 */
package net.almenex.renderer.logging

import android.util.Log

object MNetLogger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
