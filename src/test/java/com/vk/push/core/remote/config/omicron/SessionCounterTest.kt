/*
 * Checks that the session counter keeps a per-version count that restarts when the version changes
 * and a total across versions, both in the given preferences.
 */
package com.vk.push.core.remote.config.omicron

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionCounterTest {

    @Test
    fun countsSessionsAndRestartsPerVersionCount() {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("sessions", Context.MODE_PRIVATE)
        SessionCounter(prefs, 40).run {
            increment()
            increment()
            assertEquals(2, currentCount)
            assertEquals(2, totalCount)
        }
        // With version 41 the current count starts again at 1 while the total carries on from 2 to
        // 3.
        SessionCounter(prefs, 41).run {
            increment()
            assertEquals(1, currentCount)
            assertEquals(3, totalCount)
        }
    }
}
