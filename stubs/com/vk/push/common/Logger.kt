// Stand-in for the push SDK's Logger (com.vk.push.common, absent from this repo): writes to
// android.util.Log under a tag; createLogger makes a child logger whose tag names the component.
package com.vk.push.common

import android.util.Log

class Logger(private val tag: String = "VkPush") {

    fun createLogger(tag: String): Logger = Logger("${this.tag}:$tag")

    fun debug(message: String) {
        Log.d(tag, message)
    }

    fun info(message: String) {
        Log.i(tag, message)
    }

    fun warn(message: String, error: Throwable? = null) {
        Log.w(tag, message, error)
    }

    fun error(message: String, error: Throwable) {
        Log.e(tag, message, error)
    }
}
