/*
 * Tests the analytics timing store and the experiments adapter under Robolectric, whose shadow
 * clock lets elapsed time be advanced by an exact amount.
 */
package com.vk.push.core.analytics

import com.vk.push.common.analytics.BaseAnalyticsEvent
import com.vk.push.core.feature.Feature
import com.vk.push.core.feature.FeatureManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    private class PushShown : BaseAnalyticsEvent()

    @Test
    fun timingsCountFromStoreByKeyOrEventName() {
        val store = AnalyticsTimingsStoreImpl()
        store.storeTiming("bind")
        store.storeTiming(PushShown::class.java)
        /**
         * Both timings start at the same frozen clock, so after advancing 250 ms each reads
         * exactly 250.
         */
        ShadowSystemClock.advanceBy(Duration.ofMillis(250))

        assertEquals(250, store.getTimePassed("bind"))
        assertEquals(250, store.getTimePassed(PushShown::class.java))
        /**
         * A plain string "PushShown" finds the timing stored by class, so class keys are stored
         * under the simple class name.
         */
        assertEquals(250, store.getTimePassed("PushShown"))
        /**
         * A key never stored reads 0 instead of throwing.
         */
        assertEquals(0, store.getTimePassed("never"))
    }

    @Test
    fun expReportsNonDefaultFeaturesAndCachesOnlySuccess() = runBlocking {
        val failing = object : FeatureManager() {
            override suspend fun <T> getFeatureValue(feature: Feature<T>): T = error("config unavailable")
        }
        // A manager whose every lookup throws gives an empty map, and the later asserts show this
        // failure is not cached.
        assertTrue(OmicronExpAdapter.getExp(failing).isEmpty())

        val configured = FeatureManager(mapOf("master_election_mode" to "leader", "http_poll_interval_sec" to 30L))
        val exp = mapOf("election_mode" to "leader", "http_poll_sec" to "30")
        // Result keys differ from the feature names, and the Long 30 comes back as the string
        // "30".
        assertEquals(exp, OmicronExpAdapter.getExp(configured))
        // Cached: another manager's values are not read any more.
        assertEquals(exp, OmicronExpAdapter.getExp(FeatureManager(mapOf("bind_to_host_sec" to 5L))))
    }
}
