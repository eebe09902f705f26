/*
 * Wraps a Preferences DataStore with one-shot reads, reads with a default, writes where null
 * deletes the key, and a flow that keeps watching a key.
 */
package com.vk.push.core.utils

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

internal suspend fun <T> DataStore<Preferences>.getValue(key: Preferences.Key<T>): T? {
    // Takes only the first snapshot of the data, so the call suspends until one is read; a missing
    // key gives null.
    return data.map {
        it[key]
    }.firstOrNull()
}

internal suspend fun <T> DataStore<Preferences>.getValue(key: Preferences.Key<T>, defaultSavedValue: T): T {
    return this.getValue(key) ?: defaultSavedValue
}

internal suspend fun <T> DataStore<Preferences>.setValue(key: Preferences.Key<T>, value: T?) {
    edit {
        // A null value removes the key, so later reads fall back to null or the default.
        if (value != null) {
            it[key] = value
        } else {
            it.remove(key)
        }
    }
}

internal fun <T> DataStore<Preferences>.getValueFlow(key: Preferences.Key<T>): Flow<T?> {
    // Emits again on each data change, giving null while the key is absent.
    return data.map { pref -> pref[key] }
}
