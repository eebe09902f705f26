/*
 * Tests core Android helpers under Robolectric: a broadcast receiver helper that runs work
 * asynchronously under a timeout, component enabling and the notification switch, DataStore get
 * and set wrappers, wrapping a coroutine in a task, and parceling a test push payload. Each test
 * drives framework shadows rather than mocks, so the results come from the framework's own state.
 */
package com.vk.push.core.utils

import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Parcel
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.vk.push.core.test.TestPushPayload
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreUtilsTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Its block never finishes on its own, so only the 100 ms timeout can end it; blockEnded
     * records that the finally ran on cancellation.
     */
    class Receiver : BroadcastReceiver() {
        val blockEnded = CompletableDeferred<Boolean>()

        override fun onReceive(context: Context, intent: Intent) {
            // A fresh scope on the default dispatcher for each broadcast; goAsyncWithTimeout must
            // finish the pending result itself.
            goAsyncWithTimeout(CoroutineScope(Dispatchers.Default), timeoutMillis = 100) {
                try {
                    awaitCancellation()
                } finally {
                    blockEnded.complete(true)
                }
            }
        }
    }

    @Test
    fun goAsyncWithTimeoutCancelsTheBlockAndFinishesTheBroadcast() {
        val receiver = Receiver()
        context.registerReceiver(receiver, IntentFilter("push.TEST"), Context.RECEIVER_NOT_EXPORTED)
        context.sendBroadcast(Intent("push.TEST").setPackage(context.packageName))
        // Idling the main looper delivers the broadcast, so onReceive runs before the asserts.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(shadowOf(receiver).wentAsync())
        // The original pending result's future completes when finish is called on it, so waiting
        // up to 5 seconds proves the broadcast was finished.
        val pending = Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult)
        pending.future.get(5, TimeUnit.SECONDS)
        // The block's finally has run by then, so the timeout cancelled it instead of leaving it
        // running.
        assertTrue(receiver.blockEnded.isCompleted)
    }

    @Test
    fun setComponentEnabledAndNotificationsEnabled() {
        val component = ComponentName(context, Receiver::class.java)
        // The reified type picks the component; disabling and then enabling shows both explicit
        // states rather than the default one.
        context.setComponentEnabled<Receiver>(false)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.packageManager.getComponentEnabledSetting(component))
        context.setComponentEnabled<Receiver>(true)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.packageManager.getComponentEnabledSetting(component))

        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // areNotificationsEnabled follows the NotificationManager setting in both directions.
        notifications.setNotificationsEnabled(true)
        assertTrue(context.areNotificationsEnabled())
        notifications.setNotificationsEnabled(false)
        assertFalse(context.areNotificationsEnabled())
    }

    @Test
    fun dataStoreExtensions() = runBlocking {
        // The store gets its own IO scope, and its file sits in the app's files directory.
        val store = PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + Job())) {
            File(context.filesDir, "push_test.preferences_pb")
        }
        val key = intPreferencesKey("count")
        // A missing key reads as null, and the two-argument form returns the given default
        // instead.
        assertNull(store.getValue(key))
        assertEquals(7, store.getValue(key, 7))
        store.setValue(key, 3)
        assertEquals(3, store.getValue(key, 7))
        assertEquals(3, store.getValueFlow(key).first())
        // Setting null removes the key, so the flow then emits null.
        store.setValue(key, null)
        assertNull(store.getValueFlow(key).first())
    }

    @Test
    fun wrapInTaskGivesResultOrErrorAndCancelStopsTheScope() = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default + Job())
        val value = CompletableDeferred<Int>()
        // wrapInTask runs the block in the scope and completes the task with the success value or
        // the failure's exception.
        scope.wrapInTask { Result.success(5) }.addOnSuccessListener { value.complete(it) }
        assertEquals(5, withTimeout(5_000) { value.await() })

        val error = CompletableDeferred<Throwable>()
        scope.wrapInTask<Int> { Result.failure(IllegalStateException("no token")) }.addOnFailureListener { error.complete(it) }
        assertEquals("no token", withTimeout(5_000) { error.await() }.message)

        // Cancelling the task cancels the scope's Job, so the join ends and the scope is no longer
        // active.
        val task = scope.wrapInTask<Int> { awaitCancellation() }
        task.cancel()
        withTimeout(5_000) { scope.coroutineContext[Job]!!.join() }
        assertFalse(scope.isActive)
    }

    @Test
    fun testPushPayloadSurvivesParcel() {
        // Keys are inserted b before a, so the last assert proves order survives, not just
        // content.
        val payload = TestPushPayload("Title", "Body", "https://img", linkedMapOf("b" to "2", "a" to "1"))
        val parcel = Parcel.obtain()
        payload.writeToParcel(parcel, 0)
        // Writing leaves the position at the end, so it is rewound before reading.
        parcel.setDataPosition(0)
        val read = TestPushPayload.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        assertEquals(payload, read)
        assertEquals(listOf("b", "a"), read.data.keys.toList())
    }
}
