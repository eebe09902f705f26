/*
 * Stores integer indices per string key in a lazily opened FileDataStore of
 * NetworkPolicyRouteData: reads look up one key, and writes copy the stored map with that key set.
 */
package com.vk.push.core.network.http.networkpolicy

import android.content.Context
import com.vk.push.core.filedatastore.FileDataStore

internal class FileRouteIndexStorage(
    private val context: Context,
) : RouteIndexStorage {

    private val storage: FileDataStore<NetworkPolicyRouteData> by lazy {
        context.getNetworkPolicyRouteDataStore()
    }

    override suspend fun read(key: String): Int? {
        val data = storage.read()
        return data?.indices?.get(key)
    }

    override suspend fun write(key: String, index: Int): Boolean {
        // A missing stored value counts as an empty map, so the first write creates the data; an
        // existing key is overwritten.
        return storage.edit { data ->
            NetworkPolicyRouteData((data?.indices ?: emptyMap()) + (key to index))
        }
    }
}
