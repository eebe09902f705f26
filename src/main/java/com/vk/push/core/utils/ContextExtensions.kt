/*
 * Context helpers that switch a manifest component on or off and report whether the app may show
 * notifications.
 */
package com.vk.push.core.utils

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Being reified, T can be turned into the class that names the component. DONT_KILL_APP leaves the
 * app process running after the change.
 */
internal inline fun <reified T : Any> Context.setComponentEnabled(enabled: Boolean) {
    try {
        if (enabled) {
            val componentName = ComponentName(this, T::class.java)
            packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        } else {
            val componentName = ComponentName(this, T::class.java)
            packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }
    } catch (ignored: RuntimeException) {
    }
}

private const val OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION"

private const val CHECK_OP_NO_THROW = "checkOpNoThrow"

internal fun Context.areNotificationsEnabled(): Boolean {
    val notificationManager = ContextCompat.getSystemService(this, NotificationManager::class.java)
    // If the service lookup returns null, the result is false.
    return notificationManager?.areNotificationsEnabled() ?: false
}
