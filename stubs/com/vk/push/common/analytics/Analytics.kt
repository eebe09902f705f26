// Stand-in for the push SDK's analytics types (com.vk.push.common.analytics, absent from this repo):
// the timings store contract and the base of analytics events.
package com.vk.push.common.analytics

interface AnalyticsTimingsStore {
    fun storeTiming(key: String)
    fun storeTiming(event: Class<out BaseAnalyticsEvent>)
    fun getTimePassed(key: String): Long
    fun getTimePassed(event: Class<out BaseAnalyticsEvent>): Long
}

abstract class BaseAnalyticsEvent
