/*
 * Checks whether a file exists, turning any exception thrown by exists() into false.
 */
package com.vk.push.common.utils

import java.io.File

fun File.existsSafe(): Boolean = runCatching {
    this.exists()
}.getOrDefault(false)
