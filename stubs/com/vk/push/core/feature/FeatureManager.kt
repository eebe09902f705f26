// Stand-in for the push SDK's feature flags (com.vk.push.core.feature, absent from this repo): a
// feature is a key with a default value; FeatureManager answers the configured value or the default.
package com.vk.push.core.feature

class Feature<T>(val key: String, val defaultValue: T)

val masterElectionMode = Feature("master_election_mode", "")
val bindToHostSec = Feature("bind_to_host_sec", 0L)
val httpPollIntervalSec = Feature("http_poll_interval_sec", 0L)

open class FeatureManager(private val values: Map<String, Any> = emptyMap()) {
    @Suppress("UNCHECKED_CAST")
    open suspend fun <T> getFeatureValue(feature: Feature<T>): T =
        (values[feature.key] ?: feature.defaultValue) as T
}
