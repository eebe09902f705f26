/*
 * Collects feature settings for analytics as a string map, keeping only values that are non-empty
 * or differ from their defaults. The first successful result is cached. Any exception yields an
 * empty map without caching it, so the next call tries again.
 */
package com.vk.push.core.analytics

import com.vk.push.core.feature.FeatureManager
import com.vk.push.core.feature.bindToHostSec
import com.vk.push.core.feature.httpPollIntervalSec
import com.vk.push.core.feature.masterElectionMode

internal object OmicronExpAdapter {

    private const val ELECTION_MODE_KEY = "election_mode"
    private const val BIND_HOST_SEC_KEY = "bind_host_sec"
    private const val HTTP_POLL_INTERVAL_SEC_KEY = "http_poll_sec"
    /**
     * Volatile, so a map cached by one thread is seen by others; concurrent first calls may each
     * build and store it.
     */
    @Volatile
    private var cacheExp: Map<String, String>? = null

    suspend fun getExp(featureManager: FeatureManager): Map<String, String> {
        // An empty map built when every value is at its default is still cached and returned from
        // then on.
        return cacheExp ?: runCatching {
            buildMap {
                val mode = featureManager.getFeatureValue(masterElectionMode)
                if (mode.isNotEmpty()) {
                    put(ELECTION_MODE_KEY, mode)
                }

                val bindSec = featureManager.getFeatureValue(bindToHostSec)
                // A value equal to its default is left out of the map.
                if (bindSec != bindToHostSec.defaultValue) {
                    put(BIND_HOST_SEC_KEY, bindSec.toString())
                }

                val httpPollSec = featureManager.getFeatureValue(httpPollIntervalSec)
                if (httpPollSec != httpPollIntervalSec.defaultValue) {
                    put(HTTP_POLL_INTERVAL_SEC_KEY, httpPollSec.toString())
                }
            }.also {
                cacheExp = it
            }
        }.getOrElse { emptyMap() }
    }
}
