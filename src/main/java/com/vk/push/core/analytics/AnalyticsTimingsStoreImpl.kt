/*
 * Records SystemClock.elapsedRealtime() marks under string keys and later reports the milliseconds
 * passed since each mark; the class overloads use the event's simpleName as the key.
 */
package com.vk.push.core.analytics

import android.os.SystemClock
import com.vk.push.common.analytics.AnalyticsTimingsStore
import com.vk.push.common.analytics.BaseAnalyticsEvent
import java.util.concurrent.ConcurrentHashMap

class AnalyticsTimingsStoreImpl : AnalyticsTimingsStore {

    private val timingsMap = ConcurrentHashMap<String, Long>()

    override fun storeTiming(key: String) {
        // Storing again under the same key overwrites the earlier mark.
        timingsMap[key] = SystemClock.elapsedRealtime()
    }

    override fun storeTiming(event: Class<out BaseAnalyticsEvent>) {
        storeTiming(event.simpleName)
    }

    override fun getTimePassed(key: String): Long = timingsMap[key]?.let {
        SystemClock.elapsedRealtime() - it
    } ?: 0

    override fun getTimePassed(event: Class<out BaseAnalyticsEvent>): Long =
        getTimePassed(event.simpleName)
}
