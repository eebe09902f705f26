// Stand-in for the push SDK's crash reporter (com.vk.push.core.data.repository, absent from this
// repo): where the SDK sends errors it does not throw to the app.
package com.vk.push.core.data.repository

fun interface CrashReporterRepository {
    fun sendError(error: Throwable)
}
